package com.misatix.android.bothermenotes;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

/**
 * A context whose databases live where the given DataAdapter keeps its data (internal storage,
 * removable storage or the export directory). The location is taken when it is built.
 */
public class DatabaseContext extends ContextWrapper {

	private final String mDbDir;

	public DatabaseContext(Context base, DataAdapter dataAdapter) {
		super(base);
		mDbDir = dataAdapter.getDatabaseDir();
	}

	@Override
	public File getDatabasePath(String name) {
		if (mDbDir == null)
			return super.getDatabasePath(name);
		File dir = new File(mDbDir);
		if (!dir.exists())
			dir.mkdirs();
		return new File(dir, name);
	}

	// used by SQLiteOpenHelper below API 28
	@Override
	public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory) {
		return openOrCreateDatabase(name, mode, factory, null);
	}

	@Override
	public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory, DatabaseErrorHandler errorHandler) {
		if (mDbDir == null)
			return super.openOrCreateDatabase(name, mode, factory, errorHandler);
		return SQLiteDatabase.openOrCreateDatabase(getDatabasePath(name).getPath(), factory, errorHandler);
	}
}
