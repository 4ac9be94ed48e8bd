// Stand-in for Google Analytics GoogleAnalytics (the real analytics service can't be had here): keeps the opt-out
// flag and one Tracker per tracking id; nothing is sent anywhere.
package com.google.android.gms.analytics;

import android.content.Context;
import java.util.HashMap;
import java.util.Map;

public final class GoogleAnalytics {
    private static GoogleAnalytics instance;
    private final Map<String, Tracker> trackers = new HashMap<>();
    private boolean appOptOut;
    private GoogleAnalytics() {}

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) instance = new GoogleAnalytics();
        return instance;
    }

    public synchronized Tracker newTracker(String trackingId) {
        Tracker t = trackers.get(trackingId);
        if (t == null) trackers.put(trackingId, t = new Tracker());
        return t;
    }

    public void setAppOptOut(boolean optOut) { appOptOut = optOut; }
    public boolean getAppOptOut() { return appOptOut; }
}
