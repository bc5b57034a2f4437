package com.google.android.gms.analytics;

import android.content.Context;

/**
 * Stand-in for Google Analytics' crash reporter: reports an uncaught exception as a fatal
 * exception hit, then hands it on to the handler it wraps.
 */
public class ExceptionReporter implements Thread.UncaughtExceptionHandler {
    private final Tracker tracker;
    private final Thread.UncaughtExceptionHandler original;
    private final Context context;

    public ExceptionReporter(Tracker tracker, Thread.UncaughtExceptionHandler original, Context context) {
        this.tracker = tracker;
        this.original = original;
        this.context = context;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        tracker.send(new HitBuilders.ExceptionBuilder()
                .setDescription(new StandardExceptionParser(context, null).getDescription(thread.getName(), e))
                .setFatal(true)
                .build());
        if (original != null) {
            original.uncaughtException(thread, e);
        }
    }
}
