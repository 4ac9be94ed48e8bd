/*
 * Shows a three-column grid of wallpapers fetched page by page from a URL template, with a toggle
 * between all images and only subscribed categories. Loading starts in loadPage, which runs
 * ImageListTask: the task downloads JSON in the background, parses it on the main thread into the
 * shared items list, and posts ImagesLoadedEvent for the first page or ImagesAppendedEvent for
 * later ones. Those events reach the fragment only between onStart and onStop, while it is
 * registered with EventBus, and they rebind the grid. Every route that flips the subscribed mode
 * stores it in ApplicationBase and posts SubscribeViewChangeEvent, whose handler refreshes the
 * menu, shows an undo snackbar and reloads from offset 0. Tapping a cell caches its bitmap and
 * opens the detail screen with a shared-element transition.
 */
package com.ixverex.raw3a.ui;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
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

import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetView;
import com.ixverex.raw3a.ApplicationBase;
import com.ixverex.raw3a.EndlessScrollListener;
import com.ixverex.raw3a.ItemClickSupport;
import com.ixverex.raw3a.NetworkUtils;
import com.ixverex.raw3a.R;
import com.ixverex.raw3a.WallpaperDatabase;
import com.ixverex.raw3a.adapter.WallpaperAdapter;
import com.ixverex.raw3a.ApiEndpoints.FirstRunEvent;
import com.ixverex.raw3a.ImagesAppendedEvent;
import com.ixverex.raw3a.ImagesLoadedEvent;
import com.ixverex.raw3a.ApiEndpoints.RefreshViewEvent;
import com.ixverex.raw3a.SubscribeViewChangeEvent;
import com.ixverex.raw3a.model.Wallpaper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A fragment representing a list of Items.
 * <p/>
 */
public class ImageListFragment extends Fragment {
    /**
     * Static, so it is shared across instances, and it is replaced with a new database each time
     * onViewCreated runs.
     */
    public static WallpaperDatabase imageCache;
    /**
     * Holds the most recently constructed fragment; only the constructor sets it.
     */
    private static ImageListFragment instance = null;
    /**
     * Pixel width of one grid cell, computed in setupRecyclerView and handed to each
     * WallpaperAdapter built after that.
     */
    private static int columnWidth;
    /**
     * Supplies the screen width, so it must be assigned before setupRecyclerView runs;
     * onViewCreated keeps that order.
     */
    private static NetworkUtils displayHelper;
    int num;
    private GridLayoutManager gridLayoutManager;
    /**
     * Backing list given to the adapter; the task appends to it and loadPage(0) clears it, and
     * each change is followed by an adapter notification.
     */
    private List<Wallpaper> items;
    private boolean forceRefresh = false;
    /**
     * Local copy of the subscribed-only mode, read from ApplicationBase in onCreate and
     * switchSubscribedViewMode; loadPage uses it to build each request.
     */
    private boolean subscribedOnly = false;
    /**
     * Format string passed to String.format with the offset and a category-id string as its
     * arguments.
     */
    private String url;
    private RecyclerView recyclerView;
    private WallpaperAdapter adapter;
    /**
     * Set in onPrepareOptionsMenu and null until the menu is first prepared.
     */
    private MenuItem subscriptionMenuItem;
    /**
     * Anchor view for the tap target, found in the toolbar in onActivityCreated.
     */
    private View subscriptionMenuView;

    public ImageListFragment() {
        instance = this;
    }

    /**
     * Packs the arguments into a Bundle so they survive recreation; onCreate reads back url and
     * screenName.
     */
    public static ImageListFragment newInstance(int num, String url, String screenName) {
        ImageListFragment fragment = new ImageListFragment();
        Bundle args = new Bundle();
        args.putInt("from", num);
        args.putString("url", url);
        args.putString("screenName", screenName);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Shows the coach mark only while ApplicationBase reports it pending and subscriptions
     * enabled; a cancel, a user dismissal or a click marks it shown, and after that later menu
     * preparations skip it.
     */
    private void showSubscribeTapTarget() {
        if ((ApplicationBase.isSubscribeTapTargetPending()) && ApplicationBase.isSubscriptionEnabled()) {
            Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
            // show a tap target on the subscription menu item
            TapTargetView.showFor(
                    getActivity(),
                    TapTarget
                    .forView(subscriptionMenuView, getText(R.string.taptarget_subscribeview_title), getText(R.string.taptarget_subscribeview_description))
                            .outerCircleColor(R.color.colorPrimary)
                            .targetCircleColor(R.color.white)
                            .titleTextSize(30)
                            .titleTextColor(R.color.white)
                            .descriptionTextSize(20)
                            .descriptionTextColor(R.color.white)
                            .textColor(R.color.white)
                            .dimColor(R.color.white)
                            .drawShadow(true)
                            .cancelable(true)
                            .tintTarget(true)
                            .transparentTarget(false),
                    new TapTargetView.Listener() {
                        @Override
                        public void onTargetCancel(TapTargetView view) {
                            super.onTargetCancel(view);
                            // A cancel counts as seen, so the target is not offered again.
                            ApplicationBase.markSubscribeTapTargetShown();
                        }

                        @Override
                        public void onTargetDismissed(TapTargetView view, boolean userInitiated) {
                            // Marks it shown only when userInitiated is true.
                            super.onTargetDismissed(view, userInitiated);
                            if (userInitiated)
                                ApplicationBase.markSubscribeTapTargetShown();
                        }

                        @Override
                        public void onTargetClick(TapTargetView view) {
                            super.onTargetClick(view);
                            // Same toggle as the menu item: flip the flag, store it, then
                            // broadcast so that switchSubscribedViewMode redraws and reloads.
                            subscribedOnly = !subscribedOnly;
                            ApplicationBase.getInstance();
                            ApplicationBase.setSubscribedViewMode(subscribedOnly);
                            EventBus.getDefault().post(new SubscribeViewChangeEvent());
                            ApplicationBase.markSubscribeTapTargetShown();
                        }
                    });
        }
    }

    /**
     * Handles SubscribeViewChangeEvent and re-reads the stored mode instead of the local flag, so
     * every toggle route ends in the same state.
     */
    private void switchSubscribedViewMode() {
        Log.d("MaterialWallpaper", "Fragment_ImageList - SwitchSubscribedViewMode");

        ApplicationBase.getInstance();
        subscribedOnly = ApplicationBase.isSubscribedViewMode();

        // Skipped until onPrepareOptionsMenu has run.
        if (subscriptionMenuItem != null) {
            if (subscribedOnly) {
                subscriptionMenuItem.setTitle(R.string.menu_showallcategories);
                subscriptionMenuItem.setIcon(R.drawable.ic_collections_white_24dp);
            } else {
                subscriptionMenuItem.setTitle(R.string.menu_showsubscriptiononly);
                subscriptionMenuItem.setIcon(R.drawable.ic_subscriptions_only_white_24dp);
            }
        }

        Snackbar snack;

        if (subscribedOnly) {
            // Undo repeats the toggle and posts another SubscribeViewChangeEvent, so undoing shows
            // the opposite snackbar and reloads again.
            snack = Snackbar.make(getView(), R.string.showingsubscribedimages, Snackbar.LENGTH_LONG)
                    .setAction(R.string.undo, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            subscribedOnly = !subscribedOnly;
                            ApplicationBase.getInstance();
                            ApplicationBase.setSubscribedViewMode(subscribedOnly);
                            EventBus.getDefault().post(new SubscribeViewChangeEvent());
                        }
                    });
        } else {
            snack = Snackbar.make(getView(), R.string.showingallimages, Snackbar.LENGTH_LONG)
                    .setAction(R.string.undo, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            subscribedOnly = !subscribedOnly;
                            ApplicationBase.getInstance();
                            ApplicationBase.setSubscribedViewMode(subscribedOnly);
                            EventBus.getDefault().post(new SubscribeViewChangeEvent());
                        }
                    });

        }

        View sbView = snack.getView();
        sbView.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        snack.setActionTextColor((getResources().getColor(R.color.accent)));
        snack.show();
        // Restarts from offset 0, which clears the list, so the grid shows only results for the
        // new filter.
        loadPage(0);
    }

    /**
     * Builds the 3-span grid, computes the column width, and attaches endless scrolling and tap
     * handling; it runs from onViewCreated and again on each ImagesLoadedEvent.
     */
    private void setupRecyclerView() {
        Resources r = getResources();

        gridLayoutManager = new GridLayoutManager(getActivity(), 3);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Marker entries with id -999, added by the parser after every 60 images, take all
                // 3 spans and fill a whole row; every other entry takes one.
                if (items.size() > 0)
                    return items.get(position).getId() != -999 ? 1 : 3;
                return 1;
            }
        });
        recyclerView.setLayoutManager(gridLayoutManager);

        // define columnWidth from the screen width
        float gutter = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0, r.getDisplayMetrics());
        // The gutter is 0 dip, which converts to 0 px, so each column is a third of the screen: a
        // 1080 px screen gives (1080 - 4 * 0) / 3 = 360.
        columnWidth = (int) ((displayHelper.getScreenWidth() - (4) * gutter) / 3);
        recyclerView.setHasFixedSize(true);

        recyclerView.addOnScrollListener(new EndlessScrollListener(gridLayoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                ApplicationBase.getInstance();
                // Turns a page number into an item offset: page 2 with a page size of 20 requests
                // offset 40, and a nonzero offset appends instead of clearing.
                loadPage(page * ApplicationBase.getPageSize());
            }
        });

        ItemClickSupport.attachTo(recyclerView)
                .setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
                    @Override
                    public void onItemClick(RecyclerView recyclerView, int position, View v) {
                        Wallpaper selectedImage = adapter.getWallpaper(position);
                        Intent intent = new Intent(getActivity(), Activity_Detail.class);
                        intent.putExtra("position", position);
                        intent.putExtra("selected_image", selectedImage);
                        intent.putExtra("swatch_title_text_color", selectedImage.getLikes());
                        intent.putExtra("swatch_rgb", selectedImage.getDownloads());
                        Log.d("MaterialWallpaper", "assigned colour to image: " + selectedImage.getDownloads());

                        // Looks for the image in the tapped view first, then in its parent, to use
                        // it as the shared element.
                        ImageView imageView = (ImageView) v.findViewById(R.id.image);
                        if (imageView == null)
                            imageView = (ImageView) ((View) v.getParent()).findViewById(R.id.image);

                        // On Lollipop and later, turns off transition grouping on the image's
                        // parent so the image can move on its own as the shared element.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            if (imageView != null && imageView.getParent() != null)
                                ((ViewGroup) imageView.getParent()).setTransitionGroup(false);
                        }

                        // The detail screen opens only when a live bitmap is present; tapping a
                        // cell whose image has not loaded, or whose bitmap was recycled, does
                        // nothing.
                        if (imageView != null && imageView.getDrawable() != null) {
                            Bitmap bi = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
                            if (bi != null && !bi.isRecycled()) {
                                // Cached under the same grid position that is sent as the position
                                // extra.
                                ApplicationBase.bitmapCache.put(position, bi);
                                // Animates the tapped image into the new activity under the
                                // shared-element name "cover".
                                ActivityOptionsCompat transitionActivityOptions = ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(), imageView, "cover");
                                startActivity(intent, transitionActivityOptions.toBundle());
                            }
                        }
                    }

                });

    }

    /**
     * Reached through RefreshViewEvent; reloads from scratch with the current filter.
     */
    public void refreshView() {
        Log.d("MaterialWallpaper", "Fragment_ImageList - RefreshView");
        loadPage(0);
    }

    /**
     * Offset 0 empties items, and tells the adapter, before fetching. Without a network nothing is
     * requested, but the list has already been cleared when the offset is 0.
     */
    public void loadPage(final int offset) {

        if (offset == 0) {
            items.clear();
            adapter.notifyDataSetChanged();
        }

        // With subscribedOnly set, the second format argument is the subscribed category ids;
        // otherwise it is an empty string.
        if (NetworkUtils.isNetworkAvailable(getActivity())) {
            if (subscribedOnly) {
                // Each call starts a new task, and both paths pass false as the task's useCache
                // flag.
                new ImageListTask(false, forceRefresh, offset).execute(new String[]{String.format(url, offset, ApplicationBase.getSubscribedCategoryIds(false))});
            } else {
                new ImageListTask(false, forceRefresh, offset).execute(new String[]{String.format(url, offset, "")});
            }
        }
    }

    public void showToast(String str) {
        Toast.makeText(getActivity(), str, Toast.LENGTH_LONG).show();
    }

    /**
     * Handles FirstRunEvent and clears only the local flag, leaving the mode stored in
     * ApplicationBase unchanged; it expects subscriptionMenuItem to be set already.
     */
    public void showAllImages() {
        Log.d("MaterialWallpaper", "Fragment_ImageList - ForceAllImageView");
        subscribedOnly = false;
        subscriptionMenuItem.setTitle(R.string.menu_showsubscriptiononly);
        subscriptionMenuItem.setIcon(R.drawable.ic_subscriptions_only_white_24dp);
        loadPage(0);
    }

    /**
     * Creates and attaches the adapter if none exists; for an existing adapter both branches only
     * signal a full data change, so every visible cell rebinds.
     */
    public void updateAdapter() {
        if (adapter == null) {
            // create the adapter
            adapter = new WallpaperAdapter(items, getActivity(), columnWidth, true);
            // set the adapter
            recyclerView.setAdapter(adapter);
        } else
            if (adapter.getItemCount() >= 3) {
            adapter.notifyDataSetChanged();
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        toolbar.inflateMenu(R.menu.server_imagelistfragment);
        subscriptionMenuView = toolbar.findViewById(R.id.menu_showsubscriptiononly);
    }

    // Listen for events from Asynchronous task to update UI
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAsyncTaskCompleted(ImagesLoadedEvent event) {
        // A first page rebuilds the layout manager before rebinding, while an appended page only
        // rebinds.
        setupRecyclerView();
        updateAdapter();
    }

    // Listen for events from Asynchronous task to update UI
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAsyncTaskCompleted(ImagesAppendedEvent event) {
        updateAdapter();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retain this fragment across configuration changes
        setRetainInstance(true);
        // Tell the fragment that it has XML Menus.
        setHasOptionsMenu(true);
        // Missing arguments fall back to "Unknown", 1 and an empty url.
        ApplicationBase.getInstance().setScreenName(getArguments() != null ? getArguments().getString("screenName") : "Unknown");
        num = getArguments() != null ? getArguments().getInt("num") : 1;
        url = getArguments() != null ? getArguments().getString("url") : "";
        ApplicationBase.getInstance();
        // Starts in the stored mode so that the first loadPage uses the right filter.
        subscribedOnly = ApplicationBase.isSubscribedViewMode();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu XML;
        inflater.inflate(R.menu.server_imagelistfragment, menu);
        Log.d("MaterialWallpaper", "Fragment_ImageList - onCreateOptionsMenu");
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only inflates the layout; the wiring happens in onViewCreated, once the RecyclerView
        // exists.
        return inflater.inflate(R.layout.fragment_imagelist, container, false);
    }

    // Listen for events from Event Bus to update UI
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusForceAllImageView(FirstRunEvent event) {
        showAllImages();
    }

    // Listen for events from Event Bus to update UI
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusRefreshView(RefreshViewEvent event) {
        refreshView();
    }

    // Listen for events from Event Bus to update UI
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusSubscribeViewChange(SubscribeViewChangeEvent event) {
        switchSubscribedViewMode();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_showsubscriptiononly:
                // Flips, stores and broadcasts; the redraw and reload happen in
                // switchSubscribedViewMode when the event arrives on the main thread.
                subscribedOnly = !subscribedOnly;
                ApplicationBase.getInstance();
                ApplicationBase.setSubscribedViewMode(subscribedOnly);
                EventBus.getDefault().post(new SubscribeViewChangeEvent());
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Runs on every menu preparation and refreshes the item reference that the toggle handlers
        // use.
        subscriptionMenuItem = menu.findItem(R.id.menu_showsubscriptiononly);

        // When subscriptions are disabled, the item is hidden and no tap target is shown.
        if (ApplicationBase.isSubscriptionEnabled()) {
            subscriptionMenuItem.setVisible(true);


        // The title and icon name the mode that a tap would switch to.
        if (subscribedOnly) {
            subscriptionMenuItem.setTitle(R.string.menu_showallcategories);
            subscriptionMenuItem.setIcon(R.drawable.ic_collections_white_24dp);
        } else {
            subscriptionMenuItem.setTitle(R.string.menu_showsubscriptiononly);
            subscriptionMenuItem.setIcon(R.drawable.ic_subscriptions_only_white_24dp);
        }


        // Called on every preparation, but it does nothing once ApplicationBase no longer reports
        // the target pending.
        showSubscribeTapTarget();
        } else subscriptionMenuItem.setVisible(false);

        Log.d("MaterialWallpaper", "Fragment_ImageList - onPrepareOptionsMenu");
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        Log.d("MaterialWallpaper", "Fragment_ImageList - onResume");
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d("MaterialWallpaper", "Fragment_ImageList - onStart");
        // Registration lasts from onStart to onStop, so events posted while the fragment is
        // stopped, including a task finishing then, are not delivered to it.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        Log.d("MaterialWallpaper", "Fragment_ImageList - onStop");
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // Order matters here: items and displayHelper must exist before setupRecyclerView, and the
        // adapter must exist before loadPage(0), which notifies it.
        recyclerView = (RecyclerView) view.findViewById(R.id.my_recycler_view);
        // initialize variables
        imageCache = new WallpaperDatabase(getActivity());
        items = new ArrayList<>();
        Wallpaper wp = new Wallpaper();
        wp.setId(-888);

        //displayHelper - used to get width of screen
        displayHelper = new NetworkUtils(getActivity());
        setupRecyclerView();
        // Built after setupRecyclerView so that it receives the computed columnWidth.
        adapter = new WallpaperAdapter(items, getActivity(), columnWidth, true);
        recyclerView.setAdapter(adapter);

        loadPage(0);

    }

    /**
     * Untyped AsyncTask: doInBackground downloads the first URL parameter, and onPostExecute, on
     * the main thread, parses the body into the fragment's items list.
     */
    private class ImageListTask extends AsyncTask {

        Boolean forceRefresh;
        Boolean useCache;
        /**
         * Chooses which completion event is posted, with 0 meaning a first page.
         */
        int offset;

        public ImageListTask(boolean useCaches, boolean forceRefresh, int offset) {
            this.useCache = useCaches;
            this.forceRefresh = forceRefresh;
            this.offset = offset;
        }

        protected String fetchUrl(String... params) {
            // Only the first parameter is fetched; loadPage always passes exactly one.
            return NetworkUtils.fetchUrl(params[0]);
        }

        protected void parseResponse(String result) {
            super.onPostExecute(result);

            // A null or empty body shows a toast and posts no event, so the grid keeps what
            // loadPage left, which is an empty list when the offset is 0.
            if ((result != null) && (result.length() != 0)) {
                try {
                    // Counts only the images this response adds, so the marker spacing restarts on
                    // each page.
                    int rows = 0;
                    // Parse the JSON response data
                    JSONObject jsonObj = new JSONObject(result);

                    // Parse the embedded JSON array of Wallpapers
                    JSONArray data = jsonObj.getJSONArray("MaterialWallpaper");

                    // A missing MaterialWallpaper array throws before this loop, so nothing is
                    // added.
                    for (int i = 0; i < data.length(); i++) {

                        JSONObject c = data.getJSONObject(i);

                        Wallpaper img = new Wallpaper();
                        img.setTotal(c.getInt("download_count"));
                        img.setFileName(c.getString("images"));
                        img.setId(c.getInt("imgid"));
                        // An entry whose cid is the literal text null is skipped and never added
                        // to items.
                        if (!c.getString("cid").matches("null")) {
                            // Splits on commas with optional surrounding spaces, so "3, 7,12"
                            // becomes [3, 7, 12]. A non-numeric part throws NumberFormatException,
                            // caught like a JSON error.
                            List<String> strList = Arrays.asList(c.getString("cid").split("\\s*,\\s*"));
                            List<Integer> intList = new ArrayList<Integer>();
                            for (int j = 0; j < strList.size(); j++) {
                                intList.add(Integer.parseInt((strList.get(j))));
                            }
                            img.setTagIds(intList);
                            // Only entries with category ids reach the list and the row count.
                            items.add(img);
                            rows++;

                            // insert a full-width row after every 60 images
                            if (rows == 60) {
                                // With 130 accepted images, markers follow the 60th and 120th,
                                // giving 132 entries.
                                rows = 0;
                                Wallpaper wp = new Wallpaper();
                                wp.setId(-999);
                                items.add(wp);
                            }
                        }
                    }

                } catch (JSONException | NumberFormatException e) {
                    // On a JSON or number error, rows parsed before the failure stay in items, and
                    // the event below still fires.
                    e.printStackTrace();
                    Log.d("MaterialWallpaper", e.getMessage());
                }
                // The offset, not the row count, picks the event, so a first page with no rows
                // still posts ImagesLoadedEvent.
                if (offset == 0)
                    EventBus.getDefault().post(new ImagesLoadedEvent());
                else EventBus.getDefault().post(new ImagesAppendedEvent());
            } else showToast("Server Connection Error");

        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Casts the varargs to String[], as passed by loadPage.
            return fetchUrl((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            // Runs on the main thread, so the items list is changed only there.
            parseResponse((String) result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }
}
