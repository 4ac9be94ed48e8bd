// Stand-in for the Chartboost SDK (the real ad service can't be had here): lifecycle calls do nothing, and no ad is
// ever on screen, so onBackPressed() returns false.
package com.chartboost.sdk;

import android.app.Activity;

public final class Chartboost {
    private Chartboost() {}
    public static void startWithAppId(Activity activity, String appId, String appSignature) {}
    public static void onCreate(Activity activity) {}
    public static void onStart(Activity activity) {}
    public static void onResume(Activity activity) {}
    public static void onPause(Activity activity) {}
    public static void onStop(Activity activity) {}
    public static void onDestroy(Activity activity) {}
    public static void cacheInterstitial(String location) {}

    /** True only when an ad consumed the back press; there is never one here. */
    public static boolean onBackPressed() { return false; }
}
