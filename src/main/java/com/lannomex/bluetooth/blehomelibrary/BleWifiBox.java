/*
 * Drives a BLE link to a Wi-Fi box or gateway. It connects and turns on notifications, writes a
 * queued series of setup frames, and streams a firmware image in 128-byte sections. Each setup
 * frame is sent only after a success reply to the one before it. Replies arrive in
 * onCharacteristicChanged, which passes them to ProcessReceiveData or, during an update, passes
 * 0x99 frames to RecevoDataRomUpdate on a new thread. WriteBoxSetup and WriteGatewaySetup fill
 * blequeue and send the first frame, and each success reply calls CheckQueue to send the next
 * frame until the final restart frame ends the run and disconnects. Every frame sent through
 * SendData arms a 5 s reply timeout that disconnects if isReceive is still set, and results reach
 * the app both as local broadcasts and through an optional LannomexBleCallback.
 */
package com.lannomex.bluetooth.blehomelibrary;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.lannomex.bluetooth.blehomelibrary.BaseData.LannomexWifiBoxOperate;
import com.lannomex.bluetooth.blehomelibrary.BaseData.LannomexWifiBoxProtocol;
import com.lannomex.bluetooth.blehomelibrary.BaseData.BoxQueue;
import com.lannomex.bluetooth.blehomelibrary.BaseData.BoxSendFrame;
import com.lannomex.bluetooth.blehomelibrary.BaseData.RomProtocolOperate;
import com.lannomex.bluetooth.blehomelibrary.BaseData.RomUpdateProtocol;
import com.lannomex.bluetooth.blehomelibrary.BaseData.SecurityEncode;
import com.lannomex.bluetooth.blehomelibrary.BleScanNew.LannomexBleDeviceItem;
import com.lannomex.bluetooth.blehomelibrary.rentblelock.LannomexBleCallback;

import java.util.HashMap;

/**
 * Instances come from getInstance or from either public constructor. The Handler fields are
 * created during construction with no Looper given, so the object must be built on a thread that
 * has a Looper, such as the main thread. The send timeout then runs on that thread.
 */
public class BleWifiBox {
    private final static String TAG = "lannomex " + BleDevice.class.getSimpleName();
    /**
     * DELAY is both the pause after each setup frame write and the limit handed to
     * GlobalBle.writeCharacteristic. ROMDELAY is the shorter pause between firmware data frames,
     * so one 128-byte section spends about 90 ms in pauses before its checksum frame, which then
     * waits DELAY.
     */
    private final static int DELAY = 100;
    private final static int ROMDELAY = 10;

    /**
     * Shared instance created on the first getInstance call.
     */
    private static BleWifiBox instance;

    private BluetoothManager mBluetoothManager = null;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mBluetoothGatt;
    private int mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
    private Context context = null;
    /**
     * Becomes true only once the notification descriptor write succeeds, not when the GATT link
     * comes up. Both setup methods refuse to run until then.
     */
    private boolean isConnect = false;
    /**
     * Busy flag. It is set when a setup run starts and cleared when its end frame is acknowledged
     * or on any disconnect, so a second setup call during a run returns ERROR_DEVICE_ISUSED.
     */
    private boolean isUseing = false;
    private String mBluetoothDeviceAddress;
    /**
     * Frames still to send for the current setup run. Its queuename also labels the run in error
     * and completion reports.
     */
    private BoxQueue blequeue = new BoxQueue();
    /**
     * Values written by earlier frames flagged isresult, keyed by their write parameter name.
     * CheckQueue copies them into later frames flagged iswaitparm, and each setup run starts with
     * this map cleared.
     */
    private HashMap<String, byte[]> bleparmlist = new HashMap<String, byte[]>();
    /**
     * Counts descriptor-write failures during the current connection attempt. It is reset on
     * success and after giving up.
     */
    private int connectcount = 0;
    private byte loginType = 0;
    private byte temploginType = 0;
    /**
     * True from each SendData until a setup run or firmware update finishes. The send timeout acts
     * only while it is true.
     */
    private boolean isReceive = false;
    /**
     * The frame sent most recently, whose success reply CheckQueue acts on.
     */
    private BoxSendFrame curSendframe = null;
    /**
     * Reply key and data mark of the last frame sent, recorded by SendData after its write.
     */
    private byte responsesCommandKey = 0;
    private byte responseeDataType = 0;
    /**
     * Set when an existing GATT object is asked to reconnect. It is cleared once notifications are
     * enabled, or by runnableConnect.
     */
    private boolean isConnecting;
    private String mBroadcastTag = "";
    private LannomexBleCallback listener = null;
    /**
     * The item from the last BleConnect call. Descriptor-failure retries reconnect to its mac, and
     * the connect, disconnect and timeout callbacks report it.
     */
    private LannomexBleDeviceItem deviceItem;

    private Handler handlerConnect = new Handler();
    /**
     * When run, it aborts an attempt still flagged as connecting by closing the GATT and clearing
     * the flag.
     */
    private Runnable runnableConnect = new Runnable() {
        @Override
        public void run() {
            if (isConnecting) {
                disconnect();
                isConnecting = false;
            }
        }
    };

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Only service discovery starts here. isConnect stays false until onServicesDiscovered
            // enables notifications and onDescriptorWrite confirms them.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                mConnectionState = BluetoothProfile.STATE_CONNECTED;

                Log.i(TAG, "Connected to GATT server.");
                Log.i(TAG, "Attempting to start service discovery:" +
                        mBluetoothGatt.discoverServices());
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // A dropped link ends any setup run: the busy flag and the pending frames are
                // reset, so a run cut off midway is not resumed after reconnecting.
                mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
                isConnect = false;
                mBluetoothDeviceAddress = "";
                isUseing = false;
                blequeue.clear();
                BroadcastDevice("com.lannomex.ACTION_DEVICE_DISCONNECTED");
                onCallDisconnected(deviceItem);
                Log.i(TAG, "Disconnected from GATT server.");
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // A failed discovery leaves the link up with notifications off, so isConnect stays
                // false and no connected callback follows.
                enableTXNotification();
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic,
                                         int status) {

        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic,
                                          int status) {

        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {

        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            final BluetoothGattCharacteristic characteristic) {

            // Each notification is parsed on its own with nothing buffered between them, so every
            // 20-byte notification must carry a whole frame.
            final byte[] txValue = characteristic.getValue();
            try {
                // frames starting with 0x99 are firmware update replies while an update is running
                if (romUpdateing && txValue[0] == (byte) 0x99) {
                    // Each update reply gets its own thread. That keeps a section send, eight
                    // writes with sleeps between them, off the GATT callback thread.
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            RecevoDataRomUpdate(txValue);
                        }
                    });

                    thread.start();
                } else {
                    // Setup replies are parsed inline. CheckQueue may send the next frame from
                    // here, which holds this callback thread for DELAY ms.
                    ProcessReceiveData(txValue);
                }
            } catch (Exception ex) {
                // Catches a malformed update notification, such as an empty value, which fails
                // when its first byte is read. ProcessReceiveData catches its own errors.
                Log.w(TAG, "lannomex onCharacteristicChanged error:" + ex.getMessage());
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {

        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt,
                                     BluetoothGattDescriptor descriptor,
                                     int status) {

        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt,
                                      BluetoothGattDescriptor descriptor,
                                      int status) {
            // Success ends the chain started by connect(). The retry counter and connecting flag
            // are reset, and only now does isConnect become true.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                connectcount = 0;
                isConnecting = false;
                isConnect = true;
                // Holds this callback thread for 1 s, so the connected broadcast and callback come
                // that long after the descriptor write succeeded.
                SystemClock.sleep(1000);
                BroadcastDevice("com.lannomex.ACTION_DEVICE_CONNECTED");
                onCallConnected(deviceItem);
            } else {
                // A failed CCCD write is retried with a full reconnect. connectcount values 0, 1
                // and 2 each retry, so there are at most three retries; after that
                // onConnectTimeout reports the item and the counter returns to 0.
                if (connectcount < 3) {
                    Log.v(TAG, "descriptor error:" + connectcount + "--" + deviceItem.mac);
                    connectcount++;
                    // disconnect() clears mBluetoothDeviceAddress, so the connect() that follows
                    // opens a new GATT instead of reusing the closed one.
                    disconnect();
                    SystemClock.sleep(400);
                    connect(deviceItem.mac);
                } else {
                    connectcount = 0;
                    onConnectTimeout(deviceItem);
                }

            }
        }
    };


    /**
     * The listener is optional, and each forwarder below does nothing while it is null. Forwarders
     * run on whichever thread raised the event: a GATT callback thread, an update thread, or the
     * Looper thread of the send timeout.
     */
    public void setLannomexBleCallback(LannomexBleCallback callback) {
        listener = callback;
    }

    public void onCallCompleted(String commandname, String data) {
        if (listener != null) {
            listener.onCallCompleted(commandname, data);
        }
    }

    public void onCallError(String commandname, BleError error) {
        if (listener != null) {
            listener.onCallError(commandname, error);
        }
    }

    public void onCallPrompt(String commandname, BlePrompt prompt) {
        if (listener != null) {
            listener.onCallPrompt(commandname, prompt);
        }
    }

    public void onCallConnected(LannomexBleDeviceItem item) {
        if (listener != null) {
            listener.onCallConnected(item);
        }
    }

    public void onCallDisconnected(LannomexBleDeviceItem item) {
        if (listener != null) {
            listener.onCallDisconnected(item);
        }
    }

    public void onConnectTimeout(LannomexBleDeviceItem item) {
        if (listener != null) {
            listener.onConnectTimeout(item);
        }
    }

    /**
     * Creates the shared instance on the first call. The context matters only then; later calls
     * return the existing instance whatever context they pass.
     */
    public static synchronized BleWifiBox getInstance(Context context) {
        if (instance == null) {
            instance = new BleWifiBox(context);
        }
        return instance;
    }

    /**
     * Gets the adapter through initialize(). If the manager or adapter is unavailable, the false
     * result is dropped here and connect() later refuses because the adapter is null.
     */
    public BleWifiBox(Context context) {
        this.context = context;
        initialize();
    }

    /**
     * Uses the given adapter and skips initialize(). mBroadcastTag must not be null because it is
     * trimmed.
     */
    public BleWifiBox(Context context, String mBroadcastTag, BluetoothAdapter apt) {
        this.context = context;
        this.mBroadcastTag = mBroadcastTag.trim();
        this.mBluetoothAdapter = apt;
    }

    /**
     * Reuses a BluetoothManager that is already set, but reads the adapter from it on every call.
     */
    private boolean initialize() {
        Log.w(TAG, "Bledevice Init....");
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                Log.e(TAG, "Unable to initialize BluetoothManager.");
                return false;
            }
        }
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }

        return true;
    }

    /**
     * Returns -2 when the item is null or its mac fails SecurityEncode.VerifyMac, and 0 otherwise.
     * The boolean from connect() is not passed back, so 0 means only that no exception was thrown;
     * any outcome arrives later through the callbacks. deviceItem is replaced before the checks,
     * so even a rejected call changes the item later callbacks report.
     */
    public int BleConnect(LannomexBleDeviceItem bleDeviceItem) {
        deviceItem = bleDeviceItem;
        if (deviceItem == null) return -2;
        if (!SecurityEncode.VerifyMac(bleDeviceItem.mac)) {
            return -2;
        }
        try {
            connect(deviceItem.mac);
        } catch (Exception ex) {
            BleError error = new BleError(ErrorConst.ERROR_TYPE_NOKNOW, ex.hashCode(), "BleConnecct:" + ex.getMessage().toString());
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
            onCallError(blequeue.queuename, error);
        }
        return 0;
    }

    public boolean isConnect() {
        return isConnect;
    }

    /**
     * Takes one of two paths. If the address matches the last one and a GATT object exists, that
     * object is asked to reconnect; otherwise a new GATT is opened with autoConnect false, so the
     * platform makes a direct attempt instead of waiting for the device to appear.
     */
    private boolean connect(final String address) {
        if (mBluetoothAdapter == null || address == null) {
            Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }
        // Only this reuse path sets isConnecting, so runnableConnect can abort only reconnects of
        // this kind.
        if (mBluetoothDeviceAddress != null && address.equals(mBluetoothDeviceAddress)
                && mBluetoothGatt != null) {
            Log.d(TAG, "Trying to use an existing mBluetoothGatt for connection.");
            if (mBluetoothGatt.connect()) {
                isConnecting = true;
                mConnectionState = BluetoothProfile.STATE_CONNECTING;
                return true;
            } else {
                return false;
            }
        }
        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            Log.w(TAG, "Device not found.  Unable to connect.");
            return false;
        }
        // Results of this call arrive in mGattCallback. The address is stored so a later connect()
        // to the same device can take the reuse path.
        mBluetoothGatt = device.connectGatt(context, false, mGattCallback);
        Log.d(TAG, "Trying to create a new connection.");
        mBluetoothDeviceAddress = address;
        mConnectionState = BluetoothProfile.STATE_CONNECTING;
        return true;

    }

    /**
     * Disconnects and closes the GATT together, then clears the address, connected and busy flags
     * and the pending frames. None of this waits for onConnectionStateChange.
     */
    private void disconnect() {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        mBluetoothGatt.disconnect();
        isConnect = false;
        mBluetoothDeviceAddress = "";
        mBluetoothGatt.close();
        isUseing = false;
        blequeue.clear();
    }

    /**
     * Always returns 0. An exception is reported instead as an unknown-type BleError, both by
     * broadcast and to the listener.
     */
    public int BleDisconnect() {
        try {
            disconnect();
        } catch (Exception ex) {
            BleError error = new BleError(ErrorConst.ERROR_TYPE_NOKNOW, ex.hashCode(), "BleConnecct:" + ex.getMessage().toString());
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
            onCallError(blequeue.queuename, error);
        }
        return 0;
    }

    /**
     * Looks up the service and then its notify characteristic. Each missing piece is reported as a
     * BleError by broadcast and to the listener, and isConnect stays false because
     * onDescriptorWrite is never reached.
     */
    private void enableTXNotification() {
        if (mBluetoothGatt == null) {

            BleError error = new BleError(ErrorConst.ERROR_TYPE_DEIVCE, ErrorConst.ERROR_DEVICE_GATT_NULL, "enableTXNotification:mBluetoothGatt null");
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
            onCallError(blequeue.queuename, error);
            return;
        }
        BluetoothGattService RxService = mBluetoothGatt.getService(GlobalBle.RX_SERVICE_UUID);
        if (RxService == null) {
            BleError error = new BleError(ErrorConst.ERROR_TYPE_DEIVCE, ErrorConst.ERROR_DEVICE_RXSERVICE_NULL, "enableTXNotification:Rx service not found");
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
            onCallError(blequeue.queuename, error);
            return;
        }
        BluetoothGattCharacteristic TxChar = RxService.getCharacteristic(GlobalBle.TX_CHAR_UUID);
        if (TxChar == null) {
            BleError error = new BleError(1000, 1001, "enableTXNotification:Rx charateristic not found!");
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
            onCallError(blequeue.queuename, error);
            return;
        }

        // setCharacteristicNotification only routes notifications to this app. The box starts
        // sending them after the CCCD write below, and that write's result arrives in
        // onDescriptorWrite.
        mBluetoothGatt.setCharacteristicNotification(TxChar, true);
        BluetoothGattDescriptor descriptor = TxChar.getDescriptor(GlobalBle.CCCD);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        mBluetoothGatt.writeDescriptor(descriptor);
    }

    /**
     * Local broadcasts reach only receivers in this app's process that registered for the action
     * string.
     */
    private void BroadcastDevice(final String action) {
        final Intent intent = new Intent(action);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * The error is attached under an extra key that equals the action name.
     */
    private void BroadcastDeviceError(final String action, BleError error) {
        final Intent intent = new Intent(action);
        intent.putExtra("com.lannomex.ACTION_DEVICE_ERROR", error);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

    }

    /**
     * Completion broadcasts use the run name as the extra key and an empty string as the value, so
     * receivers tell runs apart by which key is present.
     */
    private void BroadcastCompletedString(String action, String broadtype, String parmvalue) {
        final Intent intent = new Intent(action);
        intent.putExtra(broadtype, parmvalue);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Public 50-byte buffer holding the extra payload of some success replies: APARTNO write
     * replies fill bytes 0 to 9, IP replies 10 to 19, and PORT replies 20 to 29. Each copy happens
     * only when the reply payload is longer than one byte.
     */
    public byte[] nbCCID = new byte[50];

    /**
     * Handles one setup reply. After the header checks, byte 3, the first payload byte, is a
     * status: 0x01 advances the queue and anything else reports an error for the current run. An
     * error does not clear isReceive, so the pending 5 s timeout later also reports a timeout and
     * disconnects. Every exception is dropped silently.
     */
    private void ProcessReceiveData(byte[] receiveData) {
        try {
            // A frame of any other length is ignored and the queue does not advance, so the run
            // waits for its timeout.
            if (receiveData.length != 20) return;
            Log.w(TAG, "lannomex read RXchar  Decpty=" + SecurityEncode.byteToString(receiveData));
            if (receiveData[0] != (byte) 0xAA) return;
            byte tempdateparm = receiveData[1];
            byte dataType = 0;
            byte commandType = 0;
            // Byte 1 packs the reply fields: bit 7 must be set, bits 6 to 4 give the command type,
            // and bits 3 to 0 give the parameter. For example, 0x93 gives commandType (0x93 &
            // 0x70) >>> 4 = 1 and dataType 0x93 & 0x0F = 3.
            if ((byte) (tempdateparm & 0x80) == (byte) 0x80) {
                commandType = (byte) ((tempdateparm & 0x70) >>> 4);
                dataType = (byte) (tempdateparm & 0x0F);
            } else return;

            // Byte 2 is the payload length, and the payload starts at byte 3, so the length must
            // be 0 to 17 for a 20-byte frame. A larger or negative value throws, and the outer
            // catch drops the frame.
            byte[] tempdata = new byte[receiveData[2]];
            System.arraycopy(receiveData, 3, tempdata, 0, receiveData[2]);
            LannomexWifiBoxProtocol protocol = new LannomexWifiBoxProtocol(commandType, dataType, tempdata);
            // Every listed case follows the same rule: status 0x01 calls CheckQueue, and any other
            // status reports ERROR_GATEWAY_WRITE_FAIL under the trimmed run name. A parameter not
            // listed does nothing, so the run ends by timeout.
            switch (dataType) {
                case LannomexWifiBoxProtocol.WIFIBOX_PARM_BOXRESTART:
                    if (receiveData[3] == 0x01) {
                        CheckQueue();
                    } else {
                        BleError error = new BleError(ErrorConst.ERROR_TYPE_GATEWAY, ErrorConst.ERROR_GATEWAY_WRITE_FAIL, "重启设备错误");
                        BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
                        onCallError(blequeue.queuename.trim(), error);
                    }
                    break;
                case LannomexWifiBoxProtocol.WIFIBOX_PARM_APARTNO: //APART
                    // Only write-type replies for this parameter are handled; any other command
                    // type is ignored.
                    if (commandType == LannomexWifiBoxProtocol.WIFIBOX_COMMAND_WRITE) {
                        if (receiveData[3] == 0x01) {
                            if (receiveData[2] > 1) {
                                // Copies a fixed 10 bytes starting after the status byte, whatever
                                // the stated payload length.
                                System.arraycopy(receiveData, 4, nbCCID, 0, 10);
                            }
                            CheckQueue();
                        } else {
                            BleError error = new BleError(ErrorConst.ERROR_TYPE_GATEWAY, ErrorConst.ERROR_GATEWAY_WRITE_FAIL, "公寓号/楼栋楼层写入错误");
                            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
                            onCallError(blequeue.queuename.trim(), error);
                        }
                    }
                    break;
                case LannomexWifiBoxProtocol.WIFIBOX_PARM_IP: //IP
                    if (receiveData[3] == 0x01) {
                        if (receiveData[2] > 1) {
                            // Same fixed 10-byte copy, into nbCCID bytes 10 to 19.
                            System.arraycopy(receiveData, 4, nbCCID, 10, 10);
                        }
                        CheckQueue();
                    } else {
                        BleError error = new BleError(ErrorConst.ERROR_TYPE_GATEWAY, ErrorConst.ERROR_GATEWAY_WRITE_FAIL, "IP地址写入错误");
                        BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
                        onCallError(blequeue.queuename.trim(), error);
                    }

                    break;
                case LannomexWifiBoxProtocol.WIFIBOX_PARM_PORT: //port
                    if (receiveData[3] == 0x01) {
                        if (receiveData[2] > 1) {
                            // Same fixed 10-byte copy, into nbCCID bytes 20 to 29.
                            System.arraycopy(receiveData, 4, nbCCID, 20, 10);
                        }
                        CheckQueue();
                    } else {
                        BleError error = new BleError(ErrorConst.ERROR_TYPE_GATEWAY, ErrorConst.ERROR_GATEWAY_WRITE_FAIL, "port写入错误");
                        BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
                        onCallError(blequeue.queuename.trim(), error);
                    }
                    break;
                case LannomexWifiBoxProtocol.WIFIBOX_PARM_SSID: //名称
                    if (receiveData[3] == 0x01) {
                        CheckQueue();
                    } else {
                        BleError error = new BleError(ErrorConst.ERROR_TYPE_GATEWAY, ErrorConst.ERROR_GATEWAY_WRITE_FAIL, "ssidname写入错误");
                        BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
                        onCallError(blequeue.queuename.trim(), error);
                    }

                    break;
                case LannomexWifiBoxProtocol.WIFIBOX_PARM_SSIDPASS: //密码
                    if (receiveData[3] == 0x01) {
                        CheckQueue();
                    } else {
                        BleError error = new BleError(ErrorConst.ERROR_TYPE_GATEWAY, ErrorConst.ERROR_GATEWAY_WRITE_FAIL, "ssid密码写入错误");
                        BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
                        onCallError(blequeue.queuename.trim(), error);
                    }

                    break;
                case LannomexWifiBoxProtocol.WIFIBOX_PARM_SSIDTYPE: //类型
                    if (receiveData[3] == 0x01) {
                        CheckQueue();
                    } else {
                        BleError error = new BleError(ErrorConst.ERROR_TYPE_GATEWAY, ErrorConst.ERROR_GATEWAY_WRITE_FAIL, "ssidtype写入错误");
                        BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
                        onCallError(blequeue.queuename.trim(), error);
                    }

                    break;
                case LannomexWifiBoxProtocol.WIFIBOX_PARM_STOREKEY: //storeno
                    if (receiveData[3] == 0x01) {
                        CheckQueue();
                    } else {
                        BleError error = new BleError(ErrorConst.ERROR_TYPE_GATEWAY, ErrorConst.ERROR_GATEWAY_WRITE_FAIL, "门店号写入错误.");
                        BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
                        onCallError(blequeue.queuename.trim(), error);
                    }
                    break;
                case LannomexWifiBoxProtocol.WIFIBOX_PARM_DEVICENAME: //boxname
                    if (receiveData[3] == 0x01) {
                        CheckQueue();
                    } else {
                        BleError error = new BleError(ErrorConst.ERROR_TYPE_GATEWAY, ErrorConst.ERROR_GATEWAY_WRITE_FAIL, "设备名称写入错误");
                        BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
                        onCallError(blequeue.queuename.trim(), error);
                    }
                    break;
                case LannomexWifiBoxProtocol.WIFIBOX_PARM_HEARTBEAT: //心跳间隔
                    if (receiveData[3] == 0x01) {
                        CheckQueue();
                    } else {
                        BleError error = new BleError(ErrorConst.ERROR_TYPE_GATEWAY, ErrorConst.ERROR_GATEWAY_WRITE_FAIL, "heartbeat写入错误");
                        BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
                        onCallError(blequeue.queuename.trim(), error);
                    }
                    break;
                // The backup SSID cases use the same error texts as the primary ones, so only the
                // dataType tells them apart.
                case LannomexWifiBoxProtocol.WIFIBOX_PARM_SSIDBAK: //备 名称
                    if (receiveData[3] == 0x01) {
                        CheckQueue();
                    } else {
                        BleError error = new BleError(ErrorConst.ERROR_TYPE_GATEWAY, ErrorConst.ERROR_GATEWAY_WRITE_FAIL, "ssidname写入错误");
                        BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
                        onCallError(blequeue.queuename.trim(), error);
                    }
                    break;
                case LannomexWifiBoxProtocol.WIFIBOX_PARM_SSIDPASSBAK: //备 密码
                    if (receiveData[3] == 0x01) {
                        CheckQueue();
                    } else {
                        BleError error = new BleError(ErrorConst.ERROR_TYPE_GATEWAY, ErrorConst.ERROR_GATEWAY_WRITE_FAIL, "ssid密码写入错误");
                        BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
                        onCallError(blequeue.queuename.trim(), error);
                    }
                    break;
                case LannomexWifiBoxProtocol.WIFIBOX_PARM_SSIDTYPEBAK://备类型
                    if (receiveData[3] == 0x01) {
                        CheckQueue();
                    } else {
                        BleError error = new BleError(ErrorConst.ERROR_TYPE_GATEWAY, ErrorConst.ERROR_GATEWAY_WRITE_FAIL, "ssidtype写入错误");
                        BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
                        onCallError(blequeue.queuename.trim(), error);
                    }
                    break;
            }
        } catch (Exception ex) {

        }
    }


    /**
     * Blocks the calling thread for delay ms after queuing the write. A write the platform refuses
     * while the previous one is still outstanding is tried again, for up to DELAY ms.
     */
    private void writeRXCharacteristic(byte[] value, int delay) {
        // mBluetoothGatt must be non-null here. A missing service or characteristic is reported
        // and the method returns without its sleep, so callers carry on at once.
        BluetoothGattService RxService = mBluetoothGatt.getService(GlobalBle.RX_SERVICE_UUID);
        if (RxService == null) {
            BleError error = new BleError(ErrorConst.ERROR_TYPE_DEIVCE, ErrorConst.ERROR_DEVICE_RXSERVICE_NULL, "writeRXCharacteristic:Rx service not found");
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
            onCallError(blequeue.queuename, error);
            return;
        }
        BluetoothGattCharacteristic RxChar = RxService.getCharacteristic(GlobalBle.RX_CHAR_UUID);
        if (RxChar == null) {

            BleError error = new BleError(1000, 1001, "writeRXCharacteristic:Rx charateristic not found!");
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
            onCallError(blequeue.queuename, error);
            return;
        }
        // The value is stored on the characteristic before the write takes it. The delay argument
        // is used only for the sleep below.
        RxChar.setValue(value);

        GlobalBle.writeCharacteristic(mBluetoothGatt, RxChar, DELAY);
        Log.w(TAG, "lannomex write TXchar encpty=" + SecurityEncode.byteToString(value));
        try {
            // The sleep runs on the caller's thread: the GATT callback thread or the caller of a
            // setup method for setup frames, and an update thread for firmware frames.
            Thread.sleep(delay);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * At most one timeout is pending, because SendData removes the old one before posting a new
     * one.
     */
    private Handler handlerSend = new Handler();
    private Runnable runnableSend = new Runnable() {
        @Override
        public void run() {
            // When it fires with a reply still awaited, it reports a timeout under
            // blequeue.queuename and drops the link, which also clears the queue and the busy
            // flag. During a firmware update the name is whatever the last setup run left there.
            if (isReceive) {
                Log.w(TAG, "send data timeout ");
                BleError error = new BleError(ErrorConst.ERROR_TYPE_GATEWAY, ErrorConst.ERROR_DEVICE_REVTIMEOUT, "wait data timeout");
                BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
                onCallError(blequeue.queuename.trim(), error);
                disconnect();
            }
        }
    };

    /**
     * The timeout is cancelled before the write and re-posted after the write and its 100 ms
     * pause. It therefore fires 5 s after the most recent frame, and every send restarts the
     * window. The end of a queue and a finished ROM update clear isReceive, which turns the
     * pending timeout into a no-op.
     */
    private void SendData(byte[] value, byte commandkey, byte datatype) {
        // An exception inside, such as a null GATT, is swallowed after the old timeout has been
        // removed and before a new one is posted, so that send has no timeout.
        try {
            isReceive = true;
            handlerSend.removeCallbacks(runnableSend);
            writeRXCharacteristic(value, DELAY);
            responsesCommandKey = commandkey;
            responseeDataType = datatype;
            handlerSend.postDelayed(runnableSend, 5000);
        } catch (Exception ex) {

        }
    }

    /**
     * Starts a run by sending its first frame; the queue must not be empty. Later frames go out
     * only from CheckQueue when a success reply arrives, so only one frame is ever awaiting a
     * reply.
     */
    private void ExecuteCommandStart() {
        curSendframe = blequeue.poll();
        SendData(curSendframe.getProtocoldata().ToTargetDevice(), curSendframe.getCommandreturn(), curSendframe.getProtocoldata().getFramePackageDataMark());
    }

    private void CheckQueue() {
        // Runs after each success reply. A frame flagged isresult stores the bytes it wrote under
        // its write parameter name, replacing any older entry with that name.
        if (curSendframe.isresult()) {
            bleparmlist.put(curSendframe.getWriteparmname(), curSendframe.getWriteparm());
        }
        if (!blequeue.isEmpty()) {
            curSendframe = blequeue.poll();
            // The stored bytes overwrite the next frame's frameData starting at getReadparmpos,
            // before ToTargetDevice builds the bytes to send. If nothing is stored under that
            // name, the frame goes out unchanged. The stored array must fit into frameData from
            // that position.
            if (curSendframe.iswaitparm()) {
                if (bleparmlist.containsKey(curSendframe.getReadparmname())) {
                    byte[] parms = bleparmlist.get(curSendframe.getReadparmname());
                    System.arraycopy(parms, 0, curSendframe.getProtocoldata().frameData, curSendframe.getReadparmpos(), parms.length);
                }
            }
            SendData(curSendframe.getProtocoldata().ToTargetDevice(), curSendframe.getCommandreturn(), curSendframe.getProtocoldata().getFramePackageDataMark());
        } else if (curSendframe.isend()) {
            isUseing = false;
            isReceive = false;
            // == compares references. It matches because the setup methods assign these same
            // string literals to queuename, and Java interns literals. A name built at run time
            // would not match even with equal text.
            if (blequeue.queuename == "WriteBoxSetup") {
                // The link is dropped before the broadcast and the listener are told. That also
                // clears isConnect, so a new run needs a new BleConnect.
                disconnect();
                BroadcastCompletedString("com.lannomex.ACTION_DEVICE_OPERATE_COMPLETED", blequeue.queuename, "");
                onCallCompleted(blequeue.queuename, "");
            } else if (blequeue.queuename == "WriteGatewaySetup") {
                disconnect();
                BroadcastCompletedString("com.lannomex.ACTION_DEVICE_OPERATE_COMPLETED", blequeue.queuename, "");
                onCallCompleted(blequeue.queuename, "");
            }

        }
    }

    /**
     * Returns ERROR_DEVICE_ISUSED or ERROR_DEVICE_NOCONNECT with no side effects; otherwise it
     * returns 0 after sending the first frame, and the result arrives later through callbacks. It
     * queues apart, IP, port, box name, SSID, password and type, then three backup frames when
     * both the backup name and password are non-blank, then restart. That makes 11 frames with
     * backups and 8 without, and every string must be non-null.
     */
    public int WriteBoxSetup(String apart, String ip, String port, String boxname, String ssidname, String ssidpass, String ssidtype, String ssidnamebak, String ssidpassbak, String ssidtypebak) {
        if (isUseing) return ErrorConst.ERROR_DEVICE_ISUSED;
        if (!isConnect) return ErrorConst.ERROR_DEVICE_NOCONNECT;
        isUseing = true;
        blequeue.clear();
        blequeue.queuename = "WriteBoxSetup";
        bleparmlist.clear();
        curSendframe = null;

        // Strings are trimmed and encoded with getBytes() in the platform default charset.
        byte[] tempbyte = apart.trim().getBytes();
        LannomexWifiBoxProtocol protocoldata = LannomexWifiBoxOperate.SendCommandSetWifiApart(tempbyte);
        BoxSendFrame sendframe = new BoxSendFrame();
        sendframe.setProtocoldata(protocoldata);
        // Every frame gets commandreturn 18, which SendData records as the reply key it expects.
        sendframe.setCommandreturn((byte) 18);
        blequeue.offer(sendframe);

        tempbyte = ip.trim().getBytes();
        LannomexWifiBoxProtocol protocoldata2 = LannomexWifiBoxOperate.SendCommandSetWifiIp(tempbyte);
        BoxSendFrame sendframe2 = new BoxSendFrame();
        sendframe2.setProtocoldata(protocoldata2);
        sendframe2.setCommandreturn((byte) 18);
        blequeue.offer(sendframe2);

        tempbyte = port.trim().getBytes();
        LannomexWifiBoxProtocol protocoldata3 = LannomexWifiBoxOperate.SendCommandSetWifiPort(tempbyte);
        BoxSendFrame sendframe3 = new BoxSendFrame();
        sendframe3.setProtocoldata(protocoldata3);
        sendframe3.setCommandreturn((byte) 18);
        blequeue.offer(sendframe3);

        // The box name is zero-padded to exactly 16 bytes. A trimmed name whose bytes exceed 16
        // makes arraycopy throw out of this method.
        byte[] boxnamebyte = new byte[16];
        tempbyte = boxname.trim().getBytes();
        System.arraycopy(tempbyte, 0, boxnamebyte, 0, tempbyte.length);
        LannomexWifiBoxProtocol protocoldata4 = LannomexWifiBoxOperate.SendCommandSetWifiBoxName(boxnamebyte);
        BoxSendFrame sendframe4 = new BoxSendFrame();
        sendframe4.setProtocoldata(protocoldata4);
        sendframe4.setCommandreturn((byte) 18);
        blequeue.offer(sendframe4);

        tempbyte = ssidname.trim().getBytes();
        LannomexWifiBoxProtocol protocoldata5 = LannomexWifiBoxOperate.SendCommandSetWifiSSID(tempbyte);
        BoxSendFrame sendframe5 = new BoxSendFrame();
        sendframe5.setProtocoldata(protocoldata5);
        sendframe5.setCommandreturn((byte) 18);
        blequeue.offer(sendframe5);

        tempbyte = ssidpass.trim().getBytes();
        LannomexWifiBoxProtocol protocoldata6 = LannomexWifiBoxOperate.SendCommandSetWifiSSIDPASS(tempbyte);
        BoxSendFrame sendframe6 = new BoxSendFrame();
        sendframe6.setProtocoldata(protocoldata6);
        sendframe6.setCommandreturn((byte) 18);
        blequeue.offer(sendframe6);

        // Only the first byte of the type string is sent, as a character code: "3" becomes 0x33,
        // not 3. An empty string throws.
        LannomexWifiBoxProtocol protocoldata7 = LannomexWifiBoxOperate.SendCommandSetWifiSSIDType(ssidtype.getBytes()[0]);
        BoxSendFrame sendframe7 = new BoxSendFrame();
        sendframe7.setProtocoldata(protocoldata7);
        sendframe7.setCommandreturn((byte) 18);
        blequeue.offer(sendframe7);

        // The backups are all or nothing: a blank backup name or password skips all three backup
        // frames, including the type.
        if (!(ssidnamebak.trim().isEmpty() || ssidpassbak.trim().isEmpty())) {
            tempbyte = ssidnamebak.trim().getBytes();
            LannomexWifiBoxProtocol protocoldata8 = LannomexWifiBoxOperate.SendCommandSetWifiSSIDBAK(tempbyte);
            BoxSendFrame sendframe8 = new BoxSendFrame();
            sendframe8.setProtocoldata(protocoldata8);
            sendframe8.setCommandreturn((byte) 18);
            blequeue.offer(sendframe8);

            tempbyte = ssidpassbak.trim().getBytes();
            LannomexWifiBoxProtocol protocoldata9 = LannomexWifiBoxOperate.SendCommandSetWifiSSIDPASSBAK(tempbyte);
            BoxSendFrame sendframe9 = new BoxSendFrame();
            sendframe9.setProtocoldata(protocoldata9);
            sendframe9.setCommandreturn((byte) 18);
            blequeue.offer(sendframe9);

            LannomexWifiBoxProtocol protocoldata10 = LannomexWifiBoxOperate.SendCommandSetWifiSSIDTypeBAK(ssidtypebak.getBytes()[0]);
            BoxSendFrame sendframe10 = new BoxSendFrame();
            sendframe10.setProtocoldata(protocoldata10);
            sendframe10.setCommandreturn((byte) 18);
            blequeue.offer(sendframe10);
        }

        LannomexWifiBoxProtocol protocolRestart = LannomexWifiBoxOperate.SendCommandRestart();
        BoxSendFrame sendframeRestart = new BoxSendFrame();
        sendframeRestart.setProtocoldata(protocolRestart);
        sendframeRestart.setCommandreturn((byte) 18);
        // This is the only frame flagged isend, so its success reply is the one that ends the run
        // and disconnects.
        sendframeRestart.setIsend(true);
        blequeue.offer(sendframeRestart);

        // Sends the first frame at once on the caller's thread, which waits DELAY ms inside
        // writeRXCharacteristic before this method returns.
        ExecuteCommandStart();
        return 0;
    }

    /**
     * Follows the WriteBoxSetup pattern with the same guards and return codes. It starts with a
     * store key frame and a build/floor/channel frame, adds a heartbeat frame, and has no backup
     * type: 11 frames with backups and 9 without.
     */
    public int WriteGatewaySetup(int storekey, int authno, byte buildno, byte floorno, byte channel, String ip, String port, String boxname, String ssidname, String ssidpass, String ssidnamebak, String ssidpassbak, byte heartTime) {
        if (isUseing) return ErrorConst.ERROR_DEVICE_ISUSED;
        if (!isConnect) return ErrorConst.ERROR_DEVICE_NOCONNECT;
        isUseing = true;
        blequeue.clear();
        blequeue.queuename = "WriteGatewaySetup";
        bleparmlist.clear();
        curSendframe = null;

        // storekey and authno each go through palm_swap32 and then int2Byte. The first four bytes
        // of each result fill storebyte 0 to 3 and 4 to 7, forming one 8-byte payload.
        byte[] tempbyte = SecurityEncode.int2Byte(SecurityEncode.palm_swap32(storekey));
        byte[] authnoBytes = SecurityEncode.int2Byte(SecurityEncode.palm_swap32(authno));
        byte[] storebyte = new byte[8];
        System.arraycopy(tempbyte, 0, storebyte, 0, 4);
        System.arraycopy(authnoBytes, 0, storebyte, 4, 4);
        LannomexWifiBoxProtocol protocoldata = LannomexWifiBoxOperate.SendCommandSetGatewayStorekey(storebyte);
        BoxSendFrame sendframe = new BoxSendFrame();
        sendframe.setProtocoldata(protocoldata);
        sendframe.setCommandreturn((byte) 18);
        blequeue.offer(sendframe);

        LannomexWifiBoxProtocol protocoldatastore = LannomexWifiBoxOperate.SendCommandSetGatewayStorePara(buildno, floorno, channel);
        BoxSendFrame sendframestore = new BoxSendFrame();
        sendframestore.setProtocoldata(protocoldatastore);
        sendframestore.setCommandreturn((byte) 18);
        blequeue.offer(sendframestore);

        tempbyte = ip.trim().getBytes();
        LannomexWifiBoxProtocol protocoldata2 = LannomexWifiBoxOperate.SendCommandSetWifiIp(tempbyte);
        BoxSendFrame sendframe2 = new BoxSendFrame();
        sendframe2.setProtocoldata(protocoldata2);
        sendframe2.setCommandreturn((byte) 18);
        blequeue.offer(sendframe2);

        tempbyte = port.trim().getBytes();
        LannomexWifiBoxProtocol protocoldata3 = LannomexWifiBoxOperate.SendCommandSetWifiPort(tempbyte);
        BoxSendFrame sendframe3 = new BoxSendFrame();
        sendframe3.setProtocoldata(protocoldata3);
        sendframe3.setCommandreturn((byte) 18);
        blequeue.offer(sendframe3);

        byte[] boxnamebyte = new byte[16];
        tempbyte = boxname.trim().getBytes();
        System.arraycopy(tempbyte, 0, boxnamebyte, 0, tempbyte.length);
        LannomexWifiBoxProtocol protocoldata4 = LannomexWifiBoxOperate.SendCommandSetWifiBoxName(boxnamebyte);
        BoxSendFrame sendframe4 = new BoxSendFrame();
        sendframe4.setProtocoldata(protocoldata4);
        sendframe4.setCommandreturn((byte) 18);
        blequeue.offer(sendframe4);

        tempbyte = ssidname.trim().getBytes();
        LannomexWifiBoxProtocol protocoldata5 = LannomexWifiBoxOperate.SendCommandSetWifiSSID(tempbyte);
        BoxSendFrame sendframe5 = new BoxSendFrame();
        sendframe5.setProtocoldata(protocoldata5);
        sendframe5.setCommandreturn((byte) 18);
        blequeue.offer(sendframe5);

        tempbyte = ssidpass.trim().getBytes();
        LannomexWifiBoxProtocol protocoldata6 = LannomexWifiBoxOperate.SendCommandSetWifiSSIDPASS(tempbyte);
        BoxSendFrame sendframe6 = new BoxSendFrame();
        sendframe6.setProtocoldata(protocoldata6);
        sendframe6.setCommandreturn((byte) 18);
        blequeue.offer(sendframe6);

        LannomexWifiBoxProtocol protocoldata7 = LannomexWifiBoxOperate.SendCommandSetGatewayHeartTime(heartTime);
        BoxSendFrame sendframe7 = new BoxSendFrame();
        sendframe7.setProtocoldata(protocoldata7);
        sendframe7.setCommandreturn((byte) 18);
        blequeue.offer(sendframe7);

        // Only the backup name and password are sent here, and only when both are non-blank.
        if (!(ssidnamebak.trim().isEmpty() || ssidpassbak.trim().isEmpty())) {
            tempbyte = ssidnamebak.trim().getBytes();
            LannomexWifiBoxProtocol protocoldata8 = LannomexWifiBoxOperate.SendCommandSetWifiSSIDBAK(tempbyte);
            BoxSendFrame sendframe8 = new BoxSendFrame();
            sendframe8.setProtocoldata(protocoldata8);
            sendframe8.setCommandreturn((byte) 18);
            blequeue.offer(sendframe8);

            tempbyte = ssidpassbak.trim().getBytes();
            LannomexWifiBoxProtocol protocoldata9 = LannomexWifiBoxOperate.SendCommandSetWifiSSIDPASSBAK(tempbyte);
            BoxSendFrame sendframe9 = new BoxSendFrame();
            sendframe9.setProtocoldata(protocoldata9);
            sendframe9.setCommandreturn((byte) 18);
            blequeue.offer(sendframe9);
        }

        LannomexWifiBoxProtocol protocolRestart = LannomexWifiBoxOperate.SendCommandRestart();
        BoxSendFrame sendframeRestart = new BoxSendFrame();
        sendframeRestart.setProtocoldata(protocolRestart);
        sendframeRestart.setCommandreturn((byte) 18);
        sendframeRestart.setIsend(true);
        blequeue.offer(sendframeRestart);

        ExecuteCommandStart();
        return 0;
    }


    /**
     * Firmware update state: the image, its split into 128-byte blocks plus a remainder, the byte
     * offset of the section in flight, and whether the final partial section has been sent.
     * RecevoDataRomUpdate reads and advances these on a new thread per reply.
     */
    public byte[] sendfilebyte = null;
    private boolean sendfinish = false;
    private int fileposition;
    private int curblock;
    private int blockcount;
    private int remainder;
    private int filesize;
    private boolean romUpdateing = false;

    /**
     * Setting romUpdateing routes replies that start with 0x99 to RecevoDataRomUpdate.
     */
    public void BleRomupateStart(byte[] filebyte) {
        sendfilebyte = filebyte;
        romUpdateing = true;
        GlobalBle.Log(GlobalBle.LogEnum.logw, TAG, "lannomex sendfilebyte size=" + sendfilebyte.length);
        // The start frame carries the image length, and the box's APPSIZE reply then triggers the
        // first section. No connection or busy check is made, and filebyte must be non-null.
        byte[] sendframe = RomProtocolOperate.SendCommandRomUpdateStart(sendfilebyte.length);
        SendData(sendframe, RomUpdateProtocol.LANNOMEX_COMMAND_ROM_MCU_RETURN, RomUpdateProtocol.LANNOMEX_PARM_ROM_APPSIZE);
        // These are reset after the send returns; the APPSIZE handler resets fileposition again
        // before the first section.
        sendfinish = false;
        fileposition = 0;
    }

    /**
     * Handles one update reply. Bytes 1 and 2 must add up to zero as signed values, for example
     * 0x05 and 0xFB (5 + -5); otherwise the frame is ignored. Byte 3 is the reply key, byte 4 the
     * parameter, and bytes 3 to 18 are copied into frameData, so frameData[2] is byte 5, a status
     * where 0x01 means success. A failed APPSIZE or APPVERIFY reply sends nothing, so the 5 s
     * timeout then disconnects.
     */
    public void RecevoDataRomUpdate(byte[] receivedata) {
        if (receivedata.length != 20) return;
        Log.w(TAG, "lannomex read RXchar romupdate=" + SecurityEncode.byteToString(receivedata));
        if (receivedata[1] + receivedata[2] == 0) {
            byte datecommand = receivedata[4];
            byte keycommand = receivedata[3];
            RomUpdateProtocol protocol = new RomUpdateProtocol(0);
            System.arraycopy(receivedata, 3, protocol.frameData, 0, 16);
            switch (datecommand) {
                case RomUpdateProtocol.LANNOMEX_PARM_ROM_APPSIZE:
                    if (keycommand == RomUpdateProtocol.LANNOMEX_COMMAND_ROM_MCU_RETURN && protocol.frameData[2] == (byte) 0x01) {
                        // An empty image stops here; nothing more is sent, and the timeout ends
                        // the update.
                        if (sendfilebyte.length > 0) {
                            fileposition = 0;
                            curblock = 0;
                            filesize = sendfilebyte.length;
                            // Example: a 1000-byte image gives blockcount 7 and remainder 104.
                            // That is seven full sections at offsets 0 to 768 and a 104-byte tail
                            // at 896.
                            blockcount = filesize / 128;
                            remainder = filesize % 128;
                            SendSection(fileposition);
                        }
                    }
                    break;
                case RomUpdateProtocol.LANNOMEX_PARM_ROM_APPVERIFY:
                    // Final success. Clearing isReceive turns the pending timeout into a no-op,
                    // and the listener gets "finish" where progress calls carried a byte offset.
                    if (keycommand == RomUpdateProtocol.LANNOMEX_COMMAND_ROM_VERIFYDATA_RETURN && protocol.frameData[2] == (byte) 0x01) {
                        Log.w(TAG, "update rom ok");
                        isReceive = false;
                        onCallCompleted("BleRomupateStart", "finish");
                    }
                    break;
                case RomUpdateProtocol.LANNOMEX_PARM_ROM_SECTORVERIFY:
                    if (keycommand == RomUpdateProtocol.LANNOMEX_COMMAND_ROM_VERIFYDATA_RETURN) {
                        if (protocol.frameData[2] == 0x01) {
                            // sendfinish is set only when the tail section is sent, so this
                            // success confirms the tail and the whole-file checksum follows.
                            if (sendfinish) {
                                int filesum = 0;
                                // The checksum is the int sum of every image byte read as
                                // unsigned, 0 to 255.
                                for (int i = 0; i < filesize; i++) {
                                    filesum = filesum + (sendfilebyte[i] & 0XFF);
                                }
                                byte[] sendframe = RomProtocolOperate.SendCommandRomFileVerify(filesum);
                                SendData(sendframe, RomUpdateProtocol.LANNOMEX_COMMAND_ROM_VERIFYDATA_RETURN, RomUpdateProtocol.LANNOMEX_PARM_ROM_APPVERIFY);
                            } else {
                                // curblock is the index of the section just confirmed. In the
                                // 1000-byte example, sections at 0 to 640 (curblock 0 to 5) take
                                // the branch below; the one at 768 (curblock 6, and 7 < 7 is
                                // false) goes to the else.
                                curblock = fileposition / 128;
                                if (curblock + 1 < blockcount) {
                                    fileposition = fileposition + 128;
                                    // Progress reports the offset of the section about to be sent,
                                    // 128 to 768 in the example. The first section and the tail
                                    // get no progress call.
                                    onCallCompleted("BleRomupateStart", String.valueOf(fileposition));
                                    SendSection(fileposition);
                                    Log.w(TAG, "lannomex fileposition:" + fileposition);
                                } else {

                                    // In the example the offset moves from 768 to 896, the start
                                    // of the 104-byte tail.
                                    fileposition = fileposition + 128;
                                    Log.w(TAG, "lannomex fileposition last:" + fileposition);
                                    // Equals remainder. It is zero when the file size is a multiple
                                    // of 128, for example 1024 bytes, and below zero for a file
                                    // shorter than 128 bytes; then the file checksum follows the
                                    // last section sent.
                                    int lastseclen = filesize - fileposition;
                                    int currentframeaddress = 0;
                                    int sumsection = 0;
                                    // The tail is sent inline, not through SendSection, and sets
                                    // sendfinish. Only lastseclen bytes are copied, so the rest of
                                    // the 128-byte buffer stays zero, and all eight frames go out
                                    // even when some are only padding.
                                    if (lastseclen > 0) {
                                        byte[] lastsecbyte = new byte[128];
                                        byte[] tempframeblockbyte;
                                        System.arraycopy(sendfilebyte, fileposition, lastsecbyte, 0, lastseclen);

                                        for (int i = 0; i < 8; i++) {
                                            byte[] sendframebyte = new byte[16];
                                            // Frame addresses count 16-byte frames from 1, so at
                                            // offset 896 the eight frames are 57 to 64.
                                            currentframeaddress = (i * 16 + fileposition) / 16 + 1;
                                            System.arraycopy(lastsecbyte, i * 16, sendframebyte, 0, 16);
                                            int tempblocksum = 0;
                                            for (int j = 0; j < sendframebyte.length; j++) {
                                                tempblocksum = tempblocksum + (sendframebyte[j] & 0xff);
                                            }
                                            sumsection = sumsection + tempblocksum;
                                            tempframeblockbyte = RomProtocolOperate.SendCommandRomUpdateData(currentframeaddress, sendframebyte);
                                            writeRXCharacteristic(tempframeblockbyte, ROMDELAY);
                                            sendfinish = true;
                                        }

                                        // The section check gives the first and last frame address
                                        // and the byte sum of all 128 bytes; padding adds nothing
                                        // to the sum.
                                        int startaddr = fileposition / 16 + 1;
                                        int endaddr = startaddr + 7;
                                        byte[] sendframe = RomProtocolOperate.SendCommandRomSectionVerify(startaddr, endaddr, sumsection);
                                        SendData(sendframe, RomUpdateProtocol.LANNOMEX_COMMAND_ROM_VERIFYDATA_RETURN, RomUpdateProtocol.LANNOMEX_PARM_ROM_SECTORVERIFY);
                                    } else {//文件大小刚好 整除 128,发文件校验码并结束
                                        int filesum = 0;
                                        for (int i = 0; i < filesize; i++) {
                                            filesum = filesum + (sendfilebyte[i] & 0XFF);
                                        }
                                        byte[] sendframe = RomProtocolOperate.SendCommandRomFileVerify(filesum);
                                        SendData(sendframe, RomUpdateProtocol.LANNOMEX_COMMAND_ROM_VERIFYDATA_RETURN, RomUpdateProtocol.LANNOMEX_PARM_ROM_APPVERIFY);
                                    }
                                }
                            }
                        } else {//section verify failed, resend the current section
                            // Resends the section at the unchanged offset, zero-padded just like
                            // the inline tail, so a failed tail goes out again in the same form.
                            // Each failure causes another resend, and no count is kept.
                            SendSection(fileposition);
                        }
                    }

                    break;
            }
        }
    }

    /**
     * A section that runs past the end of the file is padded with zeros. The eight data frames
     * are paced ROMDELAY apart. The section checksum goes through SendData, so the 5 s timeout
     * covers the device's answer.
     */
    public void SendSection(int fileposition) {
        byte[] tempframeblockbyte;
        int currentframeaddress = 0;
        int sumsection = 0;
        // Eight 16-byte frames make one section. Callers pass offsets in steps of 128 from 0, so
        // each section covers frame addresses offset/16 + 1 through offset/16 + 8.
        for (int i = 0; i < 8; i++) {
            byte[] sendframebyte = new byte[16];
            currentframeaddress = (i * 16 + fileposition) / 16 + 1;
            // Example for a 1000-byte image at offset 896: frames 0 to 5 copy 16 bytes each, and
            // frame 6 copies min(16, 1000 - 96 - 896) = 8 bytes. Frame 7 would start at 1008, past
            // the end, so it stays all zeros.
            if (i * 16 + fileposition < sendfilebyte.length) {
                System.arraycopy(sendfilebyte, i * 16 + fileposition, sendframebyte, 0, Math.min(16, sendfilebyte.length - i * 16 - fileposition));
            }
            int tempblocksum = 0;
            for (int j = 0; j < sendframebyte.length; j++) {
                tempblocksum = tempblocksum + (sendframebyte[j] & 0xff);
            }
            sumsection = sumsection + tempblocksum;
            tempframeblockbyte = RomProtocolOperate.SendCommandRomUpdateData(currentframeaddress, sendframebyte);
            // Data frames go through writeRXCharacteristic directly. They arm no timeout of their
            // own and are not acknowledged one at a time.
            writeRXCharacteristic(tempframeblockbyte, ROMDELAY);
        }
        // Example: offset 128 gives startaddr 9 and endaddr 16.
        int startaddr = fileposition / 16 + 1;
        int endaddr = startaddr + 7;
        // An extra ROMDELAY wait before the checksum frame, on top of the one after the eighth
        // data frame.
        SystemClock.sleep(ROMDELAY);
        byte[] sendframe = RomProtocolOperate.SendCommandRomSectionVerify(startaddr, endaddr, sumsection);
        SendData(sendframe, RomUpdateProtocol.LANNOMEX_COMMAND_ROM_VERIFYDATA_RETURN, RomUpdateProtocol.LANNOMEX_PARM_ROM_SECTORVERIFY);
    }


}
