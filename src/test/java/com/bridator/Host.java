package com.bridator;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;
import java.util.Vector;

import org.robolectric.RuntimeEnvironment;

/**
 * The tests' own start behind the licence check: it sets up what initialize sets up after the
 * check, and records every listener and responder callback as one line.
 */
final class Host implements LocalBluetoothListener, BluetoothResponder {
	static final String ADDRESS = "00:11:22:33:44:55";
	final List<String> events = Collections.synchronizedList(new ArrayList<String>());

	static String config() throws Exception {
		return new String(Files.readAllBytes(Paths.get("src/example/config.json")), "UTF-8");
	}

	static Host begin(String json) throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Host host = new Host();
		// each test has a fresh adapter, as a new process would
		set("bluetoothAdapter", BluetoothAdapter.getDefaultAdapter());
		set("context", context);
		LocalBluetoothCore.instance.listener = host;
		LocalBluetoothCore.instance.responder = host;
		set("stateReceiver", new BluetoothStateReceiver().register(context));
		ConfigurationModel.load(json);
		set("packetLayout", new SimplePacketFrame(ConfigurationModel.headerBytes, ConfigurationModel.lengthArray));
		set("initialized", true);
		TimerManager.getInstance().createTimer();
		tasks().clear();
		TaskQueue.setPaused(false);
		return host;
	}

	static void set(String name, Object value) throws Exception {
		Field field = LocalBluetoothCore.class.getDeclaredField(name);
		field.setAccessible(true);
		field.set(LocalBluetoothCore.instance, value);
	}

	@SuppressWarnings("unchecked")
	static Vector<GattTask> tasks() throws Exception {
		Field field = TaskQueue.class.getDeclaredField("tasks");
		field.setAccessible(true);
		return (Vector<GattTask>) field.get(null);
	}

	SimulatedPeripheral connected() {
		return connect(scanned());
	}

	static SimulatedPeripheral scanned() {
		SimulatedPeripheral peripheral = new SimulatedPeripheral(ADDRESS, "demo", -42);
		LocalBluetoothCore.startScan();
		peripheral.advertise(-60, new byte[] { 2, 1, 6 });
		return peripheral;
	}

	/** Connects a scanned peripheral, as connect's caller does. */
	SimulatedPeripheral connect(SimulatedPeripheral peripheral) {
		LocalBluetoothCore.connect(device());
		await("onConnected");
		return peripheral;
	}

	static RemoteBluetooth device() {
		return LocalBluetoothCore.getHistoryDevice(ADDRESS);
	}

	static Bundle code(int functionCode) {
		Bundle bundle = new Bundle();
		bundle.putInt(BluetoothRequestor.FUNCTION_CODE, functionCode);
		return bundle;
	}

	/** Runs the main looper until a callback line that starts with prefix arrives, and takes it. */
	String await(String prefix) {
		long end = System.currentTimeMillis() + 8000;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			synchronized (events) {
				for (String event : events) {
					if (event.startsWith(prefix)) {
						events.remove(event);
						return event;
					}
				}
			}
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				break;
			}
		} while (System.currentTimeMillis() < end);
		throw new AssertionError("no " + prefix + " in " + events);
	}

	/** Runs the main looper a little and gives what arrived. */
	List<String> settle() throws InterruptedException {
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
		return events;
	}

	private void add(String method, Object... values) {
		StringBuilder line = new StringBuilder(method);
		for (Object value : values) {
			line.append(' ').append(value instanceof RemoteBluetooth ? ((RemoteBluetooth) value).getAddress() : value instanceof byte[] ? Arrays.toString((byte[]) value) : value instanceof Bundle ? describe((Bundle) value) : value);
		}
		events.add(line.toString());
	}

	private static String describe(Bundle bundle) {
		StringBuilder text = new StringBuilder("{");
		for (String key : new TreeSet<String>(bundle.keySet())) {
			Object value = bundle.get(key);
			text.append(text.length() > 1 ? ", " : "").append(key).append('=').append(value instanceof byte[] ? Arrays.toString((byte[]) value) : value);
		}
		return text.append('}').toString();
	}

	public void onBluetoothEnable(boolean result) { add("onBluetoothEnable", result); }
	public void onBluetoothDisable(boolean result) { add("onBluetoothDisable", result); }
	public void onScanStart() { add("onScanStart"); }
	public void onScanning(RemoteBluetooth device, int rssi, byte[] data) { add("onScanning", device, rssi, data); }
	public void onScanStop() { add("onScanStop"); }
	public void onConnected(RemoteBluetooth device, boolean result) { add("onConnected", device, result); }
	public void onDisconnected(RemoteBluetooth device, boolean ok) { add("onDisconnected", device, ok); }
	public void onRead(StateCode error, RemoteBluetooth device, Bundle bundle) { add("onRead", error, device, bundle); }
	public void onReadRssi(StateCode error, RemoteBluetooth device, int rssi) { add("onReadRssi", error, device, rssi); }
	public void onWrite(StateCode error, RemoteBluetooth device, Bundle bundle) { add("onWrite", error, device, bundle); }
	public void onSetNotification(StateCode error, RemoteBluetooth device, Bundle bundle) { add("onSetNotification", error, device, bundle); }
	public void onReceive(StateCode error, RemoteBluetooth device, Bundle bundle) { add("onReceive", error, device, bundle); }
}
