// Stand-in for the AppLovin SDK (the real ad service can't be had here): initializeSdk only records that it ran.
package com.applovin.sdk;

import android.content.Context;

public final class AppLovinSdk {
    private static boolean initialized;
    private AppLovinSdk() {}
    public static void initializeSdk(Context context) { initialized = true; }
    public static boolean isInitialized() { return initialized; }
}
