/*
 * Checks the WeChat side. A share command (func 1) with WeChat absent should answer status 4 and
 * show a toast saying the client is not installed. WXEntryActivity should finish in each of three
 * cases: an empty intent, a request, which it forwards to Coz2Activity, and a response, which
 * sends no plugin result.
 */
package com.velverel.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tornevio.clashhero.wxapi.WXEntryActivity;
import com.velverel.GameTest;
import com.velverel.ShadowEngine;
import com.velverel.game.Coz2Activity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class WeiXinTest extends GameTest {

    @Test
    public void shareWithoutWeChatFailsWithAToast() throws Exception {
        PluginUtils.loadPlugin("com/velverel/plugin/PluginWeiXin").sendCommand(3, 1, new JSONObject().put("image", "/sdcard/shot.png"));
        assertEquals("onPluginResult:3:4:null", awaitCall("onPluginResult:3:"));
        assertEquals("您还未安装微信客户端", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void entryScreenHandsOnAndFinishes() {
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, new Intent()).setup().get();
        // After a full setup with an empty intent, the entry screen is expected to finish by
        // itself.
        assertTrue(entry.isFinishing());

        entry = Robolectric.buildActivity(WXEntryActivity.class).create().get();
        entry.onReq(new SendMessageToWX.Req());
        // A request from WeChat should start the game's main activity before finishing.
        assertEquals(Coz2Activity.class.getName(), shadowOf(entry).getNextStartedActivity().getComponent().getClassName());
        assertTrue(entry.isFinishing());

        entry = Robolectric.buildActivity(WXEntryActivity.class).create().get();
        entry.onResp(new SendMessageToWX.Resp());
        // idle() lets posted work run, so the check below also covers anything sent late.
        idle();
        assertTrue(entry.isFinishing());
        assertTrue(ShadowEngine.calls.toString(), ShadowEngine.calls("onPluginResult").isEmpty());
    }
}
