package com.bridator;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * One write split into 20-byte chunks. index is the chunk in flight and count is the number of
 * chunks. count is taken from the caller, not computed from data.
 */
abstract class GattTask implements Runnable {
	/** The device. */
	private final RemoteBluetooth device;
	/** The data. */
	private final byte[] data;
	/** The count. */
	private int count;
	/** The index. */
	private int index;
	/** The characteristic. */
	private BluetoothGattCharacteristic characteristic;

	/** The tag. */
	private String tag;
	/** The bt flag. */
	private boolean bt;

	/**
	 * Every constructor call replaces this default.
	 */
	private int timeout = 1 * 1000;

	/**
	 * Instantiates a new gatt task.
	 * 
	 * @param device
	 *            the device
	 * @param data
	 *            the data
	 */
	GattTask(RemoteBluetooth device, byte[] data, int count, BluetoothGattCharacteristic characteristic, String tag, boolean bt, int timeout) {
		this.device = device;
		this.count = count;
		this.data = data;
		this.index = 0;
		this.characteristic = characteristic;
		this.tag = tag;
		this.bt = bt;
		this.timeout = timeout;
	}

	/**
	 * Gets the device.
	 * 
	 * @return the device
	 */
	final RemoteBluetooth getDevice() {
		return device;
	}

	/**
	 * Gets the data.
	 * 
	 * @return the data
	 */
	final byte[] getData() {
		return data;
	}
	
	final byte[] nextChunk() {
		// 获取数据
		int take = Math.min(20, data.length - index * 20);// 获取分包的数据长度
		byte[] chunk = new byte[take];// 就按照这样的长度构造数据包
		System.arraycopy(data, index * 20, chunk, 0, chunk.length);
		return chunk;
	}

	final int getCount() {
		return count;
	}
	
	final int getIndex() {
		return index;
	}
	
	final void setIndex(int index) {
		this.index = index;
	}

	/**
	 * Gets the characteristic.
	 * 
	 * @return the characteristic
	 */
	final BluetoothGattCharacteristic getCharacteristic() {
		return characteristic;
	}

	/**
	 * Gets the timeout.
	 * 
	 * @return the timeout
	 */
	final int getTimeout() {
		return timeout;
	}

	/**
	 * Gets the tag.
	 * 
	 * @return the tag
	 */
	final String getTag() {
		return tag;
	}
	
	final boolean isBt() {
		return bt;
	}

}
