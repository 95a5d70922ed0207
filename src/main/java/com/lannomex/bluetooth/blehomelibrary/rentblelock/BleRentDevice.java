/*
 * Connects to one lock over GATT, logs in, and runs lock, user and firmware commands against it. A
 * BleConnectFor* call stores credentials and a requested login kind. Service discovery leads to
 * enableTXNotification, and a successful descriptor write starts the matching login sequence.
 * Public commands fill blequeue and call ExecuteCommandStart; each 0xaa notification is decoded by
 * ProcessReceiveData, which saves read values and calls CheckQueue to send the next frame or
 * report the result. 0x99 notifications drive the firmware transfer through RecevoDataRomUpdate
 * and SendSection, while isUseing, isReceive and loginType decide which calls may run.
 */
package com.lannomex.bluetooth.blehomelibrary.rentblelock;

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

import com.lannomex.bluetooth.blehomelibrary.BaseData.LannomexProtocol;
import com.lannomex.bluetooth.blehomelibrary.BaseData.LannomexProtocolOperate;
import com.lannomex.bluetooth.blehomelibrary.BaseData.MyQueue;
import com.lannomex.bluetooth.blehomelibrary.BaseData.RomProtocolOperate;
import com.lannomex.bluetooth.blehomelibrary.BaseData.RomUpdateProtocol;
import com.lannomex.bluetooth.blehomelibrary.BaseData.SecurityEncode;
import com.lannomex.bluetooth.blehomelibrary.BaseData.SendFrame;
import com.lannomex.bluetooth.blehomelibrary.BleError;
import com.lannomex.bluetooth.blehomelibrary.BlePrompt;
import com.lannomex.bluetooth.blehomelibrary.BleScanNew.LannomexBleDeviceItem;
import com.lannomex.bluetooth.blehomelibrary.ErrorConst;
import com.lannomex.bluetooth.blehomelibrary.GlobalBle;
import com.lannomex.bluetooth.blehomelibrary.LockUser;
import com.lannomex.bluetooth.blehomelibrary.LogData;
import com.lannomex.bluetooth.blehomelibrary.PromptConst;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Drives one lock over one GATT connection. A command becomes a queue of frames sent one at a
 * time, each waiting for its reply. Results and errors are reported twice: as local broadcasts
 * tagged with the instance tag, and through LannomexBleCallback.
 */
public class BleRentDevice {
    private final static String TAG = "lannomex " + BleRentDevice.class.getSimpleName();

    /**
     * Optional receiver for the same events the broadcasts carry. Every on* forwarder below checks
     * it for null, so with no listener set the broadcasts are the only output.
     */
    private LannomexBleCallback listener = null;
    private BluetoothManager mBluetoothManager = null;
    private BluetoothAdapter mBluetoothAdapter = null;
    public BluetoothGatt mBluetoothGatt;
    /**
     * Connection stage written by connect and onConnectionStateChange: 1 when an attempt starts, 2
     * on STATE_CONNECTED, 0 after the final disconnect.
     */
    private int mConnectionState = 0;
    /**
     * True from the moment SendData writes a frame until ProcessReceiveData accepts a reply.
     * ProcessReceiveData drops frames that arrive while it is false (card-add frames aside), and
     * the timeout runnable reports an error only while it is still true.
     */
    private boolean isReceive = false;
    /**
     * Frames of the running command in send order. Its queue name is passed as the command name to
     * every callback and broadcast, and CheckQueue and SendData branch on it.
     */
    private MyQueue blequeue = new MyQueue();
    /**
     * Values read during one command, keyed by the frame's write-parameter name such as
     * parmsearchuserid or parmlocktime. Later frames copy them into their payload, and CheckQueue
     * builds result strings from them. The command starters clear it, BleClearAllUser_Admin aside.
     */
    private HashMap<String, byte[]> bleparmlist = new HashMap<String, byte[]>();
    /**
     * Characteristic found under RX_SERVICE_UUID by enableTXNotification. Notifications are
     * enabled on it, and replies from the lock arrive through it in onCharacteristicChanged.
     */
    private BluetoothGattCharacteristic TxChar;
    /**
     * Set by enableTXNotification. writeRXCharacteristic looks up the write characteristic in it
     * on every write, so writes report ERROR_DEVICE_RXSERVICE_NULL until discovery has found the
     * service.
     */
    private BluetoothGattService RxService;
    /**
     * The frame whose reply is awaited. Reply handlers store read values on it, and CheckQueue
     * uses its isresult, isend and return type; the command starters set it to null before
     * queuing.
     */
    private SendFrame curSendframe = null;
    private LannomexBleDeviceItem deviceItem;
    private byte[] deviceId;
    /**
     * Retry count shared by reconnects in onConnectionStateChange and descriptor-write retries in
     * onDescriptorWrite. Each BleConnectFor* call resets it to 0, and once it reaches 3 neither
     * path retries.
     */
    private int connectcount = 0;
    /**
     * True while a connection is being set up, from connect until the notification descriptor is
     * written. A disconnect seen while it is true starts a reconnect instead of the teardown.
     */
    private boolean isConnecting;
    /**
     * Login kind that commands check: 0 after a user login, 1 after an admin login, 2 after an
     * access-control login. It is copied from temploginType only when CheckQueue completes a login
     * sequence, so a failed login leaves the previous value.
     */
    private byte loginType = 0;
    /**
     * Login kind requested by the last BleConnectFor* call. onDescriptorWrite uses it to pick the
     * login sequence once notifications are on, and the apartment-check reply uses it to decide
     * whether to set the lock time.
     */
    private byte temploginType = 0;
    /**
     * Filled during BleGetAllUserForAdmin: each verify-time reply adds the user being assembled,
     * the following open-password reply completes it, and CheckQueue sends the list as the result.
     */
    private ArrayList<LockUser> allUserList = new ArrayList<LockUser>();
    /**
     * User being assembled during BleGetAllUserForAdmin. It is created on a user-info reply, added
     * to allUserList on the verify-time reply and set back to null on the open-password reply.
     */
    private LockUser curLockuser = null;
    /**
     * User passed to BleCheckIn_Admin; the add-user reply writes the lock-assigned user number
     * into it.
     */
    private LockUser curuser;
    /**
     * Set when the notification descriptor is written and again when a login completes; cleared on
     * the final disconnect and by BleDisconnect. Commands return ERROR_DEVICE_NOCONNECT while it
     * is false.
     */
    private boolean isConnect = false;
    /**
     * Busy flag. Command starters set it; it is cleared when CheckQueue reports a finished
     * command, when any error goes through BroadcastDeviceError, on device error frames and on the
     * final disconnect. A new command while it is set returns ERROR_DEVICE_ISUSED.
     */
    private boolean isUseing = false;
    private boolean isLogin = false;
    private String loginUser = "";
    private String loginPass = "";
    /**
     * User number sent by the user-level commands (BleAddCard, BleClearCard, BleSetPassForUser,
     * BleSetOpenDoorPass). After a user login it is the number found by the name search; after an
     * admin or access-control login it is 0xfa.
     */
    private byte loginUserId = 0;
    /**
     * Credentials kept from the connect call, because the login runs later from onDescriptorWrite
     * once the asynchronous setup has finished.
     */
    private String apartKey = "";
    private String adminPass = "";
    /**
     * Expected lock key. When checkLockkey is true a lock-key reply must match it or the command
     * fails with ERROR_LOCK_LOCKKEYVERIFY_FAIL; many commands overwrite it with their own lockKey
     * argument before queuing.
     */
    private String lockKey = "";
    /**
     * When false, lock-key replies are accepted without comparing them to lockKey; deviceLockkey
     * is still updated either way.
     */
    public Boolean checkLockkey = true;
    /**
     * Last lock key read from the lock, trimmed, stored whatever checkLockkey says.
     */
    public String deviceLockkey = "";

    private Context context = null;
    private String mBluetoothDeviceAddress;
    private Date loginTime;
    /**
     * Suffix added to every broadcast action, so receivers can tell several instances apart.
     */
    private String mBroadcastTag = "";
    /**
     * Milliseconds writeRXCharacteristic sleeps after each write, which spaces back-to-back writes
     * such as the eight blocks of a firmware section at least this far apart.
     */
    private static final int DELAY = 50;
    /**
     * Firmware image set by BleStartUpdateRom and read in 128-byte sections of eight 16-byte
     * blocks while the transfer runs.
     */
    public byte[] sendfilebyte = null;
    /**
     * Transfer cursor for the firmware image: fileposition is the byte offset of the section last
     * sent, blockcount the number of full 128-byte sections and remainder the bytes after them.
     */
    private int filesize;
    private int fileposition;
    private int curblock;
    private int remainder;
    private int blockcount;
    /**
     * Log entries gathered by BleGetLockLog; each call makes a new list, which CheckQueue joins
     * with '|'.
     */
    private ArrayList<LogData> logList;
    /**
     * Data mark of the last frame sent, shown in the timeout error text.
     */
    private byte curSendDatatype;
    /**
     * Set once the padded last firmware section has been written, so the next section
     * acknowledgement moves on to the whole-file check.
     */
    private boolean sendfinish = false;

    private int deviceState;

    private Handler handlerConnect = new Handler();
    private Runnable runnableConnect = new Runnable() {
        @Override
        public void run() {
        }
    };

    /**
     * The adapter comes from the caller, and connect refuses to run while it is null. The tag is
     * trimmed once here and then appended to every action name.
     */
    public BleRentDevice(Context context,String broadcasttag,BluetoothAdapter bluetoothAdapter) {
        this.context = context;
        mBroadcastTag = broadcasttag.trim();
        mBluetoothAdapter = bluetoothAdapter;
    }

    public void setLannomexBleCallback(LannomexBleCallback listener){
        this.listener = listener;
    }

    /**
     * The value is "" for commands without data, a '|'-joined string for info reads, JSON for the
     * user list, or "finish" at the end of a firmware update.
     */
    public void onCallCompleted(String callname,String value) {
        if (listener != null) {
            listener.onCallCompleted(callname,value);
        }
    }
    public void onCallError(String callname,BleError error) {
        if (listener != null)
            listener.onCallError(callname,error);
    }

    public void onCallPrompt(String callname,BlePrompt prompt) {
        if (listener != null)
            listener.onCallPrompt(callname,prompt);
    }

    public void onCallConnected(LannomexBleDeviceItem item){
        if (listener != null)
            listener.onCallConnected(item);
    }
    public void onCallDisconnected(LannomexBleDeviceItem item){
        if (listener != null)
            listener.onCallDisconnected(item);
    }

    public void onCallLogined(LannomexBleDeviceItem item){
        if (listener != null)
            listener.onCallLogined(item);
    }


    /**
     * Fired in addition to onCallDisconnected when the final disconnect comes after the retry
     * count has reached 3.
     */
    public void onConnectTimeout(LannomexBleDeviceItem item){
        if (listener != null)
            listener.onConnectTimeout(item);
    }


    /**
     * True between enabling notifications and the final disconnect or BleDisconnect; it does not
     * by itself mean a login has succeeded.
     */
    public boolean isConnect() {
        return isConnect;
    }
    /**
     * Connects to the GATT server hosted on the Bluetooth LE device.
     *
     * @param address The device address
     * @return Return true if the connection is initiated successfully. The connection result is reported asynchronously through the
     * {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)} callback.
     */
    private boolean connect(String address) {
        // Returns false only for a missing adapter or address, a refused reuse, or a null device;
        // a true result only means an attempt was started.
        if (mBluetoothAdapter == null || address == null) {
            Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }

        // Previously connected device.  Try to reconnect.
        if (mBluetoothDeviceAddress != null && address.equals(mBluetoothDeviceAddress)
                && mBluetoothGatt != null) {
            // Reuse applies only when the same address is requested and the old GATT object still
            // exists. The retry path and BleDisconnect blank mBluetoothDeviceAddress, which forces
            // the new-object path below.
            Log.d(TAG, "Trying to use an existing mBluetoothGatt for connection.");
            if (mBluetoothGatt.connect()) {
                mConnectionState = 1;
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
        // We want to directly connect to the device, so we are setting the autoConnect
        // parameter to false.
        isConnecting = true;
        // Direct connection (autoConnect false) with mGattCallback; state changes, discovery,
        // notifications and descriptor writes all come back through that callback.
        mBluetoothGatt = device.connectGatt(context, false, mGattCallback);
        Log.d(TAG, "Trying to create a new connection.");
        // Recorded so that a later connect to the same MAC can reuse this GATT object.
        mBluetoothDeviceAddress = address;
        mConnectionState =1;
        return true;
    }
    /**
     * Disconnects an existing connection or cancel a pending connection. The disconnection result
     * is reported asynchronously through the
     * {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
     * callback.
     */
    private void disconnect() {
        // Only requests the disconnect; the teardown runs when onConnectionStateChange reports
        // STATE_DISCONNECTED.
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        mBluetoothGatt.disconnect();
    }
    /**
     * Setup runs in this order: STATE_CONNECTED starts discoverServices, onServicesDiscovered
     * calls enableTXNotification, and onDescriptorWrite starts the login. After that,
     * onCharacteristicChanged feeds every lock frame into the protocol handlers.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
             try {
                 // Discovery starts as soon as the link is up; its result arrives in
                 // onServicesDiscovered.
                 if (newState == BluetoothProfile.STATE_CONNECTED) {
                     mConnectionState = 2;
                     Log.i(TAG, "Connected to GATT server.");
                     Log.i(TAG, "Attempting to start service discovery:" + gatt.discoverServices());
                 } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                     Log.i(TAG, String.format("isConnecting=%s:connectcount=%d", isConnecting, connectcount));
                     // Drops during setup are retried by closing the old GATT and connecting
                     // again. Trace: counts 0, 1 and 2 each retry and raise the count, so a fourth
                     // drop reaches the teardown branch with connectcount 3 and also fires
                     // onConnectTimeout.
                     if (isConnecting && connectcount < 3) {
                         Log.i(TAG, String.format("Reconnect device:%d", connectcount));
                         connectcount++;
                         disconnect();
                         mBluetoothGatt.close();
                         // Blanking the address makes connect build a new GATT object instead of
                         // calling connect() on the one just closed.
                         mBluetoothDeviceAddress = "";
                         connect(deviceItem.mac.trim());
                     } else {
                         // Final disconnect: closes GATT, frees the busy flag, drops queued frames
                         // and reports the disconnect by broadcast and listener. A drop after
                         // setup finished (isConnecting false) always takes this branch.
                         mConnectionState = 0;
                         mBluetoothGatt.close();
                         mBluetoothDeviceAddress = "";
                         isUseing = false;
                         isConnect = false;
                         blequeue.clear();
                         BroadcastDevice("com.lannomex.ACTION_DEVICE_DISCONNECTED");
                         onCallDisconnected(deviceItem);
                         // connectcount also counts descriptor-write retries, so the timeout is
                         // reported whenever the shared count reached 3 before this drop.
                         if (connectcount >= 3) {
                             onConnectTimeout(deviceItem);
                         }

                         Log.i(TAG, "Disconnected from GATT server.");
                     }
                 }
             } catch (Exception e) {
                 // Exceptions in the state callback become an ERROR_TYPE_NOKNOW report carrying
                 // the callback's method name and message; they are not rethrown.
                 BleError error = new BleError(ErrorConst.ERROR_TYPE_NOKNOW,ErrorConst.ERROR_TYPE_NOKNOW, String.format("%s:%s", getMethodName(), e.getMessage().trim()));
                 BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR",error);
                 onCallError(blequeue.getQueuename().trim(),error);
             }
            }

        @Override
        // New services discovered
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Setup continues only on GATT_SUCCESS; for any other status the callback just
            // returns.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                for(BluetoothGattService gattService:gatt.getServices()){
                    Log.i(TAG, "Service UUID Found: "+gattService.getUuid().toString());
                }
                // The gatt passed in is the one that finished discovery; the CCCD write started
                // from here reports back in onDescriptorWrite.
                enableTXNotification(gatt);
            }
        }

        @Override
        // Result of a characteristic read operation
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
            // The first byte picks the handler: 0xaa frames go to the command protocol, 0x99
            // frames to the firmware protocol, and frames starting with any other byte are
            // ignored.
            final byte[] txValue =  characteristic.getValue();
            // Each notification is handled on a new thread, so the sleeps and writes inside the
            // handlers run off the Bluetooth callback thread.
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    switch (txValue[0]){
                        case (byte)0xaa :
                            ProcessReceiveData(txValue);
                            break;
                        case (byte)0x99 :
                            RecevoDataRomUpdate(txValue);
                            break;
                    }
                }
            });
            t.start();

        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            Log.w(TAG, "RSSI=" + String.valueOf(rssi));
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            Log.w(TAG, "lannomex onDescriptorRead call");
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            Log.w(TAG, "lannomex onDescriptorWrite call " + descriptor.getUuid() + "status:" + status);
            try {
                // Status 0 (GATT_SUCCESS) means notifications are on: the link counts as
                // connected, connect listeners fire, and the login sequence picked by
                // temploginType starts at once, after a 500 ms sleep.
                if (status == 0) {
                    SystemClock.sleep(500);
                    isConnecting = false;
                    isConnect = true;
                    BroadcastDevice("com.lannomex.ACTION_DEVICE_CONNECTED");
                    onCallConnected(deviceItem);
                    // Values 0, 1 and 2 start the user, admin and access-control login; any other
                    // value leaves the link connected without a login.
                    switch (temploginType){
                        case 0:
                            BleLoginLockForUser(apartKey, lockKey, loginUser, loginPass);
                            break;
                        case 1:
                            BleLoginLockForAdmin(apartKey,adminPass);
                            break;
                        case 2:
                            BleLoginLockForAccessControl(apartKey);
                            break;
                    }

                } else {
                    // A failed descriptor write is retried with the same count as reconnects; once
                    // connectcount reaches 3 further failures are only logged.
                    if(connectcount<3) {
                        Log.v(TAG,"descriptor error:"+connectcount+"--"+deviceItem.mac);
                        connectcount++;
                        enableTXNotification(mBluetoothGatt);
                    }
                }
            } catch (Exception e) {
                BleError error = new BleError(ErrorConst.ERROR_TYPE_NOKNOW,ErrorConst.ERROR_TYPE_NOKNOW, String.format("%s:%s", getMethodName(), e.getMessage().trim()));
                BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR",error);
                onCallError(blequeue.getQueuename().trim(),error);
            }
        }
    };
    private void initvar(){
        blequeue.clear();
    }

    //Enables BLEConnection between Mobile and Device
    private void enableTXNotification(BluetoothGatt gatt) {
         // Finds the RX service, then the TX characteristic, turns on local notification and
         // writes ENABLE_NOTIFICATION_VALUE to its CCCD. Each missing piece is reported, and the
         // descriptor result comes back in onDescriptorWrite.
         try {
             if (gatt == null) {
                 BleError error = new BleError(ErrorConst.ERROR_TYPE_DEIVCE, ErrorConst.ERROR_DEVICE_GATT_NULL, "enableTXNotification:mBluetoothGatt null");
                 BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
                 onCallError(blequeue.getQueuename().trim(), error);
                 return;
             }

             RxService = gatt.getService(GlobalBle.RX_SERVICE_UUID);
             // A missing service is treated as incomplete discovery: a prompt goes out, the thread
             // waits 2 s and discovery runs again, which comes back here through
             // onServicesDiscovered with no attempt limit.
             if (RxService == null) {
                 BlePrompt prompt = new BlePrompt(100, 103, "enableTXNotification:Rx service not found");
                 BroadcaseDevciePrompt("com.lannomex.ACTION_DEVICE_OPERATE_PROMPT", prompt);
                 onCallPrompt(blequeue.getQueuename().trim(), prompt);
                 SystemClock.sleep(2000);
                 gatt.discoverServices();
                 Log.v(TAG, "lannomex blediscoverServices:");
                 return;
             }
             // TxChar is the field onCharacteristicChanged relies on; if it is missing an error is
             // reported and no descriptor write happens, so no login starts.
             TxChar = RxService.getCharacteristic(GlobalBle.TX_CHAR_UUID);
             if (TxChar == null) {
                 BleError error = new BleError(1000, 1001, "enableTXNotification:Rx charateristic not found!");
                 BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
                 onCallError(blequeue.getQueuename().trim(), error);
                 return;
             }
             // setCharacteristicNotification only enables delivery on the phone side; the CCCD
             // write below is what asks the lock to send notifications.
             mBluetoothGatt.setCharacteristicNotification(TxChar, true);

             BluetoothGattDescriptor descriptor = TxChar.getDescriptor(GlobalBle.CCCD);
             descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
             // The write result arrives asynchronously; login does not start until
             // onDescriptorWrite sees status 0.
             mBluetoothGatt.writeDescriptor(descriptor);
         }catch (Exception e){
             BleError error = new BleError(ErrorConst.ERROR_TYPE_NOKNOW,ErrorConst.ERROR_TYPE_NOKNOW, String.format("%s:%s", getMethodName(), e.getMessage().trim()));
             BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR",error);
             onCallError(blequeue.getQueuename().trim() , error);
         }
    }

    /**
     * 通知操作是否成功
     * @param action
     */
    private void BroadcastDevice(String action) {
        try {
            // The instance tag is added to every action, so receivers must register for the action
            // plus the tag. With tag "A1", the connect action is
            // "com.lannomex.ACTION_DEVICE_CONNECTED" followed by "A1". LocalBroadcastManager
            // delivers only inside this process.
            final Intent intent = new Intent(action + mBroadcastTag);
            // Every broadcast carries the queue name as extra "callname", so receivers can tell
            // which command an action belongs to.
            intent.putExtra("callname", blequeue.getQueuename().trim());
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        } catch (Exception e) {
            BleError error = new BleError(ErrorConst.ERROR_TYPE_NOKNOW,ErrorConst.ERROR_TYPE_NOKNOW, String.format("%s:%s", getMethodName(), e.getMessage().trim()));
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR",error);
        }
    }
    /**
     * 通知操作失败
     * @param action
     * @param error
     */
    private void BroadcastDeviceError(String action, BleError error) {
        try {
            // Clearing the busy flag here means every reported error frees the instance for the
            // next command; frames left over from the failed command stay in blequeue until the
            // next command clears it.
            isUseing = false;
            final Intent intent = new Intent(action + mBroadcastTag);
            // The BleError is stored under a key equal to the action name without the tag, so
            // receivers read it with that key.
            intent.putExtra("com.lannomex.ACTION_DEVICE_ERROR", error);
            intent.putExtra("callname", blequeue.getQueuename().trim());
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        } catch (Exception e) {
            BleError error2 = new BleError(ErrorConst.ERROR_TYPE_NOKNOW, ErrorConst.ERROR_TYPE_NOKNOW, String.format("%s:%s", getMethodName(), e.getMessage().trim()));
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error2);
        }
    }

    /**
     * 通知操作提示信息
     */
    private void BroadcaseDevciePrompt(String action, BlePrompt prompt) {
        try {
            final Intent intent = new Intent(action + mBroadcastTag);
            // The prompt is stored under a key equal to the action name without the tag.
            intent.putExtra("com.lannomex.ACTION_DEVICE_OPERATE_PROMPT", prompt);
            intent.putExtra("callname", blequeue.getQueuename().trim());
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        } catch (Exception e) {
            BleError error = new BleError(ErrorConst.ERROR_TYPE_NOKNOW,ErrorConst.ERROR_TYPE_NOKNOW, String.format("%s:%s", getMethodName(), e.getMessage().trim()));
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR",error);
        }
    }

    /**
     * 通知操作是否成功,操作成功附加信息
     * @param action
     * @param broadtype
     * @param parmvalue
     */
    private void BroadcastCompletedString(String action, String broadtype, String parmvalue) {
        try {
            final Intent intent = new Intent(action + mBroadcastTag);
            // The result is stored under the key broadtype, which callers pass as the queue name
            // or the frame's return type, so receivers look it up by command name.
            intent.putExtra(broadtype, parmvalue);
            intent.putExtra("callname", blequeue.getQueuename().trim());
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        } catch (Exception e) {
            BleError error = new BleError(ErrorConst.ERROR_TYPE_NOKNOW,ErrorConst.ERROR_TYPE_NOKNOW, String.format("%s:%s", getMethodName(), e.getMessage().trim()));
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR",error);
        }
    }
    /**
     * 通知操作是否成功,操作成功附加数据为用户列表
     * @param action
     * @param broadtype
     * @param parmvalue
     */
    private void BroadcastCompletedLockuser(String action, String broadtype,ArrayList<LockUser> parmvalue) {
        try {
            final Intent intent = new Intent(action + mBroadcastTag);
            // The user list is attached under the command name, like the string results.
            intent.putExtra(broadtype, parmvalue);
            intent.putExtra("callname", blequeue.getQueuename().trim());
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        } catch (Exception e) {
            BleError error = new BleError(ErrorConst.ERROR_TYPE_NOKNOW,ErrorConst.ERROR_TYPE_NOKNOW, String.format("%s:%s", getMethodName(), e.getMessage().trim()));
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR",error);
        }
    }
    /**
     * Low-level write used by SendData and by one-shot writes (time sync, card add, firmware
     * blocks). It does not set isReceive or a timeout, and it returns only after the DELAY sleep,
     * so consecutive calls are at least 50 ms apart.
     */
    private void writeRXCharacteristic(byte[] value) {
        try {
            if (RxService == null) {
                BleError error = new BleError(ErrorConst.ERROR_TYPE_DEIVCE, ErrorConst.ERROR_DEVICE_RXSERVICE_NULL, "writeRXCharacteristic:Rx service not found");
                BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
                onCallError(blequeue.getQueuename().trim(), error);
                return;
            }
            // The write characteristic is looked up on every call instead of being cached like
            // TxChar.
            BluetoothGattCharacteristic RxChar = RxService.getCharacteristic(GlobalBle.RX_CHAR_UUID);
            if (RxChar == null) {
                BleError error = new BleError(1000, 1001, "writeRXCharacteristic:Rx charateristic not found!");
                BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
                onCallError(blequeue.getQueuename().trim(), error);
                return;
            }

            RxChar.setValue(value);
            mBluetoothGatt.writeCharacteristic(RxChar);
            Log.w(TAG, "lannomex write TXchar encpty=" + SecurityEncode.byteToString(SecurityEncode.PrngDecpty(value)));
            try {
                Thread.sleep(DELAY);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
        } catch (Exception e) {
            BleError error = new BleError(ErrorConst.ERROR_TYPE_NOKNOW, ErrorConst.ERROR_TYPE_NOKNOW, String.format("%s:%s", getMethodName(), e.getMessage().trim()));
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
            onCallError(blequeue.getQueuename().trim(), error);
        }
    }
    /**
     * Built with new Handler(), so it is tied to the Looper of the thread that constructed this
     * object; the timeout runnable runs there even when SendData is called from a notification
     * thread.
     */
    private Handler handlerSend = new Handler();
    /**
     * Runs 5 s after SendData. If no reply has cleared isReceive by then, it reports a timeout
     * naming curSendDatatype and disconnects; a reply that already arrived has set isReceive to
     * false, so the run does nothing.
     */
    private Runnable runnableSend = new Runnable() {
        @Override
        public void run() {
            try {
                if (isReceive) {
                    Log.w(TAG, "send data timeout ");
                    BleError error = new BleError(ErrorConst.ERROR_TYPE_NOKNOW, ErrorConst.ERROR_TYPE_NOKNOW, String.format("%s:%s", getMethodName(), String.format("设备回应数据超时:参数=%d", curSendDatatype)));
                    BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
                    onCallError(blequeue.getQueuename().trim(), error);
                    disconnect();
                }
            } catch (Exception e) {
                BleError error = new BleError(ErrorConst.ERROR_TYPE_NOKNOW, ErrorConst.ERROR_TYPE_NOKNOW, String.format("%s:%s", getMethodName(), e.getMessage().trim()));
                BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
                onCallError(blequeue.getQueuename().trim(), error);
            }
        }
    };
    /**
     * Arms the reply wait. isReceive is set before the write so a fast reply is not dropped, any
     * older timeout is cancelled, and a new 5 s timeout is posted unless the queue is named
     * BleStartUpdateRom, so the firmware transfer runs without one.
     */
    private void SendData(byte[] sendData, byte commandkey, byte datatype) {
        try {
            isReceive = true;
            handlerSend.removeCallbacks(runnableSend);
            this.writeRXCharacteristic(sendData);
            curSendDatatype = datatype;
            if (!blequeue.getQueuename().equals("BleStartUpdateRom")) {
                handlerSend.postDelayed(runnableSend, 5000);
            }
        } catch (Exception e) {
            BleError error = new BleError(ErrorConst.ERROR_TYPE_NOKNOW, ErrorConst.ERROR_TYPE_NOKNOW, String.format("%s:%s", getMethodName(), e.getMessage().trim()));
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
            onCallError(blequeue.getQueuename().trim(), error);
        }
    }
    /**
     * Sends the first queued frame; later frames are sent by CheckQueue as each reply is accepted.
     * Every caller offers at least one frame before calling this.
     */
    private void ExecuteCommandStart() {
        SendFrame frame = blequeue.poll();
        curSendframe = frame;
        SendData(frame.getProtocoldata().ToTargetDevice(), frame.getCommandreturn(), frame.getProtocoldata().getFramePackageDataMark());
    }
    /**
     * Called by a reply handler once the awaited reply is good. It saves the finished frame's read
     * value, then either sends the next frame, patched with a saved value if it waits for one, or,
     * when the queue is empty and the finished frame is marked as the end, reports the command's
     * result.
     */
    private void CheckQueue() {
        try {
            // Only frames flagged isresult publish their value, and the reply handler must already
            // have set writeparm for that name. Example: the search-name frame publishes the found
            // user number under parmsearchuserid.
            if (curSendframe.isresult()) {
                bleparmlist.put(curSendframe.getWriteparmname(), curSendframe.getWriteparm());
            }
            if (!blequeue.isEmpty()) {
                curSendframe = blequeue.poll();
                // The saved bytes are copied into the payload at readparmpos, as many as were
                // saved. Example: in BleCheckoutForName_Admin the delete frame is built for user
                // 0, and the number found by the search overwrites byte 0 before sending. If the
                // name was never saved, the frame goes out unchanged.
                if (curSendframe.iswaitparm()) {
                    if (bleparmlist.containsKey(curSendframe.getReadparmname())) {
                        byte[] parms = bleparmlist.get(curSendframe.getReadparmname());
                        System.arraycopy(parms, 0, curSendframe.getProtocoldata().frameData, curSendframe.getReadparmpos(), parms.length);
                    }
                }
                SendData(curSendframe.getProtocoldata().ToTargetDevice(), curSendframe.getCommandreturn(), curSendframe.getProtocoldata().getFramePackageDataMark());
            } else {
                // isend is checked only on the frame that empties the queue, so an end flag on an
                // earlier frame has no effect. If the last frame is not marked, nothing is
                // reported and the busy flag stays set.
                if (curSendframe.isend()) {
                    isUseing = false;
                    // The user-list command completes with the list as a broadcast extra and as
                    // JSON whose dates use "yyyy-MM-dd HH:mm:ss".
                    if (blequeue.getQueuename().trim().equals("BleGetAllUserForAdmin")) {
                        BroadcastCompletedLockuser("com.lannomex.ACTION_DEVICE_OPERATE_COMPLETED", blequeue.getQueuename().trim(), allUserList);
                        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
                        String jsonStr = gson.toJson(allUserList);
                        onCallCompleted(blequeue.getQueuename().trim(), jsonStr);
                        return;
                    }
                    // These two queue names request a disconnect and then fall through to the
                    // generic completion below; the disconnect itself is reported separately
                    // through onConnectionStateChange.
                    if(blequeue.getQueuename().trim().equals("BleInitLock_Admin")){
                        disconnect();
                    }
                    if(blequeue.getQueuename().trim().equals("BleUpdateBleName_Admin")){
                        disconnect();
                    }
                    if(blequeue.getQueuename().trim().equals("BleInitLockNoname_Admin")){
                    }
                    // Builds "usercount|battery|locktime|romversion" from four saved reads.
                    // Example: count {3}, battery {85} and version "V1" padded with zeros give
                    // "3|85|" followed by the formatted lock time and "|V1".
                    if (curSendframe.getReturntype().trim().equals("BleGetLockInfo_Admin")
                            ||curSendframe.getReturntype().trim().equals("BleGetLockInfoLockkey_Admin")) {
                        String strromver = "";
                        try {
                            byte[] romverbyte = bleparmlist.get("parmlockromversion");
                            // The 12-byte version is decoded as UTF-8; trim below removes its zero
                            // padding, since trim drops characters up to U+0020.
                            strromver = new String(romverbyte, "UTF-8");

                        } catch (UnsupportedEncodingException e) {
                            strromver = "";
                        }

                        byte[] locktimeb = bleparmlist.get("parmlocktime");
                        byte[] locktimebyte = new byte[4];
                        // Reverses byte order: the saved {b0, b1, b2, b3} becomes {b3, b2, b1, b0}
                        // before byteToInt2 and callSumTime turn it into milliseconds.
                        for (int i = 0; i < 4; i++){
                            locktimebyte[i] = locktimeb[3 - i];
                        }
                        long timemilsec = LannomexProtocolOperate.callSumTime(SecurityEncode.byteToInt2(locktimebyte));
                        SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        Date lockDate = new Date(timemilsec);
                        String strlocktime = sf.format(lockDate);

                        byte[] batterybyte = bleparmlist.get("parmlockbattery");
                        // Battery and user count are single bytes read as signed values, so 0x80
                        // and above print as negative numbers.
                        int battery = batterybyte[0];
                        String strbattery = String.valueOf(battery);

                        int usercount = bleparmlist.get("parmusercount")[0];
                        String strusercount = String.valueOf(usercount);
                        String strresult = String.format("%s|%s|%s|%s", strusercount, strbattery, strlocktime, strromver.trim());
                        BroadcastCompletedString("com.lannomex.ACTION_DEVICE_OPERATE_COMPLETED", curSendframe.getReturntype().trim(), strresult);
                        onCallCompleted(curSendframe.getReturntype().trim(), strresult);
                        return;
                    }
                    // Reports the user number assigned by the add-user reply, or 0 if none was
                    // saved.
                    if (curSendframe.getReturntype().trim().equals("BleCheckIn_Admin")) {
                        byte resultuserid = 0;
                        if (bleparmlist.containsKey("parmuserno")) {
                            byte[] parms = bleparmlist.get("parmuserno");
                            resultuserid = parms[0];
                        }
                        BroadcastCompletedString("com.lannomex.ACTION_DEVICE_OPERATE_COMPLETED", curSendframe.getReturntype().trim(), String.valueOf(resultuserid));
                        onCallCompleted(curSendframe.getReturntype().trim(), String.valueOf(resultuserid));
                        return;
                    }
                    // Reports the user number found by the name search; a miss never reaches here,
                    // because the search reply reports ERROR_LOCK_USER_NOTFIND instead.
                    if (curSendframe.getReturntype().trim().equals("BleSearchUserForAdmin")) {
                        String struserid = String.valueOf(bleparmlist.get("parmsearchuserid")[0]);
                        BroadcastCompletedString("com.lannomex.ACTION_DEVICE_OPERATE_COMPLETED", curSendframe.getReturntype().trim(), struserid);
                        onCallCompleted(curSendframe.getReturntype().trim(), struserid);
                        return;
                    }
                    // A login sequence finished. The requested kind becomes the active loginType,
                    // loginUserId is set, and login listeners fire; no onCallCompleted is sent for
                    // logins.
                    if (curSendframe.getReturntype().trim().equals("BleLoginLockForAdmin")
                            || curSendframe.getReturntype().trim().equals("BleLoginLockForUser")
                            || curSendframe.getReturntype().trim().equals("BleLoginLockForAccessControl")) {
                        loginType = temploginType;
                        // For a user login the number comes from the name search; admin and
                        // access-control logins use 0xfa.
                        if (loginType == 0) {
                            if (bleparmlist.containsKey("parmsearchuserid")) {
                                byte[] parms = bleparmlist.get("parmsearchuserid");
                                loginUserId = parms[0];
                            }
                        } else
                            loginUserId = (byte) 0xfa;

                        isConnect = true;
                        BroadcastDevice("com.lannomex.ACTION_DEVICE_USERLOGIN_SUCCESS");
                        onCallLogined(deviceItem);
                        return;
                    }
                    // Joins the collected entries with '|'; only the first is trimmed. Zero-type
                    // log replies are not collected, so the string can hold fewer entries than
                    // were requested.
                    if (curSendframe.getReturntype().trim().equals("BleGetLockLog")) {
                        String strResult = "";
                        for (int i = 0; i < logList.size(); i++) {
                            if (i == 0) {
                                strResult += logList.get(i).toString().trim();
                            } else
                                strResult += "|" + logList.get(i).toString();
                        }
                        BroadcastCompletedString("com.lannomex.ACTION_DEVICE_OPERATE_COMPLETED", curSendframe.getReturntype().trim(), strResult);
                        onCallCompleted(curSendframe.getReturntype().trim(), strResult);
                        return;
                    }
                    // Bytes 0 and 1 print as signed numbers; bytes 3 and 2, in that order, go to
                    // byteToShort for the room value. Example: saved {1, 2, b2, b3} gives "1|2|"
                    // followed by byteToShort of {b3, b2}.
                    if (curSendframe.getReturntype().trim().equals("BleGetLockBuileFloor_Admin")) {
                        byte[] buildfloor = bleparmlist.get("parmbuildfloor");
                        byte[] roomkey = new byte[]{buildfloor[3], buildfloor[2]};
                        String strResult = String.format("%d|%d|%d", buildfloor[0], buildfloor[1], SecurityEncode.byteToShort(roomkey));
                        BroadcastCompletedString("com.lannomex.ACTION_DEVICE_OPERATE_COMPLETED", curSendframe.getReturntype().trim(), strResult);
                        onCallCompleted(curSendframe.getReturntype().trim(), strResult);
                        return;
                    }
                    if (curSendframe.getReturntype().trim().equals("BleSetLockBuileFloor_Admin")) {
                        BroadcastCompletedString("com.lannomex.ACTION_DEVICE_OPERATE_COMPLETED", curSendframe.getReturntype().trim(), "");
                        onCallCompleted(curSendframe.getReturntype().trim(), "");
                        return;
                    }
                    // Any other finished command reports an empty result under its return type;
                    // this broadcast carries only the callname extra.
                    BroadcastDevice("com.lannomex.ACTION_DEVICE_OPERATE_COMPLETED");
                    onCallCompleted(curSendframe.getReturntype().trim(), "");
                }
            }
        } catch (Exception e) {
            BleError error = new BleError(ErrorConst.ERROR_TYPE_NOKNOW, ErrorConst.ERROR_TYPE_NOKNOW, String.format("%s:%s", getMethodName(), e.getMessage().trim()));
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
        }
    }
    /**
     * Handles 0xaa frames: decodes them in place, checks that a reply is expected and dispatches
     * on data type and command type. Success replies store what they read on curSendframe and call
     * CheckQueue; failure replies report an error, which also clears the busy flag.
     */
    private void ProcessReceiveData(byte[] receiveData) {
        try {
            // Only 20-byte frames are handled; other lengths are dropped without a report, and the
            // pending timeout then decides.
            if (receiveData.length != 20)
                return;
            // PrngDecpty is run on the encoded frame to get a mask. Byte 1 is XORed with mask[0],
            // byte 19 with mask[1], and bytes 2 to 18 with the mask byte at the same index; byte
            // 0, the 0xaa marker, is left as it is.
            byte[] returnDataDecpty = SecurityEncode.PrngDecpty(receiveData);
            receiveData[1] ^= returnDataDecpty[0];
            receiveData[19] ^= returnDataDecpty[1];
            for (int i = 2; i < 19; i++) {
                receiveData[i] ^= returnDataDecpty[i];
            }
            Log.w(TAG, "lannomex read RXchar  Decpty=" + SecurityEncode.byteToString(receiveData));
            // After decoding, byte 2 is the command type, byte 3 the data type and bytes 4 to 17
            // the 14-byte payload; bytes 18 and 19 are not passed on.
            byte dataType = receiveData[3];
            byte commandType = receiveData[2];
            byte[] tempdata = new byte[14];
            // Card-add frames (command type 0x03 or data type 0x50) are let through even when no
            // reply is pending; without this, replies to BleAddCard, which writes without
            // SendData, would be dropped.
            if (commandType == (byte) 0x03 || dataType == (byte) 0x50)
                isReceive = true;
            if (!isReceive)
                return;
            // Clearing isReceive turns the pending timeout into a no-op and drops further replies
            // until the next SendData.
            isReceive = false;
            System.arraycopy(receiveData, 4, tempdata, 0, 14);
            LannomexProtocol frame = new LannomexProtocol(commandType, dataType, tempdata);
            switch (dataType) {
                // Reply to the start frame queued by BleStartUpdateRom. With command 0x91 and
                // status 1 it sends the image length and resets the cursor; the transfer then
                // continues on 0x99 frames in RecevoDataRomUpdate.
                case (byte) 0xf0: //固件升级开始
                    if (commandType == (byte) 0x91 && frame.frameData[0] == 0x01) {
                        Log.w(TAG, "lannomex sendfilebyte size=" + sendfilebyte.length);
                        byte[] sendFrame = RomProtocolOperate.SendCommandRomUpdateStart(sendfilebyte.length);
                        SendData(sendFrame, (byte) 0x91, (byte) 0xf0);
                        sendfinish = false;
                        fileposition = 0;
                    }
                    break;
                case (byte) 0x00: //开锁
                    switch (commandType) {
                        case (byte) 0x16:
                            CheckQueue();
                            break;
                    }
                    break;
                // Device-side error: the queue is cleared and status 1 to 5 is reported as an
                // error; any other status ends the command silently with the busy flag cleared.
                case (byte) 0xff:
                    isUseing = false;
                    blequeue.clear();
                    switch (frame.frameData[0]) {
                        case (byte) 0x01:
                            BleError error = new BleError(ErrorConst.ERROR_TYPE_DEVCMDERROR, ErrorConst.ERROR_DEVCMD_NOINDENTIFY, "指令无法识别");
                            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
                            onCallError(blequeue.getQueuename().trim(), error);
                            break;
                        case (byte) 0x02:
                            error = new BleError(ErrorConst.ERROR_TYPE_DEVCMDERROR, ErrorConst.ERROR_DEVCMD_PARMERROR, "参数无效");
                            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
                            onCallError(blequeue.getQueuename().trim(), error);
                            break;
                        case (byte) 0x03:
                            error = new BleError(ErrorConst.ERROR_TYPE_DEVCMDERROR, ErrorConst.ERROR_DEVCMD_USERLOGINFAIL, "用户认证没有通过");
                            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
                            onCallError(blequeue.getQueuename().trim(), error);
                            break;
                        case (byte) 0x04:
                            error = new BleError(ErrorConst.ERROR_TYPE_DEVCMDERROR, ErrorConst.ERROR_DEVCMD_USEROPERREFUSE, "用户的操作被拒绝,锁可能被锁定");
                            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
                            onCallError(blequeue.getQueuename().trim(), error);
                            break;
                        case (byte) 0x05:
                            error = new BleError(ErrorConst.ERROR_TYPE_DEVCMDERROR, ErrorConst.ERROR_DEVCMD_USEREXPIRED, "用户已过期");
                            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
                            onCallError(blequeue.getQueuename().trim(), error);
                            break;
                        default:
                            break;
                    }
                    break;
                case (byte) 0x20: //清除卡片
                    switch (commandType) {
                        case (byte) 0x15:
                            if (frame.frameData[0] == 0x01) {
                                CheckQueue();
                            } else {
                                BleError error = new BleError(ErrorConst.ERROR_TYPE_LOCK, ErrorConst.ERROR_LOCK_CLEARCARD_FAIL, "卡片清除失败");
                                BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
                                onCallError(blequeue.getQueuename().trim(), error);
                            }
                            break;
                    }
                    break;
                case (byte) 0x60: //用户登录
                    switch (commandType) {
                        case (byte) 0x19:
                            if (frame.frameData[0] == 0x01) {
                                // Login accepted: the phone's current time is written straight
                                // away without waiting for a reply, and the queue moves on after
                                // 200 ms.
                                isLogin = true;
                                byte[] sendFrame= LannomexProtocolOperate.SendCommandTime(new Date());
                                this.writeRXCharacteristic(sendFrame);
                                try {
                                    Thread.sleep(200);
                                } catch (Exception e) {
                                }

                                CheckQueue();
                            } else {
                                BleError error = new BleError(ErrorConst.ERROR_TYPE_LOCK, ErrorConst.ERROR_LOCK_USER_LOGIN_FAIL, "锁用户登录失败");
                                BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
                                onCallError(blequeue.getQueuename().trim(), error);
                            }
                            break;
                        default:
                            break;
                    }
                    // Under the same data type, command 0x12 is a write acknowledgement; a status
                    // other than 1 reports ERROR_LOCK_USER_PASS_FAIL.
                    switch (commandType) {
                        case (byte) 0x12:
                            if (frame.frameData[0] == 0x01) {
                                CheckQueue();
                            } else {
                                BleError error = new BleError(ErrorConst.ERROR_TYPE_LOCK, ErrorConst.ERROR_LOCK_USER_PASS_FAIL, "设置用户失败");
                                BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
                                onCallError(blequeue.getQueuename().trim(), error);
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case (byte) 0x63: //公寓号校验
                    switch (commandType) {
                        case (byte) 0x19:
                            if (frame.frameData[0] == 0x01) {
                                // Only an access-control login (temploginType 2) writes the
                                // current time here, 200 ms before the queue moves on.
                                if(temploginType == 2){ //校准时间
                                    byte[] sendFrame = LannomexProtocolOperate.SendCommandTime(new Date());
                                    this.writeRXCharacteristic(sendFrame);
                                    try {
                                        Thread.sleep(200);
                                    } catch (Exception e) {
                                    }
                                }
                                CheckQueue();
                            } else {
                                BleError error = new BleError(ErrorConst.ERROR_TYPE_LOCK, ErrorConst.ERROR_LOCK_APARTKEY_VERIFY_FAIL, "公寓号校验失败");
                                BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
                                onCallError(blequeue.getQueuename().trim(), error);
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case (byte) 0x02: //设置锁名
                    switch (commandType) {
                        case (byte) 0x12:
                            if (frame.frameData[0] == 0x01) {
                                CheckQueue();
                            } else {
                                BleError error = new BleError(ErrorConst.ERROR_TYPE_LOCK, ErrorConst.ERROR_LOCK_RENAME_FAIL, "锁名称修改失败");
                                BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
                                onCallError(blequeue.getQueuename().trim(), error);
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case (byte) 0x06: //设置锁key
                    switch (commandType) {
                        case (byte) 0x12:
                            if (frame.frameData[0] == 0x01) {
                                CheckQueue();
                            } else {
                                BleError error = new BleError(ErrorConst.ERROR_TYPE_LOCK, ErrorConst.ERROR_LOCK_LOCKKEYSET_FAIL, "锁内key设置失败");
                                BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
                                onCallError(blequeue.getQueuename().trim(), error);
                            }
                            break;
                    }
                    switch (commandType) {
                        case (byte) 0x11:
                            // Payload bytes 0 to 11 hold the key. new String uses the default
                            // charset and trim removes zero padding, so "ABC" followed by nine
                            // zero bytes compares equal to a lockKey of "ABC".
                            byte[] lockkeybyte = new byte[12];
                            System.arraycopy(frame.frameData,0,lockkeybyte,0,12);
                            String lockkeyget = new String(lockkeybyte).trim();
                            // The raw 12 bytes are saved only when the current frame is the
                            // parmlockkey frame; CheckQueue publishes them if that frame is
                            // flagged isresult.
                            if(curSendframe.getWriteparmname().trim().equals("parmlockkey")) {
                                curSendframe.setWriteparm(lockkeybyte);
                            }
                            deviceLockkey = lockkeyget;
                            if(checkLockkey) {
                                if (lockKey.equals(lockkeyget.trim())) {
                                    CheckQueue();
                                } else {
                                    BleError error = new BleError(ErrorConst.ERROR_TYPE_LOCK, ErrorConst.ERROR_LOCK_LOCKKEYVERIFY_FAIL, "锁内key校验失败");
                                    BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
                                    onCallError(blequeue.getQueuename().trim(), error);
                                }
                            }else
                            {
                                CheckQueue();
                            }
                            break;
                    }
                    break;
                case (byte) 0x07: //楼栋号,楼层号,锁号
                    switch (commandType) {
                        case (byte) 0x12:
                            if (frame.frameData[0] == 0x01) {
                                CheckQueue();
                            } else {
                                BleError error = new BleError(ErrorConst.ERROR_TYPE_NOKNOW, ErrorConst.ERROR_TYPE_NOKNOW, "楼栋号,楼层号,锁号写入失败");
                                BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
                                onCallError(blequeue.getQueuename().trim(), error);
                            }
                            break;
                    }
                    switch (commandType) {
                        case (byte) 0x11:
                            // Payload bytes 0 to 3 hold building, floor and the two room bytes,
                            // saved as parmbuildfloor for BleGetLockBuileFloor_Admin.
                            byte[] buildfloor = new byte[4];
                            System.arraycopy(frame.frameData, 0, buildfloor, 0, 4);
                            if(curSendframe.getWriteparmname().trim().equals("parmbuildfloor")){
                                curSendframe.setWriteparm(buildfloor);
                            }
                            CheckQueue();
                            break;
                    }
                    break;
                case (byte) 0x30: //开门记录
                    switch (commandType) {
                        case (byte) 0x11:
                            // Byte 0 is the open type and bytes 1 to 4 the open time. Types 0x80
                            // and above are negative as a byte, give a negative quotient below and
                            // keep no user name.
                            LogData logData = new LogData();
                            logData.setOpentype(frame.frameData[0]);
                            byte opentype = logData.getOpentype();
                            byte[] opentime = new byte[4];
                            if (opentype != 0) {
                                try {
                                    // The high nibble chooses how bytes 5 to 13 are read: 0 gives
                                    // a card value from bytes 8, 7, 6 and 5 in that order, 1 gives
                                    // a nine-byte GB2312 name. Example: type 0x12 gives 0x12 /
                                    // 0x10 = 1, a name entry. Decoding failures are swallowed, and
                                    // the entry is still kept with its time.
                                    switch (opentype / 0x10) {
                                        case 0:
                                            byte[] card = new byte[4];
                                            for (int i = 0; i < 4; i++) {
                                                card[i] = frame.frameData[8 - i];
                                            }
                                            String resultData = SecurityEncode.byteToString(card);
                                            logData.setUsername(resultData);
                                            break;
                                        case 1:
                                            byte[] name = new byte[9];
                                            System.arraycopy(frame.frameData, 5, name, 0, 9);
                                            resultData = new String(name, "GB2312").trim();
                                            logData.setUsername(resultData);
                                            break;
                                        default:
                                            break;
                                    }
                                } catch (Exception e) {
                                }
                                System.arraycopy(frame.frameData, 1, opentime, 0, 4);
                                logData.setOpentime(opentime);
                                logData.setLogid(0);
                                logList.add(logData);
                            }
                            // The queue advances for every 0x30/0x11 reply, including type-0
                            // entries that were not kept.
                            CheckQueue();
                            break;
                    }
                    break;
                case (byte) 0x22: //用户开门密码
                    switch (commandType) {
                        case (byte) 0x12:
                            if (frame.frameData[0] == 0x01) {
                                CheckQueue();
                            } else {
                                BleError error = new BleError(ErrorConst.ERROR_TYPE_LOCK, ErrorConst.ERROR_LOCK_OPENPASSSET_FAIL, "开门密码设置失败");
                                BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
                                onCallError(blequeue.getQueuename().trim(), error);
                            }
                            break;
                    }
                    switch (commandType) {
                        case (byte) 0x11:
                            // Reads payload bytes from index 8 down to 1 and skips zeros. Example:
                            // bytes 1 to 8 = '6','5','4','3','2','1',0,0 give "123456". A byte 0
                            // of zero or a negative value stores an empty password.
                            if (frame.frameData[0] > 0) {
                                byte[] pwdArray = new byte[8];
                                int pos = 0;
                                for (int i = 8; i > 0; i--) {
                                    if (frame.frameData[i] !=0) {
                                        pwdArray[pos] = frame.frameData[i];
                                        pos++;
                                    }
                                }
                                byte[] pwdArray2 = new byte[pos];
                                System.arraycopy(pwdArray,0,pwdArray2, 0, pos);
                                String strPwd = new String(pwdArray2);
                                // curLockuser was already added to allUserList by the verify-time
                                // reply, so the password lands on the listed object; nulling it
                                // makes the next user-info reply start a new LockUser.
                                curLockuser.setOpenpass(strPwd);
                                curLockuser = null;
                            } else {
                                curLockuser.setOpenpass("");
                                curLockuser = null;
                            }
                            CheckQueue();
                            break;
                    }
                    break;
                case (byte) 0x40: //用户限时
                    switch (commandType) {
                        case (byte) 0x12:
                            if (frame.frameData[0] == 0x01) {
                                CheckQueue();
                            } else {
                                BleError error = new BleError(ErrorConst.ERROR_TYPE_LOCK, ErrorConst.ERROR_LOCK_USER_LIMITEDSET_FAIL, "用户限时设置失败");
                                BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
                                onCallError(blequeue.getQueuename().trim(), error);
                            }
                            break;
                    }
                    switch (commandType) {
                        case (byte) 0x11:

                            // Payload byte 1 equal to 0x80 marks a set period, with the start in
                            // bytes 2 to 5 and the end in bytes 6 to 9.
                            if (frame.frameData[1] == (byte) 0x80) {
                                byte[] startbyte = new byte[4];
                                byte[] endbyte = new byte[4];
                                System.arraycopy(frame.frameData, 2, startbyte, 0, 4);
                                System.arraycopy(frame.frameData, 6, endbyte, 0, 4);
                                curLockuser.setLimitedstart(SecurityEncode.BytearrayToDate(startbyte));
                                curLockuser.setLimitedend(SecurityEncode.BytearrayToDate(endbyte));
                            }
                            if (allUserList == null)
                                allUserList = new ArrayList<LockUser>();
                            // The user is added here whether or not a period was set, so the
                            // verify-time read must be answered before the open-password read that
                            // clears curLockuser.
                            allUserList.add(curLockuser);
                            CheckQueue();
                            break;
                    }
                    break;
                case (byte) 0x11: //添加用户返回
                    switch (commandType) {
                        case (byte) 0x14:
                            // Payload byte 0 is the number the lock assigned; 0 means failure,
                            // which reports an error and drops the link.
                            if (frame.frameData[0] == 0x00) {
                                BleError error = new BleError(ErrorConst.ERROR_TYPE_LOCK, ErrorConst.ERROR_LOCK_USER_ADD_FAIL, "添加锁用户失败");
                                BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
                                onCallError(blequeue.getQueuename().trim(), error);
                                this.disconnect();
                            } else {
                                byte[] usernobyte = new byte[1];
                                usernobyte[0] = frame.frameData[0];
                                // Only the parmuserno frame takes the number, which the following
                                // password and time frames copy into their byte 0; curuser, when
                                // set, gets it too.
                                if(curSendframe.getWriteparmname().equals("parmuserno")) {
                                    curSendframe.setWriteparm(usernobyte);
                                    if(curuser!=null)
                                        curuser.setUserid(usernobyte[0]);
                                }
                                CheckQueue();
                            }
                            break;
                    }
                    break;
                case (byte) 0x12: //获取用户信息
                    // Only during BleGetAllUserForAdmin: payload byte 0 is the user number, bytes
                    // 1 to 9 the GB2312 name and byte 11 the card count. For each user a
                    // verify-time read and an open-password read are queued, in that order.
                    if (commandType == (byte) 0x11 && blequeue.getQueuename().trim().equals("BleGetAllUserForAdmin")) {
                        if (curLockuser == null) {
                            curLockuser = new LockUser();
                        }
                        curLockuser.setUserid(frame.frameData[0]);
                        byte[] namebyte = new byte[9];
                        System.arraycopy(frame.frameData, 1, namebyte, 0, 9);
                        curLockuser.setUsername(SecurityEncode.BytearrayToGB2312(namebyte));
                        curLockuser.setCardconst(frame.frameData[11]);
                        LannomexProtocol protocoldata = LannomexProtocolOperate.SendCommandVerifyTimeGet(curLockuser.getUserid());
                        SendFrame frameverifytime = new SendFrame();
                        frameverifytime.setProtocoldata(protocoldata);
                        frameverifytime.setCommandreturn((byte) 0x11);
                        blequeue.offer(frameverifytime);
                        protocoldata = LannomexProtocolOperate.SendCommandOpenPassGetForUser(curLockuser.getUserid());
                        SendFrame frameGetPwd = new SendFrame();
                        frameGetPwd.setProtocoldata(protocoldata);
                        frameGetPwd.setCommandreturn((byte) 0x11);
                        blequeue.offer(frameGetPwd);
                        // Byte 13 is the next user number. Example with users 1 and 2: count
                        // reply, info(1), time(1), pass(1), info(2), time(2), pass(2). With no
                        // next user the password read is marked as the end; values 0x80 and above
                        // fail the signed test and end the walk too.
                        byte nextUserNo = frame.frameData[13];
                        if (nextUserNo > 0) {
                            LannomexProtocol nextprotocoldata = LannomexProtocolOperate.SendCommandUserForId(nextUserNo);
                            SendFrame framenextuser = new SendFrame();
                            framenextuser.setProtocoldata(nextprotocoldata);
                            framenextuser.setCommandreturn((byte) 0x11);
                            blequeue.offer(framenextuser);
                        } else {
                            frameGetPwd.setIsend(true);
                        }
                    }
                    // CheckQueue runs for every 0x12 data-type reply, whatever the command type or
                    // queue name.
                    CheckQueue();
                    break;
                case (byte) 0x03: //获取锁电量
                    switch (commandType) {
                        case (byte) 0x11:
                            byte[] battery = new byte[1];
                            battery[0] = frame.frameData[0];
                            if (curSendframe.getWriteparmname().trim().equals("parmlockbattery")) {
                                curSendframe.setWriteparm(battery);
                            }
                            CheckQueue();
                            break;
                    }
                    break;
                case (byte) 0x04: //获取用户总数
                    switch (commandType) {
                        case (byte) 0x11:

                            byte[] usercountbytes = new byte[1];
                            usercountbytes[0] = (byte) (frame.frameData[0] & 0x000000ff);
                            if (curSendframe.getWriteparmname().trim().equals("parmusercount")) {
                                curSendframe.setWriteparm(usercountbytes);
                            }
                            // Byte 1 is the first user number. For the user-list command a
                            // positive count and first number start the walk; otherwise the count
                            // frame itself is marked as the end, so CheckQueue reports an empty
                            // list.
                            byte userfirstno = frame.frameData[1];
                            if(blequeue.getQueuename().trim().equals("BleGetAllUserForAdmin")) {
                                if (usercountbytes[0] >0 && userfirstno >0) {
                                    LannomexProtocol protocoldata = LannomexProtocolOperate.SendCommandUserForId(userfirstno);
                                    SendFrame framefirstuser = new SendFrame();
                                    framefirstuser.setProtocoldata(protocoldata);
                                    framefirstuser.setCommandreturn((byte) 0x11);
                                    blequeue.offer(framefirstuser);
                                } else {
                                    curSendframe.setIsend(true);
                                }
                            }
                            break;
                    }
                    // Every 0x04 reply advances the queue, not only command type 0x11.
                    CheckQueue();
                    break;
                case (byte) 0x01: //获取锁时间
                    switch (commandType) {
                        case (byte) 0x11:
                            byte[] locktime = new byte[4];
                            System.arraycopy(frame.frameData,0,locktime,0,4);
                            if(curSendframe.getWriteparmname().trim().equals("parmlocktime")){
                                curSendframe.setWriteparm(locktime);
                            }
                            CheckQueue();
                            break;
                    }
                    break;
                case (byte) 0x10: //删除用户,按名称查找用户
                    switch (commandType) {
                        case (byte) 0x15:
                            if (frame.frameData[0] == 0x01) {
                                CheckQueue();
                            } else {
                                BleError error = new BleError(ErrorConst.ERROR_TYPE_LOCK, ErrorConst.ERROR_LOCK_USER_DELETE_FAIL, "删除锁用户失败");
                                BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
                                onCallError(blequeue.getQueuename().trim(), error);
                            }
                            break;
                        case (byte) 0x11:
                            // A non-zero payload byte 0 is the found user number, saved as
                            // parmsearchuserid for the frames that follow; 0 means the name is
                            // unknown and stops the command with ERROR_LOCK_USER_NOTFIND.
                            if (frame.frameData[0] != 0x00) {
                                byte[] useridbyte = new byte[1];
                                useridbyte[0] = frame.frameData[0];
                                if(curSendframe.getWriteparmname().trim().equals("parmsearchuserid")){
                                    curSendframe.setWriteparm(useridbyte);
                                }
                                CheckQueue();
                            } else {
                                BleError error = new BleError(ErrorConst.ERROR_TYPE_LOCK, ErrorConst.ERROR_LOCK_USER_NOTFIND, "未找到该用户");
                                BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
                                onCallError(blequeue.getQueuename().trim(), error);
                            }
                            break;
                    }
                    break;
                case (byte) 0x50:  //添加卡片
                    switch (commandType) {
                        case (byte) 0x14:
                            // Card frames report progress and never call CheckQueue: 0x06 gives
                            // PROMPT_CARD_PUTCARD, 0x08 finishes the command, 0x07 gives
                            // PROMPT_CARD_REGISTERED and 0x09 reports
                            // ERROR_LOCK_CARD_REGISTERFAIL.
                            if (frame.frameData[0] == 0x06) {
                                BlePrompt prompt = new BlePrompt(PromptConst.PROMPT_TYPE_CARD, PromptConst.PROMPT_CARD_PUTCARD, "请放入卡片...");
                                BroadcaseDevciePrompt("com.lannomex.ACTION_DEVICE_OPERATE_PROMPT", prompt);
                                onCallPrompt(blequeue.getQueuename().trim(), prompt);
                            }
                            break;
                        case (byte) 0x03:
                            if (frame.frameData[0] == 0x08) {
                                BlePrompt prompt = new BlePrompt(PromptConst.PROMPT_TYPE_CARD, PromptConst.PROMPT_CARD_ADDSUCCESS, "卡片添加成功");
                                BroadcaseDevciePrompt("com.lannomex.ACTION_DEVICE_OPERATE_PROMPT", prompt);
                                BroadcastCompletedString("com.lannomex.ACTION_DEVICE_OPERATE_COMPLETED", blequeue.getQueuename().trim(),"卡片添加成功" );
                                onCallCompleted(blequeue.getQueuename().trim(),"卡片添加成功");
                            }
                            if(frame.frameData[0]==0x07){
                                BlePrompt prompt = new BlePrompt(PromptConst.PROMPT_TYPE_CARD, PromptConst.PROMPT_CARD_REGISTERED, "该卡片已注册过");
                                BroadcaseDevciePrompt("com.lannomex.ACTION_DEVICE_OPERATE_PROMPT",prompt);
                                onCallPrompt(blequeue.getQueuename().trim(),prompt);
                            }
                            if(frame.frameData[0]==0x09){
                                BleError error = new BleError(ErrorConst.ERROR_TYPE_DEIVCE,ErrorConst.ERROR_LOCK_CARD_REGISTERFAIL,"卡片注册失败");
                                BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR",error);
                                onCallError(blequeue.getQueuename().trim(), error);
                            }
                            break;
                    }
                    break;
                case (byte) 0x51:  //获取固件版本
                    switch (commandType) {
                        case (byte) 0x11:
                            // Payload bytes 0 to 11 are saved as parmlockromversion; CheckQueue
                            // decodes them as UTF-8 for the lock-info result.
                            byte[] romversion = new byte[12];
                            System.arraycopy(frame.frameData, 0, romversion, 0, 12);
                            if (curSendframe.getWriteparmname().trim().equals("parmlockromversion")) {
                                curSendframe.setWriteparm(romversion);
                            }
                            CheckQueue();
                            break;
                    }
                    break;
            }
        } catch (Exception e) {
            // An exception while handling a reply frees the busy flag and reports
            // ERROR_TYPE_NOKNOW; the queue is left as it is.
            isUseing = false;
            BleError error = new BleError(ErrorConst.ERROR_TYPE_NOKNOW, ErrorConst.ERROR_TYPE_NOKNOW, String.format("%s:%s", getMethodName(), e.getMessage().trim()));
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
            onCallError(blequeue.getQueuename().trim(), error);
        }
    }
    /**
     * Handles 0x99 firmware frames, which are not decoded. Byte 3 is the command type, byte 4 the
     * data type and byte 5 (frameData[2]) the status.
     */
    public void RecevoDataRomUpdate(byte[] receiveData) {
        if (receiveData.length != 20)
            return;
        Log.w(TAG, "lannomex read RXchar romupdate=" + SecurityEncode.byteToString(receiveData));
        // A frame is used only if bytes 1 and 2 sum to 0 as signed values, for example 5 and -5,
        // or both 0.
        if (receiveData[1] + receiveData[2] != 0) {
            return;
        }
        byte dataType = receiveData[4];
        byte commandType = receiveData[3];
        RomUpdateProtocol frame = new RomUpdateProtocol((byte) 0x00);
        // Bytes 3 to 18 are copied, so frameData[0] is the command type, frameData[1] the data
        // type and frameData[2] the status.
        System.arraycopy(receiveData, 3, frame.frameData, 0, 16);
        switch (dataType) {
            case (byte) 0xf0:
                switch (commandType) {
                    case (byte) 0x91:
                        if (frame.frameData[2] == 1) {
                            // Example: a 1000-byte image gives blockcount 7 and remainder 104, and
                            // sending starts with the section at offset 0. An empty image sends
                            // nothing.
                            if (sendfilebyte.length > 0) {
                                fileposition = 0;
                                curblock = 0;
                                //取得文件大小，单位为字节
                                this.filesize = sendfilebyte.length;
                                //取得段数量，每一块16字节，每8块作为一个段
                                blockcount = filesize / 128;
                                //取得尾段字节数量
                                remainder = filesize % 128;
                                this.SendSection(this.fileposition);
                            }
                        }
                        break;
                }
                break;
            case (byte) 0xf1:
                switch (commandType) {
                    case (byte) 0x92:
                        // Status 1 on the whole-file check ends the update: the busy flag is
                        // cleared and "finish" is reported under the queue name.
                        if (frame.frameData[2] == 1) {
                            Log.w(TAG, "update rom ok");
                            isUseing = false;
                            BroadcastCompletedString("com.lannomex.ACTION_DEVICE_OPERATE_COMPLETED", blequeue.getQueuename().trim(), "finish");
                            onCallCompleted(blequeue.getQueuename().trim(), "finish");
                        }
                        break;
                }
                break;
            case (byte) 0xf2:
                switch (commandType) {
                    case (byte) 0x92:
                        // Status 1 means the last section was accepted; any other status resends
                        // the section at fileposition.
                        if (frame.frameData[2] == 1) {
                            // The whole-file check is sent when the padded tail was already sent
                            // or the accepted section ends exactly at the file end; otherwise the
                            // next section goes out.
                            if (sendfinish || this.fileposition + 128 == this.filesize) {
                                int filesum = 0;
                                // The file checksum is the sum of all bytes as unsigned values (0
                                // to 255) in an int.
                                for (int i = 0; i < this.filesize; i++) {
                                    filesum += (sendfilebyte[i] & 0x0ff);
                                }
                                byte[] sendFrame = RomProtocolOperate.SendCommandRomFileVerify(filesum);
                                SendData(sendFrame, (byte) 0x92, (byte) 0xf1);

                            } else {
                                // Trace for 1000 bytes (blockcount 7): acks at offsets 0 to 640
                                // each move on by 128; the ack at 768 has curblock 6, so 7 < 7
                                // fails and the 104-byte tail goes out from 896. For 1024 bytes
                                // (blockcount 8) the ack at 896 matches 896 + 128 = 1024 and goes
                                // straight to the file check.
                                curblock = fileposition / 128;
                                if (curblock + 1 < blockcount) {
                                    this.fileposition += 128;
                                    // Progress is broadcast as the new byte offset under the queue
                                    // name on the completed action; the listener is not called for
                                    // progress.
                                    BroadcastCompletedString("com.lannomex.ACTION_DEVICE_OPERATE_COMPLETED", blequeue.getQueuename().trim(), String
                                            .valueOf(this.fileposition));
                                    this.SendSection(this.fileposition);
                                    Log.w(TAG, "lannomex fileposition:" + this.fileposition);
                                } else {
                                    this.fileposition += 128;
                                    Log.w(TAG, "lannomex fileposition last:" + this.fileposition);
                                    int lastseclen = this.filesize - this.fileposition;
                                    byte[] sendFrame;
                                    if (lastseclen != 0) {
                                        // The tail is copied into a zeroed 128-byte buffer, so the
                                        // last section still has eight full blocks and its
                                        // checksum counts the padding as zeros.
                                        byte[] lastsecbyte = new byte[128];
                                        int sumsection = 0;
                                        System.arraycopy(sendfilebyte, this.fileposition, lastsecbyte, 0, lastseclen);
                                        for (int i = 0; i < 8; i++) {
                                            byte[] sendframebyte = new byte[16];
                                            int curfilepos = i * 16;
                                            // Block addresses are 1-based 16-byte block numbers:
                                            // offset 896 gives blocks 57 to 64.
                                            int blockaddress = 1 + (this.fileposition + curfilepos) / 16;
                                            System.arraycopy(lastsecbyte, curfilepos, sendframebyte, 0, 16);
                                            int tempblocksum = 0;
                                            for (int j = 0; j < sendframebyte.length; j++) {
                                                tempblocksum += (sendframebyte[j] & 0x0ff);
                                            }
                                            sumsection += tempblocksum;
                                            sendFrame = RomProtocolOperate.SendCommandRomUpdateData(blockaddress, sendframebyte);
                                            this.writeRXCharacteristic(sendFrame);
                                            sendfinish = true;
                                        }
                                        int startaddr = 1 + this.fileposition / 16;
                                        int endaddr = startaddr + 7;
                                        sendFrame = RomProtocolOperate.SendCommandRomSectionVerify(startaddr, endaddr, sumsection);
                                        SendData(sendFrame, (byte) 0x92, (byte) 0xf2);
                                    }
                                }
                            }
                        } else {
                            this.SendSection(this.fileposition);
                        }
                        break;
                }
                break;
        }
    }
    /**
     * Writes the 128 bytes at filepos as eight 16-byte blocks, each with its 1-based block
     * address, then asks the lock to check the section by start address, end address and unsigned
     * byte sum. Example: filepos 128 gives blocks 9 to 16. Full blocks are copied, so filepos +
     * 128 must not pass the end of sendfilebyte.
     */
    public void SendSection(int filepos) {
        int sumsection = 0;
        for (int i = 0; i < 8; i++) {
            byte[] sendframebyte = new byte[16];
            int curfilepos = i * 16 + filepos;
            int blockaddress = 1 + curfilepos / 16;
            System.arraycopy(sendfilebyte, curfilepos, sendframebyte, 0, 16);
            int tempblocksum = 0;
            for (int j = 0; j < sendframebyte.length; j++) {
                tempblocksum += (sendframebyte[j] & 0x0ff);
            }
            sumsection += tempblocksum;
            byte[] sendFrame = RomProtocolOperate.SendCommandRomUpdateData(blockaddress, sendframebyte);
            this.writeRXCharacteristic(sendFrame);
        }
        int startaddr = 1 + filepos / 16;
        int endaddr = startaddr + 7;
        // The section check goes through SendData so that its acknowledgement is accepted by the
        // reply gate.
        SystemClock.sleep(50);
        byte[] sendFrame = RomProtocolOperate.SendCommandRomSectionVerify(startaddr, endaddr, sumsection);
        SendData(sendFrame, (byte) 0x92, (byte) 0xf2);
    }

    /**
     * Stores the login data and requests an admin login, then starts connecting; the login runs
     * from onDescriptorWrite once notifications are on. Returns -2 for a null item or a MAC
     * rejected by VerifyMac; otherwise 0, whatever connect reports, and the outcome arrives
     * through the connect, timeout or error callbacks.
     */
    public int BleConnectForAdmin(LannomexBleDeviceItem bleDeviceItem, String apartKey, String adminPass){
        deviceItem = bleDeviceItem;
        this.apartKey = apartKey;
        this.adminPass = adminPass;
        temploginType = 1;
        if(bleDeviceItem==null)
            return -2;
        if(!SecurityEncode.VerifyMac(bleDeviceItem.mac)){
            return -2;
        }
        try {
            connectcount = 0;
            connect(deviceItem.mac.trim());
        } catch (Exception e) {
            BleError error = new BleError(ErrorConst.ERROR_TYPE_NOKNOW, ErrorConst.ERROR_TYPE_NOKNOW, String.format("%s:%s", getMethodName(), e.getMessage().trim()));
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
            onCallError(blequeue.getQueuename().trim(), error);
        }
        return 0;
    }

    /**
     * Same as BleConnectForAdmin but requests the access-control login, which only checks the
     * apartment key.
     */
    public int BleConnectForAccessControl(LannomexBleDeviceItem bleDeviceItem, String apartKey){
        deviceItem = bleDeviceItem;
        this.apartKey = apartKey;
        this.adminPass = adminPass;
        temploginType = 2;
        if(bleDeviceItem==null){
            return -2;
        }
        if(!SecurityEncode.VerifyMac(bleDeviceItem.mac)){
            return -2;
        }
        try {
              connectcount = 0;
              connect(deviceItem.mac.trim());
        } catch (Exception e) {
            BleError error = new BleError(ErrorConst.ERROR_TYPE_NOKNOW, ErrorConst.ERROR_TYPE_NOKNOW, String.format("%s:%s", getMethodName(), e.getMessage().trim()));
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
            onCallError(blequeue.getQueuename().trim(), error);
        }
        return 0;
    }

    /**
     * Clearing isConnecting makes the coming STATE_DISCONNECTED take the teardown branch instead
     * of reconnecting, and blanking the address makes the next connect build a new GATT object.
     */
    public int BleDisconnect(){
        try {
            disconnect();
            mBluetoothDeviceAddress="";
            isConnecting = false;
            isConnect = false;
        } catch (Exception e) {
            BleError error = new BleError(ErrorConst.ERROR_TYPE_NOKNOW, ErrorConst.ERROR_TYPE_NOKNOW, String.format("%s:%s", getMethodName(), e.getMessage().trim()));
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
            onCallError(blequeue.getQueuename().trim(), error);
        }
        return 0;
    }


    /**
     * Queues the apartment-key check, then the login for user number 0xfa with the admin password;
     * the second frame is the end frame whose return type CheckQueue treats as a login.
     */
    private void BleLoginLockForAdmin(String apartKey,String adminPass) {
        try {
            isUseing = true;
            blequeue.clear();
            bleparmlist.clear();
            curSendframe = null;

            // During the login, callbacks and broadcasts report this queue name; CheckQueue
            // recognises the login by the last frame's return type.
            blequeue.setQueuename(getMethodName());
            byte[] apartkey = apartKey.trim().getBytes();

            LannomexProtocol protocoldata = LannomexProtocolOperate.SendCommandVerifyApart(apartkey);
            SendFrame frame = new SendFrame();
            frame.setProtocoldata(protocoldata);
            frame.setCommandreturn((byte) 0x19);
            blequeue.offer(frame);

            protocoldata = LannomexProtocolOperate.SendCommandLogin((byte) 0xfa, adminPass.trim());
            frame = new SendFrame();
            frame.setIsend(true);
            // Index 0 is one frame shallower than getMethodName()'s index 1 because no helper
            // frame sits in between, so both name the method that contains the call. The value
            // must equal a literal that CheckQueue compares against, here "BleLoginLockForAdmin".
            // Renaming the method silently drops the completion branch.
            frame.setReturntype(new Throwable().getStackTrace()[0].getMethodName());
            frame.setProtocoldata(protocoldata);
            frame.setCommandreturn((byte) 0x19);
            blequeue.offer(frame);

            ExecuteCommandStart();
        } catch (Exception e) {
            BleError error = new BleError(ErrorConst.ERROR_TYPE_NOKNOW, ErrorConst.ERROR_TYPE_NOKNOW, String.format("%s:%s", getMethodName(), e.getMessage().trim()));
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
            onCallError(blequeue.getQueuename().trim(), error);
        }

    }

    /**
     * A single apartment-key frame is both first and end frame, so its accepted reply completes
     * the access-control login.
     */
    private void BleLoginLockForAccessControl(String apartKey) {
        try {
            isUseing = true;
            blequeue.clear();
            bleparmlist.clear();
            curSendframe = null;

            blequeue.setQueuename(getMethodName());
            byte[] apartkey = apartKey.trim().getBytes();

            LannomexProtocol protocoldata = LannomexProtocolOperate.SendCommandVerifyApart(apartkey);
            SendFrame frame = new SendFrame();
            frame.setProtocoldata(protocoldata);
            frame.setIsend(true);
            frame.setReturntype(new Throwable().getStackTrace()[0].getMethodName());
            frame.setCommandreturn((byte) 0x19);
            blequeue.offer(frame);
            ExecuteCommandStart();
        } catch (Exception e) {
            BleError error = new BleError(ErrorConst.ERROR_TYPE_NOKNOW, ErrorConst.ERROR_TYPE_NOKNOW, String.format("%s:%s", getMethodName(), e.getMessage().trim()));
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
            onCallError(blequeue.getQueuename().trim(), error);
        }
    }

    /**
     * Needs an access-control login (loginType 2). Writes building, floor and room, then the name;
     * the return type matches no special case, so CheckQueue reports an empty completion.
     */
    public int BleInitAccessControl(String lockName, Byte buildKey, Byte floorKey, short roomKey) {
        try {
            if (isUseing)
                return ErrorConst.ERROR_DEVICE_ISUSED;
            if (!isConnect)
                return ErrorConst.ERROR_DEVICE_NOCONNECT;
            if (loginType != 2)
                return ErrorConst.ERROR_DEVICE_UNAUTHORIZED;
            isUseing = true;

            blequeue.clear();
            blequeue.setQueuename("BleInitAccessControl");
            bleparmlist.clear();
            curSendframe = null;
            LannomexProtocol protocoldata = LannomexProtocolOperate.SendCommandWriteLockBuildFloor(buildKey, floorKey, roomKey);
            SendFrame frame = new SendFrame();
            frame.setProtocoldata(protocoldata);
            frame.setCommandreturn((byte) 0x12);
            blequeue.offer(frame);

            protocoldata = LannomexProtocolOperate.SendCommandDoorName(lockName.trim());
            frame = new SendFrame();
            frame.setProtocoldata(protocoldata);
            frame.setIsend(true);
            frame.setReturntype(getMethodName());
            frame.setCommandreturn((byte) 0x12);
            blequeue.offer(frame);

            ExecuteCommandStart();
        } catch (Exception e) {
            BleError error = new BleError(ErrorConst.ERROR_TYPE_NOKNOW, ErrorConst.ERROR_TYPE_NOKNOW, String.format("%s:%s", getMethodName(), e.getMessage().trim()));
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
            onCallError(blequeue.getQueuename().trim(), error);
        }
        return 0;
    }

    /**
     * Admin-only sequence: write the lock key, write building, floor and room, send a delete with
     * user number 0xfb, then set the name. The queue name makes CheckQueue request a disconnect
     * when it finishes.
     */
    public int BleInitLock_Admin(String lockKey, String lockName, byte buildkey, byte floorkey, short roomkey) {
        try {
            if (isUseing)
                return ErrorConst.ERROR_DEVICE_ISUSED;
            if (!isConnect)
                return ErrorConst.ERROR_DEVICE_NOCONNECT;
            if (loginType != 1)
                return ErrorConst.ERROR_DEVICE_UNAUTHORIZED;
            isUseing = true;

            blequeue.clear();
            blequeue.setQueuename("BleInitLock_Admin");
            bleparmlist.clear();
            curSendframe = null;
            this.lockKey = lockKey;
            deviceItem = deviceItem;

            LannomexProtocol protocoldata = LannomexProtocolOperate.SendCommandWriteLockKey(lockKey.trim());
             SendFrame frame = new SendFrame();
             frame.setProtocoldata(protocoldata);
             frame.setCommandreturn((byte) 0x12);
             blequeue.offer(frame);

             protocoldata = LannomexProtocolOperate.SendCommandWriteLockBuildFloor(buildkey, floorkey, roomkey);
             frame = new SendFrame();
             frame.setProtocoldata(protocoldata);
             frame.setCommandreturn((byte) 0x12);
             blequeue.offer(frame);

            protocoldata = LannomexProtocolOperate.SendCommandDelUser((byte) 0xfb);
            frame = new SendFrame();
            frame.setProtocoldata(protocoldata);
            frame.setCommandreturn((byte) 0x15);
            blequeue.offer(frame);

            protocoldata = LannomexProtocolOperate.SendCommandDoorName(lockName.trim());
            frame = new SendFrame();
            frame.setProtocoldata(protocoldata);
            frame.setIsend(true);
            frame.setReturntype(getMethodName());
            frame.setCommandreturn((byte) 0x12);
            blequeue.offer(frame);

            ExecuteCommandStart();
        } catch (Exception e) {
            BleError error = new BleError(ErrorConst.ERROR_TYPE_NOKNOW, ErrorConst.ERROR_TYPE_NOKNOW, String.format("%s:%s", getMethodName(), e.getMessage().trim()));
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
            onCallError(blequeue.getQueuename().trim(), error);
        }
        return 0;
    }

    /**
     * As the other overload, with an optional user added between the delete and the rename: add
     * user (its number saved as parmuserno), then admin password, verify time and open password,
     * each patched with that number at byte 0. The rename frame is last and ends the command.
     */
    public int BleInitLock_Admin(String lockKey, String lockName,LockUser user, byte buildkey, byte floorkey, short roomkey) {
        try {
            if (isUseing)
                return ErrorConst.ERROR_DEVICE_ISUSED;
            if (!isConnect)
                return ErrorConst.ERROR_DEVICE_NOCONNECT;
            if (loginType != 1)
                return ErrorConst.ERROR_DEVICE_UNAUTHORIZED;
            isUseing = true;

            blequeue.clear();
            blequeue.setQueuename("BleInitLock_Admin");
            bleparmlist.clear();
            curSendframe = null;
            this.lockKey = lockKey;
            deviceItem = deviceItem;

            LannomexProtocol protocoldata = LannomexProtocolOperate.SendCommandWriteLockKey(lockKey.trim());
            SendFrame frame = new SendFrame();
            frame.setProtocoldata(protocoldata);
            frame.setCommandreturn((byte) 0x12);
            blequeue.offer(frame);

            protocoldata = LannomexProtocolOperate.SendCommandWriteLockBuildFloor(buildkey, floorkey, roomkey);
            frame = new SendFrame();
            frame.setProtocoldata(protocoldata);
            frame.setCommandreturn((byte) 0x12);
            blequeue.offer(frame);

            protocoldata = LannomexProtocolOperate.SendCommandDelUser((byte) 0xfb);
            frame = new SendFrame();
            frame.setProtocoldata(protocoldata);
            frame.setCommandreturn((byte) 0x15);
            blequeue.offer(frame);

            if(user!=null) {
                ///////////////添加用户///////////////////////////
                protocoldata = LannomexProtocolOperate.SendCommandAddUser(user.getUsername());
                frame = new SendFrame();
                frame.setIsresult(true);
                frame.setWriteparmname("parmuserno");
                frame.setProtocoldata(protocoldata);
                frame.setCommandreturn((byte) 0x14);
                blequeue.offer(frame);

                ///////////设置管理员密码///////////////////////
                protocoldata = LannomexProtocolOperate.SendCommandAdminPassSetting((byte) 0, user.getUserpass());
                frame = new SendFrame();
                frame.setIswaitparm(true);
                frame.setReadparmpos(0);
                frame.setReadparmname("parmuserno");
                frame.setProtocoldata(protocoldata);
                frame.setCommandreturn((byte) 0x12);
                blequeue.offer(frame);

                ///////////////设置用户时间//////////////////////
                protocoldata = LannomexProtocolOperate.SendCommandSetVerifyTime((byte) 0x00, user.getLimitedstart(), user.getLimitedend());
                frame = new SendFrame();
                frame.setIswaitparm(true);
                frame.setReadparmpos(0);
                frame.setReadparmname("parmuserno");
                frame.setProtocoldata(protocoldata);
                frame.setCommandreturn((byte) 0x12);
                blequeue.offer(frame);

                /////////设置用户开门密码///////////////////////
                protocoldata = LannomexProtocolOperate.SendCommandOpenPassSetForUser((byte) 0, user.getOpenpass());
                frame = new SendFrame();
                frame.setIswaitparm(true);
                frame.setReadparmpos(0);
                frame.setReadparmname("parmuserno");
                frame.setProtocoldata(protocoldata);
                frame.setReturntype(getMethodName());
                blequeue.offer(frame);
            }
                protocoldata = LannomexProtocolOperate.SendCommandDoorName(lockName.trim());
                frame = new SendFrame();
                frame.setProtocoldata(protocoldata);
                frame.setIsend(true);
                frame.setReturntype(getMethodName());
                frame.setCommandreturn((byte) 0x12);
                blequeue.offer(frame);
                ExecuteCommandStart();

            } catch(Exception e){
                BleError error = new BleError(ErrorConst.ERROR_TYPE_NOKNOW, ErrorConst.ERROR_TYPE_NOKNOW, String.format("%s:%s", getMethodName(), e.getMessage().trim()));
                BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
                onCallError(blequeue.getQueuename().trim(), error);
            }
            return 0;
        }

    /**
     * Like BleInitLock_Admin with a user but without the rename. With a user the open-password
     * frame ends the command; without one, the delete frame, the last one queued, is marked as the
     * end.
     */
    public int BleInitLockNoname_Admin(String lockKey, LockUser user, byte buildkey, byte floorkey, short roomkey) {
        try {
            if (isUseing)
                return ErrorConst.ERROR_DEVICE_ISUSED;
            if (!isConnect)
                return ErrorConst.ERROR_DEVICE_NOCONNECT;
            if (loginType != 1)
                return ErrorConst.ERROR_DEVICE_UNAUTHORIZED;
            isUseing = true;

            blequeue.clear();
            blequeue.setQueuename("BleInitLockNoname_Admin");
            bleparmlist.clear();
            curSendframe = null;
            this.lockKey = lockKey;
            deviceItem = deviceItem;

            LannomexProtocol protocoldata = LannomexProtocolOperate.SendCommandWriteLockKey(lockKey.trim());
            SendFrame frame = new SendFrame();
            frame.setProtocoldata(protocoldata);
            frame.setCommandreturn((byte) 0x12);
            blequeue.offer(frame);

            protocoldata = LannomexProtocolOperate.SendCommandWriteLockBuildFloor(buildkey, floorkey, roomkey);
            frame = new SendFrame();
            frame.setProtocoldata(protocoldata);
            frame.setCommandreturn((byte) 0x12);
            blequeue.offer(frame);

            protocoldata = LannomexProtocolOperate.SendCommandDelUser((byte) 0xfb);
            frame = new SendFrame();
            frame.setProtocoldata(protocoldata);
            frame.setCommandreturn((byte) 0x15);
            blequeue.offer(frame);

            if(user!=null) {
                ///////////////添加用户///////////////////////////
                protocoldata = LannomexProtocolOperate.SendCommandAddUser(user.getUsername());
                frame = new SendFrame();
                frame.setIsresult(true);
                frame.setWriteparmname("parmuserno");
                frame.setProtocoldata(protocoldata);
                frame.setCommandreturn((byte) 0x14);
                blequeue.offer(frame);

                ///////////设置管理员密码///////////////////////
                protocoldata = LannomexProtocolOperate.SendCommandAdminPassSetting((byte) 0, user.getUserpass());
                frame = new SendFrame();
                frame.setIswaitparm(true);
                frame.setReadparmpos(0);
                frame.setReadparmname("parmuserno");
                frame.setProtocoldata(protocoldata);
                frame.setCommandreturn((byte) 0x12);
                blequeue.offer(frame);

                ///////////////设置用户时间//////////////////////
                protocoldata = LannomexProtocolOperate.SendCommandSetVerifyTime((byte) 0x00, user.getLimitedstart(), user.getLimitedend());
                frame = new SendFrame();
                frame.setIswaitparm(true);
                frame.setReadparmpos(0);
                frame.setReadparmname("parmuserno");
                frame.setProtocoldata(protocoldata);
                frame.setCommandreturn((byte) 0x12);
                blequeue.offer(frame);

                /////////设置用户开门密码///////////////////////
                protocoldata = LannomexProtocolOperate.SendCommandOpenPassSetForUser((byte) 0, user.getOpenpass());
                frame = new SendFrame();
                frame.setIswaitparm(true);
                frame.setReadparmpos(0);
                frame.setIsend(true);
                frame.setReadparmname("parmuserno");
                frame.setProtocoldata(protocoldata);
                frame.setReturntype(getMethodName());
                blequeue.offer(frame);
                }else
                 { frame.setIsend(true); frame.setReturntype(getMethodName()); }

                ExecuteCommandStart();

            } catch(Exception e){
                BleError error = new BleError(ErrorConst.ERROR_TYPE_NOKNOW, ErrorConst.ERROR_TYPE_NOKNOW, String.format("%s:%s", getMethodName(), e.getMessage().trim()));
                BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
                onCallError(blequeue.getQueuename().trim(), error);
            }
            return 0;
        }

    /**
     * One rename frame; the queue name makes CheckQueue request a disconnect after it completes.
     */
    public int BleUpdateBleName_Admin(String lockName){
        try {
            if (isUseing)
                return ErrorConst.ERROR_DEVICE_ISUSED;
            if (!isConnect)
                return ErrorConst.ERROR_DEVICE_NOCONNECT;
            if (loginType != 1)
                return ErrorConst.ERROR_DEVICE_UNAUTHORIZED;
            isUseing = true;
            blequeue.clear();
            blequeue.setQueuename("BleUpdateBleName_Admin");
            bleparmlist.clear();
            curSendframe = null;
            LannomexProtocol protocoldata = LannomexProtocolOperate.SendCommandDoorName(lockName.trim());
            SendFrame frame = new SendFrame();
            frame.setProtocoldata(protocoldata);
            frame.setIsend(true);
            frame.setReturntype(getMethodName());
            frame.setCommandreturn((byte) 0x12);
            blequeue.offer(frame);

            ExecuteCommandStart();
        } catch (Exception e) {
            BleError error = new BleError(ErrorConst.ERROR_TYPE_NOKNOW, ErrorConst.ERROR_TYPE_NOKNOW, String.format("%s:%s", getMethodName(), e.getMessage().trim()));
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
            onCallError(blequeue.getQueuename().trim(), error);
        }
        return 0;
    }

    /**
     * Reads and checks the lock key, adds the user, and patches the assigned number into the
     * admin-password, verify-time and open-password frames; the result reported is that number.
     */
    public int BleCheckIn_Admin(String lockKey,LockUser user) {
        try {
            if (isUseing)
                return ErrorConst.ERROR_DEVICE_ISUSED;
            if (!isConnect)
                return ErrorConst.ERROR_DEVICE_NOCONNECT;
            if (loginType != 1)
                return ErrorConst.ERROR_DEVICE_UNAUTHORIZED;
            isUseing = true;
            blequeue.clear();
            blequeue.setQueuename(getMethodName());
            bleparmlist.clear();
            curSendframe = null;
            curuser = LockUser.Clone(user);
            this.lockKey = lockKey;

            LannomexProtocol protocoldata = LannomexProtocolOperate.SendCommandGetLockKey();
            SendFrame frame = new SendFrame();
            frame.setProtocoldata(protocoldata);
            frame.setIsresult(true);
            frame.setWriteparmname("parmlockkey");
            frame.setCommandreturn((byte) 0x11);
            blequeue.offer(frame);

            ///////////////添加用户///////////////////////////
            protocoldata = LannomexProtocolOperate.SendCommandAddUser(user.getUsername());
            frame = new SendFrame();
            frame.setIsresult(true);
            frame.setWriteparmname("parmuserno");
            frame.setProtocoldata(protocoldata);
            frame.setCommandreturn((byte) 0x14);
            blequeue.offer(frame);

            ///////////设置管理员密码///////////////////////
            protocoldata = LannomexProtocolOperate.SendCommandAdminPassSetting((byte) 0, user.getUserpass());
            frame = new SendFrame();
            frame.setIswaitparm(true);
            frame.setReadparmpos(0);
            frame.setReadparmname("parmuserno");
            frame.setProtocoldata(protocoldata);
            frame.setCommandreturn((byte) 0x12);
            blequeue.offer(frame);

            ///////////////设置用户时间//////////////////////
            protocoldata = LannomexProtocolOperate.SendCommandSetVerifyTime((byte) 0x00, user.getLimitedstart(), user.getLimitedend());
            frame = new SendFrame();
            frame.setIswaitparm(true);
            frame.setReadparmpos(0);
            frame.setReadparmname("parmuserno");
            frame.setProtocoldata(protocoldata);
            frame.setCommandreturn((byte) 0x12);
            blequeue.offer(frame);

            /////////设置用户开门密码///////////////////////
            protocoldata = LannomexProtocolOperate.SendCommandOpenPassSetForUser((byte) 0, user.getOpenpass());
            frame = new SendFrame();
            frame.setIswaitparm(true);
            frame.setReadparmpos(0);
            frame.setReadparmname("parmuserno");
            frame.setProtocoldata(protocoldata);
            frame.setIsend(true);
            frame.setReturntype(getMethodName());
            blequeue.offer(frame);
            ExecuteCommandStart();
        } catch (Exception e) {
            BleError error = new BleError(ErrorConst.ERROR_TYPE_NOKNOW, ErrorConst.ERROR_TYPE_NOKNOW, String.format("%s:%s", getMethodName(), e.getMessage().trim()));
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
            onCallError(blequeue.getQueuename().trim(), error);
        }
        return 0;
    }

    /**
     * Key check, then a name search whose number replaces byte 0 of the delete frame. An unknown
     * name stops at the search with ERROR_LOCK_USER_NOTFIND, so nothing is deleted.
     */
    public int BleCheckoutForName_Admin(String lockKey, String username) {
        try {
            if (isUseing)
                return ErrorConst.ERROR_DEVICE_ISUSED;
            if (!isConnect)
                return ErrorConst.ERROR_DEVICE_NOCONNECT;
            if (loginType != 1)
                return ErrorConst.ERROR_DEVICE_UNAUTHORIZED;
            isUseing = true;
            blequeue.clear();
            blequeue.setQueuename(getMethodName());
            bleparmlist.clear();
            curSendframe = null;
            this.lockKey = lockKey;

            LannomexProtocol protocoldata = LannomexProtocolOperate.SendCommandGetLockKey();
            SendFrame frame = new SendFrame();
            frame.setProtocoldata(protocoldata);
            frame.setIsresult(true);
            frame.setWriteparmname("parmlockkey");
            frame.setCommandreturn((byte) 0x11);
            blequeue.offer(frame);

            protocoldata = LannomexProtocolOperate.SendCommandSearchName(username.trim());
            frame = new SendFrame();
            frame.setIsresult(true);
            frame.setWriteparmname("parmsearchuserid");
            frame.setProtocoldata(protocoldata);
            frame.setCommandreturn((byte) 0x11);
            blequeue.offer(frame);

            protocoldata = LannomexProtocolOperate.SendCommandDelUser((byte) 0);
            frame = new SendFrame();
            frame.setIswaitparm(true);
            frame.setReadparmname("parmsearchuserid");
            frame.setReadparmpos(0);
            frame.setProtocoldata(protocoldata);
            frame.setCommandreturn((byte) 0x15);
            frame.setIsend(true);
            frame.setReturntype(getMethodName());
            blequeue.offer(frame);
            ExecuteCommandStart();
        } catch (Exception e) {
            BleError error = new BleError(ErrorConst.ERROR_TYPE_NOKNOW, ErrorConst.ERROR_TYPE_NOKNOW, String.format("%s:%s", getMethodName(), e.getMessage().trim()));
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
            onCallError(blequeue.getQueuename().trim(), error);
        }
        return 0;
    }

    /**
     * Key check, then a delete by the given number, without a search.
     */
    public int BleCheckoutForId_Admin(String lockKey, byte user_id) {
        try {
            if (isUseing)
                return ErrorConst.ERROR_DEVICE_ISUSED;
            if (!isConnect)
                return ErrorConst.ERROR_DEVICE_NOCONNECT;
            if (loginType != 1)
                return ErrorConst.ERROR_DEVICE_UNAUTHORIZED;
            isUseing = true;
            blequeue.clear();
            blequeue.setQueuename(getMethodName());
            bleparmlist.clear();
            curSendframe = null;
            this.lockKey = lockKey;

            LannomexProtocol protocoldata = LannomexProtocolOperate.SendCommandGetLockKey();
            SendFrame frame = new SendFrame();
            frame.setProtocoldata(protocoldata);
            frame.setIsresult(true);
            frame.setWriteparmname("parmlockkey");
            frame.setCommandreturn((byte) 0x11);
            blequeue.offer(frame);

            protocoldata = LannomexProtocolOperate.SendCommandDelUser(user_id);
            frame = new SendFrame();
            frame.setProtocoldata(protocoldata);
            frame.setCommandreturn((byte) 0x15);
            frame.setIsend(true);
            frame.setReturntype(getMethodName());
            blequeue.offer(frame);
            ExecuteCommandStart();
        } catch (Exception e) {
            BleError error = new BleError(ErrorConst.ERROR_TYPE_NOKNOW, e.hashCode(), "BleCheckInForAdmin:" + e.getMessage().toString());
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
            onCallError(blequeue.getQueuename().trim(), error);
        }
        return 0;
    }

    /**
     * Key check, name search, then a new verify period written for the found number, patched into
     * byte 0.
     */
    public int BleContinueForName_Admin(String lockKey, String username, Date startdate, Date enddate) {
        try {
            if (isUseing)
                return ErrorConst.ERROR_DEVICE_ISUSED;
            if (!isConnect)
                return ErrorConst.ERROR_DEVICE_NOCONNECT;
            if (loginType != 1)
                return ErrorConst.ERROR_DEVICE_UNAUTHORIZED;
            isUseing = true;
            blequeue.clear();
            blequeue.setQueuename(getMethodName());
            bleparmlist.clear();
            curSendframe = null;
            this.lockKey = lockKey;

            LannomexProtocol protocoldata = LannomexProtocolOperate.SendCommandGetLockKey();
            SendFrame frame = new SendFrame();
            frame.setProtocoldata(protocoldata);
            frame.setIsresult(true);
            frame.setWriteparmname("parmlockkey");
            frame.setCommandreturn((byte) 0x11);
            blequeue.offer(frame);

            protocoldata = LannomexProtocolOperate.SendCommandSearchName(username.trim());
            frame = new SendFrame();
            frame.setIsresult(true);
            frame.setWriteparmname("parmsearchuserid");
            frame.setProtocoldata(protocoldata);
            frame.setCommandreturn((byte) 0x11);
            blequeue.offer(frame);

            protocoldata = LannomexProtocolOperate.SendCommandSetVerifyTime((byte) 0x00, startdate, enddate);
            frame = new SendFrame();
            frame.setIswaitparm(true);
            frame.setReadparmpos(0);
            frame.setReadparmname("parmsearchuserid");
            frame.setProtocoldata(protocoldata);
            frame.setIsend(true);
            frame.setReturntype(getMethodName());
            frame.setCommandreturn((byte) 0x12);
            blequeue.offer(frame);
            ExecuteCommandStart();
        } catch (Exception e) {
            BleError error = new BleError(ErrorConst.ERROR_TYPE_NOKNOW, ErrorConst.ERROR_TYPE_NOKNOW, String.format("%s:%s", getMethodName(), e.getMessage().trim()));
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
            onCallError(blequeue.getQueuename().trim(), error);
        }
        return 0;
    }

    /**
     * Key check, then a new verify period written directly for the given number.
     */
    public int BleContinueForId_Admin(String lockKey, byte user_id, Date startdate, Date enddate) {
        try {
            if (isUseing)
                return ErrorConst.ERROR_DEVICE_ISUSED;
            if (!isConnect)
                return ErrorConst.ERROR_DEVICE_NOCONNECT;
            if (loginType != 1)
                return ErrorConst.ERROR_DEVICE_UNAUTHORIZED;
            isUseing = true;
            blequeue.clear();
            blequeue.setQueuename(getMethodName());
            bleparmlist.clear();
            curSendframe = null;
            this.lockKey = lockKey;

            LannomexProtocol protocoldata = LannomexProtocolOperate.SendCommandGetLockKey();
            SendFrame frame = new SendFrame();
            frame.setProtocoldata(protocoldata);
            frame.setIsresult(true);
            frame.setWriteparmname("parmlockkey");
            frame.setCommandreturn((byte) 0x11);
            blequeue.offer(frame);

            protocoldata = LannomexProtocolOperate.SendCommandSetVerifyTime(user_id, startdate, enddate);
            frame = new SendFrame();
            frame.setProtocoldata(protocoldata);
            frame.setIsend(true);
            frame.setReturntype(getMethodName());
            frame.setCommandreturn((byte) 0x12);
            blequeue.offer(frame);

            ExecuteCommandStart();
        } catch (Exception e) {
            BleError error = new BleError(ErrorConst.ERROR_TYPE_NOKNOW, ErrorConst.ERROR_TYPE_NOKNOW, String.format("%s:%s", getMethodName(), e.getMessage().trim()));
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
            onCallError(blequeue.getQueuename().trim(), error);
        }
        return 0;
    }

    /**
     * Key check, then a delete with user number 0xfb as the end frame.
     */
    public int BleClearAllUser_Admin(String lockKey) {
        try {
            if (isUseing)
                return ErrorConst.ERROR_DEVICE_ISUSED;
            if (!isConnect)
                return ErrorConst.ERROR_DEVICE_NOCONNECT;
            if (loginType != 1)
                return ErrorConst.ERROR_DEVICE_UNAUTHORIZED;
            isUseing = true;

            deviceItem = deviceItem;
            blequeue.clear();
            blequeue.clear();
            blequeue.setQueuename(getMethodName());
            this.lockKey = lockKey;

            LannomexProtocol protocoldata = LannomexProtocolOperate.SendCommandGetLockKey();
            SendFrame frame = new SendFrame();
            frame.setProtocoldata(protocoldata);
            frame.setIsresult(true);
            frame.setWriteparmname("parmlockkey");
            frame.setCommandreturn((byte) 0x11);
            blequeue.offer(frame);

            protocoldata = LannomexProtocolOperate.SendCommandDelUser((byte) 0xfb);
            frame = new SendFrame();
            frame.setProtocoldata(protocoldata);
            frame.setCommandreturn((byte) 0x15);
            frame.setIsend(true);
            frame.setReturntype(getMethodName());
            blequeue.offer(frame);
            ExecuteCommandStart();
        } catch (Exception e) {
            BleError error = new BleError(ErrorConst.ERROR_TYPE_NOKNOW, ErrorConst.ERROR_TYPE_NOKNOW, String.format("%s:%s", getMethodName(), e.getMessage().trim()));
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
            onCallError(blequeue.getQueuename().trim(), error);
        }
        return 0;
    }

    /**
     * No login-type check. Reads lock time, battery, firmware version and user count into
     * bleparmlist; the count frame ends the command, and its return type selects the
     * "count|battery|time|version" result in CheckQueue.
     */
    public int BleGetLockInfo_Admin() {
        try {
            if (isUseing)
                return ErrorConst.ERROR_DEVICE_ISUSED;
            if (!isConnect)
                return ErrorConst.ERROR_DEVICE_NOCONNECT;
            isUseing = true;

            blequeue.clear();
            blequeue.setQueuename(getMethodName());
            bleparmlist.clear();
            curSendframe = null;
            LannomexProtocol protocoldata = LannomexProtocolOperate.SendCommandSearchLockTime();   //获取锁时间
            SendFrame frame = new SendFrame();
            frame.setIsresult(true);
            frame.setWriteparmname("parmlocktime");
            frame.setProtocoldata(protocoldata);
            frame.setCommandreturn((byte) 0x11);
            blequeue.offer(frame);

            protocoldata = LannomexProtocolOperate.SendCommandSearchLockBattery();       //获取当前的电量信息
            frame = new SendFrame();
            frame.setIsresult(true);
            frame.setWriteparmname("parmlockbattery");
            frame.setProtocoldata(protocoldata);
            frame.setCommandreturn((byte) 0x11);
            blequeue.offer(frame);

            protocoldata = LannomexProtocolOperate.SendCommandGetRomVersion();       //获取固件版本
            frame = new SendFrame();
            frame.setIsresult(true);
            frame.setWriteparmname("parmlockromversion");
            frame.setProtocoldata(protocoldata);
            frame.setCommandreturn((byte) 0x11);
            blequeue.offer(frame);

            protocoldata = LannomexProtocolOperate.SendCommandUserCount();   //获得用户总数
            frame = new SendFrame();
            frame.setIsresult(true);
            frame.setIsend(true);
            frame.setReturntype(new Throwable().getStackTrace()[0].getMethodName());
            frame.setWriteparmname("parmusercount");
            frame.setProtocoldata(protocoldata);
            frame.setCommandreturn((byte) 0x11);
            blequeue.offer(frame);
            ExecuteCommandStart();
        } catch (Exception e) {
            BleError error = new BleError(ErrorConst.ERROR_TYPE_NOKNOW, ErrorConst.ERROR_TYPE_NOKNOW, String.format("%s:%s", getMethodName(), e.getMessage().trim()));
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
            onCallError(blequeue.getQueuename().trim(), error);
        }
        return 0;
    }

    /**
     * Same reads as BleGetLockInfo_Admin with a lock-key check first; CheckQueue builds the same
     * result for this return type.
     */
    public int BleGetLockInfoLockkey_Admin() {
        try {
            if (isUseing)
                return ErrorConst.ERROR_DEVICE_ISUSED;
            if (!isConnect)
                return ErrorConst.ERROR_DEVICE_NOCONNECT;
            isUseing = true;

            blequeue.clear();
            blequeue.setQueuename(getMethodName());
            bleparmlist.clear();
            curSendframe = null;

            LannomexProtocol protocoldata = LannomexProtocolOperate.SendCommandGetLockKey();
            SendFrame frame = new SendFrame();
            frame.setProtocoldata(protocoldata);
            frame.setIsresult(true);
            frame.setWriteparmname("parmlockkey");
            frame.setCommandreturn((byte) 0x11);
            blequeue.offer(frame);

            protocoldata = LannomexProtocolOperate.SendCommandSearchLockTime();   //获取锁时间
            frame = new SendFrame();
            frame.setIsresult(true);
            frame.setWriteparmname("parmlocktime");
            frame.setProtocoldata(protocoldata);
            frame.setCommandreturn((byte) 0x11);
            blequeue.offer(frame);

            protocoldata = LannomexProtocolOperate.SendCommandSearchLockBattery();       //获取当前的电量信息
            frame = new SendFrame();
            frame.setIsresult(true);
            frame.setWriteparmname("parmlockbattery");
            frame.setProtocoldata(protocoldata);
            frame.setCommandreturn((byte) 0x11);
            blequeue.offer(frame);

            protocoldata = LannomexProtocolOperate.SendCommandGetRomVersion();       //获取固件版本
            frame = new SendFrame();
            frame.setIsresult(true);
            frame.setWriteparmname("parmlockromversion");
            frame.setProtocoldata(protocoldata);
            frame.setCommandreturn((byte) 0x11);
            blequeue.offer(frame);

            protocoldata = LannomexProtocolOperate.SendCommandUserCount();   //获得用户总数
            frame = new SendFrame();
            frame.setIsresult(true);
            frame.setIsend(true);
            frame.setReturntype(new Throwable().getStackTrace()[0].getMethodName());
            frame.setWriteparmname("parmusercount");
            frame.setProtocoldata(protocoldata);
            frame.setCommandreturn((byte) 0x11);
            blequeue.offer(frame);
            ExecuteCommandStart();
        } catch (Exception e) {
            BleError error = new BleError(ErrorConst.ERROR_TYPE_NOKNOW, ErrorConst.ERROR_TYPE_NOKNOW, String.format("%s:%s", getMethodName(), e.getMessage().trim()));
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
            onCallError(blequeue.getQueuename().trim(), error);
        }
        return 0;
    }

    /**
     * Admin-only single write of building, floor and room; it completes with an empty string
     * through its own CheckQueue case.
     */
    public int BleSetLockBuileFloor_Admin(Byte buildingKey,Byte floorKey,short roomkey){
        try {
            if (isUseing)
                return ErrorConst.ERROR_DEVICE_ISUSED;
            if (!isConnect)
                return ErrorConst.ERROR_DEVICE_NOCONNECT;
            if (loginType != 1)
                return ErrorConst.ERROR_DEVICE_UNAUTHORIZED;
            isUseing = true;
            blequeue.clear();
            blequeue.setQueuename("BleSetLockBuileFloor_Admin");
            bleparmlist.clear();
            curSendframe = null;
            LannomexProtocol protocoldata = LannomexProtocolOperate.SendCommandWriteLockBuildFloor(buildingKey, floorKey, roomkey);
            SendFrame frame = new SendFrame();
            frame.setProtocoldata(protocoldata);
            frame.setIsend(true);
            frame.setReturntype(getMethodName());
            frame.setCommandreturn((byte) 0x12);
            blequeue.offer(frame);
            ExecuteCommandStart();
        } catch (Exception e) {
            BleError error = new BleError(ErrorConst.ERROR_TYPE_NOKNOW, e.hashCode(), "BleSetLockBuileFloor_Admin:" + e.getMessage().toString());
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
        }
        return 0;
    }

    /**
     * No login-type check. Key check, then a read of building, floor and room reported as
     * "building|floor|room".
     */
    public int BleGetLockBuileFloor_Admin(String lockKey) {
        try {
            if (isUseing)
                return ErrorConst.ERROR_DEVICE_ISUSED;
            if (!isConnect)
                return ErrorConst.ERROR_DEVICE_NOCONNECT;
            isUseing = true;
            blequeue.clear();
            blequeue.setQueuename(getMethodName());
            bleparmlist.clear();
            curSendframe = null;
            deviceItem = deviceItem;
            this.lockKey = lockKey;

            LannomexProtocol protocoldata = LannomexProtocolOperate.SendCommandGetLockKey();
            SendFrame frame = new SendFrame();
            frame.setProtocoldata(protocoldata);
            frame.setIsresult(true);
            frame.setWriteparmname("parmlockkey");
            frame.setCommandreturn((byte) 0x11);
            blequeue.offer(frame);

            protocoldata = LannomexProtocolOperate.SendCommandGetLockBuildFloor();
            frame = new SendFrame();
            frame.setIsresult(true);
            frame.setIsend(true);
            frame.setReturntype(new Throwable().getStackTrace()[0].getMethodName());
            frame.setWriteparmname("parmbuildfloor");
            frame.setProtocoldata(protocoldata);
            frame.setCommandreturn((byte) 0x11);
            blequeue.offer(frame);
            ExecuteCommandStart();
        } catch (Exception e) {
            BleError error = new BleError(ErrorConst.ERROR_TYPE_NOKNOW, ErrorConst.ERROR_TYPE_NOKNOW, String.format("%s:%s", getMethodName(), e.getMessage().trim()));
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
            onCallError(blequeue.getQueuename().trim(), error);
        }
        return 0;
    }

    /**
     * Only the count read is queued at first; the count and user-info handlers append the rest, so
     * the queue grows while it runs. No connected or login-type check is made here.
     */
    public int BleGetAllUserForAdmin(String lockKey) {
        try {
            if (isUseing)
                return ErrorConst.ERROR_DEVICE_ISUSED;
            isUseing = true;
            deviceItem = deviceItem;
            isUseing = true;
            blequeue.clear();
            bleparmlist.clear();
            // Emptied so the result holds only users read by this call.
            allUserList.clear();
            curuser = null;
            this.lockKey = lockKey;
            blequeue.setQueuename(getMethodName());

            LannomexProtocol protocoldata = LannomexProtocolOperate.SendCommandUserCount();
            SendFrame frame = new SendFrame();
            frame.setIsresult(true);
            frame.setWriteparmname("parmusercount");
            frame.setProtocoldata(protocoldata);
            frame.setCommandreturn((byte) 0x11);
            blequeue.offer(frame);
            ExecuteCommandStart();
        } catch (Exception e) {
            BleError error = new BleError(ErrorConst.ERROR_TYPE_NOKNOW, ErrorConst.ERROR_TYPE_NOKNOW, String.format("%s:%s", getMethodName(), e.getMessage().trim()));
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
            onCallError(blequeue.getQueuename().trim(), error);
        }
        return 0;
    }
    /**
     * Single name search; the result is the found user number, or ERROR_LOCK_USER_NOTFIND.
     */
    public int BleSearchUserForAdmin(String lockKey,String username) {
        try {
            if (isUseing)
                return ErrorConst.ERROR_DEVICE_ISUSED;
            isUseing = true;
            deviceItem = deviceItem;
            isUseing = true;
            blequeue.clear();
            bleparmlist.clear();
            allUserList.clear();
            curuser = null;
            this.lockKey = lockKey;
            blequeue.setQueuename(getMethodName());

            LannomexProtocol protocoldata = LannomexProtocolOperate.SendCommandSearchName(username);
            SendFrame frame = new SendFrame();
            frame.setIsresult(true);
            frame.setWriteparmname("parmsearchuserid");
            frame.setIsend(true);
            frame.setReturntype(getMethodName());
            frame.setProtocoldata(protocoldata);
            frame.setCommandreturn((byte) 0x11);
            blequeue.offer(frame);
            ExecuteCommandStart();
        } catch (Exception e) {
            BleError error = new BleError(ErrorConst.ERROR_TYPE_NOKNOW, ErrorConst.ERROR_TYPE_NOKNOW, String.format("%s:%s", getMethodName(), e.getMessage().trim()));
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
            onCallError(blequeue.getQueuename().trim(), error);
        }
        return 0;
    }


    /**
     * Stores the user login data and requests a user login, then starts connecting; the queue name
     * is set first so early errors are reported under it. Returns -2 for a null item or a MAC
     * rejected by VerifyMac, otherwise 0.
     */
    public int BleConnectForUser(LannomexBleDeviceItem bleDeviceItem, String apartKey, String lockKey, String userName, String userPass) {
        try {
            deviceItem = bleDeviceItem;
            this.apartKey = apartKey;
            this.lockKey = lockKey;
            this.loginUser = userName;
            this.loginPass = userPass;
            temploginType = 0;
            blequeue.clear();
            blequeue.setQueuename(getMethodName());

            if(bleDeviceItem==null)
                return -2;
            if(!SecurityEncode.VerifyMac(bleDeviceItem.mac)){
                return -2;
            }
            try {
                connectcount = 0;
                connect(deviceItem.mac);
            } catch (Exception e) {
                BleError error = new BleError(ErrorConst.ERROR_TYPE_NOKNOW, ErrorConst.ERROR_TYPE_NOKNOW, String.format("%s:%s", getMethodName(), e.getMessage().trim()));
                BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
                onCallError(blequeue.getQueuename().trim(), error);
            }
        } catch (Exception e) {
            BleError error = new BleError(ErrorConst.ERROR_TYPE_NOKNOW, ErrorConst.ERROR_TYPE_NOKNOW, String.format("%s:%s", getMethodName(), e.getMessage().trim()));
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
            onCallError(blequeue.getQueuename().trim(), error);
        }
        return 0;
    }

    /**
     * Four frames: apartment check, lock-key read (compared with lockKey unless checkLockkey is
     * false), name search, then login with the found number patched into byte 0. A search miss
     * ends the login with ERROR_LOCK_USER_NOTFIND.
     */
    private void BleLoginLockForUser(String apartKey, String lockKey, String userName, String userPass) {
        try {
            isUseing = true;
            blequeue.clear();
            blequeue.setQueuename(getMethodName());
            bleparmlist.clear();
            curSendframe = null;
            this.lockKey = lockKey;

            byte[] apartkey = apartKey.trim().getBytes();
            LannomexProtocol protocoldata = LannomexProtocolOperate.SendCommandVerifyApart(apartkey);
            SendFrame frame = new SendFrame();
            frame.setProtocoldata(protocoldata);
            frame.setCommandreturn((byte) 0x19);
            blequeue.offer(frame);

            protocoldata = LannomexProtocolOperate.SendCommandGetLockKey();
            frame = new SendFrame();
            frame.setProtocoldata(protocoldata);
            frame.setIsresult(true);
            frame.setWriteparmname("parmlockkey");
            frame.setCommandreturn((byte) 0x11);
            blequeue.offer(frame);

            protocoldata = LannomexProtocolOperate.SendCommandSearchName(userName.trim());
            frame = new SendFrame();
            frame.setIsresult(true);
            frame.setWriteparmname("parmsearchuserid");
            frame.setProtocoldata(protocoldata);
            frame.setCommandreturn((byte) 0x11);
            blequeue.offer(frame);

            protocoldata = LannomexProtocolOperate.SendCommandLogin((byte) 0, userPass.trim());
            frame = new SendFrame();
            frame.setIswaitparm(true);
            frame.setReadparmpos(0);
            frame.setReadparmname("parmsearchuserid");
            frame.setIsend(true);
            frame.setReturntype(new Throwable().getStackTrace()[0].getMethodName());
            frame.setProtocoldata(protocoldata);
            frame.setCommandreturn((byte) 0x19);
            blequeue.offer(frame);

            ExecuteCommandStart();
        } catch (Exception e) {
            BleError error = new BleError(ErrorConst.ERROR_TYPE_NOKNOW, ErrorConst.ERROR_TYPE_NOKNOW, String.format("%s:%s", getMethodName(), e.getMessage().trim()));
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
            onCallError(blequeue.getQueuename().trim(), error);
        }
    }
    /**
     * Writes the time frame directly, without setting the busy flag or arming a reply wait, so no
     * completion or timeout follows.
     */
    public int BleSetLockTime(Date setTime) {
        try {
            if (isUseing)
                return ErrorConst.ERROR_DEVICE_ISUSED;
            if (!isConnect)
                return ErrorConst.ERROR_DEVICE_NOCONNECT;
            blequeue.clear();
            blequeue.setQueuename(getMethodName());
            bleparmlist.clear();
            curSendframe = null;
            byte[] sendFrame = LannomexProtocolOperate.SendCommandTime(setTime);
            this.writeRXCharacteristic(sendFrame);
        } catch (Exception e) {
            BleError error = new BleError(ErrorConst.ERROR_TYPE_NOKNOW, ErrorConst.ERROR_TYPE_NOKNOW, String.format("%s:%s", getMethodName(), e.getMessage().trim()));
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
            onCallError(blequeue.getQueuename().trim(), error);
        }
        return 0;
    }

    /**
     * Completion is reported as soon as the write is issued, not on a reply from the lock.
     */
    public int BleSetLockTime_Admin(Date setTime) {
        try {
            if (isUseing)
                return ErrorConst.ERROR_DEVICE_ISUSED;
            if (!isConnect)
                return ErrorConst.ERROR_DEVICE_NOCONNECT;
            blequeue.clear();
            blequeue.setQueuename(getMethodName());
            bleparmlist.clear();
            curSendframe = null;
            byte[] sendFrame = LannomexProtocolOperate.SendCommandTime(setTime);
            this.writeRXCharacteristic(sendFrame);
            onCallCompleted("BleSetLockTime_Admin", "");
        } catch (Exception e) {
            BleError error = new BleError(ErrorConst.ERROR_TYPE_NOKNOW, ErrorConst.ERROR_TYPE_NOKNOW, String.format("%s:%s", getMethodName(), e.getMessage().trim()));
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
            onCallError(blequeue.getQueuename().trim(), error);
        }
        return 0;
    }

    /**
     * No login-type check; one open frame whose 0x00/0x16 reply completes the command with an
     * empty result.
     */
    public int BleOpenDoor() {
        try {
            if (isUseing)
                return ErrorConst.ERROR_DEVICE_ISUSED;
            if (!isConnect)
                return ErrorConst.ERROR_DEVICE_NOCONNECT;
            isUseing = true;
            blequeue.clear();
            blequeue.setQueuename(getMethodName());
            bleparmlist.clear();
            curSendframe = null;

            LannomexProtocol protocoldata = LannomexProtocolOperate.SendCommandOpenDoor();
            SendFrame frame = new SendFrame();
            frame.setProtocoldata(protocoldata);
            frame.setIsend(true);
            frame.setReturntype(new Throwable().getStackTrace()[0].getMethodName());
            frame.setCommandreturn((byte) 0x16);
            blequeue.offer(frame);
            ExecuteCommandStart();
        } catch (Exception e) {
            isUseing = false;
            BleError error = new BleError(ErrorConst.ERROR_TYPE_NOKNOW, ErrorConst.ERROR_TYPE_NOKNOW, String.format("%s:%s", getMethodName(), e.getMessage().trim()));
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
            onCallError(blequeue.getQueuename().trim(), error);
        }
        return 0;
    }

    /**
     * Admin-only open for the named user; completes like BleOpenDoor().
     */
    public int BleOpenDoor(String username) {
        try {
            if (isUseing)
                return ErrorConst.ERROR_DEVICE_ISUSED;
            if (!isConnect)
                return ErrorConst.ERROR_DEVICE_NOCONNECT;
            if (loginType != 1)
                return ErrorConst.ERROR_DEVICE_UNAUTHORIZED;
            isUseing = true;
            blequeue.clear();
            blequeue.setQueuename(getMethodName());
            bleparmlist.clear();
            curSendframe = null;
            LannomexProtocol protocoldata = LannomexProtocolOperate.SendCommandOpenDoorForUser(username);
            SendFrame frame = new SendFrame();
            frame.setProtocoldata(protocoldata);
            frame.setIsend(true);
            frame.setReturntype(new Throwable().getStackTrace()[0].getMethodName());
            frame.setCommandreturn((byte) 0x16);
            blequeue.offer(frame);

            ExecuteCommandStart();
        } catch (Exception e) {
            BleError error = new BleError(ErrorConst.ERROR_TYPE_NOKNOW, ErrorConst.ERROR_TYPE_NOKNOW, String.format("%s:%s", getMethodName(), e.getMessage().trim()));
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
            onCallError(blequeue.getQueuename().trim(), error);
        }

        return 0;
    }

    /**
     * Queues one read per index from startindex to startindex + count - 1, the last marked as the
     * end. Example: startindex 5 and count 3 read 5, 6 and 7.
     */
    public int BleGetLockLog(String lockKey,int startindex,int count) {
        try {
            if (isUseing)
                return ErrorConst.ERROR_DEVICE_ISUSED;
            if (!isConnect)
                return ErrorConst.ERROR_DEVICE_NOCONNECT;
            isUseing = true;
            blequeue.clear();
            blequeue.setQueuename(getMethodName());
            bleparmlist.clear();
            curSendframe = null;
            this.lockKey = lockKey;
            this.logList = new ArrayList<LogData>();
            for(int i=startindex;i<startindex+count-1;i++){
                LannomexProtocol protocoldata = LannomexProtocolOperate.SendCommandOpenLogSearch(i);
                SendFrame frame = new SendFrame();
                frame.setProtocoldata(protocoldata);
                frame.setCommandreturn((byte) 0x11);
                blequeue.offer(frame);
            }
            LannomexProtocol protocoldata = LannomexProtocolOperate.SendCommandOpenLogSearch(startindex+count-1);
            SendFrame frame = new SendFrame();
            frame.setProtocoldata(protocoldata);
            frame.setCommandreturn((byte) 0x11);
            frame.setIsend(true);
            frame.setReturntype(new Throwable().getStackTrace()[0].getMethodName());
            blequeue.offer(frame);
            ExecuteCommandStart();
        } catch (Exception e) {
            BleError error = new BleError(ErrorConst.ERROR_TYPE_NOKNOW, ErrorConst.ERROR_TYPE_NOKNOW, String.format("%s:%s", getMethodName(), e.getMessage().trim()));
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
            onCallError(blequeue.getQueuename().trim(), error);
        }
        return 0;
    }

    /**
     * Written directly with the logged-in user number; progress and the result come back as 0x50
     * card frames, which pass the reply gate without a pending reply. The busy flag is not set.
     */
    public int BleAddCard() {
        try {
            if (isUseing)
                return ErrorConst.ERROR_DEVICE_ISUSED;
            if (!isConnect)
                return ErrorConst.ERROR_DEVICE_NOCONNECT;
            blequeue.clear();
            blequeue.setQueuename(getMethodName());
            bleparmlist.clear();
            curSendframe = null;
            byte[] sendFrame = LannomexProtocolOperate.SendCommandOpenCardAdd(this.loginUserId);
            this.writeRXCharacteristic(sendFrame);
        } catch (Exception e) {
            BleError error = new BleError(ErrorConst.ERROR_TYPE_NOKNOW, ErrorConst.ERROR_TYPE_NOKNOW, String.format("%s:%s", getMethodName(), e.getMessage().trim()));
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
            onCallError(blequeue.getQueuename().trim(), error);
        }

        return 0;
    }

    /**
     * Same as BleAddCard() but for the given user number.
     */
    public int BleAddCard(byte userid) {
        try {
            if (isUseing)
                return ErrorConst.ERROR_DEVICE_ISUSED;
            if (!isConnect)
                return ErrorConst.ERROR_DEVICE_NOCONNECT;
            blequeue.clear();
            blequeue.setQueuename(getMethodName());
            bleparmlist.clear();
            curSendframe = null;
            byte[] sendFrame = LannomexProtocolOperate.SendCommandOpenCardAdd(userid);
            this.writeRXCharacteristic(sendFrame);
        } catch (Exception e) {
            BleError error = new BleError(ErrorConst.ERROR_TYPE_NOKNOW, ErrorConst.ERROR_TYPE_NOKNOW, String.format("%s:%s", getMethodName(), e.getMessage().trim()));
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
            onCallError(blequeue.getQueuename().trim(), error);
        }

        return 0;
    }
    /**
     * Deletes the cards of the logged-in user number; a 0x20/0x15 reply with status 1 completes
     * the command.
     */
    public int BleClearCard() {
        try {
            if (isUseing)
                return ErrorConst.ERROR_DEVICE_ISUSED;
            if (!isConnect)
                return ErrorConst.ERROR_DEVICE_NOCONNECT;
            isUseing = true;
            blequeue.clear();
            blequeue.setQueuename(getMethodName());
            bleparmlist.clear();
            curSendframe = null;

            LannomexProtocol protocoldata = LannomexProtocolOperate.SendCommandOpenCardDel(this.loginUserId);
            SendFrame frame = new SendFrame();
            frame.setProtocoldata(protocoldata);
            frame.setIsend(true);
            frame.setReturntype(new Throwable().getStackTrace()[0].getMethodName());
            frame.setCommandreturn((byte) 0x15);
            blequeue.offer(frame);
            ExecuteCommandStart();
        } catch (Exception e) {
            BleError error = new BleError(ErrorConst.ERROR_TYPE_NOKNOW, ErrorConst.ERROR_TYPE_NOKNOW, String.format("%s:%s", getMethodName(), e.getMessage().trim()));
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
            onCallError(blequeue.getQueuename().trim(), error);
        }
        return 0;
    }

    /**
     * Same as BleClearCard() but for the given user number.
     */
    public int BleClearCard(byte userid) {
        try {
            if (isUseing)
                return ErrorConst.ERROR_DEVICE_ISUSED;
            if (!isConnect)
                return ErrorConst.ERROR_DEVICE_NOCONNECT;
            isUseing = true;
            blequeue.clear();
            blequeue.setQueuename(getMethodName());
            bleparmlist.clear();
            curSendframe = null;

            LannomexProtocol protocoldata = LannomexProtocolOperate.SendCommandOpenCardDel(userid);
            SendFrame frame = new SendFrame();
            frame.setProtocoldata(protocoldata);
            frame.setIsend(true);
            frame.setReturntype(new Throwable().getStackTrace()[0].getMethodName());
            frame.setCommandreturn((byte) 0x15);
            blequeue.offer(frame);
            ExecuteCommandStart();
        } catch (Exception e) {
            BleError error = new BleError(ErrorConst.ERROR_TYPE_NOKNOW, ErrorConst.ERROR_TYPE_NOKNOW, String.format("%s:%s", getMethodName(), e.getMessage().trim()));
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
            onCallError(blequeue.getQueuename().trim(), error);
        }
        return 0;
    }

    /**
     * Sets the admin password of the logged-in user number; a 0x12 acknowledgement completes it.
     */
    public int BleSetPassForUser(String newPass) {
        try {
            if (isUseing)
                return ErrorConst.ERROR_DEVICE_ISUSED;
            if (!isConnect)
                return ErrorConst.ERROR_DEVICE_NOCONNECT;
            isUseing = true;
            blequeue.clear();
            blequeue.setQueuename(getMethodName());
            bleparmlist.clear();
            curSendframe = null;
            LannomexProtocol protocoldata = LannomexProtocolOperate.SendCommandAdminPassSetting(this.loginUserId, newPass);
            SendFrame frame = new SendFrame();
            frame.setProtocoldata(protocoldata);
            frame.setIsend(true);
            frame.setReturntype(new Throwable().getStackTrace()[0].getMethodName());
            frame.setCommandreturn((byte) 0x12);
            blequeue.offer(frame);
            ExecuteCommandStart();
        } catch (Exception e) {
            BleError error = new BleError(ErrorConst.ERROR_TYPE_NOKNOW, ErrorConst.ERROR_TYPE_NOKNOW, String.format("%s:%s", getMethodName(), e.getMessage().trim()));
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
            onCallError(blequeue.getQueuename().trim(), error);
        }
        return 0;
    }

    /**
     * Sets the door-open password of the logged-in user number.
     */
    public int BleSetOpenDoorPass(String newPass) {
        try {
            if (isUseing)
                return ErrorConst.ERROR_DEVICE_ISUSED;
            if (!isConnect)
                return ErrorConst.ERROR_DEVICE_NOCONNECT;
            isUseing = true;
            blequeue.clear();
            blequeue.setQueuename(getMethodName());
            bleparmlist.clear();
            curSendframe = null;
            LannomexProtocol protocoldata = LannomexProtocolOperate.SendCommandOpenPassSetForUser(this.loginUserId, newPass);
            SendFrame frame = new SendFrame();
            frame.setProtocoldata(protocoldata);
            frame.setIsend(true);
            frame.setReturntype(new Throwable().getStackTrace()[0].getMethodName());
            frame.setCommandreturn((byte) 0x12);
            blequeue.offer(frame);
            ExecuteCommandStart();
        } catch (Exception e) {
            BleError error = new BleError(ErrorConst.ERROR_TYPE_NOKNOW, ErrorConst.ERROR_TYPE_NOKNOW, String.format("%s:%s", getMethodName(), e.getMessage().trim()));
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
            onCallError(blequeue.getQueuename().trim(), error);
        }
        return 0;
    }

    /**
     * Sets both the admin password and the open password of the given user to the same value; only
     * the second frame's end flag is consulted.
     */
    public int BleSetUserpassForAdmin(byte userid,String newPass) {
        try {
            if (isUseing)
                return ErrorConst.ERROR_DEVICE_ISUSED;
            if (!isConnect)
                return ErrorConst.ERROR_DEVICE_NOCONNECT;
            if (loginType != 1)
                return ErrorConst.ERROR_DEVICE_UNAUTHORIZED;
            isUseing = true;
            blequeue.clear();
            blequeue.setQueuename(getMethodName());
            bleparmlist.clear();
            curSendframe = null;
            LannomexProtocol protocoldata = LannomexProtocolOperate.SendCommandAdminPassSetting(userid, newPass);
            SendFrame frame = new SendFrame();
            frame.setProtocoldata(protocoldata);
            frame.setIsend(true);
            frame.setReturntype(new Throwable().getStackTrace()[0].getMethodName());
            frame.setCommandreturn((byte) 0x12);
            blequeue.offer(frame);

            protocoldata = LannomexProtocolOperate.SendCommandOpenPassSetForUser(userid, newPass);
            frame = new SendFrame();
            frame.setProtocoldata(protocoldata);
            frame.setIsend(true);
            frame.setReturntype(new Throwable().getStackTrace()[0].getMethodName());
            frame.setCommandreturn((byte) 0x12);
            blequeue.offer(frame);

            ExecuteCommandStart();
        } catch (Exception e) {
            BleError error = new BleError(ErrorConst.ERROR_TYPE_NOKNOW, ErrorConst.ERROR_TYPE_NOKNOW, String.format("%s:%s", getMethodName(), e.getMessage().trim()));
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
            onCallError(blequeue.getQueuename().trim(), error);
        }
        return 0;
    }

    /**
     * Stores the image and sends the start frame; its 0xaa reply with data type 0xf0 sends the
     * image length, and 0x99 frames then carry the transfer. The queue name turns off the reply
     * timeout for the whole transfer. The array is kept by reference and read section by section,
     * so it must not change until "finish" is reported.
     */
    public int BleStartUpdateRom(byte[] romfilebyte){
        try {
            if (isUseing)
                return ErrorConst.ERROR_DEVICE_ISUSED;
            if (!isConnect)
                return ErrorConst.ERROR_DEVICE_NOCONNECT;
            isUseing = true;
            blequeue.clear();

            blequeue.setQueuename(getMethodName());
            bleparmlist.clear();
            curSendframe = null;
            this.sendfilebyte = romfilebyte;
            LannomexProtocol protocoldata = LannomexProtocolOperate.SendCommandRomUpdateStart();
            SendFrame frame = new SendFrame();
            frame.setProtocoldata(protocoldata);
            frame.setIsend(true);
            blequeue.offer(frame);
            ExecuteCommandStart();
            Log.w(TAG,"start executecommand");
        } catch (Exception e) {
            BleError error = new BleError(ErrorConst.ERROR_TYPE_NOKNOW,e.hashCode(), "BcmStartUpdateRom:" + e.getMessage().toString());
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR",error);
            onCallError(blequeue.getQueuename().trim(), error);
        }
        return 0;
    }

    /**
     * Callers rely on index 1 being their own frame. BleGetAllUserForAdmin and BleStartUpdateRom
     * store this result as the queue name, and CheckQueue and SendData compare that name to the
     * literal method names. Adding a wrapper frame between the caller and this helper, or calling
     * it from a lambda or inner class, changes the name returned.
     */
    private String getMethodName(){
        StackTraceElement e = new Throwable().getStackTrace()[1];
        String methodName = e.getMethodName();
        return methodName;
    }
}
