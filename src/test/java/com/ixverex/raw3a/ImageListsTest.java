/*
 * Robolectric tests of the paged image grids: Explore's Recent tab in Activity_Main and the
 * results list of Activity_SearchResults. Helpers count requests from the logged addresses, read
 * the adapter's Wallpaper list, find tap-target tips on the decor view, and tap a thumbnail to
 * check the Intent sent to Activity_Detail. The tests scroll to the end to load more pages, toggle
 * the subscribed-only view, and point the HTTP proxy at a closed port to get a connection error.
 * They also feed hand-made answers to both parsers. CollectionsTest reuses shown and tapThumbnail
 * for its own grids.
 */
package com.ixverex.raw3a;

import static org.junit.Assert.*;

import android.app.SearchManager;
import android.content.pm.ActivityInfo;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;
import com.getkeepsafe.taptargetview.TapTargetView;
import com.ixverex.raw3a.adapter.WallpaperAdapter;
import com.ixverex.raw3a.model.Category;
import com.ixverex.raw3a.model.Wallpaper;
import com.ixverex.raw3a.ui.Activity_Detail;
import com.ixverex.raw3a.ui.Activity_Main;
import com.ixverex.raw3a.ui.Activity_SearchResults;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** J6 (Explore's Recent / Popular tabs) and J7 (search results), against the stand-in API. */
@RunWith(RobolectricTestRunner.class)
public class ImageListsTest extends AppTestBase {

    /** How often the address was requested so far, as NetworkUtils logs it. */
    static long requests(String address) {
        // The match is exact, so an address that differs only in its cid list is counted
        // separately.
        return ShadowLog.getLogsForTag("MaterialWallpaper").stream().filter(l -> l.msg.equals(address)).count();
    }

    static long recent(String offsetAndCid) {
        // The argument supplies the rest of the address as offset then cid, e.g. "60&cid=" or
        // "0&cid=3,7".
        return requests("http://api.example/api.php?op=recent&offset=" + offsetAndCid);
    }

    static List<Wallpaper> shown(RecyclerView grid) {
        List<Wallpaper> list = new ArrayList<>();
        WallpaperAdapter adapter = (WallpaperAdapter) grid.getAdapter();
        // A grid with no adapter yet gives an empty list.
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) list.add(adapter.getWallpaper(i));
        return list;
    }

    /** The tap targets over the activity (added to its decor view). */
    static List<View> tapTargets(ViewGroup decor) {
        List<View> found = new ArrayList<>();
        // Only direct children of the decor view are checked, which is where the tips are added.
        for (int i = 0; i < decor.getChildCount(); i++)
            if (decor.getChildAt(i) instanceof TapTargetView) found.add(decor.getChildAt(i));
        return found;
    }

    /** Activity_Main with Explore's tab Recent selected; returns that tab's grid. */
    static RecyclerView recentTab(Activity_Main main) {
        Fragment explore = main.getSupportFragmentManager().findFragmentByTag("fragment_explore");
        ((TabLayout) explore.getView().findViewById(R.id.tabs)).getTabAt(1).select();
        // Child fragment 1 backs that tab, and its root view is the grid.
        RecyclerView grid = (RecyclerView) explore.getChildFragmentManager().getFragments().get(1).getView();
        waitFor("the first page", () -> grid.getAdapter().getItemCount() > 0);
        return grid;
    }

    /** Taps the thumbnail at the position once it has loaded: Activity_Detail with that image. */
    static void tapThumbnail(android.app.Activity activity, RecyclerView grid, int position) {
        WallpaperAdapter.WallpaperViewHolder holder = (WallpaperAdapter.WallpaperViewHolder) grid.findViewHolderForAdapterPosition(position);
        // Waits for the cell's image so there is a thumbnail to pass on.
        waitFor("the thumbnail", () -> holder.image.getDrawable() != null);
        holder.itemView.performClick();
        Intent detail = nextStarted(activity);
        assertEquals(Activity_Detail.class.getName(), detail.getComponent().getClassName());
        assertEquals(position, detail.getIntExtra("position", -1));
        assertEquals(shown(grid).get(position).getId(), ((Wallpaper) detail.getSerializableExtra("selected_image")).getId());
        // The tapped thumbnail is cached under the position the Intent carries.
        assertNotNull(ApplicationBase.bitmapCache.get(position));
    }

    @Test
    public void recentTabPagesOnScrollAndOpensDetail() throws Exception {
        Activity_Main main = Robolectric.buildActivity(Activity_Main.class).setup().get();
        RecyclerView grid = recentTab(main);
        List<Wallpaper> page = shown(grid);
        // The page holds 60 images plus one full-width row, id -999, at the end.
        assertEquals(61, page.size());
        assertEquals(300, page.get(0).getId());
        assertEquals(-999, page.get(60).getId());
        GridLayoutManager layout = (GridLayoutManager) grid.getLayoutManager();
        assertEquals(3, layout.getSpanCount());
        // That row spans all three columns.
        assertEquals(3, layout.getSpanSizeLookup().getSpanSize(60));
        // Popular, the first tab, has already asked once for its page.
        assertEquals(1, requests("http://api.example/api.php?op=popular&offset=0&cid="));

        grid.scrollBy(0, 100000);
        grid.scrollBy(0, -10); // still near the end while the page is loading
        waitFor("the second page", () -> grid.getAdapter().getItemCount() > 61);
        Thread.sleep(300); // time for a second answer, if one had been asked for
        idle();
        List<Wallpaper> both = shown(grid);
        // ids 240..181 less the four without a category; a 56-image answer brings no full-width row
        assertEquals(117, both.size());
        // Offset 60 is requested once, even though the scroll reached the end twice.
        assertEquals(1, recent("60&cid="));
        assertFalse(both.stream().anyMatch(w -> Arrays.asList(217, 198, 195, 181).contains(w.getId())));

        tapThumbnail(main, grid, layout.findFirstVisibleItemPosition());

        ShadowToast.reset(); // to the end of the list and one page past it: no error
        // Offsets 120, 180 and 240 each add items. At 300 the list has ended, so only the request
        // is awaited.
        for (int offset = 120; offset <= 300; offset += 60) {
            int size = grid.getAdapter().getItemCount(), at = offset;
            grid.scrollBy(0, 100000);
            waitFor("offset " + at, () -> recent(at + "&cid=") == 1 && (at == 300 || grid.getAdapter().getItemCount() > size));
        }
        Thread.sleep(300);
        idle();
        // Paging past the end shows no error toast.
        assertEquals(0, ShadowToast.shownToastCount());

        // no answer: a closed port in place of the API
        ServerSocket closed = new ServerSocket(0);
        System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        closed.close();
        try {
            ShadowToast.reset();
            // With categories loaded, onAction reloads the list and so hits the refused port.
            ApplicationBase.setCategoriesLoaded(true);
            main.onAction();
            waitFor("the error toast", () -> "Server Connection Error".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            // Restores the proxy port that the other tests' requests go through.
            System.setProperty("http.proxyPort", System.getProperty("standin.port"));
        }
    }

    @Test
    public void subscribedOnlyToggleAndEvents() throws Exception {
        WallpaperDatabase db = new WallpaperDatabase(ApplicationBase.getInstance());
        for (int id : new int[]{1, 3, 7}) {
            Category c = new Category();
            c.setId(id);
            c.setName("c" + id);
            // Category 1 is unsubscribed; 3 and 7 are subscribed.
            c.setSubscribed(id != 1);
            db.insertCategory(c);
        }
        Activity_Main main = Robolectric.buildActivity(Activity_Main.class).setup().get();
        RecyclerView grid = recentTab(main);
        ViewGroup decor = (ViewGroup) main.getWindow().getDecorView();
        List<View> tips = tapTargets(decor);
        // One tip is shown on this first visit.
        assertEquals(1, tips.size());
        tips.get(0).performClick(); // outside the target: cancelled, marked shown
        main.invalidateOptionsMenu();
        idle();
        // After the menu is rebuilt, no tip comes back.
        assertTrue(tapTargets(decor).isEmpty());

        Toolbar toolbar = main.findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().findItem(R.id.menu_showsubscriptiononly).isVisible());
        toolbar.getMenu().performIdentifierAction(R.id.menu_showsubscriptiononly, 0);
        // The subscribed ids go into cid joined by commas, and the first page again holds 61
        // entries.
        waitFor("the subscribed images", () -> recent("0&cid=3,7") == 1 && grid.getAdapter().getItemCount() == 61);
        // Every image carries tag 3 or 7; only the full-width row, -999, is exempt.
        assertTrue(shown(grid).stream().allMatch(w -> w.getId() == -999 || w.getTagIds().contains(3) || w.getTagIds().contains(7)));
        assertTrue(ApplicationBase.isSubscribedViewMode());
        // A Snackbar with an Undo action announces the mode.
        assertEquals(main.getString(R.string.showingsubscribedimages), ((TextView) decor.findViewById(R.id.snackbar_text)).getText().toString());

        decor.findViewById(R.id.snackbar_action).performClick(); // Undo
        // Undo asks for all images again, making the second cid= request at offset 0.
        waitFor("all images again", () -> recent("0&cid=") == 2 && grid.getAdapter().getItemCount() == 61);
        assertFalse(ApplicationBase.isSubscribedViewMode());
        assertEquals(300, shown(grid).get(0).getId());

        toolbar.getMenu().performIdentifierAction(R.id.menu_showsubscriptiononly, 0);
        waitFor("the subscribed images", () -> recent("0&cid=3,7") == 2);
        main.onAction(); // categories not loaded yet: FirstRunEvent
        // The first-run event leaves subscribed mode and reloads all images.
        waitFor("all images", () -> recent("0&cid=") == 3 && grid.getAdapter().getItemCount() == 61);
        // The menu item reads again as the switch to subscribed only.
        assertEquals(main.getString(R.string.menu_showsubscriptiononly), toolbar.getMenu().findItem(R.id.menu_showsubscriptiononly).getTitle());
        ApplicationBase.setCategoriesLoaded(true);
        main.onAction(); // RefreshViewEvent
        grid.scrollBy(0, 2000); // while the list reloads
        // The fourth request arrives and the count is still exactly 61, so the scroll during the
        // reload added no page.
        waitFor("the reload", () -> recent("0&cid=") == 4 && grid.getAdapter().getItemCount() == 61);
    }

    @Test
    public void searchPagesAndOpensDetail() throws Exception {
        // Earlier events remain in the list, so only those logged by this search are compared.
        int events = Answers.getInstance().getEvents().size();
        Intent search = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "a");
        Activity_SearchResults activity = Robolectric.buildActivity(Activity_SearchResults.class, search).setup().get();
        RecyclerView grid = activity.findViewById(R.id.my_recycler_view);
        waitFor("the results", () -> grid.getAdapter() != null && grid.getAdapter().getItemCount() == 61);
        // SEARCH_URL_FORMAT takes the query and then the offset.
        assertEquals(1, requests(String.format(ApiEndpoints.SEARCH_URL_FORMAT, "a", "0")));
        List<?> logged = Answers.getInstance().getEvents();
        // One event is logged, carrying the query and its 61 results.
        assertEquals("[search{query=a, Results=61}]", logged.subList(events, logged.size()).toString());
        // Each adapter insertion is recorded as start+count, which each page checks against the
        // size before and after.
        List<String> inserted = insertions(grid);
        for (int pages = 2; pages <= 3; pages++) {
            int size = grid.getAdapter().getItemCount();
            grid.scrollBy(0, 100000);
            waitFor("page " + pages, () -> grid.getAdapter().getItemCount() > size);
            assertEquals(size + "+" + (grid.getAdapter().getItemCount() - size), inserted.get(pages - 2));
        }
        List<Wallpaper> results = shown(grid);
        assertEquals(182, results.size());
        // Full-width rows sit only at positions 51 and 154; every other entry is an image.
        for (int i = 0; i < results.size(); i++)
            assertEquals("row " + i, i == 51 || i == 154, results.get(i).getId() == -999);
        GridLayoutManager layout = (GridLayoutManager) grid.getLayoutManager();
        assertEquals(3, layout.getSpanSizeLookup().getSpanSize(154));
        tapThumbnail(activity, grid, layout.findFirstVisibleItemPosition());

        // A search from the results screen opens a new one (no single-top), which reads its query.
        assertEquals(ActivityInfo.LAUNCH_MULTIPLE, activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).launchMode);
        Activity_SearchResults second = Robolectric.buildActivity(Activity_SearchResults.class,
                new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "stars")).setup().get();
        RecyclerView stars = second.findViewById(R.id.my_recycler_view);
        waitFor("the second results", () -> stars.getAdapter() != null && stars.getAdapter().getItemCount() > 0
                && requests(String.format(ApiEndpoints.SEARCH_URL_FORMAT, "stars", "60")) > 0);
        Thread.sleep(300); // time for the page past the end
        idle();
        // Fewer than 60 results still leave the screen open.
        assertFalse(second.isFinishing()); // fewer than 60 results: the screen stays
        assertEquals(14, shown(stars).stream().filter(w -> w.getFileName().startsWith("stars_")).count());
        second.finish(); // Back: the first query's results
        // The second search leaves the first screen's results unchanged.
        assertEquals(182, shown(grid).size());

        Activity_SearchResults spaced = Robolectric.buildActivity(Activity_SearchResults.class,
                new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "night sky")).setup().get();
        RecyclerView night = spaced.findViewById(R.id.my_recycler_view);
        waitFor("the spaced query's results", () -> night.getAdapter() != null && night.getAdapter().getItemCount() > 0);
        // Every result for "night sky" carries category 4.
        assertTrue(shown(night).stream().allMatch(w -> w.getTagIds().contains(4)));
        // The space is sent as %20.
        assertEquals(1, requests(String.format(ApiEndpoints.SEARCH_URL_FORMAT, "night%20sky", "0")));

        Activity_SearchResults none = Robolectric.buildActivity(Activity_SearchResults.class,
                new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "zzz")).setup().get();
        // An empty answer closes the results screen.
        waitFor("the empty answer to close the screen", none::isFinishing);
        Activity_SearchResults notSearch = Robolectric.buildActivity(Activity_SearchResults.class,
                new Intent(Intent.ACTION_VIEW).putExtra(SearchManager.QUERY, "sky")).setup().get();
        // An Intent that is not ACTION_SEARCH is ignored: no request is made and the grid stays
        // empty.
        assertTrue(shown(notSearch.findViewById(R.id.my_recycler_view)).isEmpty());
        assertEquals(0, requests(String.format(ApiEndpoints.SEARCH_URL_FORMAT, "sky", "0")));
    }

    /** Both parsers on answers the stand-in never gives: a spaced id list, then an empty one. */
    @Test
    public void spacedOrEmptyCategoryIds() throws Exception {
        // Only offset 0 gets the two entries; later pages are empty, so paging stops.
        withAnswer(query -> query.contains("offset=0") ? "{\"MaterialWallpaper\":["
                + "{\"images\":\"a.png\",\"download_count\":4,\"imgid\":11,\"cid\":\"3, 7,12\"},"
                + "{\"images\":\"b.png\",\"download_count\":2,\"imgid\":12,\"cid\":\"\"}]}"
                : "{\"MaterialWallpaper\":[]}", () -> {
            RecyclerView recent = recentTab(Robolectric.buildActivity(Activity_Main.class).setup().get());
            Activity_SearchResults activity = Robolectric.buildActivity(Activity_SearchResults.class,
                    new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "x")).setup().get();
            RecyclerView results = activity.findViewById(R.id.my_recycler_view);
            waitFor("the search results", () -> results.getAdapter() != null && results.getAdapter().getItemCount() > 0);
            for (RecyclerView grid : Arrays.asList(recent, results)) {
                List<Wallpaper> list = shown(grid);
                assertEquals(1, list.size());
                assertEquals(11, list.get(0).getId());
                // "3, 7,12" parses to 3, 7 and 12 with the space ignored, and b.png, whose cid is
                // empty, is dropped.
                assertEquals(Arrays.asList(3, 7, 12), list.get(0).getTagIds());
            }
        });
    }
}
