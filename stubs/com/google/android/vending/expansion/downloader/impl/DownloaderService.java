package com.google.android.vending.expansion.downloader.impl;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;

/**
 * Stand-in for the expansion downloader's service. Before any download, the Play licence server
 * must grant the files; that server is not rebuilt and its stand-in always refuses, so a start
 * ends in STATE_FAILED_UNLICENSED, told to the connected client, and nothing is fetched.
 */
public abstract class DownloaderService extends Service {
    private int mState = 0;
    private Messenger mClient;

    private final Messenger mMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == DownloaderServiceMarshaller.MSG_REQUEST_CLIENT_UPDATE) {
                mClient = msg.replyTo;
                if (mState != 0) {
                    notifyClient();
                }
            }
        }
    });

    /**
     * The Base64 public key of the app's Play licence.
     */
    public abstract String getPublicKey();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!checkLicence(getPublicKey())) {
            mState = IDownloaderClient.STATE_FAILED_UNLICENSED;
            notifyClient();
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    /**
     * The licence server's stand-in: it refuses every request.
     */
    private boolean checkLicence(String publicKey) {
        Log.w("LicenseChecker", "licence refused");
        return false;
    }

    private void notifyClient() {
        if (mClient == null) {
            return;
        }
        try {
            mClient.send(Message.obtain(null, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED, mState, 0));
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }
}
