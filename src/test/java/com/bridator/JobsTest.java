package com.bridator;

import static com.bridator.Host.ADDRESS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** One test a job, each from its public call. */
public class JobsTest extends HostedTest {
	private static void broadcastState(int state) {
		Intent intent = new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state);
		RuntimeEnvironment.getApplication().sendBroadcast(intent);
	}

	@Test
	public void initializeIsRefusedByTheLicenceStandIn() throws Exception {
		LocalBluetoothCore.destory();
		Application context = RuntimeEnvironment.getApplication();
		shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true);
		shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		try {
			LocalBluetoothCore.initialize(context, host, "", host);
			fail();
		} catch (ExceptionInInitializerError expected) {
		}
		try {
			LocalBluetoothCore.initialize(context, null, "c29tZQ==", host);
			fail();
		} catch (NullPointerException expected) {
		}
		LocalBluetoothCore.initialize(context, host, "c29tZQ==", host);
		LocalBluetoothCore.enableBLE(true);
		assertTrue(host.settle().isEmpty());
	}

	@Test
	public void enableBLE() {
		LocalBluetoothCore.enableBLE(true);
		broadcastState(BluetoothAdapter.STATE_ON);
		assertEquals("onBluetoothEnable true", host.await("onBluetoothEnable"));
		LocalBluetoothCore.enableBLE(true);
		assertEquals("onBluetoothEnable true", host.await("onBluetoothEnable"));

		BluetoothAdapter.getDefaultAdapter().disable();
		LocalBluetoothCore.enableBLE(false);
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		ActivityController<LocalBluetoothCore> controller = Robolectric.buildActivity(LocalBluetoothCore.class, started).create();
		ShadowActivity activity = shadowOf(controller.get());
		Intent request = activity.getNextStartedActivityForResult().intent;
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
		activity.receiveResult(request, Activity.RESULT_CANCELED, null);
		assertEquals("onBluetoothEnable false", host.await("onBluetoothEnable"));
	}

	@Test
	public void disableBLEStopsTheScanAndClearsDevices() {
		host.connected();
		LocalBluetoothCore.startScan();
		LocalBluetoothCore.disableBLE();
		broadcastState(BluetoothAdapter.STATE_OFF);
		assertEquals("onBluetoothDisable true", host.await("onBluetoothDisable"));
		host.await("onScanStop");
		assertFalse(Host.device().isConnected());
		assertFalse(LocalBluetoothCore.containsScanDevice(ADDRESS));
	}

	@Test
	public void scanReportsEachAdvertisementAndStopsByItself() {
		SimulatedPeripheral first = new SimulatedPeripheral(ADDRESS, "demo", -42);
		SimulatedPeripheral second = new SimulatedPeripheral("00:11:22:33:44:66", "other", -50);
		LocalBluetoothCore.startScan();
		assertEquals("onScanStart", host.await("onScanStart"));
		first.advertise(-60, new byte[] { 2, 1, 6 });
		second.advertise(-70, new byte[] { 2, 1, 5 });
		assertEquals("onScanning 00:11:22:33:44:55 -60 [2, 1, 6]", host.await("onScanning"));
		assertEquals("onScanning 00:11:22:33:44:66 -70 [2, 1, 5]", host.await("onScanning"));
		long started = System.currentTimeMillis();
		host.await("onScanStop");
		assertTrue(System.currentTimeMillis() - started > 4000);
	}

	@Test
	public void connectDiscoversTheConfiguredService() {
		host.connected();
		assertEquals("onScanStop", host.await("onScanStop"));
		assertTrue(Host.device().isConnected());
		RemoteBluetooth stranger = new RemoteBluetooth(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:77"));
		LocalBluetoothCore.addHistoryDevice(stranger);
		LocalBluetoothCore.connect(stranger);
		assertEquals("onConnected 00:11:22:33:44:77 false", host.await("onConnected"));
	}

	@Test
	public void disconnect() throws Exception {
		host.connected();
		// a new scan clears the scan cache; the connected device is still disconnected
		LocalBluetoothCore.startScan();
		LocalBluetoothCore.disconnect(Host.device());
		assertEquals("onDisconnected 00:11:22:33:44:55 true", host.await("onDisconnected"));
		assertFalse(Host.device().isConnected());
		LocalBluetoothCore.clearScanCache();
		LocalBluetoothCore.disconnect(Host.device());
		assertEquals("onDisconnected 00:11:22:33:44:55 false", host.await("onDisconnected"));
	}

	@Test
	public void readDecodesTheReplyByTheResponseTypes() {
		SimulatedPeripheral peripheral = host.connected();
		ByteBuffer value = ByteBuffer.allocate(13).order(ByteOrder.LITTLE_ENDIAN);
		value.put((byte) 7).putShort((short) 300).putShort((short) -2).putFloat(21.5f).put("demo".getBytes());
		peripheral.characteristic("fff1").setValue(value.array());
		BluetoothRequestor.read(Host.device(), 2000, Host.code(2));
		assertEquals("onRead SUCCESS 00:11:22:33:44:55 {count=300, functionCode=2, functionName=readMeasure, label=demo, level=7, offset=-2, temperature=21.5}",
				host.await("onRead"));
	}

	@Test
	public void readRssi() {
		host.connected();
		BluetoothRequestor.readRSSI(Host.device(), 2000);
		assertEquals("onReadRssi SUCCESS 00:11:22:33:44:55 -42", host.await("onReadRssi"));
	}

	@Test
	public void writeCodesThreeAndSix() throws Exception {
		SimulatedPeripheral peripheral = host.connected();
		BluetoothRequestor.write(Host.device(), 2000, Host.code(3));
		assertEquals("onWrite SUCCESS 00:11:22:33:44:55 {functionCode=3, isCompleted=true}", host.await("onWrite"));
		BluetoothRequestor.write(Host.device(), 2000, Host.code(6));
		for (int i = 0; i < 45; i++) {
			assertArrayEquals(new byte[] { 0, 0, 0, (byte) i }, Host.tasks().get(i).getData());
		}
		for (int i = 0; i < 45; i++) {
			assertEquals("onWrite SUCCESS 00:11:22:33:44:55 {functionCode=6, isCompleted=true}", host.await("onWrite"));
		}
		assertArrayEquals(new byte[] { 0, 0, 0, 44 }, shadowOf(peripheral.gatt).getLatestWrittenBytes());
	}

	@Test
	public void setNotificationThenReceive() {
		SimulatedPeripheral peripheral = host.connected();
		Bundle bundle = Host.code(7);
		bundle.putBoolean("enable", true);
		BluetoothRequestor.setNotification(Host.device(), 2000, bundle);
		assertEquals("onSetNotification SUCCESS 00:11:22:33:44:55 {enable=true, functionCode=7, functionName=_switch_notify_, isCompleted=true}",
				host.await("onSetNotification"));
		peripheral.sendNotification("fff4", new byte[] { 1, (byte) 0xFF, 0x0F });
		assertEquals("onReceive SUCCESS 00:11:22:33:44:55 {delta=-1, functionCode=7, functionName=event, state=1}", host.await("onReceive"));

		bundle = Host.code(8);
		bundle.putBoolean("enable", true);
		BluetoothRequestor.setNotification(Host.device(), 2000, bundle);
		host.await("onSetNotification SUCCESS 00:11:22:33:44:55 {enable=true, functionCode=8");
		peripheral.sendNotification("fff5", new byte[] { 9, 8, 7 });
		assertEquals("onReceive SUCCESS 00:11:22:33:44:55 {data=[9, 8, 7], functionCode=5}", host.await("onReceive"));

		// code 1 goes by indication, then its control point is written
		bundle = Host.code(1);
		bundle.putBoolean("enable", false);
		BluetoothRequestor.setNotification(Host.device(), 2000, bundle);
		host.await("onSetNotification SUCCESS 00:11:22:33:44:55 {enable=false, functionCode=1");
		host.await("onWrite SUCCESS");
		assertArrayEquals(new byte[] { 0 }, peripheral.characteristic("fff7").getValue());
		bundle.putBoolean("enable", true);
		BluetoothRequestor.setNotification(Host.device(), 2000, bundle);
		host.await("onSetNotification SUCCESS 00:11:22:33:44:55 {enable=true, functionCode=1");
		host.await("onWrite SUCCESS");
		BluetoothGattDescriptor descriptor = peripheral.characteristic("fff6").getDescriptor(SimulatedPeripheral.uuid("2902"));
		assertArrayEquals(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE, descriptor.getValue());
		assertArrayEquals(new byte[] { 1 }, peripheral.characteristic("fff7").getValue());

		// a descriptor write that the stack refuses is reported, and the queue moves on well before
		// the request's 60 s timeout
		for (String code : new String[] { "1", "7" }) {
			BluetoothGattCharacteristic characteristic = Host.device().characteristicsByCode.get(code);
			Host.device().putDescriptor(characteristic, new BluetoothGattDescriptor(SimulatedPeripheral.uuid("2902"), 0));
		}
		bundle = Host.code(1);
		bundle.putBoolean("enable", true);
		BluetoothRequestor.setNotification(Host.device(), 60000, bundle);
		assertEquals("onSetNotification ERROR_NOT_TRANSFER 00:11:22:33:44:55 {functionCode=1, isCompleted=false}", host.await("onSetNotification"));
		host.await("onWrite SUCCESS");
		bundle = Host.code(7);
		bundle.putBoolean("enable", true);
		BluetoothRequestor.setNotification(Host.device(), 60000, bundle);
		BluetoothRequestor.readRSSI(Host.device(), 2000);
		assertEquals("onSetNotification ERROR_NOT_TRANSFER 00:11:22:33:44:55 {functionCode=7, isCompleted=false}", host.await("onSetNotification"));
		host.await("onReadRssi SUCCESS");
	}

	@Test
	public void remoteBluetoothDescribesTheConnectedDevice() throws Exception {
		host.connected();
		RemoteBluetooth device = Host.device();
		assertEquals("demo", device.getName());
		assertEquals(ADDRESS, device.getAddress());
		assertTrue(device.isConnected());
		JSONArray services = device.getServiceDescription();
		assertEquals("0000fff0-0000-1000-8000-00805f9b34fb", services.getJSONObject(0).getString(RemoteBluetooth.SERVICE_UUID));
		assertEquals(7, services.getJSONObject(0).getJSONArray(RemoteBluetooth.CHARACTERATICS).length());
		assertEquals("00002902-0000-1000-8000-00805f9b34fb", services.getJSONObject(0).getJSONArray(RemoteBluetooth.CHARACTERATICS)
				.getJSONObject(3).getJSONArray(RemoteBluetooth.DESCRIPTORS).getJSONObject(0).getString(RemoteBluetooth.DESCRIPTOR_UUID));
	}

	@Test
	public void localAdapter() {
		BluetoothAdapter.getDefaultAdapter().setName("phone");
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setAddress("AA:BB:CC:DD:EE:FF");
		BluetoothAdapter.getDefaultAdapter().enable();
		assertTrue(LocalBluetoothCore.isEnabled());
		assertEquals("phone", LocalBluetoothCore.getLocalName());
		assertEquals("AA:BB:CC:DD:EE:FF", LocalBluetoothCore.getLocalAddress());
		assertTrue(LocalBluetoothCore.checkFeatureSupport(BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
				BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE));
		assertFalse(LocalBluetoothCore.checkFeatureSupport(BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PROPERTY_WRITE));
	}

	@Test
	public void configurationModel() {
		assertEquals("demo-sdk", ConfigurationModel.getSdkID());
		assertEquals("1.0", ConfigurationModel.getVersion());
		ServiceModel service = ConfigurationModel.getServiceModels()[0];
		CharacteristicModel measure = service.getCharacteristicModels()[0];
		OperatorModel read = measure.getReadOperatorModels()[0];
		assertEquals("readMeasure", read.getFunctionName());
		assertEquals("2", read.getFunctionCode());
		assertEquals("temperature", read.getResponseParameterModels()[3].getName());
		assertEquals("float32", read.getResponseParameterModels()[3].getType());
		assertNull(measure.getWriteOperatorModels());
		assertEquals("counter", service.getCharacteristicModels()[2].getWriteOperatorModels()[0].getRequestParameterModels()[0].getName());
		assertTrue(service.getCharacteristicModels()[4].isBt());
		assertEquals("_switch_notify_", service.getCharacteristicModels()[4].getNotifyOperatorModels()[0].getFunctionName());
	}

	@Test
	public void destoryUnregistersAndForgetsDevices() throws Exception {
		host.connected();
		LocalBluetoothCore.destory();
		assertNull(Host.device());
		assertFalse(LocalBluetoothCore.containsScanDevice(ADDRESS));
		host.events.clear();
		broadcastState(BluetoothAdapter.STATE_ON);
		assertTrue(host.settle().isEmpty());
	}
}
