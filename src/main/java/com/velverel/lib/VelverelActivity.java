/*
 * Hosts the Cocos2d-x game and bridges it to Android services. Its static methods, such as
 * openURL, postNotification, showAlertJson and getDeviceInfo, work through the single instance
 * kept in me, and the native methods sendEvent and alertCallback carry events back to the engine.
 * onCreate builds a shared JSON of device and locale facts, adds the device id, starts a
 * background advertising-id lookup and then hands the activity to PluginUtils. Each lifecycle
 * callback and activity result is passed on to PluginUtils. Local notifications are stored as a
 * time-sorted list in shared preferences, and a single alarm is armed for the earliest one.
 */
package com.velverel.lib;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;

import com.tornevio.clashhero.R;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.velverel.plugin.InterfacePlugin;
import com.velverel.plugin.PluginUtils;
import com.velverel.plugin.helper.MoYuLog;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Locale;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VelverelActivity extends Cocos2dxActivity implements DialogInterface.OnClickListener {

    /**
     * The instance every static method acts on. onCreate sets it only when it is empty, and
     * onDestroy clears it. postNotification, clearLocalNotification, showWebView and showAlertJson
     * return without acting while it is null.
     */
    private static VelverelActivity me = null;
    /**
     * These three values are filled by readChannelInfo from channel.txt. onCreate copies them into
     * mDeviceInfo, so they appear there only if they are set before onCreate runs.
     */
    private static int mLoginCode = 0;
    private static int mScriptVersion = 0;
    private static String mObbCheck = null;
    private static String mDeviceId = null;
    private static int deleteNum = 0;
    private static int notifyNum = 0;
    /**
     * The device description returned as text by getDeviceInfo. It is written by onCreate, by
     * getDeviceInfoMethod and by the advertising-id thread.
     */
    private static JSONObject mDeviceInfo = new JSONObject();

    public static native void sendEvent(int event, int num, String module);

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the first instance is kept. A later instance leaves me pointing at the earlier
        // activity until onDestroy clears it.
        if(me == null){
            me = this;
        }
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        String country = Locale.getDefault().getCountry();
        String language = Locale.getDefault().getLanguage();
        PackageManager pm = this.getApplicationContext().getPackageManager();
        ApplicationInfo ai = this.getApplicationInfo();
        try {
            mDeviceInfo.put("platform", "android");
            mDeviceInfo.put("country",country);
            // Language is combined with the country, so en and US give en_US.
            mDeviceInfo.put("language",language + "_" + country);
            mDeviceInfo.put("model", android.os.Build.MODEL);
            mDeviceInfo.put("version", android.os.Build.VERSION.SDK_INT);
            mDeviceInfo.put("name", pm.getApplicationLabel(ai).toString());
            mDeviceInfo.put("channel", this.getPackageName());
            mDeviceInfo.put("loginType", mLoginCode);  //device loginType
            mDeviceInfo.put("scriptVersion", mScriptVersion);  //device scriptVersion
            // obbCheck is added only when channel.txt supplied a value for it.
            if(mObbCheck != null){
                mDeviceInfo.put("obbCheck", mObbCheck);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The advertising id arrives on a background thread, so getDeviceInfo may return JSON
        // without adId until that lookup finishes.
        getAdId();

        String deviceUnique = StaticUtil.getDeviceId(this);
        getDeviceInfoMethod(deviceUnique, country);

        // Plugins are set up last, once the device info is complete apart from adId.
        PluginUtils.getInstance().onCreate(this, Cocos2dxGLSurfaceView.getInstance(), savedInstanceState);
    }

    public void readChannelInfo(){
        // Each line has the form key:value; for example, loginType:2 sets mLoginCode to 2. Unknown
        // keys are ignored.
        try (InputStream file = getResources().getAssets().open("channel.txt")) {
            InputStreamReader inputStreamReader = new InputStreamReader(file);
            BufferedReader bufReader = new BufferedReader(inputStreamReader);
            String line = "";
            while( (line = bufReader.readLine()) != null ){
                Log.e("channel", line);
                // A matching key with no colon gives a one-element array, so reading ary[1]
                // throws. That exception, like one from a non-numeric number, stops reading the
                // remaining lines but keeps the values already set.
                String[] ary = line.split(":");
                if("loginType".equals(ary[0])){
                    mLoginCode = Integer.parseInt(ary[1]);
                    Log.e("channel", ary[0] + " " + Integer.parseInt(ary[1]));
                }
                if("scriptVersion".equals(ary[0])){
                    mScriptVersion = Integer.parseInt(ary[1]);
                    Log.e("channel", ary[0] + " " + Integer.parseInt(ary[1]));
                }
                if("obbCheck".equals(ary[0])){
                    mObbCheck = ary[1];
                    Log.e("channel", ary[0] + " " + ary[1]);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void getAdId(){

        new Thread(new Runnable() {
            public void run() {
                try {
                    // This Play services call blocks, so it runs off the UI thread. Any failure
                    // only means adId is never added.
                    AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(me);
                    String adId = adInfo.getId();
                    mDeviceInfo.put("adId", adId);
                } catch (Exception e) {

                    e.printStackTrace();

                }
            }
        }).start();

    }

    private void getDeviceInfoMethod(String deviceUnique, String country){
        // Falls back to StaticUtil.getUUID when StaticUtil.getDeviceId gave null, so deviceId is
        // filled from one of the two.
        mDeviceId = deviceUnique;
        if (mDeviceId == null) {
            mDeviceId = StaticUtil.getUUID(this);
        }
        Log.e("VelverelActivity", "onCreate");
        try {
            mDeviceInfo.put("deviceId", mDeviceId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.e("mDeviceInfo", mDeviceInfo.toString());
    }
    public static String getDeviceId_2() {
        return mDeviceId;
    }
    public static String getDeviceInfo() {
        return mDeviceInfo.toString();
    }
    @Override
    protected void onDestroy() {
        // me is cleared before plugins hear Destroy, so the static helpers stop acting on this
        // activity from then on.
        me = null;
        super.onDestroy();
        PluginUtils.getInstance().onLifeCycle(InterfacePlugin.ActivityLifeCycle.Destroy, null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each lifecycle callback runs the framework step first and then tells PluginUtils.
        // onSaveInstanceState also passes its bundle, so plugins can write state into it.
        PluginUtils.getInstance().onLifeCycle(InterfacePlugin.ActivityLifeCycle.Resume, null);
    }

    @Override
    protected void onPause() {
        super.onPause();
        PluginUtils.getInstance().onLifeCycle(InterfacePlugin.ActivityLifeCycle.Pause, null);
    }

    @Override
    protected void onStop() {
        super.onStop();
        PluginUtils.getInstance().onLifeCycle(InterfacePlugin.ActivityLifeCycle.Stop, null);
    }

    @Override
    protected void onStart() {
        super.onStart();
        PluginUtils.getInstance().onLifeCycle(InterfacePlugin.ActivityLifeCycle.Start, null);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        PluginUtils.getInstance().onLifeCycle(InterfacePlugin.ActivityLifeCycle.Save, outState);
    }

    @Override
    public Cocos2dxGLSurfaceView onCreateView() {
        // Cocos2d-x renders into the view returned here.
        return new LuaGLSurfaceView(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Plugins get the result first; the framework sees it only when no plugin claims it.
        final boolean ret = PluginUtils.getInstance().onActivityResult(requestCode, resultCode, data);
        if(!ret) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    public static native void alertCallback(int index);

    public static void openURL(String url){
        // The value notification is ignored and opens nothing.
        if (url.equals("notification")) return;
        PackageManager packageManager = me.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (url.contains("https://www.facebook.com/profile.php?id=")) {
            String[] urlKV = url.split("=");
            Uri uri = Uri.parse("fb://page/" + urlKV[1]);
            intent.setData(uri);
            // Checks whether any installed activity handles the fb link before trying to open it.
            List<ResolveInfo> list = packageManager.queryIntentActivities(intent,PackageManager.MATCH_DEFAULT_ONLY);
            if(list.size() == 0 ){   // no app handles fb:// links, fall back to the web URL
                intent.setData(Uri.parse(url));
            }
        }else {
            intent.setData(Uri.parse(url));
        }
        try {
            // Failures to start, such as no app being able to view the URI, are swallowed
            // silently.
            me.startActivity(intent);
        }catch (Exception e){

        }
    }

    public static void pasteBoardString(final  String string) {
        // The clipboard is written on the UI thread, whatever thread calls this method.
        me.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                    //API 11
                    ClipData clip = ClipData.newPlainText("label", string);
                    ClipboardManager clipboard = (ClipboardManager) me.getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboard.setPrimaryClip(clip);
                } else {
                    //API 10及以下
                    android.text.ClipboardManager clipboard = (android.text.ClipboardManager) me.getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboard.setText(string);
                }
            }
        });
    }

    public static void sendEmail(String extra, String subject, String body) {
        // The subject and body are encoded into the mailto URI. They are also passed as extras for
        // mail apps that read those instead.
        String uriEmail = "mailto:" + extra + "?subject=" + Uri.encode(subject) + "&body=" + Uri.encode(body);
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse(uriEmail));
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{extra});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, body);
        try {
            // A chooser lets the user pick the mail app. If none can be started, the failure is
            // logged and not thrown.
            me.startActivity(Intent.createChooser(emailIntent, me.getResources().getString(R.string.selectEmail)));
        }catch (Exception e){
            MoYuLog.e("not found email", e);
        }
    }

    public static void postNotification(final int delay, final String content){
        if (me == null) return;
        // Storage layout: key n holds the count, and keys n0 to n(count-1) hold entries of the
        // form time-in-ms, tab, text, sorted newest first.
        SharedPreferences settings = me.getSharedPreferences("local_notification.xml", Activity.MODE_PRIVATE);
        int count = settings.getInt("n", 0);
        long when = System.currentTimeMillis();
        // Delay is in seconds, multiplied as a long so long delays do not overflow.
        when += delay * 1000L;

        // entries are kept sorted by descending time; find the insert position
        boolean skipSaveAction = false;
        int insertIndex = count;
        // insertIndex becomes the first entry older than the new time. For example, with stored
        // times 300 and 200, a new time of 250 stops at i=1. A new time of 100 never stops, so
        // insertIndex stays at the count, 2.
        for (int i=0; i<count; i++) {
            String str = settings.getString("n" + i, null);
            // A missing entry, or one shorter than ten characters, ends the whole call without
            // saving or scheduling anything.
            if (str == null || str.length() < 10) {
                skipSaveAction = true;
                break;
            }
            String[] strs = str.split("\t");
            long oldWhen = Long.parseLong(strs[0]);
            if (oldWhen < when) {
                insertIndex = i;
                break;
            }
        }
        if (skipSaveAction) return;

        SharedPreferences.Editor editor = settings.edit();
        // Entries from insertIndex upward move one slot higher. Reads come from the stored
        // settings, not the editor, so each moved value is the one held before this call.
        for (int i=count; i>insertIndex; i--) {
            String str = settings.getString("n" + (i-1), null);
            editor.putString("n" + i, str);
        }
        editor.putString("n" + insertIndex, when + "\t" + content);
        editor.putInt("n", count+1);
        // localClass records which activity class wrote the list.
        editor.putString("localClass", me.getClass().getName());
        editor.commit();

        // The alarm is armed only when the new entry is the earliest, which places it at the end
        // of the descending list.
        if (insertIndex == count) {
            AlarmManager am = (AlarmManager)me.getSystemService(ALARM_SERVICE);
            Intent infoIntent = new Intent(me, LocalNotificationReceiver.class);
            infoIntent.setAction("lib.action.notify");
            infoIntent.putExtra("content", content);
            infoIntent.putExtra("when", when);
            infoIntent.putExtra("class", me.getClass().getName());
            infoIntent.putExtra("num", 0);

            ApplicationInfo ai = null;
            // Title and icon come from the app's own label and icon. If that lookup fails, the
            // intent is sent without them.
            try {
                PackageManager pm = me.getApplicationContext().getPackageManager();
                ai = pm.getApplicationInfo( me.getPackageName(), 0);
                String title = (String)pm.getApplicationLabel(ai);
                infoIntent.putExtra("title", title);
                infoIntent.putExtra("icon", ai.icon);
            } catch (final PackageManager.NameNotFoundException e) {

            }

            // Request code 0 with the same action and receiver yields the same PendingIntent each
            // time, because extras are not part of the match. cancel followed by set therefore
            // replaces any earlier alarm with this one.
            PendingIntent updateIntent = PendingIntent.getBroadcast(me, 0, infoIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            am.cancel(updateIntent);
            am.set(AlarmManager.RTC_WAKEUP, when, updateIntent);
        }
    }

    public static void clearLocalNotification(){
        if (me == null) return;
        AlarmManager am = (AlarmManager)me.getSystemService(ALARM_SERVICE);
        Intent infoIntent = new Intent(me, LocalNotificationReceiver.class);
        infoIntent.setAction("lib.action.notify");

        // This builds the same PendingIntent as postNotification, so it cancels the pending alarm
        // even without the extras.
        PendingIntent updateIntent = PendingIntent.getBroadcast(me, 0, infoIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        am.cancel(updateIntent);
        NotificationManager notificationManager = (NotificationManager)me.getSystemService(NOTIFICATION_SERVICE);
        // Shown notifications are also removed, not only the scheduled one.
        notificationManager.cancelAll();
        SharedPreferences settings = me.getSharedPreferences("local_notification.xml", Activity.MODE_PRIVATE);
        int count = settings.getInt("n", 0);
        SharedPreferences.Editor editor = settings.edit();
        // Removes every stored entry and then the count, leaving an empty list for the next
        // postNotification.
        for (int i=0; i<count; i++) {
            editor.remove("n"+i);
        }
        editor.remove("n");
        editor.commit();
    }

    // 0: no network, 1: mobile, 2: wifi, 3: other
    public static int checkNetworkState() {
        int state = 0;
        ConnectivityManager myConnectivityManager = (ConnectivityManager) me.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = myConnectivityManager.getActiveNetworkInfo();
        // A null active network counts as no network.
        if (info != null){
            switch (info.getType()) {
                case ConnectivityManager.TYPE_MOBILE:
                    state = 1;
                    break;
                case ConnectivityManager.TYPE_WIFI:
                    state = 2;
                    break;
                default:
                    state = 3;
                    break;
            }
        }else {
            state = 0;
        }
        return state;
    }

    public static void showAlert(String title, String text, int cancelIndex, String cancel, int sureIndex, String sure){
        new CSAlertView(me, title, text, cancelIndex, cancel, sureIndex, sure);
    }

    public static void showWebView(final String title, final String url, final String closeUrl) {
        if (me == null) {
            return;
        }
        // The web view is built and shown on the UI thread.
        me.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CSWebView customView = new CSWebView(me, title, url, closeUrl);
                customView.show();
            }
        });
    }

    public static void showAlertJson(String json){
        if (me == null) return;
        try {
            // Expects title, a buttons array with at least one label, and either a list of item
            // strings or a msg. A missing field throws and no dialog is shown. For example,
            // {"title":"T","msg":"M","buttons":["OK","Cancel"]} gives the positive button OK and
            // the negative button Cancel; any labels after the third are ignored.
            JSONObject jo = new JSONObject(json);
            String title = jo.getString("title");
            JSONArray buttons = jo.getJSONArray("buttons");
            final AlertDialog.Builder builder = new AlertDialog.Builder(me);
            builder.setTitle(title);
            if (jo.has("list")) {
                JSONArray lists = jo.getJSONArray("list");
                String[] item = new String[lists.length()];
                for (int i=0; i<item.length; i++) {
                    item[i] = lists.getString(i);
                }
                // Taps on items and on buttons both go to this activity's onClick.
                builder.setItems(item, me);
            } else {
                builder.setMessage(jo.getString("msg"));
            }
            builder.setPositiveButton(buttons.getString(0), me);
            if (buttons.length() > 1) {
                builder.setNegativeButton(buttons.getString(1), me);
            }
            if (buttons.length() > 2) {
                builder.setNeutralButton(buttons.getString(2), me);
            }

            // The builder is filled on the calling thread, but the dialog is created and shown on
            // the UI thread.
            me.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final AlertDialog dialog = builder.create();
                    // The dialog closes only through a button or an item, never by back press or
                    // an outside tap.
                    dialog.setCancelable(false);
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.show();
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(DialogInterface dialog, final int which) {
        // which is a list index from 0, or a button constant: positive -1, negative -2, neutral
        // -3. It is passed to native code on the GL thread, so the engine handles it on its own
        // thread.
        runOnGLThread(new Runnable() {
            @Override
            public void run() {
                alertCallback(which);
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permission results go to StaticUtil after the framework has handled them.
        StaticUtil.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

}
