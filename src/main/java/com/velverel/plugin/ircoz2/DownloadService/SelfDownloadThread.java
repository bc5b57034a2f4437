/*
 * Downloads a set of files as parallel byte-range chunks into temp files, resuming from chunk
 * progress saved in a database and reporting progress and errors to a service by intents. run()
 * matches the saved chunk records against the requested files, drops stale ones, splits new files
 * into chunks and finishes files already fully fetched, then queues every chunk. It starts worker
 * threads, up to five at once, and runs a Looper on this thread. Workers write their range into
 * the temp file and post update or error messages to the handler, which owns the counters, chunk
 * records and database writes. When all chunks of a file end, the temp file is md5-checked and
 * renamed onto the target, and any error quits the loop.
 */
package com.velverel.plugin.ircoz2.DownloadService;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

public class SelfDownloadThread extends Thread {
	private static final int MSG_UPDATE = 1001;
	private static final int MSG_ERROR = 1002;
	/**
	 * Appended to each target path to name the temp file the chunks are written into.
	 */
	private static String fileTmpSuffix = ".mtd";
	private static int maxDownloadThreads = 5;
	private static int normalParticleSize = 1048576;  //URL particle size

	private List<DownloaderFile> mDownloadFiles = null;
	private List<SelfDownloadModel> mDownloadTasks = null;
	private Queue<SelfDownloadModel> mDownloadQueues = null;
	/**
	 * Sum of all requested file sizes, fixed once run() has reconciled the chunks.
	 */
	private int _totalSize;
	/**
	 * Bytes finished across all chunks, raised only by the handler as updates arrive.
	 */
	private int _downloadSize;
	private Context applicationContext;
	/**
	 * Workers started and not yet freed. It is changed only on this thread, by run() and by the
	 * handler, which is bound to this thread's looper.
	 */
	private int currentDownloadThreads = 0;
	/**
	 * Volatile because worker threads read it in their read loop to stop early.
	 */
	private volatile boolean stopped;
	/**
	 * Set by stopThread so that onError skips sending the error intent back to the service.
	 */
	private boolean stopByService;
	/**
	 * True only once run() is about to enter Looper.loop, so onError quits only a looper that is
	 * running.
	 */
	private boolean looping; 
	private SelfDownloadDAO mDAO;
	/**
	 * Volatile because stopThread reads it from another thread. It stays null until run() has
	 * finished reconciling.
	 */
	private volatile Handler mHandler;


	public SelfDownloadThread(Context context, List<DownloaderFile> files) {
		applicationContext = context.getApplicationContext();
		mDownloadFiles = files;
		mDAO = new SelfDownloadDAO(applicationContext);
		stopped = false;
		looping = false;
		stopByService = false;
	}

	public void stopThread() {
		// The error is posted through the handler, so onError runs on the looper thread and not on
		// the caller's thread. Before run() has made the handler, the stop flag alone keeps run()
		// from starting any chunk or the loop.
		if (!stopped && !stopByService) {
			stopByService = true;
			if (mHandler == null) {
				stopped = true;
			} else {
				Message.obtain(mHandler, MSG_ERROR, "Service stopped").sendToTarget();
			}
		}
	}

	/**
	 * Acts once: the first call sets stopped and later calls do nothing. Looper.myLooper() is the
	 * calling thread's looper, so this is called from run() or from the handler.
	 */
	private void onError(String error) {
		if (!stopped) {
			stopped = true;
			if (looping) {
				Looper.myLooper().quit();
			}

			if (!stopByService) {
				Intent intent = new Intent();
				intent.setClassName(applicationContext.getPackageName(), SelfDownloadService.class.getName());
				intent.putExtra("EXTRA_ERROR_REASON", error);
				intent.setAction("ACTION_DOWNLOAD_ERROR");
				applicationContext.startService(intent);
			}
		}
	}

	@Override
	public void run() {
		// Must come before the handler is created, since the handler binds to this thread's
		// looper.
		Looper.prepare();
		List<SelfDownloadModel> savedTasks;
		try {
			savedTasks = mDAO.selectAllThreads();
		} catch (Exception e) {
			// If the saved records cannot be read, nothing is started and the thread ends.
			onError("full disk maybe");
			return;
		}
		
		List<SelfDownloadModel> tasksNow = new ArrayList<SelfDownloadModel>();
		Map<String, DownloaderFile> tasksMap = new HashMap<String, DownloaderFile>();
		// Names already cleaned, so a stale file with several saved chunks has its temp file and
		// rows removed only once.
		Map<String, Integer> cleanTask = new HashMap<String, Integer>();
		for (DownloaderFile df: mDownloadFiles) {
			tasksMap.put(df.getFileName(), df);

		}
		for (SelfDownloadModel tmp: savedTasks) {
			boolean needClean = true;
			String fileName = tmp.getFileName();

			if (tasksMap.containsKey(fileName)) {
				String md5 = tmp.getMd5();
				String newMd5 = tasksMap.get(fileName).getMd5();
				// A different md5 means the requested file changed, so its saved partial data is
				// discarded.
				if (md5.equals(newMd5)) {
					tasksNow.add(tmp);
					needClean = false;
				}
			}

			// For three stale saved chunks of one name, the first deletes the temp file and the
			// rows, and the other two are skipped.
			if (needClean && !cleanTask.containsKey(fileName)) {
				//delete the tmp file
				File fileTmp = new File(fileName + fileTmpSuffix );
				if (fileTmp.exists()) {
					fileTmp.delete();
				}
				//at last delete in the db
				mDAO.deleteThreadByName(fileName);
				cleanTask.put(fileName, 1);
			}
		}

		int totalSize = 0;
		int downloadSize = 0;
		// Sums sizes and finished bytes, and attaches each resumed chunk to its requested file so
		// workers can read its URL.
		for (DownloaderFile df: mDownloadFiles) {
			int fSize = df.getFileSize();
			totalSize += fSize;
			boolean newTask = true;
			int downloadLength = 0;
			for (SelfDownloadModel dm: tasksNow) {
				if (dm.getFileName().equals(df.getFileName())) {
					newTask = false;
					downloadLength += dm.getFinished();
					downloadSize += dm.getFinished();
					dm.setDownloaderFile(df);
				}
			}
			if (newTask) {
				List<SelfDownloadModel> insertDMs = new ArrayList<SelfDownloadModel>();
				int start = 0;
				//in case of the last part is less than normal particle size / 2
				while (start < fSize) {
					SelfDownloadModel dmTmp = new SelfDownloadModel();
					dmTmp.setMd5(df.getMd5());
					dmTmp.setStart(start);
					// With 1 MiB chunks, a 2.4 MiB file gives [0, 1 MiB) and then [1 MiB, 2.4
					// MiB), since 1.4 MiB is left, which is under 1.5 MiB. A file under 1.5 MiB is
					// one chunk, and a zero-size file gets none.
					if (fSize - start >= normalParticleSize +normalParticleSize / 2) {
						dmTmp.setEnd(start + normalParticleSize);
						start += normalParticleSize;
					} else {
						dmTmp.setEnd(fSize);
						start = fSize;
					}

					dmTmp.setFinished(0);
					dmTmp.setFileName(df.getFileName());
					dmTmp.setDownloaderFile(df);
					tasksNow.add(dmTmp);
					insertDMs.add(dmTmp);
				}
				//save the new tasks to DB
				mDAO.insertDownloadThreads(insertDMs);
			} else {
				// The saved chunks already cover the file, so the temp file is verified instead of
				// being fetched again.
				if (downloadLength >= fSize) {
					//file maybe is downloaded
					String md5 = DownloaderFile.md5sum(df.getFileName() + fileTmpSuffix);
					if (md5 == null) {
						mDAO.deleteThreadByName(df.getFileName());
						continue;
					}
					if(md5.equals(df.getMd5())) {
						//download is complete, move the tmp file into place
						File oldFile = new File(df.getFileName());
						if (oldFile.exists()) {
							oldFile.delete();
						}
						File fileTmp = new File(df.getFileName() + fileTmpSuffix );
						fileTmp.renameTo(oldFile);
						//delete record db
						mDAO.deleteThreadByName(df.getFileName());
					}else { //file not right
						File fileTmp = new File(df.getFileName() + fileTmpSuffix);
						fileTmp.delete();
						mDAO.deleteThreadByName(df.getFileName());
						// Sets stopped, so addDownloadThreads starts no chunk and the loop is not
						// entered.
						onError("md5 check error, please try again");
					}
				}
			}
		}

		// The queue holds every chunk, complete ones included, and addDownloadThreads skips those.
		mDownloadTasks = tasksNow;
		mDownloadQueues = new LinkedList<SelfDownloadModel>();
		for (SelfDownloadModel dmTmp: mDownloadTasks) {
			mDownloadQueues.add(dmTmp);
		}

		mHandler = new InnerDownloadHandler();
		_totalSize = totalSize;
		_downloadSize = downloadSize;

		addDownloadThreads();
		// Nothing was started and every byte is counted, for example when all files were complete
		// on resume. One final progress intent is sent and the thread ends without looping.
		if (currentDownloadThreads == 0 && _downloadSize >= _totalSize) {
			//don't download anything more
			Intent intent = new Intent();
			intent.setClassName(applicationContext.getPackageName(), SelfDownloadService.class.getName());
			intent.putExtra("EXTRA_DOWNLOAD_TOTAL", _totalSize);
			intent.putExtra("EXTRA_DOWNLOAD_FINISHED", _downloadSize);
			intent.setAction("ACTION_DOWNLOAD_PROGRESS");
			applicationContext.startService(intent);
		} else {
			// If an error already stopped the download, the loop is skipped and the thread ends.
			if (!stopped) {
				looping = true;
				Looper.loop();
			}
		}
	}

	/**
	 * Polls the queue until the workers reach the limit, the queue is empty, or stopped is set. A
	 * chunk that is already complete is taken off the queue without using a slot. Errors go to
	 * onError, which sets stopped, so the next pass returns.
	 */
	private void addDownloadThreads() {
		while(currentDownloadThreads < maxDownloadThreads) {
			if (stopped) {
				return;
			}
			SelfDownloadModel dmTmp = mDownloadQueues.poll();
			if (dmTmp == null) {
				break;
			}
			try {
				DownloaderFile df = dmTmp.getDownloaderFile();

				String path = dmTmp.getFileName().substring(0, dmTmp.getFileName().lastIndexOf(File.separator));
				File pathf = new File(path);

				if (!pathf.exists()) {
					pathf.mkdirs();
				}

				//create null file with the right size
				File fileTmp = new File(dmTmp.getFileName() + fileTmpSuffix);
				// The temp file is created once at the full file size, so each chunk can write at
				// its own offset. An existing one is kept so resumed bytes survive.
				if (!fileTmp.exists()) {
					RandomAccessFile raf = new RandomAccessFile(fileTmp, "rwd");
					raf.setLength(df.getFileSize());
					raf.close();
				}

				// For example, start 1048576, end 2097152 and finished 1048576 reach the end, so
				// the chunk is skipped.
				if (dmTmp.getFinished() + dmTmp.getStart() < dmTmp.getEnd()) {
					InnerDownloadThread downloadThread = new InnerDownloadThread(dmTmp, mHandler);
					downloadThread.start();
					currentDownloadThreads++;
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				onError("File Not Found!");
			} catch (IOException e) {
				e.printStackTrace();
				onError("IO Error, maybe disk full!");
			}
		}
	}

	/**
	 * One worker per chunk. It reports progress as the chunk start and the bytes written relative
	 * to that start, and ends with a final update or an error.
	 */
	private class InnerDownloadThread extends Thread {
		private SelfDownloadModel myDownload;
		private Handler myHandler;

		public InnerDownloadThread(SelfDownloadModel dmTmp, Handler handler) {
			myDownload = dmTmp;
			myHandler = handler;
		}

		@Override
		public void run() {
			HttpURLConnection connection = null;
			InputStream is = null;
			RandomAccessFile raf = null;
			try {
				URL url = new URL(myDownload.getDownloaderFile().getDownloadUrl());
				connection = (HttpURLConnection) url.openConnection();
				connection.setConnectTimeout(5 * 1000);
				connection.setRequestMethod("GET");
				int start = myDownload.getStart() + myDownload.getFinished();
				// HTTP range ends are inclusive, so start 0, finished 4096 and end 1048576 give
				// bytes=4096-1048575.
				connection.setRequestProperty("Range", "bytes=" + start + "-" + (myDownload.getEnd() - 1));
				File fileTmp = new File(myDownload.getFileName() + fileTmpSuffix);
				raf = new RandomAccessFile(fileTmp, "rwd");
				raf.seek(start);
				// Exclusive lock over the chunk's whole range of the temp file, not only the part
				// still to fetch.
				FileLock fl = raf.getChannel().lock(myDownload.getStart(), myDownload.getEnd() - myDownload.getStart(), false);
				int finished = myDownload.getFinished();
				// Only 206 Partial Content is accepted, since any other reply does not follow the
				// requested range.
				if (connection.getResponseCode() == HttpURLConnection.HTTP_PARTIAL){
					is = connection.getInputStream();
					byte[] buffer = new byte[1024];
					int len = -1;
					long time = System.currentTimeMillis();
					while((len = is.read(buffer)) != -1 && !stopped) {
						raf.write(buffer, 0, len);
						finished += len;
						// Updates go out at most every 500 ms and never for the last bytes. The
						// update after the loop carries the full count.
						if(System.currentTimeMillis() - time > 500 && finished < myDownload.getEnd() - myDownload.getStart()) {
							time = System.currentTimeMillis();
							Message.obtain(myHandler, MSG_UPDATE, myDownload.getStart(), finished, myDownload.getDownloaderFile()).sendToTarget();
						}
					}
					// A stream that ends before the chunk does would never free its slot, so it is
					// an error, as a dropped connection is.
					if (!stopped && finished < myDownload.getEnd() - myDownload.getStart()) {
						throw new IOException("Premature EOF");
					}
					fl.release();
					raf.close();
					// This update makes start plus finished equal end, which the handler takes as
					// completion and uses to free the slot.
					Message.obtain(myHandler, MSG_UPDATE, myDownload.getStart(), finished, myDownload.getDownloaderFile()).sendToTarget();
				} else {
					fl.release();
					raf.close();
					Message.obtain(myHandler, MSG_ERROR, "Do not support particle!").sendToTarget();
				}
			} catch (Exception e) {
				e.printStackTrace();
				// The exception message, possibly null, becomes the error text, and onError stops
				// the whole download.
				Message.obtain(myHandler, MSG_ERROR, e.getMessage()).sendToTarget();
			} finally {
				if (connection != null) {
					connection.disconnect();
				}
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				// Closing the file also releases the chunk's lock, so a failed chunk can be
				// retried.
				if (raf != null) {
					try {
						raf.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Runs on the download thread's looper, so every change to the counters, chunk records and
	 * database happens on that one thread.
	 */
	private class InnerDownloadHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// Late updates or errors from workers after a stop are dropped.
			if (stopped) {
				return ;
			}
			switch (msg.what) {
			case MSG_UPDATE:
				DownloaderFile df = (DownloaderFile) msg.obj;
				for (SelfDownloadModel dmTmp: mDownloadTasks) {
					// A chunk is identified by its file name plus its start offset, carried in
					// arg1.
					if (dmTmp.getFileName().equals(df.getFileName()) && dmTmp.getStart() == msg.arg1) {
						// Only an increase counts. Finished 3000 and arg2 5000 add 2000 to the
						// total, and a repeated or older count adds nothing.
						if (msg.arg2 > dmTmp.getFinished()) {
							_downloadSize += msg.arg2 - dmTmp.getFinished();
							dmTmp.setFinished(msg.arg2);
							// Saved so a later run resumes this chunk from the new offset.
							mDAO.updateDownloadThread(dmTmp.getFinished(), dmTmp.getFileName(), dmTmp.getStart());

							if (dmTmp.getFinished() + dmTmp.getStart() == dmTmp.getEnd()) {
								// check whether all the tasks has been finished
								boolean finished = true;
								for (SelfDownloadModel dmTmp2: mDownloadTasks) {
									if (dmTmp2.getFileName().equals(dmTmp.getFileName())) {
										if(dmTmp2.getFinished() + dmTmp2.getStart() < dmTmp2.getEnd()) {
											finished = false;
											break;
										}
									}
								}

								// A slot is freed only when a chunk reaches its end. A chunk that
								// stops short ends the download with an error instead.
								currentDownloadThreads--;
								if (finished) {
									String md5 = DownloaderFile.md5sum(dmTmp.getFileName() + fileTmpSuffix);
									// Every chunk of the file has ended, so the whole temp file is
									// checked against the expected md5 before it replaces the
									// target. A null md5 (the temp file can't be read) fails it.
									if(dmTmp.getMd5().equals(md5)) {
										//download is complete, move the tmp file into place
										File oldFile = new File(dmTmp.getFileName());
										if (oldFile.exists()) {
											oldFile.delete();
										}
										File fileTmp = new File(dmTmp.getFileName() + fileTmpSuffix);
										fileTmp.renameTo(oldFile);
										//delete record db
										mDAO.deleteThreadByName(dmTmp.getFileName());
									}else { //file not right
										File fileTmp = new File(dmTmp.getFileName() + fileTmpSuffix);
										fileTmp.delete();
										//delete record db
										mDAO.deleteThreadByName(dmTmp.getFileName());
										//delegate onError
										onError("md5 check error, please try again");
									}	
								}
								// Refills the freed slot from the queue. After an md5 error,
								// stopped is set, so nothing more starts.
								addDownloadThreads();
							}

							// A progress intent follows each accepted update unless the download
							// has been stopped.
							if (!stopped && !stopByService) {
								Intent intent = new Intent();
								intent.setClassName(applicationContext.getPackageName(), SelfDownloadService.class.getName());
								intent.putExtra("EXTRA_DOWNLOAD_TOTAL", _totalSize);
								intent.putExtra("EXTRA_DOWNLOAD_FINISHED", _downloadSize);
								intent.setAction("ACTION_DOWNLOAD_PROGRESS");
								applicationContext.startService(intent);
							}
						}
					}
				}
				break;
			case MSG_ERROR: //delegate onError
				onError( (String)msg.obj );
				break;
			default:
				break;				
			}
			super.handleMessage(msg);
		}
	}
}
