/*
 * Sends one chunk of a characteristic write for a queued request, using the payload, chunk index
 * and characteristic held by the GattTask base. Failures send a -2 WRITE_CHARACTERISTIC_RESPONSE
 * with a state naming the cause; only characteristics with the write-without-response property get
 * a -1 SUCCESS from here, and each response carries the whole payload rather than the chunk.
 */
package com.bridator;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

/**
 * thread task to write characteristic
 */
final class WriteCharacteristicTask extends GattTask {

	WriteCharacteristicTask(RemoteBluetooth device, byte[] data, int count, BluetoothGattCharacteristic characteristic,String tag,
			boolean bt, int timeout) {
		super(device, data, count, characteristic, tag, bt, timeout);
	}

	@Override
	public final void run() {
		try {
			BluetoothGatt gatt = getDevice().getGatt();
			if (null != gatt) {
				// data is sent in chunks of at most 20 bytes
				int index = getIndex();
				// Example: 45 bytes at index 2 gives min(20, 45 - 40) = 5 bytes from offset 40; an
				// index past the end gives a negative size, which throws and is reported as
				// EXCEPTION.
				byte[] toSend = new byte[Math.min(20, getData().length - index * 20)];
				System.arraycopy(getData(), index * 20, toSend, 0, toSend.length);
				// setValue stores the chunk on the characteristic object that writeCharacteristic
				// then sends.
				if (getCharacteristic().setValue(toSend)) {
					BluetoothLog.debug("$$$$" + getCharacteristic().getUuid().toString());
					if (!gatt.writeCharacteristic(getCharacteristic())) {
						BluetoothLog.warning(LocalBluetoothCore.buildLogMessage("writeSingleCharacteristic", getDevice(), getTag(), getData(), "Failed to transfer"));
						LocalBluetoothCore.sendResponse(getDevice().getAddress(), GattOperation.WRITE_CHARACTERISTIC_RESPONSE, StateCode.ERROR_NOT_TRANSFER, getTag(), isBt(), null,
								null, getData(), -2);
						// Returning here keeps the write-without-response check below from also
						// sending SUCCESS.
						return;
					}else{
						BluetoothLog.info(LocalBluetoothCore.buildLogMessage("writeSingleCharacteristic", getDevice(), getTag(), getData(), "Successfully"));
					}
					int properties = getCharacteristic().getProperties();
					// When the property is absent, nothing is sent here on success.
					if (LocalBluetoothCore.checkFeatureSupport(properties, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) {
						BluetoothLog.info(LocalBluetoothCore.buildLogMessage("writeSingleCharacteristic", getDevice(), getTag(), getData(), "Not Need Response"));
						LocalBluetoothCore.sendResponse(getDevice().getAddress(), GattOperation.WRITE_CHARACTERISTIC_RESPONSE, StateCode.SUCCESS, getTag(), isBt(), null, null,
								getData(), -1);
					}
				} else {
					BluetoothLog.warning(LocalBluetoothCore.buildLogMessage("writeSingleCharacteristic", getDevice(), getTag(), getData(), "Not Set Value"));
					LocalBluetoothCore.sendResponse(getDevice().getAddress(), GattOperation.WRITE_CHARACTERISTIC_RESPONSE, StateCode.ERROR_FAILED_SET_VALUE, getTag(), isBt(), null, null,
							getData(), -2);
				}
			} else {
				BluetoothLog.warning(LocalBluetoothCore.buildLogMessage("writeSingleCharacteristic", getDevice(), getTag(), getData(), "gatt is null"));
				LocalBluetoothCore.sendResponse(getDevice().getAddress(), GattOperation.WRITE_CHARACTERISTIC_RESPONSE, StateCode.ERROR_NOT_GATT, getTag(), isBt(), null, null,
						getData(), -2);
			}
		} catch (Throwable e) {
			BluetoothLog.error(LocalBluetoothCore.buildLogMessage("writeSingleCharacteristic", getDevice(), getTag(), getData(), "Exception"));
			LocalBluetoothCore.sendResponse(getDevice().getAddress(), GattOperation.WRITE_CHARACTERISTIC_RESPONSE, StateCode.EXCEPTION, getTag(), isBt(), null, null, getData(),
					-2);
		}
	}
}
