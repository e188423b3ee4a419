package com.misatix.android.bothermenotes;

import android.bluetooth.BluetoothServerSocket;

/**
 * The receiving side of the Bluetooth note transfer: listens for other devices and stores the
 * notes they send.
 * 
 * Skeleton: the members the app calls, not implemented yet.
 */
public class BluetoothAcceptThread extends Thread {

	public BluetoothServerSocket mmServerSocket;

	public BluetoothAcceptThread() {
		// TODO skeleton
	}
}
