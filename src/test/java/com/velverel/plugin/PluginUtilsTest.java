/*
 * Checks the PluginUtils plugin registry through a Recorder plugin that logs whatever reaches it.
 * Loading by a slash-separated class name caches one instance per name, and an unknown name gives
 * null. Unloading sends Destroy and, for Recorder, drops the name from the loaded list. Request
 * codes are handed out so that a taken code moves to the next free one. Activity results go once
 * to the owner of their code and otherwise to plugins registered for the lifecycle. Lifecycle
 * events reach loaded plugins in order, and async results reach the engine on the GL thread.
 */
package com.velverel.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.velverel.GameTest;
import com.velverel.ShadowEngine;

import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class PluginUtilsTest extends GameTest {
    /**
     * The nested class is named in slash form with '$', the form loadPlugin is given throughout
     * these tests.
     */
    static final String RECORDER = "com/velverel/plugin/PluginUtilsTest$Recorder";

    /** A plugin that records what PluginUtils hands it. */
    public static class Recorder implements InterfacePlugin {
        /**
         * Holds lifecycle names and "result <code>" entries in the order they arrive; the
         * assertions compare its toString().
         */
        final List<String> seen = new ArrayList<String>();

        public void setDebugMode(boolean debugMode) {
        }

        public String getPluginInfo() {
            return "Recorder";
        }

        public int getPluginFunc() {
            return 0;
        }

        public void changeConfigs(JSONObject configs) {
        }

        public void sendCommand(int requestCode, int func, JSONObject params) {
        }

        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            seen.add("result " + requestCode);
        }

        public void onLifeCycle(ActivityLifeCycle lifeCycle, Bundle data) {
            seen.add(lifeCycle.name());
        }
    }

    @Test
    public void loadIsCachedByNameAndUnloadSendsDestroy() throws Exception {
        Recorder recorder = (Recorder) PluginUtils.loadPlugin(RECORDER);
        // A second load of the same name must return the cached instance, not a new one.
        assertSame(recorder, PluginUtils.loadPlugin(RECORDER));
        // A name with no class behind it yields null instead of an exception.
        assertNull(PluginUtils.loadPlugin("com/velverel/plugin/PluginNobodyWrote"));

        PluginUtils.unloadPlugin(recorder);
        // Unloading is expected to deliver exactly one Destroy lifecycle event.
        assertEquals("[Destroy]", recorder.seen.toString());
        assertTrue(!loadedPlugins().contains(RECORDER));

        PluginUtils.unloadPlugin(PluginUtils.loadPlugin("com/velverel/plugin/PluginLinkedME"));
        // For this plugin, the name is expected to stay in the loaded list after unload.
        assertTrue(loadedPlugins().contains("com/velverel/plugin/PluginLinkedME"));
    }

    @Test
    public void activityResultsGoToTheOwnerOfTheirCodeOnceThenToLifecyclePlugins() {
        Recorder owner = new Recorder();
        Recorder other = new Recorder();
        PluginUtils registry = PluginUtils.getInstance();
        int first = registry.registerRequestCode(owner, 500);
        // 500 is already owned, so the second registration expects 501.
        int second = registry.registerRequestCode(other, 500);
        assertEquals(500, first);
        assertEquals(501, second);

        Recorder lifecycle = (Recorder) PluginUtils.loadPlugin(RECORDER);
        // Loading first means the registered lifecycle plugin is the cached instance held here.
        registry.registerLifeCycle(RECORDER);
        activity.onActivityResult(501, Activity.RESULT_OK, null);
        // The first 501 is consumed by its owner, so this repeat should fall through to the
        // lifecycle plugin, as 777 does since it has no owner.
        activity.onActivityResult(501, Activity.RESULT_OK, null);
        activity.onActivityResult(777, Activity.RESULT_OK, null);
        assertEquals("[result 501]", other.seen.toString());
        assertEquals("[result 501, result 777]", lifecycle.seen.toString());
        // Code 500 was never answered, so it still belongs to the owner.
        activity.onActivityResult(500, Activity.RESULT_OK, null);
        assertEquals("[result 500]", owner.seen.toString());
    }

    @Test
    public void lifecycleReachesLoadedPluginsAndResultsReachTheEngineOnTheGlThread() throws Exception {
        Recorder recorder = (Recorder) PluginUtils.loadPlugin(RECORDER);
        // The controller drives the activity, and the plugin should see each step as the names
        // Pause, Save, Stop, Start and Resume.
        controller.pause().saveInstanceState(new Bundle()).stop().start().resume();
        assertEquals("[Pause, Save, Stop, Start, Resume]", recorder.seen.toString());

        PluginUtils.onPluginResultAsync(12, 0, "done");
        assertEquals("onPluginResult:12:0:done", awaitCall("onPluginResult"));
        // The async result must be delivered on the thread named GLThread.
        assertEquals("GLThread", ShadowEngine.lastThread);

        PluginUtils.notifyDownStack();
        // notifyDownStack is expected to mark the activity's intent with both the plugin and
        // isDownStack extras.
        assertTrue(activity.getIntent().getBooleanExtra("plugin", false));
        assertTrue(activity.getIntent().getBooleanExtra("isDownStack", false));
    }
}
