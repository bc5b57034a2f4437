package com.velverel.game;

import com.tornevio.clashhero.R;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

/**
 * The application: MetrixApplication's start, plus the Google Analytics tracker the plugins share.
 */
public class MultiLinkedApplication extends MetrixApplication {
    /**
     * Null until getDefaultTracker first runs; set only there, under the method's lock, so one
     * tracker is made at most.
     */
    private Tracker mTracker;

    /**
     * Made on first use, with the tracking id from the string resources.
     */
    synchronized public Tracker getDefaultTracker() {
        if (mTracker == null) {
            mTracker = GoogleAnalytics.getInstance(this).newTracker(getString(R.string.ga_tracking_id));
        }
        return mTracker;
    }
}
