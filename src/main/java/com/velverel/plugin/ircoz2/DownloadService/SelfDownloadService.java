/*
 * A started service driven by three intent actions. ACTION_DOWNLOAD_UPDATE parses a JSON file
 * list, posts an ongoing notification and starts a SelfDownloadThread. The progress and error
 * actions arrive as start commands and are rebroadcast under the same action names, limited to
 * this package. An error stops the service, and its onDestroy stops the thread and clears the
 * notification.
 */
package com.velverel.plugin.ircoz2.DownloadService;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.tornevio.clashhero.R;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * Downloads the game's own files with a SelfDownloadThread and passes its progress and errors on
 * to the plugin, as broadcasts that stay in the app's package.
 */
public class SelfDownloadService extends Service {
	private static final int NOTIFICATION_ID = 1201;
	private SelfDownloadThread mThread;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent or an unknown action does nothing.
		String action = intent == null ? null : intent.getAction();
		if ("ACTION_DOWNLOAD_UPDATE".equals(action)) {
			startDownload(intent);
		} else if ("ACTION_DOWNLOAD_PROGRESS".equals(action)) {
			Intent progress = new Intent("ACTION_DOWNLOAD_PROGRESS");
			progress.setPackage(getPackageName());
			// Extra names are renamed on the way out: EXTRA_DOWNLOAD_TOTAL becomes total and
			// EXTRA_DOWNLOAD_FINISHED becomes finish, with 0 for a missing one.
			progress.putExtra("total", intent.getIntExtra("EXTRA_DOWNLOAD_TOTAL", 0));
			progress.putExtra("finish", intent.getIntExtra("EXTRA_DOWNLOAD_FINISHED", 0));
			sendBroadcast(progress);
		} else if ("ACTION_DOWNLOAD_ERROR".equals(action)) {
			Intent error = new Intent("ACTION_DOWNLOAD_ERROR");
			error.setPackage(getPackageName());
			error.putExtra("reason", intent.getStringExtra("EXTRA_ERROR_REASON"));
			sendBroadcast(error);
			// The download has ended; a later start command begins a new one.
			stopSelf(startId);
		}
		// Not sticky, so a killed process doesn't bring the service back and no download resumes
		// until a new command arrives.
		return START_NOT_STICKY;
	}

	private void startDownload(Intent intent) {
		List<DownloaderFile> files = new ArrayList<DownloaderFile>();
		try {
			// Each entry is an array of name, URL, md5 and size, e.g. ["data.zip", url, md5,
			// 2048]. A malformed list starts nothing and leaves any running thread alone.
			JSONArray list = new JSONArray(intent.getStringExtra("EXT_DOWNLOAD_FILES"));
			for (int i = 0; i < list.length(); i++) {
				JSONArray each = list.getJSONArray(i);
				files.add(new DownloaderFile(each.getString(0), each.getString(1), each.getString(2), each.getInt(3)));
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
		// Only one thread runs at a time: a new update stops the old thread first.
		if (mThread != null) {
			mThread.stopThread();
		}
		// Posted again on each update under the same id, so it replaces the previous notification.
		showNotification(intent.getParcelableExtra("EXT_PENDING_INTENT"));
		mThread = new SelfDownloadThread(this, files);
		mThread.start();
	}

	private void showNotification(PendingIntent tap) {
		Notification.Builder builder;
		NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Android 8 and later need a channel before posting; creating it again on later
			// updates only updates it.
			manager.createNotificationChannel(new NotificationChannel("Download", "Download", NotificationManager.IMPORTANCE_LOW));
			builder = new Notification.Builder(this, "Download");
		} else {
			builder = new Notification.Builder(this);
		}
		builder.setSmallIcon(R.mipmap.notify_icon)
				.setContentTitle(getString(R.string.app_name))
				.setContentIntent(tap)
				.setOngoing(true);
		// Ongoing, so the user can't swipe it away; onDestroy cancels it by the same id.
		manager.notify(NOTIFICATION_ID, builder.build());
	}

	@Override
	public void onDestroy() {
		// Covers both the error path's stopSelf and the system destroying the service.
		if (mThread != null) {
			mThread.stopThread();
			mThread = null;
		}
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Start-only service: binding gives no binder.
		return null;
	}
}
