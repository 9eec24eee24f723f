/*
 * Runs on the looper it is given and turns numbered messages from the GATT tasks and scan code
 * into calls on LocalBluetoothCore and its listener, so those callbacks happen on that looper's
 * thread in arrival order. Each message carries its details in a Bundle under string keys, and the
 * "address" entry is resolved through getHistoryDevice before anything is passed on. Codes -5 to
 * -1 carry GATT results, 1 and 2 tear the core down, and 9 to 15 report adapter, scan and
 * connection events.
 */
package com.bridator;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 *  Bluetooth events handler
 */
final class BluetoothEventHandler extends Handler {
	
	BluetoothEventHandler(Looper looper) {
		super(looper);
	}
	
	@Override
	public final void handleMessage(final Message message) {
		switch (message.what) {
		
		// -5 forwards the RSSI value with SUCCESS and reads no status from the bundle;
		// ReadRssiTask reports its failures as -2 instead.
		case -5:
			Bundle b_rssi = message.getData();
			String address_rssi = b_rssi.getString("address");
			int rssiValue = b_rssi.getInt("rssi");
			RemoteBluetooth device_rssi = LocalBluetoothCore.getHistoryDevice(address_rssi);
			LocalBluetoothCore.instance.onRssiRead(device_rssi, GattOperation.READ_REMOTE_RSSI_RESPONSE, StateCode.SUCCESS, rssiValue);
			break;
			
		// Every GATT response is handed to handleResponse. The tasks send -1 when an
		// operation succeeds and -2 when it fails or could not be issued.
		case -4:
		case -3:
		case -2:
		case -1:
			Bundle b_response = message.getData();
			String address_response = b_response.getString("address");
			RemoteBluetooth device_response = LocalBluetoothCore.getHistoryDevice(address_response);
			// A missing key gives null, which the casts pass on to handleResponse unchanged.
			GattOperation behavior = (GattOperation) b_response.getSerializable("behavior");
			StateCode stateCode = (StateCode) b_response.getSerializable("stateCode");
			String functionCode = b_response.getString("requestCode");
			String uuid = b_response.getString("uuid");
			boolean isBt = b_response.getBoolean("isBt");
			byte[] bytes = b_response.getByteArray("result");
			// The returned NotificationType is used only below; for -3 and -4 it is computed and
			// dropped.
			NotificationType notificationType = LocalBluetoothCore.handleResponse(LocalBluetoothCore.instance, device_response, behavior, stateCode, isBt, functionCode, uuid, bytes);
			// only -1 and -2 move the queue on to the next gatt operation
			if (message.what == -1 || -2 == message.what) {
				LocalBluetoothCore.handleSchedulerNotification(notificationType);
			}
			break;
			
		case 11:
			// Listener events, here and in the cases below, are silently dropped when no listener
			// is registered.
			if (null != LocalBluetoothCore.instance.listener) {
				Bundle bundle = message.getData();
				String address = bundle.getString("address");
				RemoteBluetooth remoteDevice = LocalBluetoothCore.getHistoryDevice(address);
				int rssi = bundle.getInt("rssi");
				byte[] advertisementData = bundle.getByteArray("scanRecord");
				// Raw advertisement bytes are passed through unparsed.
				LocalBluetoothCore.instance.listener.onScanning(remoteDevice, rssi, advertisementData);
			}
			break;

		case 1:
		case 2:
				// Both 1 and 2 release the core without notifying the listener.
				LocalBluetoothCore.destory();
				break;
		case 9:
			if (null != LocalBluetoothCore.instance.listener) {
				// Bundle.getBoolean yields false when the flag is absent, so a message without it
				// reads as not completed.
				boolean result = message.getData().getBoolean("isCompleted");
				LocalBluetoothCore.instance.listener.onBluetoothEnable(result);
			}
			break;

		case 10:
			if (null != LocalBluetoothCore.instance.listener) {
				boolean result = message.getData().getBoolean("isCompleted");
				LocalBluetoothCore.instance.listener.onBluetoothDisable(result);
			}
			break;

		case 12:
			if (null != LocalBluetoothCore.instance.listener) {
				LocalBluetoothCore.instance.listener.onScanStart();
			}
			break;

		case 13:
			if (null != LocalBluetoothCore.instance.listener) {
				LocalBluetoothCore.instance.listener.onScanStop();
			}
			break;

		case 14:
			if (null != LocalBluetoothCore.instance.listener) {
				Bundle connect_bundle = message.getData();
				String deviceAddress = connect_bundle.getString("address");
				RemoteBluetooth bluetoothObject = LocalBluetoothCore.getHistoryDevice(deviceAddress);
				boolean isCompleted = connect_bundle.getBoolean("isCompleted");
				LocalBluetoothCore.instance.listener.onConnected(bluetoothObject, isCompleted);
			}
			break;

		case 15:
			if (null != LocalBluetoothCore.instance.listener) {
				Bundle disconect_bundle = message.getData();
				String deviceAddress = disconect_bundle.getString("address");
				RemoteBluetooth bluetoothObject = LocalBluetoothCore.getHistoryDevice(deviceAddress);
				boolean isCompleted = disconect_bundle.getBoolean("isCompleted");
				LocalBluetoothCore.instance.listener.onDisconnected(bluetoothObject, isCompleted);
			}
			break;

		default:
			break;
		}
		// The base handleMessage runs after the switch for every code, handled or not.
		super.handleMessage(message);
	}
}
