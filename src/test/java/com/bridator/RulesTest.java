package com.bridator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Bundle;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;

/** The rules, branches and error paths that the jobs rest on. */
public class RulesTest extends HostedTest {
	private static final String UUID = "0000aaa1-0000-1000-8000-00805f9b34fb";
	/** Loads one read operator, code 20, with the given "name:type" response parameters. */
	private static void load(String... parameters) {
		StringBuilder json = new StringBuilder("{\"sdkID\":\"t\",\"version\":\"1\",\"user\":\"u\",\"services\":[{\"uuid\":\"0000aaa0-0000-1000-8000-00805f9b34fb\","
				+ "\"name\":\"s\",\"characteristics\":[{\"uuid\":\"" + UUID + "\",\"name\":\"c\",\"bt\":false,"
				+ "\"read_operator\":[{\"functionName\":\"decode\",\"functionCode\":20,\"responseParas\":[");
		for (int i = 0; i < parameters.length; i++) {
			String[] parameter = parameters[i].split(":");
			json.append(i > 0 ? "," : "").append("{\"name\":\"").append(parameter[0]).append("\",\"type\":\"").append(parameter[1]).append("\"}");
		}
		ConfigurationModel.load(json.append("]}]}]}]}").toString());
	}

	private String decode(int... bytes) {
		byte[] data = new byte[bytes.length];
		for (int i = 0; i < bytes.length; i++) {
			data[i] = (byte) bytes[i];
		}
		return decode(data);
	}

	private String decode(byte[] data) {
		NotificationType next = LocalBluetoothCore.handleResponse(LocalBluetoothCore.instance, null, GattOperation.READ_CHARACTERISTIC_RESPONSE,
				StateCode.SUCCESS, false, "20", UUID, data);
		assertEquals(NotificationType.NOTIFICATION_NEXTTASK, next);
		return host.events.remove(0);
	}

	@Test
	public void decodesUnsignedTypes() {
		load("a:uint8", "b:uint12", "c:uint16", "d:uint24", "e:uint32", "g:uint40");
		assertEquals("onRead SUCCESS null {a=255, b=4095, c=4660, d=197121, e=4294967295, functionCode=20, functionName=decode, g=4294967296}",
				decode(0xFF, 0xFF, 0xFF, 0x34, 0x12, 1, 2, 3, 0xFF, 0xFF, 0xFF, 0xFF, 0, 0, 0, 0, 1));
	}

	@Test
	public void decodesSignedTypesWithTheirSignBits() {
		load("a:sint8", "b:sint12", "c:sint12", "d:sint16", "e:sint24", "g:sint32", "h:sint40", "i:sint48", "j:sint56", "k:sint64");
		assertEquals("onRead SUCCESS null {a=-1, b=-2048, c=2047, d=-2, e=-8388608, functionCode=20, functionName=decode, g=-1, h=-549755813888, "
				+ "i=-140737488355328, j=-36028797018963968, k=-9223372036854775808}",
				decode(0xFF, 0, 0x08, 0xFF, 0x07, 0xFE, 0xFF, 0, 0, 0x80, 0xFF, 0xFF, 0xFF, 0xFF, 0, 0, 0, 0, 0x80, 0, 0, 0, 0, 0, 0x80, 0, 0, 0, 0, 0, 0,
						0x80, 0, 0, 0, 0, 0, 0, 0, 0x80));
	}

	@Test
	public void decodesFloats() {
		load("a:float32", "b:float64");
		byte[] data = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN).putFloat(1.5f).putDouble(-2.25).array();
		assertEquals("onRead SUCCESS null {a=1.5, b=-2.25, functionCode=20, functionName=decode}", decode(data));
	}

	@Test
	public void decodesBitArraysAsTheirBytes() {
		load("a:bit8", "b:bit16", "c:bit24", "d:bit32");
		assertEquals("onRead SUCCESS null {a=[1], b=[2, 3], c=[4, 5, 6], d=[7, 8, 9, 10], functionCode=20, functionName=decode}",
				decode(1, 2, 3, 4, 5, 6, 7, 8, 9, 10));
	}

	@Test
	public void decodesUtf8sUpToItsEndByte() {
		load("a:UINT8", "b:UTF8S");
		assertEquals("onRead SUCCESS null {a=5, b=ab, functionCode=20, functionName=decode}", decode(5, 'a', 'b', 0, 'c'));
	}

	@Test
	public void aWriteEchoThatDiffersFromTheChunkFails() throws Exception {
		SimulatedPeripheral peripheral = host.connected();
		BluetoothGattCharacteristic counter = peripheral.characteristic("fff3");
		Host.tasks().add(new WriteCharacteristicTask(Host.device(), new byte[] { 0, 0, 0, 1 }, 1, counter, "6", false, 2000));
		counter.setValue(new byte[] { 0, 0, 0, 2 });
		LocalBluetoothCore.getGattCallback().onCharacteristicWrite(peripheral.gatt, counter, 0);
		assertEquals("onWrite ERROR_WRITE_FAILURE 00:11:22:33:44:55 {functionCode=6, isCompleted=true}", host.await("onWrite"));
	}

	@Test
	public void aValueOverTwentyBytesIsWrittenInChunks() throws Exception {
		StringBuilder value = new StringBuilder("1");
		for (int i = 2; i <= 45; i++) {
			value.append(',').append(i);
		}
		host = Host.begin(Host.config().replace("\"controlEnableValue\": [1]", "\"controlEnableValue\": [" + value + "]"));
		SimulatedPeripheral peripheral = host.connected();
		Bundle bundle = Host.code(1);
		bundle.putBoolean("enable", true);
		BluetoothRequestor.setNotification(Host.device(), 2000, bundle);
		host.await("onSetNotification");
		for (int i = 0; i < 3; i++) {
			host.await("onWrite SUCCESS");
		}
		assertArrayEquals(new byte[] { 41, 42, 43, 44, 45 }, peripheral.characteristic("fff7").getValue());
	}

	@Test
	public void aTimeoutDropsTheHeadTaskAndStartsTheNext() throws Exception {
		host.connected();
		// fff1 has no value, so the read is never answered
		BluetoothRequestor.read(Host.device(), 300, Host.code(2));
		BluetoothRequestor.readRSSI(Host.device(), 2000);
		assertEquals("onReadRssi SUCCESS 00:11:22:33:44:55 -42", host.await("onReadRssi"));
		assertTrue(Host.tasks().isEmpty());
		assertFalse(host.events.toString().contains("onRead "));
	}

	@Test
	public void requestErrorPathsReportTheirStateCode() throws Exception {
		BluetoothRequestor.read(null, 2000, Host.code(2));
		assertEquals("onRead ERROR_NULL_DEVICE null {functionCode=2, functionName=readMeasure}", host.await("onRead"));
		SimulatedPeripheral peripheral = Host.scanned();
		BluetoothRequestor.read(Host.device(), 2000, Host.code(2));
		assertEquals("onRead ERROR_NOT_CONNECTED 00:11:22:33:44:55 {functionCode=2, functionName=readMeasure}", host.await("onRead"));

		peripheral.service.getCharacteristics().remove(peripheral.characteristic("fff1"));
		host.connect(peripheral);
		BluetoothRequestor.read(Host.device(), 2000, Host.code(2));
		assertEquals("onRead ERROR_NOT_SUPPORT_CHARACTERISTIC 00:11:22:33:44:55 {functionCode=2, functionName=readMeasure}", host.await("onRead"));
		BluetoothRequestor.read(Host.device(), 2000, Host.code(3));
		assertEquals("onRead ERROR_NOT_SUPPORT_READ 00:11:22:33:44:55 {functionCode=3, functionName=reset}", host.await("onRead"));
		BluetoothRequestor.write(Host.device(), 2000, Host.code(7));
		assertEquals("onWrite ERROR_NOT_SUPPORT_WRITE 00:11:22:33:44:55 {functionCode=7, isCompleted=false}", host.await("onWrite"));
		BluetoothRequestor.setNotification(Host.device(), 2000, Host.code(3));
		assertEquals("onSetNotification ERROR_NOT_SUPPORT_NOTIFICATION 00:11:22:33:44:55 {functionCode=3, isCompleted=false}",
				host.await("onSetNotification"));

		host.events.clear();
		BluetoothRequestor.read(Host.device(), 2000, Host.code(99));
		assertTrue(host.settle().isEmpty());
	}

	@Test
	public void configurationParseRules() {
		ServiceModel service = ConfigurationModel.serviceMap.get("0000fff0-0000-1000-8000-00805f9b34fb");
		assertEquals("0000fff0-0000-1000-8000-00805f9b34fb", service.uuid);
		assertArrayEquals(new byte[] { (byte) 0xAA, 0x55 }, ConfigurationModel.headerBytes);
		OperatorBinding binding = ConfigurationModel.operatorMap.get("8");
		assertEquals("0000fff5-0000-1000-8000-00805f9b34fb", binding.uuid);
		assertTrue(binding.bt);
		assertEquals("_switch_notify_", binding.operator.functionName);
		CharacteristicModel alarm = service.characteristicMap.get("0000fff6-0000-1000-8000-00805f9b34fb");
		assertEquals("0000fff7-0000-1000-8000-00805f9b34fb", alarm.controlUUID);
		assertArrayEquals(new byte[] { 0 }, alarm.controlDisableValue);
		assertNull(ConfigurationModel.operatorMap.get("3").operator.responseParameters);

		// a missing required key leaves what follows it unread
		ConfigurationModel.load("{\"sdkID\":\"x\",\"user\":\"u\",\"header\":[\"0x01\"],\"services\":[]}");
		assertEquals("x", ConfigurationModel.getSdkID());
		assertArrayEquals(new byte[] { (byte) 0xAA, 0x55 }, ConfigurationModel.headerBytes);
		assertTrue(ConfigurationModel.serviceMap.isEmpty());
		// a missing optional key leaves its part null
		ConfigurationModel.load("{\"sdkID\":\"x\",\"version\":\"2\",\"user\":\"u\",\"length\":[1,0,1,0,1]}");
		assertNull(ConfigurationModel.headerBytes);
		assertArrayEquals(new int[] { 1, 0, 1, 0, 1 }, ConfigurationModel.lengthArray);
	}

	@Test
	public void packetFrameOffsetsFollowTheSegmentOrder() {
		PacketFrame frame = new SimplePacketFrame(new byte[] { 1 }, new int[] { 2, 1, 0, 3, 1 });
		assertEquals(7, frame.getTotalLength());
		assertEquals(0, frame.getOffset("HEADER"));
		assertEquals(0, frame.getLength("FUNCTION"));
		assertEquals(2, frame.getOffset("DATALENGTH"));
		assertEquals(3, frame.getOffset("CHECK"));
		assertEquals(3, frame.getLength("CHECK"));
		assertEquals(6, frame.getOffset("TAIL"));
		// each frame keeps its own layout
		PacketFrame other = new SimplePacketFrame(new byte[] { 1 }, new int[] { 1, 0, 1, 0, 0 });
		assertEquals(2, other.getTotalLength());
		assertEquals(1, other.getOffset("FUNCTION"));
		assertEquals(7, frame.getTotalLength());
	}
}
