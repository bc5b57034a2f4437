package com.velverel;

import com.velverel.lib.VelverelActivity;
import com.velverel.plugin.PluginUtils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Test side: stands in for the engine's native side (the three native methods), recording and
 * printing each call as "method:arg:arg…". It extends ShadowActivity, as the shadow of an
 * activity must.
 */
@Implements(VelverelActivity.class)
public class ShadowEngine extends ShadowActivity {
    /**
     * Static for the whole run, and recorded into from more than one thread, hence the lock around
     * every use.
     */
    public static final List<String> calls = new ArrayList<String>();
    /** The thread of the last call. */
    public static volatile String lastThread;

    static void record(String call) {
        System.out.println("engine <- " + call);
        lastThread = Thread.currentThread().getName();
        synchronized (calls) {
            calls.add(call);
        }
    }

    /** The recorded calls whose text starts with prefix. */
    public static List<String> calls(String prefix) {
        // A copy, so callers may iterate it while other threads keep recording.
        List<String> found = new ArrayList<String>();
        synchronized (calls) {
            for (String call : calls) {
                if (call.startsWith(prefix)) {
                    found.add(call);
                }
            }
        }
        return found;
    }

    /**
     * Replaces the native method, so no native library has to load.
     */
    @Implementation
    protected static void sendEvent(int event, int num, String module) {
        record("sendEvent:" + event + ":" + num + ":" + module);
    }

    @Implementation
    protected static void alertCallback(int index) {
        record("alertCallback:" + index);
    }

    @Implements(PluginUtils.class)
    public static class Plugins {
        @Implementation
        protected static void onPluginResult(int resultCode, int statusCode, String msg) {
            // msg is joined as text, so a null msg shows as "null".
            record("onPluginResult:" + resultCode + ":" + statusCode + ":" + msg);
        }
    }
}
