/*
 * Shows the categories stored in the local database as a two-column grid and opens a category's
 * image screen when one is tapped. onViewCreated starts CategoryLoadTask, which fills c_data off
 * the main thread and then posts a sticky AsyncTaskCompletedEvent. onAsyncTaskCompleted receives
 * that event on the main thread while the fragment is registered between onStart and onStop, and
 * binds the adapter. A tap records selectedPosition and starts the image activity for a result,
 * and onActivityResult then reloads just that row from the database. The hosting activity must
 * implement ActionListener.
 */
package com.ixverex.raw3a.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.crashlog.report.CrashReporter;
import com.ixverex.raw3a.ApplicationBase;
import com.ixverex.raw3a.Constants.AsyncTaskCompletedEvent;
import com.ixverex.raw3a.ItemClickSupport;
import com.ixverex.raw3a.R;
import com.ixverex.raw3a.WallpaperDatabase;
import com.ixverex.raw3a.adapter.CategoryAdapter;
import com.ixverex.raw3a.callback.ActionListener;
import com.ixverex.raw3a.model.Category;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CategoryListFragment extends Fragment {

    private RecyclerView recyclerView;
    CategoryAdapter adapter;
    public WallpaperDatabase database;
    private List<Category> c_data;
    private Category selectedCategory;
    /**
     * Stays -1 until the first tap; onActivityResult indexes c_data with it.
     */
    private int selectedPosition = -1;
    private ActionListener subscribeCallback;
    private RecyclerView.LayoutManager layoutManager;
    private int offset = 0;
    private static final int REQUEST_CATEGORY = 1001;
    int number;

    /**
     * Splits a fixed gap among the columns so every cell keeps the same width. With spanCount 2
     * and spacing 30 and includeEdge set, column 0 gets left 30 and right 15, and column 1 gets
     * left 15 and right 30. Both outer edges are then 30 and the middle gap is 15 + 15 = 30; only
     * the first row gets a top margin and every item gets a bottom margin. Without includeEdge,
     * column 0 gets 0 and 15, column 1 gets 15 and 0, and only rows after the first get a top
     * margin.
     */
    public class GridSpacingDecoration extends RecyclerView.ItemDecoration {

        private int spanCount;
        private int spacing;
        private boolean includeEdge;

        public GridSpacingDecoration(int spanCount, int spacing, boolean includeEdge) {
            this.spanCount = spanCount;
            this.spacing = spacing;
            this.includeEdge = includeEdge;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // position % spanCount gives the right column only because every item here spans one
            // column, the GridLayoutManager default.
            int position = parent.getChildAdapterPosition(view); // item position
            int column = position % spanCount; // item column

            if (includeEdge) {
                outRect.left = spacing - column * spacing / spanCount;
                outRect.right = (column + 1) * spacing / spanCount;

                if (position < spanCount) { // top edge
                    outRect.top = spacing;
                }
                outRect.bottom = spacing; // item bottom
            } else {
                outRect.left = column * spacing / spanCount;
                outRect.right = spacing - (column + 1) * spacing / spanCount;
                if (position >= spanCount) {
                    outRect.top = spacing; // item top
                }
            }
        }
    }

    /**
     * Converts density-independent pixels to whole pixels for the current screen, rounding to the
     * nearest; for example 10 dp at a density of 3.0 gives 30 px.
     */
    private int dpToPx(int dp) {
        Resources r = getResources();
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics()));
    }

    /**
     * Stores the page position under "from" and the tracking name under "screenName"; onCreate
     * reads screenName back for screen tracking.
     */
    public static CategoryListFragment newInstance(int position, String screenName) {
        CategoryListFragment f = new CategoryListFragment();
        Bundle args = new Bundle();
        args.putInt("from", position);
        args.putString("screenName", screenName);
        f.setArguments(args);
        return f;
    }

    private class CategoryLoadTask extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            // Runs on a worker thread; the string passed to execute is not read by loadCategories.
            return loadCategories(params);
        }

        protected String loadCategories(String... params) {
            // Replaces c_data with the loaded list, so the adapter built later in bindAdapter sees
            // the categories rather than the empty list made in onViewCreated.
            c_data = database.getAllCategories();
            return null;
        }

        @Override
        protected void onPostExecute(String sPayload) {
            // Runs on the main thread after doInBackground returns; the null result is only passed
            // along.
            postResult(sPayload);
        }

        /**
         * Posts through the bus rather than touching views directly. The event is sticky, so a
         * result that comes while the fragment is stopped is delivered when it registers again.
         */
        protected void postResult(String sPayload) {
            super.onPostExecute(sPayload);
            EventBus.getDefault().postSticky(new AsyncTaskCompletedEvent());
        }
    }


    /**
     * Builds a new adapter over the current c_data each time it is called, replacing any earlier
     * one.
     */
    public void bindAdapter() {
        Log.d("MaterialWallpaper", "setAdapterToRecycleView()");
        adapter = new CategoryAdapter(c_data, getActivity());
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results from the category screen started in the click listener are handled.
        if (requestCode == REQUEST_CATEGORY) {
            if (resultCode == Activity.RESULT_OK) {
                try {
                    // Re-reads the tapped category by id so the grid shows what the image screen
                    // changed. If nothing was tapped yet, selectedPosition is -1, get throws, and
                    // the catch below reports it.
                    Category updatedCategory = database.getCategory(c_data.get(selectedPosition).getId());
                    c_data.remove(selectedPosition);
                    c_data.add(selectedPosition, updatedCategory);
                    adapter.notifyDataSetChanged();
                    // The subscriptionChanged extra is only logged here.
                    boolean updated = data.getBooleanExtra("subscriptionChanged", false);
                    if (updated) {
                        Log.d("MaterialWallpaper", "Fragment_CategoryList - onActivityResult - Set flag in ApplicationBase that subscription has changed");
                    }
                } catch (Exception ex) {
                    CrashReporter.logException(ex);
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance across configuration changes, but onViewCreated still recreates
        // c_data and the database and starts a new load whenever the view is rebuilt.
        setRetainInstance(true);
        ApplicationBase.getInstance().trackScreenView(getArguments() != null ? getArguments().getString("screenName") : "Unknown");
        number = getArguments() != null ? getArguments().getInt("num") : 1;
        // This makes sure that the container activity has implemented the callback interface. If not, it throws an exception
        try {
            // The activity is already attached in onCreate, so a host without ActionListener fails
            // as soon as the fragment is created.
            subscribeCallback = (ActionListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement ActionListener.");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_category_list, container, false);
    }

    @Override
    public void onResume() {
        ApplicationBase.getInstance().trackScreenView("Category List");
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration is tied to visibility; a load finishing while stopped leaves a sticky
        // event that is received here.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        // Pairs with the register in onStart; EventBus rejects registering the same subscriber
        // twice, so each start must be matched by this unregister.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * Because the subscription is sticky, an event posted before registration is delivered right
     * after register in onStart. Any AsyncTaskCompletedEvent posted on the default bus reaches
     * this method.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onAsyncTaskCompleted(AsyncTaskCompletedEvent event) {
        // Removes the sticky event so the next onStart does not rebind the adapter from the same
        // old result.
        EventBus.getDefault().removeStickyEvent(event);
        bindAdapter();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        // Starts empty and is replaced by the load task; the grid has no adapter until the
        // completion event arrives.
        c_data = new ArrayList<>();
        database = new WallpaperDatabase(getActivity());

        layoutManager = new GridLayoutManager(getContext(), 2);
        recyclerView.setLayoutManager(layoutManager);

        // The span count here must match the GridLayoutManager's 2 for the offsets to line up.
        recyclerView.addItemDecoration(new GridSpacingDecoration(2, dpToPx(10), true));

        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setLayoutManager(layoutManager);
        new CategoryLoadTask().execute("http://images-backend.example/api3.php");

        ItemClickSupport.attachTo(recyclerView).setOnItemClickListener(
                new ItemClickSupport.OnItemClickListener() {
                    @Override
                    public void onItemClick(RecyclerView recyclerView, int position, View v) {
                        // Taps are possible only once the adapter is bound, so c_data then holds
                        // the loaded categories and position indexes into it.
                        selectedCategory = c_data.get(position);
                        selectedPosition = position;
                        // Clears the new-images flag and saves it before leaving, so the row
                        // reloaded in onActivityResult no longer has it set.
                        if (selectedCategory.hasNewImages()) {
                            selectedCategory.setNewImages(false);
                            database.updateCategory(selectedCategory);
                        }
                        Intent intent = new Intent(getActivity(), Activity_CategoryImages.class);
                        intent.putExtra("selected_cat_name", selectedCategory.getName());
                        intent.putExtra("selected_cat_colour", selectedCategory.getColour());
                        intent.putExtra("selected_cat_id", selectedCategory.getId());
                        // Started from the fragment, so the result comes back to this fragment's
                        // onActivityResult with REQUEST_CATEGORY.
                        startActivityForResult(intent, REQUEST_CATEGORY);
                    }
                }
        );
    }
}
