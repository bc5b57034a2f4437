/*
 * Checks that link data passed through MiddleActivity reaches the engine and the link plugin. The
 * plugin first gets two commands and must answer request 1. MiddleActivity is then opened with no
 * link, which must send no event. It is opened again with a link whose parameters must arrive as
 * the JSON of a sendEvent:5:5 call, and a later plugin command must return that same JSON.
 */
package com.velverel.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.velverel.GameTest;
import com.velverel.ShadowEngine;
import com.velverel.plugin.PluginUtils;
import com.microquation.linkedme.android.util.LinkProperties;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.HashMap;

public class DeepLinkTest extends GameTest {

    /**
     * Builds MiddleActivity through setup. It must start Coz2Activity and be finishing, so it only
     * forwards.
     */
    private MiddleActivity open(Intent intent) {
        MiddleActivity middle = Robolectric.buildActivity(MiddleActivity.class, intent).setup().get();
        Intent next = shadowOf(middle).getNextStartedActivity();
        assertEquals(Coz2Activity.class.getName(), next.getComponent().getClassName());
        assertTrue(middle.isFinishing());
        return middle;
    }

    @Test
    public void linkDataReachesTheEngineAndThePluginThenTheGameOpens() throws Exception {
        PluginUtils.loadPlugin("com/velverel/plugin/PluginLinkedME").sendCommand(7, 1, new JSONObject());
        PluginUtils.loadPlugin("com/velverel/plugin/PluginLinkedME").sendCommand(1, 5, new JSONObject());
        // awaitCall idles the main and GL threads until a result for request 1 is recorded, so an
        // asynchronous answer is not missed.
        assertEquals("onPluginResult:1:4:null", awaitCall("onPluginResult:1:"));

        open(new Intent());
        idle();
        // A plain intent carries no link properties, so no event may reach the engine.
        assertTrue(ShadowEngine.calls("sendEvent").isEmpty());

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("room", "42");
        Intent link = new Intent().putExtra("lmLinkProperties", new LinkProperties(params, true));
        open(link);
        // The event's last field is the JSON text, so the prefix is cut off before parsing.
        JSONObject sent = new JSONObject(awaitCall("sendEvent:5:5:").substring("sendEvent:5:5:".length()));
        assertEquals("42", sent.getString("room"));
        assertEquals("true", sent.getString("isNewInstall"));

        PluginUtils.loadPlugin("com/velverel/plugin/PluginLinkedME").sendCommand(2, 5, new JSONObject());
        JSONObject answered = new JSONObject(awaitCall("onPluginResult:2:0:").substring("onPluginResult:2:0:".length()));
        // Compares JSON text, so the key order must match too.
        assertEquals(sent.toString(), answered.toString());
    }
}
