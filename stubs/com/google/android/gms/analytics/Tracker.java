// Stand-in for Google Analytics Tracker (the real analytics service can't be had here): keeps every hit it was sent
// and the last screen name.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
    private final List<Map<String, String>> sentHits = new ArrayList<>();
    private String screenName;
    Tracker() {}
    public synchronized void send(Map<String, String> hit) { sentHits.add(new HashMap<>(hit)); }
    public void setScreenName(String name) { screenName = name; }
    public String getScreenName() { return screenName; }
    public synchronized List<Map<String, String>> getSentHits() { return Collections.unmodifiableList(new ArrayList<>(sentHits)); }
}
