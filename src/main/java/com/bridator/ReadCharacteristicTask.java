/*
 * Issues one GATT characteristic read for a queued request and reports only failures itself, each
 * as a READ_CHARACTERISTIC_RESPONSE with -2 and a state naming the cause.
 */
package com.bridator;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

/**
 * thread task to read characteristic
 */
final class ReadCharacteristicTask extends GattTask {

	/**
	 * Reads carry no data and go as one chunk.
	 */
	ReadCharacteristicTask(RemoteBluetooth device, BluetoothGattCharacteristic characteristic, String tag, boolean bt, int timeout) {
		super(device, null, 1, characteristic,tag,bt, timeout);
	}
	
	@Override
	public final void run() {
		try {
			BluetoothGatt gatt = getDevice().getGatt();
			if (null != gatt) {
				// A true return only means Android accepted the request; the value arrives later
				// through the asynchronous read callback, so nothing is sent here on success.
				boolean result = gatt.readCharacteristic(getCharacteristic());
				if (result) {
					BluetoothLog.info(LocalBluetoothCore.buildLogMessage("readSingleCharacteristic", getDevice(), getTag(), null, "Successfully"));
				} else {
					BluetoothLog.warning(LocalBluetoothCore.buildLogMessage("readSingleCharacteristic", getDevice(), getTag(), null, "Failed to transfer"));
					LocalBluetoothCore.sendResponse(getDevice().getAddress(), GattOperation.READ_CHARACTERISTIC_RESPONSE, StateCode.ERROR_NOT_TRANSFER, getTag(), isBt(), null,
							null, null, -2);
				}
			} else {
				// A missing gatt is reported as ERROR_NOT_GATT instead of throwing.
				BluetoothLog.info(LocalBluetoothCore.buildLogMessage("readSingleCharacteristic", getDevice(), getTag(), null, "gatt is null"));
				LocalBluetoothCore.sendResponse(getDevice().getAddress(), GattOperation.READ_CHARACTERISTIC_RESPONSE, StateCode.ERROR_NOT_GATT, getTag(), isBt(), null, null, null,
						-2);
			}
		} catch (Throwable e) {
			// Any Throwable, Errors included, is turned into an EXCEPTION response so a failure
			// still produces a -2 message.
			BluetoothLog.error(LocalBluetoothCore.buildLogMessage("readSingleCharacteristic", getDevice(), getTag(), null, "Exception"));
			LocalBluetoothCore.sendResponse(getDevice().getAddress(), GattOperation.READ_CHARACTERISTIC_RESPONSE, StateCode.EXCEPTION, getTag(), isBt(), null, null, null,
					-2);
		}
	}
}
