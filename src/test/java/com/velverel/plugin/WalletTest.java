/*
 * Tests the wallet plugin against a local HTTP server with an invoice endpoint (/generate) and a
 * verification endpoint (/verify). Each handler records the request's form fields and replies with
 * a status and body the test can change. A purchase asks for an invoice, opens the store's
 * purchase screen for result, checks a paid result on the server and reports a status through
 * onPluginResult. The test expects 0 for success, 1 for prices asked before configs, 2 for a
 * purchase while another is pending and 4 for failure. IabHelper presets prices and marks products
 * bought so the store side can report a payment.
 */
package com.velverel.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.velverel.GameTest;
import com.velverel.LocalServer;
import com.velverel.ShadowEngine;
import com.velverel.plugin.WalletUtil.IabHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class WalletTest extends GameTest {
    /**
     * Form fields of each /generate request, in arrival order.
     */
    private final List<Map<String, String>> generated = new ArrayList<Map<String, String>>();
    private final List<Map<String, String>> verified = new ArrayList<Map<String, String>>();
    /**
     * These fields are volatile because the server's handler threads read them while the test
     * thread changes them between purchases.
     */
    private volatile int generateStatus = 200;
    private volatile String generateBody = "INV1";
    private volatile String verifyBody = "success";
    private LocalServer server;
    private InterfacePlugin wallet;

    @Before
    public void startServer() throws IOException {
        server = new LocalServer();
        server.handle("/generate", exchange -> {
            generated.add(LocalServer.form(exchange));
            LocalServer.reply(exchange, generateStatus, generateBody.getBytes());
        });
        server.handle("/verify", exchange -> {
            verified.add(LocalServer.form(exchange));
            LocalServer.reply(exchange, 200, verifyBody.getBytes());
        });
        wallet = PluginUtils.loadPlugin("com/velverel/plugin/PluginWallet");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private void configure() throws Exception {
        // Only p1 gets a display name ("Gold"), so p2 should appear under its id in price answers.
        wallet.changeConfigs(new JSONObject().put("secret", "key").put("verifyUrl", server.url("/verify"))
                .put("generateUrl", server.url("/generate")).put("products", new JSONArray().put("p1").put("p2"))
                .put("productNames", new JSONArray().put("Gold")).put("clientId", 5));
        idle();
    }

    /** A purchase command up to the store's purchase screen, which answers resultCode. */
    private String buy(int code, int resultCode) throws Exception {
        wallet.sendCommand(code, 0, new JSONObject().put("product", "p1").put("roleId", "r7"));
        ShadowActivity screen = shadowOf(activity);
        // Waits for whichever comes first: the purchase screen, or a result sent before any screen
        // opens (as when the invoice request fails).
        await(() -> screen.peekNextStartedActivityForResult() != null || !ShadowEngine.calls("onPluginResult:" + code + ":").isEmpty());
        if (screen.peekNextStartedActivityForResult() != null) {
            screen.receiveResult(screen.getNextStartedActivityForResult().intent, resultCode, null);
        }
        // Strips the "onPluginResult:<code>:" prefix, leaving "status:message", for example
        // "4:null".
        return awaitCall("onPluginResult:" + code + ":").substring(("onPluginResult:" + code + ":").length());
    }

    @Test
    public void pricesAfterTheConfigs() throws Exception {
        wallet.sendCommand(1, 3, new JSONObject());
        // Prices asked before any configs should answer status 1 with null.
        assertEquals("onPluginResult:1:1:null", awaitCall("onPluginResult:1:"));
        IabHelper.setPrice("p1", "0.99 EUR");
        configure();
        wallet.sendCommand(2, 3, new JSONObject());
        // p1 is shown as "Gold" with its preset price, and p2 has no price, so it gets an empty
        // string.
        assertEquals("onPluginResult:2:0:{\"Gold\":\"0.99 EUR\",\"p2\":\"\"}", awaitCall("onPluginResult:2:"));
    }

    @Test
    public void unpaidPurchaseFailsAndReleasesTheLock() throws Exception {
        configure();
        wallet.sendCommand(1, 0, new JSONObject().put("product", "p1").put("roleId", "r7"));
        wallet.sendCommand(2, 0, new JSONObject().put("product", "p1"));
        // The second purchase arrives while the first is pending and is refused at once with
        // status 2.
        assertEquals("onPluginResult:2:2:null", awaitCall("onPluginResult:2:"));
        await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("p1", screen.intent.getStringExtra("sku"));
        // The invoice request carries clientId, func=google, product and roleId.
        assertEquals("{clientId=5, func=google, product=p1, roleId=r7}", new java.util.TreeMap<>(generated.get(0)).toString());
        shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_OK, null);
        // The store never marked p1 bought, so even a RESULT_OK answer should be reported as
        // failure 4.
        assertEquals("onPluginResult:1:4:null", awaitCall("onPluginResult:1:"));

        assertEquals("4:null", buy(3, Activity.RESULT_CANCELED));
        // The retry asks for a second invoice, so the first purchase must have released its lock,
        // and nothing is verified when the purchase is canceled.
        assertEquals(2, generated.size());
        assertTrue(verified.isEmpty());
    }

    @Test
    public void paidPurchaseIsVerifiedOnTheServerAndConsumed() throws Exception {
        configure();
        IabHelper.markBought("p1");
        assertEquals("0:null", buy(1, Activity.RESULT_OK));
        Map<String, String> check = verified.get(0);
        // The signature field is expected to be empty, and the invoice is the body /generate
        // returned.
        assertEquals("5 google  INV1", check.get("clientId") + " " + check.get("func") + " " + check.get("signature") + " " + check.get("invoice"));
        assertEquals("p1", new JSONObject(check.get("response")).getString("productId"));

        verifyBody = "refused";
        IabHelper.markBought("p1");
        // Any /verify answer other than "success" should give failure 4.
        assertEquals("4:null", buy(2, Activity.RESULT_OK));
        generateStatus = 500;
        generateBody = "no invoice";
        // When /generate answers 500, the purchase fails with that body as its message.
        assertEquals("4:no invoice", buy(3, Activity.RESULT_OK));

        IabHelper.markBought("p2");
        PluginUtils.unloadPlugin(wallet);
        // Clearing the recorded calls limits the final check to what happens after the reload.
        ShadowEngine.calls.clear();
        wallet = PluginUtils.loadPlugin("com/velverel/plugin/PluginWallet");
        configure();
        // p2 was marked bought outside any command, so after reloading and configuring the plugin
        // should verify it on its own (the third verification) without sending any result.
        await(() -> verified.size() == 3);
        idle();
        assertEquals("p2", new JSONObject(verified.get(2).get("response")).getString("productId"));
        assertTrue(ShadowEngine.calls.toString(), ShadowEngine.calls("onPluginResult").isEmpty());
    }
}
