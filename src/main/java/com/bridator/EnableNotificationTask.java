/*
 * Turns notification delivery for one characteristic on or off and then writes the given value to
 * its descriptor, as one queued GATT step. The GattTask base holds the device, tag, bt flag and
 * timeout with a chunk count of 1, while the gatt, characteristic, flag, descriptor and value used
 * by run are kept here. Run itself resets the TaskQueue monitor and calls checkNext only when
 * there is no descriptor or the descriptor write fails.
 */
package com.bridator;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

/**
 * thread task to enable notification
 */
final class EnableNotificationTask extends GattTask {
	
	private BluetoothGatt gatt;
	
	private BluetoothGattCharacteristic characteristic;
	
	private boolean enable;
	
	private BluetoothGattDescriptor descriptor;
	
	private byte[] value;
	
	/**
	 * data and sendCharacteristic only fill the base task; run works on the separate
	 * characteristic argument.
	 */
	EnableNotificationTask(RemoteBluetooth device, byte[] data, BluetoothGattCharacteristic sendCharacteristic, String tag, boolean bt ,
			int timeout, BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, boolean enable, BluetoothGattDescriptor descriptor , byte[] value) {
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
			// On Android this call only changes local callback delivery; the remote side changes
			// only through the descriptor write below.
			if (gatt.setCharacteristicNotification(characteristic,enable)) {
				if(descriptor!=null){
					RemoteBluetooth device = getDevice();
					if(LocalBluetoothCore.writeSingleDescriptor(device,descriptor,characteristic,value)){
						BluetoothLog.info(LocalBluetoothCore.buildLogMessage("shiftSingleNotification", getDevice(), getTag(), value, "Successfully"));
					}else{
						BluetoothLog.warning(LocalBluetoothCore.buildLogMessage("shiftSingleNotification", getDevice(), getTag(), value, "Failed to Set Client Characteristic Configuration Descriptor"));
						LocalBluetoothCore.sendResponse(getDevice().getAddress(), GattOperation.NOTIFICATION_REQUEST, StateCode.ERROR_NOT_TRANSFER, getTag(), isBt(), null,
								null, null, -2);
						TaskQueue.resetTaskMonitor();
						TaskQueue.checkNext();
					}
				}else{
					// No descriptor means nothing to write and no response, so the queue is
					// advanced here.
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
			// A null gatt also ends up here and is reported as EXCEPTION.
			BluetoothLog.error(LocalBluetoothCore.buildLogMessage("shiftSingleNotification", getDevice(), getTag(), value, "Exception"));
			LocalBluetoothCore.sendResponse(getDevice().getAddress(), GattOperation.NOTIFICATION_RESPONSE, StateCode.EXCEPTION, getTag(), isBt(), null, null, null, -2);
		}
	}

}
