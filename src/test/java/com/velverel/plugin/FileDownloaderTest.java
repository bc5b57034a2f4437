/*
 * Runs the file downloader plugin against a local HTTP server that serves a 2621440-byte random
 * file at /big and a short text at every other path. Ranged requests get a 206 answer, and each
 * range asked for is recorded. Command 4 with rtype 1 checks a game folder against name, URL, md5
 * and size entries; rtype 2 downloads what is missing through SelfDownloadService, whose started
 * intents the test runs by hand. Two flags make the server hold the last chunk or cut the chunk at
 * 1048576 short, so tests can stop, fail and resume downloads. /norange, /gone and /obb cover a
 * server without ranges, a partial file removed mid-download and expansion files.
 */
package com.velverel.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.velverel.GameTest;
import com.velverel.LocalServer;
import com.velverel.ShadowEngine;
import com.velverel.plugin.ircoz2.DownloadService.DownloaderFile;
import com.velverel.plugin.ircoz2.DownloadService.GpDownloaderService;
import com.velverel.plugin.ircoz2.DownloadService.SelfDownloadService;
import com.velverel.plugin.ircoz2.DownloadService.SelfDownloadThread;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class FileDownloaderTest extends GameTest {
    /**
     * 2.5 times 1048576 bytes: two full 1 MiB spans and a final half MiB, given the offsets the
     * server logic and tests use.
     */
    static final int BIG = 2621440;
    /**
     * Filled from Random seeded with 7, so its content and md5 are the same on every run.
     */
    private final byte[] big = new byte[BIG];
    /**
     * Path and Range header of each ranged request; guarded by its own lock because both the
     * server handler and the test read or write it.
     */
    private final List<String> ranges = new ArrayList<String>();
    /**
     * Opened by the test or by stopServer to let a held last chunk go out.
     */
    private final CountDownLatch lastChunk = new CountDownLatch(1);
    /**
     * Both flags are read by the server handler, hence volatile.
     */
    private volatile boolean holdLastChunk;
    private volatile boolean dropSecondChunk;
    private LocalServer server;
    private ServiceController<SelfDownloadService> service;
    private InterfacePlugin plugin;
    private File dir;
    private int code;

    @Before
    public void serveFiles() throws IOException {
        new Random(7).nextBytes(big);
        dir = new File(activity.getFilesDir(), "game");
        dir.mkdirs();
        server = new LocalServer();
        server.handle("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // Range is read as bytes=start-end with an inclusive end; for example,
                // bytes=2097152-2621439 gives start 2097152 and exclusive end 2621440.
                String range = exchange.getRequestHeaders().getFirst("Range");
                String path = exchange.getRequestURI().getPath();
                byte[] body = path.equals("/big") ? big : "small file".getBytes();
                // /gone deletes the partial file when its request arrives, so the finished file no
                // longer matches its md5.
                if (path.equals("/gone")) {
                    new File(dir, "gone.pkg.mtd").delete();
                }
                // /norange answers 200 with the whole body, as a server without range support
                // would, and is not recorded.
                if (path.equals("/norange")) {
                    LocalServer.reply(exchange, 200, body);
                    return;
                }
                synchronized (ranges) {
                    ranges.add(path + " " + range);
                }
                String[] se = range.substring("bytes=".length()).split("-");
                int start = Integer.parseInt(se[0]);
                int end = Integer.parseInt(se[1]) + 1;
                // Holds the request ending at BIG for up to 10 seconds until lastChunk opens, so a
                // download can be stopped after 2 MiB are written.
                if (holdLastChunk && end == BIG) {
                    try {
                        lastChunk.await(10, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        throw new IOException(e);
                    }
                }
                // Content-Range repeats the inclusive range and the total size.
                exchange.getResponseHeaders().add("Content-Range", "bytes " + start + "-" + (end - 1) + "/" + body.length);
                // Fires only once. The handler sends 206 headers with length 0, which makes the
                // body chunked, writes 4096 bytes from offset 1048576 and throws, so the body ends
                // early.
                if (dropSecondChunk && start == 1048576) {
                    dropSecondChunk = false;
                    exchange.sendResponseHeaders(206, 0);
                    exchange.getResponseBody().write(body, start, 4096);
                    exchange.getResponseBody().flush();
                    throw new IOException("connection dropped");
                }
                LocalServer.reply(exchange, 206, Arrays.copyOfRange(body, start, end));
            }
        });
        plugin = PluginUtils.loadPlugin("com/velverel/plugin/PluginFileDownloader");
    }

    @After
    public void stopServer() {
        // Releases any held request so the server can shut down.
        lastChunk.countDown();
        if (service != null) {
            service.destroy();
        }
        server.stop();
    }

    /**
     * DownloaderFile.md5sum takes a path, so the bytes are written to a temporary file first.
     */
    private static String md5(byte[] data) throws Exception {
        File f = File.createTempFile("md5", null);
        FileOutputStream out = new FileOutputStream(f);
        out.write(data);
        out.close();
        return DownloaderFile.md5sum(f.getPath());
    }

    private void write(String name, byte[] data) throws IOException {
        FileOutputStream out = new FileOutputStream(new File(dir, name));
        out.write(data);
        out.close();
    }

    /**
     * One files entry: name, full URL on the local server, md5 and size.
     */
    private JSONArray entry(String name, String path, String md5, int size) {
        return new JSONArray().put(name).put(server.url(path)).put(md5).put(size);
    }

    /** Plays Android's part for the services the plugin and the download thread start and stop. */
    private void runStartedServices() {
        // A pending stop destroys the running service, so the next start builds a fresh one.
        if (shadowOf(activity.getApplication()).getNextStoppedService() != null && service != null) {
            service.destroy();
            service = null;
        }
        // Drains every started-service intent but runs only SelfDownloadService ones. The service
        // is built on first use and reused for later starts, and destroyed if it stopped itself.
        for (Intent next; (next = shadowOf(activity.getApplication()).getNextStartedService()) != null; ) {
            if (next.getComponent().getClassName().equals(SelfDownloadService.class.getName())) {
                if (service == null) {
                    service = Robolectric.buildService(SelfDownloadService.class, next).create();
                }
                service.withIntent(next).startCommand(0, 1);
                if (shadowOf(service.get()).isStoppedBySelf()) {
                    service.destroy();
                    service = null;
                }
            }
        }
    }

    private String command(JSONObject attr) throws Exception {
        // Each poll runs any pending service starts, because the answer can only come after the
        // download service has done its work.
        final String prefix = "onPluginResult:" + (++code) + ":";
        plugin.sendCommand(code, 4, attr);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                runStartedServices();
                return !ShadowEngine.calls(prefix).isEmpty();
            }
        });
        // Waits until the plugin is free again, so the next command is not refused with 2:null.
        awaitIdlePlugin();
        return ShadowEngine.calls(prefix).get(0).substring(prefix.length());
    }

    /** The plugin clears its busy code just after it answers. */
    private void awaitIdlePlugin() throws Exception {
        // Reads the private curRequestCode by reflection; -1 means no request is in progress.
        final Field busy = plugin.getClass().getDeclaredField("curRequestCode");
        busy.setAccessible(true);
        await(() -> busy.getInt(plugin) == -1);
    }

    private String check(JSONArray files) throws Exception {
        // rtype 1 checks the given files in dir; rtype 2 takes no file list and downloads what the
        // last check found missing.
        return command(new JSONObject().put("rtype", 1).put("path", dir.getPath()).put("files", files));
    }

    private String download() throws Exception {
        return command(new JSONObject().put("rtype", 2));
    }

    @Test
    public void checkReportsWhatIsMissingThenTheOkList() throws Exception {
        // a.pkg matches its entry, data7.pkg appears in no list, b.pkg is listed but absent, and
        // c.pkg comes only from the plugin's configured files.
        write("a.pkg", "alpha".getBytes());
        write("data7.pkg", "extra".getBytes());
        plugin.changeConfigs(new JSONObject().put("files", new JSONArray().put(entry("c.pkg", "/c", md5("gamma".getBytes()), 5))));
        JSONArray files = new JSONArray().put(entry("a.pkg", "/a", md5("alpha".getBytes()), 5))
                .put(entry("b.pkg", "/b", md5("beta".getBytes()), 4));

        // Missing b (4 bytes) and c (5 bytes) make downloadSize 9, and the last type 3 progress
        // event reports 100.
        assertEquals("0:{\"downloadSize\":9,\"files\":[\"b.pkg\",\"c.pkg\"]}", check(files));
        List<String> progress = ShadowEngine.calls("sendEvent:5:3:");
        assertEquals("sendEvent:5:3:100", progress.get(progress.size() - 1));

        write("b.pkg", "beta".getBytes());
        write("c.pkg", "gamma".getBytes());
        // With every file present, the answer lists okFiles by name, including the unlisted
        // data7.pkg. A download with nothing missing answers the same list.
        assertEquals("0:{\"downloadSize\":0,\"okFiles\":[\"a.pkg\",\"b.pkg\",\"c.pkg\",\"data7.pkg\"]}", check(files));
        assertEquals("0:{\"okFiles\":[\"a.pkg\",\"b.pkg\",\"c.pkg\",\"data7.pkg\"]}", download());
    }

    @Test
    public void downloadFetchesInRangesChecksMd5AndResumesAfterAStop() throws Exception {
        JSONArray files = new JSONArray().put(entry("big.pkg", "/big", md5(big), BIG));
        check(files);
        // Holding the last chunk keeps the download running, so a second download under code 99 is
        // refused with 2:null.
        holdLastChunk = true;
        plugin.sendCommand(++code, 4, new JSONObject().put("rtype", 2));
        plugin.sendCommand(99, 4, new JSONObject().put("rtype", 2));
        assertEquals("onPluginResult:99:2:null", awaitCall("onPluginResult:99:"));
        // Runs services until progress reports 2097152 of BIG bytes finished, that is, the first
        // two 1 MiB chunks.
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                runStartedServices();
                return ShadowEngine.calls("sendEvent:5:4:{\"total\":" + BIG + ",\"finish\":2097152}").size() > 0;
            }
        });
        // The service is destroyed mid-download before the held request is released; the short
        // sleep gives that request time to end before the restart.
        service.destroy();
        service = null;
        lastChunk.countDown();
        Thread.sleep(300);

        // After a restart with a fresh plugin, the only range requested is the rest of the file.
        // The result has the right md5 and its .mtd file is gone.
        stopGame();
        startGame();
        plugin = PluginUtils.loadPlugin("com/velverel/plugin/PluginFileDownloader");
        synchronized (ranges) {
            ranges.clear();
        }
        check(files);
        assertEquals("0:{\"okFiles\":[\"big.pkg\"]}", download());
        assertEquals("[/big bytes=2097152-2621439]", ranges.toString());
        assertEquals(md5(big), DownloaderFile.md5sum(new File(dir, "big.pkg").getPath()));
        assertFalse(new File(dir, "big.pkg.mtd").exists());

        // A small file still downloads normally after the resume.
        check(new JSONArray().put(entry("small.pkg", "/small", md5("small file".getBytes()), 10)));
        assertEquals("0:{\"okFiles\":[\"small.pkg\"]}", download());
    }

    @Test
    public void errorsEndWithTheReasonStopTheServiceAndARetryResumes() throws Exception {
        // An md5 mismatch ends with 4 and its message, the bad file is not kept, and no
        // notification remains.
        check(new JSONArray().put(entry("wrong.pkg", "/small", md5("other".getBytes()), 10)));
        assertEquals("4:md5 check error, please try again", download());
        assertFalse(new File(dir, "wrong.pkg").exists());
        assertTrue(shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());

        JSONArray files = new JSONArray().put(entry("big.pkg", "/big", md5(big), BIG));
        check(files);
        // The cut chunk fails with Premature EOF; a new check and download then resumes to a file
        // with the right md5.
        dropSecondChunk = true;
        assertEquals("4:Premature EOF", download());
        check(files);
        assertEquals("0:{\"okFiles\":[\"big.pkg\"]}", download());
        assertEquals(md5(big), DownloaderFile.md5sum(new File(dir, "big.pkg").getPath()));

        // A 200 answer to a range request fails as unsupported, and a partial file deleted during
        // the download ends in an md5 error.
        check(new JSONArray().put(entry("plain.pkg", "/norange", md5("small file".getBytes()), 10)));
        assertEquals("4:Do not support particle!", download());
        check(new JSONArray().put(entry("gone.pkg", "/gone", md5("small file".getBytes()), 10)));
        assertEquals("4:md5 check error, please try again", download());

        // A stop that comes before the thread has set up its handler still holds.
        SelfDownloadThread early = new SelfDownloadThread(activity, Arrays.asList(new DownloaderFile(
                new File(dir, "early.pkg").getPath(), server.url("/small"), md5("small file".getBytes()), 10)));
        // stopThread comes before start; the thread must end within 5 s and leave no .mtd file.
        early.stopThread();
        early.start();
        early.join(5000);
        assertFalse(early.isAlive());
        assertFalse(new File(dir, "early.pkg.mtd").exists());
    }

    @Test
    public void obbDownloadStartsTheExpansionServiceWhoseLicenceIsRefused() throws Exception {
        // Builds the expansion download service and hands its binder to the bind calls made for
        // it.
        ServiceController<GpDownloaderService> expansion = Robolectric.buildService(GpDownloaderService.class).create();
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(activity, GpDownloaderService.class), expansion.get().onBind(new Intent()));
        // The configured secret must become the service's public key.
        plugin.changeConfigs(new JSONObject().put("secret", "the app's key"));
        // An entry named like an expansion file sends the download to GpDownloaderService rather
        // than the HTTP path.
        check(new JSONArray().put(entry("main.7.com.tornevio.clashhero.obb", "/obb", "0", 100)));
        plugin.sendCommand(++code, 4, new JSONObject().put("rtype", 2));
        idle();
        Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(GpDownloaderService.class.getName(), started.getComponent().getClassName());
        assertEquals("the app's key", expansion.get().getPublicKey());
        // Running the start lets the licence check fail, which reaches the engine as 4:Error while
        // a service connection stays bound.
        expansion.withIntent(started).startCommand(0, 1);
        assertEquals("onPluginResult:" + code + ":4:Error", awaitCall("onPluginResult:" + code + ":"));
        assertTrue(shadowOf(activity.getApplication()).getBoundServiceConnections().size() > 0);
    }
}
