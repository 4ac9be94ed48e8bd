/*
 * Runs a search from the intent that started the screen and shows the matching wallpapers in a
 * three-column grid under a banner ad. Each page is fetched by SearchTask off the UI thread. Its
 * onPostExecute parses the JSON into the shared items list and calls refreshAdapter, which creates
 * the adapter on the first result and later reports only the appended rows. Scrolling asks for
 * further pages by item offset through loadPage. Tapping a cell caches its bitmap by position and
 * opens the detail screen with a shared-element transition.
 */
package com.ixverex.raw3a.ui;

import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.SearchEvent;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.ixverex.raw3a.ApiEndpoints;
import com.ixverex.raw3a.ApplicationBase;
import com.ixverex.raw3a.ItemClickSupport;
import com.ixverex.raw3a.NetworkUtils;
import com.ixverex.raw3a.R;
import com.ixverex.raw3a.WallpaperDatabase;
import com.ixverex.raw3a.adapter.WallpaperAdapter;
import com.ixverex.raw3a.model.Wallpaper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Activity_SearchResults extends android.support.v7.app.AppCompatActivity {
    /**
     * Built once in onCreate and reused for every tap; openDetail overwrites its extras each time,
     * so only the latest position and wallpaper are sent.
     */
    private static Intent detailIntent = null;
    public WallpaperDatabase database;
    NetworkUtils utils;
    Toolbar toolbar;
    String query;
    private RecyclerView recyclerView;
    private GridLayoutManager layoutManager;
    private WallpaperAdapter adapter;
    /**
     * Backs both the grid and the span lookup; every page appends to it, and full-width
     * placeholders with id -999 are mixed in among the wallpapers.
     */
    private List<Wallpaper> items;
    /**
     * Width in pixels of one grid cell, handed to the adapter when it is created.
     */
    private int imageWidth;
    private AdView adView;
    private FirebaseAnalytics firebaseAnalytics;
    /**
     * Does nothing when offline. The argument is an item offset, not a page index.
     */
    private void loadPage(int offset) {
        // The query is URL-encoded before it is put into the format, so spaces and reserved
        // characters in the search text are escaped in the request URL.
        if (NetworkUtils.isNetworkAvailable(this)) {
            // false marks a later page, so an empty reply only ends paging instead of closing the
            // screen.
            new SearchTask(false).execute(String.format(ApiEndpoints.SEARCH_URL_FORMAT, Uri.encode(query), offset));
        }
    }

    /**
     * Starts the detail screen only when the tapped cell shows a bitmap that is not recycled; if
     * no image is loaded yet, the tap does nothing. The bitmap goes into the shared cache under
     * the grid position, the same position sent as an extra, so the detail screen can show it at
     * once while the shared element named cover animates.
     */
    private void openDetail(int position, Wallpaper wallpaper, View view) {
        detailIntent.putExtra("position", position);
        detailIntent.putExtra("selected_image", wallpaper);
        detailIntent.putExtra("swatch_rgb", wallpaper.getDownloads());
        ImageView sharedView = (ImageView) view.findViewById(R.id.image);
        // The clicked view may be a child rather than the cell itself, so the image is looked up
        // once more from its parent.
        if (sharedView == null) {
            sharedView = (ImageView) ((View) view.getParent()).findViewById(R.id.image);
        }
        // On Lollipop and later a parent ViewGroup marked as a transition group moves as one unit;
        // clearing the flag lets the image view be picked out alone as the shared element.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            if (sharedView != null && sharedView.getParent() != null)
                ((ViewGroup) sharedView.getParent()).setTransitionGroup(false);
        }
        if (sharedView != null) {
            if (sharedView.getDrawable() != null) {
                // Expects the image view to hold a BitmapDrawable.
                Bitmap src_bmp = ((BitmapDrawable) sharedView.getDrawable()).getBitmap();
                if (src_bmp != null && !src_bmp.isRecycled()) {
                    ApplicationBase.bitmapCache.put(position, src_bmp);
                    ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(Activity_SearchResults.this, sharedView, "cover");
                    startActivity(detailIntent, options.toBundle());
                }
            }
        }
    }

    private void handleSearchIntent(Intent intent) {
        // Any other action leaves query unset and starts no fetch, so the grid stays empty.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            query = intent.getStringExtra(SearchManager.QUERY);
            searchQuery();
        }
    }

    private void searchQuery() {
        // The list is emptied before the first page is requested, so new results are not appended
        // to earlier ones.
        items.clear();
        if (NetworkUtils.isNetworkAvailable(this)) {
            // The first page is requested at offset "0"; true makes a null or empty reply close
            // the screen.
            new SearchTask(true).execute(String.format(ApiEndpoints.SEARCH_URL_FORMAT, Uri.encode(query), "0"));
        }
    }

    private void setupRecyclerView() {
        utils = new NetworkUtils(this);
        Resources r = getResources();
        // Three columns; the span lookup reads items by position, so it relies on the adapter and
        // items holding the same rows.
        layoutManager = new GridLayoutManager(this, 3);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // placeholder items (id -999) span the full row
                return items.get(position).getId() == -999 ? 3 : 1;
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        // A 0 dp padding converts to 0 px, so each cell is a third of the screen width: a
        // getScreenWidth of 1080 gives an imageWidth of 360.
        float padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0, r.getDisplayMetrics());
        imageWidth = (int) ((utils.getScreenWidth() - (padding * 4)) / 3.0F);
        recyclerView.setHasFixedSize(true);
        recyclerView.addOnScrollListener(new com.ixverex.raw3a.EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                ApplicationBase.getInstance();
                // The listener's page number becomes an item offset: with a page size of 20, page
                // 2 requests offset 40.
                loadPage(page * (ApplicationBase.getPageSize()));
            }
        });
        ItemClickSupport.attachTo(recyclerView).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView recyclerView, int position, View v) {
                Wallpaper wp = adapter.getWallpaper(position);
                openDetail(position, wp, v);
            }
        });
    }

    /** How many items the adapter has been told of. */
    private int shownCount;

    /**
     * The adapter is created on the first result, after setupRecyclerView has set imageWidth.
     * Later calls only report the rows inserted since the last call.
     */
    public void refreshAdapter() {
        if (adapter == null) {
            adapter = new WallpaperAdapter(items, this, imageWidth, true);
            recyclerView.setAdapter(adapter);
        } else {
            // Example: with shownCount 52 and 104 items after the second page, rows 52 to 103 are
            // reported as inserted.
            adapter.notifyItemRangeInserted(shownCount, items.size() - shownCount);
        }
        // Set after either branch, so the next call reports only rows appended after this one.
        shownCount = items.size();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_search);
        setTitle(getString(R.string.search_results));
        // Must exist before any tap, since openDetail uses it without a null check.
        detailIntent = new Intent(Activity_SearchResults.this, Activity_Detail.class);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        database = new WallpaperDatabase(this);
        adView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        recyclerView = (RecyclerView) findViewById(R.id.my_recycler_view);
        // Created before setupRecyclerView, whose span lookup and adapter both read this list.
        items = new ArrayList<Wallpaper>();
        utils = new NetworkUtils(getApplicationContext());
        // Runs before handleSearchIntent, so imageWidth is set before any result can create the
        // adapter.
        setupRecyclerView();
        ItemClickSupport.attachTo(recyclerView).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView recyclerView, int position, View v) {
                Wallpaper wallpaper = adapter.getWallpaper(position);
                openDetail(position, wallpaper, v);
            }
        });
        // Only the intent that created the activity is handled here.
        handleSearchIntent(getIntent());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue;
        switch (item.getItemId()) {
            case R.id.menu_search:
                onSearchRequested();
                retValue = true;
                break;
            case android.R.id.home:
                // The Up arrow behaves like Back.
                onBackPressed();
                retValue = true;
                break;
            default:
                retValue = super.onOptionsItemSelected(item);
                break;
        }

        return retValue;
    }

    @Override
    protected void onPostResume() {
        // Every time the screen resumes, a screen view named Search Results is recorded through
        // the application object.
        super.onPostResume();
        ((ApplicationBase) getApplication()).trackScreenView("Search Results");
    }
    /**
     * Fetches one page and appends it to items on the UI thread; a new instance is made per page,
     * since an AsyncTask can run only once.
     */
    private class SearchTask extends AsyncTask<String, Integer, String> {
        ProgressDialog progressDialog;
        /**
         * True only for the request made by searchQuery.
         */
        Boolean firstPage;

        public SearchTask(boolean first) {
            this.firstPage = first;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(Activity_SearchResults.this);
            progressDialog.setMessage("Loading...");
            // The user cannot dismiss the dialog, so the grid is blocked until each page arrives,
            // later pages included.
            progressDialog.setCancelable(false);
            progressDialog.show();
            Log.d("MaterialWallpaper", "onPreExecute");
        }

        @Override
        protected String doInBackground(String... params) {
            // The raw response text, possibly null, is passed to onPostExecute.
            return NetworkUtils.fetchUrl(params[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The dialog is closed before parsing, so it goes away even when the reply is
            // unusable.
            if (progressDialog != null) {
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
            }

            // A null or empty response closes the screen on the first page; on a later page it
            // only ends the paging.
            if (result != null && result.length() != 0) {
                try {
                    JSONObject jsonObj = new JSONObject(result);
                    // A reply without a MaterialWallpaper array throws JSONException, and nothing
                    // from that page is added.
                    JSONArray wallpapers = jsonObj.getJSONArray("MaterialWallpaper");
                    for (int i = 0; i < wallpapers.length(); i++) {
                        JSONObject c = wallpapers.getJSONObject(i);
                        Wallpaper wallpaper = new Wallpaper();
                        wallpaper.setFileName(c.getString("images"));
                        String tagIds = c.getString("cid");
                        // A JSON null cid comes back from getString as the text "null", and that
                        // entry is skipped. Ids may be spaced, so "3, 7,12" gives [3, 7, 12]. A
                        // non-numeric id throws NumberFormatException, handled like a JSON error.
                        if (!tagIds.matches("null")) {
                            List<String> tagIdsList = Arrays.asList(c.getString("cid").split("\\s*,\\s*"));
                            List<Integer> parsedTagIds = new ArrayList<Integer>();
                            for (int k = 0; k < tagIdsList.size(); k++) {
                                parsedTagIds.add(Integer.parseInt(tagIdsList.get(k)));
                            }
                            wallpaper.setTagIds(parsedTagIds);
                            // A missing download_count or imgid throws and ends the page at that
                            // entry; entries added before it stay in items.
                            wallpaper.setTotal(c.getInt("download_count"));
                            wallpaper.setId(c.getInt("imgid"));
                            items.add(wallpaper);
                        }

                        // insert a full-width placeholder item at fixed positions
                        if (items.size() == 51 || items.size() == 154) {
                            // Checked after every entry, skipped ones too, so placeholders land at
                            // indexes 51 and 154 of the whole list, counted across pages: the 51st
                            // wallpaper brings the size to 51 and the placeholder becomes item 52.
                            Wallpaper wp = new Wallpaper();
                            wp.setId(-999);
                            items.add(wp);
                        }
                    }
                    // Logged only when the whole page parses; Results is the running list size,
                    // placeholders included, not the hits on this page.
                    Answers.getInstance().logSearch(new SearchEvent().putQuery(query).putCustomAttribute("Results", items.size()));
                } catch (final JSONException | NumberFormatException e) {
                    e.printStackTrace();
                }
                // Also runs after a JSON or number error, so entries parsed before the failure are
                // still shown.
                refreshAdapter();
            } else if (firstPage) {
                finish();
            }
        }
    }
}
