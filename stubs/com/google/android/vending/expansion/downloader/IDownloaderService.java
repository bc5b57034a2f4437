package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

/**
 * Stand-in for the expansion downloader's service interface: registers a client's messenger.
 */
public interface IDownloaderService {

    void onClientUpdated(Messenger clientMessenger);
}
