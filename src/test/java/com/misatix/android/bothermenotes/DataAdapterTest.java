/*
 * Runs the note store through a whole life in one test. A note is created and given a drawing, a
 * result file and a preview file. It is then read back by id and by a where clause on its ident,
 * and written to a stream. Next it is moved to the top by creating it again under a new id, and
 * finally deleted with its files. Reads by id and file access run on a DataAdapter that was never
 * opened, while the where-clause fetch and the sorted cursor run after open().
 */
package com.misatix.android.bothermenotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.misatix.android.bothermenotes.DataAdapter.BotherMeNoteInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class DataAdapterTest {

	/**
	 * Writes one byte and closes the stream, enough to create each file with known content.
	 */
	private static void writeFile(FileOutputStream fos, int b) throws Exception {
		fos.write(b);
		fos.close();
	}

	@Test
	public void noteRoundTripsWithItsFiles() throws Exception {
		long now = System.currentTimeMillis();
		// Created three days ago and expiring in four, so the age read back is 3 days.
		BotherMeNoteInfo info = new BotherMeNoteInfo(0, now - 3 * 86400000L, now + 4 * 86400000L, 0);
		info.setText("buy milk");
		info.setAlarmType(9);
		info.setAlarmTime(now + 60000);
		info.setMsgGroup("g");
		DataAdapter da = new DataAdapter();
		da.open(false);
		// The returned id is also set on the info object.
		long id = da.createBotherMeNote(info);
		assertEquals(id, info.getId());

		DrawingHelpers.DrawingPath path = new DrawingHelpers.DrawingPath();
		path.lines.add(new DrawingHelpers.Line(1, 2, 3, 4));
		ArrayList<DrawingHelpers.DrawingPath> paths = new ArrayList<DrawingHelpers.DrawingPath>();
		paths.add(path);
		// The drawing goes to a file keyed by id; the note's flag is set separately and saved by
		// the update.
		da.putPathsToDrawingFile(id, paths);
		info.setHasDrawing(true);
		assertTrue(da.updateBotherMeNote(info));
		writeFile(da.openResultFileOutput(id), 7);
		writeFile(da.openPreviewFileOutput(id), 8);
		da.close();

		// files work without open(); the note comes back by id and by ident
		DataAdapter da2 = new DataAdapter();
		assertEquals(3f, da2.fetchBotherMeNote(id).getAgeInDays(), 0.01f);
		// Line(1, 2, 3, 4) comes back with 3 as x1.
		assertEquals(3f, da2.getPathsFromDrawingFile(id).get(0).lines.get(0).x1, 0f);
		assertEquals(7, da2.openResultFileInput(id).read());
		da2.open(true);
		// The text is used as an SQL where clause with the ident in double quotes.
		BotherMeNoteInfo byIdent = da2.fetchBotherMeNote("ident = \"" + info.getIdent() + "\"");
		assertEquals(id, byIdent.getId());
		assertEquals("buy milk", byIdent.getText());
		assertEquals(9, byIdent.getAlarmType());
		assertTrue(byIdent.hasDrawing());
		assertFalse(byIdent.hasPhoto());

		// the note goes over a stream (Bluetooth) with raw bytes behind it
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byIdent.WriteToStream(bos);
		// One raw byte follows the object; reading the object leaves that byte in the stream.
		bos.write(42);
		ByteArrayInputStream bis = new ByteArrayInputStream(bos.toByteArray());
		assertEquals("buy milk", ((BotherMeNoteInfo) new ObjectInputStream(bis).readObject()).getText());
		assertEquals(42, bis.read());

		// move to top: the note is created again under a new, higher id and the old row deleted
		BotherMeNoteInfo other = new BotherMeNoteInfo(18, now, now, 0);
		long otherId = da2.createBotherMeNote(other);
		assertEquals(otherId, da2.getLastBotherMeNote().getId());
		// Creating the fetched note again gives it a new id above otherId and sets that id on the
		// object.
		long newId = da2.createBotherMeNote(byIdent);
		da2.deleteBotherMeNote(id);
		assertEquals(newId, byIdent.getId());
		assertEquals(newId, da2.getLastBotherMeNote().getId());
		assertNull(da2.fetchBotherMeNote(id));
		Cursor c = da2.fetchAllBotherMeNotesSorted();
		// Two rows remain, and the moved note sorts last.
		assertEquals(2, c.getCount());
		c.moveToLast();
		assertEquals("buy milk", DataAdapter.createBotherMeNoteInfoFromCursor(c).getText());
		c.close();
		// da2 is closed here, yet its file calls and the static DeleteNote below still work.
		da2.close();

		// DeleteNote removes the row and its files
		writeFile(da2.openResultFileOutput(newId), 9);
		File result = da2.getFileStreamPath(DataAdapter.getResultFileName(newId));
		assertTrue(result.exists());
		assertTrue(DataAdapter.DeleteNote(newId));
		assertFalse(result.exists());
		// With the moved note gone, the other note is the last one again.
		assertEquals(otherId, new DataAdapter().getLastBotherMeNote().getId());
	}
}
