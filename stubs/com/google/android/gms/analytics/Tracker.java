package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for a Google Analytics tracker (an analytics service, not rebuilt): each hit is logged
 * under the tag "GAv4" with the tracker's own parameters (tracking id, screen name, "&uid").
 */
public class Tracker {
    private final Map<String, String> params = new HashMap<String, String>();
    private boolean advertisingIdCollection;
    private boolean autoActivityTracking;

    Tracker(String trackingId) {
        params.put("&tid", trackingId);
    }

    public void set(String key, String value) {
        params.put(key, value);
    }

    public void setScreenName(String screenName) {
        set("&cd", screenName);
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
        advertisingIdCollection = enabled;
    }

    public void enableAutoActivityTracking(boolean enabled) {
        autoActivityTracking = enabled;
    }

    /**
     * This only logs the hit; Google Analytics queues it and dispatches it to its servers.
     */
    public void send(Map<String, String> hit) {
        Map<String, String> all = new TreeMap<String, String>(params);
        all.putAll(hit);
        Log.i("GAv4", all.toString());
    }
}
