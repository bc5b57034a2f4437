/*
 * Exercises the engine-facing static helpers of the activity and StaticUtil under Robolectric:
 * device id lookup and persistence, small private files, opening URLs, clipboard, email, network
 * type codes, alert dialogs that answer the engine, the web view dialog and permission callbacks.
 * Each test calls a helper, then inspects Robolectric shadows (started intents, dialogs,
 * clipboard, connectivity) to see what it did. The id test moves between two stores, the
 * device_uuid.xml preferences and a hidden file in the public Downloads folder, and clearUuid and
 * idFile put each case into a known state.
 */
package com.velverel.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.webkit.WebView;
import android.widget.TextView;

import com.tornevio.clashhero.R;
import com.velverel.GameTest;
import com.velverel.ShadowEngine;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class EngineHelpersTest extends GameTest {

    /**
     * Removes every key from the preferences that hold the cached id, so the next lookup cannot be
     * answered from there.
     */
    private void clearUuid() {
        activity.getSharedPreferences("device_uuid.xml", Context.MODE_PRIVATE).edit().clear().commit();
    }

    /**
     * Hidden file in the public Downloads folder that the test writes by hand in one case and
     * reads back as the persisted id in another.
     */
    private File idFile() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), ".com.velverel.externals");
    }

    @Test
    public void deviceIdComesFromPreferencesThenTheDownloadsFileThenANewId() throws Exception {
        // Before any state is changed, the activity's id getter and StaticUtil.getDeviceId must
        // agree.
        assertEquals(VelverelActivity.getDeviceId_2(), StaticUtil.getDeviceId(activity));
        // External storage is marked mounted before the cases that read and write the Downloads
        // file.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        clearUuid();
        // First case: an id already stored in preferences under the key uuid is returned
        // unchanged.
        activity.getSharedPreferences("device_uuid.xml", Context.MODE_PRIVATE).edit().putString("uuid", "saved-id").commit();
        assertEquals("saved-id", StaticUtil.getDeviceId(activity));

        clearUuid();
        // Second case: preferences are empty and the Downloads file exists, so its whole content
        // becomes the id; mkdirs makes sure the folder exists in the test file system first.
        idFile().getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(idFile());
        out.write("from-the-downloads-file".getBytes());
        out.close();
        assertEquals("from-the-downloads-file", StaticUtil.getUUID(activity));

        // Third case: neither store has an id. Write permission is granted, and the helper must
        // then make a new id starting with UU.
        clearUuid();
        idFile().delete();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String fresh = StaticUtil.getUUID(activity);
        assertTrue(fresh, fresh.startsWith("UU"));
        // A second call returns the same id, and the Downloads file holds exactly that id.
        assertEquals(fresh, StaticUtil.getUUID(activity));
        assertEquals(fresh, new String(Files.readAllBytes(idFile().toPath())));

        // Round trip through the private file helpers; a file that was never written reads back as
        // an empty string, not null or an exception.
        StaticUtil.writeFileData(activity, "note.txt", "hello");
        assertEquals("hello", StaticUtil.readFileData(activity, "note.txt"));
        assertEquals("", StaticUtil.readFileData(activity, "missing.txt"));
    }

    @Test
    public void openUrlOpensTheFacebookPageWhenAnAppHandlesIt() {
        // A plain web address is opened with an ACTION_VIEW intent that carries the address
        // unchanged.
        VelverelActivity.openURL("https://example.org/news");
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://example.org/news", opened.getDataString());

        // A profile page address also opens unchanged while no installed app handles the page view
        // intent.
        String page = "https://www.facebook.com/profile.php?id=123";
        VelverelActivity.openURL(page);
        assertEquals(page, shadowOf(activity).getNextStartedActivity().getDataString());

        // Registers a fake app for the page view intent. Once something handles it, the same
        // profile address with id=123 is opened as that page intent for page 123 instead.
        ResolveInfo facebookApp = new ResolveInfo();
        facebookApp.activityInfo = new ActivityInfo();
        facebookApp.activityInfo.packageName = "com.facebook.katana";
        facebookApp.activityInfo.name = "Page";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/123")), facebookApp);
        VelverelActivity.openURL(page);
        assertEquals("fb://page/123", shadowOf(activity).getNextStartedActivity().getDataString());

        // The word notification opens nothing: no activity is started.
        VelverelActivity.openURL("notification");
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void clipboardEmailAndNetworkState() {
        // The copied text must be the text of the first clip item.
        VelverelActivity.pasteBoardString("copied text");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("copied text", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Email goes through a chooser titled with the selectEmail string. The wrapped
        // ACTION_SENDTO intent carries a mailto URI with subject and body as query parameters, and
        // repeats address, subject and body as extras.
        VelverelActivity.sendEmail("help@example.org", "Subject", "Body");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(activity.getString(R.string.selectEmail), chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto:help@example.org?subject=Subject&body=Body", email.getDataString());
        assertEquals("help@example.org", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Subject", email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Body", email.getStringExtra(Intent.EXTRA_TEXT));

        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Mobile, wifi and ethernet must come back as 1, 2 and 3, which is the loop index plus
        // one; no active network gives 0.
        int[] types = {ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_ETHERNET};
        for (int i = 0; i < types.length; i++) {
            shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                    NetworkInfo.DetailedState.CONNECTED, types[i], 0, true, NetworkInfo.State.CONNECTED));
            assertEquals(i + 1, VelverelActivity.checkNetworkState());
        }
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(0, VelverelActivity.checkNetworkState());
    }

    @Test
    public void alertsAnswerTheEngineOnTheGlThread() throws Exception {
        // Each label is preceded by the value reported back for it. Clicking the positive button,
        // labelled Yes, must send alertCallback:1 to the engine from the thread named GLThread.
        VelverelActivity.showAlert("Title", "Text", 0, "No", 1, "Yes");
        // The dialog exists only after the main looper has run, so idle comes before fetching the
        // latest dialog.
        idle();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Text", shadowOf(alert).getMessage().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("alertCallback:1", awaitCall("alertCallback"));
        assertEquals("GLThread", ShadowEngine.lastThread);

        // With a list in the JSON the dialog shows items, and clicking the second item reports its
        // index 1 as the engine's latest call.
        VelverelActivity.showAlertJson("{\"title\":\"Pick\",\"list\":[\"a\",\"b\"],\"buttons\":[\"OK\"]}");
        idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        idle();
        assertEquals("alertCallback:1", ShadowEngine.calls.get(ShadowEngine.calls.size() - 1));

        // With a message and three buttons, the third becomes the neutral button, and its click
        // reports the platform's BUTTON_NEUTRAL value rather than a list index.
        VelverelActivity.showAlertJson("{\"title\":\"Ask\",\"msg\":\"Sure?\",\"buttons\":[\"Yes\",\"No\",\"Later\"]}");
        idle();
        alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Sure?", shadowOf(alert).getMessage().toString());
        alert.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertEquals("alertCallback:" + DialogInterface.BUTTON_NEUTRAL, ShadowEngine.calls.get(ShadowEngine.calls.size() - 1));
    }

    @Test
    public void webViewShowsGoesBackClosesAndEndsOnTheCloseUrl() {
        // Opens a CSWebView dialog with the given title that loads the second argument; the third
        // argument is the address that closes it.
        VelverelActivity.showWebView("Help", "https://example.org/help", "https://example.org/done");
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof CSWebView);
        assertTrue(dialog.isShowing());
        assertEquals("Help", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        WebView web = dialog.findViewById(R.id.webview);
        assertEquals("https://example.org/help", shadowOf(web).getLastLoadedUrl());

        // With history available, back is passed to the web view's goBack exactly once and the
        // dialog stays open.
        shadowOf(web).setCanGoBack(true);
        dialog.findViewById(R.id.back).performClick();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertTrue(dialog.isShowing());
        // Starting any other page keeps the dialog open and shows a loading spinner, which the
        // test takes as the newest dialog.
        shadowOf(web).getWebViewClient().onPageStarted(web, "https://example.org/page2", null);
        assertTrue(dialog.isShowing());
        Dialog spinner = ShadowDialog.getLatestDialog();
        assertTrue(spinner.isShowing());
        // Starting a page at the close address with a query string added dismisses both the dialog
        // and the spinner.
        shadowOf(web).getWebViewClient().onPageStarted(web, "https://example.org/done?ok=1", null);
        assertFalse(dialog.isShowing());
        assertFalse(spinner.isShowing());

        VelverelActivity.showWebView("Help", "https://example.org/help", "https://example.org/done");
        idle();
        dialog = ShadowDialog.getLatestDialog();
        // On a fresh dialog the close button dismisses it directly.
        dialog.findViewById(R.id.close).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void permissionResultReachesTheCallbackOfItsRequestCode() {
        final List<String> answers = new ArrayList<String>();
        // Records each outcome as text, so the order of all three can be checked in one comparison
        // at the end.
        StaticUtil.ZbPermissionCallback callback = new StaticUtil.ZbPermissionCallback() {
            @Override
            public void permissionSuccess(int requestCode) {
                answers.add("ok " + requestCode);
            }

            @Override
            public void permissionFail(int requestCode) {
                answers.add("fail " + requestCode);
            }
        };
        String[] permissions = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // The request code given here must be the one the activity passes on when it asks for the
        // permissions.
        StaticUtil.requestPermission(activity, permissions, StaticUtil.READ_PHONE_STATE_CODE, callback);
        assertEquals(StaticUtil.READ_PHONE_STATE_CODE, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Three results arrive for the same code, so the callback stays registered after the
        // first. In these cases the outcome follows the first permission only: granted then denied
        // is ok, denied then granted fails, and an empty result array fails.
        activity.onRequestPermissionsResult(StaticUtil.READ_PHONE_STATE_CODE, permissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        activity.onRequestPermissionsResult(StaticUtil.READ_PHONE_STATE_CODE, permissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        activity.onRequestPermissionsResult(StaticUtil.READ_PHONE_STATE_CODE, permissions, new int[0]);
        assertEquals("[ok 10, fail 10, fail 10]", answers.toString());
    }
}
