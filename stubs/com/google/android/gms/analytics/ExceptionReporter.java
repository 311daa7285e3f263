// Stand-in for Google Analytics' ExceptionReporter, written for this project: an uncaught
// exception is sent to the tracker (see Tracker) and then handed to the handler it replaced.
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class ExceptionReporter implements Thread.UncaughtExceptionHandler {
    private final Tracker tracker;
    private final Thread.UncaughtExceptionHandler original;

    public ExceptionReporter(Tracker tracker, Thread.UncaughtExceptionHandler original, Context context) {
        this.tracker = tracker;
        this.original = original;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        if (tracker != null) {
            Map<String, String> hit = new HashMap<>();
            hit.put("&t", "exception");
            hit.put("&exd", String.valueOf(throwable));
            hit.put("&exf", "1");
            tracker.send(hit);
        }
        if (original != null) original.uncaughtException(thread, throwable);
    }
}
