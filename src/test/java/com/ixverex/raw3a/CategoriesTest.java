/*
 * Robolectric tests of the category flow against the local API server that AppTestBase starts.
 * Activity_Splash syncs the categories into the database, and Activity_Main's explore tab shows
 * them in a two-column grid with subscribe stars. Activity_CategoryImages shows a coloured
 * heading, pages images in a three-column grid, handles its star and tip, and finishes on an empty
 * answer. Helpers read rows, stars and tips from the view tree. The last two tests check the
 * spacing decoration, ItemClickSupport and EndlessScrollListener on their own, using a plain
 * adapter and a faked layout manager.
 */
package com.ixverex.raw3a;

import static org.junit.Assert.*;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.*;
import android.graphics.drawable.*;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.*;
import android.support.v7.widget.Toolbar;
import android.view.*;
import android.widget.*;

import com.getkeepsafe.taptargetview.TapTargetView;
import com.ixverex.raw3a.adapter.WallpaperAdapter;
import com.ixverex.raw3a.model.*;
import com.ixverex.raw3a.ui.*;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowDialog;

import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class CategoriesTest extends AppTestBase {

    /**
     * Once registered on the default EventBus, records each event's name in the order it arrives.
     */
    public static class Events {
        final List<String> got = new ArrayList<>();
        @Subscribe public void on(ApiEndpoints.FirstRunEvent e) { got.add("FirstRun"); }
        @Subscribe public void on(ApiEndpoints.RefreshViewEvent e) { got.add("RefreshView"); }
    }

    /**
     * Opened on the test application, so tests can seed rows and then inspect what the screens
     * wrote.
     */
    private final WallpaperDatabase db = new WallpaperDatabase(getApplication());

    /** Activity_Splash's category sync; returns the intent it starts Activity_Main with */
    private static Intent sync() {
        // setup takes the splash through create, start and resume; nextStarted then runs the
        // looper until the background sync starts the next activity.
        return nextStarted(Robolectric.buildActivity(Activity_Splash.class).setup().get());
    }

    private static Activity_CategoryImages open(int id, String name) {
        // Supplies the two extras the screen reads, then idles so work posted during setup has run
        // before the caller inspects the views.
        Activity_CategoryImages screen = Robolectric.buildActivity(Activity_CategoryImages.class, new Intent()
                .putExtra("selected_cat_name", name).putExtra("selected_cat_id", id)).setup().get();
        idle();
        return screen;
    }

    private static RecyclerView categoryGrid(Activity_Main main) {
        // The list is a child fragment of the fragment tagged fragment_explore. Only one that
        // already has a view counts, and null until then lets waitFor keep polling.
        for (Fragment f : main.getSupportFragmentManager().findFragmentByTag("fragment_explore")
                .getChildFragmentManager().getFragments())
            if (f instanceof CategoryListFragment && f.getView() != null) return (RecyclerView) f.getView();
        return null;
    }

    /** Name, count, " new" badge, " *" filled star. Robolectric's ViewAnimator shadow keeps its own
     *  index, so ImageSwitcher.setImageResource always fills getNextView(). */
    private static String row(RecyclerView grid, int position) {
        View row = grid.findViewHolderForAdapterPosition(position).itemView;
        ImageView star = (ImageView) ((ImageSwitcher) row.findViewById(R.id.btnSubscribe)).getNextView();
        return ((TextView) row.findViewById(R.id.categoryName)).getText() + " "
                + ((TextView) row.findViewById(R.id.categoryImageCount)).getText()
                + (row.findViewById(R.id.categoryImageNew).isShown() ? " new" : "")
                + (shadowOf(star.getDrawable()).getCreatedFromResId() == R.drawable.ic_star_white_24dp ? " *" : "");
    }

    private static int count(RecyclerView grid) {
        // A grid with no adapter yet counts as 0, so the waits can poll before any data is bound.
        return grid.getAdapter() == null ? 0 : grid.getAdapter().getItemCount();
    }

    private static View tip(Activity a) {
        // The tap target is searched for from the decor view; null means no tip is showing.
        return find(a.getWindow().getDecorView(), TapTargetView.class::isInstance);
    }

    /** Taps the menu star; returns whether the icon is the filled one and the snackbar's text shows. */
    private static boolean star(Activity_CategoryImages screen, int snackbar) {
        MenuItem star = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_subscribe);
        // Calls the activity's menu handler directly instead of clicking the toolbar, then idles
        // so the snackbar and the icon change are posted.
        screen.onOptionsItemSelected(star);
        idle();
        // The snackbar is matched by its exact text, so the string resource passed in decides
        // which message must appear.
        assertNotNull(find(screen.getWindow().getDecorView(), v -> v instanceof TextView
                && screen.getString(snackbar).equals(((TextView) v).getText().toString())));
        return shadowOf(star.getIcon()).getCreatedFromResId() == R.drawable.ic_star_white_24dp;
    }

    /** Positions that span the whole 3-column row. */
    private static List<Integer> fullWidthRows(RecyclerView grid) {
        GridLayoutManager layout = (GridLayoutManager) grid.getLayoutManager();
        List<Integer> rows = new ArrayList<>();
        for (int i = 0; i < count(grid); i++)
            if (layout.getSpanSizeLookup().getSpanSize(i) == layout.getSpanCount()) rows.add(i);
        return rows;
    }

    @Test
    public void categoriesTabShowsSubscribesAndOpensACategory() {
        Intent toMain = sync();
        Category abstractArt = db.getCategory(5); // first by name; marked new as a later sync does
        abstractArt.setNewImages(true);
        db.updateCategory(abstractArt);
        db.setSubscribed(2, true);                // Cars, second by name
        Activity_Main main = Robolectric.buildActivity(Activity_Main.class, toMain).setup().get();
        RecyclerView[] grid = new RecyclerView[1];
        // Waits for the fragment, all 7 categories and a bound holder at position 1, because row()
        // reads its views from view holders.
        waitFor("the category grid", () -> (grid[0] = categoryGrid(main)) != null && count(grid[0]) == 7
                && grid[0].findViewHolderForAdapterPosition(1) != null);
        assertEquals(2, ((GridLayoutManager) grid[0].getLayoutManager()).getSpanCount());
        // Only the seeded changes show: the new badge on row 0 and the filled star on row 1.
        assertEquals("Abstract 38 new|Cars 40 *", row(grid[0], 0) + "|" + row(grid[0], 1));

        Events events = new Events();
        // Registered only now, so events from the sync and from starting Activity_Main are not
        // recorded.
        EventBus.getDefault().register(events);
        grid[0].getChildAt(0).findViewById(R.id.btnSubscribe).performClick();
        idle();
        assertTrue(db.getCategory(5).isSubscribed());
        assertEquals("Abstract 38 new *", row(grid[0], 0));
        assertEquals("[RefreshView]", events.got.toString()); // categories are loaded
        // The colours are saved asynchronously, so the test polls until both are non-zero before
        // the click below reads getColour.
        waitFor("the palette colours saved", () -> db.getCategory(5).getColour() != 0 && db.getCategory(5).getContrastColour() != 0);

        grid[0].getChildAt(0).performClick();
        // The category is started for a result, so receiveResult below can answer that same
        // request.
        Intent opened = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Activity_CategoryImages.class.getName(), opened.getComponent().getClassName());
        assertEquals("Abstract 5 " + db.getCategory(5).getColour(), opened.getStringExtra("selected_cat_name") + " "
                + opened.getIntExtra("selected_cat_id", 0) + " " + opened.getIntExtra("selected_cat_colour", 0));
        // Opening a category clears its new flag in the database.
        assertFalse(db.getCategory(5).hasNewImages());

        db.setSubscribed(5, false); // as the category screen's star does
        // The result carries subscriptionChanged, after which the tab shows row 0 again without
        // the star cleared in the database just above.
        shadowOf(main).receiveResult(opened, Activity.RESULT_OK, new Intent().putExtra("subscriptionChanged", true));
        idle();
        assertEquals("Abstract 38", row(grid[0], 0));
    }

    @Test
    public void categoryScreenShowsPagesSubscribesAndReturns() {
        sync();
        Category nature = db.getCategory(1); // colours as the categories tab saves them
        // Known colours are stored first, so the heading, scrim and status bar can be checked
        // against exact values.
        nature.setColour(0xFF336699);
        nature.setContrastColour(Color.WHITE);
        db.updateCategory(nature);
        Activity_CategoryImages screen = open(1, "Nature");
        CollapsingToolbarLayout bar = screen.findViewById(R.id.collapsing_toolbar);
        ImageView backdrop = screen.findViewById(R.id.heading_backdrop);
        assertEquals("Nature", bar.getTitle().toString());
        assertEquals(0xFF336699, ((ColorDrawable) backdrop.getBackground()).getColor());
        assertEquals(0x336699, ((ColorDrawable) bar.getContentScrim()).getColor() & 0xFFFFFF); // fades in on collapse
        float[] hsv = new float[3];
        Color.colorToHSV(0xFF336699, hsv);
        // The expected status bar colour is the category colour with its HSV value scaled by 0.9.
        hsv[2] *= 0.9f;
        assertEquals(Color.HSVToColor(hsv), screen.getWindow().getStatusBarColor());
        waitFor("the backdrop picture", () -> { // nature.png is solid 28CC42, decoded as RGB_565
            if (!(backdrop.getDrawable() instanceof BitmapDrawable)) return false;
            int p = ((BitmapDrawable) backdrop.getDrawable()).getBitmap().getPixel(1, 1);
            // The summed per-channel error must stay under 24, which allows for the precision lost
            // in RGB_565 decoding.
            return Math.abs(Color.red(p) - 0x28) + Math.abs(Color.green(p) - 0xCC) + Math.abs(Color.blue(p) - 0x42) < 24;
        });

        RecyclerView grid = screen.findViewById(R.id.my_recycler_view);
        // A page is 60 images, yet the adapter reports 61, and position 51 is the only item that
        // spans all three columns.
        waitFor("page 1", () -> count(grid) == 61);
        assertEquals(3, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        assertEquals(List.of(51), fullWidthRows(grid));

        View[] cell = new View[1];
        waitFor("a loaded thumbnail", () -> (cell[0] = find(grid, v -> v instanceof ImageView && v.getId() == R.id.image
                && ((ImageView) v).getDrawable() != null)) != null);
        while (cell[0].getParent() != grid) cell[0] = (View) cell[0].getParent();
        int position = grid.getChildAdapterPosition(cell[0]);
        cell[0].performClick();
        Intent detail = nextStarted(screen);
        Wallpaper shown = (Wallpaper) detail.getSerializableExtra("selected_image");
        // Expected and actual are each joined into one string: the detail class, the clicked
        // position, the passed wallpaper's downloads against the swatch_rgb extra, and the
        // adapter's id against the passed one.
        assertEquals(Activity_Detail.class.getName() + position + shown.getDownloads()
                        + ((WallpaperAdapter) grid.getAdapter()).getWallpaper(position).getId(),
                detail.getComponent().getClassName() + detail.getIntExtra("position", -1)
                        + detail.getIntExtra("swatch_rgb", 0) + shown.getId());

        assertTrue(star(screen, R.string.subcribedsuccess));
        assertTrue(db.getCategory(1).isSubscribed());

        List<String> inserted = insertions(grid);
        grid.scrollBy(0, 100000); // to the end: row 60 + 15 passes 61
        waitFor("page 2", () -> count(grid) > 61);
        assertEquals(75, count(grid));
        // The second page inserts 14 items starting at 61, taking the count from 61 to 75.
        assertEquals("61+14", inserted.get(0));
        grid.scrollBy(0, 100000); // past the end: an empty page, and the screen stays open
        // Offset 120 is the third page after two pages of 60; the wait also needs the loading
        // dialog to be closed.
        waitFor("the page past the end", () -> ImageListsTest.requests(String.format(ApiEndpoints.CATEGORY_IMAGES_URL, 1, 120)) > 0
                && !ShadowDialog.getLatestDialog().isShowing());
        assertFalse(screen.isFinishing());
        assertEquals(75, count(grid));

        screen.onBackPressed();
        // The star was changed on this screen, so going back sets RESULT_OK with
        // subscriptionChanged true.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(shadowOf(screen).getResultIntent().getBooleanExtra("subscriptionChanged", false));
    }

    @Test
    public void categoryScreenRulesTipStarAndEmptyAnswer() {
        sync();
        // The first category screen shows the subscribe tip. Tapping its target subscribes the
        // category and removes the tip.
        Activity_CategoryImages first = open(1, "Nature");
        ((TapTargetView) tip(first)).getTargetView().performClick();
        idle();
        assertTrue(db.getCategory(1).isSubscribed());
        assertNull(tip(first));
        // A second tap unsubscribes the category; the icon is no longer the filled star, and the
        // unsubscribe message shows.
        assertFalse(star(first, R.string.unsubcribedsuccess));
        assertFalse(db.getCategory(1).isSubscribed());

        Category gone = new Category(); // kept from an earlier sync, no longer on the server
        gone.setId(99);
        gone.setName("Gone");
        db.insertCategory(gone);
        Activity_CategoryImages second = open(99, "Gone");
        // The tip has already been shown once, so the second screen opens without it.
        assertNull(tip(second));
        // The server has no images for id 99, and that empty answer makes the screen finish.
        waitFor("the screen to close on the empty answer", second::isFinishing);
    }

    @Test
    public void gridSpacingAndItemClicks() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView grid = new RecyclerView(activity);
        grid.setLayoutManager(new GridLayoutManager(activity, 2));
        grid.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() { // 100 cells 50 px high
            @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                View v = new View(activity);
                v.setMinimumHeight(50);
                return new RecyclerView.ViewHolder(v) { };
            }
            @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) { }
            @Override public int getItemCount() { return 100; }
        });
        List<Integer> clicked = new ArrayList<>();
        ItemClickSupport.attachTo(grid).setOnItemClickListener((rv, p, v) -> clicked.add(p)); // before rows attach, as the app
        activity.setContentView(grid);
        idle();
        StringBuilder offsets = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            Rect r = new Rect();
            // The decoration is an inner class, so it needs a CategoryListFragment instance. With
            // 2 columns, 10 px spacing and edges included, outer sides get 10 and inner sides 5.
            // Only the first row gets a top offset, and every item gets a bottom offset of 10.
            new CategoryListFragment().new GridSpacingDecoration(2, 10, true).getItemOffsets(r, grid.getChildAt(i), grid, null);
            offsets.append(r.toShortString()); // [left,top][right,bottom]
        }
        assertEquals("[10,10][5,10][5,10][10,10][10,0][5,10][5,0][10,10]", offsets.toString());

        grid.scrollToPosition(81);
        idle();
        grid.getChildAt(0).performClick();
        grid.getChildAt(grid.getChildCount() - 1).performClick();
        // After scrolling to 81, the last child is position 81 and the first is 82 minus the child
        // count. The reported positions are therefore adapter positions, not child indexes.
        assertEquals(List.of(82 - grid.getChildCount(), 81), clicked);
    }

    @Test
    public void endlessScrollFiresOncePerGrowthAndResets() {
        int[] at = new int[2]; // item count, last visible position
        GridLayoutManager layout = new GridLayoutManager(getApplication(), 3) {
            @Override public int getItemCount() { return at[0]; }
            @Override public int findLastVisibleItemPosition() { return at[1]; }
        };
        List<String> loads = new ArrayList<>();
        EndlessScrollListener listener = new EndlessScrollListener(layout) {
            @Override public void onLoadMore(int page, int total) { loads.add(page + "@" + total); }
        };
        // Worked through: at 60 items, 40+15=55 and 45+15=60 do not pass, while 46+15=61 fires
        // page 1. Position 59 does not fire again until the count grows. At 75 items, 59+15=74
        // does not pass and 61+15=76 fires page 2. A count of 0 resets the listener, so 60 with
        // position 50 fires page 1 again.
        for (int[] s : new int[][]{{60, 40}, {60, 45}, {60, 46}, {60, 59}, {75, 59}, {75, 61}, {75, 74}, {0, 0}, {60, 50}}) {
            at[0] = s[0];
            at[1] = s[1];
            // The faked layout supplies the count and the position, so a null view and a positive
            // dy are enough to drive the check.
            listener.onScrolled(null, 0, 10);
        }
        // 5 rows x 3 columns: fires when last + 15 passes the count, once until it grows; page 1 again after a reset
        assertEquals(List.of("1@60", "2@75", "1@60"), loads);
    }
}
