package com.bridator;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * The library used as an app uses it, with Robolectric as the Android host: it drives the public
 * calls in order and prints one line for each callback it receives. SimulatedPeripheral (stubs/)
 * plays the remote device; every result printed is computed by the library.
 */
@RunWith(RobolectricTestRunner.class)
public class Example implements LocalBluetoothListener, BluetoothResponder {
	private final List<String> received = Collections.synchronizedList(new ArrayList<String>());

	@Test
	public void run() throws Exception {
		Application context = RuntimeEnvironment.getApplication();
		shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true);
		shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		adapter.setName("example-phone");
		shadowOf(adapter).setAddress("AA:BB:CC:DD:EE:FF");

		LocalBluetoothCore.initialize(context, this, "ZXhhbXBsZSBjb25maWc=", this);
		System.out.println("initialize: the licence stand-in refused the config string, initialized=" + field("initialized").get(LocalBluetoothCore.instance));

		// Behind the licence check: what initialize sets up after it.
		field("context").set(LocalBluetoothCore.instance, context);
		LocalBluetoothCore.instance.listener = this;
		LocalBluetoothCore.instance.responder = this;
		field("stateReceiver").set(LocalBluetoothCore.instance, new BluetoothStateReceiver().register(context));
		ConfigurationModel.load(new String(Files.readAllBytes(Paths.get("src/example/config.json")), "UTF-8"));
		field("packetLayout").set(LocalBluetoothCore.instance, new SimplePacketFrame(ConfigurationModel.headerBytes, ConfigurationModel.lengthArray));
		field("initialized").set(LocalBluetoothCore.instance, true);
		TimerManager.getInstance().createTimer();

		SimulatedPeripheral peripheral = new SimulatedPeripheral("00:11:22:33:44:55", "demo", -42);
		SimulatedPeripheral other = new SimulatedPeripheral("00:11:22:33:44:66", "other", -71);

		// the user cancels the request to turn Bluetooth on, then the app turns it on directly
		LocalBluetoothCore.enableBLE(false);
		LocalBluetoothCore activity = Robolectric.buildActivity(LocalBluetoothCore.class, shadowOf(context).getNextStartedActivity()).create().get();
		ShadowActivity shadowActivity = shadowOf(activity);
		shadowActivity.receiveResult(shadowActivity.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		await("onBluetoothEnable");
		LocalBluetoothCore.enableBLE(true);
		context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
		await("onBluetoothEnable");

		LocalBluetoothCore.startScan();
		await("onScanStart");
		peripheral.advertise(-60, new byte[] { 2, 1, 6 });
		other.advertise(-75, new byte[] { 2, 1, 4 });
		await("onScanning");
		await("onScanning");

		RemoteBluetooth device = LocalBluetoothCore.getHistoryDevice("00:11:22:33:44:55");
		LocalBluetoothCore.connect(device);
		await("onScanStop");
		await("onConnected");
		System.out.println("getServiceDescription: " + device.getServiceDescription());
		System.out.println("getName: " + device.getName() + ", isConnected: " + device.isConnected());
		System.out.println("getLocalName: " + LocalBluetoothCore.getLocalName() + ", getLocalAddress: " + LocalBluetoothCore.getLocalAddress());

		ByteBuffer measure = ByteBuffer.allocate(13).order(ByteOrder.LITTLE_ENDIAN);
		measure.put((byte) 7).putShort((short) 300).putShort((short) -2).putFloat(21.5f).put("demo".getBytes("UTF-8"));
		peripheral.characteristic("fff1").setValue(measure.array());
		// the request code is also the operation's timeout in milliseconds
		BluetoothRequestor.read(device, 2000, code(2, false));
		await("onRead");
		BluetoothRequestor.readRSSI(device, 2000);
		await("onReadRssi");

		BluetoothRequestor.write(device, 2000, code(3, false));
		await("onWrite");
		BluetoothRequestor.write(device, 2000, code(6, false));
		for (int i = 0; i < 45; i++) {
			await("onWrite");
		}

		BluetoothRequestor.setNotification(device, 2000, code(7, true));
		await("onSetNotification");
		peripheral.sendNotification("fff4", new byte[] { 1, (byte) 0xF6, 0x0F });
		await("onReceive");
		BluetoothRequestor.setNotification(device, 2000, code(8, true));
		await("onSetNotification");
		peripheral.sendNotification("fff5", new byte[] { 0x10, 0x20, 0x30 });
		await("onReceive");

		// a mistake the library reports: reading from a device that is not connected
		BluetoothRequestor.read(LocalBluetoothCore.getHistoryDevice("00:11:22:33:44:66"), 2000, code(2, false));
		await("onRead");

		LocalBluetoothCore.disconnect(device);
		await("onDisconnected");
		LocalBluetoothCore.disableBLE();
		context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
		await("onBluetoothDisable");
		LocalBluetoothCore.destory();
		System.out.println("destory: history devices cleared, " + (LocalBluetoothCore.getHistoryDevice("00:11:22:33:44:55") == null));
	}

	private static Field field(String name) throws NoSuchFieldException {
		Field field = LocalBluetoothCore.class.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	private static Bundle code(int functionCode, boolean enable) {
		Bundle bundle = new Bundle();
		bundle.putInt(BluetoothRequestor.FUNCTION_CODE, functionCode);
		bundle.putBoolean("enable", enable);
		return bundle;
	}

	/** Runs the main looper until the callback arrives or five seconds pass. */
	private void await(String method) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		while (!received.remove(method) && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
	}

	private void print(String method, Object... values) {
		StringBuilder line = new StringBuilder(method);
		for (Object value : values) {
			line.append(' ');
			if (value instanceof RemoteBluetooth) {
				line.append(((RemoteBluetooth) value).getAddress());
			} else if (value instanceof Bundle) {
				Bundle bundle = (Bundle) value;
				StringBuilder text = new StringBuilder();
				for (String key : new TreeSet<String>(bundle.keySet())) {
					Object item = bundle.get(key);
					text.append(text.length() > 0 ? ", " : "").append(key).append('=').append(item instanceof byte[] ? Arrays.toString((byte[]) item) : item);
				}
				line.append('{').append(text).append('}');
			} else {
				line.append(value instanceof byte[] ? Arrays.toString((byte[]) value) : value);
			}
		}
		System.out.println(line);
		received.add(method);
	}

	public void onBluetoothEnable(boolean result) { print("onBluetoothEnable", result); }
	public void onBluetoothDisable(boolean result) { print("onBluetoothDisable", result); }
	public void onScanStart() { print("onScanStart"); }
	public void onScanning(RemoteBluetooth device, int rssi, byte[] data) { print("onScanning", device, rssi, data); }
	public void onScanStop() { print("onScanStop"); }
	public void onConnected(RemoteBluetooth device, boolean result) { print("onConnected", device, result); }
	public void onDisconnected(RemoteBluetooth device, boolean ok) { print("onDisconnected", device, ok); }
	public void onRead(StateCode error, RemoteBluetooth device, Bundle bundle) { print("onRead", error, device, bundle); }
	public void onReadRssi(StateCode error, RemoteBluetooth device, int rssi) { print("onReadRssi", error, device, rssi); }
	public void onWrite(StateCode error, RemoteBluetooth device, Bundle bundle) { print("onWrite", error, device, bundle); }
	public void onSetNotification(StateCode error, RemoteBluetooth device, Bundle bundle) { print("onSetNotification", error, device, bundle); }
	public void onReceive(StateCode error, RemoteBluetooth device, Bundle bundle) { print("onReceive", error, device, bundle); }
}
