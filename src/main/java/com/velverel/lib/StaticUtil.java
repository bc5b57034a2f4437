/*
 * Supplies a stable device identifier, runtime-permission requests with callbacks, and small
 * private-file read and write helpers. getDeviceId returns a UUID cached in device_uuid.xml if one
 * exists. Otherwise it returns ANDROID_ID, and falls back to getUUID only when that value is
 * unusable. getUUID keeps its id in those preferences and mirrors it to a hidden file in the
 * public Downloads folder, which it reads back when the preferences are empty. requestPermission
 * stores a callback keyed by request code, and onRequestPermissionsResult, which the host activity
 * must forward to, looks that callback up and calls it.
 */
package com.velverel.lib;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.UUID;

public class StaticUtil {

	public interface ZbPermissionCallback {

		void permissionSuccess(int requestCode);

		void permissionFail(int requestCode);
	}

	/**
	 * Keys are request codes turned into strings, holding one callback per code.
	 */
	private static HashMap<String, ZbPermissionCallback> callbackMap = new HashMap<>();

	public static final int READ_PHONE_STATE_CODE = 10;
	public static final int WRITE_EXTERNAL_STORAGE_CODE = 20;

    @SuppressLint("HardwareIds")
	public static String getDeviceId(final Context context) {
        try {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if(ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                    TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                    if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.P)) {
                        tm.getImei();
                    } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        try {
                            tm.getDeviceId();
                        } catch (Exception ex) {

                        }

                    }
                }
            } else {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                tm.getDeviceId();

            }
			// A cached UUID takes priority. An ANDROID_ID is never stored here, so it is read
			// again on every call until getUUID has cached something.
			SharedPreferences pref = context.getSharedPreferences("device_uuid.xml", Context.MODE_PRIVATE);
			String uuid = pref.getString("uuid", null);
			if (uuid != null) {
				return uuid;
			}
			String androidID = Settings.Secure.getString(context.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
			// Missing values, "unknown", and one fixed value are all treated as unusable and sent
			// to getUUID.
			if (androidID == null || androidID.equals("") || androidID.equals("unknown") || "9774d56d682e549c".equals(androidID)) {
				androidID = getUUID(context);
			}

			return androidID;
        } catch (Exception e) {
            // Any exception in the steps above, including the telephony calls, makes the result
            // null rather than an id.
            return null;
        }
    }

	/**
	 * Both fields are static state shared with storeDeviceId, which reads deviceId and sets
	 * storedInFile, so it relies on getUUID having set them first.
	 */
	private static boolean storedInFile = false;
	private static String deviceId = null;

	public static String getUUID(Context context) {
		SharedPreferences pref = context.getSharedPreferences("device_uuid.xml", Context.MODE_PRIVATE);
		deviceId = pref.getString("uuid", null);
		storedInFile = pref.getBoolean("uuid_ext", false);
		String state = Environment.getExternalStorageState();
		if (deviceId == null) {
			if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
				File externalStoragePublicDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
				File sdnote = new File(externalStoragePublicDir, ".com.velverel.externals");
				if (sdnote.exists() && sdnote.isFile()) {
					if (sdnote.canRead()) {
						try {
							FileInputStream in = new FileInputStream(sdnote);
							byte[] bytes = new byte[128];
							int nk = in.read(bytes);
							// Up to 128 bytes are read, and more than 14 are required to accept
							// the file. A generated id of "UU" plus a 36-character UUID gives 38
							// bytes and passes.
							if (nk > 14) {
								deviceId = new String(bytes, 0, nk, "UTF-8");
								storedInFile = true;
							}
							in.close();
						} catch (Exception e) {
							Log.e("BdCoz2Activity", "exception1:" + e.toString());
							deviceId = null;
						}
					}
				}
			}
			if (deviceId == null) {
				deviceId = "UU" + UUID.randomUUID().toString();
			}
			// The preferences are written only when no id was cached, and uuid_ext records whether
			// the id came from the file.
			SharedPreferences.Editor ed = pref.edit();
			ed.putString("uuid", deviceId);
			ed.putBoolean("uuid_ext", storedInFile);
			ed.commit();
		}
		// The id is copied to the file only while storage is mounted writable and no copy is
		// recorded. If the copy is skipped, for example because permission is missing, it is tried
		// again on a later call.
		if (!storedInFile && deviceId != null && Environment.MEDIA_MOUNTED.equals(state)) {
			File externalStoragePublicDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
			if (externalStoragePublicDir.mkdirs() || externalStoragePublicDir.isDirectory()) {
				File file = new File(externalStoragePublicDir, ".com.velverel.externals");
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					int hasPermission = ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
					if (hasPermission == PackageManager.PERMISSION_GRANTED) {
						storeDeviceId(file, pref);
						Log.e("BdCoz2Activity", "permission Success");
					}
				} else {
					storeDeviceId(file, pref);
					Log.e("BdCoz2Activity", "permission Success");
				}
			}
		}
		return deviceId;
	}

	/**
	 * On success, storedInFile stays true for the rest of the process, and uuid_ext is saved so
	 * later runs skip the copy.
	 */
	private static void storeDeviceId(File sdnote, SharedPreferences pref) {
		try (FileOutputStream out = new FileOutputStream(sdnote)) {
			out.write(deviceId.getBytes());
			out.close();
			storedInFile = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (storedInFile) {
			SharedPreferences.Editor ed = pref.edit();
			ed.putBoolean("uuid_ext", true);
			ed.commit();
		}
	}

	public static void requestPermission(final Activity activity, String[] permissions, int requestCode, ZbPermissionCallback callback) {
		// A new callback replaces any earlier one for the same code; a null callback keeps the old
		// one.
		if (callback != null && callback != callbackMap.get(String.valueOf(requestCode))) {
			callbackMap.put(String.valueOf(requestCode), callback);
		}
		ActivityCompat.requestPermissions(activity, permissions, requestCode);
		Log.e("BdCoz2Activity", "requestPermission");
	}

	public static void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
		ZbPermissionCallback callback = callbackMap.get(String.valueOf(requestCode));
		// Only the first grant result is checked. If two permissions were asked and just the
		// second was denied, permissionSuccess is still called.
		if (grantResults != null && grantResults.length >= 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
			if (callback != null) callback.permissionSuccess(requestCode);
		}else {
			if (callback != null) callback.permissionFail(requestCode);
		}
	}

	public static void writeFileData(final Context context, String fileName, String message) {
		// MODE_PRIVATE replaces any existing content, and the text is encoded with the platform
		// default charset.
		try (FileOutputStream fos = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
			fos.write(message.getBytes());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static String readFileData(final Context context, String fileName) {
		String res = "";
		try {
			FileInputStream fis = context.openFileInput(fileName);
			// available() is taken as the file length. A missing file logs an exception and
			// returns the initial empty result.
			int length = fis.available();
			byte[] buffer = new byte[length];
			fis.read(buffer);
			res = new String(buffer);

			fis.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}
}
