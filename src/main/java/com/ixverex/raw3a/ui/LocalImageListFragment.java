/*
 * Shows the wallpapers kept in the local database as a three-column grid, with dataType choosing
 * history or favourites. onViewCreated builds the grid and an empty adapter, then ImageLoadTask
 * queries the matching cursor off the main thread. It turns each row into a Wallpaper in images,
 * and refreshAdapter then tells the adapter to redraw. Entries with id -999 take a whole row
 * through the span lookup. The shared DatabaseManager is opened in onCreateView and onResume and
 * closed in onPause and onDestroyView, and tapping an image opens the detail screen with a
 * shared-element transition.
 */
package com.ixverex.raw3a.ui;

import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.ixverex.raw3a.ApplicationBase;
import com.ixverex.raw3a.ItemClickSupport;
import com.ixverex.raw3a.NetworkUtils;
import com.ixverex.raw3a.R;
import com.ixverex.raw3a.WallpaperDatabase;
import com.ixverex.raw3a.adapter.WallpaperAdapter;
import com.ixverex.raw3a.model.Wallpaper;

import java.util.ArrayList;
import java.util.List;

public class LocalImageListFragment extends Fragment {

    /**
     * Static, so every instance shares the width last computed in setupGrid.
     */
    private static int itemWidth;
    private static NetworkUtils screenHelper;
    private RecyclerView recyclerView;
    private WallpaperAdapter adapter;
    private List<Wallpaper> images;
    private GridLayoutManager layoutManager;
    /**
     * Static and replaced in each onViewCreated, so the background query uses the database of
     * whichever instance created its view last.
     */
    public static WallpaperDatabase database;
    private WallpaperDatabase.DatabaseManager databaseManager;
    private boolean loaded = false;

    private int dataType;

    /**
     * Overwritten by each constructor call, so it refers to the most recently created fragment.
     */
    private static LocalImageListFragment instance = null;

    public LocalImageListFragment() {
        instance = this;
    }

    private class ImageLoadTask extends AsyncTask<Integer, Void, Cursor> {
        Boolean flag;

        public ImageLoadTask(boolean flag) {
            this.flag = flag;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Cursor doInBackground(Integer... params) {
            return queryCursor(params);
        }

        protected Cursor queryCursor(Integer... params) {
            Cursor c = null;
            // params[0] is the dataType: 0 gives the history cursor and 1 the favourites cursor.
            // Any other value leaves c null, which onCursorLoaded reports with a toast; the other
            // entries of params are not read here.
            switch (params[0]) {
                case 0:
                    c = database.getHistoryCursor();
                    break;
                case 1:
                    c = database.getFavouriteCursor();
                    break;
            }
            return c;
        }

        @Override
        protected void onPostExecute(Cursor c) {
            onCursorLoaded(c);
        }

        /**
         * Runs on the main thread, so images is filled and the adapter notified on the thread the
         * RecyclerView uses.
         */
        protected void onCursorLoaded(Cursor c) {
            super.onPostExecute(c);
            if (c == null) {
                showToast("Database Connection Error");
            } else {
                try {
                    Wallpaper wallpaper = new Wallpaper();
                    if (c.moveToFirst()) {
                        do {
                            wallpaper = new Wallpaper();
                            // Columns are looked up by name, so the cursor must expose id,
                            // downloadcount, filename and catid.
                            wallpaper.setId(c.getInt(c.getColumnIndex("id")));
                            wallpaper.setTotal(c.getInt(c.getColumnIndex("downloadcount")));
                            wallpaper.setFileName(c.getString(c.getColumnIndex("filename")));
                            wallpaper.addTagId(c.getInt(c.getColumnIndex("catid")));
                            images.add(wallpaper);
                            // After the 51st real row the list holds 51 entries, so a -999 entry
                            // lands at index 51. The list next reaches 154 once 153 real rows are
                            // in, which puts the second one at index 154. Shorter results get one
                            // or none.
                            if (images.size() == 51 || images.size() == 154) {
                                Wallpaper w = new Wallpaper();
                                w.setId(-999);
                                images.add(w);
                            }
                        } while (c.moveToNext());
                    }
                    // The cursor and the database are closed once every row has been copied into
                    // images.
                    c.close();
                    database.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Log.d("MaterialWallpaper", ex.getMessage());
                }
                // Runs even after an exception, so any rows read before it are still shown.
                refreshAdapter();
            }
        }
    }

    /**
     * dataType picks the query (0 history, 1 favourites), screenName goes to screen tracking, and
     * screenTitleResId becomes the activity title in onResume.
     */
    public static LocalImageListFragment newInstance(int dataType, String screenName, int screenTitleResId) {
        LocalImageListFragment f = new LocalImageListFragment();
        Bundle args = new Bundle();
        args.putInt("screenTitleResId", screenTitleResId);
        args.putInt("dataType", dataType);
        args.putString("screenName", screenName);
        f.setArguments(args);
        return f;
    }

    private void setupGrid() {
        Resources r = getResources();
        layoutManager = new GridLayoutManager(getActivity(), 3);
        // Reads images at the asked position, so images must exist before the grid lays out.
        // Entries with id -999 span all 3 columns and every other entry spans one.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return images.get(position).getId() == -999 ? 3 : 1;
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        // The padding is 0 dp, so itemWidth is the screen width divided by three; for example 1080
        // px gives 360 px per cell.
        float padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0, r.getDisplayMetrics());
        itemWidth = (int) ((screenHelper.getScreenWidth() - ((padding * 4f))) / 3f);
        recyclerView.setHasFixedSize(true);

        ItemClickSupport.attachTo(recyclerView).setOnItemClickListener(
                new ItemClickSupport.OnItemClickListener() {
                    @Override
                    public void onItemClick(RecyclerView recyclerView, int position, View v) {
                        Wallpaper temp = adapter.getWallpaper(position);
                        Intent intent = new Intent(getActivity(), Activity_Detail.class);
                        intent.putExtra("position", position);
                        intent.putExtra("selected_image", temp);
                        if (ApplicationBase.hasUnlimitedDownloads()) {
                            Log.d("MaterialWallpaper", "User has unlimited downloads for the day");
                        }
                        intent.putExtra("swatch_rgb", temp.getDownloads());
                        // The image is searched first within the tapped view v and then within v's
                        // parent.
                        final ImageView image = (ImageView) v.findViewById(R.id.image);
                        ImageView sharedView = null;
                        if (image != null) {
                            sharedView = image;
                        } else {
                            sharedView = (ImageView) ((View) v.getParent()).findViewById(R.id.image);
                        }
                        // From Lollipop on, marking the parent as not a transition group lets the
                        // ImageView itself act as the shared element named cover.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            if (sharedView != null && sharedView.getParent() != null) {
                                ((ViewGroup) sharedView.getParent()).setTransitionGroup(false);
                            }
                        }
                        // The detail screen starts only when the image holds a live bitmap, which
                        // is first cached in ApplicationBase.bitmapCache under the grid position.
                        // A tap on an image with no drawable, or with a null or recycled bitmap,
                        // does nothing.
                        Bitmap bmp = null;
                        if (sharedView != null && sharedView.getDrawable() != null) {
                            bmp = ((BitmapDrawable) sharedView.getDrawable()).getBitmap();
                            if (bmp == null || bmp.isRecycled()) {
                            } else {
                                ApplicationBase.bitmapCache.put(position, bmp);
                                ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(), sharedView, "cover");
                                startActivity(intent, options.toBundle());
                            }
                        }
                    }
                }
        );
    }

    /**
     * onViewCreated always sets an adapter before loading, so a finished load normally takes the
     * notify branch; the first branch builds one if none exists yet.
     */
    public void refreshAdapter() {
        if (adapter == null) {

            adapter = new WallpaperAdapter(images, getActivity(), itemWidth, true);
            recyclerView.setAdapter(adapter);
        } else {
            adapter.getItemCount();
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * The offset and the trailing 0 are passed to the task, but queryCursor reads only dataType.
     */
    public void loadImages(int offset) {
        new ImageLoadTask(false).execute((new Integer[]{dataType, offset, 0}));
    }

    public void showToast(String text) {
        Toast.makeText(getActivity(), text, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        setHasOptionsMenu(true);
        ApplicationBase.getInstance().trackScreenView(getArguments() != null ? getArguments().getString("screenName") : "Unknown");
        if (ApplicationBase.hasUnlimitedDownloads()) {
            Log.d("MaterialWallpaper", "User has unlimited downloads for the day");
        }
        dataType = getArguments() != null ? getArguments().getInt("dataType") : 0;
        // Requires the hosting activity to have a Toolbar with id toolbar; the menu is inflated
        // into it here as well as in onCreateOptionsMenu.
        final Toolbar mToolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        mToolbar.inflateMenu(R.menu.local_imagelistfragment);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.local_imagelistfragment, menu);
        Log.d("MaterialWallpaper", "Fragment_LocalImageList - onCreateOptionsMenu");
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // DatabaseManager.INSTANCE is shared, so opening and closing it here affects every user of
        // that instance.
        databaseManager = WallpaperDatabase.DatabaseManager.INSTANCE;
        databaseManager.open(getActivity());
        return inflater.inflate(R.layout.fragment_imagelist, container, false);
    }

    @Override
    public void onDestroyView() {
        // isClosed guards against closing again after onPause already closed it.
        if (!databaseManager.isClosed()) {
            databaseManager.close();
        }
        super.onDestroyView();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // No item is handled here; every selection goes to the superclass.
        item.getItemId();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closed on every pause and reopened in onResume, so the manager is open only while the
        // fragment is in the foreground.
        if (!databaseManager.isClosed()) {
            databaseManager.close();
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        Log.d("MaterialWallpaper", "Fragment_LocalImageList - onPrepareOptionsMenu");
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        Log.d("MaterialWallpaper", "Fragment_LocalImageList - onResume");
        // Falls back to 0 when there are no arguments; otherwise it uses the title resource given
        // to newInstance.
        getActivity().setTitle(getArguments() != null ? getArguments().getInt("screenTitleResId") : 0);
        // Opens the manager if it was never assigned or if onPause closed it.
        if (databaseManager == null) {
            databaseManager = WallpaperDatabase.DatabaseManager.INSTANCE;
            databaseManager.open(getActivity());
        } else if (databaseManager.isClosed()) {
            databaseManager.open(getActivity());
        }
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d("MaterialWallpaper", "Fragment_LocalImageList - onStart");
    }

    @Override
    public void onStop() {
        Log.d("MaterialWallpaper", "Fragment_LocalImageList - onStop");
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        recyclerView = (RecyclerView) view.findViewById(R.id.my_recycler_view);
        // Each new view gets a fresh database and an empty images list, so the retained instance
        // does not keep earlier rows.
        database = new WallpaperDatabase(getActivity());
        images = new ArrayList<>();
        Wallpaper w = new Wallpaper();
        w.setId(-888);
        // screenHelper must be set before setupGrid, which reads the screen width from it.
        screenHelper = new NetworkUtils(getActivity());
        setupGrid();
        // The adapter starts empty; rows appear when the load task calls refreshAdapter.
        adapter = new WallpaperAdapter(images, getActivity(), itemWidth, true);
        recyclerView.setAdapter(adapter);
        loadImages(0);
    }
}
