/*
 * Stand-in for the remote Bluetooth LE peripheral and the Android stack's part, on Robolectric's
 * Bluetooth shadows; no part of the library. The tests and the example share it. It is an LE
 * device (type 2) that offers the GATT table of src/example/config.json: service fff0 with the
 * characteristics fff1 to fff6 and fff7, the control point of fff6. On connectGatt it offers the
 * service, allows notifications and an RSSI, and reports the connection on the main looper;
 * it advertises to the adapter's LE scan callbacks and sends notifications. Reads, writes,
 * descriptor writes and disconnects are answered by Robolectric's ShadowBluetoothGatt.
 */
package com.bridator;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothGatt;

final class SimulatedPeripheral {
	private static final String BASE = "-0000-1000-8000-00805f9b34fb";

	final BluetoothDevice device;
	final BluetoothGattService service = new BluetoothGattService(uuid("fff0"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
	BluetoothGatt gatt;

	SimulatedPeripheral(final String address, String name, final int rssi) {
		device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		shadowOf(device).setName(name);
		shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE);
		offer("fff1", BluetoothGattCharacteristic.PROPERTY_READ);
		offer("fff2", BluetoothGattCharacteristic.PROPERTY_WRITE);
		offer("fff3", BluetoothGattCharacteristic.PROPERTY_WRITE);
		offer("fff4", BluetoothGattCharacteristic.PROPERTY_NOTIFY);
		offer("fff5", BluetoothGattCharacteristic.PROPERTY_NOTIFY);
		offer("fff6", BluetoothGattCharacteristic.PROPERTY_INDICATE);
		offer("fff7", BluetoothGattCharacteristic.PROPERTY_WRITE);
		shadowOf(device).setGattConnectionInterceptor(newGatt -> {
			gatt = newGatt;
			final ShadowBluetoothGatt shadow = shadowOf(newGatt);
			shadow.addDiscoverableService(service);
			shadow.setRssi(rssi);
			for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
				shadow.allowCharacteristicNotification(characteristic);
			}
			new Handler(Looper.getMainLooper()).post(() -> shadow.notifyConnection(address));
		});
	}

	static UUID uuid(String shortUuid) {
		return UUID.fromString("0000" + shortUuid + BASE);
	}

	private void offer(String shortUuid, int properties) {
		BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid(shortUuid), properties, 0);
		if ((properties & (BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0) {
			characteristic.addDescriptor(new BluetoothGattDescriptor(uuid("2902"), BluetoothGattDescriptor.PERMISSION_WRITE));
		}
		service.addCharacteristic(characteristic);
	}

	BluetoothGattCharacteristic characteristic(String shortUuid) {
		return service.getCharacteristic(uuid(shortUuid));
	}

	void advertise(int rssi, byte[] record) {
		for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())) {
			callback.onLeScan(device, rssi, record);
		}
	}

	void sendNotification(String shortUuid, byte[] value) {
		BluetoothGattCharacteristic characteristic = characteristic(shortUuid);
		characteristic.setValue(value);
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic);
	}
}
