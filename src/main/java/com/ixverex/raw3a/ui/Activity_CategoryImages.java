/*
 * Shows the wallpapers of one category, chosen by the selected_cat_id extra, in a three-column
 * grid under a collapsing toolbar coloured from the category's database record. onCreate loads the
 * category, builds the grid and calls refreshImages, which starts a CategoryImagesTask for offset
 * zero; the scroll listener then calls loadPage for later offsets. Each task parses its JSON reply
 * into the shared images list and calls showImages, which creates the adapter once and afterwards
 * only notifies it of appended items. Tapping an item opens Activity_Detail with a shared-element
 * transition, and the star menu item toggles the category subscription, which onBackPressed
 * reports back to the caller.
 */
package com.ixverex.raw3a.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.crashlog.report.CrashReporter;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.ixverex.raw3a.ApiEndpoints;
import com.ixverex.raw3a.ApplicationBase;
import com.ixverex.raw3a.EndlessScrollListener;
import com.ixverex.raw3a.ItemClickSupport;
import com.ixverex.raw3a.NetworkUtils;
import com.ixverex.raw3a.R;
import com.ixverex.raw3a.WallpaperDatabase;
import com.ixverex.raw3a.adapter.WallpaperAdapter;
import com.ixverex.raw3a.model.Category;
import com.ixverex.raw3a.model.Wallpaper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Activity_CategoryImages extends AppCompatActivity {
    /**
     * Built once in onCreate and reused by every openImageDetail call, which overwrites its
     * position, selected_image and swatch_rgb extras before each start.
     */
    private static Intent detailIntent = null;
    NetworkUtils networkHelper;
    Toolbar toolbar;
    CollapsingToolbarLayout collapsingToolbar;
    /**
     * Set to the darkened category colour only in the Lollipop branch of onCreate; the tap
     * target's outer circle also reads it, so it stays zero wherever that branch did not run.
     */
    int statusBarColor;
    private RecyclerView recyclerView;
    private GridLayoutManager gridLayoutManager;
    private WallpaperAdapter imageAdapter;
    private List<Wallpaper> images;
    private Category category;
    private ImageView backdropImage;
    private CoordinatorLayout coordinatorLayout;
    private DisplayImageOptions imageOptions;
    private int imageWidth;
    private AdView adView;
    private MenuItem subscribeMenuItem;
    /**
     * Set by toggleSubscription and handed back to the caller as the subscriptionChanged extra in
     * onBackPressed.
     */
    private boolean subscriptionChanged;
    private Intent intent;
    /**
     * Scratch array for the HSV conversion that darkens the status bar colour.
     */
    float[] hsvBuffer = new float[3];
    
    /**
     * Called by the scroll listener with page times page size as the offset; for example, page 2
     * with a page size of 30 asks for offset 60. Nothing is fetched without a network, and the
     * task runs with firstPage false, so an empty reply only ends paging.
     */
    private void loadPage(int offset) {
        if (NetworkUtils.isNetworkAvailable(this)) {
            new CategoryImagesTask(false).execute(new String[]{String.format(ApiEndpoints.CATEGORY_IMAGES_URL,
                    intent.getIntExtra("selected_cat_id", 0), offset)});
            Log.d("MaterialWallpaper", String.format(ApiEndpoints.CATEGORY_IMAGES_URL,
                    intent.getIntExtra("selected_cat_id", 0), offset));
        }

    }

    /**
     * Needs the tapped view's bitmap: the image is looked up in v, then in v's parent, and the
     * detail screen opens only when a drawable with a live bitmap is found; otherwise the tap does
     * nothing.
     */
    private void openImageDetail(int position, Wallpaper current, View v) {
        detailIntent.putExtra("position", position);
        detailIntent.putExtra("selected_image", current);
        detailIntent.putExtra("swatch_rgb", current.getDownloads());
        ImageView sharedView = (ImageView) v.findViewById(R.id.image);
        if (sharedView == null) {
            sharedView = (ImageView) ((View) v.getParent()).findViewById(R.id.image);
        }
        // On Lollipop and later, turning off the parent's transition group lets the ImageView
        // itself move as the shared element rather than its whole container.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && sharedView != null && sharedView.getParent() != null)
            ((ViewGroup) sharedView.getParent()).setTransitionGroup(false);
        if (sharedView != null && sharedView.getDrawable() != null) {
            Bitmap bitmap = ((BitmapDrawable) sharedView.getDrawable()).getBitmap();
            if (bitmap != null && !bitmap.isRecycled()) {
                // The bitmap is cached under the grid position, the same value sent as the
                // position extra.
                ApplicationBase.bitmapCache.put(position, bitmap);
                ActivityOptionsCompat options = ActivityOptionsCompat
                        .makeSceneTransitionAnimation(this, sharedView, "cover");
                startActivity(detailIntent, options.toBundle());
            }
        }
    }

    /**
     * The title comes from the category name extra mapped through getCategoryTitle; if that
     * throws, the error is reported and no title is set. The app bar is expanded so the backdrop
     * is visible on entry.
     */
    private void setupCollapsingToolbar() {
        // initializing collapsing toolbar
        collapsingToolbar =
                (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
        if (intent.getStringExtra("selected_cat_name") != null) {
            try {
                collapsingToolbar.setTitle(ApplicationBase.getInstance().getCategoryTitle(intent.getStringExtra("selected_cat_name")));
            } catch (Exception e) {
                CrashReporter.logException(e);
            }
        }

        AppBarLayout appBarLayout = (AppBarLayout) findViewById(R.id.appbar);
        appBarLayout.setExpanded(true);
    }

    /**
     * Empties the list, then loads offset zero with firstPage true, so an empty reply finishes the
     * activity. The list is cleared even when no network is available.
     */
    private void refreshImages() {
        images.clear();
        if (NetworkUtils.isNetworkAvailable(this)) {
            new CategoryImagesTask(true).execute(new String[]{String.format(ApiEndpoints.CATEGORY_IMAGES_URL,
                    intent.getIntExtra("selected_cat_id", 0), "0")});
        }
    }

    /**
     * Must run after images and recyclerView are assigned, because the span lookup reads images
     * and the layout manager is attached to recyclerView.
     */
    private void setupGrid() {
        networkHelper = new NetworkUtils(this);
        final Resources resources = this.getResources();
        gridLayoutManager = new GridLayoutManager(this, 3);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Placeholder items with id -999 take all three columns, a full row; every real
                // wallpaper takes one column.
                return (images.get(position).getId() == -999) ? 3 : 1;
            }
        });
        recyclerView.setLayoutManager(gridLayoutManager);

        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0, resources.getDisplayMetrics());
        // With a gap of 0 dp, px is 0, so each cell is a third of the screen width: a 1080-pixel
        // screen gives 360.
        imageWidth = (int) ((networkHelper.getScreenWidth() - (4 * px)) / 3);

        // Tells the RecyclerView that adapter changes never change its own size, so inserts don't
        // trigger a full relayout.
        recyclerView.setHasFixedSize(true);

        // Setup the RecyclerView to load more content if scroll exhausted
        recyclerView.addOnScrollListener(new EndlessScrollListener(gridLayoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                loadPage((page * ApplicationBase.getInstance().getPageSize()));
            }
        });

    }

    /**
     * The branch is chosen on the category's old subscribed flag, and the flag is flipped only at
     * the end. subscribeMenuItem must already be set by
     * onCreateOptionsMenu.
     */
    private void toggleSubscription() {
        // Set before either branch, so any toggle, even one that is later undone, is reported as a
        // change.
        subscriptionChanged = true;
        Snackbar snackbar;
        if (!category.isSubscribed()) {
            Answers.getInstance().logCustom(new CustomEvent("Category Subscription")
                    .putCustomAttribute("Category", category.getId())
                    .putCustomAttribute("Method", "Category Image Screen"));
            // A filled star marks a subscribed category, the same icon choice onCreateOptionsMenu
            // makes.
            subscribeMenuItem.setIcon(R.drawable.ic_star_white_24dp);
            new WallpaperDatabase(this).setSubscribed(category.getId(), true);
            snackbar = Snackbar.make(coordinatorLayout, getString(R.string.subcribedsuccess), Snackbar.LENGTH_LONG);
        } else {
            Answers.getInstance().logCustom(new CustomEvent("Category UnSubscribe")
                    .putCustomAttribute("Category", category.getId())
                    .putCustomAttribute("Method", "Category Image Screen"));
            subscribeMenuItem.setIcon(R.drawable.ic_star_border_white_24dp);
            new WallpaperDatabase(this).setSubscribed(category.getId(), false);
            snackbar = Snackbar.make(coordinatorLayout, getString(R.string.unsubcribedsuccess), Snackbar.LENGTH_LONG);
        }

        // The snackbar takes the category colour as background and its contrast colour for the
        // action text.
        snackbar.setActionTextColor(category.getContrastColour());
        snackbar.getView().setBackgroundColor(category.getColour());
        snackbar.show();
        category.setSubscribed(!category.isSubscribed());

        // Raises the application-wide data-changed flag, the same flag onAction in Activity_Main
        // sets.
        ApplicationBase.setDataChanged(true);
    }


    /** How many items of the shared images list the adapter has been told of. */
    private int shownCount;

    /**
     * The first call creates the adapter over the shared images list. Later calls only notify it
     * of the items appended since the last call.
     */
    public void showImages() {
        if (imageAdapter == null) {
            imageAdapter = new WallpaperAdapter(images, this, imageWidth, true);
            recyclerView.setAdapter(imageAdapter);
        } else {
            // For example, if 50 items were shown and a page brings the list to 101, the adapter
            // is told of 51 items inserted from position 50.
            imageAdapter.notifyItemRangeInserted(shownCount, images.size() - shownCount);
        }
        shownCount = images.size();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Always returns RESULT_OK with the subscriptionChanged flag; the home button reaches this
        // too through onOptionsItemSelected.
        Intent intent = new Intent();
        intent.putExtra("subscriptionChanged", subscriptionChanged);
        setResult(RESULT_OK, intent);
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category_images);

        // get passed intent
        intent = getIntent();
        // A missing category name is logged as UNKNOWN CATEGORY and reported, but the screen still
        // opens.
        if (intent.getStringExtra("selected_cat_name") != null) {
            ApplicationBase.getInstance().logScreenView("Category View: " + intent.getStringExtra("selected_cat_name"));
        } else {
            ApplicationBase.getInstance().logScreenView("Category View: UNKNOWN CATEGORY");
            CrashReporter.logException(new Exception("Category name passed in intent is null"));
        }
        subscriptionChanged = false;

        detailIntent = new Intent(this, Activity_Detail.class);
        // Used for the backdrop load below: the launcher icon shows while loading or for an empty
        // URL, and the image is cached on disk and decoded as RGB_565.
        imageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.mipmap.ic_launcher)
                .showImageForEmptyUri(R.mipmap.ic_launcher)
                .resetViewBeforeLoading(true)
                .cacheOnDisk(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .considerExifParams(true)
                .build();

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        toolbar.inflateMenu(R.menu.category_image_list);

        setupCollapsingToolbar();
        // The image loader is set up here, before its first use in the backdrop load.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));

        backdropImage = (ImageView) findViewById(R.id.heading_backdrop);
        // category is still null on a fresh create, so the record is read from the database by the
        // selected_cat_id extra, with 0 when the extra is absent.
        if (category == null) {
            try {
                category = new WallpaperDatabase(this).getCategory(intent.getIntExtra("selected_cat_id", 0));
                // getColour() supplies the backdrop and scrim colour, and getContrastColour() the
                // title text colour.
                backdropImage.setBackgroundColor(category.getColour());
                collapsingToolbar.setStatusBarScrimColor(category.getColour());
                collapsingToolbar.setContentScrimColor(category.getColour());
                toolbar.setTitleTextColor(category.getContrastColour());

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    statusBarColor = category.getColour();
                    Color.colorToHSV(statusBarColor, hsvBuffer);
                    // Cuts the HSV value by a tenth, so a value of 0.8 becomes 0.72 and the hue
                    // stays the same.
                    hsvBuffer[2] *= 0.9f; // make darker
                    statusBarColor = Color.HSVToColor(hsvBuffer);
                    getWindow().setStatusBarColor(statusBarColor);
                }
            } catch (Exception e) {
                CrashReporter.logException(e);
            }
        }

        adView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        adView.loadAd(adRequest);

        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorlayout);
        recyclerView = (RecyclerView) findViewById(R.id.my_recycler_view);

        // Must exist before setupGrid, whose span lookup reads it; the adapter and every task
        // share this same list.
        images = new ArrayList<>();

        setupGrid();

        ItemClickSupport.attachTo(recyclerView)
                .setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
                    @Override
                    public void onItemClick(RecyclerView recyclerView, int position, View v) {
                        // Positions index the list the adapter wraps, placeholder items included.
                        Wallpaper current = imageAdapter.getWallpaper(position);
                        openImageDetail(position, current, v);
                    }
                });

        // Loads the category image into the backdrop; the only callback with any action is a
        // failure, which reports its reason.
        ImageLoader.getInstance().displayImage(category.getImageUrl(), backdropImage, imageOptions,
                new ImageLoadingListener() {

                    @Override
                    public void onLoadingStarted(String imageUri, View view) {

                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        CrashReporter.logException(new Exception("Activity_CategoryImages - onLoadingFailed - " + failReason.toString()));
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                    }

                });

        // Loads the first page; later pages come from the scroll listener set up in setupGrid.
        refreshImages();

        // show tap target
        if (ApplicationBase.shouldShowSubscribeTapTarget()) {
            TapTargetView.showFor(this,
                    TapTarget.forToolbarMenuItem(toolbar, R.id.menu_subscribe,
                            getText(R.string.taptarget_subscribe_title),
                            getText(R.string.taptarget_subscribe_description))
                            .outerCircleColorInt(statusBarColor)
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
                        // Every callback here calls setSubscribeTapTargetShown(), except the one
                        // whose userInitiated is false. The last callback also toggles the
                        // subscription.
                        @Override
                        public void onTargetCancel(TapTargetView target) {
                            super.onTargetCancel(target);
                            ApplicationBase.setSubscribeTapTargetShown();
                        }

                        @Override
                        public void onTargetDismissed(TapTargetView target, boolean userInitiated) {
                            super.onTargetDismissed(target, userInitiated);
                            if (userInitiated) {
                                ApplicationBase.setSubscribeTapTargetShown();
                            }

                        }

                        @Override
                        public void onTargetClick(TapTargetView target) {
                            super.onTargetClick(target);
                            toggleSubscription();
                            ApplicationBase.setSubscribeTapTargetShown();
                        }
                    });
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.category_image_list, menu);

        // Kept for toggleSubscription, which swaps its icon; the icon starts filled or outlined
        // according to the loaded category's subscribed flag.
        subscribeMenuItem = menu.findItem(R.id.menu_subscribe);
        if (category.isSubscribed()) {
            subscribeMenuItem.setIcon(R.drawable.ic_star_white_24dp);
        } else {
            subscribeMenuItem.setIcon(R.drawable.ic_star_border_white_24dp);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Home acts as back so the subscription result is still set; search and subscribe are
        // handled here, and any other item goes to the superclass.
        boolean handled = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.menu_search:
                onSearchRequested();
                break;
            case R.id.menu_subscribe:
                toggleSubscription();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * doInBackground fetches the URL passed as the first parameter off the main thread, and
     * onPostExecute hands the text to parseResponse on the main thread. A modal progress dialog
     * covers each fetch, from onPreExecute until parseResponse dismisses it.
     */
    private class CategoryImagesTask extends AsyncTask {
        ProgressDialog progressDialog;
        /**
         * True only for the offset-zero load from refreshImages; it decides whether an empty reply
         * finishes the activity.
         */
        Boolean firstPage;

        public CategoryImagesTask(boolean firstPage) {
            this.firstPage = firstPage;
        }

        protected String downloadPage(String... params) {
            return NetworkUtils.fetchUrl(params[0]);
        }

        protected void parseResponse(String response) {
            super.onPostExecute(response);
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            // A null or empty response closes the activity on the first page; on a later page it
            // only ends the paging.
            if (response == null || response.length() == 0) {
                if (firstPage)
                    finish();
            } else {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // The reply must be an object with an array under MaterialWallpaper, and each
                    // entry needs images, download_count and imgid.
                    JSONArray wallpapers = jsonObject.getJSONArray("MaterialWallpaper");

                    for (int i = 0; i < wallpapers.length(); i++) {
                        JSONObject image = wallpapers.getJSONObject(i);
                        Wallpaper img = new Wallpaper();
                        img.setFileName(image.getString("images"));
                        // Each wallpaper is tagged with this screen's category id from the intent.
                        img.addTagId(intent.getIntExtra("selected_cat_id", 0));
                        img.setTotal(image.getInt("download_count"));
                        img.setId(image.getInt("imgid"));
                        images.add(img);
                        // Checks the whole list size, across pages and counting earlier
                        // placeholders: one placeholder follows the 51st wallpaper, and the next
                        // follows the 153rd, when the list reaches 154.
                        if (images.size() == 51 || images.size() == 154) {
                            // full-width placeholder item
                            Wallpaper placeholder = new Wallpaper();
                            placeholder.setId(-999);
                            images.add(placeholder);
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Runs for every non-empty reply, including one that failed to parse.
                showImages();
            }

        }

        @Override
        protected Object doInBackground(Object[] params) {
            return downloadPage(
                    (String[]) params
            );
        }

        @Override
        protected void onPostExecute(Object o) {
            parseResponse(
                    (String) o
            );
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The dialog can't be cancelled, so the screen stays blocked until the reply is
            // handled.
            progressDialog = new ProgressDialog(Activity_CategoryImages.this);
            progressDialog.setMessage("Loading...");
            progressDialog.setCancelable(false);
            progressDialog.show();
            Log.d("MaterialWallpaper", "onPreExecute");
        }
    }
}
