/*
 * Holds one chunk's row of the download table, plus the DownloaderFile it belongs to, which is
 * kept outside the table. For example, start 0, end 1048576 and finished 4096 means 4096 bytes of
 * that first range are on disk.
 */
package com.velverel.plugin.ircoz2.DownloadService;

/**
 * One chunk of a download, bytes start to end (exclusive), of which finished are written.
 */
public class SelfDownloadModel {
	private String fileName;
	private String md5;
	private int start;
	private int end;
	private int finished;
	/**
	 * SelfDownloadDAO neither reads nor writes this field, so models from selectAllThreads have it
	 * null until it is set.
	 */
	private DownloaderFile downloaderFile;

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getMd5() {
		return md5;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}

	public int getStart() {
		return start;
	}

	public void setStart(int start) {
		this.start = start;
	}

	public int getEnd() {
		return end;
	}

	public void setEnd(int end) {
		this.end = end;
	}

	public int getFinished() {
		return finished;
	}

	public void setFinished(int finished) {
		this.finished = finished;
	}

	public DownloaderFile getDownloaderFile() {
		return downloaderFile;
	}

	public void setDownloaderFile(DownloaderFile downloaderFile) {
		this.downloaderFile = downloaderFile;
	}
}
