// Stand-in for Google Mobile Ads MobileAds (the real ad service can't be had here): remembers the app id.
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {
    private static String appId;
    private MobileAds() {}
    public static void initialize(Context context, String id) { appId = id; }
    public static String getAppId() { return appId; }
}
