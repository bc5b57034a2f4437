/*
 * Tests the analytics, crash reporting, AppMetrica, Firebase and instance ID paths by reading what
 * those libraries write to the Robolectric log. The analytics test sends one command per hit kind
 * and checks the single new GAv4 line. The crash test restarts the game around a recording
 * handler. The last test follows the activate, resume and pause lines and the default Firebase
 * app. It then checks that an instance ID token gets copied into AppsFlyer's preferences.
 */
package com.velverel.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.analytics.ExceptionReporter;
import com.google.android.gms.iid.InstanceID;
import com.velverel.GameTest;
import com.velverel.plugin.InterfacePlugin;
import com.velverel.plugin.PluginUtils;
import com.velverel.plugin.coz2.DownloadService.MyInstanceIDListenerService;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

public class ServicesTest extends GameTest {

    /**
     * ShadowLog keeps each message of the run per tag, so callers compare counts from before and
     * after a command.
     */
    private static List<String> logs(String tag) {
        List<String> found = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            found.add(item.msg);
        }
        return found;
    }

    @Test
    public void analyticsSendsEachHitKind() throws Exception {
        // Each row holds a command name, its params as JSON with single quotes (swapped for double
        // before sending), and a fragment the logged hit must contain. For example, sendEvent with
        // value 42 must log &ea=a, &ec=c, &el=l, &ev=42.
        String[][] hits = {
                {"sendAdvertise", "{'screenName':'Shop','campaignUrl':'https://x.org/?utm_source=mail&utm_campaign=c1'}", "&cd=Shop, &cn=c1, &cs=mail"},
                {"sendExceptionOne", "{'description':'d1','isFatal':'true'}", "&exd=d1, &exf=1"},
                {"sendExceptionTwo", "{'exception':'bad thing'}", "&exd=Exception (@com.velverel.plugin.PluginGoogleAnalytics:sendExceptionTwo"},
                {"customDimension", "{'screenName':'S','dimensionIndex':'2','dimensionName':'vip'}", "&cd2=vip"},
                {"customMetric", "{'screenName':'S','metricIndex':'3','metricValue':'7'}", "&cm3=7.0"},
                {"sendEvent", "{'category':'c','action':'a','label':'l','value':'42'}", "&ea=a, &ec=c, &el=l, &ev=42"},
                {"sentNonInteractionEvent", "{'categoryId':'c2','actionId':'a2'}", "&ea=a2, &ec=c2, &ni=1"},
                {"sendScreen", "{'screenName':'Map'}", "&cd=Map, &t=screenview"},
                {"sendSocialIntercourse", "{'socialNetwork':'fb','socialAction':'like','socialTarget':'t'}", "&sa=like, &sn=fb, &st=t"},
                {"sendUserId", "{'userId':'u9','category':'c','action':'login'}", "&uid=u9"},
                {"sendUserTiming", "{'category':'c','value':'300','variable':'load'}", "&uid=u9, &utc=c, &utt=300, &utv=load"},
                {"sendPurchase", "{'name':'Gem','price':'4.99','transactionId':'T1','category':'c','action':'buy'}", "&pa=purchase, &pr=1, &pr1nm=Gem, &pr1pr=4.99"},
        };
        InterfacePlugin analytics = PluginUtils.loadPlugin("com/velverel/plugin/PluginGoogleAnalytics");
        for (String[] hit : hits) {
            int before = logs("GAv4").size();
            // eventParams goes as a JSON string, not a nested object.
            analytics.sendCommand(1, 3, new JSONObject().put("eventName", hit[0]).put("eventParams", hit[1].replace('\'', '"')));
            List<String> sent = logs("GAv4");
            // Exactly one hit per command; a missing or extra log line fails with the command's
            // name as the message.
            assertEquals(hit[0], before + 1, sent.size());
            assertTrue(hit[0] + ": " + sent.get(before), sent.get(before).contains(hit[2]));
            // The user id sticks once set: the rows from sendUserId on (timing, purchase) must
            // carry &uid=u9 and earlier rows must not, so the table's order matters.
            assertEquals(hit[0], hit[0].equals("sendUserId") || hit[0].equals("sendUserTiming") || hit[0].equals("sendPurchase"),
                    sent.get(before).contains("&uid=u9"));
        }
        int count = logs("GAv4").size();
        // Neither a command with func 2 nor an unknown eventName may log a hit.
        analytics.sendCommand(1, 2, new JSONObject().put("eventName", "sendScreen").put("eventParams", "{\"screenName\":\"x\"}"));
        analytics.sendCommand(1, 3, new JSONObject().put("eventName", "sendNothing").put("eventParams", "{}"));
        assertEquals(count, logs("GAv4").size());
    }

    @Test
    public void crashReporterReportsThenHandsOn() {
        final List<Throwable> handedOn = new ArrayList<Throwable>();
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        // The test expects the reporter to hand on to whatever was the default handler when the
        // game started. So the game is stopped, a recording handler is set, and the game is
        // started again.
        stopGame();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn.add(e));
        startGame();
        try {
            assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof ExceptionReporter);
            RuntimeException crash = new RuntimeException("boom");
            // Calling the handler directly on the test thread sends the fatal exception hit
            // without ending the run.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            List<String> sent = logs("GAv4");
            assertTrue(sent.get(sent.size() - 1), sent.get(sent.size() - 1).contains("&exd=RuntimeException (@com.velverel.game.ServicesTest"));
            assertTrue(sent.get(sent.size() - 1).contains("&exf=1"));
            assertEquals(1, handedOn.size());
        } finally {
            // Restored in finally, so later tests don't inherit the recording handler.
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
    }

    @Test
    public void appMetricaFirebaseAndTheTokenForAppsFlyer() throws Exception {
        // Activation and resume are logged during setup, so they are present before any pause.
        assertTrue(logs("AppMetrica").toString(), logs("AppMetrica").contains("activated com.tornevio.clashhero with key YOUR_APPMETRICA_API_KEY"));
        assertTrue(logs("AppMetrica").contains("resumed " + Coz2Activity.class.getName()));
        assertFalse(logs("AppMetrica").contains("paused " + Coz2Activity.class.getName()));
        controller.pause();
        assertTrue(logs("AppMetrica").contains("paused " + Coz2Activity.class.getName()));
        controller.resume();
        assertTrue(logs("FirebaseApp").contains("default app for com.tornevio.clashhero"));

        // Starting the listener service with the instance ID action, start id 1, is expected to
        // get a token and store it for AppsFlyer.
        Robolectric.buildService(MyInstanceIDListenerService.class, new Intent("com.google.android.gms.iid.InstanceID"))
                .create().startCommand(0, 1);
        String token = InstanceID.getInstance(activity).getToken("YOUR_GCM_SENDER_ID", "GCM", null);
        // The token from InstanceID for the same sender must equal afUninstallToken in the
        // appsflyer-data preferences.
        assertEquals(token, activity.getSharedPreferences("appsflyer-data", Context.MODE_PRIVATE).getString("afUninstallToken", null));
    }
}
