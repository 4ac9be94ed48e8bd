// Stand-in for the Answers CustomEvent (the real analytics service can't be had here).
package com.crashlytics.android.answers;

public class CustomEvent extends AnswersEvent<CustomEvent> {
    public CustomEvent(String eventName) { super(eventName); }
}
