// Stand-in for the AppLovin SDK (the real ad service can't be had here): initializeSdk does nothing.
package com.applovin.sdk;

import android.content.Context;

public final class AppLovinSdk {
    private AppLovinSdk() {}
    public static void initializeSdk(Context context) {}
}
