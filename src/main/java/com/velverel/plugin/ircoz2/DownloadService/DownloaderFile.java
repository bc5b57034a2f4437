package com.velverel.plugin.ircoz2.DownloadService;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * One file the game needs: its name, where to fetch it, its md5 and size, and its state (0 when
 * made: nothing to do; the plugin sets 1 when it needs a download).
 */
public class DownloaderFile {
	private String fileName;
	private String downloadUrl;
	private String md5;
	/**
	 * Bytes, held as an int, so at most 2147483647.
	 */
	private int fileSize;
	private int state = 0;

	public DownloaderFile(String fileName, String downloadUrl, String md5, int fileSize) {
		this.fileName = fileName;
		this.downloadUrl = downloadUrl;
		this.md5 = md5;
		this.fileSize = fileSize;
	}

	public String getFileName() {
		return fileName;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public String getMd5() {
		return md5;
	}

	public int getFileSize() {
		return fileSize;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	/**
	 * Lowercase hex of the file's MD5, or null when the file can't be read.
	 */
	public static String md5sum(String path) {
		try {
			// Every Java platform must provide MD5, so this lookup does not fail.
			MessageDigest digest = MessageDigest.getInstance("MD5");
			InputStream in = new FileInputStream(path);
			try {
				byte[] buffer = new byte[8192];
				int len;
				while ((len = in.read(buffer)) != -1) {
					digest.update(buffer, 0, len);
				}
			} finally {
				// Closed even when a read fails; that failure then reaches the catch and gives
				// null.
				in.close();
			}
			StringBuilder hex = new StringBuilder();
			for (byte b : digest.digest()) {
				// Two digits per byte keep leading zeros, e.g. byte 0x0a gives "0a", so the result
				// is always 32 characters.
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (Exception e) {
			return null;
		}
	}
}
