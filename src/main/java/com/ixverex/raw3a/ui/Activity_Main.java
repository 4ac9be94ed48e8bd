/*
 * Runs the main screen: a navigation drawer whose items either swap fragments in containerView or
 * start other activities, a banner ad, and an optional rating dialog whose written feedback is
 * filed as a Zendesk request. onCreate places an ExploreFragment in the container on a fresh
 * start, and onSaveInstanceState stores it under the same fragment_explore key that onCreate reads
 * back. The drawer toggle records whether the drawer is open, so onPrepareOptionsMenu can hide
 * menu items behind it. onAction answers a callback by posting an EventBus event for a first run
 * or a pending refresh.
 */
package com.ixverex.raw3a.ui;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.codemybrainsout.ratingdialog.RatingDialog;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.ixverex.raw3a.ApiEndpoints;
import com.ixverex.raw3a.ApplicationBase;
import com.ixverex.raw3a.R;
import com.ixverex.raw3a.callback.ActionListener;
import com.zendesk.sdk.model.request.CreateRequest;
import com.zendesk.sdk.network.RequestProvider;
import com.zendesk.sdk.network.impl.ZendeskConfig;
import com.zendesk.service.ErrorResponse;
import com.zendesk.service.ZendeskCallback;

import java.util.Arrays;

import org.greenrobot.eventbus.EventBus;

public class Activity_Main extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, ActionListener {
    private AdView adView;
    private DrawerLayout drawerLayout;
    private Toolbar toolbar;
    private ActionBarDrawerToggle drawerToggle;
    private NavigationView navigationView;
    private FirebaseAnalytics analytics;
    /**
     * Updated by the drawer toggle callbacks and read by onPrepareOptionsMenu.
     */
    private boolean drawerOpen;
    private FragmentManager fragmentManager;
    /**
     * Used only for the first fragment placement in onCreate; drawer navigation opens its own
     * transactions.
     */
    private FragmentTransaction transaction;
    /**
     * The fragment saved and restored under the fragment_explore key.
     */
    private ExploreFragment exploreFragment;

    @Override
    public void onAction() {
        ApplicationBase.setDataChanged(true);
        if (!ApplicationBase.isCategoriesLoaded()) {
            ApplicationBase.getInstance();
            ApplicationBase.setCategoriesLoaded(false);
            EventBus.getDefault().post(new ApiEndpoints.FirstRunEvent());
        } else {
            ApplicationBase.getInstance();
            if (ApplicationBase.isRefreshPending()) {
                EventBus.getDefault().post(new ApiEndpoints.RefreshViewEvent());
            }
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        // The drawer closes before any item is handled.
        drawerLayout.closeDrawer(navigationView);
        // Checked on its own, outside the chain below. Explore, favourites, history and about
        // replace the container and go on the back stack, so back returns to the previous
        // fragment.
        if (menuItem.getItemId() == R.id.menu_explore) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.containerView, new ExploreFragment());
            transaction.addToBackStack(null);
            transaction.commit();
        }
        if (menuItem.getItemId() == R.id.menu_favourites) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            new LocalImageListFragment();
            // Favourites and history use the same fragment type, told apart by their arguments: 1
            // with Favourites, and 0 with History, each with its own title resource.
            transaction.replace(R.id.containerView, LocalImageListFragment.newInstance(1, "Favourites", R.string.menu_fav));
            transaction.addToBackStack(null);
            transaction.commit();
        } else if (menuItem.getItemId() == R.id.menu_history) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            new LocalImageListFragment();
            transaction.replace(R.id.containerView, LocalImageListFragment.newInstance(0, "History", R.string.menu_history));
            transaction.addToBackStack(null);
            transaction.commit();
        } else if (menuItem.getItemId() == R.id.menu_settings) {
            startActivity(new Intent(this, Activity_Preferences.class));
        } else if (menuItem.getItemId() == R.id.menu_rateapp) {
            final String appPackageName = getPackageName(); // getPackageName() from Context or Activity object
            try {
                // Opens the store app by market URI; if no activity can handle it, the same page
                // opens by web URL.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
            } catch (android.content.ActivityNotFoundException anfe) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
            }
        } else if (menuItem.getItemId() == R.id.menu_moreapp) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse(getString(R.string.play_more_apps))
            ));
        } else if (menuItem.getItemId() == R.id.menu_about) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.containerView, new AboutFragment());
            transaction.addToBackStack(null);
            transaction.commit();
        }
        // Returning false leaves the tapped item unmarked as selected in the drawer.
        return false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The toggle is told of configuration changes so its indicator stays correct.
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_new);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // Built only while isRatingDone is false; each selected rating is passed to saveRating.
        if (!ApplicationBase.getInstance().isRatingDone()) {
            new RatingDialog.Builder(this)
                    .threshold(4.0F)
                    .session(20)
                    .title(getString(R.string.new_rating_title))
                    .formTitle(getString(R.string.new_rating_form_title))
                    .formHint(getString(R.string.new_rating_form_hint))
                    .formSubmitText(getString(R.string.new_rating_form_submit))
                    .formCancelText(getString(R.string.new_rating_form_cancel))
                    .negativeButtonText(getString(R.string.rating_later))
                    .onRatingChanged(new RatingDialog.Builder.RatingDialogListener() {
                        @Override
                        public void onRatingSelected(float rating, boolean ratingAccepted) {
                            ApplicationBase.getInstance().saveRating(rating);
                        }
                    }).onRatingBarFormSumbit(new RatingDialog.Builder.RatingDialogFormListener() {

                @Override
                public void onFormSubmitted(String feedback) {
                    // Feedback is logged as an analytics event and filed as a support request with
                    // the subject App Feedback, tagged with the app name; the success and error
                    // callbacks do nothing.
                    Answers.getInstance().logCustom(new CustomEvent("Feedback Submitted")
                            .putCustomAttribute("Feedback", feedback));

                    RequestProvider provider = ZendeskConfig.INSTANCE.provider().requestProvider();
                    CreateRequest request = new CreateRequest();
                    request.setSubject("App Feedback");
                    request.setDescription(feedback);
                    request.setTags(Arrays.asList(new String[]{Activity_Main.this.getString(R.string.app_name)}));
                    provider.createRequest(request, new ZendeskCallback() {
                        public void handleRequest(CreateRequest createdRequest) {
                        }

                        @Override
                        public void onSuccess(Object o) {
                            handleRequest((CreateRequest) o);
                        }

                        @Override
                        public void onError(ErrorResponse errorResponse) {

                        }
                    });
                }
            })
                    .build().show();
        }

        drawerLayout = (DrawerLayout) findViewById(R.id.drawerlayout);
        navigationView = (NavigationView) findViewById(R.id.navigation_view);
        navigationView.setNavigationItemSelectedListener(this);
        // Both callbacks update drawerOpen and invalidate the menu so onPrepareOptionsMenu runs
        // again.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.drawer_opened, R.string.drawer_closed) {
            @Override
            public void onDrawerClosed(View drawerView) {
                drawerOpen = false;
                invalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                drawerOpen = true;
                invalidateOptionsMenu();
            }
        };
        drawerToggle.setDrawerIndicatorEnabled(true);
        drawerLayout.setDrawerListener(drawerToggle);

        analytics = FirebaseAnalytics.getInstance(this);

        fragmentManager = getSupportFragmentManager();
        transaction = fragmentManager.beginTransaction();
        // Prefers the fragment found by tag, then the one saved in the bundle, and creates a new
        // one only if neither exists. The tag passed to replace keeps later lookups working. A
        // restored activity keeps the screen that the fragment manager brings back.
        exploreFragment = (ExploreFragment) fragmentManager.findFragmentByTag("fragment_explore");
        if (savedInstanceState != null) {
            //Restore the fragment's instance
            exploreFragment = (ExploreFragment) getSupportFragmentManager().getFragment(savedInstanceState, "fragment_explore");
        }
        if (exploreFragment == null) {
            exploreFragment = new ExploreFragment();
        }
        if (savedInstanceState == null) {
            transaction.replace(R.id.containerView, exploreFragment, "fragment_explore").commit();
        }

        adView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        adView.loadAd(adRequest);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Home opens the drawer from the start edge instead of going up.
                if (drawerLayout != null) {
                    drawerLayout.openDrawer(GravityCompat.START);
                }
                break;
            case R.id.menu_search:
                onSearchRequested();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    protected void onDestroy() {
        // The ad view is destroyed before the activity itself.
        adView.destroy();
        super.onDestroy();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Brings the drawer indicator in line with the drawer state after creation or restore.
        drawerToggle.syncState();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Search and the subscription filter are hidden while the drawer is open. findItem returns
        // null for an item that isn't in this menu, and the exception setVisible then throws is
        // caught.
        MenuItem item = menu.findItem(R.id.menu_search);
        item.setVisible(!drawerOpen);
        try {
            item = menu.findItem(R.id.menu_showsubscriptiononly);
            item.setVisible(!drawerOpen);
        } catch (Exception e) {
            // item may not exist on this screen
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Save the fragment's instance
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes the fragment under the key that onCreate reads back with getFragment.
        getSupportFragmentManager().putFragment(outState, "fragment_explore", exploreFragment);
    }
}
