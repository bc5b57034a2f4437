package com.google.android.vending.expansion.downloader;

/**
 * Stand-in for the expansion downloader's progress.
 */
public class DownloadProgressInfo {
    public long mOverallTotal;
    public long mOverallProgress;
}
