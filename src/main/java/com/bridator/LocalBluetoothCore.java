package com.bridator;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;

import java.nio.charset.Charset;
import java.security.InvalidParameterException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONException;

public final class LocalBluetoothCore extends Activity
{
    /**
     * Frame layout built in initialize from ConfigurationModel.headerBytes and
     * ConfigurationModel.lengthArray. It stays null until a configuration has loaded, and is then
     * handed to the BluetoothDataUtils constructor.
     */
    private PacketLayout packetLayout;
    /**
     * Receives every decoded result from handleResponse and the rssi from onRssiRead. initialize
     * stores whatever it is given, including null, and only the WRITE_CHARACTERISTIC_REQUEST
     * branch of handleResponse checks it before calling.
     */
    BluetoothResponder responder = null;

    /**
     * Random value from 0 to Integer.MAX_VALUE - 1, chosen once per process because Math.random()
     * is below 1. It serves twice: enableBLE puts it in the launch intent so onCreate can tell its
     * own launches from others, and it is the request code that onActivityResult matches. Because
     * it is never negative, the default -1 read in onCreate can never match it.
     */
    private static int requestCode = (int) (Math.random()
            * Integer.MAX_VALUE);
    /**
     * Context given to initialize. It is used to register and unregister the state receiver and to
     * start the enable prompt, and getContext exposes it; it stays null until an initialize call
     * gets past the decoding step.
     */
    private Context context = null;
    /**
     * Filled by the instance initializer below, so it is null only when the platform returns no
     * default adapter. isEnabled, getLocalName and getLocalAddress test it for null; the other
     * callers use it directly.
     */
    private BluetoothAdapter bluetoothAdapter = null;
    /**
     * Event listener stored by initialize, which refuses null on the first initialization.
     */
    LocalBluetoothListener listener = null;
    /**
     * Receiver for adapter state changes. initialize registers it before loading the configuration
     * so that its failure path can unregister it, and destory unregisters it as well.
     */
    private BluetoothStateReceiver stateReceiver = null;
    /**
     * startScan makes a new Timer each time because a cancelled Timer cannot schedule again;
     * startScan and stopScan cancel the previous one.
     */
    private Timer scanTimer;
    /**
     * True between startScan and stopScan. It makes stopScan act once per scan, so the adapter
     * stop call and the what 13 message happen only while a scan runs. It also tells startScan to
     * cancel the pending timer of a scan that is being restarted.
     */
    private boolean scanning = false;
    /**
     * Bound to the main looper, so messages posted from scan callbacks, GATT callbacks or timer
     * threads are handled on the main thread. The what codes posted here are 9 from
     * sendEnableResult, 10 from sendDisableResult, 11 from sendScanResult, 12 from startScan, 13
     * from stopScan, 14 from sendConnectResult and 15 from sendDisconnectResult, plus whatever
     * code a caller passes to sendResponse.
     */
    Handler handler = new BluetoothEventHandler(Looper.getMainLooper());
    /**
     * Set only at the end of a fully successful initialize and cleared by destory. enableBLE,
     * disableBLE and destory return at once while it is false, and initialize returns early while
     * it is true.
     */
    private boolean initialized = false;
    /**
     * The one object all static methods work on, created when the class is first loaded. An
     * Activity the system creates for the enable prompt is a different object: it runs the same
     * field and instance initializers, but the static methods never touch its fields.
     */
    static final LocalBluetoothCore instance = new LocalBluetoothCore();
    /**
     * Devices keyed by address that addHistoryDevice has accepted. disconnectAllOnStateOff walks
     * it and destory empties it; each address appears at most once because duplicates are refused.
     */
    private final HashMap<String, RemoteBluetooth> historyDevices =
            new HashMap<String, RemoteBluetooth>();
    /**
     * Devices found by the current scan, keyed by address. startScan empties it before scanning,
     * addScanDevice fills it without duplicates, and connect only proceeds for an address found
     * here.
     */
    private final HashMap<String, RemoteBluetooth> scanCache =
            new HashMap<String, RemoteBluetooth>();
    /**
     * One GATT callback object shared by every device and handed out through getGattCallback.
     */
    private final GattEventCallback gattCallback = new GattEventCallback();
    /**
     * The same static callback object goes to both startLeScan and stopLeScan. The adapter matches
     * a stop call to its scan by this object, so passing a different instance would not stop the
     * running scan.
     */
    private static BluetoothAdapter.LeScanCallback scanCallback = new ScanResultCallback();

    static final void sendEnableResult(final boolean isCompleted) {
        // Each of these helpers takes a Message from the shared handler and attaches a new Bundle;
        // sendMessage hands it to the main thread, so they can be called from any thread.
        Message message = instance.handler.obtainMessage();
        Bundle data = new Bundle();
        // enableBLE sends true when the adapter is already on, and onActivityResult sends false
        // when the user cancels the prompt.
        data.putBoolean("isCompleted", isCompleted);
        message.setData(data);
        message.what = 9;
        instance.handler.sendMessage(message);
    }
    static final void sendDisableResult() {
        Message message = instance.handler.obtainMessage();
        Bundle data = new Bundle();
        // Unlike the enable result there is no failure case: isCompleted is always true.
        data.putBoolean("isCompleted", true);
        message.setData(data);
        message.what = 10;
        instance.handler.sendMessage(message);
    }
    static final void sendScanResult(final RemoteBluetooth remoteBluetooth,
                                     int rssi, final byte[] scanRecord) {
        Message message = instance.handler.obtainMessage();
        Bundle data = new Bundle();
        // Only the address is sent, not the device object, so the receiving side has to look the
        // device up; a null device throws here before anything is posted.
        data.putString("address", remoteBluetooth.getAddress());
        data.putInt("rssi", rssi);
        data.putByteArray("scanRecord", scanRecord);
        message.setData(data);
        message.what = 11;
        instance.handler.sendMessage(message);
    }
    static final void sendConnectResult(final String address,
                                        final boolean isCompleted) {
        Message msg = instance.handler.obtainMessage();
        Bundle data = new Bundle();
        data.putString("address", address);
        // connect uses this to report false for a device that is not in the scan cache.
        data.putBoolean("isCompleted", isCompleted);
        msg.setData(data);
        msg.what = 14;
        instance.handler.sendMessage(msg);
    }
    static final void sendDisconnectResult(final String address,
                                           final boolean isCompleted) {
        Message msg = instance.handler.obtainMessage();
        Bundle data = new Bundle();
        data.putString("address", address);
        // disconnect uses this to report false when the device is neither cached nor connected.
        data.putBoolean("isCompleted", isCompleted);
        msg.setData(data);
        msg.what = 15;
        instance.handler.sendMessage(msg);
    }
    /**
     * Native routine. initialize passes it the Base64-decoded config bytes and reads the returned
     * bytes as UTF-8 configuration text.
     */
    private native byte[] Decrypt(byte[] key);

    {
        // Instance initializer. It runs for every construction, both the shared instance and any
        // Activity the system creates. When the platform has no adapter it only logs, leaving
        // bluetoothAdapter null.
        if (bluetoothAdapter == null) {
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter == null) {
                BluetoothLog.error("Bluetooth is not supported on this hardware platform");
            }
        }
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads the extra that enableBLE stores under this class's name; a launch without it gets
        // -1.
        int rc = getIntent().getIntExtra(LocalBluetoothCore.class.getName(), -1);
        // Only a launch carrying this process's requestCode opens the prompt. Any other launch,
        // including one without the extra, throws RejectedExecutionException instead.
        if (rc == requestCode) {
            // ACTION_REQUEST_ENABLE shows the system dialog that asks the user to turn Bluetooth
            // on; its result comes back to onActivityResult under the same requestCode.
            Intent i = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(i, requestCode);
        } else {
            throw new RejectedExecutionException("You can't launch " +
                    getClass().getSimpleName());
        }
    }

    @Override
    protected final void onActivityResult(int requestCode, int resultCode,
                                          Intent data) {
        // Only a cancelled prompt is reported here, as an enable result of false; an accepted
        // prompt sends nothing from this method.
        if (requestCode == LocalBluetoothCore.requestCode && resultCode == RESULT_CANCELED) {
            LocalBluetoothCore.sendEnableResult(false);
        }
        // The Activity closes on every result, so it exists only while the prompt is showing.
        finish();
    }

    static final Context getContext() {
        // Returns the context from initialize, or null before that.
        return instance.context;
    }
    /**
     *
     * @param context     Applications
     * @param listener    Bluetooth event listener
     * @param config        config string of service and character
     * @param responder   callback
     */
    public final static synchronized void initialize(final Context context,
                                                     final LocalBluetoothListener listener, final String config,
                                                     final BluetoothResponder responder) {
        // A null context is refused before any other check, because the permission and feature
        // checks need its PackageManager.
        if (context == null) {
            throw new NullPointerException("context is necessary.");
        }
        // The permission and hardware checks run on every call, even after a successful
        // initialize, so a repeated call can still throw here before it reaches the initialized
        // test.
        PackageManager pm = context.getPackageManager();
        if (pm.checkPermission(android.Manifest.permission.BLUETOOTH,
                context.getPackageName())
                == PackageManager.PERMISSION_DENIED) {
            // A missing BLUETOOTH or BLUETOOTH_ADMIN permission in the manifest throws
            // RejectedExecutionException naming that permission.
            throw new RejectedExecutionException("Please add " +
                    android.Manifest.permission.BLUETOOTH +
                    " into AndroidManifest");
        }
        if (pm.checkPermission(android.Manifest.permission.BLUETOOTH_ADMIN,
                context.getPackageName())
                == PackageManager.PERMISSION_DENIED) {
            throw new RejectedExecutionException("Please add " +
                    android.Manifest.permission.BLUETOOTH_ADMIN +
                    " into AndroidManifest");
        }
        // Hardware without classic Bluetooth, or without Low Energy support, throws
        // ExceptionInInitializerError; both features are required.
        if (!pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH)) {
            throw new ExceptionInInitializerError("The hardware platform doesn't " +
                    "support Bluetooth.");
        }
        if (!pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            throw new ExceptionInInitializerError("The hardware platform doesn't " +
                    "support Low Energy Bluetooth.");
        }

        // Once initialized, later calls return here and keep the first listener, responder and
        // configuration; destory must run before new ones can be installed.
        if (instance.initialized) {
            return;
        }
        // The listener and config are only checked on a call that gets past the initialized test.
        if (listener == null) {
            throw new NullPointerException("listener is necessary.");
        }
        if (config == null) {
            throw new NullPointerException("config is necessary.");
        }
        String BRIDATOR=config;
        // An empty config string is refused.
        if(BRIDATOR.equals(""))
        {
            throw new ExceptionInInitializerError("Please import the bridator string");
        }
        try
        {
            System.loadLibrary("");
            // The config string is Base64-decoded and passed to the native Decrypt, and the
            // returned bytes are read as UTF-8 to form the configuration text loaded below.
            byte[] key1=instance.Decrypt(Base64.decode(BRIDATOR, Base64.DEFAULT));
            BRIDATOR= new String(key1, "utf-8");
        }
        catch(Exception e)
        {
            ExceptionInInitializerError s=new ExceptionInInitializerError("Please bridator error");
            // When an exception is thrown while decoding, initialize returns without throwing.
            // Nothing is stored, no receiver is registered and initialized stays false, so later
            // enable, disable and destory calls keep doing nothing.
            return;
        }
        // Context, listener and responder are stored before the configuration is parsed, so they
        // stay set even if the load below fails; only initialized decides whether the core is
        // usable.
        instance.context = context;
        instance.listener = listener;
        instance.responder = responder;
        // The receiver is registered before ConfigurationModel.load so that the catch block has
        // something to unregister if parsing fails.
        instance.stateReceiver = new BluetoothStateReceiver().register(instance.context);
        try {
            // Parses the configuration text into ConfigurationModel's static fields. headerBytes
            // and lengthArray are read right after, and operatorMap is read by every read, write
            // and notification request.
            ConfigurationModel.load(BRIDATOR);
            instance.packetLayout= new SimplePacketFrame(
                    ConfigurationModel.headerBytes,
                    ConfigurationModel.lengthArray);
            // The new BluetoothDataUtils object is not kept; only its construction with the layout
            // takes place here.
            new BluetoothDataUtils(instance.packetLayout);
        } catch (RuntimeException e) {
            instance.context.unregisterReceiver(instance.stateReceiver);
            return;
        }
        // initialized is set only here, after every earlier step has succeeded.
        instance.initialized = true;
        // The TimerManager timer is created only after initialized is set, so a failed
        // initialization never starts it.
        TimerManager.getInstance().createTimer();
    }

    public final static synchronized void enableBLE(final boolean directly) {
        // Before initialize has succeeded this returns without sending any result.
        if (!instance.initialized) {
            return;
        }
        // An adapter that is already on gets an immediate what 9 result of true.
        if (isEnabled()) {
            sendEnableResult(true);
            return;
        }
        // While the adapter is turning on, nothing is started and no result is sent here.
        if (instance.bluetoothAdapter.getState() == BluetoothAdapter.STATE_TURNING_ON) {
            return;
        }
        // With directly set, the adapter is switched on through BluetoothAdapter.enable() without
        // asking the user; otherwise this class is launched as an Activity to show the system
        // prompt.
        if (directly) {
            instance.bluetoothAdapter.enable();
        } else {
            // this activity asks the user to enable Bluetooth and reports the result
            Intent intent = new Intent();
            intent.setClass(instance.context, LocalBluetoothCore.class);
            intent.putExtra(LocalBluetoothCore.class.getName(),
                    LocalBluetoothCore.requestCode);
            // FLAG_ACTIVITY_NEW_TASK is needed because the stored context may be an application
            // context rather than an Activity, and starting an Activity from such a context
            // requires it.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            instance.context.startActivity(intent);
        }
    }

    public final static synchronized void disableBLE() {
        if (!instance.initialized) {
            return;
        }
        // No result message is posted here.
        instance.bluetoothAdapter.disable();
    }

    /**
     * connect a scanned remote Bluetooth device
     *
     */
    public final static void connect(final RemoteBluetooth remoteBluetooth) {
        // Only devices found by the current scan can connect, and the scan is stopped before
        // connecting. A device not in the cache gets a connect result of false with no connection
        // attempt; a null device throws at getAddress.
        if (containsScanDevice(remoteBluetooth.getAddress())) {
            LocalBluetoothCore.stopScan();
            remoteBluetooth.connect();
        } else {
            LocalBluetoothCore.sendConnectResult(remoteBluetooth.getAddress(), false);
        }
    }

    public final static void disconnect(final RemoteBluetooth remoteBluetooth) {
        // Disconnecting is allowed for a device that is in the scan cache or already connected;
        // anything else gets a disconnect result of false.
        if (containsScanDevice(remoteBluetooth.getAddress()) || remoteBluetooth.isConnected()) {
            remoteBluetooth.disconnect();
        } else {
            LocalBluetoothCore.sendDisconnectResult(remoteBluetooth.getAddress(), false);
        }
    }

    static final synchronized void disconnectAllOnStateOff() {
        // Only devices in the history map are visited; a device that is only in the scan cache is
        // not touched.
        for (RemoteBluetooth remoteBluetooth : instance.historyDevices.values()) {
            if (remoteBluetooth.isConnected()) {
                // The device is marked disconnected before disconnectGatt runs, so isConnected is
                // already false during and after that call.
                remoteBluetooth.setConnected(false);
                remoteBluetooth.disconnectGatt();
                BluetoothLog.debug(remoteBluetooth.getAddress() + " disconnect on stateoff");
            }
        }
    }

    public final static synchronized void destory() {
        // Does nothing unless initialized. Both device maps are emptied and the receiver is
        // unregistered.
        if (instance.initialized) {
            clearHistoryDevices();
            clearScanCache();
            if (instance.context != null) {
                instance.context.unregisterReceiver(instance.stateReceiver);
            }
            // Clearing initialized lets a later initialize call run all its steps again.
            instance.initialized = false;
        }
    }

    /**
     * Start Bluetooth Scanning
     */
    public final static synchronized void startScan() {
        // Restarting an active scan cancels the old timer so that its stop task cannot fire during
        // the new scan. For example, a call at 0 s and another at 4 s leave only the task due at
        // 10 s, so every call gets a full 6000 ms window.
        if (instance.scanning) {
            instance.scanTimer.cancel();
        }
        instance.scanTimer = new Timer();
        // The stop task runs on the Timer's own background thread after 6000 ms.
        instance.scanTimer.schedule(new ScanStopTask(), 6000);
        // The cache is emptied before scanning starts, so connect only accepts devices reported by
        // this scan.
        clearScanCache();
        // Results arrive through scanCallback; scanning is set only after the adapter call.
        instance.bluetoothAdapter.startLeScan(scanCallback);
        instance.scanning = true;
        // A what 12 message is posted on every call, including a restart of a running scan.
        Message msg = instance.handler.obtainMessage();
        msg.what = 12;
        instance.handler.sendMessage(msg);
    }

    /**
     * Stopping Bluetooth Scanning
     */
    public final static synchronized void stopScan() {
        // Acts only while a scan is running, so repeated calls post a single what 13 message. The
        // pending stop timer is cancelled so that its task does not run later.
        if (instance.scanning) {
            instance.scanning = false;
            instance.bluetoothAdapter.stopLeScan(scanCallback);
            instance.scanTimer.cancel();
            Message msg = instance.handler.obtainMessage();
            msg.what = 13;
            instance.handler.sendMessage(msg);
        }
    }

    public final static boolean isEnabled() {
        // Reports false when there is no adapter instead of failing.
        if (instance.bluetoothAdapter == null) {
            return false;
        } else {
            return instance.bluetoothAdapter.isEnabled();
        }
    }

    /**
     * get devices name
     *
     * @return devices name
     */
    public final static String getLocalName() {
        // Returns an empty string rather than null when there is no adapter or the adapter reports
        // no name.
        String name = (instance.bluetoothAdapter == null) ? null : instance.bluetoothAdapter.getName();
        return (name == null ? "" : name);
    }

    /**
     * get MAC
     *
     * @return MAC
     */
    public final static String getLocalAddress() {
        // Returns an empty string rather than null when there is no adapter or the adapter reports
        // no address.
        String address = (instance.bluetoothAdapter == null) ?
                null : instance.bluetoothAdapter.getAddress();
        return (address == null ? "" : address);
    }

    static void sendResponse(String address,
                             GattOperation behavior, StateCode stateCode, String functionCode,
                             boolean isBt,
                             String responseCode, String uuid, byte[] bytes, int handlerWhat) {
        // Copies every argument into a Bundle and posts it with handlerWhat as the what code; the
        // request methods below use -2 for their immediate failure answers. The functionCode
        // argument is stored under the key requestCode, not functionCode.
        Message msg = instance.handler.obtainMessage();
        Bundle data = new Bundle();
        data.putString("address", address);
        data.putSerializable("behavior", behavior);
        data.putSerializable("stateCode", stateCode);
        data.putString("requestCode", functionCode);
        data.putBoolean("isBt", isBt);
        data.putString("responseCode", responseCode);
        data.putString("uuid", uuid);
        data.putByteArray("result", bytes);
        msg.setData(data);
        msg.what = handlerWhat;
        instance.handler.sendMessage(msg);
    }

    static GattEventCallback getGattCallback() {
        // Every device shares this one callback object.
        return instance.gattCallback;
    }

    static final String buildLogMessage(final String source,
                                        final RemoteBluetooth remoteBluetooth, final String functionCode, final byte[] value,
                                        final String message) {
        // Before the message is built, the value is logged as hex when it has bytes, or as a note
        // when it is empty; a null value logs nothing.
        if (value != null) {
            if (value.length > 0) {
                BluetoothLog.info("values = " + BluetoothDataUtils.bytesToHexString(value));
            } else {
                BluetoothLog.info("values is empty");
            }
        }
        String result;
        if (remoteBluetooth == null) {
            result = "device[null]";
        } else {
            result = "device[" + remoteBluetooth.getName() + "|" + remoteBluetooth.getAddress() + "]";
        }
        // Builds the form source(device[name|address], functionCode{code}) - message. For example,
        // source readRssi with no device, no code and message x gives readRssi(device[null],
        // functionCode{null}) - x.
        return source + "(" + result + ", functionCode{" + functionCode + "}) - " + message;
    }

    static final void readSingleCharacteristic(final RemoteBluetooth remoteBluetooth, final String functionCode,
                                               final int requestId) {
        // The operator binding for functionCode supplies the bt flag sent with every response.
        // Without a binding nothing is queued and no response is sent; only an error is logged.
        OperatorBinding settings = ConfigurationModel.operatorMap.get(functionCode);
        if (settings != null) {
            // Checks run in a fixed order: null device, then not connected, then missing
            // characteristic, then missing read property. The first failing check is answered with
            // its own StateCode, READ_CHARACTERISTIC_REQUEST and handler code -2.
            if (remoteBluetooth != null) {
                if (remoteBluetooth.isConnected()) {
                    // The characteristic is looked up by the same functionCode used for the
                    // operator binding.
                    BluetoothGattCharacteristic ch = remoteBluetooth.characteristicsByCode.get(functionCode);
                    if (ch != null) {
                        if (LocalBluetoothCore.checkFeatureSupport(ch.getProperties(),
                                BluetoothGattCharacteristic.PROPERTY_READ)) {
                            // With every check passed, the read is only queued on TaskQueue;
                            // nothing is answered from here on success.
                            TaskQueue.addTask(new ReadCharacteristicTask(remoteBluetooth,
                                    ch, functionCode, settings.bt, requestId));
                        } else {
                            BluetoothLog.warning(buildLogMessage("readSingleCharacteristic",
                                    remoteBluetooth, functionCode, null,
                                    "The remoteBluetooth's  characteristic is not support read property"));
                            LocalBluetoothCore.sendResponse(remoteBluetooth.getAddress(),
                                    GattOperation.READ_CHARACTERISTIC_REQUEST,
                                    StateCode.ERROR_NOT_SUPPORT_READ,
                                    functionCode, settings.bt, null, null,
                                    null, -2);
                        }
                    } else {
                        BluetoothLog.warning(buildLogMessage("readSingleCharacteristic",
                                remoteBluetooth, functionCode, null,
                                "The remoteBluetooth is not support the characteristic"));
                        LocalBluetoothCore.sendResponse(remoteBluetooth.getAddress(),
                                GattOperation.READ_CHARACTERISTIC_REQUEST,
                                StateCode.ERROR_NOT_SUPPORT_CHARACTERISTIC,
                                functionCode, settings.bt, null, null, null,
                                -2);
                    }
                } else {
                    BluetoothLog.warning(buildLogMessage("readSingleCharacteristic",
                            remoteBluetooth, functionCode, null, "The remoteBluetooth had disconnected"));
                    LocalBluetoothCore.sendResponse(remoteBluetooth.getAddress(),
                            GattOperation.READ_CHARACTERISTIC_REQUEST, StateCode.ERROR_NOT_CONNECTED,
                            functionCode, settings.bt, null, null, null,
                            -2);
                }
            } else {
                BluetoothLog.error(buildLogMessage("readSingleCharacteristic",
                        null, null, null, "The remoteBluetooth is null"));
                // The response address is null because there is no device to take it from.
                LocalBluetoothCore.sendResponse(null,
                        GattOperation.READ_CHARACTERISTIC_REQUEST,
                        StateCode.ERROR_NULL_DEVICE, functionCode, settings.bt, null, null, null,
                        -2);
            }
        } else {
            BluetoothLog.error(buildLogMessage("readSingleCharacteristic",
                    null, null, null, "unkmow operator"));
        }
    }

    /**
     * The rssi is delivered through onReadRssi of BluetoothResponder.
     *
     * @param remoteBluetooth remoteBluetooth device
     */

    static final void readRssi(final RemoteBluetooth remoteBluetooth, final String functionCode, final int requestId) {
        // Unlike the characteristic requests, no operator binding is looked up, and every response
        // here carries isBt false.
        if (remoteBluetooth != null) {
            if (remoteBluetooth.isConnected()) {
                // A connected device gets an RSSI read queued on TaskQueue; nothing is answered
                // from here on success.
                TaskQueue.addTask(new ReadRssiTask(remoteBluetooth, functionCode, requestId));
            } else {
                BluetoothLog.warning(buildLogMessage("readRssi",
                        remoteBluetooth, null, null, "The remoteBluetooth had disconnected"));
                LocalBluetoothCore.sendResponse(remoteBluetooth.getAddress(),
                        GattOperation.READ_REMOTE_RSSI_REQUEST, StateCode.ERROR_NOT_CONNECTED,
                        functionCode, false, null, null, null,
                        -2);
            }
        } else {
            BluetoothLog.error(buildLogMessage("readRssi",
                    null, null, null, "The remoteBluetooth is null"));
            LocalBluetoothCore.sendResponse(null,
                    GattOperation.READ_REMOTE_RSSI_REQUEST,
                    StateCode.ERROR_NULL_DEVICE, functionCode, false, null, null, null,
                    -2);
        }
    }

    private final static void enqueueWrite(final RemoteBluetooth remoteBluetooth,
                                           final String functionCode, OperatorBinding settings,
                                           BluetoothGattCharacteristic ch,
                                           byte[] value, int requestId) {
        // Packet count, one per started 20 bytes and at least one even for an empty value: 0 bytes
        // gives ceil(1/20) = 1, 4 bytes gives 1, and 45 bytes gives ceil(2.25) = 3. Twenty bytes
        // is the payload of one write at the default BLE MTU.
        double packetCount = Math.ceil(Math.max(value.length, 1) / 20.0);
        // The whole value goes to one WriteCharacteristicTask together with the packet count.
        TaskQueue.addTask(new WriteCharacteristicTask(remoteBluetooth, value,
                (int) packetCount, ch, functionCode, settings.bt, requestId));
    }

    /**
     * write data
     *
     * @param functionCode operator id
     */
    static final void writeSingleCharacteristic(final RemoteBluetooth remoteBluetooth,
                                                final String functionCode, final int requestId) {
        // Same check order as readSingleCharacteristic: an unknown operator is only logged, and a
        // null or disconnected device, a missing characteristic or one without a write property is
        // answered with handler code -2.
        OperatorBinding settings = ConfigurationModel.operatorMap.get(functionCode);
        if (settings != null) {
            if (remoteBluetooth != null) {
                if (remoteBluetooth.isConnected()) {
                    BluetoothGattCharacteristic ch =
                            remoteBluetooth.characteristicsByCode.get(functionCode);
                    if (ch != null) {
                        // Any one of plain write, signed write or write without response is
                        // enough, since checkFeatureSupport accepts any overlapping bit.
                        if (LocalBluetoothCore.checkFeatureSupport(ch.getProperties(),
                                BluetoothGattCharacteristic.PROPERTY_WRITE |
                                        BluetoothGattCharacteristic.PROPERTY_SIGNED_WRITE |
                                        BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) {

                            // Operator code 3 queues a single write with an empty value, which
                            // enqueueWrite still counts as one packet.
                            if (functionCode.equals("3"))
                            {
                                byte[] value = new byte[0];
                                enqueueWrite(remoteBluetooth, functionCode, settings,
                                        ch, value, requestId);
                            }

                            // Operator code 6 queues 45 separate writes with the same requestId,
                            // one for each counter value from 0 to 44.
                            if (functionCode.equals("6"))
                            {
                                byte[] byte1 = new byte[1];

                                for(int i=0;i<45;i++) {
                                    final long key = i;
                                    // the counter is stored as one unsigned byte
                                    final double max = Math.pow(2.0, 8.0) - 1.0;
                                    if (key >= 0.0 && key <= max) {
                                        // The cast keeps the low 8 bits, so for counters 0 to 44
                                        // the byte equals the counter.
                                        byte1[0] = (byte) key;
                                    } else {
                                        BluetoothLog.debug("the value should be between 0.0(included) and "
                                                + max + "(included).");
                                    }
                                    // A fresh 4-byte array per write keeps the queued tasks from
                                    // sharing one buffer. The first three bytes stay zero and the
                                    // counter goes in the last, so counter 7 is sent as 00 00 00
                                    // 07.
                                    byte[] value = new byte[4];
                                    value[3] = byte1[0];
                                    enqueueWrite(remoteBluetooth, functionCode, settings,
                                            ch, value, requestId);
                                }
                            }
                        } else {
                            BluetoothLog.warning(buildLogMessage("writeSingleCharacteristic",
                                    remoteBluetooth, null, null,
                                    "The remoteBluetooth's  characteristic is not support write property"));
                            // Write failures report WRITE_CHARACTERISTIC_REQUEST, the operation
                            // that handleResponse turns into an onWrite call with isCompleted
                            // false.
                            LocalBluetoothCore.sendResponse(remoteBluetooth.getAddress(),
                                    GattOperation.WRITE_CHARACTERISTIC_REQUEST,
                                    StateCode.ERROR_NOT_SUPPORT_WRITE,
                                    functionCode, settings.bt, null, null, null,
                                    -2);
                        }
                    } else {
                        BluetoothLog.warning(buildLogMessage("writeSingleCharacteristic",
                                remoteBluetooth, null, null, "The remoteBluetooth is not support the characteristic"));
                        LocalBluetoothCore.sendResponse(remoteBluetooth.getAddress(),
                                GattOperation.WRITE_CHARACTERISTIC_REQUEST,
                                StateCode.ERROR_NOT_SUPPORT_CHARACTERISTIC,
                                functionCode, settings.bt, null, null, null,
                                -2);
                    }
                } else {
                    BluetoothLog.warning(buildLogMessage("writeSingleCharacteristic",
                            remoteBluetooth, functionCode, null, "The remoteBluetooth had disconnected"));
                    LocalBluetoothCore.sendResponse(remoteBluetooth.getAddress(),
                            GattOperation.WRITE_CHARACTERISTIC_REQUEST,
                            StateCode.ERROR_NOT_CONNECTED,
                            functionCode, settings.bt, null, null, null,
                            -2);
                }
            } else {
                BluetoothLog.error(buildLogMessage("writeSingleCharacteristic",
                        null, functionCode, null, "The remoteBluetooth is null"));
                LocalBluetoothCore.sendResponse(null,
                        GattOperation.WRITE_CHARACTERISTIC_REQUEST,
                        StateCode.ERROR_NULL_DEVICE,
                        functionCode, settings.bt, null, null, null,
                        -2);
            }
        } else {
            BluetoothLog.error(buildLogMessage("writeSingleCharacteristic",
                    null, functionCode, null, "unknow opetator"));
        }
    }

    static final void shiftSingleIndication(final RemoteBluetooth remoteBluetooth,
                                            final String functionCode,
                                            final boolean enable, final int requestId) {
        // Works like shiftSingleNotification, but enabling writes the indication value and queues
        // an EnableNotificationTask; its log entries carry the shiftSingleNotification source
        // name.
        OperatorBinding settings = ConfigurationModel.operatorMap.get(functionCode);
        if (settings != null) {
            if(remoteBluetooth!=null)
            {
                if(remoteBluetooth.isConnected())
                {
                    BluetoothGattCharacteristic characteristic =
                            remoteBluetooth.characteristicsByCode.get
                                    (functionCode);
                    if(characteristic!=null)
                    {
                        // Either the indicate or the notify property qualifies, so a
                        // characteristic with only notify still gets the indication value here.
                        if (LocalBluetoothCore.checkFeatureSupport(characteristic.getProperties(),
                                BluetoothGattCharacteristic.PROPERTY_INDICATE |
                                        BluetoothGattCharacteristic.PROPERTY_NOTIFY)) {
                            // The task needs the GATT handle; without it the request is answered
                            // with ERROR_NOT_GATT.
                            BluetoothGatt gatt = remoteBluetooth.getGatt();
                            if (gatt != null) {
                                BluetoothGattDescriptor descriptor =
                                        remoteBluetooth.getDescriptor(characteristic);
                                // Disabling writes DISABLE_NOTIFICATION_VALUE, the client
                                // configuration value that turns off both notifications and
                                // indications.
                                byte[] descriptorValue = enable ?
                                        (BluetoothGattDescriptor.ENABLE_INDICATION_VALUE) :
                                        (BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                                // The descriptor write is added to TaskQueue first; the control
                                // point write below, when there is one, is added after it.
                                TaskQueue.addTask(new EnableNotificationTask(remoteBluetooth,
                                        descriptorValue, characteristic, functionCode,
                                        settings.bt, requestId, gatt,
                                        characteristic, enable, descriptor,
                                        descriptorValue));
                                // A pending operation on this characteristic names a control point
                                // characteristic and the bytes to write there on enable and on
                                // disable. Without one, only the descriptor write is queued; with
                                // one whose characteristic is null, only a log line is added.
                                PendingOperation pendingOperation =
                                        remoteBluetooth.getPendingOperation
                                                (characteristic);
                                if (pendingOperation != null) {
                                    BluetoothGattCharacteristic controlPointCh =
                                            pendingOperation.characteristic;
                                    if (controlPointCh != null) {
                                        byte[] value = enable ?
                                                (remoteBluetooth
                                                        .getPendingOperation
                                                                (characteristic).enableValue) :
                                                (remoteBluetooth
                                                        .getPendingOperation
                                                                (characteristic).disableValue);
                                        BluetoothLog.info(buildLogMessage
                                                ("shiftSingleNotification",
                                                        remoteBluetooth, functionCode, value,
                                                        "Set Control Point Characteristic")
                                        );
                                        // The control point value goes through enqueueWrite, so it
                                        // is counted in 20-byte packets like any other write.
                                        enqueueWrite(remoteBluetooth, functionCode,
                                                settings, controlPointCh, value,
                                                requestId);
                                    } else {
                                        BluetoothLog.info(buildLogMessage
                                                ("shiftSingleNotification",
                                                        remoteBluetooth, functionCode, null,
                                                        "Not Support Control Point Characteristic")
                                        );
                                    }
                                }
                            } else {
                                BluetoothLog.warning(buildLogMessage
                                        ("shiftSingleNotification", remoteBluetooth,
                                                functionCode, null, "gatt is null"));
                                // Every notification failure uses NOTIFICATION_REQUEST and handler
                                // code -2.
                                LocalBluetoothCore.sendResponse(remoteBluetooth.getAddress(),
                                        GattOperation.NOTIFICATION_REQUEST,
                                        StateCode.ERROR_NOT_GATT, functionCode, settings.bt,
                                        null, null, null, -2);
                            }
                        } else {
                            BluetoothLog.warning(buildLogMessage
                                    ("shiftSingleNotification", remoteBluetooth, functionCode,
                                            null, "The remoteBluetooth's  characteristic is not" +
                                                    " support notification property"));
                            LocalBluetoothCore.sendResponse(remoteBluetooth.getAddress(),
                                    GattOperation.NOTIFICATION_REQUEST,
                                    StateCode.ERROR_NOT_SUPPORT_NOTIFICATION, functionCode,
                                    settings.bt, null, null, null,
                                    -2);
                        }
                    }else{   BluetoothLog.warning(buildLogMessage
                            ("shiftSingleNotification", remoteBluetooth, functionCode,
                                    null,"The remoteBluetooth is not support the characteristic"));
                        LocalBluetoothCore.sendResponse(remoteBluetooth.getAddress(),
                                GattOperation.NOTIFICATION_REQUEST,
                                StateCode.ERROR_NOT_SUPPORT_CHARACTERISTIC, functionCode,
                                settings.bt, null, null, null,
                                -2);
                    }
                }else{
                    BluetoothLog.warning(buildLogMessage
                            ("shiftSingleNotification", remoteBluetooth, functionCode, null,
                                    "The remoteBluetooth had disconnected"));
                    LocalBluetoothCore.sendResponse(remoteBluetooth.getAddress(),
                            GattOperation.NOTIFICATION_REQUEST,
                            StateCode.ERROR_NOT_CONNECTED, functionCode, settings.bt,
                            null, null, null, -2);
                }

            }else{
                BluetoothLog.error(buildLogMessage
                        ("shiftSingleNotification", null, functionCode, null,
                                "The remoteBluetooth is null"));
                LocalBluetoothCore.sendResponse(null,
                        GattOperation.NOTIFICATION_REQUEST,
                        StateCode.ERROR_NULL_DEVICE, functionCode, settings.bt,
                        null, null, null, -2);
            }
        }else{
            BluetoothLog.error(buildLogMessage("shiftSingleNotification", null,
                    functionCode, null, "unknow operator"));
        }
    }

    static final void shiftSingleNotification(final RemoteBluetooth remoteBluetooth,
                                              final String functionCode,
                                              final boolean enable,
                                              final int requestId) {
        // Same checks and order as shiftSingleIndication, but enabling writes the notification
        // value and queues a RetryNotificationTask.
        OperatorBinding settings = ConfigurationModel.operatorMap.get(functionCode);
        if (settings != null) {
            if(remoteBluetooth!=null)
            {
                if(remoteBluetooth.isConnected()) {
                    BluetoothGattCharacteristic characteristic =
                            remoteBluetooth.characteristicsByCode.get
                                    (functionCode);
                    if(characteristic!=null)  {
                        if (LocalBluetoothCore.checkFeatureSupport(characteristic.getProperties(),
                                BluetoothGattCharacteristic.PROPERTY_INDICATE
                                        | BluetoothGattCharacteristic.PROPERTY_NOTIFY )) {
                            BluetoothGatt gatt = remoteBluetooth.getGatt();
                            if (gatt != null) {
                                BluetoothGattDescriptor descriptor
                                        = remoteBluetooth.getDescriptor(characteristic);
                                // ENABLE_NOTIFICATION_VALUE is used even when the characteristic
                                // has only the indicate property, since the property check accepts
                                // either bit.
                                byte[] descriptorValue = enable ? (BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) :
                                        (BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                                TaskQueue.addTask(new RetryNotificationTask(remoteBluetooth,
                                        descriptorValue, characteristic, functionCode,
                                        settings.bt, requestId, gatt,
                                        characteristic, enable, descriptor,
                                        descriptorValue));
                                // Same control point handling as shiftSingleIndication: a write of
                                // the pending operation's enableValue or disableValue is queued
                                // after the descriptor write.
                                PendingOperation pendingOperation
                                        = remoteBluetooth.getPendingOperation(characteristic);
                                if (pendingOperation != null) {
                                    BluetoothGattCharacteristic controlPointCh =
                                            pendingOperation.characteristic;
                                    if (controlPointCh != null) {
                                        byte[] value = enable ?
                                                (remoteBluetooth.getPendingOperation
                                                        (characteristic).enableValue) :
                                                (remoteBluetooth.getPendingOperation
                                                        (characteristic).disableValue);
                                        BluetoothLog.info(buildLogMessage
                                                ("shiftSingleNotification", remoteBluetooth,
                                                        functionCode, value,
                                                        "Set Control Point Characteristic")
                                        );
                                        enqueueWrite(remoteBluetooth, functionCode,
                                                settings, controlPointCh, value,
                                                requestId);
                                    } else {
                                        BluetoothLog.info(buildLogMessage
                                                ("shiftSingleNotification", remoteBluetooth,
                                                        functionCode, null,
                                                        "Not Support Control Point Characteristic")
                                        );
                                    }
                                }
                            } else {
                                BluetoothLog.warning(buildLogMessage
                                        ("shiftSingleNotification", remoteBluetooth,
                                                functionCode, null, "gatt is null"));
                                LocalBluetoothCore.sendResponse(remoteBluetooth.getAddress(),
                                        GattOperation.NOTIFICATION_REQUEST,
                                        StateCode.ERROR_NOT_GATT, functionCode, settings.bt,
                                        null, null, null, -2);
                            }
                        } else {
                            BluetoothLog.warning(buildLogMessage
                                    ("shiftSingleNotification", remoteBluetooth, functionCode,
                                            null, "The remoteBluetooth's  characteristic is not" +
                                                    " support notification property"));
                            LocalBluetoothCore.sendResponse(remoteBluetooth.getAddress(),
                                    GattOperation.NOTIFICATION_REQUEST,
                                    StateCode.ERROR_NOT_SUPPORT_NOTIFICATION, functionCode,
                                    settings.bt, null, null, null, -2);
                        }
                    }else
                    {   BluetoothLog.warning(buildLogMessage
                            ("shiftSingleNotification", remoteBluetooth, functionCode,
                                    null,"The remoteBluetooth is not support the characteristic"));
                        LocalBluetoothCore.sendResponse(remoteBluetooth.getAddress(),
                                GattOperation.NOTIFICATION_REQUEST,
                                StateCode.ERROR_NOT_SUPPORT_CHARACTERISTIC, functionCode,
                                settings.bt, null, null, null,
                                -2);
                    }
                }else
                {   BluetoothLog.warning(buildLogMessage
                        ("shiftSingleNotification", remoteBluetooth, functionCode, null,
                                "The remoteBluetooth had disconnected"));
                    LocalBluetoothCore.sendResponse(remoteBluetooth.getAddress(),
                            GattOperation.NOTIFICATION_REQUEST,
                            StateCode.ERROR_NOT_CONNECTED, functionCode, settings.bt,
                            null, null, null, -2);
                }

            }else
            {
                BluetoothLog.error(buildLogMessage
                        ("shiftSingleNotification", null, functionCode, null,
                                "The remoteBluetooth is null"));
                LocalBluetoothCore.sendResponse(null,
                        GattOperation.NOTIFICATION_REQUEST,
                        StateCode.ERROR_NULL_DEVICE, functionCode, settings.bt,
                        null, null, null, -2);
            }
        }else
        {
            BluetoothLog.error(buildLogMessage("shiftSingleNotification", null,
                    functionCode, null, "unknow operator"));
        }
    }

    public final static synchronized boolean checkFeatureSupport(final int property,
                                                                 final int target) {
        // True when the property has any of the target bits, not all of them. With the platform
        // constants, property 0x0A (read and write) against the write mask 0x4C gives 0x08, so
        // true; property 0x02 (read only) gives 0, so false.
        if ((property & target) != 0) {
            return true;
        }
        return false;
    }

    static final synchronized boolean addHistoryDevice(final RemoteBluetooth remoteBluetooth) {
        // Keyed by address; a null device throws here.
        String key = remoteBluetooth.getAddress();
        // A second device with an address that is already present is refused, and the first entry
        // is kept.
        if (instance.historyDevices.containsKey(key)) {
            BluetoothLog.error("Error on add the device double to history records!");
            return false;
        }
        instance.historyDevices.put(key, remoteBluetooth);
        return true;
    }

    static final synchronized RemoteBluetooth getHistoryDevice(final String address) {
        // A null address returns null without the warning; an unknown address returns null with
        // it.
        if (address == null) {
            return null;
        }
        RemoteBluetooth result = instance.historyDevices.get(address);
        if (result == null) {
            BluetoothLog.warning("Warning you are planning to get a unavailable bluetooth device from" +
                    " historical records!");
        }
        return result;
    }

    private static synchronized void clearHistoryDevices() {
        // Only destory calls this.
        instance.historyDevices.clear();
    }

    static final synchronized boolean addScanDevice(final RemoteBluetooth remoteBluetooth) {
        // Unlike addHistoryDevice, a null device is refused with false instead of throwing.
        if (remoteBluetooth == null) {
            return false;
        }
        String key = remoteBluetooth.getAddress();
        // A device reported twice in one scan keeps its first entry, and the second call returns
        // false.
        if (instance.scanCache.containsKey(key)) {
            BluetoothLog.error("Error on add the device double to scan cache!");
            return false;
        }
        instance.scanCache.put(key, remoteBluetooth);

        return true;
    }

    static final synchronized boolean containsScanDevice(final String address) {
        // A null address is never in the cache.
        if (address == null) {
            return false;
        } else {
            return (instance.scanCache.containsKey(address));
        }
    }

    static final synchronized void clearScanCache() {
        // Called by startScan before every scan and by destory.
        instance.scanCache.clear();
    }

    final void onRssiRead(RemoteBluetooth remoteBluetooth, GattOperation behavior,
                          StateCode stateCode, int rssi) {
        // Instance method, so it uses this object's responder. The responder hears only a
        // successful READ_REMOTE_RSSI_RESPONSE for a non-null device; every other combination is
        // dropped without a callback or log.
        if (remoteBluetooth != null) {
            if (behavior.equals(GattOperation.READ_REMOTE_RSSI_RESPONSE)) {
                if (stateCode.equals(StateCode.SUCCESS)) {
                    BluetoothLog.debug("rssi:" + rssi);
                    responder.onReadRssi(stateCode, remoteBluetooth, rssi);
                }
            }
        }
    }
    private static int readInt8(final byte[] value, final int offset) {
        // Reads one byte as a signed value, so 0xFF gives -1 and 0x7F gives 127; an offset outside
        // the array throws InvalidParameterException.
        if (offset < 0 || offset >= value.length) {
            throw new InvalidParameterException("offset is between 0(included) and " +
                    value.length + "(excluded).");
        }
        final int result = value[offset];

        if(offset+1> value.length)
        {
            throw new InvalidParameterException("the result(offset + 1)" +
                    " should be not more than" + value.length);
        }
        return result;
    }


    private static int readUint16(final byte[] value, int offset) {
        // Little-endian unsigned 16-bit read: bytes 34 12 give 0x1234 = 4660. Both bytes must lie
        // inside the array, otherwise InvalidParameterException is thrown.
        if (offset < 0 || offset >= value.length) {
            throw new InvalidParameterException("offset is between 0(included) and " +
                    value.length + "(excluded).");
        }
        if(offset+2> value.length)
        {
            throw new InvalidParameterException("the result(offset + 2)" +
                    " should be not more than" + value.length);
        }
        // Masking with 0xFF stops Java's signed bytes from sign-extending, so byte 0xFF adds 255
        // rather than -1.
        int result = 0xFF & value[offset++];
        result += ((0xFF & value[offset]) << 8);

        return result;
    }

    static long readLong64(final byte[] value, int offset) {
        // Little-endian 64-bit read used for SINT64 and FLOAT64; all eight bytes must fit after
        // offset.
        if (offset < 0 || offset >= value.length) {
            throw new InvalidParameterException("offset should be between 0(included) " +
                    "and " + value.length + "(excluded).");
        }

        if(offset+8> value.length)
        {
            throw new InvalidParameterException("the result(offset + 8)" +
                    " should be not more than " + value.length);
        }
        long result = value[offset++] & 0xFFL;
        result += (value[offset++] & 0xFFL) << 8;
        result += (value[offset++] & 0xFFL) << 16;
        result += (value[offset++] & 0xFFL) << 24;
        result += (value[offset++] & 0xFFL) << 32;
        result += (value[offset++] & 0xFFL) << 40;
        result += (value[offset++] & 0xFFL) << 48;
        // The last byte needs no mask: shifting it left by 56 pushes its sign-extended bits out of
        // the long, leaving the same bits a mask would. Bytes 01 00 00 00 00 00 00 80 give
        // 0x8000000000000001.
        result += (long) value[offset] << 56;

        return result;
    }

    private static String readString(final byte[] value, final int offset, final int maxLength) {
        // Reads at most maxLength bytes from offset, stops at the first zero byte, and decodes
        // them as UTF-8; bytes 41 42 00 43 with offset 0 and maxLength 4 give AB. A maxLength of
        // zero, an offset at or past the end, or a range past the end throws
        // InvalidParameterException.
        if (offset < 0 || offset >= value.length) {
            throw new InvalidParameterException("offset should be between 0(included) " +
                    "and " + value.length + "(excluded).");
        }
        if (maxLength <= 0 || maxLength > value.length) {
            throw new InvalidParameterException("length should be between 0(excluded) " +
                    "and " + value.length + "(included).");
        }
        byte endByte = 0;
        // length ends as the index just past the last byte kept, so length - offset is the number
        // of bytes decoded.
        int length = offset;

        if(offset+maxLength> value.length)
        {
            throw new InvalidParameterException("the result(offset + "+maxLength+")" +
                    " should be not more than " + value.length);
        }
        for (int i = offset; i < offset + maxLength; i++) {
            if (value[i] == endByte) {
                break;
            }
            length++;
        }
        return new String(value, offset, length - offset,
                Charset.forName("UTF-8"));
    }

    /**
     * Hands a GATT result to the responder, decoding the payload by the configured
     * parameter types, and tells the scheduler how to go on.
     */
    static NotificationType handleResponse(LocalBluetoothCore core, RemoteBluetooth remoteBluetooth,
                                                GattOperation behavior, StateCode stateCode, boolean rawData,
                                                String functionCode, String uuid, byte[] data) {
        Bundle bundle = new Bundle();
        // Only a completed read response, a write response and a successful descriptor write
        // response return NOTIFICATION_NEXTTASK. Every other path returns NOTIFICATION_WAITING,
        // which handleSchedulerNotification leaves alone.
        switch (behavior) {
            case READ_CHARACTERISTIC_REQUEST: {
                // The request case reports only the operator's name and code to onRead, with no
                // payload fields; an unknown operator gets no callback.
                OperatorBinding settings = ConfigurationModel.operatorMap.get(functionCode);
                if (settings != null) {
                    OperatorModel operator = settings.operator;
                    bundle.putString("functionName", operator.functionName);
                    bundle.putInt("functionCode", operator.functionCode);
                    core.responder.onRead(stateCode, remoteBluetooth, bundle);
                }
                return NotificationType.NOTIFICATION_WAITING;
            }
            // Read responses and notifications share the decoding; only the final callback and
            // return value differ.
            case READ_CHARACTERISTIC_RESPONSE:
            case NOTIFICATION_RESPONSE: {
                // With rawData false the payload is decoded by the operator's parameter list; with
                // rawData true it is passed on undecoded under functionCode 5.
                if (!rawData) {
                    OperatorBinding settings = ConfigurationModel.operatorMap.get(functionCode);
                    // The payload is decoded only when the operator is known and its configured
                    // uuid equals the uuid the data came from. Otherwise nothing is reported and
                    // WAITING is returned, for a read response as well.
                    if (settings != null && settings.uuid.equals(uuid)) {
                        OperatorModel operator = settings.operator;
                        bundle.putString("functionName", operator.functionName);
                        bundle.putInt("functionCode", operator.functionCode);
                        // Parameters are laid out back to back in the order of responseParameters,
                        // each read little-endian at offset, which then moves past it. For a uint8
                        // followed by a uint16 and bytes 05 34 12, the first is 5, the second is
                        // 0x1234 = 4660, and offset ends at 3.
                        int offset = 0;
                        for (int index = 0; index < operator.responseParameters.length; index++) {
                            ParameterModel parameter = operator.responseParameters[index];
                            // Type names are matched without regard to case, by lowercasing them
                            // first.
                            String typeName = parameter.type.toLowerCase(Locale.getDefault());
                            DataType type = null;
                            if (typeName.equals("uint8")) {
                                type = DataType.UINT8;
                            } else if (typeName.equals("uint12")) {
                                type = DataType.UINT12;
                            } else if (typeName.equals("uint16")) {
                                type = DataType.UINT16;
                            } else if (typeName.equals("uint24")) {
                                type = DataType.UINT24;
                            } else if (typeName.equals("uint32")) {
                                type = DataType.UINT32;
                            } else if (typeName.equals("uint40")) {
                                type = DataType.UINT40;
                            } else if (typeName.equals("sint8")) {
                                type = DataType.SINT8;
                            } else if (typeName.equals("sint12")) {
                                type = DataType.SINT12;
                            } else if (typeName.equals("sint16")) {
                                type = DataType.SINT16;
                            } else if (typeName.equals("sint24")) {
                                type = DataType.SINT24;
                            } else if (typeName.equals("sint32")) {
                                type = DataType.SINT32;
                            } else if (typeName.equals("sint40")) {
                                type = DataType.SINT40;
                            } else if (typeName.equals("sint48")) {
                                type = DataType.SINT48;
                            } else if (typeName.equals("sint56")) {
                                type = DataType.SINT56;
                            } else if (typeName.equals("sint64")) {
                                type = DataType.SINT64;
                            } else if (typeName.equals("float32")) {
                                type = DataType.FLOAT32;
                            } else if (typeName.equals("float64")) {
                                type = DataType.FLOAT64;
                            } else if (typeName.equals("utf8s")) {
                                type = DataType.UTF8S;
                            } else if (typeName.equals("bit8")) {
                                type = DataType.BIT8;
                            } else if (typeName.equals("bit16")) {
                                type = DataType.BIT16;
                            } else if (typeName.equals("bit24")) {
                                type = DataType.BIT24;
                            } else if (typeName.equals("bit32")) {
                                type = DataType.BIT32;
                            }
                            // An unrecognised type name is skipped without moving offset, so the
                            // next parameter is read from the same bytes.
                            if (type == null) {
                                continue;
                            }
                            // A payload too short for a parameter throws InvalidParameterException
                            // out of handleResponse, so no callback is made for that payload.
                            switch (type) {
                                case UINT8: {
                                    if (offset < 0 || offset >= data.length) {
                                        throw new InvalidParameterException("offset is between 0(included) and "
                                                + data.length + "(excluded).");
                                    }
                                    if (offset + 1 > data.length) {
                                        throw new InvalidParameterException("the result(offset + 1) should be not more than"
                                                + data.length);
                                    }
                                    // Masked to the range 0 to 255.
                                    int number = data[offset] & 0xFF;
                                    bundle.putInt(parameter.name, number);
                                    BluetoothLog.debug(parameter.name + ":" + number);
                                    offset++;
                                    break;
                                }
                                case UINT12: {
                                    if (offset < 0 || offset >= data.length) {
                                        throw new InvalidParameterException("offset is between 0(included) and "
                                                + data.length + "(excluded).");
                                    }
                                    if (offset + 2 > data.length) {
                                        throw new InvalidParameterException("the result(offset + 2) should be not more than"
                                                + data.length);
                                    }
                                    // Twelve bits: all of the first byte and the low nibble of the
                                    // second, with the high nibble ignored; bytes 34 A2 give 0x34
                                    // + (0x2 << 8) = 564.
                                    int number = (data[offset] & 0xFF) + ((data[offset + 1] & 0xF) << 8);
                                    bundle.putInt(parameter.name, number);
                                    BluetoothLog.debug(parameter.name + ":" + number);
                                    offset += 2;
                                    break;
                                }
                                case UINT16: {
                                    // readUint16 does its own bounds checks.
                                    int number = readUint16(data, offset);
                                    bundle.putInt(parameter.name, number);
                                    BluetoothLog.debug(parameter.name + ":" + number);
                                    offset += 2;
                                    break;
                                }
                                case UINT24: {
                                    if (offset < 0 || offset >= data.length) {
                                        throw new InvalidParameterException("offset is between 0(included) and "
                                                + data.length + "(excluded).");
                                    }
                                    if (offset + 3 > data.length) {
                                        throw new InvalidParameterException("the result(offset + 3) should be not more than"
                                                + data.length);
                                    }
                                    // Three bytes little-endian, 0 to 16777215, which still fits
                                    // an int.
                                    int number = (data[offset] & 0xFF) + ((data[offset + 1] & 0xFF) << 8)
                                            + ((data[offset + 2] & 0xFF) << 16);
                                    bundle.putInt(parameter.name, number);
                                    BluetoothLog.debug(parameter.name + ":" + number);
                                    offset += 3;
                                    break;
                                }
                                case UINT32: {
                                    if (offset < 0 || offset >= data.length) {
                                        throw new InvalidParameterException("offset is between 0(included) and "
                                                + data.length + "(excluded).");
                                    }
                                    if (offset + 4 > data.length) {
                                        throw new InvalidParameterException("the result(offset + 4) should be not more than "
                                                + data.length);
                                    }
                                    // Stored as a long because values up to 4294967295 do not fit
                                    // a signed int; every byte is masked, so the top byte cannot
                                    // make the result negative.
                                    long number = (data[offset] & 0xFFL) + ((data[offset + 1] & 0xFFL) << 8)
                                            + ((data[offset + 2] & 0xFFL) << 16) + ((data[offset + 3] & 0xFFL) << 24);
                                    bundle.putLong(parameter.name, number);
                                    BluetoothLog.debug(parameter.name + ":" + number);
                                    offset += 4;
                                    break;
                                }
                                case UINT40: {
                                    if (offset < 0 || offset >= data.length) {
                                        throw new InvalidParameterException("offset should be between 0(included) and "
                                                + data.length + "(excluded).");
                                    }
                                    if (offset + 5 > data.length) {
                                        throw new InvalidParameterException("the result(offset + 5) should be not more than "
                                                + data.length);
                                    }
                                    // Five bytes little-endian into a long, every byte masked.
                                    long number = (data[offset] & 0xFFL) + ((data[offset + 1] & 0xFFL) << 8)
                                            + ((data[offset + 2] & 0xFFL) << 16) + ((data[offset + 3] & 0xFFL) << 24)
                                            + ((data[offset + 4] & 0xFFL) << 32);
                                    bundle.putLong(parameter.name, number);
                                    BluetoothLog.debug(parameter.name + ":" + number);
                                    offset += 5;
                                    break;
                                }
                                case SINT8: {
                                    // readInt8 returns the byte sign-extended.
                                    int number = readInt8(data, offset);
                                    bundle.putInt(parameter.name, number);
                                    BluetoothLog.debug(parameter.name + ":" + number);
                                    offset++;
                                    break;
                                }
                                case SINT12: {
                                    if (offset < 0 || offset >= data.length) {
                                        throw new InvalidParameterException("offset is between 0(included) and "
                                                + data.length + "(excluded).");
                                    }
                                    if (offset + 2 > data.length) {
                                        throw new InvalidParameterException("the result(offset + 2) should be not more than"
                                                + data.length);
                                    }
                                    // bit 11 is the sign bit
                                    int number = (data[offset] & 0xFF) + ((data[offset + 1] & 0xF) << 8)
                                            + ((data[offset + 1] & 8) == 0 ? 0 : -4096);
                                    // For bytes FF 0F the unsigned 12-bit value is 4095; bit 3 of
                                    // the second byte, which is bit 11 overall, is set, so 4096 is
                                    // subtracted and -1 is stored.
                                    bundle.putInt(parameter.name, number);
                                    BluetoothLog.debug(parameter.name + ":" + number);
                                    offset += 2;
                                    break;
                                }
                                case SINT16: {
                                    // The cast to short reinterprets the unsigned 16 bits as
                                    // signed: bytes FE FF give 65534, stored as -2.
                                    int number = (short) readUint16(data, offset);
                                    bundle.putInt(parameter.name, number);
                                    BluetoothLog.debug(parameter.name + ":" + number);
                                    offset += 2;
                                    break;
                                }
                                case SINT24: {
                                    // The low two bytes are read unsigned and the third signed, so
                                    // its sign fills the top of the int: bytes 00 00 FF give 0 +
                                    // (-1 << 16) = -65536. readInt8 checks the third byte's
                                    // bounds.
                                    int number = readUint16(data, offset) + (readInt8(data, offset + 2) << 16);
                                    bundle.putInt(parameter.name, number);
                                    BluetoothLog.debug(parameter.name + ":" + number);
                                    offset += 3;
                                    break;
                                }
                                case SINT32: {
                                    // Two unsigned halves; shifting the upper half by 16 carries
                                    // into the int's sign bit and yields the two's complement
                                    // value. Bytes FF FF FF FF give 65535 + 0xFFFF0000 = -1.
                                    int number = readUint16(data, offset) + (readUint16(data, offset + 2) << 16);
                                    bundle.putInt(parameter.name, number);
                                    BluetoothLog.debug(parameter.name + ":" + number);
                                    offset += 4;
                                    break;
                                }
                                case SINT40: {
                                    if (offset < 0 || offset >= data.length) {
                                        throw new InvalidParameterException("offset should be between 0(included) and "
                                                + data.length + "(excluded).");
                                    }
                                    if (offset + 5 > data.length) {
                                        throw new InvalidParameterException("the result(offset + 5) should be not more than "
                                                + data.length);
                                    }
                                    // The top byte is left unmasked so its sign extends through
                                    // the long: bytes 00 00 00 00 FF give -1 << 32 = -4294967296.
                                    long number = (data[offset] & 0xFFL) + ((data[offset + 1] & 0xFFL) << 8)
                                            + ((data[offset + 2] & 0xFFL) << 16) + ((data[offset + 3] & 0xFFL) << 24)
                                            + ((long) data[offset + 4] << 32);
                                    bundle.putLong(parameter.name, number);
                                    BluetoothLog.debug(parameter.name + ":" + number);
                                    offset += 5;
                                    break;
                                }
                                case SINT48: {
                                    if (offset < 0 || offset >= data.length) {
                                        throw new InvalidParameterException("offset should be between 0(included) and "
                                                + data.length + "(excluded).");
                                    }
                                    if (offset + 6 > data.length) {
                                        throw new InvalidParameterException("the result(offset + 6) should be not more than "
                                                + data.length);
                                    }
                                    // Same scheme over six bytes, with the sixth byte carrying the
                                    // sign.
                                    long number = (data[offset] & 0xFFL) + ((data[offset + 1] & 0xFFL) << 8)
                                            + ((data[offset + 2] & 0xFFL) << 16) + ((data[offset + 3] & 0xFFL) << 24)
                                            + ((data[offset + 4] & 0xFFL) << 32) + ((long) data[offset + 5] << 40);
                                    bundle.putLong(parameter.name, number);
                                    BluetoothLog.debug(parameter.name + ":" + number);
                                    offset += 6;
                                    break;
                                }
                                case FLOAT32: {
                                    if (offset < 0 || offset >= data.length) {
                                        throw new InvalidParameterException("offset is between 0(included) and "
                                                + data.length + "(excluded).");
                                    }
                                    if (offset + 4 > data.length) {
                                        throw new InvalidParameterException("the result(offset + 4) should be not more than "
                                                + data.length);
                                    }
                                    // The four bytes are assembled little-endian into IEEE 754
                                    // bits; bytes 00 00 80 3F form 0x3F800000, which is 1.0. The
                                    // top byte needs no mask because shifting it by 24 drops its
                                    // sign-extended bits.
                                    float number = Float.intBitsToFloat((data[offset] & 0xFF)
                                            + ((data[offset + 1] & 0xFF) << 8) + ((data[offset + 2] & 0xFF) << 16)
                                            + (data[offset + 3] << 24));
                                    bundle.putFloat(parameter.name, number);
                                    BluetoothLog.debug(parameter.name + ":" + number);
                                    offset += 4;
                                    break;
                                }
                                case FLOAT64: {
                                    if (offset < 0 || offset >= data.length) {
                                        throw new InvalidParameterException("offset is between 0(included) and "
                                                + data.length + "(excluded).");
                                    }
                                    if (offset + 8 > data.length) {
                                        throw new InvalidParameterException("the result(offset + 8) should be not more than "
                                                + data.length);
                                    }
                                    // The eight bytes are read as a little-endian long and
                                    // reinterpreted as IEEE 754 double bits.
                                    double number = Double.longBitsToDouble(readLong64(data, offset));
                                    bundle.putDouble(parameter.name, number);
                                    BluetoothLog.debug(parameter.name + ":" + number);
                                    offset += 8;
                                    break;
                                }
                                case UTF8S: {
                                    if (rawData) {
                                        // length-prefixed string
                                        int prefixedLength = readUint16(data, offset);
                                        offset += 2;
                                        String text = readString(data, offset, prefixedLength);
                                        bundle.putString(parameter.name, text);
                                        BluetoothLog.debug(parameter.name + ":" + text + "&&length:" + prefixedLength);
                                        offset += prefixedLength;
                                        break;
                                    }
                                    // Without a length prefix the string takes the rest of the
                                    // payload, up to the first zero byte. offset then moves to the
                                    // end, so any parameter after it throws on its bounds check,
                                    // and a string that would start exactly at the end throws
                                    // inside readString.
                                    int remaining = data.length - offset;
                                    String text = readString(data, offset, remaining);
                                    bundle.putString(parameter.name, text);
                                    BluetoothLog.debug(parameter.name + ":" + text + "&&length:" + remaining);
                                    offset += remaining;
                                    break;
                                }
                                case BIT8: {
                                    if (offset < 0 || offset >= data.length) {
                                        throw new InvalidParameterException("offset is between 0(included) and "
                                                + data.length + "(excluded).");
                                    }
                                    if (offset + 1 > data.length) {
                                        throw new InvalidParameterException("the result(offset + 1) should be not more than"
                                                + data.length);
                                    }
                                    // Bit fields are copied as raw bytes in payload order, without
                                    // reordering.
                                    byte[] bits = new byte[1];
                                    bits[0] = data[offset];
                                    bundle.putByteArray(parameter.name, bits);
                                    BluetoothLog.debug(parameter.name + ":" + BluetoothDataUtils.bytesToHexString(bits));
                                    offset++;
                                    break;
                                }
                                case BIT16: {
                                    if (offset < 0 || offset >= data.length) {
                                        throw new InvalidParameterException("offset is between 0(included) and "
                                                + data.length + "(excluded).");
                                    }
                                    if (offset + 2 > data.length) {
                                        throw new InvalidParameterException("the result(offset + 2) should be not more than"
                                                + data.length);
                                    }
                                    byte[] bits = new byte[2];
                                    bits[0] = data[offset];
                                    bits[1] = data[offset + 1];
                                    bundle.putByteArray(parameter.name, bits);
                                    BluetoothLog.debug(parameter.name + ":" + BluetoothDataUtils.bytesToHexString(bits));
                                    offset += 2;
                                    break;
                                }
                                case BIT24: {
                                    if (offset < 0 || offset >= data.length) {
                                        throw new InvalidParameterException("offset is between 0(included) and "
                                                + data.length + "(excluded).");
                                    }
                                    if (offset + 3 > data.length) {
                                        throw new InvalidParameterException("the result(offset + 3) should be not more than"
                                                + data.length);
                                    }
                                    byte[] bits = new byte[3];
                                    bits[0] = data[offset];
                                    bits[1] = data[offset + 1];
                                    bits[2] = data[offset + 2];
                                    bundle.putByteArray(parameter.name, bits);
                                    BluetoothLog.debug(parameter.name + ":" + BluetoothDataUtils.bytesToHexString(bits));
                                    offset += 3;
                                    break;
                                }
                                case BIT32: {
                                    if (offset < 0 || offset >= data.length) {
                                        throw new InvalidParameterException("offset is between 0(included) and "
                                                + data.length + "(excluded).");
                                    }
                                    if (offset + 4 > data.length) {
                                        throw new InvalidParameterException("the result(offset + 4) should be not more than "
                                                + data.length);
                                    }
                                    byte[] bits = new byte[4];
                                    bits[0] = data[offset];
                                    bits[1] = data[offset + 1];
                                    bits[2] = data[offset + 2];
                                    bits[3] = data[offset + 3];
                                    bundle.putByteArray(parameter.name, bits);
                                    BluetoothLog.debug(parameter.name + ":" + BluetoothDataUtils.bytesToHexString(bits));
                                    offset += 4;
                                    break;
                                }
                                case SINT56: {
                                    if (offset < 0 || offset >= data.length) {
                                        throw new InvalidParameterException("offset should be between 0(included) and "
                                                + data.length + "(excluded).");
                                    }
                                    if (offset + 7 > data.length) {
                                        throw new InvalidParameterException("the result(offset + 7) should be not more than "
                                                + data.length);
                                    }
                                    // Seven bytes, the seventh carrying the sign; bytes 00 00 00
                                    // 00 00 00 FF give -1 << 48.
                                    long number = (data[offset] & 0xFFL) + ((data[offset + 1] & 0xFFL) << 8)
                                            + ((data[offset + 2] & 0xFFL) << 16) + ((data[offset + 3] & 0xFFL) << 24)
                                            + ((data[offset + 4] & 0xFFL) << 32) + ((data[offset + 5] & 0xFFL) << 40)
                                            + ((long) data[offset + 6] << 48);
                                    bundle.putLong(parameter.name, number);
                                    BluetoothLog.debug(parameter.name + ":" + number);
                                    offset += 7;
                                    break;
                                }
                                case SINT64: {
                                    // readLong64 checks that all eight bytes are present.
                                    long number = readLong64(data, offset);
                                    bundle.putLong(parameter.name, number);
                                    BluetoothLog.debug(parameter.name + ":" + number);
                                    offset += 8;
                                    break;
                                }
                                default:
                                    break;
                            }
                        }
                        // A read response reports through onRead and returns NEXTTASK so the queue
                        // moves on; a notification reports through onReceive and returns WAITING,
                        // leaving the queue where it is.
                        if (behavior.equals(GattOperation.READ_CHARACTERISTIC_RESPONSE)) {
                            core.responder.onRead(stateCode, remoteBluetooth, bundle);
                            return NotificationType.NOTIFICATION_NEXTTASK;
                        }
                        core.responder.onReceive(stateCode, remoteBluetooth, bundle);
                    }
                } else {
                    // Raw payloads are reported under functionCode 5 with the bytes untouched,
                    // whatever the operator.
                    bundle.putInt("functionCode", 5);
                    bundle.putByteArray("data", data);
                    core.responder.onReceive(stateCode, remoteBluetooth, bundle);
                }
                return NotificationType.NOTIFICATION_WAITING;
            }
            case WRITE_CHARACTERISTIC_REQUEST:
                // Immediate answers to a write request carry isCompleted false. functionCode must
                // be numeric, otherwise Integer.parseInt throws NumberFormatException; this is the
                // only branch that checks the responder for null.
                bundle.putBoolean("isCompleted", false);
                bundle.putInt("functionCode", Integer.parseInt(functionCode));
                if (core.responder != null) {
                    core.responder.onWrite(stateCode, remoteBluetooth, bundle);
                }
                return NotificationType.NOTIFICATION_WAITING;
            case WRITE_CHARACTERISTIC_RESPONSE:
                // The code is recovered from the payload: an empty value is reported as 3 and
                // anything else as 6, the two codes that writeSingleCharacteristic queues. Each of
                // the 45 code 6 writes gives its own completed result and its own NEXTTASK.
                bundle.putBoolean("isCompleted", true);
                if (Arrays.equals(data, new byte[0])) {
                    bundle.putInt("functionCode", 3);
                } else {
                    bundle.putInt("functionCode", 6);
                }
                core.responder.onWrite(stateCode, remoteBluetooth, bundle);
                return NotificationType.NOTIFICATION_NEXTTASK;
            case NOTIFICATION_REQUEST:
                // Immediate answers to a notification request carry isCompleted false; the break
                // leads to the final WAITING return.
                bundle.putBoolean("isCompleted", false);
                bundle.putInt("functionCode", Integer.parseInt(functionCode));
                core.responder.onSetNotification(stateCode, remoteBluetooth, bundle);
                break;
            case WRITE_DESCRIPTOR_REQUEST:
                // Descriptor write requests are not reported to the responder.
                return NotificationType.NOTIFICATION_WAITING;
            case WRITE_DESCRIPTOR_RESPONSE:
                // Only a successful descriptor write is reported; a failed one returns WAITING
                // without a callback.
                if (stateCode == StateCode.SUCCESS) {
                    bundle.putString("functionName", "_switch_notify_");
                    // Anything other than the disable value counts as enabled, so both the
                    // notification and the indication enable values report enable true.
                    if (Arrays.equals(data, BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE)) {
                        bundle.putBoolean("enable", false);
                        BluetoothLog.debug("enable:false");
                    } else {
                        bundle.putBoolean("enable", true);
                        BluetoothLog.debug("enable:true");
                    }
                    bundle.putInt("functionCode", Integer.parseInt(functionCode));
                    bundle.putBoolean("isCompleted", true);
                    BluetoothLog.debug("functionCode:" + functionCode);
                    core.responder.onSetNotification(stateCode, remoteBluetooth, bundle);
                    return NotificationType.NOTIFICATION_NEXTTASK;
                }
                return NotificationType.NOTIFICATION_WAITING;
            default:
                break;
        }
        return NotificationType.NOTIFICATION_WAITING;
    }

    static void handleSchedulerNotification(NotificationType notification) {
        // NEXTTASK resumes a paused queue, resets the task monitor and moves on to the next task.
        if (notification.equals(NotificationType.NOTIFICATION_NEXTTASK)) {
            if (TaskQueue.isPaused()) {
                TaskQueue.setPaused(false);
                BluetoothLog.debug("OScheduler.isPause()=" + TaskQueue.isPaused());
            }
            TaskQueue.resetTaskMonitor();
            TaskQueue.checkNext();
            return;
        }
        // STOPSCHEDULER pauses the queue and resets the monitor without moving on.
        if (notification.equals(NotificationType.NOTIFICATION_STOPSCHEDULER)) {
            if (!TaskQueue.isPaused()) {
                TaskQueue.setPaused(true);
                BluetoothLog.debug("OScheduler.isPause()=" + TaskQueue.isPaused());
            }
            TaskQueue.resetTaskMonitor();
            return;
        }
        // STARTSCHEDULER resumes the queue and checks the current task again instead of moving on.
        // NOTIFICATION_WAITING matches no branch and changes nothing; handleResponse in this class
        // only returns NEXTTASK or WAITING.
        if (notification.equals(NotificationType.NOTIFICATION_STARTSCHEDULER)) {
            if (TaskQueue.isPaused()) {
                TaskQueue.setPaused(false);
                BluetoothLog.debug("OScheduler.isPause()=" + TaskQueue.isPaused());
            }
            TaskQueue.checkCurrent();
        }
    }

    static boolean writeSingleDescriptor(RemoteBluetooth remoteBluetooth, BluetoothGattDescriptor descriptor,
                                         BluetoothGattCharacteristic characteristic, byte[] value) {
        // written ends true only when setting the descriptor's value and starting the write both
        // succeed; a null characteristic, a disconnected device or a missing GATT handle leave it
        // false.
        boolean written = false;
        if (characteristic != null) {
            if (remoteBluetooth.isConnected()) {
                BluetoothGatt gatt = remoteBluetooth.getGatt();
                if (gatt != null) {
                    // The value must be set on the descriptor before writeDescriptor, which sends
                    // the descriptor's current value.
                    written = descriptor.setValue(value);
                    if (written) {
                        // On Android, writeDescriptor returning true only means the write was
                        // started; its outcome arrives later through the GATT callback.
                        written = gatt.writeDescriptor(descriptor);
                        if (written) {
                            // Log entries put the characteristic UUID where buildLogMessage
                            // expects a function code.
                            BluetoothLog.info(buildLogMessage("writeSingleDescriptor", remoteBluetooth,
                                    characteristic.getUuid().toString(), value, "Successfully"));
                        } else {
                            BluetoothLog.warning(buildLogMessage("writeSingleDescriptor", remoteBluetooth,
                                    characteristic.getUuid().toString(), null, "Failed to transfer"));
                        }
                    } else {
                        BluetoothLog.info(buildLogMessage("writeSingleDescriptor", remoteBluetooth,
                                characteristic.getUuid().toString(), null, "Not Set Value"));
                    }
                } else {
                    BluetoothLog.info(buildLogMessage("writeSingleDescriptor", remoteBluetooth,
                            characteristic.getUuid().toString(), null, "gatt is null"));
                }
            } else {
                BluetoothLog.info(buildLogMessage("writeSingleDescriptor", remoteBluetooth,
                        characteristic.getUuid().toString(), null, "Not Connected"));
            }
        } else {
            BluetoothLog.warning(buildLogMessage("writeSingleDescriptor", remoteBluetooth, "", null,
                    "Not Support Characteristic"));
        }
        return written;
    }

}
