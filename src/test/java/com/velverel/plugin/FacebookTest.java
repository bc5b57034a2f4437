/*
 * Drives the Facebook plugin through sendCommand while the test answers the screens it opens for
 * login and sharing. Each command gets a new request code, and the engine receives
 * onPluginResult:code:status:payload. The tests expect 0 with data on success, 2 on cancel or when
 * a request is already running, and 4 followed by the exception text on failure. send and share
 * issue a command, answer its screen with a chosen result code and intent, and return the status
 * and payload. Each test starts with no access token and a freshly loaded plugin.
 */
package com.velverel.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.velverel.GameTest;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;

public class FacebookTest extends GameTest {
    /**
     * Plugin under test, loaded again before each test.
     */
    private InterfacePlugin facebook;
    /**
     * Last request code used; it is pre-incremented before each command so no two commands share a
     * code.
     */
    private int code;

    @Before
    public void noToken() {
        // With no token, the first login must open the login screen.
        AccessToken.setCurrentAccessToken(null);
        facebook = PluginUtils.loadPlugin("com/velverel/plugin/PluginFacebook");
    }

    /**
     * Runs the looper, then returns the next activity started for result, or null when the command
     * opened none.
     */
    private ShadowActivity.IntentForResult screen() {
        idle();
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /**
     * The prefix is built before sending, so only this code's answer is awaited. When no screen
     * opens, as when a token is already held, no result is fed back.
     */
    private String send(int cmd, String json, int resultCode, Intent data) throws Exception {
        String prefix = "onPluginResult:" + (++code) + ":";
        facebook.sendCommand(code, cmd, new JSONObject(json));
        ShadowActivity.IntentForResult screen = screen();
        if (screen != null) {
            shadowOf(activity).receiveResult(screen.intent, resultCode, data);
        }
        return awaitCall(prefix).substring(prefix.length());
    }

    /**
     * Login result the test feeds back: user u1 and three granted permissions.
     */
    private static Intent granted() {
        return new Intent().putExtra("user_id", "u1").putStringArrayListExtra("permissions",
                new ArrayList<String>(Arrays.asList("public_profile", "user_friends", "email")));
    }

    @Test
    public void loginThroughTheScreenThenWithTheToken() throws Exception {
        // Cancelling the login screen gives 2:null, and an ok result carrying an error extra gives
        // 4 with the FacebookException message.
        assertEquals("2:null", send(4, "{}", Activity.RESULT_CANCELED, new Intent()));
        assertEquals("4:com.facebook.FacebookException: network down",
                send(4, "{}", Activity.RESULT_OK, new Intent().putExtra("error", "network down")));
        // While this login screen is open, a second command with code 99 is answered at once with
        // 2:null. The first command still completes with user u1 when its screen returns.
        facebook.sendCommand(++code, 4, new JSONObject());
        ShadowActivity.IntentForResult screen = screen();
        assertEquals(LoginManager.LOGIN_ACTION, screen.intent.getAction());
        facebook.sendCommand(99, 4, new JSONObject());
        assertEquals("onPluginResult:99:2:null", awaitCall("onPluginResult:99:"));
        shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_OK, granted());
        assertEquals("onPluginResult:" + code + ":0:{\"id\":\"u1\"}", awaitCall("onPluginResult:" + code + ":"));

        // A token is now held, so login answers from it without opening any screen.
        assertEquals("0:{\"id\":\"u1\"}", send(4, "{}", Activity.RESULT_OK, null));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void friendsLogoutAndGraphErrorsFailTheRequest() throws Exception {
        // With getFriends set, the answer is the friends JSON array given in the login result.
        String friends = "[{\"id\":\"f1\",\"name\":\"Ann\"},{\"id\":\"f2\",\"name\":\"Bo\"}]";
        assertEquals("0:" + friends, send(4, "{\"getFriends\":true}", Activity.RESULT_OK, granted().putExtra("friends", friends)));
        // Logout needs no screen, succeeds and clears the current token.
        assertEquals("0:null", send(4, "{\"logout\":true}", 0, null));
        assertNull(AccessToken.getCurrentAccessToken());

        // A login result without a user id, and a later friends request, both end in the same
        // missing access token error.
        String graphError = "4:com.facebook.FacebookException: No valid access token";
        assertEquals(graphError, send(4, "{}", Activity.RESULT_OK, granted().putExtra("user_id", (String) null)));
        assertEquals(graphError, send(4, "{\"getFriends\":true}", 0, null));
    }

    /**
     * Like send, but it polls until a screen has been started, then checks the screen's content
     * and mode extras before answering it.
     */
    private String share(String json, int resultCode, Intent data, String content, String mode) throws Exception {
        String prefix = "onPluginResult:" + (++code) + ":";
        facebook.sendCommand(code, 1, new JSONObject(json));
        await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(content + " " + mode, screen.intent.getStringExtra("content") + " " + screen.intent.getStringExtra("mode"));
        shadowOf(activity).receiveResult(screen.intent, resultCode, data);
        return awaitCall(prefix).substring(prefix.length());
    }

    @Test
    public void shareLinkOrPhotoFallingBackToTheBackLink() throws Exception {
        // Logs in first, so the shares have a token.
        send(4, "{}", Activity.RESULT_OK, granted());
        String link = "{\"url\":\"https://example.org/\"}";
        // A link share succeeds when a post id comes back. It counts as cancelled on a cancelled
        // result or on an ok result with no data.
        assertEquals("0:null", share(link, Activity.RESULT_OK, new Intent().putExtra("post_id", "p9"), "ShareLinkContent", "WEB"));
        assertEquals("2:null", share(link, Activity.RESULT_CANCELED, new Intent(), "ShareLinkContent", "WEB"));
        assertEquals("2:null", share(link, Activity.RESULT_OK, null, "ShareLinkContent", "WEB"));

        // A photo share in auto mode with no Facebook app installed is sent as link content in
        // AUTOMATIC mode. Once the app package is installed and the mode is native, it is sent as
        // photo content in NATIVE mode.
        String photo = "{\"image\":\"/sdcard/shot.png\",\"backUrl\":\"https://example.org/\"}";
        facebook.changeConfigs(new JSONObject().put("defaultMode", "auto"));
        assertEquals("0:null", share(photo, Activity.RESULT_OK, new Intent(), "ShareLinkContent", "AUTOMATIC"));
        PackageInfo facebookApp = new PackageInfo();
        facebookApp.packageName = "com.facebook.katana";
        shadowOf(activity.getPackageManager()).installPackage(facebookApp);
        facebook.changeConfigs(new JSONObject().put("defaultMode", "native"));
        assertEquals("0:null", share(photo, Activity.RESULT_OK, new Intent(), "SharePhotoContent", "NATIVE"));

        // Cancelling the spinner while the share's /me request is out drops the share.
        facebook.sendCommand(++code, 1, new JSONObject(link));
        // The spinner is the newest dialog, and its cancel listener is invoked directly. That
        // yields 2:null for this code, and no screen opens afterwards.
        Dialog spinner = ShadowDialog.getLatestDialog();
        shadowOf(spinner).getOnCancelListener().onCancel(spinner);
        assertEquals("onPluginResult:" + code + ":2:null", awaitCall("onPluginResult:" + code + ":"));
        assertNull(screen());
    }

    @Test
    public void appEventsBecomeStandardOrCustomEvents() throws Exception {
        // Command 3 logs app events. PreUserLevel becomes the level achieved event with its params
        // as the level, and PrePurchase becomes a purchase with value, content id and currency. A
        // purchase without currency fails with IllegalArgumentException, and any other name is
        // logged as is with its params.
        assertEquals("0:null", send(3, "{\"event\":\"PreUserLevel\",\"params\":\"5\"}", 0, null));
        assertEquals("0:null", send(3, "{\"event\":\"PrePurchase\",\"params\":{\"itemId\":\"gem\",\"price\":1.5,\"currency\":\"EUR\"}}", 0, null));
        assertTrue(send(3, "{\"event\":\"PrePurchase\",\"params\":{\"itemId\":\"gem\",\"price\":1.5}}", 0, null)
                .startsWith("4:java.lang.IllegalArgumentException"));
        assertEquals("0:null", send(3, "{\"event\":\"BossKilled\",\"params\":{\"boss\":\"dragon\"}}", 0, null));
        // Gathers the AppEvents log, one line per event; only three lines are expected, so the
        // failed purchase logs nothing.
        StringBuilder logged = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AppEvents")) {
            logged.append(item.msg).append('\n');
        }
        assertEquals("fb_mobile_level_achieved {fb_level=5}\n"
                + "fb_mobile_purchase {_valueToSum=1.5, fb_content_id=gem, fb_currency=EUR}\n"
                + "BossKilled {boss=dragon}\n", logged.toString());
    }
}
