/*
 * Drives the main screen under Robolectric. Each test starts Activity_Main from the intent the
 * splash screen launched, then steers it through its drawer, options items, rating dialog,
 * settings screen or a separate test activity. It then checks fragments, started intents,
 * analytics flags and logged events. The SearchSpy shadow replaces SearchManager.startSearch so a
 * test can read which component asked for search. Its static field outlives a single test, so the
 * search test resets it before acting.
 */
package com.ixverex.raw3a;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.preference.TwoStatePreference;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.codemybrainsout.ratingdialog.RatingDialog;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.AnswersEvent;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.ixverex.raw3a.ui.*;
import com.zendesk.sdk.model.request.CreateRequest;
import com.zendesk.sdk.network.impl.ZendeskConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowResolveInfo;
import org.robolectric.shadows.ShadowSearchManager;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/** J2 main screen and drawer, J3 rating prompt, J14 settings, J15 about, J16 test screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainScreenTest.SearchSpy.class)
public class MainScreenTest extends AppTestBase {

    /** Robolectric finds no searchable and shows no search UI: this keeps whose search request it was. */
    @Implements(SearchManager.class)
    public static class SearchSpy extends ShadowSearchManager {
        /**
         * Static so the test reads it without reaching the shadow instance. It keeps its value
         * from one test to the next, which is why the search test sets it to null first.
         */
        static ComponentName launchedFrom;

        @Implementation
        protected void startSearch(String query, boolean select, ComponentName from, Bundle data, boolean global) {
            // A global search is recorded as null and a local one as the caller's component, so
            // only a local search started by Activity_Main makes the later equality check pass.
            launchedFrom = global ? null : from;
        }
    }

    /**
     * The application of the current Robolectric run, used for strings, shared preferences and
     * package manager shadows.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Activity_Main as Activity_Splash opens it. */
    private ActivityController<Activity_Main> startMain() {
        // The splash must run first because Activity_Main is built from the intent the splash
        // started, so the main screen sees whatever that intent carries.
        Activity_Splash splash = Robolectric.buildActivity(Activity_Splash.class).setup().get();
        return Robolectric.buildActivity(Activity_Main.class, nextStarted(splash)).setup();
    }

    /**
     * Hands a drawer item straight to onNavigationItemSelected and, after idle(), returns whatever
     * fragment sits in containerView. Items that start an activity leave the previous fragment
     * there, so callers check the started intent for those instead.
     */
    private static Fragment select(Activity_Main main, int itemId) {
        NavigationView nav = main.findViewById(R.id.navigation_view);
        main.onNavigationItemSelected(nav.getMenu().findItem(itemId));
        idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.containerView);
    }

    /**
     * The fragment's view must already exist, which holds for a fragment returned by select once
     * it has idled.
     */
    private static CharSequence analyticsText(Fragment about) {
        return ((TextView) about.getView().findViewById(R.id.tvAnalytics)).getText();
    }

    @Test
    public void mainScreenDrawerAndSearch() throws Exception {
        Activity_Main main = startMain().get();
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        assertEquals(app.getString(R.string.app_name), toolbar.getTitle());
        assertNotNull(((AdView) main.findViewById(R.id.adView)).getAdRequest());
        // Right after start the explore fragment is in the container and holds the three tabs
        // checked below.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.containerView) instanceof ExploreFragment);
        TabLayout tabs = main.findViewById(R.id.tabs);
        assertEquals(3, tabs.getTabCount());
        int[] titles = {R.string.categories, R.string.recent, R.string.popular};
        for (int i = 0; i < 3; i++) assertEquals(app.getString(titles[i]), tabs.getTabAt(i).getText());

        Fragment f = select(main, R.id.menu_favourites);
        assertTrue(f instanceof LocalImageListFragment);
        // Favourites and history share one fragment class and differ only by the dataType
        // argument: 1 for favourites, 0 for history.
        assertEquals(1, f.getArguments().getInt("dataType"));
        assertEquals(app.getString(R.string.menu_fav), main.getTitle());
        f = select(main, R.id.menu_history);
        assertTrue(f instanceof LocalImageListFragment);
        assertEquals(0, f.getArguments().getInt("dataType"));
        f = select(main, R.id.menu_about);
        assertTrue(f instanceof AboutFragment);
        assertEquals(app.getString(R.string.analytics_enabled), analyticsText(f));
        assertTrue(select(main, R.id.menu_explore) instanceof ExploreFragment);

        select(main, R.id.menu_settings);
        // Settings, rate and more-apps start activities rather than swapping the fragment.
        assertEquals(Activity_Preferences.class.getName(), nextStarted(main).getComponent().getClassName());
        select(main, R.id.menu_rateapp);
        assertEquals(Uri.parse("market://details?id=com.ixverex.raw3a"), nextStarted(main).getData());
        select(main, R.id.menu_moreapp);
        assertEquals(Uri.parse(app.getString(R.string.play_more_apps)), nextStarted(main).getData());

        // The search action asks for the search UI.
        SearchSpy.launchedFrom = null;
        // True means the activity handled the item, and the spy then holds the activity's own
        // component.
        assertTrue(main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_search)));
        assertEquals(main.getComponentName(), SearchSpy.launchedFrom);
    }

    @Test
    public void rateAppFallsBackToWebListingWithoutStoreApp() {
        Activity_Main main = startMain().get();
        // With checkActivities on, startActivity throws when nothing resolves the intent. The
        // market: intent has no resolver here, but the web listing does, so the app must fall back
        // to the http URL.
        shadowOf(app).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.ixverex.raw3a"));
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, ShadowResolveInfo.newResolveInfo("Browser", "browser", "Browser"));
        select(main, R.id.menu_rateapp);
        assertEquals(web.getData(), nextStarted(main).getData());
        // The fallback is the only activity started; a second queued intent would mean both were
        // launched.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void drawerToggleWorksAfterRotation() {
        ActivityController<Activity_Main> controller = startMain();
        // Adding the landscape qualifier makes configurationChange recreate the activity with
        // landscape resources.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange().visible(); // recreated; Robolectric's recreation leaves the window out
        Activity_Main main = controller.get();
        // The test hands the new configuration to the recreated activity itself, then checks the
        // toolbar still shows the drawer icon.
        main.onConfigurationChanged(main.getResources().getConfiguration());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.containerView) instanceof ExploreFragment);
        assertNotNull(((Toolbar) main.findViewById(R.id.toolbar)).getNavigationIcon());
        // android.R.id.home is the toolbar's navigation button, which the drawer toggle consumes
        // to open the drawer.
        assertTrue(main.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        DrawerLayout drawer = main.findViewById(R.id.drawerlayout);
        // Running the main looper one second past the click lets the drawer's slide reach its end
        // time before the frame below is computed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        drawer.computeScroll(); // a frame after the slide's time: Robolectric draws none itself
        idle();
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        // the toggle saw it open: the search action is hidden while the drawer is open
        RoboMenu menu = new RoboMenu(main);
        main.getMenuInflater().inflate(R.menu.main, menu);
        // A freshly inflated menu passed through onPrepareOptionsMenu shows what the activity
        // hides while the drawer is open.
        main.onPrepareOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.menu_search).isVisible());
    }

    @Test
    public void ratingPromptOn20thSessionSavesRatingAndFilesFeedback() {
        SharedPreferences dialogPrefs = app.getSharedPreferences("RatingDialog", Context.MODE_PRIVATE);
        dialogPrefs.edit().putInt("session_count", 20).commit(); // opened 19 times before
        // Answers and the request provider keep everything from earlier tests, so only growth past
        // these counts belongs to this run.
        int events = Answers.getInstance().getEvents().size();
        int requests = ZendeskConfig.INSTANCE.provider().requestProvider().getCreatedRequests().size();
        startMain();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof RatingDialog && dialog.isShowing());

        ((RatingBar) dialog.findViewById(R.id.dialog_rating_rating_bar)).setRating(2f);
        // A 2-star rating marks rating done at once, before any feedback is sent, and a low rating
        // brings up the feedback field.
        assertTrue(ApplicationBase.getInstance().isRatingDone());
        EditText feedback = dialog.findViewById(R.id.dialog_rating_feedback);
        assertTrue(feedback.isShown());
        String text = "More night skies please";
        feedback.setText(text);
        dialog.findViewById(R.id.dialog_rating_button_feedback_submit).performClick();
        idle();
        assertFalse(dialog.isShowing());

        List<AnswersEvent<?>> logged = Answers.getInstance().getEvents();
        // Exactly one new event, found at index events, the first slot after the earlier ones.
        assertEquals(events + 1, logged.size());
        assertEquals("Feedback Submitted", logged.get(events).getName());
        assertEquals(text, logged.get(events).getAttributes().get("Feedback"));
        List<CreateRequest> filed = ZendeskConfig.INSTANCE.provider().requestProvider().getCreatedRequests();
        assertEquals(requests + 1, filed.size());
        CreateRequest request = filed.get(requests);
        assertEquals("App Feedback", request.getSubject());
        assertEquals(text, request.getDescription());
        // The filed request is tagged with the app name alone.
        assertEquals(Arrays.asList(app.getString(R.string.app_name)), request.getTags());

        // Next start, even on a due session of the dialog's own count: the saved rating keeps it away.
        dialogPrefs.edit().clear().putInt("session_count", 20).commit();
        startMain();
        // The same dialog object is still the latest one, so this second start showed no new
        // dialog.
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void settingsAnalyticsSwitchSetsOptOutAndAboutShowsIt() {
        Activity_Main main = startMain().get();
        select(main, R.id.menu_settings);
        // The settings activity is built from the intent the main screen started, as the system
        // would do.
        Activity_Preferences settings = Robolectric.buildActivity(Activity_Preferences.class, nextStarted(main)).setup().get();
        idle();
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        // Preferences live in the "wallpapers" file rather than the default one, which the direct
        // read below relies on.
        assertEquals("wallpapers", fragment.getPreferenceManager().getSharedPreferencesName());
        TwoStatePreference accept = (TwoStatePreference) fragment.findPreference("analytics_accept");
        assertTrue(accept.isChecked());
        ListView list = fragment.getView().findViewById(android.R.id.list);
        System.gc(); // time passes on the screen

        // Clicking list position 0 toggles the first preference, which the checks show is
        // analytics_accept.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertFalse(accept.isChecked());
        // The default passed here is true, so false proves the switch wrote its new value.
        assertFalse(app.getSharedPreferences("wallpapers", 0).getBoolean("analytics_accept", true));
        assertTrue(GoogleAnalytics.getInstance(app).getAppOptOut());
        assertFalse(ApplicationBase.isAnalyticsEnabled());
        // A newly selected about fragment reads the flag when it is built and so shows the
        // disabled text.
        Fragment about = select(main, R.id.menu_about);
        assertEquals(app.getString(R.string.analytics_disabled), analyticsText(about));

        // A second click on the same row turns analytics back on and clears the opt-out.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertFalse(GoogleAnalytics.getInstance(app).getAppOptOut());
        assertTrue(ApplicationBase.isAnalyticsEnabled());
    }

    @Test
    public void testScreenShowsLayoutAndStartsAds() {
        // Clearing the stored app id first means a non-null id afterwards can only come from
        // TestActivity's setup.
        ReflectionHelpers.setStaticField(MobileAds.class, "appId", null);
        TestActivity activity = Robolectric.buildActivity(TestActivity.class).setup().get();
        View root = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(FrameLayout.class, root.getClass()); // activity_test
        assertNotNull(MobileAds.getAppId());
    }
}
