/*
 * Starts the app by setting up ad SDKs, the image loader and analytics, then either opens
 * Activity_Main at once or first syncs the category list from the server into the local
 * WallpaperDatabase. The sync runs in SplashTask off the UI thread: it parses the JSON reply,
 * merges it with the stored categories by id, and only then marks categories as refreshed in
 * ApplicationBase. The offline path, the empty-reply path and the failure paths all end in
 * openMain, so the splash hands over to the main screen even when no categories were loaded. Two
 * timing hits are sent, one for setup and one from startTime to opening the main screen.
 */
package com.ixverex.raw3a.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import com.applovin.sdk.AppLovinSdk;
import com.crashlog.report.CrashReporter;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.chartboost.sdk.Chartboost;
import com.google.android.gms.analytics.HitBuilders;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.ixverex.raw3a.ApplicationBase;
import com.ixverex.raw3a.NetworkUtils;
import com.ixverex.raw3a.R;
import com.ixverex.raw3a.WallpaperDatabase;
import com.ixverex.raw3a.model.Category;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Activity_Splash extends android.support.v7.app.AppCompatActivity {
    /**
     * Filled by SplashTask from the server reply and compared against localCategories to decide
     * inserts, updates and deletes.
     */
    private List<Category> remoteCategories;
    /**
     * A snapshot of stored categories taken before any insert, so categories added during this
     * sync are never candidates for deletion.
     */
    private List<Category> localCategories;
    private WallpaperDatabase database;
    /**
     * Set just before the refresh decision, so the timing in openMain covers only category
     * loading, not SDK and image loader setup.
     */
    private long startTime;
    private ImageLoader imageLoader;
    private FirebaseAnalytics analytics;

    /**
     * Reports the time since startTime as the Category Load timing, then replaces the splash with
     * the main screen; finish keeps Back from returning to the splash.
     */
    private void openMain() {
        ApplicationBase.getTracker().send(new HitBuilders.TimingBuilder().setCategory("Splashscreen").setValue(SystemClock.elapsedRealtime() - startTime)
                .setVariable("load").setLabel("Category Load").build());
        startActivity(new Intent(this, Activity_Main.class));
        finish();

    }

    private void loadCategories() {
        // When offline, the main screen still opens after a toast, and markCategoriesRefreshed is
        // not called.
        if (NetworkUtils.isNetworkAvailable(this)) {
            new SplashTask().execute("http://api.example/api3.php");
        } else {
            Answers.getInstance().logCustom(new CustomEvent("No network available"));
            Toast.makeText(this, R.string.error_no_internet_connection, Toast.LENGTH_LONG).show();
            openMain();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Local start time for the Init timing sent below, separate from startTime.
        long startTimeAnalytics = SystemClock.elapsedRealtime();
        Log.d("MaterialWallpaper", "Activity_Splash onCreate");
        remoteCategories = new ArrayList<Category>();
        database = new WallpaperDatabase(this);
        // The ad SDKs are started before the layout is set, with ids read from string resources.
        Chartboost.startWithAppId(this, getString(R.string.chartboost_appid), getString(R.string.chartboost_signature));
        Chartboost.onCreate(this);
        AppLovinSdk.initializeSdk(this);
        // Requests an interstitial in advance under the given location name, so it can be shown
        // later without a load delay.
        Chartboost.cacheInterstitial("Level Complete");
        ApplicationBase app = ApplicationBase.getInstance();
        app.trackScreenView("SplashScreen");
        setContentView(R.layout.activity_splash);

        File cacheDir = StorageUtils.getCacheDirectory(this);

        new ImageLoaderConfiguration.Builder(this)
                .memoryCacheExtraOptions(480, 800)
                .diskCacheExtraOptions(480, 800, null)
                .threadPoolSize(3)
                .threadPriority(3)
                .tasksProcessingOrder(QueueProcessingType.FIFO).denyCacheImageMultipleSizesInMemory()
                .memoryCache(new LruMemoryCache(2 * 1024 * 1024))
                .memoryCacheSize(2 * 1024 * 1024)
                .memoryCacheSizePercentage(13)
                .diskCache(new UnlimitedDiskCache(cacheDir))
                .diskCacheSize(50 * 1024 * 1024)
                .diskCacheFileCount(100)
                .diskCacheFileNameGenerator(new HashCodeFileNameGenerator())
                .imageDownloader(new BaseImageDownloader(this))
                .defaultDisplayImageOptions(DisplayImageOptions.createSimple()).writeDebugLogs().build();

        imageLoader = ImageLoader.getInstance();
        // ImageLoader is a process-wide singleton; it is initialised here with the library's
        // default configuration for this context.
        imageLoader.init(ImageLoaderConfiguration.createDefault(this));

        analytics = FirebaseAnalytics.getInstance(this);

        // Init timing covers SDK startup, layout inflation and image loader setup since
        // startTimeAnalytics.
        ApplicationBase.getTracker().send(new HitBuilders.TimingBuilder().setCategory("Splashscreen")
                .setValue(SystemClock.elapsedRealtime() - startTimeAnalytics).setVariable("load").setLabel("Init").build());

        startTime = SystemClock.elapsedRealtime();

        // ApplicationBase decides whether to refresh; on the server path, markCategoriesRefreshed
        // is reached only after parsing and syncing both succeed.
        if (ApplicationBase.shouldRefreshCategories()) {
            Log.d("MaterialWallpaper", "Refreshing from Server");
            loadCategories();
        } else {
            Log.d("MaterialWallpaper" ,  "Not updating categories from server.");
            openMain();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Fetches, parses and syncs categories entirely in doInBackground, so database work stays off
     * the UI thread; the result is always null and only signals that the work is done.
     */
    private class SplashTask extends AsyncTask<String, Integer, String> {
        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            String result = NetworkUtils.fetchUrl(params[0]);
            if (result != null && result.length() != 0) {
                // If an entry fails to parse, nothing is synced or marked refreshed, so no local
                // category is deleted as absent and the next launch asks the server again.
                try {
                    JSONObject jsonObj = new JSONObject(result);
                    JSONArray categories = jsonObj.getJSONArray("MaterialWallpaper");
                    for (int i = 0; i < categories.length(); i++) {
                        JSONObject c = categories.getJSONObject(i);
                        Category category = new Category();
                        category.setName(c.getString("cat_name"));
                        // cid and image_count must be integers; a missing key or a bad value
                        // aborts the whole parse.
                        category.setId(c.getInt("cid"));
                        category.setImageName(c.getString("images"));
                        category.setCount(c.getInt("image_count"));
                        category.setGender(c.getString("estgendpref"));
                        remoteCategories.add(category);
                    }
                } catch (Exception e) {
                    Log.d("MaterialWallpaper", e.getMessage());
                    CrashReporter.logException(e);
                    return null;
                }
                try {
                    // The sync has its own try, so a database error also returns before the
                    // refresh is marked, though rows already written stay.
                    localCategories = database.getAllCategories();
                    // On an empty table every remote category is inserted as it is, with no
                    // comparison.
                    if (localCategories.size() == 0) {
                        for (Category c : remoteCategories) {
                            database.insertCategory(c);
                        }
                    } else {
                        for (Category remoteCategory : remoteCategories) {
                            // Merged by id. A missing category is inserted. A lower server count
                            // only lowers the stored count. A higher count also marks the category
                            // as having new images. An equal count leaves it untouched.
                            Category localCategory = database.getCategory(remoteCategory.getId());
                            if (localCategory == null) {
                                database.insertCategory(remoteCategory);
                            } else if (localCategory.getCount() > remoteCategory.getCount()) {
                                localCategory.setCount(remoteCategory.getCount());
                                database.updateCategory(localCategory);
                            } else if (localCategory.getCount() < remoteCategory.getCount()) {
                                localCategory.setNewImages(true);
                                localCategory.setCount(remoteCategory.getCount());
                                database.updateCategory(localCategory);
                            }
                        }
                        // remove local categories that the server no longer lists
                        for (Category localCategory : localCategories) {
                            // Each stored category is checked against every remote one, so the
                            // work grows with the product of the two list sizes; one matching id
                            // is enough to keep it.
                            boolean stillListed = false;
                            for (Category remoteCategory : remoteCategories) {
                                if (localCategory.getId() == remoteCategory.getId()) {
                                    stillListed = true;
                                }
                            }
                            if (!stillListed) {
                                database.deleteCategory(localCategory.getId());
                            }
                        }
                    }
                } catch (Exception e){
                    CrashReporter.logException(e);
                    return null;
                }
                // Reached only when parsing and syncing both went through.
                ApplicationBase.markCategoriesRefreshed();
            } else {
                // An empty or null reply leaves the database untouched and markCategoriesRefreshed
                // uncalled.
                Answers.getInstance().logCustom(new CustomEvent("No records in Activity Splash"));
                CrashReporter.logException(new Exception("Activity_Splash - Result == null || 0"));
            }
            return null;
        }

        @Override
        protected void onPostExecute(String html) {
            super.onPostExecute(html);
            if (progressDialog != null) {
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
            }
            // Opens the main screen whatever happened in doInBackground, since the result carries
            // no status.
            openMain();
        }
    }

}
