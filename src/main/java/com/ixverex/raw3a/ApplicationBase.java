package com.ixverex.raw3a;

import android.app.Application;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

/**
 * The application: analytics, the thumbnail cache handed to the detail screen, and the app state
 * kept in the "wallpapers" preferences (refresh date, tips, rating, subscription view, daily
 * downloads).
 */
public class ApplicationBase extends Application {

    /** Items per page of the image lists; the API pages by the same count. */
    private static final int PAGE_SIZE = 60;
    /** Downloads a day before the interstitial comes in. */
    private static final int DAILY_DOWNLOADS = 3;
    private static final String TRACKING_ID = "UA-00000000-0";

    /** Thumbnails keyed by adapter position, read by Activity_Detail. */
    public static final SparseArray<Bitmap> bitmapCache = new SparseArray<>();

    private static ApplicationBase instance;
    private static boolean dataChanged;
    private static boolean coloursStale;
    private SharedPreferences prefs;

    public static ApplicationBase getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        prefs = getSharedPreferences("wallpapers", MODE_PRIVATE);
        setAnalyticsOptOut(!prefs.getBoolean("analytics_accept", true));
    }

    private static SharedPreferences prefs() {
        return instance.prefs;
    }

    private static String today() {
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
    }

    public static Tracker getTracker() {
        return GoogleAnalytics.getInstance(instance).newTracker(TRACKING_ID);
    }

    public static Tracker getAnalytics() {
        return getTracker();
    }

    public void trackScreenView(String screenName) {
        setScreenName(screenName);
        getTracker().send(Collections.singletonMap("&cd", screenName));
    }

    public void logScreenView(String screenName) {
        Bundle params = new Bundle();
        params.putString("screen_name", screenName);
        FirebaseAnalytics.getInstance(this).logEvent("screen_view", params);
    }

    public void setScreenName(String screenName) {
        getTracker().setScreenName(screenName);
    }

    public static boolean isAnalyticsEnabled() {
        return !GoogleAnalytics.getInstance(instance).getAppOptOut();
    }

    public void setAnalyticsOptOut(boolean optOut) {
        GoogleAnalytics.getInstance(this).setAppOptOut(optOut);
    }

    public boolean isRatingDone() {
        return prefs.contains("rating");
    }

    public void saveRating(float rating) {
        prefs.edit().putFloat("rating", rating).apply();
    }

    /**
     * Due when the categories were never fetched or were fetched on an earlier day.
     */
    public static boolean shouldRefreshCategories() {
        return !today().equals(prefs().getString("categories_refreshed", null));
    }

    public static void markCategoriesRefreshed() {
        prefs().edit().putString("categories_refreshed", today()).commit();
        setCategoriesLoaded(true);
        coloursStale = true;
    }

    public static boolean isCategoriesLoaded() {
        return prefs().getBoolean("categories_loaded", false);
    }

    public static void setCategoriesLoaded(boolean loaded) {
        prefs().edit().putBoolean("categories_loaded", loaded).commit();
    }

    public static void setDataChanged(boolean changed) {
        dataChanged = changed;
    }

    public static boolean isRefreshPending() {
        return dataChanged;
    }

    /**
     * True after the categories were fetched in this run, so their thumbnails' colours are picked
     * again.
     */
    public static boolean shouldRefreshColours() {
        return coloursStale;
    }

    public static boolean isSubscriptionEnabled() {
        return !new WallpaperDatabase(instance).getSubscribedCategoryIds().isEmpty();
    }

    public static void setSubscribedViewMode(boolean subscribedOnly) {
        prefs().edit().putBoolean("subscribed_view", subscribedOnly).apply();
    }

    public static boolean isSubscribedViewMode() {
        return prefs().getBoolean("subscribed_view", false);
    }

    /**
     * The subscribed category ids joined by commas; the one caller asks for them unencoded.
     */
    public static String getSubscribedCategoryIds(boolean encoded) {
        return TextUtils.join(",", new WallpaperDatabase(instance).getSubscribedCategoryIds());
    }

    public static int getPageSize() {
        return PAGE_SIZE;
    }

    /**
     * Capitalises each word of a category name, so "night sky" shows as "Night Sky".
     */
    public String getDisplayName(String name) {
        StringBuilder display = new StringBuilder(name.length());
        boolean wordStart = true;
        for (char c : name.toCharArray()) {
            display.append(wordStart ? Character.toUpperCase(c) : c);
            wordStart = Character.isWhitespace(c);
        }
        return display.toString();
    }

    public String getCategoryTitle(String name) {
        return getDisplayName(name);
    }

    public static boolean shouldShowSwipeTip() {
        return !prefs().getBoolean("swipe_tip_shown", false);
    }

    public static void setSwipeTipShown() {
        prefs().edit().putBoolean("swipe_tip_shown", true).apply();
    }

    public static boolean shouldShowSubscribeTapTarget() {
        return !prefs().getBoolean("subscribe_tip_shown", false);
    }

    public static void setSubscribeTapTargetShown() {
        prefs().edit().putBoolean("subscribe_tip_shown", true).apply();
    }

    public static boolean isSubscribeTapTargetPending() {
        return !prefs().getBoolean("subscribeview_tip_shown", false);
    }

    public static void markSubscribeTapTargetShown() {
        prefs().edit().putBoolean("subscribeview_tip_shown", true).apply();
    }

    private static int downloadsToday() {
        return today().equals(prefs().getString("download_day", null)) ? prefs().getInt("downloads_today", 0) : 0;
    }

    public static boolean hasDownloadedToday() {
        return downloadsToday() > 0;
    }

    /**
     * Unlimited for the day once a reward was earned today.
     */
    public static boolean hasUnlimitedDownloads() {
        return today().equals(prefs().getString("unlimited_day", null));
    }

    public static boolean canDownloadToday() {
        return hasUnlimitedDownloads() || downloadsToday() < DAILY_DOWNLOADS;
    }

    public static void recordDownload() {
        prefs().edit().putInt("downloads_today", downloadsToday() + 1).putString("download_day", today()).commit();
    }

    public static void recordAction() {
        prefs().edit().putInt("action_count", prefs().getInt("action_count", 0) + 1).apply();
    }

    /**
     * 1 when the history leans male, 0 when it leans female, -1 when it is empty, tied or untagged.
     */
    public static int getGender() {
        WallpaperDatabase database = new WallpaperDatabase(instance);
        if (database.getHistoryCount() == 0) {
            return -1;
        }
        if (database.getMaxGenderPercent() <= 50) {
            return -1;
        }
        return database.isMaleDominant() ? 1 : 0;
    }
}
