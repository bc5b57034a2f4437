/*
 * Posts a local notification when an alarm broadcast arrives, then arms the alarm for the next
 * queued one. onReceive acts only when the intent's "class" extra matches "localClass" in
 * local_notification.xml. The notification opens that class as an activity when tapped. The
 * receiver then pops one entry from a queue kept in the same preferences and sets an RTC_WAKEUP
 * alarm that sends the next entry back to this receiver. The queue is a count under "n" plus keys
 * "n0" to "n(count-1)". Each entry holds a timestamp and a text separated by a tab.
 */
package com.velverel.lib;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.tornevio.clashhero.R;

import java.lang.reflect.Method;

public class LocalNotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String title;
        String cls = intent.getStringExtra("class");
        SharedPreferences pref = context.getSharedPreferences("local_notification.xml", Context.MODE_PRIVATE);
        String localClass = pref.getString("localClass", "");
        // A broadcast whose class extra does not match the stored localClass is dropped before
        // anything is posted or dequeued, so changing that preference silences alarms already set.
        if (!localClass.equals(cls)) {
            return;
        }

        title = intent.getStringExtra("title");
        if (title == null) title = "";
        // The num extra is the notification id, so a repeated id replaces the shown notification;
        // each chained alarm uses code+1.
        int code = intent.getIntExtra("num", 0);
        NotificationManager mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        try {
            // when is applied only on the pre-Honeycomb path; the builder path stamps the current
            // time instead.
            long when = intent.getLongExtra("when", System.currentTimeMillis());
            String desc = intent.getStringExtra("content");

            // If cls is missing or names no class, this throws and no notification is posted, but
            // the queue step below still runs.
            Intent notificationIntent = new Intent(context, Class.forName(cls));
            notificationIntent.putExtra("Notification", true);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The channel id must match the one passed to the builder below, and the platform
                // allows creating an existing channel again on every receive.
                NotificationChannel channel = new NotificationChannel("LocalDevice", "Local Notification", NotificationManager.IMPORTANCE_DEFAULT);
                mNM.createNotificationChannel(channel);
            }

            // Request code 0 with FLAG_UPDATE_CURRENT means every notification shares one
            // PendingIntent whose extras are refreshed each time.
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

            Notification n;

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                n = new Notification();
                n.tickerText = desc;
                n.icon = R.mipmap.icon;
                n.when = when;
                n.defaults = Notification.DEFAULT_SOUND;
                try {
                    // The method is looked up by reflection so the class compiles without it; any
                    // failure is ignored, leaving a notification with only ticker, icon and sound.
                    Method deprecatedMethod = n.getClass().getDeclaredMethod("setLatestEventInfo", Context.class, CharSequence.class, CharSequence.class, PendingIntent.class);
                    deprecatedMethod.invoke(n, context, title, desc, contentIntent);
                } catch (Exception e) {}
            } else {
                NotificationCompat.Builder localBuilder;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    localBuilder = new NotificationCompat.Builder(context, "LocalDevice");
                } else {
                    localBuilder = new NotificationCompat.Builder(context);
                }
                localBuilder.setContentIntent(contentIntent);
                Bitmap bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.icon);
                localBuilder.setLargeIcon(bm);
                localBuilder.setSmallIcon(R.mipmap.icon);
                localBuilder.setTicker(desc);
                localBuilder.setWhen(System.currentTimeMillis());
                localBuilder.setDefaults(Notification.DEFAULT_SOUND);
                localBuilder.setContentTitle(title);
                localBuilder.setContentText(desc);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    // getNotification is the builder's only finishing call below Jelly Bean;
                    // build() is used from there on.
                    n = localBuilder.getNotification();
                } else {
                    n = localBuilder.build();
                }
            }

            mNM.notify(code, n);

        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // A count of zero or less means nothing is queued, and the receiver stops here.
            int n = pref.getInt("n", 0);
            if (n <= 0) return;
            SharedPreferences.Editor ed = pref.edit();
            // The entry at the top index is removed and the count lowered before the next one is
            // read, so entries are consumed from the highest index down. For example, a count of 3
            // removes "n2", stores 2, and then schedules "n1".
            ed.remove("n" + (n-1));
            ed.putInt("n", n-1);
            ed.commit();
            n--;
            if (n <= 0) return;
            String value = pref.getString("n"+(n-1), null);
            // Once the count reaches zero, or the entry is missing or shorter than 10 characters,
            // the chain ends without a further alarm.
            if (value == null || value.length() < 10) return;

            String[] objs = value.split("\t");
            // A malformed timestamp, or an entry without a tab, throws here and is caught below,
            // which also ends the chain.
            long timestamp = Long.parseLong(objs[0]);

            AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            Intent intent2 = new Intent(context, LocalNotificationReceiver.class);
            intent2.setAction("lib.action.notify");
            intent2.putExtra("content", objs[1]);
            // Title and class are carried forward from this intent, so every chained notification
            // keeps the first alarm's title.
            intent2.putExtra("title", title);
            intent2.putExtra("when", timestamp);
            intent2.putExtra("icon", R.mipmap.icon);
            intent2.putExtra("class", cls);
            intent2.putExtra("num", code+1);
            PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, intent2, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            // The same intent and request code identify one PendingIntent, so cancelling first and
            // then setting leaves a single pending alarm.
            alarmMgr.cancel(alarmIntent);
            alarmMgr.set(AlarmManager.RTC_WAKEUP, timestamp, alarmIntent);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
