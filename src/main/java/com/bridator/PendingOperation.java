package com.bridator;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * Record per characteristic, held in RemoteBluetooth.pendingOperations; reset discards all of
 * them.
 */
final class PendingOperation {
    BluetoothGattCharacteristic characteristic;
    byte[] enableValue;
    byte[] disableValue;
}
