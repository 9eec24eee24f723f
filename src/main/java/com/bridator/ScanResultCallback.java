/*
 * Receives each LE scan hit, makes sure the device is in the history and the scan list, and passes
 * it with its RSSI and raw scanRecord to sendScanResult.
 */
package com.bridator;

import android.bluetooth.BluetoothAdapter.LeScanCallback;
import android.bluetooth.BluetoothDevice;

/**
 * bluetooth scan callback
 */
final class ScanResultCallback implements LeScanCallback {

	@Override
	public final void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
		String address = device.getAddress();

		RemoteBluetooth remoteDevice = LocalBluetoothCore.getHistoryDevice(address);
		// A RemoteBluetooth is created only for an address not yet in the history.
		if (null == remoteDevice) {
			remoteDevice = new RemoteBluetooth(device);
			LocalBluetoothCore.addHistoryDevice(remoteDevice);
		}

		if (!LocalBluetoothCore.containsScanDevice(address)) {
			LocalBluetoothCore.addScanDevice(remoteDevice);
		}

		LocalBluetoothCore.sendScanResult(remoteDevice, rssi, scanRecord);
	}

}
