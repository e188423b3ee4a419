package com.misatix.android.bothermenotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.os.Environment;
import android.os.Process;
import android.os.storage.StorageManager;
import android.preference.PreferenceManager;

import com.misatix.android.bothermenotes.DataAdapter.BotherMeNoteInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class DataAdapterTest {

	private static void writeFile(FileOutputStream fos, int b) throws Exception {
		fos.write(b);
		fos.close();
	}

	@Test
	public void noteRoundTripsWithItsFiles() throws Exception {
		long now = System.currentTimeMillis();
		BotherMeNoteInfo info = new BotherMeNoteInfo(0, now - 3 * 86400000L, now + 4 * 86400000L, 0);
		info.setText("buy milk");
		info.setAlarmType(9);
		info.setAlarmTime(now + 60000);
		info.setMsgGroup("g");
		DataAdapter da = new DataAdapter();
		da.open(false);
		long id = da.createBotherMeNote(info);
		assertEquals(id, info.getId());

		DrawingHelpers.DrawingPath path = new DrawingHelpers.DrawingPath();
		path.lines.add(new DrawingHelpers.Line(1, 2, 3, 4));
		ArrayList<DrawingHelpers.DrawingPath> paths = new ArrayList<DrawingHelpers.DrawingPath>();
		paths.add(path);
		da.putPathsToDrawingFile(id, paths);
		info.setHasDrawing(true);
		assertTrue(da.updateBotherMeNote(info));
		writeFile(da.openResultFileOutput(id), 7);
		writeFile(da.openPreviewFileOutput(id), 8);
		da.close();

		// files work without open(); the note comes back by id and by ident
		DataAdapter da2 = new DataAdapter();
		assertEquals(3f, da2.fetchBotherMeNote(id).getAgeInDays(), 0.01f);
		assertEquals(3f, da2.getPathsFromDrawingFile(id).get(0).lines.get(0).x1, 0f);
		assertEquals(7, da2.openResultFileInput(id).read());
		da2.open(true);
		BotherMeNoteInfo byIdent = da2.fetchBotherMeNote("ident = \"" + info.getIdent() + "\"");
		assertEquals(id, byIdent.getId());
		assertEquals("buy milk", byIdent.getText());
		assertEquals(9, byIdent.getAlarmType());
		assertTrue(byIdent.hasDrawing());
		assertFalse(byIdent.hasPhoto());

		// the note goes over a stream (Bluetooth) with raw bytes behind it
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byIdent.WriteToStream(bos);
		bos.write(42);
		ByteArrayInputStream bis = new ByteArrayInputStream(bos.toByteArray());
		assertEquals("buy milk", ((BotherMeNoteInfo) new ObjectInputStream(bis).readObject()).getText());
		assertEquals(42, bis.read());

		// move to top: the note is created again under a new, higher id and the old row deleted
		BotherMeNoteInfo other = new BotherMeNoteInfo(18, now, now, 0);
		long otherId = da2.createBotherMeNote(other);
		assertEquals(otherId, da2.getLastBotherMeNote().getId());
		long newId = da2.createBotherMeNote(byIdent);
		da2.deleteBotherMeNote(id);
		assertEquals(newId, byIdent.getId());
		assertEquals(newId, da2.getLastBotherMeNote().getId());
		assertNull(da2.fetchBotherMeNote(id));
		Cursor c = da2.fetchAllBotherMeNotesSorted();
		assertEquals(2, c.getCount());
		c.moveToLast();
		assertEquals("buy milk", DataAdapter.createBotherMeNoteInfoFromCursor(c).getText());
		c.close();
		da2.close();

		// DeleteNote removes the row and its files
		writeFile(da2.openResultFileOutput(newId), 9);
		File result = da2.getFileStreamPath(DataAdapter.getResultFileName(newId));
		assertTrue(result.exists());
		assertTrue(DataAdapter.DeleteNote(newId));
		assertFalse(result.exists());
		assertEquals(otherId, new DataAdapter().getLastBotherMeNote().getId());
	}

	@Test
	public void sdCardSettingMovesTheDatabaseAndDatabaseContextFindsTheOldOne() throws Exception {
		Context ctx = App.getContext();
		File sd = new File(ctx.getCacheDir(), "sdcard");
		sd.mkdirs();
		StorageManager sm = (StorageManager) ctx.getSystemService(Context.STORAGE_SERVICE);
		shadowOf(sm).addStorageVolume(new StorageVolumeBuilder("sd", sd, "SD card", Process.myUserHandle(), Environment.MEDIA_MOUNTED)
				.setIsRemovable(true).build());

		DataAdapter internal = new DataAdapter();
		internal.open(false);
		internal.createBotherMeNote(new BotherMeNoteInfo(0, 1, 2, 0));

		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("storeDataOnSD", true).apply();
		DataAdapter onSd = new DataAdapter();
		assertEquals(sd.getPath(), DataAdapter.externalSdcard);
		onSd.open(false);
		assertNull(onSd.getLastBotherMeNote());
		onSd.createBotherMeNote(new BotherMeNoteInfo(0, 1, 2, 0));
		assertTrue(onSd.getDataPath().startsWith(sd.getPath()));

		File oldDb = new DatabaseContext(ctx, internal).getDatabasePath("data.db");
		File newDb = new DatabaseContext(ctx, onSd).getDatabasePath("data.db");
		assertEquals(ctx.getDatabasePath("data.db"), oldDb);
		assertTrue(newDb.getPath().startsWith(sd.getPath()));
		assertTrue(oldDb.exists() && newDb.exists());
		internal.close();
		onSd.close();

		// the old database deleted, a new adapter there starts empty
		assertTrue(oldDb.delete());
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("storeDataOnSD", false).apply();
		onSd.reInit();
		assertEquals(ctx.getFilesDir().getPath(), onSd.getDataPath());
		assertNull(onSd.getLastBotherMeNote());
		assertNotNull(new DataAdapter(true).getDataPath());
		assertNotEquals(new DataAdapter(true).getDataPath(), onSd.getDataPath());
		onSd.close();
	}
}
