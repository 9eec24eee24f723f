package com.bridator;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

final class BluetoothStateReceiver extends BroadcastReceiver {
    private static final IntentFilter intentFilter;
    private static final int unknownState; // 读取状态失败时的默认值

    static {
        intentFilter = new IntentFilter();
        // Always zero or negative, so a missing extra matches no adapter state case and falls to
        // the default branch.
        unknownState = (int) -(Math.random() * Integer.MAX_VALUE);
    }

    BluetoothStateReceiver() {
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
    }

    /**
     * 注册蓝牙状态广播接收器
     * 
     * @param context 安卓系统上下文参数
     */
    final BluetoothStateReceiver register(Context context) {
        // Returns itself so construction and registration can be chained.
        context.registerReceiver(this, intentFilter);
        return this;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
            final int previousState = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, unknownState);
            final int stateChanged = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, unknownState);

            BluetoothLog.info("the local bluetooth adapter state is changed from ["
                              + BluetoothDataUtils.adapterStateToString(previousState) + "/" + previousState + "] to ["
                              + BluetoothDataUtils.adapterStateToString(stateChanged) + "/" + stateChanged + "]");

            switch (stateChanged) {
            // Scanning stops before its cache is cleared. The listener is told only after
            // connected devices are cleared.
            case BluetoothAdapter.STATE_OFF:
                LocalBluetoothCore.stopScan();
                LocalBluetoothCore.clearScanCache();
                LocalBluetoothCore.disconnectAllOnStateOff();
                LocalBluetoothCore.sendDisableResult();
                break;
            case BluetoothAdapter.STATE_ON:
                LocalBluetoothCore.sendEnableResult(true);
                break;
            case BluetoothAdapter.STATE_TURNING_OFF:
            // Transitional states are ignored; only the final ON or OFF state is reported.
            case BluetoothAdapter.STATE_TURNING_ON:
                break;
            default:
                BluetoothLog.error("the local bluetooth adapter state is error");
            }
        }
    }
}
