/*
 * Keeps notes as rows of one SQLite table and as up to five files per note, named from the note's
 * row id, in a data directory chosen when the adapter is built. findSdcards probes the storage
 * volumes into static fields, and initLocation picks the data and database directories from them
 * and the storeDataOnSD preference. The database is reached through open, an optional lazy open in
 * db(), and close, which share open helpers kept per database path with a count of the adapters
 * using each. BotherMeNoteInfo is the row: toContentValues and createBotherMeNoteInfoFromCursor
 * map its fields to the same columns by name, and several booleans live as bits in its flags.
 */
package com.misatix.android.bothermenotes;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

/**
 * The notes database (data.db) and the note files beside it. The location is fixed when the
 * adapter is built (or by reInit): internal storage, removable storage (pref storeDataOnSD) or,
 * for DataAdapter(true), the export database on shared storage. One SQLiteOpenHelper per
 * database file is shared by all adapters, so adapters may be used from any thread.
 */
public class DataAdapter {

	private static final String TAG = "DataAdapter";
	static final String DATABASE_NAME = "data.db";
	static final String TABLE = "notes";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade on existing files, and onUpgrade does
	 * nothing, so the table keeps the columns onCreate gave it.
	 */
	private static final int DATABASE_VERSION = 1;

	/** Removable storage root, null if none. */
	public static String externalSdcard = null;
	/** Built-in shared storage root, null if not mounted. */
	public static String internalSdcard = null;
	/** The app's own directory on removable storage. */
	private static String mSdAppDir = null;

	static {
		// Runs once when the class loads; if App.getContext() is still null then, the fields stay
		// null until a constructor or getExternalSdcard probes again.
		findSdcards();
	}

	// open helpers by database path, with the number of adapters holding each open
	private static final HashMap<String, NotesDbHelper> mHelpers = new HashMap<String, NotesDbHelper>();

	/**
	 * Fixed at construction; reInit keeps it and only recomputes the directories from it.
	 */
	private final boolean mExport;
	/**
	 * Null when initLocation ran without a context; every note file path is resolved against it.
	 */
	private String mDataDir;	// note files
	private String mDbDir;		// null = the app's normal database dir
	private NotesDbHelper mHelper;
	/**
	 * Volatile because db() reads it outside the lock; it is written only while mHelpers is held.
	 */
	private volatile SQLiteDatabase mDb;

	public DataAdapter() {
		this(false);
	}

	/** exportDb true: the database on shared storage used for import/export. */
	public DataAdapter(boolean exportDb) {
		mExport = exportDb;
		// Probing again on each construction lets a card inserted or removed since the last probe
		// change where this adapter points.
		findSdcards();
		initLocation();
	}

	private void initLocation() {
		Context ctx = App.getContext();
		// The export adapter keeps database and files together under the best shared storage root;
		// otherwise removable storage is used only when a card was found and the preference is on.
		// With the preference on but no card, the third branch picks the internal files directory.
		if (mExport) {
			mDataDir = getBestSdcard() + File.separator + "bothermenotes";
			mDbDir = mDataDir;
		} else if (mSdAppDir != null && ctx != null
				&& PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("storeDataOnSD", false)) {
			mDataDir = mSdAppDir;
			mDbDir = mSdAppDir;
		} else {
			mDataDir = ctx == null ? null : ctx.getFilesDir().getPath();
			mDbDir = null;
		}
	}

	/** Looks for built-in and removable shared storage and sets internalSdcard/externalSdcard. */
	private static synchronized void findSdcards() {
		Context ctx = App.getContext();
		// Without a context nothing is probed and the previous static values stay as they were.
		if (ctx == null)
			return;
		// Results are collected in locals and assigned together at the end, so a failed probe
		// replaces any earlier value with null.
		String internal = null, external = null, sdAppDir = null;
		try {
			// Primary shared storage counts only when its state is mounted.
			if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
				internal = Environment.getExternalStorageDirectory().getPath();
		} catch (Exception e) {
			Log.d(TAG, "findSdcards(): " + e);
		}
		File[] appDirs = null;
		try {
			// One app directory per storage volume; the loops below skip null entries, and an
			// exception leaves the array null.
			appDirs = ctx.getExternalFilesDirs(null);
		} catch (Exception e) {
		}
		try {
			// From Android 11 the volume list gives each volume's root directly; the first mounted
			// removable volume with a directory wins.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
				StorageManager sm = (StorageManager) ctx.getSystemService(Context.STORAGE_SERVICE);
				for (StorageVolume v : sm.getStorageVolumes()) {
					if (v.isRemovable() && Environment.MEDIA_MOUNTED.equals(v.getState()) && v.getDirectory() != null) {
						external = v.getDirectory().getPath();
						break;
					}
				}
			} else if (appDirs != null) {
				for (File f : appDirs) {
					if (f != null && Environment.isExternalStorageRemovable(f)
							&& Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(f))) {
						// Older versions only give app directories, so the card root is the part
						// before "/Android/": "/storage/card/Android/data/<package>/files" becomes
						// "/storage/card". When the marker is missing or at index 0, the whole
						// path is used.
						int i = f.getPath().indexOf(File.separator + "Android" + File.separator);
						external = i > 0 ? f.getPath().substring(0, i) : f.getPath();
						break;
					}
				}
			}
		} catch (Exception e) {
			Log.d(TAG, "findSdcards(): " + e);
		}
		// The loop keeps the last app directory under the card's root; with none found, the path
		// is built from the card root and the package name.
		if (external != null) {
			// the app-specific directory on that card, the one place apps may write to
			if (appDirs != null)
				for (File f : appDirs)
					if (f != null && f.getPath().startsWith(external + File.separator))
						sdAppDir = f.getPath();
			if (sdAppDir == null)
				sdAppDir = external + File.separator + "Android" + File.separator + "data" + File.separator
					+ ctx.getPackageName() + File.separator + "files";
		}
		internalSdcard = internal;
		externalSdcard = external;
		mSdAppDir = sdAppDir;
	}

	public static String getExternalSdcard() {
		// Probes again so the caller gets the current state rather than the one from class
		// loading.
		findSdcards();
		return externalSdcard;
	}

	/** Base directory for the app's files on shared storage. */
	public static String getBestSdcard() {
		// Prefers primary shared storage, then removable storage, then the app's internal files
		// directory.
		if (internalSdcard != null)
			return internalSdcard;
		if (externalSdcard != null)
			return externalSdcard;
		return App.getContext().getFilesDir().getPath();
	}

	/** Reads the storage location again (after the settings changed). */
	public void reInit() {
		// Held throughout so no other adapter opens or closes helpers while this one moves. If it
		// was open it is opened again at the new location in writable mode, and other adapters
		// keep their old location until their own reInit.
		synchronized (mHelpers) {
			boolean wasOpen = mDb != null;
			close();
			findSdcards();
			initLocation();
			if (wasOpen)
				open(false);
		}
	}

	/** Whether the export database can be kept on shared storage. */
	public boolean storesOnSD() {
		// False when no shared storage was found; otherwise it tries to create the data directory,
		// for example "<root>/bothermenotes" for the export adapter, and checks that it can be
		// written.
		if (internalSdcard == null && externalSdcard == null)
			return false;
		File dir = new File(mDataDir);
		return (dir.isDirectory() || dir.mkdirs()) && dir.canWrite();
	}

	/** Directory of the database, null for the app's normal database directory. */
	String getDatabaseDir() {
		return mDbDir;
	}

	public String getDataPath() {
		return mDataDir;
	}

	// ---- database

	static class NotesDbHelper extends SQLiteOpenHelper {
		/**
		 * Number of adapters that have opened this helper and not yet closed it; only changed
		 * while mHelpers is locked.
		 */
		int users = 0;
		/**
		 * The key under which this helper sits in mHelpers, used by close to remove it.
		 */
		final String path;

		NotesDbHelper(Context context, String path) {
			// Only the file name is given; the directory comes from the context passed in, which
			// open builds for this adapter.
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
			this.path = path;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// The column names here must match those in toContentValues and
			// createBotherMeNoteInfoFromCursor; a new field needs all three changed.
			db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, ident TEXT, text TEXT, "
				+ "flags INTEGER, creationTime INTEGER, expirationTime INTEGER, sheetType INTEGER, hueValue INTEGER, "
				+ "targetSaturation INTEGER, paintColor INTEGER, fontType INTEGER, fontSize INTEGER, fontAlign INTEGER, "
				+ "fontPath TEXT, photoCenterX REAL, photoCenterY REAL, photoScale REAL, photoAngle REAL, "
				+ "alarmType INTEGER, alarmTime INTEGER, alarmSound TEXT, snoozeInterval INTEGER, alarmEventId INTEGER, "
				+ "bugMeMode INTEGER, autoDeleteTime INTEGER, msgFrom TEXT, msgTo TEXT, msgGroup TEXT, "
				+ "msgSenderJid TEXT, msgSenderName TEXT, sentTime INTEGER, receiveTime INTEGER, sendState INTEGER)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	/** Opens the database; readOnly only allows falling back to a read-only database. */
	public void open(boolean readOnly) {
		synchronized (mHelpers) {
			// Opening an adapter that is already open does not count it twice.
			if (mDb != null)
				return;
			DatabaseContext dc = new DatabaseContext(App.getContext(), this);
			// The helper map is keyed by the full database path, so the internal, removable and
			// export databases each get their own helper.
			File dbFile = dc.getDatabasePath(DATABASE_NAME);
			String path = dbFile.getPath();
			NotesDbHelper helper = mHelpers.get(path);
			// a database file deleted meanwhile gets a helper of its own
			if (helper != null && !dbFile.exists())
				helper = null;
			// The replaced helper stays with the adapters still holding it; close checks the map
			// before removing an entry, so their closing does not drop this new one.
			if (helper == null) {
				helper = new NotesDbHelper(dc, path);
				mHelpers.put(path, helper);
			}
			SQLiteDatabase db;
			try {
				// With readOnly false an SQLiteException propagates and the adapter stays closed
				// with the count unchanged; with readOnly true a read-only database is accepted
				// instead.
				db = helper.getWritableDatabase();
			} catch (SQLiteException e) {
				if (!readOnly)
					throw e;
				db = helper.getReadableDatabase();
			}
			// Counted only after a database was obtained, so a failed open leaves nothing for
			// close to undo.
			helper.users++;
			mHelper = helper;
			mDb = db;
		}
	}

	public void close() {
		synchronized (mHelpers) {
			// Returns at once when not open, so a second close does not lower the count again.
			if (mDb == null)
				return;
			mDb = null;
			// The last adapter to leave closes the helper and removes the map entry only if it
			// still refers to this helper.
			if (--mHelper.users <= 0) {
				mHelper.close();
				if (mHelpers.get(mHelper.path) == mHelper)
					mHelpers.remove(mHelper.path);
			}
			mHelper = null;
		}
	}

	private SQLiteDatabase db() {
		// Read once into a local because another thread may set the field to null at any time.
		SQLiteDatabase db = mDb;
		if (db == null) {
			// An adapter used after close opens itself again, writable, and counts as a user until
			// closed once more.
			open(false);
			db = mDb;
		}
		return db;
	}

	public long createBotherMeNote(BotherMeNoteInfo info) {
		// A missing ident is filled in on the caller's object, so it sees the value that was
		// stored.
		if (info.ident == null || info.ident.length() == 0)
			info.ident = BotherMeNoteInfo.newIdent();
		ContentValues cv = toContentValues(info);
		// SQLiteDatabase.insert returns -1 on failure; info.id is set only for a real row id, and
		// the same value is returned.
		long id = db().insert(TABLE, null, cv);
		if (id >= 0)
			info.id = id;
		return id;
	}

	public boolean updateBotherMeNote(BotherMeNoteInfo info) {
		// False when no row has that id, for instance for a note never inserted, whose id is still
		// -1.
		return db().update(TABLE, toContentValues(info), "_id = ?", new String[] { Long.toString(info.id) }) > 0;
	}

	/** Deletes the row only; the caller takes care of the files. */
	public boolean deleteBotherMeNote(long id) {
		return db().delete(TABLE, "_id = ?", new String[] { Long.toString(id) }) > 0;
	}

	/** Deletes the note with its files. */
	public static boolean DeleteNote(long id) {
		// Uses its own adapter at the current location, opened and closed here.
		DataAdapter da = new DataAdapter();
		da.open(false);
		boolean ok = da.deleteBotherMeNote(id);
		// The files go even when no row was deleted; the result reports only the row.
		da.deleteNoteFiles(id);
		da.close();
		return ok;
	}

	private void deleteNoteFiles(long id) {
		// File.delete just returns false for a file that does not exist, so notes without a
		// drawing or photo need no checks.
		getFileStreamPath(getDrawingFileName(id)).delete();
		getFileStreamPath(getPhotoFileName(id)).delete();
		getFileStreamPath(getPreviewFileName(id)).delete();
		getFileStreamPath(getSheetFileName(id)).delete();
		getFileStreamPath(getResultFileName(id)).delete();
	}

	private void deleteWhere(String selection, String[] args) {
		// Files are removed for each matching id before the rows, while the ids can still be read;
		// a null selection matches every row.
		Cursor c = db().query(TABLE, new String[] { "_id" }, selection, args, null, null, null);
		while (c.moveToNext())
			deleteNoteFiles(c.getLong(0));
		c.close();
		db().delete(TABLE, selection, args);
	}

	/** Empties the database and removes the note files. */
	public void deleteAll() {
		deleteWhere(null, null);
	}

	public void deleteBotherMeNotesWithThisIdent(String ident) {
		// A null ident deletes nothing.
		if (ident != null)
			deleteWhere("ident = ?", new String[] { ident });
	}

	public Cursor fetchAllBotherMeNotes() {
		return fetchAllBotherMeNotes(null, "_id");
	}

	public Cursor fetchAllBotherMeNotes(String selection, String orderBy) {
		// A null projection returns all columns, which createBotherMeNoteInfoFromCursor needs. The
		// selection is used as raw SQL without arguments, and the caller must close the cursor.
		return db().query(TABLE, null, selection, null, null, null, orderBy);
	}

	/** All notes, oldest first: the last row is the newest (top) note. */
	public Cursor fetchAllBotherMeNotesSorted() {
		return fetchAllBotherMeNotes(null, "_id ASC");
	}

	public Cursor fetchAllBotherMeNotesWhere(String selection) {
		return fetchAllBotherMeNotes(selection, "_id");
	}

	public BotherMeNoteInfo fetchBotherMeNote(long id) {
		// The id is bound as an argument instead of being pasted into the SQL.
		return fetchOne("_id = ?", new String[] { Long.toString(id) }, null);
	}

	/** The first note matching the selection, or null. */
	public BotherMeNoteInfo fetchBotherMeNote(String selection) {
		// Raw SQL without arguments; with no ordering, which match comes first is up to SQLite.
		return fetchOne(selection, null, null);
	}

	/** The top note (highest id), or null when there are none. */
	public BotherMeNoteInfo getLastBotherMeNote() {
		return fetchOne(null, null, "_id DESC");
	}

	private BotherMeNoteInfo fetchOne(String selection, String[] args, String orderBy) {
		// The limit of "1" fetches at most one row, and the finally block closes the cursor on
		// every path.
		Cursor c = db().query(TABLE, null, selection, args, null, null, orderBy, "1");
		try {
			return c.moveToFirst() ? createBotherMeNoteInfoFromCursor(c) : null;
		} finally {
			c.close();
		}
	}

	/**
	 * _id is left out, so insert lets AUTOINCREMENT choose it and update never changes it.
	 */
	private static ContentValues toContentValues(BotherMeNoteInfo n) {
		ContentValues cv = new ContentValues();
		cv.put("ident", n.ident);
		cv.put("text", n.text);
		cv.put("flags", n.flags);
		cv.put("creationTime", n.creationTime);
		cv.put("expirationTime", n.expirationTime);
		cv.put("sheetType", n.sheetType);
		cv.put("hueValue", n.hueValue);
		cv.put("targetSaturation", n.targetSaturation);
		cv.put("paintColor", n.paintColor);
		cv.put("fontType", n.fontType);
		cv.put("fontSize", n.fontSize);
		cv.put("fontAlign", n.fontAlign);
		cv.put("fontPath", n.fontPath);
		cv.put("photoCenterX", n.photoCenterX);
		cv.put("photoCenterY", n.photoCenterY);
		cv.put("photoScale", n.photoScale);
		cv.put("photoAngle", n.photoAngle);
		cv.put("alarmType", n.alarmType);
		cv.put("alarmTime", n.alarmTime);
		cv.put("alarmSound", n.alarmSound);
		cv.put("snoozeInterval", n.snoozeInterval);
		cv.put("alarmEventId", n.alarmEventId);
		cv.put("bugMeMode", n.bugMeMode);
		cv.put("autoDeleteTime", n.autoDeleteTime);
		cv.put("msgFrom", n.msgFrom);
		cv.put("msgTo", n.msgTo);
		cv.put("msgGroup", n.msgGroup);
		cv.put("msgSenderJid", n.msgSenderJid);
		cv.put("msgSenderName", n.msgSenderName);
		cv.put("sentTime", n.sentTime);
		cv.put("receiveTime", n.receiveTime);
		cv.put("sendState", n.sendState);
		return cv;
	}

	/** The note of the cursor's current row, or null. */
	public static BotherMeNoteInfo createBotherMeNoteInfoFromCursor(Cursor c) {
		// Null when the cursor is missing or not on a row.
		if (c == null || c.isBeforeFirst() || c.isAfterLast())
			return null;
		try {
			BotherMeNoteInfo n = new BotherMeNoteInfo();
			// getColumnIndexOrThrow throws for a missing column, and the catch turns that into
			// null, so a cursor with only some columns yields no note.
			n.id = c.getLong(c.getColumnIndexOrThrow("_id"));
			n.ident = c.getString(c.getColumnIndexOrThrow("ident"));
			n.text = c.getString(c.getColumnIndexOrThrow("text"));
			n.flags = c.getInt(c.getColumnIndexOrThrow("flags"));
			n.creationTime = c.getLong(c.getColumnIndexOrThrow("creationTime"));
			n.expirationTime = c.getLong(c.getColumnIndexOrThrow("expirationTime"));
			n.sheetType = c.getInt(c.getColumnIndexOrThrow("sheetType"));
			n.hueValue = c.getInt(c.getColumnIndexOrThrow("hueValue"));
			n.targetSaturation = c.getInt(c.getColumnIndexOrThrow("targetSaturation"));
			n.paintColor = c.getInt(c.getColumnIndexOrThrow("paintColor"));
			n.fontType = c.getInt(c.getColumnIndexOrThrow("fontType"));
			n.fontSize = c.getInt(c.getColumnIndexOrThrow("fontSize"));
			n.fontAlign = c.getInt(c.getColumnIndexOrThrow("fontAlign"));
			n.fontPath = c.getString(c.getColumnIndexOrThrow("fontPath"));
			n.photoCenterX = c.getFloat(c.getColumnIndexOrThrow("photoCenterX"));
			n.photoCenterY = c.getFloat(c.getColumnIndexOrThrow("photoCenterY"));
			n.photoScale = c.getFloat(c.getColumnIndexOrThrow("photoScale"));
			n.photoAngle = c.getFloat(c.getColumnIndexOrThrow("photoAngle"));
			n.alarmType = c.getInt(c.getColumnIndexOrThrow("alarmType"));
			n.alarmTime = c.getLong(c.getColumnIndexOrThrow("alarmTime"));
			n.alarmSound = c.getString(c.getColumnIndexOrThrow("alarmSound"));
			n.snoozeInterval = c.getInt(c.getColumnIndexOrThrow("snoozeInterval"));
			n.alarmEventId = c.getLong(c.getColumnIndexOrThrow("alarmEventId"));
			n.bugMeMode = c.getInt(c.getColumnIndexOrThrow("bugMeMode"));
			n.autoDeleteTime = c.getLong(c.getColumnIndexOrThrow("autoDeleteTime"));
			n.msgFrom = c.getString(c.getColumnIndexOrThrow("msgFrom"));
			n.msgTo = c.getString(c.getColumnIndexOrThrow("msgTo"));
			n.msgGroup = c.getString(c.getColumnIndexOrThrow("msgGroup"));
			n.msgSenderJid = c.getString(c.getColumnIndexOrThrow("msgSenderJid"));
			n.msgSenderName = c.getString(c.getColumnIndexOrThrow("msgSenderName"));
			n.sentTime = c.getLong(c.getColumnIndexOrThrow("sentTime"));
			n.receiveTime = c.getLong(c.getColumnIndexOrThrow("receiveTime"));
			n.sendState = c.getInt(c.getColumnIndexOrThrow("sendState"));
			return n;
		} catch (Exception e) {
			Log.d(TAG, "createBotherMeNoteInfoFromCursor(): " + e);
			return null;
		}
	}

	// ---- note files

	public static String getDrawingFileName(long id) {
		// Names differ only by id and suffix; a note still at id -1 would get
		// "BotherMeNote-1Drawing.dat".
		return "BotherMeNote" + id + "Drawing.dat";
	}

	public static String getPhotoFileName(long id) {
		return "BotherMeNote" + id + "Photo.png";
	}

	public static String getPreviewFileName(long id) {
		return "BotherMeNote" + id + "Preview.png";
	}

	public static String getSheetFileName(long id) {
		return "BotherMeNote" + id + "Sheet.png";
	}

	public static String getResultFileName(long id) {
		return "BotherMeNote" + id + "Result.png";
	}

	public File getFileStreamPath(String name) {
		// Unlike Context.getFileStreamPath, this resolves against mDataDir, which may be on
		// removable or shared storage.
		return new File(mDataDir, name);
	}

	public File getPhotoFile(long id) {
		return getFileStreamPath(getPhotoFileName(id));
	}

	public FileInputStream openFileInput(String name) throws FileNotFoundException {
		return new FileInputStream(getFileStreamPath(name));
	}

	public FileOutputStream openFileOutput(String name) throws FileNotFoundException {
		// The directory is created on first write only; readers do not create it, and if it cannot
		// be created FileOutputStream throws FileNotFoundException.
		File dir = new File(mDataDir);
		if (!dir.exists())
			dir.mkdirs();
		return new FileOutputStream(getFileStreamPath(name));
	}

	public FileInputStream openDrawingFileInput(long id) throws FileNotFoundException {
		return openFileInput(getDrawingFileName(id));
	}

	public FileOutputStream openDrawingFileOutput(long id) throws FileNotFoundException {
		return openFileOutput(getDrawingFileName(id));
	}

	public FileInputStream openPhotoFileInput(long id) throws FileNotFoundException {
		return openFileInput(getPhotoFileName(id));
	}

	public FileOutputStream openPhotoFileOutput(long id) throws FileNotFoundException {
		return openFileOutput(getPhotoFileName(id));
	}

	public FileInputStream openPreviewFileInput(long id) throws FileNotFoundException {
		return openFileInput(getPreviewFileName(id));
	}

	public FileOutputStream openPreviewFileOutput(long id) throws FileNotFoundException {
		return openFileOutput(getPreviewFileName(id));
	}

	public FileInputStream openSheetFileInput(long id) throws FileNotFoundException {
		return openFileInput(getSheetFileName(id));
	}

	public FileOutputStream openSheetFileOutput(long id) throws FileNotFoundException {
		return openFileOutput(getSheetFileName(id));
	}

	public FileInputStream openResultFileInput(long id) throws FileNotFoundException {
		return openFileInput(getResultFileName(id));
	}

	public FileOutputStream openResultFileOutput(long id) throws FileNotFoundException {
		return openFileOutput(getResultFileName(id));
	}

	/** The strokes stored in the note's drawing file, null when there are none or on failure. */
	@SuppressWarnings("unchecked")
	public ArrayList<DrawingHelpers.DrawingPath> getPathsFromDrawingFile(long id)
			throws IOException, ClassNotFoundException {
		ObjectInputStream ois = null;
		try {
			// A missing file gives null just like a corrupt one; the cast checks only the list,
			// and element types show up only when the strokes are used.
			ois = new ObjectInputStream(new BufferedInputStream(openDrawingFileInput(id)));
			return (ArrayList<DrawingHelpers.DrawingPath>) ois.readObject();
		} catch (Exception e) {
			Log.d(TAG, "getPathsFromDrawingFile(" + id + "): " + e);
			return null;
		} finally {
			if (ois != null)
				try { ois.close(); } catch (IOException e) {}
		}
	}

	public void putPathsToDrawingFile(long id, ArrayList<DrawingHelpers.DrawingPath> paths) throws IOException {
		// Replaces any existing drawing file; closing in finally flushes the buffered data even
		// when writeObject throws.
		ObjectOutputStream oos = new ObjectOutputStream(new BufferedOutputStream(openDrawingFileOutput(id)));
		try {
			oos.writeObject(paths);
		} finally {
			oos.close();
		}
	}

	/**
	 * One note. flags: bit 0 drawing, bit 1 photo, bit 2 solid color, bit 3 selfie check, bit 4
	 * scaled (placed) photo; a new photo note starts with 18 (photo, placed).
	 */
	public static class BotherMeNoteInfo implements Serializable {

		/**
		 * Kept at 1L so a class with added fields still reads streams written by WriteToStream,
		 * under Java serialization's compatibility rules.
		 */
		private static final long serialVersionUID = 1L;

		/**
		 * Each flag is one bit of flags: 5 means drawing plus solid colour, 18 means photo plus
		 * placed photo.
		 */
		static final int FLAG_DRAWING = 1;
		static final int FLAG_PHOTO = 2;
		static final int FLAG_SOLID_COLOR = 4;
		static final int FLAG_SELFIE_CHECK = 8;
		static final int FLAG_SCALED_PHOTO = 16;

		/**
		 * -1 until createBotherMeNote stores a row id here.
		 */
		long id = -1;
		String ident;
		String text = "";
		int flags;
		long creationTime, expirationTime;
		int sheetType;
		int hueValue;
		int targetSaturation = 128;
		int paintColor = 0xff000000;
		int fontType = 0;
		int fontSize = 30;
		int fontAlign = 3;
		String fontPath;
		float photoCenterX, photoCenterY, photoScale = 1f, photoAngle;
		int alarmType;
		long alarmTime;
		String alarmSound = "";
		int snoozeInterval;
		long alarmEventId;
		int bugMeMode;
		long autoDeleteTime;
		String msgFrom, msgTo, msgGroup, msgSenderJid;
		String msgSenderName = "";
		long sentTime, receiveTime;
		int sendState;

		/**
		 * Used when reading rows; it leaves ident null, which createBotherMeNote fills in for
		 * objects that are inserted.
		 */
		BotherMeNoteInfo() {
		}

		/** A new note: flags, creation time, expiration time, sheet (template) type. */
		public BotherMeNoteInfo(int flags, long creationTime, long expirationTime, int sheetType) {
			this.flags = flags;
			this.creationTime = creationTime;
			this.expirationTime = expirationTime;
			this.sheetType = sheetType;
			this.ident = newIdent();
			// Any Throwable from the template lookup gives hue 0, so building a note never fails
			// on it.
			try {
				// the sheet keeps its own colour
				this.hueValue = TemplateManager.getHueValue(sheetType);
			} catch (Throwable t) {
				this.hueValue = 0;
			}
		}

		static String newIdent() {
			// A random UUID as 32 hex characters without hyphens; deleteBotherMeNotesWithThisIdent
			// finds notes by it.
			return UUID.randomUUID().toString().replace("-", "");
		}

		/** Writes the note for the Bluetooth transfer; the stream stays open. */
		public void WriteToStream(OutputStream os) throws IOException {
			// Each call writes its own stream header and only flushes, so the caller can go on
			// using os and the reader needs a new ObjectInputStream for each note.
			ObjectOutputStream oos = new ObjectOutputStream(os);
			oos.writeObject(this);
			oos.flush();
		}

		/** Days since creation, frozen at the expiration time. */
		public float getAgeInDays() {
			long end = System.currentTimeMillis();
			// An expirationTime of 0 means the age keeps growing; after expiry it stays at
			// expirationTime minus creationTime.
			if (expirationTime > 0 && end > expirationTime)
				end = expirationTime;
			// Milliseconds over a day's 86400000: a note created 36 hours ago gives 1.5. A
			// creation time in the future gives 0.
			float age = (end - creationTime) / 86400000f;
			return age < 0 ? 0 : age;
		}

		private void setFlag(int flag, boolean on) {
			// Sets or clears just that bit: with flags 18, setSolidColor(true) gives 22, and then
			// setHasPhoto(false) gives 20.
			flags = on ? flags | flag : flags & ~flag;
		}

		public long getId() { return id; }
		public void setId(long id) { this.id = id; }
		public String getIdent() { return ident; }
		public void setIdent(String ident) { this.ident = ident; }
		public String getText() { return text; }
		public void setText(String text) { this.text = text; }

		public boolean hasDrawing() { return (flags & FLAG_DRAWING) != 0; }
		public void setHasDrawing(boolean b) { setFlag(FLAG_DRAWING, b); }
		public boolean hasPhoto() { return (flags & FLAG_PHOTO) != 0; }
		public void setHasPhoto(boolean b) { setFlag(FLAG_PHOTO, b); }
		public boolean hasSolidColor() { return (flags & FLAG_SOLID_COLOR) != 0; }
		public void setSolidColor(boolean b) { setFlag(FLAG_SOLID_COLOR, b); }
		public boolean hasSelfieCheckSet() { return (flags & FLAG_SELFIE_CHECK) != 0; }
		public void setSelfieCheck(boolean b) { setFlag(FLAG_SELFIE_CHECK, b); }
		public boolean hasScaledPhoto() { return (flags & FLAG_SCALED_PHOTO) != 0; }
		public void setHasScaledPhoto(boolean b) { setFlag(FLAG_SCALED_PHOTO, b); }

		public long getCreationTime() { return creationTime; }
		public void setCreationTime(long t) { creationTime = t; }
		/**
		 * Set only by the constructor and by reading a row; there is no setter.
		 */
		public long getExpirationTime() { return expirationTime; }
		public int getSheetType() { return sheetType; }
		public void setSheetType(int t) { sheetType = t; }
		public int getHueValue() { return hueValue; }
		public void setHueValue(int h) { hueValue = h; }
		public int getTargetSaturation() { return targetSaturation; }
		public void setTargetSaturation(int s) { targetSaturation = s; }
		public int getPaintColor() { return paintColor; }
		public void setPaintColor(int c) { paintColor = c; }
		public int getFontType() { return fontType; }
		public void setFontType(int t) { fontType = t; }
		public int getFontSize() { return fontSize; }
		public void setFontSize(int s) { fontSize = s; }
		public int getFontAlign() { return fontAlign; }
		public void setFontAlign(int a) { fontAlign = a; }
		public String getFontPath() { return fontPath; }

		public float getPhotoCenterX() { return photoCenterX; }
		public float getPhotoCenterY() { return photoCenterY; }
		public float getPhotoScale() { return photoScale; }
		public float getPhotoAngle() { return photoAngle; }
		/**
		 * The four placement values can only be set together here; each has its own getter.
		 */
		public void setPhotoScaling(float centerX, float centerY, float scale, float angle) {
			photoCenterX = centerX;
			photoCenterY = centerY;
			photoScale = scale;
			photoAngle = angle;
		}

		public int getAlarmType() { return alarmType; }
		public void setAlarmType(int t) { alarmType = t; }
		public long getAlarmTime() { return alarmTime; }
		public void setAlarmTime(long t) { alarmTime = t; }
		public String getAlarmSound() { return alarmSound; }
		public void setAlarmSound(String s) { alarmSound = s; }
		public int getSnoozeInterval() { return snoozeInterval; }
		public void setSnoozeInterval(int i) { snoozeInterval = i; }
		public long getAlarmEventId() { return alarmEventId; }
		public void setAlarmEventId(long id) { alarmEventId = id; }
		public int getBugMeMode() { return bugMeMode; }
		public void setBugMeMode(int m) { bugMeMode = m; }
		public long getAutoDeleteTime() { return autoDeleteTime; }
		public void setAutoDeleteTime(long t) { autoDeleteTime = t; }

		public String getMsgFrom() { return msgFrom; }
		public void setMsgFrom(String s) { msgFrom = s; }
		public String getMsgTo() { return msgTo; }
		public void setMsgTo(String s) { msgTo = s; }
		public String getMsgGroup() { return msgGroup; }
		public void setMsgGroup(String s) { msgGroup = s; }
		public String getMsgSenderJid() { return msgSenderJid; }
		public void setMsgSenderJid(String s) { msgSenderJid = s; }
		public String getMsgSenderName() { return msgSenderName; }
		public void setMsgSenderName(String s) { msgSenderName = s; }
		public long getSentTime() { return sentTime; }
		public void setSentTime(long t) { sentTime = t; }
		public long getReceiveTime() { return receiveTime; }
		public void setReceiveTime(long t) { receiveTime = t; }
		public int getSendState() { return sendState; }
		public void setSendState(int s) { sendState = s; }
	}
}
