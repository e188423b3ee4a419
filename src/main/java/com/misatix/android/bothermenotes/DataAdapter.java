package com.misatix.android.bothermenotes;

import android.database.Cursor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * The notes database and the files of each note (drawing, photo, preview, sheet and result).
 * 
 * new DataAdapter() uses the storage chosen in the settings (internal, or removable storage when
 * "storeDataOnSD" is set); new DataAdapter(true) is the export database on shared storage. The
 * file methods work like a Context's, in the adapter's note directory, and need no open().
 * 
 * Skeleton: the members the app calls, not implemented yet.
 */
public class DataAdapter {

	public static String externalSdcard;
	public static String internalSdcard;

	public DataAdapter() {
		// TODO skeleton
	}

	public DataAdapter(boolean export) {
		// TODO skeleton
	}

	public static String getBestSdcard() {
		// TODO skeleton
		return "";
	}

	public static String getExternalSdcard() {
		// TODO skeleton
		return null;
	}

	public static BotherMeNoteInfo createBotherMeNoteInfoFromCursor(Cursor cursor) {
		// TODO skeleton
		return null;
	}

	public static boolean DeleteNote(long id) {
		// TODO skeleton
		return false;
	}

	public static String getDrawingFileName(long id) {
		// TODO skeleton
		return "";
	}

	public static String getPhotoFileName(long id) {
		// TODO skeleton
		return "";
	}

	public static String getPreviewFileName(long id) {
		// TODO skeleton
		return "";
	}

	public static String getResultFileName(long id) {
		// TODO skeleton
		return "";
	}

	public static String getSheetFileName(long id) {
		// TODO skeleton
		return "";
	}

	public void open(boolean readOnly) {
		// TODO skeleton
	}

	public void close() {
		// TODO skeleton
	}

	public void reInit() {
		// TODO skeleton
	}

	public boolean storesOnSD() {
		// TODO skeleton
		return false;
	}

	public String getDataPath() {
		// TODO skeleton
		return "";
	}

	public long createBotherMeNote(BotherMeNoteInfo info) {
		// TODO skeleton
		return 0;
	}

	public boolean updateBotherMeNote(BotherMeNoteInfo info) {
		// TODO skeleton
		return false;
	}

	public boolean deleteBotherMeNote(long id) {
		// TODO skeleton
		return false;
	}

	public void deleteBotherMeNotesWithThisIdent(String ident) {
		// TODO skeleton
	}

	public void deleteAll() {
		// TODO skeleton
	}

	public Cursor fetchAllBotherMeNotes() {
		// TODO skeleton
		return null;
	}

	public Cursor fetchAllBotherMeNotes(String selection, String orderBy) {
		// TODO skeleton
		return null;
	}

	public Cursor fetchAllBotherMeNotesSorted() {
		// TODO skeleton
		return null;
	}

	public Cursor fetchAllBotherMeNotesWhere(String selection) {
		// TODO skeleton
		return null;
	}

	public BotherMeNoteInfo fetchBotherMeNote(long id) {
		// TODO skeleton
		return null;
	}

	public BotherMeNoteInfo fetchBotherMeNote(String selection) {
		// TODO skeleton
		return null;
	}

	public BotherMeNoteInfo getLastBotherMeNote() {
		// TODO skeleton
		return null;
	}

	public File getFileStreamPath(String name) {
		// TODO skeleton
		return null;
	}

	public File getPhotoFile(long id) {
		// TODO skeleton
		return null;
	}

	public FileInputStream openFileInput(String name) throws FileNotFoundException {
		// TODO skeleton
		return null;
	}

	public FileOutputStream openFileOutput(String name) throws FileNotFoundException {
		// TODO skeleton
		return null;
	}

	public FileInputStream openDrawingFileInput(long id) throws FileNotFoundException {
		// TODO skeleton
		return null;
	}

	public FileOutputStream openDrawingFileOutput(long id) throws FileNotFoundException {
		// TODO skeleton
		return null;
	}

	public FileInputStream openPhotoFileInput(long id) throws FileNotFoundException {
		// TODO skeleton
		return null;
	}

	public FileOutputStream openPhotoFileOutput(long id) throws FileNotFoundException {
		// TODO skeleton
		return null;
	}

	public FileInputStream openPreviewFileInput(long id) throws FileNotFoundException {
		// TODO skeleton
		return null;
	}

	public FileOutputStream openPreviewFileOutput(long id) throws FileNotFoundException {
		// TODO skeleton
		return null;
	}

	public FileInputStream openResultFileInput(long id) throws FileNotFoundException {
		// TODO skeleton
		return null;
	}

	public FileOutputStream openResultFileOutput(long id) throws FileNotFoundException {
		// TODO skeleton
		return null;
	}

	public FileInputStream openSheetFileInput(long id) throws FileNotFoundException {
		// TODO skeleton
		return null;
	}

	public FileOutputStream openSheetFileOutput(long id) throws FileNotFoundException {
		// TODO skeleton
		return null;
	}

	public ArrayList<DrawingHelpers.DrawingPath> getPathsFromDrawingFile(long id)
			throws IOException, ClassNotFoundException {
		// TODO skeleton
		return null;
	}

	public void putPathsToDrawingFile(long id, ArrayList<DrawingHelpers.DrawingPath> paths) throws IOException {
		// TODO skeleton
	}

	/**
	 * One note: a row of the notes database.
	 */
	public static class BotherMeNoteInfo {

		public BotherMeNoteInfo(int noteKind, long creationTime, long expirationTime, int sheetType) {
			// TODO skeleton
		}

		public void WriteToStream(OutputStream os) throws IOException {
			// TODO skeleton
		}

		public long getId() {
			// TODO skeleton
			return 0;
		}

		public String getIdent() {
			// TODO skeleton
			return null;
		}

		public void setIdent(String ident) {
			// TODO skeleton
		}

		public String getText() {
			// TODO skeleton
			return null;
		}

		public float getAgeInDays() {
			// TODO skeleton
			return 0;
		}

		public long getCreationTime() {
			// TODO skeleton
			return 0;
		}

		public void setCreationTime(long creationTime) {
			// TODO skeleton
		}

		public long getExpirationTime() {
			// TODO skeleton
			return 0;
		}

		public long getAlarmEventId() {
			// TODO skeleton
			return 0;
		}

		public void setAlarmEventId(long alarmEventId) {
			// TODO skeleton
		}

		public String getAlarmSound() {
			// TODO skeleton
			return null;
		}

		public void setAlarmSound(String alarmSound) {
			// TODO skeleton
		}

		public long getAlarmTime() {
			// TODO skeleton
			return 0;
		}

		public void setAlarmTime(long alarmTime) {
			// TODO skeleton
		}

		public int getAlarmType() {
			// TODO skeleton
			return 0;
		}

		public void setAlarmType(int alarmType) {
			// TODO skeleton
		}

		public long getAutoDeleteTime() {
			// TODO skeleton
			return 0;
		}

		public void setAutoDeleteTime(long autoDeleteTime) {
			// TODO skeleton
		}

		public int getBugMeMode() {
			// TODO skeleton
			return 0;
		}

		public void setBugMeMode(int bugMeMode) {
			// TODO skeleton
		}

		public int getSnoozeInterval() {
			// TODO skeleton
			return 0;
		}

		public void setSnoozeInterval(int snoozeInterval) {
			// TODO skeleton
		}

		public boolean hasDrawing() {
			// TODO skeleton
			return false;
		}

		public void setHasDrawing(boolean hasDrawing) {
			// TODO skeleton
		}

		public boolean hasPhoto() {
			// TODO skeleton
			return false;
		}

		public void setHasPhoto(boolean hasPhoto) {
			// TODO skeleton
		}

		public boolean hasScaledPhoto() {
			// TODO skeleton
			return false;
		}

		public float getPhotoAngle() {
			// TODO skeleton
			return 0;
		}

		public float getPhotoCenterX() {
			// TODO skeleton
			return 0;
		}

		public float getPhotoCenterY() {
			// TODO skeleton
			return 0;
		}

		public float getPhotoScale() {
			// TODO skeleton
			return 0;
		}

		public void setPhotoScaling(float centerX, float centerY, float scale, float angle) {
			// TODO skeleton
		}

		public int getFontAlign() {
			// TODO skeleton
			return 0;
		}

		public String getFontPath() {
			// TODO skeleton
			return null;
		}

		public int getFontSize() {
			// TODO skeleton
			return 0;
		}

		public int getFontType() {
			// TODO skeleton
			return 0;
		}

		public int getPaintColor() {
			// TODO skeleton
			return 0;
		}

		public int getSheetType() {
			// TODO skeleton
			return 0;
		}

		public void setSheetType(int sheetType) {
			// TODO skeleton
		}

		public int getHueValue() {
			// TODO skeleton
			return 0;
		}

		public void setHueValue(int hueValue) {
			// TODO skeleton
		}

		public boolean hasSolidColor() {
			// TODO skeleton
			return false;
		}

		public void setSolidColor(boolean solidColor) {
			// TODO skeleton
		}

		public int getTargetSaturation() {
			// TODO skeleton
			return 0;
		}

		public String getMsgFrom() {
			// TODO skeleton
			return null;
		}

		public String getMsgTo() {
			// TODO skeleton
			return null;
		}

		public void setMsgTo(String msgTo) {
			// TODO skeleton
		}

		public String getMsgGroup() {
			// TODO skeleton
			return null;
		}

		public void setMsgGroup(String msgGroup) {
			// TODO skeleton
		}

		public String getMsgSenderJid() {
			// TODO skeleton
			return null;
		}

		public String getMsgSenderName() {
			// TODO skeleton
			return "";
		}

		public long getReceiveTime() {
			// TODO skeleton
			return 0;
		}

		public void setReceiveTime(long receiveTime) {
			// TODO skeleton
		}

		public void setSentTime(long sentTime) {
			// TODO skeleton
		}

		public int getSendState() {
			// TODO skeleton
			return 0;
		}

		public void setSendState(int sendState) {
			// TODO skeleton
		}

		public boolean hasSelfieCheckSet() {
			// TODO skeleton
			return false;
		}
	}
}
