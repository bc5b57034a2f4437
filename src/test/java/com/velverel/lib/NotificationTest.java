/*
 * Tests the local notification queue kept in the local_notification.xml preferences, plus the push
 * message path. Each post stores an entry n<i> and the count under n; an entry's text is the
 * firing time in milliseconds, a tab and the message. Entries are kept latest first, so the last
 * entry is the earliest. Only that earliest entry is armed, as one RTC_WAKEUP alarm to
 * LocalNotificationReceiver, which posts it, drops it and arms the next. Push broadcasts with the
 * c2dm RECEIVE action post a single notification whose tap opens the named or default class.
 */
package com.velverel.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;

import com.velverel.GameTest;
import com.velverel.game.Coz2Activity;
import com.velverel.game.MiddleActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;

public class NotificationTest extends GameTest {

    private SharedPreferences queue() {
        return activity.getSharedPreferences("local_notification.xml", Context.MODE_PRIVATE);
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
    }

    private NotificationManager notifications() {
        return (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Asserts that exactly one RTC_WAKEUP alarm is scheduled and returns the intent its
     * PendingIntent would deliver.
     */
    private Intent armed() {
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms().getScheduledAlarms();
        assertEquals(1, scheduled.size());
        assertEquals(AlarmManager.RTC_WAKEUP, scheduled.get(0).getType());
        return shadowOf(scheduled.get(0).operation).getSavedIntent();
    }

    /**
     * Class name of the activity that tapping a notification would start.
     */
    private static String target(Notification n) {
        return shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName();
    }

    /** Robolectric's clock starts near zero; the queue's entries hold real times. */
    @Before
    public void setClock() {
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
    }

    /**
     * Firing time of entry n<index>, parsed from the text before the first tab; an absent entry
     * gives an empty string, and parsing it throws.
     */
    private long when(int index) {
        return Long.parseLong(queue().getString("n" + index, "").split("\t")[0]);
    }

    @Test
    public void queueArmsTheEarliestAndTheReceiverPostsThenArmsTheNext() throws Exception {
        // Delays are in seconds: a at 100, b at 50, c at 200. After each post the single armed
        // alarm belongs to the earliest entry, so b replaces a.
        VelverelActivity.postNotification(100, "a");
        assertEquals("a", armed().getStringExtra("content"));
        VelverelActivity.postNotification(50, "b");
        VelverelActivity.postNotification(200, "c");
        Intent fire = armed();
        assertEquals("b", fire.getStringExtra("content"));
        assertEquals("lib.action.notify", fire.getAction());
        assertEquals(LocalNotificationReceiver.class.getName(), fire.getComponent().getClassName());
        // The sorted entries are n0 c, n1 a and n2 b. Since a fires 50 s after b, their times
        // differ by 50000 ms, and the alarm triggers at b's stored time.
        assertEquals(3, queue().getInt("n", 0));
        assertTrue(queue().getString("n0", "").endsWith("\tc"));
        assertTrue(queue().getString("n2", "").endsWith("\tb"));
        long whenA = when(1);
        assertEquals(50000, whenA - when(2));
        assertEquals(when(2), alarms().getScheduledAlarms().get(0).getTriggerAtMs());

        // Fires the alarm by hand. The receiver posts b titled Game and opening Coz2Activity, cuts
        // the count to 2 and arms a with num 1 at a's stored time.
        alarms().getScheduledAlarms().get(0).operation.send();
        idle();
        Notification posted = shadowOf(notifications()).getNotification(0);
        assertEquals("Game", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("b", posted.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(Coz2Activity.class.getName(), target(posted));
        assertEquals(2, queue().getInt("n", 0));
        Intent next = armed();
        assertEquals("a", next.getStringExtra("content"));
        assertEquals(1, next.getIntExtra("num", 0));
        assertEquals(whenA, alarms().getScheduledAlarms().get(0).getTriggerAtMs());

        // The armed intent, rebroadcast with MiddleActivity as its class extra, posts nothing and
        // leaves both entries queued.
        activity.sendBroadcast(new Intent(next).putExtra("class", MiddleActivity.class.getName()));
        idle();
        assertNull(shadowOf(notifications()).getNotification(1));
        assertEquals(2, queue().getInt("n", 0));

        // Clearing removes the alarm, every posted notification, the count and the entries.
        VelverelActivity.clearLocalNotification();
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        assertEquals(0, shadowOf(notifications()).size());
        assertTrue(queue().getAll().keySet().toString(), !queue().contains("n") && !queue().contains("n0"));
    }

    @Test
    public void aDelayOfMonthsIsScheduledInTheFuture() {
        // A 30-day delay of 2592000 s sorts before a 1 s delay, and the two stored times differ by
        // 2591999000 ms. That value is larger than the int range, so the delay must be carried as
        // a long.
        VelverelActivity.postNotification(1, "soon");
        VelverelActivity.postNotification(30 * 24 * 3600, "later");
        assertTrue(queue().getString("n0", "").endsWith("\tlater"));
        assertEquals(30L * 24 * 3600 * 1000 - 1000, when(0) - when(1));
    }

    /**
     * Delivers the intent as a push message and returns notification 0, or null if nothing was
     * posted.
     */
    private Notification push(Intent message) {
        activity.sendBroadcast(message.setAction("com.google.android.c2dm.intent.RECEIVE"));
        idle();
        return shadowOf(notifications()).getNotification(0);
    }

    @Test
    public void pushMessageShowsOneNotificationThatOpensItsClass() {
        // With a title, both title and text are shown, the tap opens Coz2Activity, and the
        // notification's channel exists.
        Notification shown = push(new Intent().putExtra("message", "Come back").putExtra("title", "News"));
        assertEquals("News", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Come back", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(Coz2Activity.class.getName(), target(shown));
        assertNotNull(notifications().getNotificationChannel(shown.getChannelId()));

        // Without a title it falls back to Game, and the class extra picks the target. Only one
        // notification is held after two pushes.
        shown = push(new Intent().putExtra("message", "Open").putExtra("class", MiddleActivity.class.getName()));
        assertEquals("Game", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(MiddleActivity.class.getName(), target(shown));
        assertEquals(1, shadowOf(notifications()).size());

        // After clearing, a class that cannot be found and a deleted_messages type each post
        // nothing.
        notifications().cancelAll();
        assertNull(push(new Intent().putExtra("message", "x").putExtra("class", "com.velverel.game.Nothing")));
        assertNull(push(new Intent().putExtra("message", "x").putExtra("message_type", "deleted_messages")));
    }
}
