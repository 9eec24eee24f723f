/*
 * Runs the same steps as EnableNotificationTask: set notification delivery for a characteristic,
 * then write value to its descriptor, as one queued GATT step. Each failure goes out through
 * LocalBluetoothCore.sendResponse with -2, and only the no-descriptor and failed-write paths reset
 * the TaskQueue monitor and call checkNext directly.
 */
package com.bridator;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

/**
 * thread task to enable notification
 */
final class RetryNotificationTask extends GattTask {
	
	private BluetoothGatt gatt;
	
	private BluetoothGattCharacteristic characteristic;
	
	private boolean enable;
	
	private BluetoothGattDescriptor descriptor;
	
	private byte[] value;
	
	RetryNotificationTask(RemoteBluetooth device, byte[] data, BluetoothGattCharacteristic sendCharacteristic, String tag, boolean bt ,
			int timeout, BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, boolean enable, BluetoothGattDescriptor descriptor , byte[] value) {
		// The count of 1 makes this a single-step task whatever data holds.
		super(device, data, 1, sendCharacteristic, tag, bt, timeout);
		this.gatt = gatt;
		this.characteristic = characteristic;
		this.enable = enable;
		this.descriptor = descriptor;
		this.value = value;
	}
	
	@Override
	public final void run() {
		try {
			// A false return stops here with ERROR_FAILED_SET_CALLBACK; no descriptor write is
			// attempted.
			if (gatt.setCharacteristicNotification(characteristic,enable)) {
				if(descriptor!=null){
					RemoteBluetooth device = getDevice();
					// The descriptor payload is value, not the data kept in the base task.
					if(LocalBluetoothCore.writeSingleDescriptor(device,descriptor,characteristic,value)){
						BluetoothLog.info(LocalBluetoothCore.buildLogMessage("shiftSingleNotification", getDevice(), getTag(), value, "Successfully"));
					}else{
						BluetoothLog.warning(LocalBluetoothCore.buildLogMessage("shiftSingleNotification", getDevice(), getTag(), value, "Failed to Set Client Characteristic Configuration Descriptor"));
						// This failure both sends -2, which the handler passes to the scheduler,
						// and advances the queue directly.
						LocalBluetoothCore.sendResponse(getDevice().getAddress(), GattOperation.NOTIFICATION_REQUEST, StateCode.ERROR_NOT_TRANSFER, getTag(), isBt(), null,
								null, null, -2);
						TaskQueue.resetTaskMonitor();
						TaskQueue.checkNext();
					}
				}else{
					TaskQueue.resetTaskMonitor();
					TaskQueue.checkNext();
					BluetoothLog.info(LocalBluetoothCore.buildLogMessage("shiftSingleNotification", getDevice(), getTag(), null, "Not Support Descriptor Characteristic"));
				}
				
			} else {
				BluetoothLog.info(LocalBluetoothCore.buildLogMessage("shiftSingleNotification", getDevice(), getTag(), value, "Failed to Set Characteristic Notification Callback"));
				LocalBluetoothCore.sendResponse(getDevice().getAddress(), GattOperation.NOTIFICATION_RESPONSE, StateCode.ERROR_FAILED_SET_CALLBACK, getTag(), isBt(), null,
						null, null, -2);
			}
		} catch (Throwable e) {
			// Any Throwable, Errors included, becomes an EXCEPTION response with -2.
			BluetoothLog.error(LocalBluetoothCore.buildLogMessage("shiftSingleNotification", getDevice(), getTag(), value, "Exception"));
			LocalBluetoothCore.sendResponse(getDevice().getAddress(), GattOperation.NOTIFICATION_RESPONSE, StateCode.EXCEPTION, getTag(), isBt(), null, null, null, -2);
		}
	}

}
