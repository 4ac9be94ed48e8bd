/*
 * Robolectric tests of the category sync that the splash screen runs at launch. Each test builds
 * Activity_Splash, follows the Intent it starts to Activity_Main, then reads the category table
 * and the 'categories_refreshed' preference to see what the sync left behind. Seeded rows set up
 * the merge cases and a disconnected ConnectivityManager sets up the offline case. withAnswer
 * swaps in empty and broken API answers. The helpers use the same application and
 * WallpaperDatabase the splash runs in, so rows seeded before launch are the rows the sync merges
 * into.
 */
package com.ixverex.raw3a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.crashlytics.android.answers.Answers;
import com.ixverex.raw3a.model.Category;
import com.ixverex.raw3a.ui.Activity_Main;
import com.ixverex.raw3a.ui.Activity_Splash;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** J1: the launcher merges the server's categories into the database, then opens the main screen. */
@RunWith(RobolectricTestRunner.class)
public class CategorySyncTest extends AppTestBase {

    /**
     * This is the same application the activities run in, so its database and preferences are the
     * ones the sync writes.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final WallpaperDatabase db = new WallpaperDatabase(app);

    /**
     * Rows are keyed by id so each check can look a category up directly; a duplicate id would
     * keep only the last row read.
     */
    private Map<Integer, Category> rows() {
        Map<Integer, Category> rows = new HashMap<>();
        for (Category c : db.getAllCategories()) rows.put(c.getId(), c);
        return rows;
    }

    /**
     * Null until the sync marks a refresh. After a successful one it holds the day as yyyyMMdd,
     * which the first test compares with today's date.
     */
    private String refreshMark() {
        return app.getSharedPreferences("wallpapers", 0).getString("categories_refreshed", null);
    }

    /**
     * Only id, name and count are set. That is enough for the merge, which compares the stored
     * count with the server's.
     */
    private void seed(int id, String name, int count) {
        Category c = new Category();
        c.setId(id);
        c.setName(name);
        c.setCount(count);
        db.insertCategory(c);
    }

    /** Launches the splash and returns the Intent of the screen it opens, checking it finished. */
    private Intent launch() {
        // setup() runs create, start and resume, so the splash's launch work begins here;
        // nextStarted then yields the Intent it fired.
        Activity_Splash splash = Robolectric.buildActivity(Activity_Splash.class).setup().get();
        Intent next = nextStarted(splash);
        assertEquals(Activity_Main.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        return next;
    }

    @Test
    public void launchFetchesCategoriesMarksRefreshAndOpensMain() {
        launch();
        Map<Integer, Category> rows = rows();
        // The answer lists seven categories, and all of them land in an empty table.
        assertEquals(7, rows.size());
        assertEquals("Night Sky", rows.get(4).getName());
        assertEquals(74, rows.get(1).getCount());
        assertEquals(38, rows.get(7).getCount());
        assertEquals("F", rows.get(3).getGender());
        // The date is formatted with Locale.US so the digits match the stored mark whatever the
        // default locale is.
        assertEquals(new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date()), refreshMark());
    }

    @Test
    public void mergeByIdLowersRaisesInsertsAndDeletes() {
        seed(1, "Nature", 100);  // server 74: lowered, stays hidden
        seed(2, "Cars", 10);     // server 40: raised and shown as new
        seed(3, "Flowers", 40);  // server 40: untouched
        seed(99, "Gone", 5);     // not listed: deleted
        launch();
        Map<Integer, Category> rows = rows();
        // Still seven rows: id 99 is removed because the server no longer lists it, and the rest
        // match the server's list.
        assertEquals(7, rows.size());
        assertNull(rows.get(99));
        assertEquals(74, rows.get(1).getCount());
        assertFalse(rows.get(1).hasNewImages());
        assertEquals(40, rows.get(2).getCount());
        assertTrue(rows.get(2).hasNewImages());
        assertFalse(rows.get(3).hasNewImages());
        // Id 6 was not seeded, so it comes in with the server's count of 44.
        assertEquals(44, rows.get(6).getCount());
        // The successful merge also sets the refresh mark, so no second sync is due today.
        assertFalse(ApplicationBase.shouldRefreshCategories());
    }

    @Test
    public void offlineShowsToastKeepsDatabaseAndOpensMain() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Every network type is set to disconnected, so whichever one the app checks reports no
        // connection.
        for (NetworkInfo ni : cm.getAllNetworkInfo()) {
            shadowOf(cm).setNetworkInfo(ni.getType(), ShadowNetworkInfo.newInstance(
                    NetworkInfo.DetailedState.DISCONNECTED, ni.getType(), 0, true, NetworkInfo.State.DISCONNECTED));
        }
        seed(99, "Gone", 5);
        launch();
        assertEquals(app.getString(R.string.error_no_internet_connection), ShadowToast.getTextOfLatestToast());
        // Offline, the table is left as it was: one seeded row still holding its count of 5, and
        // no refresh mark is set.
        assertEquals(1, rows().size());
        assertEquals(5, rows().get(99).getCount());
        assertNull(refreshMark());
    }

    @Test
    public void notDueOpensMainAtOnceWithoutRequest() throws Exception {
        // Marking first makes today's refresh count as done, so the splash should not fetch.
        ApplicationBase.markCategoriesRefreshed();
        Activity_Splash splash = Robolectric.buildActivity(Activity_Splash.class).setup().get();
        // Read straight after setup: the main screen must already have been started before any
        // background work could run.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(Activity_Main.class.getName(), next.getComponent().getClassName());
        // This gives a background request time to finish before the check; the table stays empty
        // because no request was made.
        Thread.sleep(500);
        idle();
        assertTrue(rows().isEmpty());
    }

    @Test
    public void emptyOrBrokenAnswerMarksAndDeletesNothing() throws Exception {
        // Events from earlier tests stay in the Answers instance, so the new event is looked up at
        // this index.
        int events = Answers.getInstance().getEvents().size();
        // An empty body brings no rows and no mark, and logs a 'No records' event instead.
        withAnswer(query -> "", this::launch);
        assertNull(refreshMark());
        assertTrue(ApplicationBase.shouldRefreshCategories());
        assertTrue(rows().isEmpty());
        assertEquals("No records in Activity Splash",
                Answers.getInstance().getEvents().get(events).getName());

        seed(99, "Kept", 5); // an entry without its picture: nothing synced
        // The single entry lacks the picture field, so the answer counts as broken, nothing is
        // synced and the seeded row survives.
        withAnswer(query -> "{\"MaterialWallpaper\":[{\"cid\":1,\"cat_name\":\"Nature\"}]}", this::launch);
        assertEquals(1, rows().size());
        assertNull(refreshMark());
    }
}
