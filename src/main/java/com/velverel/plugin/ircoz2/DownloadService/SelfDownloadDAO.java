/*
 * Keeps download chunks as rows of one SQLite table keyed by file name and chunk start, so each
 * written byte range can be read back later. Rows are inserted in one batch, each row's finished
 * count is updated on its own, and a file's rows are deleted by name. Every method is synchronized
 * on the helper, so threads that share one instance run its calls one at a time.
 */
package com.velverel.plugin.ircoz2.DownloadService;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The download chunks kept in SQLite, so a stopped download resumes where it was.
 */
public class SelfDownloadDAO extends SQLiteOpenHelper {
	private static final String TABLE = "download_threads";

	public SelfDownloadDAO(Context context) {
		super(context, "self_download.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// With the composite key a file has one row per chunk start, and storing the same chunk
		// again replaces it.
		db.execSQL("CREATE TABLE " + TABLE + " (file_name TEXT NOT NULL, md5 TEXT, start INTEGER NOT NULL, "
				+ "end INTEGER NOT NULL, finished INTEGER NOT NULL, PRIMARY KEY (file_name, start))");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public synchronized List<SelfDownloadModel> selectAllThreads() {
		List<SelfDownloadModel> list = new ArrayList<SelfDownloadModel>();
		// Returns every row of every file in no set order; matching rows to a file is left to the
		// caller.
		Cursor cursor = getReadableDatabase().query(TABLE, new String[]{"file_name", "md5", "start", "end", "finished"},
				null, null, null, null, null);
		try {
			while (cursor.moveToNext()) {
				SelfDownloadModel model = new SelfDownloadModel();
				model.setFileName(cursor.getString(0));
				model.setMd5(cursor.getString(1));
				model.setStart(cursor.getInt(2));
				model.setEnd(cursor.getInt(3));
				model.setFinished(cursor.getInt(4));
				list.add(model);
			}
		} finally {
			cursor.close();
		}
		return list;
	}

	public synchronized void insertDownloadThreads(List<SelfDownloadModel> models) {
		SQLiteDatabase db = getWritableDatabase();
		// One transaction, so either every chunk in the list is stored or none is.
		db.beginTransaction();
		try {
			for (SelfDownloadModel model : models) {
				ContentValues values = new ContentValues();
				values.put("file_name", model.getFileName());
				values.put("md5", model.getMd5());
				values.put("start", model.getStart());
				values.put("end", model.getEnd());
				values.put("finished", model.getFinished());
				// CONFLICT_REPLACE overwrites an existing (file_name, start) row, resetting its
				// finished count to the model's value.
				db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	public synchronized void updateDownloadThread(int finished, String fileName, int start) {
		ContentValues values = new ContentValues();
		values.put("finished", finished);
		// start is bound as text and compared by SQLite's integer affinity. When no row matches,
		// nothing changes and nothing fails.
		getWritableDatabase().update(TABLE, values, "file_name = ? AND start = ?",
				new String[]{fileName, String.valueOf(start)});
	}

	public synchronized void deleteThreadByName(String fileName) {
		getWritableDatabase().delete(TABLE, "file_name = ?", new String[]{fileName});
	}
}
