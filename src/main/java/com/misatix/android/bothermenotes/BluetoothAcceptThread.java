package com.misatix.android.bothermenotes;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.io.DataInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * The receiving side of the Bluetooth note transfer: listens for other devices and stores the
 * notes they send. Mirrors NoteManagerActivity.ConnectThread: two version bytes each way, the
 * note (BotherMeNoteInfo.WriteToStream), the drawing and the photo as 8-byte length plus bytes,
 * then one byte back once the note is stored.
 */
public class BluetoothAcceptThread extends Thread {

	private final UUID MY_UUID = UUID.fromString("2617e950-1f67-11e2-81c1-0800200c9a66");
	/**
	 * null when Bluetooth is off, the permission is missing or listening failed.
	 */
	public BluetoothServerSocket mmServerSocket;

	public BluetoothAcceptThread() {
		Context context = App.getContext();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		try {
			if (adapter != null && adapter.isEnabled() && (Build.VERSION.SDK_INT < Build.VERSION_CODES.S
					|| ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED))
				mmServerSocket = adapter.listenUsingInsecureRfcommWithServiceRecord(context.getString(R.string.app_name), MY_UUID);
		} catch (Exception e) {
			Log.d("BluetoothAcceptThread", "listen failed: " + e);
		}
	}

	public void run() {
		Log.d("BluetoothAcceptThread", "run()");
		while (!isInterrupted()) {
			BluetoothSocket socket;
			try {
				socket = mmServerSocket.accept();
			} catch (IOException e) {
				break; // closed or interrupted
			}
			if (socket != null)
				receiveNote(socket);
		}
		closeServerSocket();
	}

	/**
	 * Also closes the server socket, which ends a blocking accept().
	 */
	@Override
	public void interrupt() {
		super.interrupt();
		closeServerSocket();
	}

	private void closeServerSocket() {
		try {
			mmServerSocket.close();
		} catch (Exception e) {
			Log.d("BluetoothAcceptThread", "close: " + e);
		}
	}

	private void receiveNote(BluetoothSocket socket) {
		Context context = App.getContext();
		broadcast("com.misatix.android.bothermenotes.EXTERNAL_PROGRESS_SHOW");
		boolean stored = false;
		try {
			DataInputStream is = new DataInputStream(socket.getInputStream());
			OutputStream os = socket.getOutputStream();
			int myVer = 0;
			try {
				myVer = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
			} catch (PackageManager.NameNotFoundException e) {
				Log.d("BluetoothAcceptThread", "getPackageInfo() failed");
			}
			os.write(myVer >> 8);
			os.write(myVer & 0xFF);
			os.flush();
			int otherVer = is.readUnsignedShort();
			// as the sender does: an older peer below 128 speaks another format
			if (otherVer < myVer && otherVer < 128)
				throw new IOException("sender too old: " + otherVer);
			DataAdapter.BotherMeNoteInfo info = (DataAdapter.BotherMeNoteInfo) new ObjectInputStream(is).readObject();
			byte[] drawing = info.hasDrawing() ? readFile(is) : null;
			byte[] photo = info.hasPhoto() ? readFile(is) : null;
			// kept as a local note, like a copy of a received chat note
			info.setMsgGroup(null);
			info.setSendState(0);
			info.setReceiveTime(0);
			DataAdapter dataAdapter = new DataAdapter();
			dataAdapter.open(false);
			long id = dataAdapter.createBotherMeNote(info);
			dataAdapter.close();
			if (drawing != null)
				writeFile(dataAdapter.openDrawingFileOutput(id), drawing);
			if (photo != null)
				writeFile(dataAdapter.openPhotoFileOutput(id), photo);
			Log.d("BluetoothAcceptThread", "note received via bluetooth: " + id);
			stored = true;
			os.write(1); // the sender waits for this before closing
			os.flush();
		} catch (Exception e) {
			Log.d("BluetoothAcceptThread", "receiveNote: " + e);
		}
		try {
			socket.close();
		} catch (IOException e) {
			Log.d("BluetoothAcceptThread", "close: " + e);
		}
		broadcast(stored ? "com.misatix.android.bothermenotes.BLUETOOTH_NOTE_RECEIVED" : "com.misatix.android.bothermenotes.EXTERNAL_PROGRESS_HIDE");
	}

	/**
	 * 8-byte big-endian length, then the bytes.
	 */
	private static byte[] readFile(DataInputStream is) throws IOException {
		byte[] data = new byte[(int) is.readLong()];
		is.readFully(data);
		return data;
	}

	private static void writeFile(FileOutputStream fos, byte[] data) throws IOException {
		try {
			fos.write(data);
		} finally {
			fos.close();
		}
	}

	private static void broadcast(String action) {
		App.getContext().sendBroadcast(new Intent(action).setPackage(App.getContext().getPackageName()));
	}
}
