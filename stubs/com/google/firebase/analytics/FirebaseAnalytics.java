// Stand-in for Firebase Analytics (the real analytics service can't be had here): keeps the names of logged events.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import java.util.ArrayList;
import java.util.List;

public final class FirebaseAnalytics {
    private static FirebaseAnalytics instance;
    private final List<String> loggedEvents = new ArrayList<>();
    private FirebaseAnalytics() {}

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) instance = new FirebaseAnalytics();
        return instance;
    }

    public synchronized void logEvent(String name, Bundle params) { loggedEvents.add(name); }
    public synchronized List<String> getLoggedEvents() { return new ArrayList<>(loggedEvents); }
}
