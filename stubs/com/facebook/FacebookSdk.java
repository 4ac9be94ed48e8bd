// Stand-in for the Facebook SDK (the Facebook app and service are not here): sdkInitialize only records that it ran.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private static boolean initialized;
    private FacebookSdk() {}
    public static synchronized void sdkInitialize(Context context) { initialized = true; }
    public static synchronized boolean isInitialized() { return initialized; }
}
