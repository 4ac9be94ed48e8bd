// Stand-in for Google Analytics GoogleAnalytics (the real analytics service can't be had here): keeps the opt-out
// flag and hands out trackers; nothing is sent anywhere.
package com.google.android.gms.analytics;

import android.content.Context;

public final class GoogleAnalytics {
    private static GoogleAnalytics instance;
    private boolean appOptOut;
    private GoogleAnalytics() {}

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) instance = new GoogleAnalytics();
        return instance;
    }

    public Tracker newTracker(String trackingId) { return new Tracker(); }

    public void setAppOptOut(boolean optOut) { appOptOut = optOut; }
    public boolean getAppOptOut() { return appOptOut; }
}
