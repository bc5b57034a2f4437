/*
 * Checks a list of files against expected MD5 hashes and downloads the ones that are missing or
 * damaged, reporting back through PluginUtils results and VelverelActivity events. A command with
 * rtype 1 builds the file list and runs CheckerTask, which marks bad files with state 1 and
 * returns the total download size. A later command with rtype 2 sends pending .obb files to the
 * Google Play expansion downloader and the other pending files to SelfDownloadService. Both
 * services feed shared size counters for progress, and on completion recheckDownloadResults hashes
 * the files again, either restarting a service or returning the good files. curRequestCode allows
 * one request at a time, and the two started flags guard service starts and lifecycle reconnects.
 */
package com.velverel.plugin;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Messenger;
import android.util.Log;

import com.velverel.lib.VelverelActivity;
import com.velverel.plugin.ircoz2.DownloadService.DownloaderFile;
import com.velverel.plugin.ircoz2.DownloadService.GpDownloaderService;
import com.velverel.plugin.ircoz2.DownloadService.SelfDownloadService;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements IDownloaderClient so that the Play downloader stub created in startGoogleService
 * calls onServiceConnected, onDownloadStateChanged and onDownloadProgress directly on this object.
 */
public class PluginFileDownloader implements InterfacePlugin, IDownloaderClient {
    /**
     * Files of the current check, each carrying a state: 0 means verified and 1 means it needs
     * downloading. Entries with state -1 are deleted from disk when a download starts. A check
     * command fills this list and CheckerTask extends it, so a download command depends on an
     * earlier check.
     */
    private ArrayList<DownloaderFile> _allDownloadFiles = new ArrayList<DownloaderFile>();
    /**
     * Filled by changeConfigs and never cleared, so repeated config calls append duplicates.
     * CheckerTask appends to the check list any of these whose name the check did not already
     * include.
     */
    private ArrayList<DownloaderFile> _innerDownloadFiles = new ArrayList<DownloaderFile>();
    /**
     * Base directory for files that are neither .obb nor patch*.pkg. It always ends with a
     * separator and is set only by a check command.
     */
    private String _myFilePath;
    /**
     * Callback id of the request in flight, or -1 when idle. Each path that sends a final result
     * resets it to -1.
     */
    private int curRequestCode = -1;
    private Activity mContext;

    /**
     * Set when a start is issued. Each is cleared on failure, and the self flag also on
     * completion, so that the next start gets past the guard. onLifeCycle reads both flags to
     * decide whether to reconnect.
     */
    private boolean googleServiceStarted = false;
    private boolean selfServiceStarted = false;

    public PluginFileDownloader() {
        mContext = PluginUtils.getInstance().getMainActivity();
    }

    @Override
    public void setDebugMode(boolean debug) {

    }

    @Override
    public void changeConfigs(JSONObject params) {
        //init inner file array
        if (params.has("files")) {
            // Each entry is a four-element array passed by position to DownloaderFile, with the
            // last element read as an int.
            JSONArray fileList = params.optJSONArray("files");
            for (int index = 0; index < fileList.length(); index++) {
                JSONArray eachSet = fileList.optJSONArray(index);
                DownloaderFile innerFile = new DownloaderFile(eachSet.optString(0), eachSet.optString(1), eachSet.optString(2), eachSet.optInt(3));
                _innerDownloadFiles.add(innerFile);
            }
        }
        //init public key
        if (params.has("secret")) {
            String secret = params.optString("secret");
            GpDownloaderService.setBase64PublicKey(secret);
        }

    }

    @Override
    public void sendCommand(int callbackId, int func, JSONObject attr) {
        // While a request is pending, any new command gets result 2 straight away and changes no
        // state.
        if (curRequestCode >= 0) {
            PluginUtils.onPluginResultAsync(callbackId, 2, null);
            return;
        }
        // Only func 4 is handled. Any other value returns without a result and without taking the
        // request slot.
        if (func == 4) {
            // The slot is claimed before any work. CheckerTask, returnOkFiles or a failure handler
            // releases it later.
            curRequestCode = callbackId;
            int rtype = attr.optInt("rtype");
            if (rtype == 1) {
                //start checker
                _myFilePath = attr.optString("path");
                // For example, "/data/game" becomes "/data/game/", so getFilePath can append file
                // names directly.
                if (!_myFilePath.endsWith(File.separator)) {
                    _myFilePath += File.separator;
                }
                JSONArray fileList = attr.optJSONArray("files");
                // Clearing the list means each check replaces the previous one. CheckerTask then
                // appends inner and data files to it.
                _allDownloadFiles.clear();
                for (int index = 0; index < fileList.length(); index++) {
                    JSONArray eachSet = fileList.optJSONArray(index);
                    DownloaderFile listedFile = new DownloaderFile(eachSet.optString(0), eachSet.optString(1), eachSet.optString(2), eachSet.optInt(3));
                    _allDownloadFiles.add(listedFile);
                }
                //start task

                new CheckerTask().execute();
            } else if (rtype == 2) {
                //start download
                boolean googleFlag = false;
                boolean selfFlag = false;
                // Pending files are split by extension so that each service receives only its own
                // kind.
                for (DownloaderFile download : _allDownloadFiles) {
                    if (download.getState() == 1) {
                        if (download.getFileName().endsWith(".obb")) {
                            googleFlag = true;
                        } else {
                            selfFlag = true;
                        }
                    } else if (download.getState() == -1) {
                        String filePath = getFilePath(download.getFileName());
                        File file = new File(filePath);
                        if (file.exists()) {
                            file.delete();
                        }
                    }
                }
                if (googleFlag) {
                    startGoogleService();
                }
                if (selfFlag) {
                    startOurService();
                }
                // With nothing to fetch, the good files are returned at once. Otherwise the
                // request stays open until a service reports completion or an error, and progress
                // event 3 is reset to "0".
                if (!googleFlag && !selfFlag) {
                    returnOkFiles();
                } else {
                    //notify progress
                    VelverelActivity.sendEvent(5, 3, "0");
                }
            }
        }
    }

    /**
     * Only state-1 files whose .obb status matches googlePlay are hashed again, and a match
     * becomes state 0. Every state-1 file left over counts as pending, including files owned by
     * the other service. For example, with one .obb and one .pkg pending, Play completion verifies
     * the .obb, but the .pkg keeps pending true, so no result goes out until the self service's
     * completion also calls this.
     */
    private void recheckDownloadResults(boolean googlePlay) {
        boolean error = false;
        boolean pending = false;
        for (DownloaderFile file : _allDownloadFiles) {
            if (file.getState() == 1) {
                String filePath = getFilePath(file.getFileName());
                if (file.getFileName().endsWith(".obb") == googlePlay) {
                    File diskFile = new File(filePath);
                    if (diskFile.exists() && DownloaderFile.md5sum(filePath).equals(file.getMd5())) {
                        file.setState(0);
                        continue;
                    } else {
                        // A missing file or a checksum mismatch restarts the same service;
                        // clearing its started flag first lets the start method get past its
                        // guard. A mismatched file is deleted, so the service fetches it again
                        // instead of finding it present.
                        diskFile.delete();
                        error = true;
                    }
                }
                pending = true;
            }
        }
        if (error) {
            if (googlePlay) {
                googleServiceStarted = false;
                startGoogleService();
            } else {
                selfServiceStarted = false;
                startOurService();
            }
        }
        if (!pending) {
            returnOkFiles();
        }
    }

    /**
     * Sends the final success result with every state-0 file and frees the request slot.
     */
    private void returnOkFiles() {
        //return with all ok files
        try {
            JSONObject result = new JSONObject();
            //obb and patch pkg files are returned with their full path
            JSONArray okFiles = new JSONArray();
            for (DownloaderFile file : _allDownloadFiles) {
                if (file.getState() == 0) {
                    String fileName = file.getFileName();
                    // getFilePath puts these two kinds under the downloader's save directory
                    // instead of the request path, so the caller gets their full path. Other names
                    // are relative to the path the caller sent.
                    if (fileName.endsWith(".obb") || (fileName.startsWith("patch") && fileName.endsWith(".pkg"))) {
                        okFiles.put(getFilePath(fileName));
                    } else {
                        okFiles.put(fileName);
                    }
                }
            }
            result.put("okFiles", okFiles);
            PluginUtils.onPluginResultAsync(curRequestCode, 0, result.toString());
            curRequestCode = -1;
        } catch (JSONException e) {
            e.printStackTrace();
            // A JSON failure still frees the slot, with result code 4.
            PluginUtils.onPluginResultAsync(curRequestCode, 4, null);
            curRequestCode = -1;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onLifeCycle(ActivityLifeCycle lifeCycle, Bundle other) {
        // Start reconnects the Play stub and re-registers the receiver, and Stop undoes both.
        // Either step runs only while the matching service is marked started and its object
        // exists.
        switch (lifeCycle) {
            case Start: {
                if (googleServiceStarted && mDownloaderClientStub != null) {
                    mDownloaderClientStub.connect(mContext);
                }
                if (selfServiceStarted && mReceiver != null) {
                    IntentFilter filter = new IntentFilter();
                    filter.addAction("ACTION_DOWNLOAD_PROGRESS");
                    filter.addAction("ACTION_DOWNLOAD_ERROR");
                    registerSelfServiceReceiver(filter);
                }
            }
            break;
            case Stop: {
                if (googleServiceStarted && mDownloaderClientStub != null) {
                    mDownloaderClientStub.disconnect(mContext);
                }
                if (selfServiceStarted && mReceiver != null) {
                    mContext.unregisterReceiver(mReceiver);
                }
            }
            break;
        }
    }

    private String getFilePath(String fileName) {
        // For example, "main.12.x.obb" splits into isMain true and version 12, and Helpers builds
        // the expansion file name and its save path. A name with no number after the first dot
        // makes parseInt throw.
        if (fileName.endsWith(".obb")) {
            //expansion file name is "main.<version>..." or "patch.<version>..."
            String[] splits = fileName.split("\\.");
            boolean isMain = splits[0].equals("main");
            int versionCode = Integer.parseInt(splits[1]);
            String expansionAPKFileName = Helpers.getExpansionAPKFileName(mContext, isMain, versionCode);
            return Helpers.generateSaveFileName(mContext, expansionAPKFileName);
        } else if (fileName.startsWith("patch") && fileName.endsWith(".pkg")) {
            // Patch packages sit in the same save directory as the expansion files, not under
            // _myFilePath.
            return Helpers.getSaveFilePath(mContext) + File.separator + fileName;
        }
        return _myFilePath + fileName;
    }

    private class CheckerTask extends AsyncTask<Void, Integer, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            // The extra 1 keeps the percentage below 100 until the final publishProgress(100). For
            // example, 3 listed and 1 inner file give a total of 5, so the first file reports
            // 1*100/5 = 20.
            int totalProgress = _allDownloadFiles.size() + _innerDownloadFiles.size() + 1;
            // Its keys are used only to skip names already handled by an earlier loop.
            Map<String, Integer> existMap = new HashMap<String, Integer>();
            int progress = 0;
            for (DownloaderFile file : _allDownloadFiles) {
                String filePath = getFilePath(file.getFileName());
                File diskFile = new File(filePath);
                if (diskFile.exists() && DownloaderFile.md5sum(filePath).equals(file.getMd5())) {
                    existMap.put(file.getFileName(), 1);
                } else {
                    existMap.put(file.getFileName(), 3);
                    file.setState(1);
                }
                progress++;
                publishProgress(progress * 100 / totalProgress);
            }
            // Inner files already in the check list are skipped but still advance progress, so the
            // count reaches the total.
            for (DownloaderFile file : _innerDownloadFiles) {
                if (!existMap.containsKey(file.getFileName())) {
                    String filePath = getFilePath(file.getFileName());
                    File diskFile = new File(filePath);
                    if (diskFile.exists() && DownloaderFile.md5sum(filePath).equals(file.getMd5())) {
                        existMap.put(file.getFileName(), 1);
                        // An inner file keeps its state from an earlier check, so a file found
                        // since then is set back to 0.
                        file.setState(0);
                    } else {
                        existMap.put(file.getFileName(), 3);
                        file.setState(1);
                    }
                    _allDownloadFiles.add(file);
                }
                progress++;
                publishProgress(progress * 100 / totalProgress);
            }
            // The files data6.pkg to data50.pkg that exist on disk but are named nowhere else are
            // appended with size 0, so they add nothing to the download size.
            for (int index = 6; index <= 50; index++) {
                String fileName = String.format(Locale.US, "data%d.pkg", index);
                if (!existMap.containsKey(fileName)) {
                    if (new File(getFilePath(fileName)).exists()) {
                        existMap.put(fileName, 2);
                        DownloaderFile dataFile = new DownloaderFile(fileName, null, null, 0);
                        _allDownloadFiles.add(dataFile);
                    }
                }
            }
            publishProgress(100);
            JSONObject result = new JSONObject();
            try {
                JSONArray notOkFiles = new JSONArray();
                JSONArray okFiles = new JSONArray();
                // These totals are shared with the progress handlers, which rebase each service's
                // counts against them.
                totalDownloadSize = 0;
                totalGoogleSize = 0;
                for (DownloaderFile file : _allDownloadFiles) {
                    String fileName = file.getFileName();
                    if (file.getState() != 0) {
                        notOkFiles.put(fileName);
                    } else {
                        if (fileName.endsWith(".obb") || (fileName.startsWith("patch") && fileName.endsWith(".pkg"))) {
                            okFiles.put(getFilePath(fileName));
                        } else {
                            okFiles.put(fileName);
                        }
                    }
                    if (file.getState() == 1) {
                        if (file.getFileName().endsWith(".obb")) {
                            totalGoogleSize += file.getFileSize();
                        } else {
                            totalDownloadSize += file.getFileSize();
                        }
                    }
                }
                // With nothing to fetch, the result carries downloadSize 0 and okFiles. Otherwise
                // it carries the size and the names of every file not in state 0, including state
                // -1.
                if (totalDownloadSize + totalGoogleSize <= 0 && notOkFiles.length() <= 0) {
                    result.put("downloadSize", 0);
                    result.put("okFiles", okFiles);
                } else {
                    result.put("downloadSize", totalDownloadSize + totalGoogleSize);
                    result.put("files", notOkFiles);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The result is sent and the slot freed from the background thread.
            PluginUtils.onPluginResultAsync(curRequestCode, 0, result.toString());
            curRequestCode = -1;
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // onProgressUpdate runs on the UI thread. The event is reposted so that it is sent on
            // the Cocos2d-x GL thread.
            final Integer progress = values[0];
            Cocos2dxHelper.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    VelverelActivity.sendEvent(5, 3, progress.toString());
                }
            });
        }
    }

    @Override
    public int getPluginFunc() {
        return 16;
    }

    @Override
    public String getPluginInfo() {
        return "Our download plugin; code by pat.";
    }

    /******************************************************************************************/
    //google play expansion downloader
    /******************************************************************************************/

    private void startGoogleService() {
        // The guard and the start run on the UI thread, so repeated calls from
        // recheckDownloadResults or sendCommand are serialised there.
        mContext.runOnUiThread(new Runnable() {
            public void run() {
                if (googleServiceStarted) {
                    return;
                }
                try {
                    Intent launchIntent = mContext.getIntent();
                    // The notification's tap intent reopens this activity with the launch intent's
                    // action and categories.
                    Intent intentToLaunchThisActivityFromNotification = new Intent(mContext, mContext.getClass());
                    intentToLaunchThisActivityFromNotification.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intentToLaunchThisActivityFromNotification.setAction(launchIntent.getAction());
                    if (launchIntent.getCategories() != null) {
                        for (String category : launchIntent.getCategories()) {
                            intentToLaunchThisActivityFromNotification.addCategory(category);
                        }
                    }
                    // Android 12 and later require a PendingIntent to state whether it is mutable.
                    PendingIntent pending = PendingIntent.getActivity(mContext, 0, intentToLaunchThisActivityFromNotification, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    // If the library reports NO_DOWNLOAD_REQUIRED, the expansion files are hashed
                    // again immediately instead of waiting for callbacks.
                    int startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(mContext, pending, GpDownloaderService.class);
                    googleServiceStarted = true;
                    if (startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {
                        // The stub is created only once and reused. onLifeCycle connects and
                        // disconnects it on later starts and stops.
                        if (mDownloaderClientStub == null) {
                            mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(PluginFileDownloader.this, GpDownloaderService.class);
                            mDownloaderClientStub.connect(mContext);
                        }
                    } else {
                        recheckDownloadResults(true);
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    // On this exception the started flag stays false and no result is sent.
                    e.printStackTrace();
                }
            }
        });
    }

    private IStub mDownloaderClientStub = null;
    private IDownloaderService mRemoteService = null;

    @Override
    public void onServiceConnected(Messenger m) {
        // Giving the service the stub's messenger is what routes its state and progress callbacks
        // to this object. The stub exists by now because connect is called only after it is
        // created.
        mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
        mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());
    }

    @Override
    public void onDownloadStateChanged(int newState) {
        switch (newState) {
            case IDownloaderClient.STATE_COMPLETED:
                recheckDownloadResults(true);
                break;
            case IDownloaderClient.STATE_FAILED_UNLICENSED:
            case IDownloaderClient.STATE_FAILED_FETCHING_URL:
            case IDownloaderClient.STATE_FAILED_CANCELED:
            case IDownloaderClient.STATE_FAILED:
                PluginUtils.onPluginResultAsync(curRequestCode, 4, "Error");
                curRequestCode = -1;
                googleServiceStarted = false;
                break;
        }
    }

    private int totalDownloadSize = 0;
    private int totalGoogleSize = 0;
    private int finishDownloadSize = 0;
    private int finishGoogleSize = 0;

    @Override
    public void onDownloadProgress(DownloadProgressInfo progress) {
        int progressTotal = (int) progress.mOverallTotal;
        // Bytes the service does not count are treated as finished. For example, with
        // totalGoogleSize 1000, mOverallTotal 600 and mOverallProgress 300, the finished count is
        // 300 + (1000 - 600) = 700.
        finishGoogleSize = (int) progress.mOverallProgress + (totalGoogleSize - progressTotal);
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                JSONObject result = new JSONObject();
                try {
                    result.put("total", totalDownloadSize + totalGoogleSize);
                    result.put("finish", finishDownloadSize + finishGoogleSize);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                VelverelActivity.sendEvent(5, 4, result.toString());
            }
        });
    }

    /******************************************************************************************/
    //self download service
    /******************************************************************************************/

    private SelfServiceReceiver mReceiver;

    /**
     * Mirrors startGoogleService, but hands the pending non-.obb files directly to
     * SelfDownloadService in an explicit intent.
     */
    private void startOurService() {
        mContext.runOnUiThread(new Runnable() {
            public void run() {
                if (selfServiceStarted) {
                    return;
                } else {
                    Intent launchIntent = mContext.getIntent();
                    Intent intentToLaunchThisActivityFromNotification = new Intent(mContext, mContext.getClass());
                    intentToLaunchThisActivityFromNotification.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intentToLaunchThisActivityFromNotification.setAction(launchIntent.getAction());
                    if (launchIntent.getCategories() != null) {
                        for (String category : launchIntent.getCategories()) {
                            intentToLaunchThisActivityFromNotification.addCategory(category);
                        }
                    }
                    PendingIntent pending = PendingIntent.getActivity(mContext, 0, intentToLaunchThisActivityFromNotification, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    Intent startIntent = new Intent();
                    startIntent.setClassName(mContext.getPackageName(), SelfDownloadService.class.getName());
                    startIntent.putExtra("EXT_PENDING_INTENT", pending);
                    JSONArray allToDown = new JSONArray();
                    // Each entry is [full path, download URL, MD5, size], one per pending non-.obb
                    // file.
                    for (DownloaderFile file : _allDownloadFiles) {
                        if (file.getState() == 1 && !file.getFileName().endsWith(".obb")) {
                            JSONArray fileOption = new JSONArray();
                            fileOption.put(getFilePath(file.getFileName()));
                            fileOption.put(file.getDownloadUrl());
                            fileOption.put(file.getMd5());
                            fileOption.put(file.getFileSize());
                            allToDown.put(fileOption);
                        }
                    }
                    startIntent.putExtra("EXT_DOWNLOAD_FILES", allToDown.toString());
                    startIntent.setAction("ACTION_DOWNLOAD_UPDATE");
                    // A null result means no matching service was found. The flag is set anyway.
                    ComponentName startResult = mContext.startService(startIntent);
                    if (startResult == null) {
                        Log.e("test", "start service error!");
                    }
                    selfServiceStarted = true;
                    // The receiver is created and registered only once. Later starts rely on the
                    // registration from onLifeCycle Start.
                    if (mReceiver == null) {
                        mReceiver = new SelfServiceReceiver();
                        IntentFilter filter = new IntentFilter();
                        filter.addAction("ACTION_DOWNLOAD_PROGRESS");
                        filter.addAction("ACTION_DOWNLOAD_ERROR");
                        registerSelfServiceReceiver(filter);
                    }
                }
            }
        });
    }

    private void registerSelfServiceReceiver(IntentFilter filter) {
        // RECEIVER_NOT_EXPORTED exists only from Android 13, and it keeps broadcasts from other
        // apps away from this receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mContext.registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            mContext.registerReceiver(mReceiver, filter);
        }
    }

    private class SelfServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Runs on the main thread. Progress updates are rebased and combined with Play
            // progress, and errors end the request.
            if (intent.getAction().equals("ACTION_DOWNLOAD_PROGRESS")) {
                int totalProgress = intent.getIntExtra("total", 0);
                int finishProgress = intent.getIntExtra("finish", 0);
                // For example, with totalDownloadSize 500, a service total of 400 and a finish of
                // 150, the finished size becomes 150 + (500 - 400) = 250.
                finishDownloadSize = finishProgress + (totalDownloadSize - totalProgress);
                Cocos2dxHelper.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        JSONObject result = new JSONObject();
                        try {
                            result.put("total", totalDownloadSize + totalGoogleSize);
                            result.put("finish", finishDownloadSize + finishGoogleSize);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        VelverelActivity.sendEvent(5, 4, result.toString());
                    }
                });
                // Completion is detected by the rebased count matching the expected size exactly;
                // the service is then stopped, may be started again, and its files are
                // hash-checked.
                if (finishDownloadSize == totalDownloadSize) {
                    Intent stopIntent = new Intent();
                    stopIntent.setClassName(mContext.getPackageName(), SelfDownloadService.class.getName());
                    mContext.stopService(stopIntent);
                    selfServiceStarted = false;
                    recheckDownloadResults(false);
                }
            } else if (intent.getAction().equals("ACTION_DOWNLOAD_ERROR")) {
                // The service's reason string goes back with code 4, and clearing the flag lets a
                // later download start the service again.
                PluginUtils.onPluginResultAsync(curRequestCode, 4, intent.getStringExtra("reason"));
                selfServiceStarted = false;
                curRequestCode = -1;
            }
        }
    }
}
