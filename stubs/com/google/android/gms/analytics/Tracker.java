// Stand-in for Google Analytics Tracker (the real analytics service can't be had here): takes hits and screen
// names and sends nothing anywhere.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {
    Tracker() {}
    public void send(Map<String, String> hit) {}
    public void setScreenName(String name) {}
}
