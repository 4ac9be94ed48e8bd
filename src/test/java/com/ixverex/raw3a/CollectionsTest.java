/*
 * A Robolectric test of the drawer's Favourites and History screens. It fills both tables through
 * WallpaperDatabase and checks their insert and cursor rules. It then opens each screen from
 * Activity_Main's drawer and reads the ids and count labels the grid shows. open drives the
 * navigation and checks the layout and every label. grid reaches the RecyclerView that the
 * container fragment uses as its root view. The same test watches the shared DatabaseManager stay
 * open while a list is shown and close once the view goes, and checks that the screen survives
 * recreation.
 */
package com.ixverex.raw3a;

import static org.junit.Assert.*;

import android.database.Cursor;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.ixverex.raw3a.model.DatedWallpaper;
import com.ixverex.raw3a.model.Wallpaper;
import com.ixverex.raw3a.model.WallpaperGroup;
import com.ixverex.raw3a.ui.Activity_Main;
import com.ixverex.raw3a.ui.LocalImageListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/** J8: the drawer's Favourites and History, with the database rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class CollectionsTest extends AppTestBase {

    /** As Activity_Detail fills them: downloads holds the palette colour, total the download count. */
    static DatedWallpaper favourite(int id, String file, Integer... tagIds) {
        DatedWallpaper w = new DatedWallpaper();
        w.setId(id);
        w.setDownloads(0xFF3A6E2F);
        // The total is what the grid's count label shows, so open can expect 1000 plus the id for
        // every cell.
        w.setTotal(1000 + id);
        w.setFileName(file);
        w.setTagIds(Arrays.asList(tagIds));
        return w;
    }

    static WallpaperGroup history(int id, String file, int action) {
        WallpaperGroup g = new WallpaperGroup();
        g.setId(id);
        // The category is derived from the id: id 3 gets 3 % 7 + 1 = 4, and id 6 gets 7, the value
        // checked on the History grid.
        g.addTagId(id % 7 + 1);
        g.setTotal(1000 + id);
        g.setFileName(file);
        // History lists actions 1 and 2; a row with action 3 is stored but not shown.
        g.setAction(action);
        return g;
    }

    /** Picks the drawer item and returns the ids the grid shows once the rows are read. */
    static List<Integer> open(Activity_Main main, int item) {
        NavigationView drawer = main.findViewById(R.id.navigation_view);
        // Calls the activity's listener as a drawer tap would, then idles so the fragment
        // transaction runs.
        main.onNavigationItemSelected(drawer.getMenu().findItem(item));
        idle();
        RecyclerView grid = grid(main);
        // The rows can arrive after the transaction, so the adapter is polled until it has items.
        waitFor("the rows", () -> grid.getAdapter().getItemCount() > 0);
        assertEquals(3, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        List<Integer> ids = ImageListsTest.shown(grid).stream().map(Wallpaper::getId).collect(Collectors.toList());
        for (int i = 0; i < ids.size(); i++) { // the counts the grid shows
            TextView count = grid.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.txt_download_co);
            // Counts are grouped with the default locale's separator: id 2 shows "1,002".
            assertEquals(String.format("%,d", 1000 + ids.get(i)), count.getText().toString());
        }
        return ids;
    }

    static RecyclerView grid(Activity_Main main) {
        // The container fragment's root view is the RecyclerView itself, hence the cast.
        return (RecyclerView) main.getSupportFragmentManager().findFragmentById(R.id.containerView).getView();
    }

    @Test
    public void favouritesAndHistoryFromTheDrawer() {
        WallpaperDatabase db = new WallpaperDatabase(ApplicationBase.getInstance());
        db.insertFavourite(favourite(1, "meadow_1.png", 1));
        db.insertFavourite(favourite(2, "sneakers_2.png", 7, 6)); // the first tag id is kept
        db.insertHistory(history(3, "forest_3.png", 1)); // set as wallpaper
        db.insertHistory(history(6, "hiking_6.png", 2)); // saved
        db.insertHistory(history(9, "rally_9.png", 3)); // neither
        db.insertHistory(history(4, "forest_3.png", 2)); // a file name already there: rejected
        // Three rows: the fourth reused forest_3.png and was refused.
        assertEquals(3, db.getHistoryCount());
        assertEquals(Arrays.asList(7), db.getFavourite(2).getTagIds());
        Cursor favourites = db.getFavouriteCursor();
        db.getHistoryCount(); // closes the helper's database
        // A cursor taken before that close must still report its two rows.
        assertEquals(2, favourites.getCount());
        favourites.close();
        ActivityController<Activity_Main> controller = Robolectric.buildActivity(Activity_Main.class).setup();
        Activity_Main main = controller.get();
        // The shared manager tracks whether the helper's database is open; the list screens must
        // keep it open while they are shown.
        WallpaperDatabase.DatabaseManager manager = WallpaperDatabase.DatabaseManager.INSTANCE;

        // The ids come back in the order they were inserted.
        assertEquals(Arrays.asList(1, 2), open(main, R.id.menu_favourites));
        assertEquals("Favourites", main.getTitle().toString());
        assertFalse(manager.isClosed());
        // Only ids 3 and 6 appear: id 9's action 3 is left out, and id 4 was never stored.
        assertEquals(Arrays.asList(3, 6), open(main, R.id.menu_history));
        assertEquals("History", main.getTitle().toString());
        assertEquals(Arrays.asList(7), ImageListsTest.shown(grid(main)).get(1).getTagIds()); // its category
        assertFalse(manager.isClosed());

        NavigationView drawer = main.findViewById(R.id.navigation_view);
        // Leaving for Explore destroys the list's view, which is what closes the database.
        main.onNavigationItemSelected(drawer.getMenu().findItem(R.id.menu_explore));
        idle();
        assertTrue(manager.isClosed()); // closed with the view

        // A delete made while the database is closed still shows up: the reopened list holds only
        // id 2.
        db.deleteFavourite(1);
        assertEquals(Arrays.asList(2), open(main, R.id.menu_favourites));
        ImageListsTest.tapThumbnail(main, grid(main), 0);

        main = controller.recreate().get(); // rotated: still Favourites
        idle();
        // After recreation the restored fragment and title still match the last drawer choice.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.containerView) instanceof LocalImageListFragment);
        assertEquals("Favourites", main.getTitle().toString());
    }
}
