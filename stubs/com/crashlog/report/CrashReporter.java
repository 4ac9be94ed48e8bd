// Stand-in for the crash-reporting service client (the real service can't be had here): logs each exception to
// logcat.
package com.crashlog.report;

import android.util.Log;

public final class CrashReporter {
    private CrashReporter() {}

    public static synchronized void logException(Throwable t) {
        Log.w("CrashReporter", "logged exception", t);
    }
}
