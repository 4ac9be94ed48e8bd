/*
 * Robolectric tests of Activity_Detail, the page that shows one image full size. Helpers build the
 * detail with the extras a grid tap sends, end its enter transition, and poll the looper until the
 * full picture and the buttons appear. fling feeds synthetic MotionEvents either to the image or
 * to a SwipeListener. The tests press the action, download, favourite and share buttons and check
 * what each leaves behind: files under Pictures, MediaStore inserts, history rows, preferences,
 * started Intents, the interstitial, and the download count the API reports. mountStorage runs
 * before each test so every save finds a writable external directory.
 */
package com.ixverex.raw3a;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.*;
import android.content.res.Resources;
import android.database.DatabaseUtils;
import android.graphics.*;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.transition.Transition;
import android.view.*;
import android.widget.*;

import com.getkeepsafe.taptargetview.TapTargetView;
import com.ixverex.raw3a.model.*;
import com.ixverex.raw3a.ui.*;
import com.ixverex.raw3a.ui2.SwipeListener;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.io.*;
import java.net.URL;
import java.time.Duration;
import java.util.*;
import java.util.function.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * NATIVE graphics makes Bitmap pixels real, so the effect colours and the saved PNG can be read
 * back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DetailTest extends AppTestBase {
    /**
     * The clock is static, so it keeps growing across tests in one JVM. Each fling takes the next
     * 100 000 ms slot, well past the last event of any earlier fling.
     */
    private static long eventClock = 1_000_000_000L;

    /** Storage mounted and writable, Pictures under its root as on a device, no FileProvider root from a past test. */
    @Before
    public void mountStorage() {
        shadowOf(app()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Pointing the public directory at the storage root puts Pictures directly beneath it.
        // That yields both savedPicture's path and the content URI checked later.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // FileProvider caches its path roots per authority in this static map; clearing it makes
        // them be read again against this test's directories.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper's clock on (animations too) until the condition holds. */
    private static void await(String what, BooleanSupplier condition) {
        waitFor(what, () -> {
            // Each poll advances the clock by 100 ms, so running animations and delayed posts make
            // progress between checks.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }

    /** The detail as a grid tap opens it for image 7 (category 1), its thumbnail cached at position 4 or not. */
    private static Activity_Detail open(boolean cached) {
        // Position 4 in the extras must match this cache key; without it the detail has no
        // thumbnail and closes, as the opening-rules test shows.
        if (cached) ApplicationBase.bitmapCache.put(4, Bitmap.createBitmap(90, 90, Bitmap.Config.ARGB_8888));
        var image = new Wallpaper();
        image.setId(7);
        image.setFileName("mountain_7.png");
        image.addTagId(1);
        var intent = new Intent(app(), Activity_Detail.class).putExtra("position", 4)
                .putExtra("selected_image", image).putExtra("swatch_rgb", Color.BLUE);
        return Robolectric.buildActivity(Activity_Detail.class, intent).setup().get();
    }

    /** Ends the shared-element transition, taps the swipe tip if shown (true then), waits for picture and buttons. */
    private static boolean awaitLoaded(Activity_Detail detail) {
        var transition = detail.getWindow().getSharedElementEnterTransition();
        // The listener list is a private field of the transition, so it is read by reflection.
        List<Transition.TransitionListener> listeners = ReflectionHelpers.getField(transition, "mListeners");
        // A copy is iterated so that listeners removing themselves on end do not disturb the loop.
        new ArrayList<>(listeners).forEach(listener -> listener.onTransitionEnd(transition));
        var tip = (TapTargetView) find(detail.getWindow().getDecorView(), v -> v instanceof TapTargetView);
        // Clicking the tip's target view is how the test dismisses it.
        if (tip != null) tip.getTargetView().performClick();
        // A width of 240 tells the full picture apart from the 90-pixel thumbnail, and a scale of
        // 1 means the download button has reached full size.
        await("the full picture and the buttons", () -> shown(detail).getWidth() == 240
                && detail.findViewById(R.id.activity_detail_fab_download).getScaleX() == 1f);
        return tip != null;
    }

    /** Category 1 stored as the sync stores it (slug = estgendpref), the swipe tip seen, the detail loaded. */
    private static Activity_Detail openLoaded() {
        var category = new Category();
        category.setId(1);
        category.setGender("M");
        // The gender stored here is what later history rows carry, as the M in "1Mmountain_7.png"
        // shows.
        new WallpaperDatabase(app()).insertCategory(category);
        // With the tip marked as seen, awaitLoaded finds no tip to dismiss.
        ApplicationBase.setSwipeTipShown();
        var detail = open(true);
        awaitLoaded(detail);
        return detail;
    }

    private static Bitmap shown(Activity detail) {
        // Throws ClassCastException if the image view holds anything but a BitmapDrawable.
        return ((BitmapDrawable) ((ImageView) detail.findViewById(R.id.activity_detail_image)).getDrawable()).getBitmap();
    }

    private static boolean showsText(Activity detail, int text) {
        // The whole window's view tree is searched, so messages added to the decor view are found
        // as well.
        return find(detail.getWindow().getDecorView(), v -> v instanceof TextView
                && ((TextView) v).getText().toString().equals(detail.getString(text))) != null;
    }

    /** A steady drag over ms: down, a move each 10 ms, up; later than any before (Robolectric's pooled velocity trackers keep old moves). */
    private static void fling(View.OnTouchListener listener, View view, float dx, float dy, long ms) {
        long t = eventClock += 100_000;
        // Worked case: with ms 100 there is a down at 0, moves at 10 through 100, and an up at
        // 110. The up keeps the end point and time t + 100, so a 300 px drag reads as 3000 px/s.
        for (long at = 0; at <= ms + 10; at += 10) {
            int action = at == 0 ? MotionEvent.ACTION_DOWN : at > ms ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            float part = Math.min(at, ms) / (float) ms;
            // Every event starts from (200, 300) and moves the fraction part of (dx, dy); the
            // shared downTime t ties them into one gesture.
            listener.onTouch(view, MotionEvent.obtain(t, t + Math.min(at, ms), action, 200 + dx * part, 300 + dy * part, 0));
        }
    }

    /** Swipes the picture, waits for the fades, checks a pixel: grey r == g == b, sepia r > g > b. */
    private static void swipe(Activity_Detail detail, float dx, String effect, int original) {
        View image = detail.findViewById(R.id.activity_detail_image);
        // The events go to the image's own touch dispatch, as a real drag would deliver them.
        fling((v, e) -> v.dispatchTouchEvent(e), image, dx, 0, 100);
        // effectName changes once the swipe is taken; waiting for no animation lets the fade
        // finish before the pixel is read.
        await(effect, () -> effect.equals(detail.effectName) && image.getAnimation() == null);
        // (120, 200) lies inside the 240-wide picture that awaitLoaded waited for.
        int p = shown(detail).getPixel(120, 200), r = Color.red(p), g = Color.green(p), b = Color.blue(p);
        assertTrue(effect + " " + Integer.toHexString(p), effect.equals("original") ? p == original
                : effect.equals("grayscale") ? r == g && g == b : r > g && g > b && b > 0);
    }

    /** The history rows as action, estgender and file name. */
    private static String history(Activity_Detail detail) {
        // Rows are joined with ';'. With no rows the query gives null, which the download test
        // waits on.
        return DatabaseUtils.stringForQuery(detail.favouriteStore.getReadableDatabase(),
                "SELECT group_concat(action || estgender || filename, ';') FROM HistoryTable", null);
    }

    /** The download count that the stand-in API lists for image 7. */
    private static int servedCount() {
        try {
            // Pages of 60 are read one offset after another until one lists image 7; an
            // IOException ends the search.
            for (int offset = 0; ; offset += 60) {
                var page = new URL("http://api.example/api.php?op=category&cid=1&offset=" + offset).openStream();
                // The regex takes the digits directly before "imgid":7 in the JSON text.
                Matcher m = Pattern.compile("(\\d+),\"imgid\":7,").matcher(new String(page.readAllBytes()));
                if (m.find()) return Integer.parseInt(m.group(1));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Makes an app known to the package manager, its activity taking the filter's intents. */
    private static void install(Activity detail, String app, IntentFilter filter) throws Exception {
        // The activity is named after the package, so each package string gives its own component.
        var activity = new ComponentName(app, app + ".Main");
        shadowOf(detail.getPackageManager()).addActivityIfNotPresent(activity);
        shadowOf(detail.getPackageManager()).addIntentFilterForActivity(activity, filter);
    }

    private static File savedPicture() {
        // The path sits under the public Pictures directory, which mountStorage placed at the
        // storage root.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "raw3a/mountain_7.png");
    }

    @Test
    public void tapOnRecentThumbnailOpensDetailThatLoadsAndSwipesThroughEffects() {
        var main = Robolectric.buildActivity(Activity_Main.class).setup().get();
        var explore = main.getSupportFragmentManager().findFragmentByTag("fragment_explore");
        // Explore's child fragments are told apart by their screenName argument, and Recent is the
        // one picked.
        var recent = explore.getChildFragmentManager().getFragments().stream()
                .filter(f -> "Recent".equals(f.getArguments().getString("screenName"))).findFirst().get();
        RecyclerView grid = recent.getView().findViewById(R.id.my_recycler_view);
        // Waits for a real bitmap in the first cell, because the click passes that thumbnail on
        // through the cache.
        await("a loaded thumbnail", () -> grid.getChildCount() > 0
                && ((ImageView) grid.getChildAt(0).findViewById(R.id.image)).getDrawable() instanceof BitmapDrawable);
        grid.getChildAt(0).performClick();
        var intent = nextStarted(main);
        // The grid caches the tapped thumbnail under the position it sends in the Intent.
        var thumbnail = ApplicationBase.bitmapCache.get(intent.getIntExtra("position", -1));
        var detail = Robolectric.buildActivity(Activity_Detail.class, intent).setup().get();
        // It is the same object: until the full picture loads, the detail shows the cached
        // thumbnail itself.
        assertSame(thumbnail, shown(detail));

        assertTrue("the swipe tip on the first visit", awaitLoaded(detail));
        // The first visit clears the flag, so the tip is not shown again.
        assertFalse(ApplicationBase.shouldShowSwipeTip());
        int original = shown(detail).getPixel(120, 200);
        // The original pixel is kept so the test can check that a full cycle of effects restores
        // it exactly.
        assertEquals(0xFF581999, original);
        // Left swipes step forward through the effects and wrap around: grayscale, then sepia,
        // then original again.
        for (String effect : new String[]{"grayscale", "sepia", "original"}) {
            swipe(detail, -300, effect, original);
        }
        // Right swipes step backward: from original to sepia, then to grayscale.
        swipe(detail, 300, "sepia", original);
        swipe(detail, 300, "grayscale", original);
    }

    @Test
    public void swipeListenerSortsFlingsByDominantAxisAndThresholds() {
        var seen = new StringBuilder();
        var listener = new SwipeListener(app()) {
            @Override public void onSwipeLeft() { seen.append("L"); }
            @Override public void onSwipeRight() { seen.append("R"); }
            @Override public void onSwipeUp() { seen.append("U"); }
            @Override public void onSwipeDown() { seen.append("D"); }
        };
        var view = new View(app());
        // Flings last 100 ms unless noted. (-300, 50) is mostly horizontal and leftward, giving L;
        // (300, -50) gives R.
        fling(listener, view, -300, 50, 100);
        fling(listener, view, 300, -50, 100);
        // A drag of 150 px over 1.9 s is too slow to count, so it adds no letter.
        fling(listener, view, 150, 0, 1900); // 79 px/s
        // (50, -300): the vertical axis dominates, giving U.
        fling(listener, view, 50, -300, 100);
        // (-80, 300): |dy| beats |dx|, giving D.
        fling(listener, view, -80, 300, 100);
        // This drag covers 90 px in 50 ms, about 1800 px/s, yet the expected string gets no fifth
        // letter, so the distance alone rejects it.
        fling(listener, view, 90, 0, 50);
        assertEquals("LRUD", seen.toString());
    }

    @Test
    public void actionButtonSavesFilteredBitmapAndStartsCropAndSet() throws Exception {
        var detail = openLoaded();
        var crop = new IntentFilter(WallpaperManager.ACTION_CROP_AND_SET_WALLPAPER);
        crop.addDataScheme("content");
        // Only a cropper that takes content URIs receives the crop-and-set intent; its package
        // comes from the platform's config_wallpaperCropperPackage string.
        install(detail, detail.getString(Resources.getSystem().getIdentifier("config_wallpaperCropperPackage", "string", "android")), crop);
        // The original pixel is passed as 0 because only the grayscale check runs here.
        swipe(detail, -300, "grayscale", 0);
        // The count is read before the click so the later report shows up as exactly one more.
        int served = servedCount();

        detail.findViewById(R.id.activity_detail_fab).performClick();
        ShadowActivity.IntentForResult[] started = {null};
        // The result is kept in a one-slot array because the lambda cannot assign a local
        // variable.
        await("the crop-and-set intent", () -> (started[0] = shadowOf(detail).getNextStartedActivityForResult()) != null);
        assertEquals(13451, started[0].requestCode);
        // This is the saved file's FileProvider URI: the external root, then the path under
        // Pictures.
        assertEquals("content://com.ixverex.raw3a/external/Pictures/raw3a/mountain_7.png", started[0].intent.getDataString());
        int p = BitmapFactory.decodeFile(savedPicture().getPath()).getPixel(10, 10);
        // The saved pixels are grey, so the effect on screen was applied to the file.
        assertTrue(Color.red(p) == Color.green(p) && Color.green(p) == Color.blue(p));

        // The row reads action 1 for a set, gender M from category 1, then the file name.
        assertEquals("1Mmountain_7.png", history(detail));
        var prefs = detail.getSharedPreferences("wallpapers", 0);
        // Both counters start at zero, so one set leaves each at 1.
        assertEquals(1, prefs.getInt("sesswallactioncount", 0));
        assertEquals(1, prefs.getInt("totalwallsetcount", 0));
        assertTrue(ApplicationBase.hasDownloadedToday());
        // The count is reported in the background, so the API is polled until it rises by one.
        await("the download reported", () -> servedCount() == served + 1);
        // The crop path does not show the interstitial; the WallpaperManager path in the next test
        // does.
        assertFalse(detail.interstitialAd.isShown());
    }

    @Test
    public void openingRulesThumbnailAllowanceGenderAndInterstitialOnSet() {
        // Without a cached thumbnail at position 4, the detail finishes at once.
        assertTrue("no thumbnail: closes", open(false).isFinishing());
        ApplicationBase.recordDownload();
        ApplicationBase.recordDownload();
        // After two recorded downloads the ad is not loaded. After a third it is requested, with
        // gender 0 while history is empty.
        assertFalse(open(true).interstitialAd.isLoaded());
        ApplicationBase.recordDownload();
        assertEquals(0, open(true).interstitialAd.getAdRequest().getGender());
        String[] genders = {"F", "M", "M"};
        for (int i = 0; i < 3; i++) {
            var row = new WallpaperGroup();
            row.setId(20 + i);
            row.setFileName("row" + i);
            row.setAction(1);
            row.setGender(genders[i]);
            row.addTagId(1);
            new WallpaperDatabase(app()).insertHistory(row);
            // With only the F row stored, the request carries gender 2.
            if (i == 0) assertEquals(2, open(true).interstitialAd.getAdRequest().getGender());
        }
        var detail = openLoaded();
        // With history rows F, M, M, and category 1 stored as M, the request carries gender 1.
        assertEquals(1, detail.interstitialAd.getAdRequest().getGender());
        detail.findViewById(R.id.activity_detail_fab).performClick();
        await("the interstitial", () -> detail.interstitialAd.isShown());
        // no crop activity here: the bitmap is set through WallpaperManager
        assertNull(shadowOf(detail).getNextStartedActivityForResult());
        // The bitmap reached WallpaperManager's system slot.
        assertNotNull(shadowOf(WallpaperManager.getInstance(detail)).getBitmap(WallpaperManager.FLAG_SYSTEM));
    }

    @Test
    public void downloadButtonSavesPngOrRequestsPermissionOrReportsNoStorage() {
        var detail = openLoaded();
        ImageView actionFab = detail.findViewById(R.id.activity_detail_fab);
        View download = detail.findViewById(R.id.activity_detail_fab_download);
        download.performClick();
        // Waits for the history query to stop returning null, that is, for the row the download
        // writes.
        await("the history row", () -> history(detail) != null);
        // Action 2 marks a download.
        assertEquals("2Mmountain_7.png", history(detail));
        // The file is 240 wide, so the full picture was saved rather than the thumbnail.
        assertEquals(240, BitmapFactory.decodeFile(savedPicture().getPath()).getWidth());
        var insert = shadowOf(detail.getContentResolver()).getInsertStatements().get(0);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, insert.getUri());
        // The MediaStore row points at the same file.
        assertEquals(savedPicture().getPath(), insert.getContentValues().getAsString(MediaStore.Images.Media.DATA));

        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        shadowOf(app()).denyPermissions(WRITE_EXTERNAL_STORAGE);
        download.performClick();
        await("the failure icon", () -> shadowOf(actionFab.getDrawable()).getCreatedFromResId() == R.drawable.ic_wallpaper_white_36dp);
        // With the permission denied, the click asks for it with request code 88, and the action
        // button shows the failure icon.
        assertEquals(88, shadowOf(detail).getLastRequestedPermission().requestCode);

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        download.performClick();
        // Unmounted storage stops the download with a toast.
        assertEquals(detail.getString(R.string.error_no_storage), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void favouriteButtonAddsAndRemovesTheRow() {
        var detail = open(true);
        ImageView favourite = detail.findViewById(R.id.activity_detail_fab_favourite);
        favourite.performClick();
        idle();
        // The first click stores the image with its tag id 1 and fills the heart icon.
        assertEquals(List.of(1), detail.favouriteStore.getFavourite(7).getTagIds());
        assertEquals(R.drawable.ic_favorite_white_24dp, shadowOf(favourite.getDrawable()).getCreatedFromResId());
        assertTrue(showsText(detail, R.string.addedfavourite));
        favourite.performClick();
        idle();
        // The second click deletes the row and brings back the outline icon.
        assertNull(detail.favouriteStore.getFavourite(7));
        assertEquals(R.drawable.ic_favorite_border_white_24dp, shadowOf(favourite.getDrawable()).getCreatedFromResId());
        assertTrue(showsText(detail, R.string.removefavourite));
    }

    /** Taps share, then the share dialog's button; returns the intent that started. */
    private static Intent shareVia(Activity detail, int button) {
        detail.findViewById(R.id.activity_detail_fab_share).performClick();
        var dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(button).performClick();
        idle();
        // The dialog must close whichever button was pressed.
        assertFalse(dialog.isShowing());
        // Returns null when nothing was started, as in the share test's final case.
        return shadowOf(detail).getNextStartedActivity();
    }

    @Test
    public void shareButtonWritesFileAndSharesOrOpensStore() throws Exception {
        var detail = openLoaded();
        var email = shareVia(detail, R.id.email);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        // The image is written to share007.jpg at the storage root and shared through
        // FileProvider.
        assertEquals("content://com.ixverex.raw3a/external/share007.jpg", email.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        assertTrue(new File(Environment.getExternalStorageDirectory(), "share007.jpg").length() > 0);

        int[] buttons = {R.id.fb, R.id.insta, R.id.googleplus};
        String[] apps = {"com.facebook.katana", "com.instagram.android", "com.google.android.apps.plus"};
        var launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        for (int i = 0; i < 3; i++) {
            // Without the app installed, the button opens its Play Store page.
            assertEquals("market://details?id=" + apps[i], shareVia(detail, buttons[i]).getDataString());
            install(detail, apps[i], launcher);
            // Once a launcher activity exists, the share goes straight to that package.
            var shared = shareVia(detail, buttons[i]);
            assertEquals(Intent.ACTION_SEND, shared.getAction());
            assertEquals(apps[i], shared.getPackage());
        }

        // With checkActivities on, an Intent that no activity resolves is not started, so nothing
        // is recorded and the app shows its message dialog instead.
        shadowOf(app()).checkActivities(true);
        assertNull(shareVia(detail, R.id.email));
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("Play store App is not installed.", message.getText().toString());
    }
}
