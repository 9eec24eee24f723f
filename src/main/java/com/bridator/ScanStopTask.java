/*
 * Timer task that stops the LE scan through LocalBluetoothCore.stopScan on the Timer's thread.
 */
package com.bridator;

import java.util.TimerTask;

/**
 * scan stopping task
 */
final class ScanStopTask extends TimerTask {

	@Override
	public final void run() {
		LocalBluetoothCore.stopScan();
	}

}
