/*
 * Runs one session with a BLE IoT lock over GATT: it connects, discovers services, enables
 * notifications on the TX characteristic and sends a heartbeat once the notification descriptor is
 * written. Commands are built by BleIotSendCommand from the stored auth fields and the current
 * iottag, then written to the RX characteristic in 20-byte chunks. Incoming notifications go to
 * the ROM update handler when they start with 0x99 during an update. Otherwise they go to a
 * BleMessageDecoder, which rebuilds whole packets, decrypts them when needed and passes a
 * DeviceFrame to ParseIotPackage. Each command method stores its name in execCommand, so the
 * parser can report the reply under that name through the listener. A firmware update sends
 * 128-byte sections of 16-byte blocks, each followed by a section-verify frame, moves on with each
 * acknowledgement and ends with a checksum over the whole file.
 */
package com.lannomex.bluetooth.blehomelibrary.IotBleDevice;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;

import com.lannomex.bluetooth.blehomelibrary.BaseData.MyQueue;
import com.lannomex.bluetooth.blehomelibrary.BaseData.RomProtocolOperate;
import com.lannomex.bluetooth.blehomelibrary.BaseData.RomUpdateProtocol;
import com.lannomex.bluetooth.blehomelibrary.BaseData.SecurityEncode;
import com.lannomex.bluetooth.blehomelibrary.BleError;
import com.lannomex.bluetooth.blehomelibrary.BlePrompt;
import com.lannomex.bluetooth.blehomelibrary.BleScanNew.LannomexBleDeviceItem;
import com.lannomex.bluetooth.blehomelibrary.ErrorConst;
import com.lannomex.bluetooth.blehomelibrary.GlobalBle;
import com.lannomex.bluetooth.blehomelibrary.IotBleDevice.protocol.BitConverter;
import com.lannomex.bluetooth.blehomelibrary.IotBleDevice.protocol.BleDecoderCallback;
import com.lannomex.bluetooth.blehomelibrary.IotBleDevice.protocol.BleIotProtocol;
import com.lannomex.bluetooth.blehomelibrary.IotBleDevice.protocol.BleIotSendCommand;
import com.lannomex.bluetooth.blehomelibrary.IotBleDevice.protocol.BleMessageDecoder;
import com.lannomex.bluetooth.blehomelibrary.IotBleDevice.protocol.CommonCall;
import com.lannomex.bluetooth.blehomelibrary.IotBleDevice.protocol.ConstantValue;
import com.lannomex.bluetooth.blehomelibrary.IotBleDevice.protocol.DataOpenLog;
import com.lannomex.bluetooth.blehomelibrary.IotBleDevice.protocol.DeviceFrame;
import com.lannomex.bluetooth.blehomelibrary.PromptConst;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Date;
import java.util.HashMap;

/**
 * One instance serves one device connection. Its fields are read and written from GATT callback
 * threads, from worker threads started by the send methods and from the Handler's thread, without
 * synchronization.
 */
public class BleIotDevice {

    /**
     * Implemented in the native library loaded by the static initializer; takes the message and
     * the key and returns the transformed bytes.
     */
    public static native byte[] EncryptBle(byte[] msg, byte[] key);

    public static native byte[] DecryptBle(byte[] msg, byte[] key);

    /**
     * Wraps EncryptBle. If the native call throws an Exception, the caller gets a zero-filled
     * array of the message's length instead. An Error such as UnsatisfiedLinkError is not an
     * Exception, so it still propagates.
     */
    public static byte[] BleEncryptData(byte[] msg, byte[] key) {
        byte[] temp = new byte[msg.length];
        try {
            temp = EncryptBle(msg, key);
        } catch (Exception ex) {
        }
        return temp;
    }

    /**
     * Wraps DecryptBle and falls back the same way: a thrown Exception yields a zero-filled array
     * of msg.length, not null. BleDecrypt is the caller and pads msg to a multiple of 8 bytes
     * first.
     */
    public static byte[] BleDecryptData(byte[] msg, byte[] key) {
        byte[] temp = new byte[msg.length];
        try {
            temp = DecryptBle(msg, key);
        } catch (Exception ex) {
        }
        return temp;
    }

    /**
     * Overwritten for every decoded reply with the decimal value of bytes 2..5 of that reply's iot
     * id, and passed as-is to every command builder.
     */
    public String iottag = "-1"; // the default tag ffffffff until the first reply gives the device's own
    private final static String TAG = BleIotDevice.class.getSimpleName();

    /**
     * Milliseconds: the pause after service discovery, the sleep after each command or heartbeat
     * write, and the retry window given to GlobalBle.writeCharacteristic.
     */
    private static final int DELAY = 50;

    /**
     * Replaced on every fresh connectGatt and closed in the disconnect branch of
     * onConnectionStateChange; null until the first connect.
     */
    public BluetoothGatt mBluetoothGatt;
    private Context context = null;
    private LannomexBleDeviceItem deviceItem;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Looked up in enableTXNotification. writeRXCharacteristic reports an error and sends nothing
     * while it is still null, so no command can go out before services are discovered.
     */
    private BluetoothGattService RxService;
    private BluetoothGattCharacteristic TxChar;
    /**
     * Recreated by every BleConnect call, so any partial packet left over from an earlier
     * connection is dropped.
     */
    private BleMessageDecoder bleMessageDecoder;

    /**
     * Set from byte 7 of the first successful heartbeat reply. It decides whether incoming frames
     * are decrypted, and it is passed to the open-door builders.
     */
    public boolean isEncrypt = false;

    /**
     * True from a fresh connectGatt until the notification descriptor is written successfully.
     * While it is true, a disconnect leads to another connect attempt instead of a disconnect
     * report.
     */
    private boolean isConnecting;
    /**
     * Shared by the reconnect attempts and the descriptor-write retries, each capped at 3, and
     * reset only by BleConnect. Retries of one kind therefore use up the budget of the other.
     */
    private int connectcount = 0;
    private int mConnectionState = BluetoothProfile.STATE_DISCONNECTED;

    /**
     * Becomes true only after notifications are enabled, so a caller polling isConnect() knows the
     * link can receive replies.
     */
    private boolean isConnect = false;

    private boolean isUseing = false;

    /**
     * Its queue name labels errors that occur outside a command reply. SendDataRom also compares
     * it with "BleStartUpdateRom" to decide whether to arm the reply timeout.
     */
    private MyQueue blequeue = new MyQueue();
    /**
     * Name of the most recently issued command. Only one is tracked, so if a second command is
     * issued before the first reply arrives, that reply is reported under the second name.
     */
    private String execCommand = "";

    /**
     * Milliseconds to sleep after each ROM data block write and before each section-verify frame.
     */
    private int ROMDELAY = 10;

    /**
     * The parameter is a byte, so the delay can only be set between -128 and 127 ms.
     */
    public void setRomDellay(byte value) {
        ROMDELAY = value;
    }

    /**
     * Set by every raw send. runnableSend acts only while it is true.
     */
    private boolean isReceive = false;
    /**
     * While null, every onCall* forwarder below does nothing.
     */
    private LannomexIotBleCallback listener = null;
    /**
     * Set when the device accepts the update start. From then on, notifications whose first byte
     * is 0x99 are routed to RecevoDataRomUpdate instead of the packet decoder.
     */
    private boolean romUpdateing = false;

    /**
     * Firmware image given to BleRomupateStart. It must be set before the device answers the start
     * command, because that reply and every later section read it.
     */
    public byte[] sendfilebyte = null;//更新包代码
    /**
     * fileposition is the byte offset of the section being sent, curblock its 128-byte section
     * index, blockcount the number of full sections and filesize the image length. All are set
     * when the device acknowledges the size frame.
     */
    private int fileposition, curblock, blockcount, remainder, filesize;
    /**
     * Set once the short final section has been written. The next successful section verify then
     * triggers the whole-file checksum, and the timeout runnable stops resending.
     */
    private boolean sendfinish = false;

    /**
     * Address tied to the current GATT object. Clearing it to "" makes connect() create a new GATT
     * instead of reusing the old one.
     */
    private String mBluetoothDeviceAddress;

    /**
     * buildkey, floorkey, storekey, authno and lockkey stay zero until setAuthInfo is called;
     * every command builder receives them unchanged.
     */
    private byte buildkey = 0;
    private byte floorkey = 0;
    private String nbip = "";
    private int nbport = 0;
    private int storekey = 0;
    private int authno = 0;
    private int lockkey = 0;
    /**
     * While false, a reply whose iot id starts with two zero bytes ends the connection with a
     * not-initialized error. A BFL write reply clears it again.
     */
    public boolean isInit = false;//nb 是否初始化

    /**
     * Call this before issuing commands, because the builders read these fields when each command
     * is created. It does not change isInit or any connection state.
     */
    public void setAuthInfo(byte buildkey, byte floorkey, int storekey, int authno, int lockkey, String nbip, int nbport) {
        this.buildkey = buildkey;
        this.floorkey = floorkey;
        this.storekey = storekey;
        this.authno = authno;
        this.lockkey = lockkey;
        this.nbip = nbip;
        this.nbport = nbport;

    }

    /**
     * Byte 1 of each successful heartbeat reply. It is boxed, and starts at 0 until the first
     * reply.
     */
    private Byte deviceVol = 0;

    public Byte getDeviceVol() {
        return deviceVol;
    }

    /**
     * Stores the context and adapter only; no GATT exists until BleConnect. The handlerSend field
     * is created during construction with the constructing thread's Looper, so that thread must
     * have one.
     */
    public BleIotDevice(Context context, BluetoothAdapter mBluetoothAdapter) {
        this.context = context;
        this.mBluetoothAdapter = mBluetoothAdapter;

    }

    public void setLannomexIotBleCallback(LannomexIotBleCallback listener) {
        this.listener = listener;
    }

    /**
     * The forwarders are called from GATT binder threads, worker threads and the Handler's thread,
     * so the listener must do its own switch to the UI thread.
     */
    public void onCallCompleted(String callname, final String val) {
        if (listener != null)
            listener.onCallCompleted(callname, val);
    }

    public void onCallError(String callname, final BleError err) {
        if (listener != null)
            listener.onCallError(callname, err);
    }

    public void onCallPrompt(String callname, final BlePrompt prompt) {
        if (listener != null)
            listener.onCallPrompt(callname, prompt);
    }

    public void onCallConnected(final LannomexBleDeviceItem device) {
        if (listener != null) listener.onCallConnected(device);
    }

    public void onCallDisconnected(final LannomexBleDeviceItem device) {
        if (listener != null) listener.onCallDisconnected(device);
    }

    public void onConnectTimeout(final LannomexBleDeviceItem device) {
        if (listener != null) {
            listener.onConnectTimeout(device);
        }
    }

    /**
     * Frame 0 is this method and frame 1 is its caller. Inside the anonymous callbacks this gives
     * the override's name, for example onConnectionStateChange, which is used as an error prefix.
     */
    private String getMethodName() {
        StackTraceElement ste = new Throwable().getStackTrace()[1];
        return ste.getMethodName();
    }

    /**
     * Maps the device error codes 0x01 through 0x0C to message text. A code not in the map gives
     * null, which String.format prints as "null".
     */
    HashMap<Byte, String> errorMap = new HashMap<Byte, String>() {{
        put((byte) 0x01, "口令无效");
        put((byte) 0x02, "用户已存在");
        put((byte) 0x03, "无该用户");
        put((byte) 0x04, "用户已满");
        put((byte) 0x05, "时间无效");
        put((byte) 0x06, "锁号无效");
        put((byte) 0x07, "标识无效");
        put((byte) 0x08, "公寓号无效");
        put((byte) 0x09, "参数无效");
        put((byte) 0x0A, "卡片已满");
        put((byte) 0x0B, "指纹已满");
        put((byte) 0x0C, "未授权");
    }};

    /**
     * Tells the first successful heartbeat reply, which announces the connection, apart from later
     * ones, which report a heartbeat result. connect() resets it.
     */
    private boolean firstOk = false;
    // Implements callback methods for GATT events that the app cares about. For example,
    // connection change and services discovered.
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        // A connect starts service discovery. A disconnect while still connecting closes the GATT
        // and connects again, up to three times; after that, or when not connecting, it closes and
        // reports. Trace: disconnects at counts 0, 1 and 2 reconnect and raise the count to 3. The
        // fourth disconnect then reports both onCallDisconnected and onConnectTimeout.
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            try {
                Log.w(TAG, String.format("lannomex onConnectionStateChange status:%d,newState:%d", status, newState));

                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    mConnectionState = BluetoothProfile.STATE_CONNECTED;
                    Log.w(TAG, "lannomex Connected to GATT server.");
                    // discoverServices only queues the request; its boolean result is logged and
                    // not checked. Completion arrives in onServicesDiscovered.
                    Log.w(TAG, "Attempting to start service discovery:" + mBluetoothGatt.discoverServices());
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    Log.w(TAG, String.format("lannomex isConnecting=%s:connectcount=%d", isConnecting, connectcount));
                    // Cancels any armed ROM reply timeout, so it cannot fire and write over a link
                    // that is going away.
                    handlerSend.removeCallbacks(runnableSend);
                    if (isConnecting && connectcount < 3) {
                        Log.w(TAG, String.format("Reconnect device:%d", connectcount));
                        connectcount++;
                        // The GATT is closed and the address cleared before connect(), so
                        // connect() takes the new-GATT path instead of calling connect() on the
                        // closed object.
                        disconnect();
                        mBluetoothGatt.close();
                        mBluetoothDeviceAddress = "";
                        connect(deviceItem.mac.trim());
                    } else {
                        mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
                        mBluetoothGatt.close();
                        mBluetoothDeviceAddress = "";
                        isUseing = false;
                        isConnect = false;
                        onCallDisconnected(deviceItem);
                        // A count of 3 means the retry budget was spent, whether by reconnects or
                        // by descriptor retries, and the caller is also told of a timeout.
                        if (connectcount >= 3) {
                            onConnectTimeout(deviceItem);

                        }
                        Log.w(TAG, "Disconnected from GATT server.");
                    }
                }

            } catch (Exception ex) {
                BleError err = new BleError(ErrorConst.ERROR_TYPE_NOKNOW, ErrorConst.ERROR_TYPE_NOKNOW, String.format("%s:%s", getMethodName(), ex.getMessage().trim()));
                onCallError(blequeue.getQueuename().trim(), err);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // On any status other than success nothing else happens: notifications stay off and no
            // error is reported.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Short pause before the descriptor write that enableTXNotification starts.
                SystemClock.sleep(DELAY);
                Log.w(TAG, "lannomex onServicesDiscovered received: " + status);
                enableTXNotification();
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {

        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            final byte[] txValue = characteristic.getValue();
            Log.w(TAG, "lannomex iotble read RXchar encpty:" + SecurityEncode.byteToString(txValue));
            try {
                // During an update, frames starting with 0x99 are handled on their own thread.
                // Otherwise this binder callback would be held up while the handler writes the
                // next section with its sleeps. All other notifications are fragments that the
                // decoder joins into whole packets.
                if (romUpdateing && txValue[0] == (byte) 0x99) {

                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            RecevoDataRomUpdate(txValue);
                        }
                    });
                    thread.start();
                } else {
                    //包成完整包
                    bleMessageDecoder.writeBleData(txValue);
                }
            } catch (Exception e) {
                Log.w(TAG, "lannomex onCharacteristicChanged error:" + e.getMessage());
                BleError err = new BleError(ErrorConst.ERROR_TYPE_NOKNOW, ErrorConst.ERROR_TYPE_NOKNOW, String.format("%s:%s", getMethodName(), e.getMessage().trim()));
                onCallError(blequeue.getQueuename().trim(), err);
            }
        }


        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            Log.w(TAG, "RSSI=" + String.valueOf(rssi));
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            Log.w(TAG, "lannomex onDescriptorRead call");
        }

        // A successful CCCD write completes the connection. The first reply to the heartbeat sent
        // here is what calls onCallConnected. A failed write retries enableTXNotification while
        // connectcount is below 3; beyond that, nothing is reported.
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, int status) {
            Log.w(TAG, "lannomex onDescriptorWrite call " + descriptor.getUuid() + "status:" + status);
            try {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    // Clearing isConnecting first means a later disconnect is reported instead of
                    // being treated as a failed connect attempt.
                    isConnecting = false;
                    isConnect = true;
                    // This sleeps for 500 ms on the callback thread before the heartbeat thread
                    // starts.
                    SystemClock.sleep(500);
                    Thread threadSend = new Thread(new Runnable() {
                        public void run() {
                            BleIotProtocol pptemp = BleIotSendCommand.Heartbeat();
                            byte[] temp = pptemp.OutputData();
                            writeRXCharacteristic(temp, DELAY);
                        }
                    });
                    threadSend.start();
                } else {
                    if (connectcount < 3) {
                        Log.v(TAG, "descriptor error:" + connectcount + "--" + deviceItem.mac);
                        connectcount++;
                        enableTXNotification();

                    }
                }
            } catch (Exception ex) {
                BleError err = new BleError(ErrorConst.ERROR_TYPE_NOKNOW, ErrorConst.ERROR_TYPE_NOKNOW, String.format("%s:%s", getMethodName(), ex.getMessage().trim()));
                onCallError(blequeue.getQueuename().trim(), err);
            }
        }
    };

    /**
     * Created on the constructing thread's Looper; it runs runnableSend one second after each
     * section-verify frame unless the next send removes it first.
     */
    private Handler handlerSend = new Handler();
    /**
     * Fires one second after the last section-verify frame if no acknowledgement has led to a new
     * send. It resends that frame, and SendDataRom raises repCount and re-arms the timer. Trace:
     * SendSection sets repCount to 0 and its send makes it 1; three timeouts resend and bring it
     * to 4; the next timeout sees 4 > 3, reports an error and disconnects.
     */
    private Runnable runnableSend = new Runnable() {
        @Override
        public void run() {
            try {
                if (isReceive) {
                    if (repCount > 3) {
                        BleError err = new BleError(ErrorConst.ERROR_TYPE_NOKNOW, ErrorConst.ERROR_TYPE_NOKNOW, String.format("设备回应数据超时:%s", getMethodName(), repCount));
                        onCallError(blequeue.getQueuename().trim(), err);
                        disconnect();

                        repCount = 0;
                        return;
                    }
                    // After the final section has been sent, a late timeout does nothing.
                    if (sendfinish) {
                        return;
                    }
                    Log.w(TAG, "lannomex send data timeout ");
                    BlePrompt prompt = new BlePrompt(PromptConst.PROMPT_BLE_TEXT, PromptConst.PROMPT_BLE_TEXT, "设备回应数据超时");
                    onCallPrompt("", prompt);
                    // Only the verify frame is resent, not the section's data blocks; the device
                    // answers with an ack or a nack for the section.
                    SendDataRom(lastSendFrame, RomUpdateProtocol.LANNOMEX_COMMAND_ROM_VERIFYDATA_RETURN, RomUpdateProtocol.LANNOMEX_PARM_ROM_SECTORVERIFY);

                }
            } catch (Exception ex) {
                BleError err = new BleError(ErrorConst.ERROR_TYPE_NOKNOW, ErrorConst.ERROR_TYPE_NOKNOW, String.format("%s:%s", getMethodName(), ex.getMessage().trim()));
                onCallError(blequeue.getQueuename().trim(), err);
            }
        }
    };

    /**
     * Dispatches on the frame's command byte. For most commands param[0] is a status, or a subtype
     * followed by a status and an error code. Any exception, such as a param array shorter than an
     * index read here, is reported through onCallError. It always returns true.
     */
    public boolean ParseIotPackage(DeviceFrame data) {
        try {
            byte[] paraTemp = data.getParam();

            switch (data.getCommand()) {
                // Heartbeat reply: param[0] == 0 means success and param[1] is the device value
                // kept in deviceVol. Only the first success reads the encryption flag from
                // param[7] and announces the connection.
                case 0x09:
                    if (paraTemp[0] == 0 && !firstOk) {
                        firstOk = true;
                        deviceVol = paraTemp[1];
                        if (paraTemp[7] > 0) {
                            isEncrypt = true;

                        } else {
                            isEncrypt = false;
                        }
                        onCallConnected(deviceItem);
                    } else if (paraTemp[0] == 0) {
                        deviceVol = paraTemp[1];
                        onCallCompleted("BleSendHeartbeat", String.valueOf(deviceVol));
                    }

                    break;
                // Check-in reply: param[0] == 1 is success; otherwise param[1] is the error code,
                // looked up in errorMap.
                case DeviceFrame.NBIOT_CHECKIN_RETURN:
                    //add user
                    if (paraTemp[0] == 1) {
                        onCallCompleted(execCommand, "");
                    } else {
                        BleError err = new BleError(ErrorConst.ERROR_TYPE_DEIVCE, paraTemp[1], String.format("add user error:%s", errorMap.get(paraTemp[1])));
                        onCallError(execCommand, err);
                    }
                    break;
                // Check-out reply, using the same success and error-code layout as check-in.
                case DeviceFrame.NBIOT_CHECKOUT_RETURN:
                    //delete user
                    if (paraTemp[0] == 1) {
                        onCallCompleted(execCommand, "");
                    } else {
                        BleError err = new BleError(ErrorConst.ERROR_TYPE_DEIVCE, paraTemp[1], String.format("delete user error:%s", errorMap.get(paraTemp[1])));
                        onCallError(execCommand, err);
                    }
                    break;
                // Search reply: param[0] is 0 for failure or a subtype. The checks below are
                // separate ifs that each test param[0], so at most one of them matches a given
                // subtype.
                case DeviceFrame.NBIOT_SEARCH_RETURN:
                    //search data
                    if (paraTemp[0] == 0) {
                        BleError err = new BleError(ErrorConst.ERROR_TYPE_DEIVCE, paraTemp[1], String.format("search data error:%s", errorMap.get(paraTemp[1])));
                        onCallError(execCommand, err);
                    }
                    // The bytes after the subtype are decoded as a String in the platform's
                    // default charset. At least three param bytes are required.
                    if (paraTemp[0] == DeviceFrame.NBIOT_MODELINFO) {
                        if (paraTemp.length <= 2) {
                            BleError err = new BleError(ErrorConst.ERROR_TYPE_DEIVCE, paraTemp[1], String.format("get modelinfo error:%s", "para lenght 2"));
                            onCallError(execCommand, err);
                        } else {
                            byte[] modelbyte = new byte[paraTemp.length - 1];
                            System.arraycopy(paraTemp, 1, modelbyte, 0, paraTemp.length - 1);
                            String model = new String(modelbyte);
                            onCallCompleted(execCommand, model);
                        }
                    }
                    if (paraTemp[0] == DeviceFrame.NBIOT_ROMVER) {
                        if (paraTemp.length <= 2) {
                            BleError err = new BleError(ErrorConst.ERROR_TYPE_DEIVCE, paraTemp[1], String.format("get modelinfo error:%s", "para lenght 2"));
                            onCallError(execCommand, err);
                        } else {
                            byte[] modelbyte = new byte[paraTemp.length - 1];
                            System.arraycopy(paraTemp, 1, modelbyte, 0, paraTemp.length - 1);
                            String nbver = new String(modelbyte);
                            onCallCompleted(execCommand, nbver);
                        }
                    }
                    // Suites info: 16 entries. Entry i takes a 2-byte lock key from bytes 1+2i and
                    // 2+2i and a 4-byte stop time from bytes 33+4i to 36+4i, so entry 3 reads
                    // bytes 7-8 and 45-48. The full table spans 97 bytes.
                    if (paraTemp[0] == 0x16) {
                        if (paraTemp.length <= 16) {
                            BleError err = new BleError(ErrorConst.ERROR_TYPE_DEIVCE, paraTemp[1], String.format("get suites info error:%s", "para lenght 16"));
                            onCallError(execCommand, err);
                        } else {
                            byte[] temparray = new byte[64];
                            System.arraycopy(paraTemp, 33, temparray, 0, 64);
                            SuitesData[] suitesdata = new SuitesData[16];
                            for (int ii = 0; ii < 16; ii++) {
                                byte[] lockkeyarray = new byte[4];
                                // The two key bytes go into the last two slots of a zeroed 4-byte
                                // array before byteArrayToInt, so the first two bytes are always
                                // zero.
                                System.arraycopy(paraTemp, ii * 2 + 1, lockkeyarray, 2, 2);
                                int lockkey = BitConverter.byteArrayToInt(lockkeyarray);
                                byte[] buftime = new byte[4];
                                System.arraycopy(paraTemp, ii * 4 + 33, buftime, 0, 4);
                                Date stoptime = SecurityEncode.BytearrayToDate(buftime);
                                SuitesData suite = new SuitesData();
                                suite.lockkey = lockkey;
                                suite.stoptime = stoptime;
                                suitesdata[ii] = suite;
                            }
                            // Dates are written as "yyyy-MM-dd HH:mm:ss" text in the JSON array
                            // sent to the listener.
                            GsonBuilder gsonb = new GsonBuilder();
                            gsonb.setDateFormat("yyyy-MM-dd HH:mm:ss");
                            Gson gson = gsonb.create();
                            String bledata = gson.toJson(suitesdata);
                            onCallCompleted(execCommand, bledata);
                        }

                    }

                    // open log record
                    if (paraTemp[0] == DeviceFrame.NBIOT_DOORLOG || paraTemp[0] == DeviceFrame.NBIOT_ELELOG) {

                        byte[] temp = new byte[data.getParamlen() - 1];
                        System.arraycopy(data.getParam(), 1, temp, 0, temp.length);

                        DataOpenLog dol = new DataOpenLog();
                        byte[] buf1 = new byte[4];
                        System.arraycopy(temp, 0, buf1, 0, buf1.length);
                        int value = BitConverter.palm_swap(BitConverter.byteArrayToInt(buf1));
                        dol.setLogid(value);
                        byte opentypecode = temp[4];
                        dol.setOpentypecode(opentypecode);
                        byte[] itemchar;
                        byte[] buftime = new byte[4];
                        System.arraycopy(temp, 5, buftime, 0, 4);
                        Date logtime = CommonCall.byteToLannomexDate(buftime);
                        dol.setLogtime(logtime);
                        // The byte is sign-extended before the shift. 0x21 gives 2, but a type of
                        // 0x80 or above gives a large int and falls to the default case with an
                        // empty name.
                        switch (opentypecode >>> 4) {
                            case 0x01:
                                // Type 1 holds an 11-byte name decoded as GB2312.
                                itemchar = new byte[11];
                                System.arraycopy(temp, 9, itemchar, 0, 11);
                                String name = new String(itemchar, "GB2312");
                                dol.setName(name);
                                break;
                            case 0x02:
                                // Type 2 holds a 4-byte card number that is byte-swapped like the
                                // log id, plus a card type at byte 17.
                                itemchar = new byte[4];
                                System.arraycopy(temp, 9, itemchar, 0, 4);
                                value = BitConverter.palm_swap(BitConverter.byteArrayToInt(itemchar));
                                dol.setName(String.valueOf(value));
                                dol.setCardtype(temp[17]);
                                break;
                            case 0x03:
                                // Type 3 holds a 4-byte number converted without palm_swap.
                                itemchar = new byte[4];
                                System.arraycopy(temp, 9, itemchar, 0, 4);
                                dol.setName(String.valueOf(BitConverter.byteArrayToInt(itemchar)));
                                break;
                            default:
                                dol.setName("");
                                break;
                        }
                        GsonBuilder gsonb = new GsonBuilder();
                        gsonb.setDateFormat("yyyy-MM-dd HH:mm:ss");
                        Gson gson = gsonb.create();
                        String bledata = gson.toJson(dol, DataOpenLog.class);
                        onCallCompleted(execCommand, bledata);
                    }


                    break;
                // Settings reply: param[0] is a subtype, param[1] == 1 means success and param[2]
                // is the error code. The param[0] == 0 failure is reported under the queue name,
                // not under execCommand.
                case DeviceFrame.NBIOT_EDIT_RETURN:
                    //写蓝牙信息 response 0x00 is complete else fail
                    if (paraTemp[0] == 0) {
                        BleError err = new BleError(ErrorConst.ERROR_TYPE_DEIVCE, paraTemp[2], String.format("setting error:%s", errorMap.get(paraTemp[2])));
                        onCallError(blequeue.getQueuename().trim(), err);
                    }
                    ///setting bfl
                    if (paraTemp[0]==0x02) {
                        if (paraTemp[1] == 1) {
                            String Bflinfo="";
                            for (int ii = 0; ii < 5; ii++) {
                                byte[] buf = new byte[6];
                                System.arraycopy(paraTemp, ii * 6 + 2, buf, 0, 6);
                                byte[] b = new byte[6];
                                for (int i = 0; i < 6; i++) {
                                    b[i] = buf[5 - i];
                                }
                                String curbfl = new String(b);
                                if (ii == 0)
                                    Bflinfo = curbfl;
                                else
                                    Bflinfo += String.format(",%s", curbfl);
                            }
                            onCallCompleted("BleWriteBFL", Bflinfo);
                        } else {
                            BleError err = new BleError(ErrorConst.ERROR_TYPE_DEIVCE, paraTemp[2], String.format("setting error:%s", errorMap.get(paraTemp[2])));
                            onCallError(execCommand, err);
                        }
                        isInit = false;
                    }

                    //写入 wifi
                    if (paraTemp[0] == DeviceFrame.NBIOT_DATA_WIFIINFO) {
                        if (paraTemp[1] == 1) {
                            onCallCompleted("BleWriteWifiinfo", "");
                        } else {
                            BleError err = new BleError(ErrorConst.ERROR_TYPE_DEIVCE, paraTemp[2], String.format("setting error:%s", errorMap.get(paraTemp[2])));
                            onCallError(execCommand, err);
                        }
                    }

                    //写入 nb 域名和 UDP
                    if (paraTemp[0] == DeviceFrame.NBIOT_IOT_IPPORT) {
                        if (paraTemp[1] == 1) {
                            onCallCompleted("BleWriteIpPortDomain", "");
                        } else {
                            BleError err = new BleError(ErrorConst.ERROR_TYPE_DEIVCE, paraTemp[2], String.format("setting error:%s", errorMap.get(paraTemp[2])));
                            onCallError(execCommand, err);
                        }
                    }

                    // 03 lock tag
                    if (paraTemp[0] == DeviceFrame.NBIOT_DATA_LOCKTAG) {
                        if (paraTemp[1] == 1) {
                            onCallCompleted("BleWriteIottag", "");
                        } else {
                            BleError err = new BleError(ErrorConst.ERROR_TYPE_DEIVCE, paraTemp[2], String.format("setting error:%s", errorMap.get(paraTemp[2])));
                            onCallError(execCommand, err);
                        }
                    }

                    // broadcast
                    if (paraTemp[0] == DeviceFrame.NBIOT_BLE_BROADCAS_TYPE) {
                        if (paraTemp[1] == 1) {
                            onCallCompleted("BleWriteBroadcast", "");
                        } else {
                            BleError err = new BleError(ErrorConst.ERROR_TYPE_DEIVCE, paraTemp[2], String.format("setting error:%s", errorMap.get(paraTemp[2])));
                            onCallError(execCommand, err);
                        }
                    }

                    if (paraTemp[0]==DeviceFrame.NBIOT_SUITES_LOCKKEY) {
                        if (paraTemp[1] == 1) {
                            onCallCompleted("BleWriteSuitesLockkeys", "");
                        } else {
                            BleError err = new BleError(ErrorConst.ERROR_TYPE_DEIVCE, paraTemp[2], String.format("setting error:%s", errorMap.get(paraTemp[2])));
                            onCallError(execCommand, err);
                        }

                    }
                    break;
                case DeviceFrame.NBIOT_OPENDOOR_RETURN:
                    //open door
                    if (paraTemp[0] == 1) {
                        onCallCompleted(execCommand, "");
                    } else {
                        BleError err = new BleError(ErrorConst.ERROR_TYPE_DEIVCE, paraTemp[1], String.format("opendoor error:%s", errorMap.get(paraTemp[1])));
                        onCallError(execCommand, err);
                    }
                    break;
                // ROM start reply. Acceptance (param[0] APPSIZE, param[1] 0x01) sets romUpdateing
                // before the size frame goes out, so the 0x99 answer is routed to
                // RecevoDataRomUpdate. The size frame is written on this thread, and the section
                // counters are reset.
                case RomUpdateProtocol.LANNOMEX_COMMAND_ROM_MCU_RETURN:
                    // rom update start
                    paraTemp = data.getParam();
                    if (paraTemp[0] == RomUpdateProtocol.LANNOMEX_PARM_ROM_APPSIZE) {
                        if (paraTemp[1] == 0x01) {
                            //start from 0
                            romUpdateing = true;
                            GlobalBle.Log(GlobalBle.LogEnum.logw, TAG, "lannomex sendfilebyte size=" + sendfilebyte.length);
                            byte[] temp = RomProtocolOperate.SendCommandRomUpdateStart(sendfilebyte.length);
                            SendData(temp, RomUpdateProtocol.LANNOMEX_COMMAND_ROM_MCU_RETURN, RomUpdateProtocol.LANNOMEX_PARM_ROM_APPSIZE);
                            sendfinish = false;
                            fileposition = 0;
                        } else {

                            // On refusal, param[2] carries the device's reason code.
                            BleError err = new BleError(ErrorConst.ERROR_TYPE_DEIVCE, ErrorConst.ERROR_LOCK_OETHER, String.format("update error:%d", paraTemp[2]));
                            onCallError(blequeue.getQueuename().trim(), err);
                        }
                    }
                    break;
            }

        } catch (Exception ex) {
            BleError err = new BleError(ErrorConst.ERROR_TYPE_NOKNOW, ErrorConst.ERROR_TYPE_NOKNOW, String.format("%s:%s", getMethodName(), ex.getMessage().trim()));
            onCallError(blequeue.getQueuename().trim(), err);
        }
        return true;
    }

    /**
     * Builds the 16-byte key documented below and decrypts dataList after zero-padding it. The
     * plaintext keeps the padded length; the caller passes the original length to BuildData, so
     * the padding is ignored there.
     */
    public byte[] BleDecrypt(byte[] dataList, byte[] apartKey, byte[] itemData, byte[] randNumb) {
        // key: 4 bytes apart key, 6 bytes iot id, 2 bytes random, 4 bytes 0x5A padding
        byte[] secondkey = new byte[16];
        byte[] temp = new byte[]{0x5A, 0x5A, 0x5A, 0x5A};
        // apartKey needs at least 4 bytes, itemData at least 6 and randNumb at least 2, or
        // arraycopy throws.
        System.arraycopy(apartKey, 0, secondkey, 0, 4);
        System.arraycopy(itemData, 0, secondkey, 4, 6);
        System.arraycopy(randNumb, 0, secondkey, 10, 2);
        System.arraycopy(temp, 0, secondkey, 12, 4);
        // pad to a multiple of 8 bytes
        int len = dataList.length % 8 == 0 ? dataList.length / 8 * 8 : (dataList.length / 8 + 1) * 8;
        // For example, 13 bytes: 13 / 8 = 1, so len = (1 + 1) * 8 = 16, and the last three bytes
        // stay zero. 16 bytes stay 16.
        byte[] bytes = new byte[len];
        System.arraycopy(dataList, 0, bytes, 0, dataList.length);

        Log.w(TAG, "lannomex iotble read Decrypt src=" + SecurityEncode.byteToString(bytes));
        byte[] srcText = BleDecryptData(bytes, secondkey);
        Log.w(TAG, "lannomex iotble read Decrypt value=" + SecurityEncode.byteToString(srcText));
        return srcText;
    }

    /**
     * Installs a decoder callback that handles each rebuilt packet, then starts a fresh connection
     * with the retry counter reset. It returns false if setup throws or connect() fails; true only
     * means the connect request was issued.
     */
    public boolean BleConnect(LannomexBleDeviceItem deviceItem) {
        try {
            this.deviceItem = deviceItem;
            bleMessageDecoder = new BleMessageDecoder();
            bleMessageDecoder.setBleDecoderCallback(new BleDecoderCallback() {
                @Override
                public void onDecoderActive(BleIotProtocol value) {
                    // In socket mode the raw packet is sent to the listener Base64-encoded under
                    // "BleSocketReceive" and is not parsed.
                    if(socketConnect){
                        String temp = Base64.encodeToString(value.receiveBytes,Base64.DEFAULT);
                        onCallPrompt("BleSocketReceive",new BlePrompt(0,0,temp));
                    }else {

                        // Bytes 2..5 of the iot id become the new iottag for later commands.
                        byte[] iotid = value.getIotId();
                        byte[] itag = new byte[4];
                        System.arraycopy(iotid, 2, itag, 0, 4);
                        iottag = String.valueOf(SecurityEncode.byteToInt2(itag));
                        // A zero iot id prefix marks a device that is not initialized; unless
                        // isInit is set, the session ends here.
                        if (iotid[0] == 0 && iotid[1] == 0 && !isInit) {
                            BleDisconnect();
                            BleError err = new BleError(ErrorConst.ERROR_TYPE_DEIVCE, ErrorConst.ERROR_DEVICE_NOINIT, "device not init");
                            onCallError(blequeue.getQueuename().trim(), err);

                        } else {
                            DeviceFrame curframe = new DeviceFrame();
                            byte[] temp = value.getContent();
                            // The heartbeat reply, with the frame head, command 0x09 and byte 3
                            // zero, is always parsed as plain text, because isEncrypt is only
                            // known after this reply.
                            if (temp[0] == ConstantValue.DEVICEHEAD_DATA && temp[1] == 0x09 && temp[3] == 0x00) {
                                curframe.BuildData(temp, 0, temp.length);
                            } else {
                                if (!isEncrypt) {
                                    curframe.BuildData(temp, 0, temp.length);
                                } else {
                                    // An all-zero random field means the device sent this frame
                                    // unencrypted, even though encryption is on.
                                    if (value.getRandom()[0] == 0 && value.getRandom()[1] == 0) {
                                        curframe.BuildData(temp, 0, temp.length);
                                    } else {
                                        byte[] temp2 = BleDecrypt(temp, value.getApartKey(), iotid, value.getRandom());
                                        Log.w(TAG, "lannomex iotble read Decrypt value=" + SecurityEncode.byteToString(temp2));
                                        curframe.BuildData(temp2, 0, temp.length);
                                    }
                                }
                            }

                            ParseIotPackage(curframe);
                        }
                    }
                }
            });
        } catch (Exception ex) {
            BleError err = new BleError(ErrorConst.ERROR_TYPE_NOKNOW, ErrorConst.ERROR_TYPE_NOKNOW,
                    String.format("%s(%s):%s", getMethodName(), blequeue.getQueuename(), ex.getMessage().trim()));
            return false;
        }
        try {
            // Each BleConnect gets a fresh budget of three reconnects.
            connectcount = 0;
            return connect(deviceItem.mac.trim());
        } catch (Exception ex) {
            return false;
        }
    }


    /**
     * Reuses the existing GATT if the address matches and one exists. Otherwise it creates a new
     * one with autoConnect false and enters the connecting state. isConnecting is set only on the
     * new-GATT path. It returns whether the request was issued, not whether the link is up.
     */
    private boolean connect(final String address) {
        if (mBluetoothAdapter == null || address == null) {
            Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }
        // Reset so the next successful heartbeat reply announces the connection again.
        firstOk = false;
        // Previously connected device.  Try to reconnect.
        if (mBluetoothDeviceAddress != null && address.equals(mBluetoothDeviceAddress)
                && mBluetoothGatt != null) {
            Log.d(TAG, "Trying to use an existing mBluetoothGatt for connection.");
            if (mBluetoothGatt.connect()) {
                mConnectionState = BluetoothProfile.STATE_CONNECTING;
                return true;
            } else {
                return false;
            }
        }

        // getRemoteDevice throws IllegalArgumentException for a malformed address; BleConnect
        // catches it and returns false.
        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            Log.w(TAG, "Device not found.  Unable to connect.");
            return false;
        }
        // We want to directly connect to the device, so we are setting the autoConnect
        // parameter to false.
        isConnecting = true;
        mBluetoothGatt = device.connectGatt(context, false, mGattCallback);
        Log.d(TAG, "Trying to create a new connection.");
        mBluetoothDeviceAddress = address;
        mConnectionState = BluetoothProfile.STATE_CONNECTING;

        return true;
    }

    public boolean isConnect() {
        return isConnect;
    }

    /**
     * Asks for a disconnect and clears the flags. Because isConnecting is false, the resulting
     * state callback reports a disconnect instead of reconnecting. It always returns 0.
     */
    public int BleDisconnect() {
        try {
            disconnect();
            mBluetoothDeviceAddress = "";
            isConnecting = false;
            isConnect = false;
        } catch (Exception ex) {
            BleError err = new BleError(ErrorConst.ERROR_TYPE_NOKNOW, ErrorConst.ERROR_TYPE_NOKNOW, String.format("%s:%s", getMethodName(), ex.getMessage().trim()));
            onCallError(blequeue.getQueuename().trim(), err);
        }
        return 0;
    }



    /**
     * Only asks the stack to disconnect; the GATT is closed later, in the disconnect branch of
     * onConnectionStateChange.
     */
    private void disconnect() {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        mBluetoothGatt.disconnect();
    }

    /**
     * Does something only on API 21 or later with mtu above 20, and returns false otherwise.
     * writeRXCharacteristic still splits writes at 20 bytes whatever MTU is granted.
     */
    public boolean setMTU(int mtu) {
        Log.d("BLE", "setMTU " + mtu);
        boolean ret = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && mtu > 20) {
            ret = mBluetoothGatt.requestMtu(mtu);
            Log.d("BLE", "requestMTU " + mtu + " ret=" + ret);
        }
        return ret;
    }


    /**
     * Finds the service and the TX characteristic, turns on local notification and writes the
     * CCCD. Success or failure arrives in onDescriptorWrite. A missing CCCD descriptor throws and
     * is reported through onCallError.
     */
    private void enableTXNotification() {
        try {
            if (mBluetoothGatt == null) {

                BleError err = new BleError(ErrorConst.ERROR_TYPE_DEIVCE, ErrorConst.ERROR_DEVICE_GATT_NULL, "enableTXNotification:mBluetoothGatt null");
                onCallError(blequeue.getQueuename().trim(), err);

                return;
            }
            RxService = mBluetoothGatt.getService(GlobalBle.RX_SERVICE_UUID);
            if (RxService == null) {
                BleError err1 = new BleError(ErrorConst.ERROR_TYPE_DEIVCE, ErrorConst.ERROR_DEVICE_RXSERVICE_NULL, "enableTXNotification:Rx service not found");
                onCallError(blequeue.getQueuename().trim(), err1);
                return;
            }
            TxChar = RxService.getCharacteristic(GlobalBle.TX_CHAR_UUID);
            if (TxChar == null) {
                BleError err2 = new BleError(1000, 1001, "enableTXNotification:Rx charateristic not found!");
                onCallError(blequeue.getQueuename().trim(), err2);
                return;
            }
            mBluetoothGatt.setCharacteristicNotification(TxChar, true);
            BluetoothGattDescriptor descriptorT = TxChar.getDescriptor(GlobalBle.CCCD);
            descriptorT.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            mBluetoothGatt.writeDescriptor(descriptorT);

        } catch (Exception ex) {
            BleError err = new BleError(ErrorConst.ERROR_TYPE_NOKNOW, ErrorConst.ERROR_TYPE_NOKNOW, String.format("%s:%s", getMethodName(), ex.getMessage().trim()));
            onCallError(blequeue.getQueuename().trim(), err);
        }
    }


    /**
     * Blocks the calling thread while it writes and sleeps, which is why commands call it from
     * worker threads. For example, 45 bytes give count = 2: two 20-byte writes with a 10 ms sleep
     * after each, then one 5-byte write, then a sleep of delay ms.
     */
    private void writeRXCharacteristic(byte[] value, int delay) {
        try {
            if (RxService == null) {

                BleError err1 = new BleError(ErrorConst.ERROR_TYPE_DEIVCE, ErrorConst.ERROR_DEVICE_RXSERVICE_NULL, "writeRXCharacteristic:Rx service not found");
                onCallError(blequeue.getQueuename().trim(), err1);

                return;
            }
            BluetoothGattCharacteristic RxChar = RxService.getCharacteristic(GlobalBle.RX_CHAR_UUID);
            if (RxChar == null) {

                BleError err2 = new BleError(1000, 1001, "writeRXCharacteristic:Rx charateristic not found!");
                onCallError(blequeue.getQueuename().trim(), err2);

                return;
            }
            // split into 20-byte writes; a write the platform refuses while the previous one is
            // still outstanding is tried again, for up to DELAY ms
            final int maxsend = 20;
            // The same 20-byte buffer is reused and refilled for every full chunk.
            byte[] byteSend = new byte[maxsend];
            int count = value.length / maxsend;
            for (int i = 0; i < count; i++) {
                System.arraycopy(value, i * maxsend, byteSend, 0, maxsend);
                RxChar.setValue(byteSend);
                GlobalBle.writeCharacteristic(mBluetoothGatt, RxChar, DELAY);
                SystemClock.sleep(10);
            }
            // When the length is an exact multiple of 20 this array is empty and no tail write
            // happens.
            byte[] byteSend2 = new byte[value.length - count * maxsend];
            if (value.length > count * maxsend) {
                System.arraycopy(value, count * maxsend, byteSend2, 0, value.length - count * maxsend);
                RxChar.setValue(byteSend2);
                GlobalBle.writeCharacteristic(mBluetoothGatt, RxChar, DELAY);
            }
            GlobalBle.Log(GlobalBle.LogEnum.logw, TAG, "lannomex iotble write TXchar=" + SecurityEncode.byteToString(value));
            try {
                Thread.sleep(delay);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        } catch (Exception ex) {
            BleError err = new BleError(ErrorConst.ERROR_TYPE_NOKNOW, ErrorConst.ERROR_TYPE_NOKNOW, String.format("%s:%s", getMethodName(), ex.getMessage().trim()));
            onCallError(blequeue.getQueuename().trim(), err);
        }
    }

    /**
     * Each call starts its own thread, so the caller never blocks, but two commands issued close
     * together may interleave their 20-byte chunks.
     */
    public void SendData(final BleIotProtocol pptemp) {
        try {
            Thread threadSend = new Thread(new Runnable() {
                public void run() {
                    byte[] temp = pptemp.OutputData();
                    writeRXCharacteristic(temp, DELAY);
                }
            });
            threadSend.start();
        } catch (Exception ex) {
            BleError err = new BleError(ErrorConst.ERROR_TYPE_NOKNOW, ErrorConst.ERROR_TYPE_NOKNOW, String.format("%s:%s", getMethodName(), ex.getMessage().trim()));
            onCallError(blequeue.getQueuename().trim(), err);
        }
    }


    /**
     * Writes synchronously on the caller's thread with no trailing sleep; commandkey and datatype
     * do not affect the write.
     */
    public void SendData(byte[] sendData, byte commandkey, byte datatype) {
        try {
            isReceive = true;
            writeRXCharacteristic(sendData, 0);
        } catch (Exception ex) {
            BleError err = new BleError(ErrorConst.ERROR_TYPE_NOKNOW, ErrorConst.ERROR_TYPE_NOKNOW, String.format("%s:%s", getMethodName(), ex.getMessage().trim()));
            onCallError(blequeue.getQueuename().trim(), err);
        }
    }

    /**
     * Removes any pending timeout, writes the frame, counts the attempt and arms a new one-second
     * timeout, except while the queue is named "BleStartUpdateRom".
     */
    private void SendDataRom(byte[] sendData, byte commandkey, byte datatype) {
        try {
            isReceive = true;
            handlerSend.removeCallbacks(runnableSend);
            writeRXCharacteristic(sendData, 0);
            repCount++;
            if (!blequeue.getQueuename().equals("BleStartUpdateRom"))
                handlerSend.postDelayed(runnableSend, 1000);
        } catch (Exception ex) {
            BleError err = new BleError(ErrorConst.ERROR_TYPE_NOKNOW, ErrorConst.ERROR_TYPE_NOKNOW, String.format("%s:%s", getMethodName(), ex.getMessage().trim()));
            onCallError(blequeue.getQueuename().trim(), err);
        }
    }

    /**
     * Every command method follows this pattern: record the name for the reply, build with the
     * auth fields and iottag, send on a worker thread and return the bytes from a second
     * OutputData call.
     */
    public byte[] BleGetNBmodelInfo() {
        execCommand = "BleGetNBmodelInfo";
        BleIotProtocol sendpackage = BleIotSendCommand.getNbmodelData(storekey, iottag, authno, buildkey, floorkey);
        SendData(sendpackage);
        return sendpackage.OutputData();
    }

    public byte[] BleGetMcuRomVerInfo() {
        execCommand = "BleGetMcuRomVerInfo";
        BleIotProtocol sendpackage = BleIotSendCommand.getMcuRomVerData(storekey, iottag, authno, buildkey, floorkey);
        SendData(sendpackage);
        return sendpackage.OutputData();

    }

    public byte[] BleGetOpenLog(int pos) {
        execCommand = "BleGetOpenLog";
        BleIotProtocol sendpackage = BleIotSendCommand.getLockLog(storekey, iottag, authno, buildkey, floorkey, pos);
        SendData(sendpackage);
        return sendpackage.OutputData();
    }

    /**
     * isEncrypt, learned from the heartbeat reply, is passed to the builder.
     */
    public byte[] BleOpenDoor(String username) {
        execCommand = "BleOpenDoor";
        BleIotProtocol sendpackage = BleIotSendCommand.openDoorData(storekey, iottag, authno, buildkey, floorkey, username, isEncrypt);
        SendData(sendpackage);
        return sendpackage.OutputData();
    }

    public byte[] BleOpenDoor(String username, Date expiretime) {
        execCommand = "BleOpenDoor";
        BleIotProtocol sendpackage = BleIotSendCommand.openDoorData(storekey, iottag, authno, buildkey, floorkey, username, expiretime, isEncrypt);
        SendData(sendpackage);
        return sendpackage.OutputData();
    }

    public byte[] BleCheckinPwd(String username, Date checkInDate, Date checkoutTime, String lockPwd) {
        execCommand = "BleCheckinPwd";
        BleIotProtocol sendpackage = BleIotSendCommand.checkinPwd(storekey, iottag, authno, buildkey, floorkey, username, checkInDate, checkoutTime, lockPwd, (byte) 0x00);
        SendData(sendpackage);
        return sendpackage.OutputData();
    }

    public byte[] BleCheckinCard(String username, Date checkInDate, Date checkoutTime, byte[] cardno) {
        execCommand = "BleCheckinCard";
        BleIotProtocol sendpackage = BleIotSendCommand.checkinCardData(storekey, iottag, authno, buildkey, floorkey, username, checkInDate, checkoutTime, cardno);
        SendData(sendpackage);
        return sendpackage.OutputData();
    }

    public byte[] BleCheckout(String username) {
        execCommand = "BleCheckout";
        BleIotProtocol sendpackage = BleIotSendCommand.checkoutData(storekey, iottag, authno, buildkey, floorkey, username);
        SendData(sendpackage);
        return sendpackage.OutputData();
    }

    public byte[] BleWriteBFL(int delayopen, short door_col, String block_cols) {
        String[] bfls = block_cols.split("\\.");
        execCommand = "BleWriteBFL";

        byte[] bytBFL = new byte[4];
        if (bfls.length == 4) {
            for (int i = 0; i < bfls.length; i++) {
                int temp = Integer.valueOf(bfls[i]);
                bytBFL[i] = (byte) (temp & 0xff);
            }
        }

        BleIotProtocol sendpackage = BleIotSendCommand.initWriteBFL(storekey, iottag, authno, buildkey, floorkey, delayopen, door_col, bytBFL);
        SendData(sendpackage);
        return sendpackage.OutputData();
    }

    public byte[] BleWriteWifiinfo(String SSIDPWD) {
        execCommand = "BleWriteWifiinfo";
        BleIotProtocol sendpackage = BleIotSendCommand.writeWifiInfo(storekey, iottag, authno, buildkey, floorkey, SSIDPWD);
        SendData(sendpackage);
        return sendpackage.OutputData();
    }

    public byte[] BleWriteIpPortDomain(String ipdoname, short ipport) {
        execCommand = "BleWriteIpPortDomain";
        BleIotProtocol sendpackage = BleIotSendCommand.writeIpPortDomain(storekey, iottag, authno, buildkey, floorkey, ipdoname, ipport);
        SendData(sendpackage);
        return sendpackage.OutputData();
    }

    public byte[] BleWriteIottag(int newiottag) {
        execCommand = "BleWriteIottag";
        BleIotProtocol sendpackage = BleIotSendCommand.writeLockTAG(storekey, iottag, authno, buildkey, floorkey, newiottag);
        SendData(sendpackage);
        return sendpackage.OutputData();
    }

    public byte[] BleWriteSuitesLockkeys(short[] lockkeys) {
        execCommand = "BleWriteSuitesLockkeys";
        BleIotProtocol sendpackage = BleIotSendCommand.writeSuitesLockkeys(storekey, iottag, authno, buildkey, floorkey, lockkeys);
        SendData(sendpackage);
        return sendpackage.OutputData();
    }

    public byte[] BleWriteBroadcast(byte opentype, byte broadcast) {
        execCommand = "BleWriteBroadcast";
        BleIotProtocol sendpackage = BleIotSendCommand.writeBleBroadcast(storekey, iottag, authno, buildkey, floorkey, opentype, broadcast);
        SendData(sendpackage);
        return sendpackage.OutputData();
    }

    public byte[] BleGetSuitesInfo() {
        execCommand = "BleGetSuitesInfo";
        BleIotProtocol sendpackage = BleIotSendCommand.getSuitesInfo(storekey, iottag, authno, buildkey, floorkey);
        SendData(sendpackage);
        return sendpackage.OutputData();
    }

    /**
     * Unlike the command methods, this writes on the caller's thread and blocks it. The reply is
     * reported as "BleSendHeartbeat" with the deviceVol value, or as onCallConnected if it is the
     * first reply.
     */
    public void BleSendHeartbeat() {
        BleIotProtocol pptemp = BleIotSendCommand.Heartbeat();
        byte[] temp = pptemp.OutputData();
        writeRXCharacteristic(temp, DELAY);
    }

    /*
     * romupdateing function
     * */
    public byte[] BleRomupateStart(byte[] romfile) {
        // The image is stored before the start command is sent, because the device's acceptance
        // reply triggers the size frame built from its length.
        sendfilebyte = romfile;
        BleIotProtocol sendpackage = BleIotSendCommand.romUpdateStart(storekey, iottag, authno, buildkey, floorkey);
        SendData(sendpackage);
        return sendpackage.OutputData();
    }


    /**
     * lastSendFrame is the section-verify frame that the timeout resends; repCount counts sends of
     * it and is reset by each new section.
     */
    byte[] lastSendFrame = null;
    int repCount = 0;

    /**
     * 处理 romupdate response
     */
    public void RecevoDataRomUpdate(byte[] value) {

        // Handles ROM update frames, which must be exactly 20 bytes. Bytes 1 and 2 must sum to
        // zero as signed values, for example 0x05 and 0xFB give 5 + (-5). Byte 3 is the command
        // and byte 4 the parameter type. frameData copies bytes 3..18, so frameData[2] is the ack
        // flag at byte 5.
        if (value.length != 20) {
            return;
        }
        Log.w(TAG, "lannomex read RXchar romupdate=" + SecurityEncode.byteToString(value));
        if ((value[1] + value[2]) != 0) return;
        byte commandtype = value[4];
        byte command = value[3];
        RomUpdateProtocol operPro = new RomUpdateProtocol(0);
        System.arraycopy(value, 3, operPro.frameData, 0, 16);
        switch (commandtype) {

            case RomUpdateProtocol.LANNOMEX_PARM_ROM_APPSIZE:
                if (command == RomUpdateProtocol.LANNOMEX_COMMAND_ROM_MCU_RETURN && operPro.frameData[2] == 0x01) {
                    // For a 1000-byte image, blockcount = 7 full sections and remainder = 104. An
                    // empty image starts nothing.
                    if (sendfilebyte.length > 0) {
                        fileposition = 0;
                        curblock = 0;
                        filesize = sendfilebyte.length;
                        blockcount = filesize / 128; // 每个section128个字节
                        remainder = filesize % 128; // 最后一个section可能不够128个字节
                        SendSection(fileposition);
                    }
                }
                break;
            // The final checksum was accepted; the listener gets "finish" under
            // "BleRomupateStart".
            case RomUpdateProtocol.LANNOMEX_PARM_ROM_APPVERIFY: // 升级结束
                if (command == RomUpdateProtocol.LANNOMEX_COMMAND_ROM_VERIFYDATA_RETURN && operPro.frameData[2] == 0x01) {
                    Log.w(TAG, "update rom ok");
                    onCallCompleted("BleRomupateStart", "finish");
                }
                break;
            // Section acknowledgement. Success moves on to the next section or finishes; a nack
            // resends the same section.
            case RomUpdateProtocol.LANNOMEX_PARM_ROM_SECTORVERIFY:
                if (command == RomUpdateProtocol.LANNOMEX_COMMAND_ROM_VERIFYDATA_RETURN) {
                    if (operPro.frameData[2] == 0x01) {

                        if (sendfinish) {
                            // Sum of all image bytes as unsigned values, sent for the final check.
                            int filesum = 0;
                            for (int i = 0; i < filesize; i++) {
                                filesum += sendfilebyte[i] & 0xff;
                            }
                            byte[] temp = RomProtocolOperate.SendCommandRomFileVerify(filesum);
                            SendData(temp, RomUpdateProtocol.LANNOMEX_COMMAND_ROM_VERIFYDATA_RETURN, RomUpdateProtocol.LANNOMEX_PARM_ROM_APPVERIFY);
                        } else {
                            // If full sections remain after this one, it moves 128 bytes ahead and
                            // reports the new offset as progress. With 1000 bytes, the ack at
                            // offset 768 has curblock 6, and 7 < 7 is false, so the else branch
                            // sends the 104-byte tail from offset 896.
                            curblock = fileposition / 128;
                            if ((curblock + 1) < blockcount) {// 最后一段需单独处理
                                fileposition += 128;
                                onCallCompleted("BleRomupateStart", String.valueOf(fileposition));
                                SendSection(fileposition);
                                Log.w(TAG, "lannomex fileposition:" + String.valueOf(fileposition));
                            } else {
                                fileposition += 128;
                                Log.w(TAG, "lannomex fileposition last:" + String.valueOf(fileposition));
                                // With a 1024-byte image, blockcount is 8, so the ack at offset
                                // 896 reaches offset 1024 and cursize 0. The whole-file check is
                                // then sent directly.
                                int cursize = (filesize - fileposition);
                                if (cursize <= 0) { // the last section was whole, or the file is shorter than 128 bytes
                                    int filesum = 0;
                                    for (int i = 0; i < filesize; i++) {
                                        filesum += sendfilebyte[i] & 0xff;
                                    }
                                    // The section timeout is cancelled because no further
                                    // section-verify frame will be acknowledged.
                                    handlerSend.removeCallbacks(runnableSend);
                                    byte[] temp = RomProtocolOperate.SendCommandRomFileVerify(filesum);
                                    SendData(temp, RomUpdateProtocol.LANNOMEX_COMMAND_ROM_VERIFYDATA_RETURN, RomUpdateProtocol.LANNOMEX_PARM_ROM_APPVERIFY);
                                } else {
                                    // The tail section is zero-filled to 128 bytes and always sent
                                    // as 8 blocks, and the padding is included in the section sum.
                                    byte[] tempbyte = new byte[128];
                                    System.arraycopy(sendfilebyte, fileposition, tempbyte, 0, cursize);
                                    int curPacksize = 8;
                                    int sumsection = 0;
                                    for (int j = 0; j < curPacksize; j++) {
                                        byte[] bytetemp = new byte[16];
                                        int cpos = j * 16;
                                        // Block numbers come from the absolute offset: at offset
                                        // 896, block 0 is 896 / 16 + 1 = 57.
                                        int block = (fileposition + cpos) / 16 + 1; //1 base
                                        System.arraycopy(tempbyte, cpos, bytetemp, 0, 16);
                                        int tempsum = 0;
                                        for (int p = 0; p < bytetemp.length; p++) {
                                            tempsum += bytetemp[p] & 0xff;
                                        }
                                        sumsection = sumsection + tempsum;
                                        byte[] temp = RomProtocolOperate.SendCommandRomUpdateData(block, bytetemp);

                                        writeRXCharacteristic(temp, ROMDELAY);
                                        sendfinish = true;
                                    }
                                    // The verify covers blocks startad through startad + 7, for
                                    // example 57 to 64.
                                    int startad = (fileposition / 16) + 1;
                                    int endad = startad + 7;
                                    SystemClock.sleep(ROMDELAY);
                                    repCount = 0;
                                    byte[] temp = RomProtocolOperate.SendCommandRomSectionVerify(startad, endad, sumsection);
                                    lastSendFrame = temp;
                                    SendDataRom(temp, RomUpdateProtocol.LANNOMEX_COMMAND_ROM_VERIFYDATA_RETURN, RomUpdateProtocol.LANNOMEX_PARM_ROM_SECTORVERIFY);
                                }
                            }
                        }
                    } else {
                        // On a nack, the whole section at the same offset is resent.
                        SendSection(fileposition);

                        break;
                    }
                }
        }
    }

    /**
     * Writes 8 blocks of 16 bytes starting at pos, numbered from 1 by absolute offset, then a
     * verify frame carrying the block range and the unsigned byte sum. For pos 128 that is blocks
     * 9 to 16. The verify send arms the reply timeout.
     */
    public void SendSection(int pos) {
        int sumsection = 0;
        for (int ii = 0; ii < 8; ii++) {// 升级包每个section128个data，即8个块
            byte[] tempbuffer = new byte[16];
            int cpos = ii * 16 + pos;
            int block = cpos / 16 + 1; //1 base
            // past the end of the file the block is padded with zeros, as the last section is
            if (cpos < sendfilebyte.length) {
                System.arraycopy(sendfilebyte, cpos, tempbuffer, 0, Math.min(16, sendfilebyte.length - cpos));
            }
            int tempsum = 0;
            for (int p = 0; p < tempbuffer.length; p++) {
                tempsum += tempbuffer[p] & 0xff;
            }
            sumsection = sumsection + tempsum;
            byte[] temp = RomProtocolOperate.SendCommandRomUpdateData(block, tempbuffer);
            writeRXCharacteristic(temp, ROMDELAY); //延迟
        }
        int startad = (pos / 16) + 1;
        int endad = startad + 7;
        SystemClock.sleep(ROMDELAY);
        repCount = 0;
        byte[] temp = RomProtocolOperate.SendCommandRomSectionVerify(startad, endad, sumsection);
        lastSendFrame = temp;
        SendDataRom(temp, RomUpdateProtocol.LANNOMEX_COMMAND_ROM_VERIFYDATA_RETURN, RomUpdateProtocol.LANNOMEX_PARM_ROM_SECTORVERIFY);// 发送校验包
    }

    public native static int addNum(int sumlen);

    static {
        // Loaded when the class is first used. If the library is missing, class initialization
        // fails with UnsatisfiedLinkError and no instance can be created.
        System.loadLibrary("bleiotnative");
    }

    // socket send ble
    public Boolean socketConnect=false;


}
