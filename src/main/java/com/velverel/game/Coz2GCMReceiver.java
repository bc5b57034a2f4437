/*
 * Turns a received GCM data message into a status-bar notification. The receiver reads the message
 * and title extras and falls back to the application label for a missing title. It resolves the
 * activity to open from an optional class extra, defaulting to Coz2Activity. Below Honeycomb it
 * fills raw Notification fields; otherwise it uses Notification.Builder, adding a channel from API
 * 26 and a big-text style from Jelly Bean. The result is posted under a fixed id.
 */
package com.velverel.game;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;

import com.tornevio.clashhero.R;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.lang.reflect.Method;

public class Coz2GCMReceiver extends BroadcastReceiver {
    @Override
    @SuppressLint("NewApi")
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
        String messageType = gcm.getMessageType(intent);
        // Only intents with extras whose type is the plain message type produce a notification;
        // other message types are ignored.
        if (!extras.isEmpty()) {
            String msg = intent.getStringExtra("message");
            String title = intent.getStringExtra("title");
            if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                NotificationManager mNotificationManager = (NotificationManager)
                        context.getSystemService(Context.NOTIFICATION_SERVICE);
                String className = "com.velverel.game.Coz2Activity";
                try {
                    PackageManager pm = context.getPackageManager();
                    ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), 0);
                    // The title falls back to the app label only when the message has none; a
                    // failed lookup leaves it null.
                    if (title == null) title = (String) pm.getApplicationLabel(ai);
                } catch (PackageManager.NameNotFoundException e) {
                }

                if (intent.hasExtra("class")) {
                    // The class extra lets the message choose which activity the notification
                    // opens.
                    className = intent.getStringExtra("class");
                }
                Class<?> c = null;
                try {
                    c = Class.forName(className);
                } catch (ClassNotFoundException e) {
                    // An unknown class name ends handling with no notification posted.
                    return;
                }
                Intent notificationIntent = new Intent(context, c);
                // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so each
                // message updates the existing one in place instead of creating another.
                PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                Notification notification = null;
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                    notification = new Notification();
                    notification.tickerText = msg;
                    notification.icon = R.mipmap.notify_icon;
                    notification.defaults = Notification.DEFAULT_SOUND;
                    try {
                        Class<?> aClass = notification.getClass();
                        // Calling setLatestEventInfo reflectively avoids a compile-time dependency
                        // on the method; any failure is swallowed and the notification is posted
                        // without title or text.
                        Method m = aClass.getDeclaredMethod("setLatestEventInfo", new Class[]{Context.class, CharSequence.class, CharSequence.class, PendingIntent.class});
                        m.invoke(notification, context, title, msg, contentIntent);
                    } catch (Exception err) {
                    }
                } else {
                    Notification.Builder builder;
                    // From API 26 a notification shows only through an existing channel.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // Creating an existing channel id again does not make a second channel, so
                        // this runs on every message.
                        mNotificationManager.createNotificationChannel(new NotificationChannel("Push", "Push Notification", NotificationManager.IMPORTANCE_DEFAULT));
                        builder = new Notification.Builder(context, "Push");
                    } else {
                        builder = new Notification.Builder(context);
                    }
                    builder.setContentIntent(contentIntent);
                    Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.mipmap.icon);
                    builder.setLargeIcon(bitmap);
                    builder.setSmallIcon(R.mipmap.notify_icon);
                    builder.setTicker(msg);
                    builder.setDefaults(Notification.DEFAULT_SOUND);
                    builder.setContentTitle(title);
                    builder.setContentText(msg);
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        // Below Jelly Bean, build is not available, so the older getNotification
                        // is used and the big-text style is skipped.
                        notification = builder.getNotification();
                    } else {
                        builder.setStyle(new Notification.BigTextStyle().bigText(msg));
                        notification = builder.build();
                    }
                }
                // The fixed id 0 makes each new message replace the previous notification rather
                // than stack beside it.
                mNotificationManager.notify(0, notification);
            }
        }
    }
}
