/*
 * Checks right after start that the game activity lays out into the display cutout on short edges,
 * with every bit of the 0x406 system UI mask set. It also checks that the device-info JSON carries
 * the expected platform, channel, login type, script version and device id, and that four named
 * plugins were loaded.
 */
package com.velverel.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.WindowManager;

import com.velverel.GameTest;
import com.velverel.lib.VelverelActivity;

import org.json.JSONObject;
import org.junit.Test;

import java.util.List;

public class StartTest extends GameTest {

    @Test
    public void startShowsFullScreenBuildsDeviceInfoAndLoadsPlugins() throws Exception {
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES,
                activity.getWindow().getAttributes().layoutInDisplayCutoutMode);
        // Masking before comparing checks only that those bits are set, so other visibility flags
        // the activity adds do not fail the test.
        assertEquals(0x406, activity.getWindow().getDecorView().getSystemUiVisibility() & 0x406);

        JSONObject info = new JSONObject(VelverelActivity.getDeviceInfo());
        assertEquals("android", info.getString("platform"));
        assertEquals("com.tornevio.clashhero", info.getString("channel"));
        assertEquals(1, info.getInt("loginType"));
        assertEquals(3, info.getInt("scriptVersion"));
        assertNotNull(VelverelActivity.getDeviceId_2());
        // Comparing the JSON field with a second read of the same getter ties it to that id rather
        // than to any non-null string.
        assertEquals(VelverelActivity.getDeviceId_2(), info.getString("deviceId"));

        List<String> plugins = loadedPlugins();
        // The plugin list is passed as the failure message, so a failure prints every plugin that
        // did load.
        assertTrue(plugins.toString(), plugins.contains("com/velverel/plugin/PluginFacebook"));
        assertTrue(plugins.toString(), plugins.contains("com/velverel/plugin/PluginWeiXin"));
        assertTrue(plugins.toString(), plugins.contains("com/velverel/plugin/PluginGoogleAnalytics"));
        assertTrue(plugins.toString(), plugins.contains("com/velverel/plugin/PluginLinkedME"));
    }
}
