/*
 * Requests one remote RSSI read over the device's gatt for a queued request and sends a -2
 * READ_REMOTE_RSSI_RESPONSE for each failure, with a state naming the cause.
 */
package com.bridator;

import android.bluetooth.BluetoothGatt;

/**
 * thread task to read remote rssi
 */
final class ReadRssiTask extends GattTask {

	/**
	 * RSSI reads never set the bt flag and carry no characteristic.
	 */
	ReadRssiTask(RemoteBluetooth device, String tag ,int timeout) {
		super(device, null, 1, null, tag ,false,timeout);
	}
	
	@Override
	public final void run() {
		// Stays false unless readRemoteRssi returns true, which keeps the finally block quiet only
		// on success.
		boolean transferSuccess = false;
		try {
			BluetoothGatt gatt = getDevice().getGatt();
			if (null != gatt) {
				// The RSSI value itself comes back asynchronously, so success sends no response
				// from here.
				transferSuccess = gatt.readRemoteRssi();
				if (transferSuccess) {
					// Log lines use the fixed tag "rssi", while responses still carry getTag().
					BluetoothLog.info(LocalBluetoothCore.buildLogMessage("readRssi", getDevice(), "rssi", null, "Successfully"));
				} else {
					BluetoothLog.warning(LocalBluetoothCore.buildLogMessage("readRssi", getDevice(), "rssi", null, "Failed to transfer"));
					LocalBluetoothCore.sendResponse(getDevice().getAddress(), GattOperation.READ_REMOTE_RSSI_RESPONSE, StateCode.ERROR_NOT_TRANSFER, getTag(), isBt(), null, null, null,
							-2);
				}
			} else {
				BluetoothLog.info(LocalBluetoothCore.buildLogMessage("readRssi", getDevice(), "rssi", null, "gatt is null"));
				LocalBluetoothCore.sendResponse(getDevice().getAddress(), GattOperation.READ_REMOTE_RSSI_RESPONSE, StateCode.ERROR_NOT_GATT, getTag(), isBt(), null, null, null,
						-2);
			}
		} catch (Throwable e) {
			BluetoothLog.error(LocalBluetoothCore.buildLogMessage("readRssi", getDevice(), "rssi", null, "Exception"));
			transferSuccess = false;
			LocalBluetoothCore.sendResponse(getDevice().getAddress(), GattOperation.READ_REMOTE_RSSI_RESPONSE, StateCode.EXCEPTION, getTag(), isBt(), null, null, null,
					-2);
		} finally {
			// Runs after every path, so each failure, including an exception, logs a second
			// warning.
			if (!transferSuccess) {
				BluetoothLog.warning(LocalBluetoothCore.buildLogMessage("readRssi", getDevice(), "rssi", null, "checkNext due to failure"));
			}
		}
	}
}
