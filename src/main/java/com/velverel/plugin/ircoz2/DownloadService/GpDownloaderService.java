package com.velverel.plugin.ircoz2.DownloadService;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

/**
 * The Play expansion downloader's service; its licence check uses the key the plugin is given as
 * its "secret".
 */
public class GpDownloaderService extends DownloaderService {
	/**
	 * getPublicKey returns null until setBase64PublicKey has been called.
	 */
	private static String BASE64_PUBLIC_KEY = null;

	public static void setBase64PublicKey(String key) {
		BASE64_PUBLIC_KEY = key;
	}

	@Override
	public String getPublicKey() {
		return BASE64_PUBLIC_KEY;
	}
}
