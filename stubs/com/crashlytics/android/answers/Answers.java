// Stand-in for the Answers analytics kit (the real analytics service can't be had here): keeps every event it was
// given, in order.
package com.crashlytics.android.answers;

import java.util.ArrayList;
import java.util.List;

public class Answers {
    private static final Answers INSTANCE = new Answers();
    private final List<AnswersEvent<?>> events = new ArrayList<>();
    private Answers() {}
    public static Answers getInstance() { return INSTANCE; }
    private synchronized void log(AnswersEvent<?> event) { events.add(event); }
    public void logCustom(CustomEvent event) { log(event); }
    public void logSearch(SearchEvent event) { log(event); }
    public void logShare(ShareEvent event) { log(event); }
    public synchronized List<AnswersEvent<?>> getEvents() { return new ArrayList<>(events); }
}
