package com.velverel;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.velverel.game.Coz2Activity;
import com.velverel.plugin.InterfacePlugin;
import com.velverel.plugin.PluginUtils;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Test side: the game started as Android starts it (Coz2Activity through create, start and
 * resume), the engine's calls recorded by ShadowEngine, and waits for the GL and main threads.
 * The game's statics live for the whole run, so each test ends by destroying the activity.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowEngine.class, ShadowEngine.Plugins.class})
public abstract class GameTest {
    protected ActivityController<Coz2Activity> controller;
    protected Coz2Activity activity;

    @Before
    public void startGame() {
        // calls is static and outlives each test, so it is emptied before the game starts.
        ShadowEngine.calls.clear();
        // setup() runs create, start, resume and visible, as Android does at launch.
        controller = Robolectric.buildActivity(Coz2Activity.class).setup();
        activity = controller.get();
    }

    @After
    public void stopGame() {
        // idle() then drains what the teardown queued, so none of it runs into the next test.
        controller.pause().stop().destroy();
        idle();
    }

    /** Runs what is queued on the main thread and on the GL thread, until both are empty. */
    public static void idle() {
        // Three rounds, since each thread may queue more work for the other; work chained deeper
        // than that can still be waiting.
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            final CountDownLatch latch = new CountDownLatch(1);
            // The GL thread runs its queue in order, so this runnable's turn means everything
            // queued before it has run.
            Cocos2dxHelper.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    latch.countDown();
                }
            });
            try {
                // A GL thread that does not answer within 5 seconds is passed over, not reported.
                latch.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Idles until the condition holds, for at most ten seconds. */
    public static void await(Callable<Boolean> condition) throws Exception {
        // Wall-clock deadline; each pass idles first, so a condition already true costs a single
        // idle.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; engine calls: " + ShadowEngine.calls);
            }
            // A short pause gives background threads time to finish between passes.
            Thread.sleep(20);
        }
    }

    /** Idles until the engine has had a call starting with prefix, and gives the last one. */
    public static String awaitCall(final String prefix) throws Exception {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !ShadowEngine.calls(prefix).isEmpty();
            }
        });
        List<String> found = ShadowEngine.calls(prefix);
        // With several matching calls, the newest is returned.
        return found.get(found.size() - 1);
    }

    /** The names of the plugins PluginUtils has loaded. */
    @SuppressWarnings("unchecked")
    public static List<String> loadedPlugins() throws Exception {
        // Read by field name, so renaming the field in PluginUtils breaks this.
        Field field = PluginUtils.class.getDeclaredField("loadedPlugins");
        field.setAccessible(true);
        Map<String, InterfacePlugin> plugins = (Map<String, InterfacePlugin>) field.get(PluginUtils.getInstance());
        // Copied while holding the map's own lock.
        synchronized (plugins) {
            return new ArrayList<String>(plugins.keySet());
        }
    }
}
