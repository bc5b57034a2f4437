package com.velverel.plugin.helper;

import android.util.Log;

/**
 * The plugins' log, written to android.util.Log under one tag.
 */
public class MoYuLog {
	/**
	 * All plugin messages share this tag, so one logcat filter shows them.
	 */
	private static final String TAG = "MoYuLog";

	public static void i(String msg) {
		Log.i(TAG, msg);
	}

	public static void e(String msg, Throwable tr) {
		Log.e(TAG, msg, tr);
	}
}
