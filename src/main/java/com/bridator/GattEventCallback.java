/*
 * Turns Android GATT callbacks for this library's connections into results for the rest of the
 * library. A successful connect starts service discovery. Discovery matches the device's services
 * and characteristics against the configured models and fills per-device maps keyed by function
 * code and by characteristic. Read, notify and write callbacks then use those maps to find a
 * function code before reporting through LocalBluetoothCore.sendResponse. Each handler first finds
 * the device by address in LocalBluetoothCore's history and acts only for dual or LE types. The
 * descriptor-read and RSSI callbacks, and a successful descriptor write, cancel the task timer and
 * call TaskQueue.checkNext so the next queued operation runs.
 */
package com.bridator;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Bundle;
import android.os.Message;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * GATT回调,处理连接状态、服务发现、特征值、描述符以及信号强度的回调.
 * 当用户需要接受特征值的时候，首先需要打开Notification接口，然后等待底层硬件发送特征值
 */
final class GattEventCallback extends BluetoothGattCallback {

	public GattEventCallback() {

	}

	/**
	 * 当发现远端设备的连接状态发生改变时,回调此方法
	 */
	@Override
	public final void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
		// 得到具体的状态
		String info = "onConnectionStateChange - " + BluetoothDataUtils.gattStatusToString(status) + " - ";
		// The state label built here is only used for the log; the handling below tests newState
		// again on its own.
		switch (newState) {
		case BluetoothProfile.STATE_DISCONNECTED:
			info += "Disconnected";
			break;
		case BluetoothProfile.STATE_CONNECTING:
			info += "Connecting";
			break;
		case BluetoothProfile.STATE_CONNECTED:
			info += "Connected";
			break;
		case BluetoothProfile.STATE_DISCONNECTING:
			info += "Disconnecting";
			break;
		default:
			info += "Unknown Status[" + newState + "]";
			break;
		}
		BluetoothLog.info(info);
		RemoteBluetooth bluetooth;
		// A callback for an address that is not in the history is only logged above and otherwise
		// ignored.
		bluetooth = LocalBluetoothCore.getHistoryDevice(gatt.getDevice().getAddress());
		if (bluetooth != null) {
			int type = bluetooth.getType();
			// 只处理类型为3或2的设备,1为经典蓝牙设备,0为未知类型
			if (type == BluetoothDevice.DEVICE_TYPE_DUAL || type == BluetoothDevice.DEVICE_TYPE_LE) {
				// On success, a connected state starts discovery, and the connect result is
				// reported later from onServicesDiscovered; successful connecting or disconnecting
				// states do nothing here.
				if (status == BluetoothGatt.GATT_SUCCESS) {
					// 连接成功，则调用获取服务的方法;断开则进行清理操作
					if (newState == BluetoothProfile.STATE_CONNECTED) {
						// A false return means discovery was not started, so no
						// onServicesDiscovered will follow; the device is reset and a failed
						// connect is reported right away.
						if (gatt.discoverServices()) {
							BluetoothLog.info("LE discoverd services successfully");
						} else {
							BluetoothLog.error("LE failed to discover services");

							bluetooth.setConnected(false);
							bluetooth.reset();
							LocalBluetoothCore.sendConnectResult(bluetooth.getAddress(), false);
						}
					} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
						// Queued tasks for this device are removed before the reset, so the queue
						// no longer holds work addressed to it.
						TaskQueue.removeTasksOf(bluetooth);
						bluetooth.setConnected(false);
						bluetooth.reset();
						LocalBluetoothCore.sendDisconnectResult(bluetooth.getAddress(), true);
					}
				} else {// 状态码不是成功时，清理后上报失败
					// Any non-success status tears the device down the same way whatever newState
					// is. A result is reported only for connected (as a failed connect) or
					// disconnected (as a failed disconnect).
					TaskQueue.removeTasksOf(bluetooth);
					bluetooth.setConnected(false);
					bluetooth.reset();
					if (newState == BluetoothProfile.STATE_CONNECTED) {
						LocalBluetoothCore.sendConnectResult(bluetooth.getAddress(), false);
					} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
						LocalBluetoothCore.sendDisconnectResult(bluetooth.getAddress(), false);
					}
				}
			} else if (type == BluetoothDevice.DEVICE_TYPE_CLASSIC) {
				BluetoothLog.error("It is impossible that a Classic device is here - onServicesDiscovered!");
			} else if (type == BluetoothDevice.DEVICE_TYPE_UNKNOWN) {
				BluetoothLog.error("It is impossible that an unknown type of device is here - onConnectionStateChange!");
			} else {
				BluetoothLog.error("It is impossible that an other type is here - onConnectionStateChange!");
			}
		}
	}

	/**
	 * 当发现远端设备服务的时候回调此方法
	 */
	@Override
	public final void onServicesDiscovered(BluetoothGatt gatt, int status) {
		BluetoothLog.info("onServicesDiscovered - " + BluetoothDataUtils.gattStatusToString(status));
		// Only a successful discovery goes on; a failed one is only logged, and no connect result
		// is sent.
		if (status == BluetoothGatt.GATT_SUCCESS) {
			RemoteBluetooth bluetooth;
			bluetooth = LocalBluetoothCore.getHistoryDevice(gatt.getDevice().getAddress());
			if (bluetooth != null) {
				int deviceType = bluetooth.getType();
				if (deviceType == BluetoothDevice.DEVICE_TYPE_DUAL || deviceType == BluetoothDevice.DEVICE_TYPE_LE) {
					// 遍历servie,获取其下的特征值,并进行匹配
					List<BluetoothGattService> services = gatt.getServices();
					for (BluetoothGattService servicesItem : services) {
						// Service and characteristic models are keyed by the lower-case string
						// form of the UUID, so each platform UUID is converted before lookup.
						// Services without a model are skipped entirely.
						String serviceUUID = servicesItem.getUuid().toString().toLowerCase(Locale.getDefault());
						// map中存储的数据格式是String,因而需要将UUID转换为String格式
						ServiceModel service = ConfigurationModel.serviceMap.get(serviceUUID);
						BluetoothLog.debug("serviceUUID：" + serviceUUID);
						if (service != null) {
							BluetoothLog.debug("发现——serviceUUID：" + serviceUUID);
							// 特征需要在回调方法onCharacteristicRead中使用，所以建立一个特征和操作者一一对应的HashMap
							for (BluetoothGattCharacteristic characteristicsItem : servicesItem.getCharacteristics()) {
								// Characteristics with no model in the matched service get no
								// entries, so no function code can reach them later.
								String characteristicUUID = characteristicsItem.getUuid().toString().toLowerCase(Locale.getDefault());
								CharacteristicModel characteristic = service.characteristicMap.get(characteristicUUID);
								BluetoothLog.info("characteristicUUID：" + characteristicUUID);
								if (characteristic != null) {
									BluetoothLog.debug("发现——characteristicUUID：" + characteristicUUID);
									// 在HashMap中映射特征对象
									bluetooth.characteristicModels.put(characteristicsItem, characteristic);
									// 建立HashMap将有关的function-code与Gatt关联起来
									// read数据的时候使用
									if (characteristic.readOperators != null) {
										// Each read operator's function code, written as a decimal
										// string, is mapped to this characteristic; the write and
										// notify loops below do the same.
										for (int i = 0; i < characteristic.readOperators.length; i++) {
											OperatorModel operator = characteristic.readOperators[i];
											bluetooth.putCharacteristic(String.valueOf(operator.functionCode), characteristicsItem);
										}
									}
									// write数据的时候使用
									if (characteristic.writeOperators != null) {
										for (int i = 0; i < characteristic.writeOperators.length; i++) {
											OperatorModel operator = characteristic.writeOperators[i];
											bluetooth.putCharacteristic(String.valueOf(operator.functionCode), characteristicsItem);
										}
									}
									// 处理通知相关的描述符和控制特征
									if (characteristic.notifyOperators != null) {
										// 找到descriptor
										BluetoothGattDescriptor descriptor;

										// getDescriptor returns null when the characteristic has
										// no descriptor with that UUID, and the result is stored
										// as it is.
										if (characteristic.descriptorUUID != null) {
											descriptor = characteristicsItem.getDescriptor(UUID.fromString(characteristic.descriptorUUID));
											bluetooth.putDescriptor(characteristicsItem, descriptor);
											BluetoothLog.debug("发现——descriptorUUID：" + characteristic.descriptorUUID);
										}

										// 为本特征绑定其控制特征
										if (characteristic.controlUUID != null) {
											// The control characteristic is looked up in the same
											// service only.
											PendingOperation pendingOperation = new PendingOperation();
											// The control characteristic is looked up in the same
											// service. relatedCharacteristics maps it back to the
											// notifying characteristic, so a result on the control
											// characteristic, which has no model of its own, can
											// be attributed to the notify operator.
											BluetoothGattCharacteristic relatedCharacteristic = servicesItem.getCharacteristic(UUID.fromString(characteristic.controlUUID));
											pendingOperation.characteristic = relatedCharacteristic;// 控制数据的特征值
											bluetooth.relatedCharacteristics.put(relatedCharacteristic, characteristicsItem);
											pendingOperation.enableValue = characteristic.controlEnableValue;// 控制数据的值
											pendingOperation.disableValue = characteristic.controlDisableValue;// 控制数据的值
											// The PendingOperation holds the control
											// characteristic and its enable and disable values,
											// keyed by the notifying characteristic.
											bluetooth.putPendingOperation(characteristicsItem, pendingOperation);
											BluetoothLog.debug("发现——controlUUID：" + characteristic.controlUUID);
										} else {
											BluetoothLog.debug(characteristicUUID + "No Exist controlUUID");
										}

										for (int i = 0; i < characteristic.notifyOperators.length; i++) {
											OperatorModel operator = characteristic.notifyOperators[i];
											bluetooth.putCharacteristic(String.valueOf(operator.functionCode), characteristicsItem);
										}
									}
								}
							}
						}
					}
					// The device is marked connected and success is reported after every service
					// has been scanned, even if none matched the configuration.
					bluetooth.setConnected(true);
					LocalBluetoothCore.sendConnectResult(bluetooth.getAddress(), true);
				} else if (deviceType == BluetoothDevice.DEVICE_TYPE_CLASSIC) {
					BluetoothLog.error("It is impossible that a Classic device is here - onServicesDiscovered!");
				} else if (deviceType == BluetoothDevice.DEVICE_TYPE_UNKNOWN) {
					BluetoothLog.error("It is impossible that an unknown type of device is here - onServicesDiscovered!");
				} else {
					BluetoothLog.error("It is impossible that an other type is here - onServicesDiscovered!");
				}
			} else {
				BluetoothLog.error("It is impossible that a device which is not in histroical record is found here - onServicesDiscovered!");
			}
		} else if (status == BluetoothGatt.GATT_FAILURE) {
			BluetoothLog.error("Service Discover is GATT_FAILURE");
		} else {
			BluetoothLog.error("Service Discover is GATT_UNKNOWN");
		}
	}

	/**
	 * 读取远端的特征值的时候回调此方法,进行读回调
	 */
	@Override
	public final void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
		BluetoothLog.info("onCharacteristicRead - " + BluetoothDataUtils.gattStatusToString(status));
		// Reads pass their own status, so a failed read is dropped inside the dispatcher without a
		// response.
		dispatchCharacteristicResult(gatt, characteristic, status, GattOperation.READ_CHARACTERISTIC_RESPONSE, "onCharacteristicRead");
	}

	/**
	 * 当远端设备特征值改变的时候会回调此方法
	 */

	@Override
	public final void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
		BluetoothLog.info("onCharacteristicChanged");
		// Notifications carry no status, so they are dispatched as successful.
		dispatchCharacteristicResult(gatt, characteristic, BluetoothGatt.GATT_SUCCESS, GattOperation.NOTIFICATION_RESPONSE, "onCharacteristicChanged");
	}

	/**
	 * 当写远端的特征值的时候回调此方法
	 */
	@Override
	public final void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
		BluetoothLog.info("onCharacteristicWrite - " + BluetoothDataUtils.gattStatusToString(status));
		// When checkFeatureSupport reports the write-without-response property, no write result is
		// reported for the characteristic.
		if (LocalBluetoothCore.checkFeatureSupport(characteristic.getProperties(), BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) {
			return;
		} else {
			dispatchCharacteristicResult(gatt, characteristic, status, GattOperation.WRITE_CHARACTERISTIC_RESPONSE, "onCharacteristicWrite");
		}
	}

	/**
	 * Resolves the function code for a characteristic result and sends it upward. Only
	 * GATT_SUCCESS is handled; other statuses return with nothing sent. Any Throwable is caught
	 * and only logged.
	 */
	private static void dispatchCharacteristicResult(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status, GattOperation behavior,
			String tag) {
		if (status == BluetoothGatt.GATT_SUCCESS) {
			try {
				RemoteBluetooth bluetooth;
				bluetooth = LocalBluetoothCore.getHistoryDevice(gatt.getDevice().getAddress());
				if (bluetooth != null) {
					int type = bluetooth.getType();
					if (type == BluetoothDevice.DEVICE_TYPE_DUAL || type == BluetoothDevice.DEVICE_TYPE_LE) {
						byte[] result = characteristic.getValue();
						// The code stays -1 when it cannot be resolved, for example for bt
						// characteristics, and it is still sent as the string "-1".
						int functionCode = -1;
						boolean bt = false;
						// 判断特征的身份.之所以需要知道这些身份信息是因为不同的操作者进行操作时需要对应的不同的回调函数响应
						CharacteristicModel characteristicModel;
						characteristicModel = bluetooth.characteristicModels.get(characteristic);
						if (characteristicModel != null) {
							// 判断该特征属于蓝牙数传还是非蓝牙数传
							bt = characteristicModel.bt;
							// 非BT数传的特征只有在对应操作者唯一时才能确定功能码
							if (!bt) {
								// For a non-bt characteristic, the operator list for this behavior
								// must have exactly one entry. For example, two read operators on
								// one characteristic make a read result ambiguous, so it is
								// dropped without a response.
								if (behavior.equals(GattOperation.READ_CHARACTERISTIC_RESPONSE)) {
									if (characteristicModel.readOperators == null || characteristicModel.readOperators.length != 1) {
										return;
									} else {
										functionCode = characteristicModel.readOperators[0].functionCode;
									}
								} else if (behavior.equals(GattOperation.NOTIFICATION_RESPONSE)) {
									if (characteristicModel.notifyOperators == null || characteristicModel.notifyOperators.length != 1) {
										return;
									} else {
										functionCode = characteristicModel.notifyOperators[0].functionCode;
									}
								} else if (behavior.equals(GattOperation.WRITE_CHARACTERISTIC_RESPONSE)) {
									if (characteristicModel.writeOperators == null || characteristicModel.writeOperators.length != 1) {
										return;
									} else {
										functionCode = characteristicModel.writeOperators[0].functionCode;
									}
								}
							}
						} else {
							// A characteristic with no model may be a control characteristic; its
							// result takes the function code of the single notify operator of the
							// characteristic it controls.
							if (bluetooth.relatedCharacteristics.containsKey(characteristic)) {
								characteristicModel = bluetooth.characteristicModels.get(bluetooth.relatedCharacteristics.get(characteristic));
								if (characteristicModel.notifyOperators != null && characteristicModel.notifyOperators.length == 1) {
									functionCode = characteristicModel.notifyOperators[0].functionCode;
								}
							} else {
								BluetoothLog.error("unkonw function ");
							}
						}
						// Reported as the uuid of the response.
						String characteristicUuid = characteristic.getUuid().toString();
						BluetoothLog.info("the remote device is [" + bluetooth.getName() + "|" + bluetooth.getAddress() + "] - behavior is " + behavior
								+ " - characteristic is " + characteristicUuid + " - result is " + BluetoothDataUtils.bytesToHexString(result));

						if (behavior.equals(GattOperation.READ_CHARACTERISTIC_RESPONSE)) {
							TaskQueue.currentTask();
						}
						if (behavior.equals(GattOperation.WRITE_CHARACTERISTIC_RESPONSE)) {
							// With an empty queue, elementAt throws; the outer catch only logs it,
							// so no response is sent.
							GattTask currentTask = TaskQueue.currentTask();
							// 发送的分包和回调的数据不一致,则认定写入失败
							if (!Arrays.equals(currentTask.nextChunk(), result)) {
								LocalBluetoothCore.sendResponse(bluetooth.getAddress(), behavior, StateCode.ERROR_WRITE_FAILURE,
										String.valueOf(functionCode), bt, "", characteristicUuid, result, -3);
								return;
							}
						}
						// 向上层发送成功结果
						LocalBluetoothCore.sendResponse(bluetooth.getAddress(), behavior, StateCode.SUCCESS, String.valueOf(functionCode), bt, "",
								characteristicUuid, result, -1);
					} else if (type == BluetoothDevice.DEVICE_TYPE_CLASSIC) {
						BluetoothLog.error("It is impossible that a Classic device is here - " + tag);
					} else if (type == BluetoothDevice.DEVICE_TYPE_UNKNOWN) {
						BluetoothLog.error("It is impossible that an unknown type of device is here - " + tag);
					} else {
						BluetoothLog.error("It is impossible that an other type is here - " + tag);
					}
				} else {
					BluetoothLog.error("It is impossible that a device which is not in histroical record is found here - " + tag);
				}
			} catch (Throwable t) {
				BluetoothLog.errorWithThrowable("onCharacteristicReceive - ", t);
			}
		}
	}

	/**
	 * Only logs, but the finally block always cancels the task timer and advances the queue,
	 * whatever the status.
	 */
	@Override
	public final void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
		try {
			BluetoothLog.info("onDescriptorRead - " + BluetoothDataUtils.gattStatusToString(status));
		} catch (Throwable t) {
			BluetoothLog.errorWithThrowable("onDescriptorRead - ", t);
		} finally {
			TaskQueue.resetTaskMonitor();
			TaskQueue.checkNext();
		}
	}

	@Override
	public final void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
		RemoteBluetooth bluetooth;
		bluetooth = LocalBluetoothCore.getHistoryDevice(gatt.getDevice().getAddress());
		try {
			BluetoothLog.info("onDescriptorWrite - " + BluetoothDataUtils.gattStatusToString(status));
		} catch (Throwable t) {
			BluetoothLog.errorWithThrowable("onDescriptorWrite - ", t);
		} finally {
			// The queue is advanced only for a successful write that has a non-null value and a
			// known model; otherwise the task monitor is not reset here.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				if (descriptor.getValue() != null) {
					CharacteristicModel characteristicModel;
					characteristicModel = bluetooth.characteristicModels.get(descriptor.getCharacteristic());
					if (characteristicModel != null) {
						int functionCode = -1;
						boolean bt = characteristicModel.bt;
						OperatorModel[] operators = characteristicModel.notifyOperators;
						// For bt characteristics, the code comes from the notify operator named
						// "_switch_notify_"; if there is none, it stays -1.
						if (bt) {
							for (OperatorModel operator : operators) {
								if (operator.functionName.equals("_switch_notify_")) {
									functionCode = operator.functionCode;
									break;
								}
							}
						} else {
							// A non-bt characteristic needs exactly one notify operator; otherwise
							// the method returns with no response sent and without advancing the
							// queue.
							if (operators == null || operators.length != 1) {
								return;
							} else {
								functionCode = operators[0].functionCode;
							}
						}
						BluetoothLog.debug("onDescriptorWrite--functionCode:" + functionCode);
						LocalBluetoothCore.sendResponse(bluetooth.getAddress(), GattOperation.WRITE_DESCRIPTOR_RESPONSE, StateCode.SUCCESS,
								String.valueOf(functionCode), bt, null, descriptor.getCharacteristic().getUuid().toString(), descriptor.getValue(),
								-4);
						TaskQueue.resetTaskMonitor();
						TaskQueue.checkNext();
					} else {
						BluetoothLog.error("onDescriptorWrite -failure-waitting for retry! ");
						return;
					}
				}
			}
		}
	}

	/**
	 * 当可靠模式写完毕之后回调此方法
	 */
	@Override
	public final void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
		// Only logs; it does not touch the task queue.
		try {
			BluetoothLog.info("onReliableWriteCompleted - " + BluetoothDataUtils.gattStatusToString(status));
		} catch (Throwable t) {
			BluetoothLog.errorWithThrowable("onReliableWriteCompleted - ", t);
		}
	}

	/**
	 * 读取远端设备信号强度的时候会回调此方法
	 */
	@Override
	public final void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
		try {
			BluetoothLog.info("onReadRemoteRssi - " + BluetoothDataUtils.gattStatusToString(status));
			RemoteBluetooth bluetooth;
			bluetooth = LocalBluetoothCore.getHistoryDevice(gatt.getDevice().getAddress());
			if (bluetooth != null) {
				int type = bluetooth.getType();
				if (type == BluetoothDevice.DEVICE_TYPE_DUAL || type == BluetoothDevice.DEVICE_TYPE_LE) {
					// The RSSI goes to the core handler as a message carrying the address and
					// rssi, so it is processed on the handler's thread. The queue is advanced in
					// finally in every case.
					Message msg = LocalBluetoothCore.instance.handler.obtainMessage();
					Bundle data = new Bundle();
					data.putString("address", bluetooth.getAddress());
					data.putInt("rssi", rssi);
					msg.setData(data);
					msg.what = -5;
					LocalBluetoothCore.instance.handler.sendMessage(msg);
				} else if (type == BluetoothDevice.DEVICE_TYPE_CLASSIC) {
					BluetoothLog.error("It is impossible that a Classic device is here - onReadRemoteRssi");
				} else if (type == BluetoothDevice.DEVICE_TYPE_UNKNOWN) {
					BluetoothLog.error("It is impossible that an unknown type of device is here - onReadRemoteRssi");
				} else {
					BluetoothLog.error("It is impossible that an other type is here - onReadRemoteRssi");
				}
			} else {
				BluetoothLog.error("It is impossible that a device which is not in histroical record is found here - onReadRemoteRssi");
			}
		} catch (Throwable t) {
			BluetoothLog.errorWithThrowable("onReadRemoteRssi - ", t);
		} finally {
			TaskQueue.resetTaskMonitor();
			TaskQueue.checkNext();
		}
	}
}
