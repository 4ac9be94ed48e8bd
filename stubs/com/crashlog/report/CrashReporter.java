// Stand-in for the crash-reporting service client (the real service can't be had here): logs each exception to
// logcat and keeps it.
package com.crashlog.report;

import android.util.Log;
import java.util.ArrayList;
import java.util.List;

public final class CrashReporter {
    private static final List<Throwable> logged = new ArrayList<>();
    private CrashReporter() {}

    public static synchronized void logException(Throwable t) {
        Log.w("CrashReporter", "logged exception", t);
        logged.add(t);
    }

    public static synchronized List<Throwable> getLoggedExceptions() { return new ArrayList<>(logged); }
}
