package com.lannomex.bluetooth.blehomelibrary.HomeBleLock;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;
import android.util.Log;

import com.lannomex.bluetooth.blehomelibrary.BaseData.LannomexProtocol;
import com.lannomex.bluetooth.blehomelibrary.BaseData.LannomexProtocolOperate;
import com.lannomex.bluetooth.blehomelibrary.BaseData.MyQueue;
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

import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class BleHomeDevice {
    private final static String TAG = "BleHomeDevice " + BleHomeDevice.class.getSimpleName();
    private Context context = null;

    /**
     * Reads the same flag as the public isConnect field. It becomes true in onDescriptorWrite once
     * the notification descriptor write succeeds, and false through BleDisconnect or the final
     * disconnect callback.
     */
    public boolean IsConnect() {
        return isConnect;
    }

    /**
     * True from the start of a new GATT connection until the notification descriptor write
     * succeeds. While it is true, a disconnection is treated as a failed attempt and retried
     * instead of being reported to the caller.
     */
    private boolean isConnecting = false;
    /**
     * SendData sets it from the frame being sent, and ProcessReceiveData clears it when it accepts
     * a reply. Replies that arrive while it is false are dropped, except those with command type 3
     * or data type 0x50. runnableSend drops the link if it is still true 5 seconds after the send.
     */
    private boolean waitReceive = false;         //等待返回
    public boolean isConnect = false;
    /**
     * Busy flag for the guarded operations, set by most of them when they start. It is cleared
     * when CheckQueue finishes a queue ending on a frame marked as the end, by every error
     * broadcast, by an 0xFF error reply from the lock, and on final disconnect. While it is true,
     * the guarded calls return ERROR_DEVICE_ISUSED without sending anything.
     */
    private boolean isUseing = false;
    /**
     * Retry counter shared by failed connections and failed descriptor writes. BleConnect and
     * BleConnectLamp reset it to 0, and both retry paths stop once it reaches 3.
     */
    private int connectCount = 0;
    /**
     * Holds the pending frames of the current operation and the operation's name. The name chooses
     * the completion branch in CheckQueue and is the callname attached to broadcasts and listener
     * errors.
     */
    private MyQueue blequeue = new MyQueue();
    /**
     * Maps a write-parameter name to the bytes returned by a frame marked isresult. A later frame
     * whose read-parameter name matches gets those bytes copied into its data before it is sent.
     */
    private HashMap<String, byte[]> bleparmlist = new HashMap<String, byte[]>();
    /**
     * The frame last sent and still awaiting its reply. Reply handlers write returned bytes into
     * it, and CheckQueue reads its isresult and isend flags. It is null after most operations
     * reset state, until ExecuteCommandStart sends the head of the new queue.
     */
    private SendFrame curSendframe = null;

    private Handler handlerSend = new Handler();
    /**
     * Set to 1 when a connection is requested, 2 when the link reports connected, and 0 on final
     * disconnect.
     */
    private int mConnectionState = 0;

    private BluetoothGatt mBluetoothGatt;
    public LannomexBleDeviceItem getDeviceItem()
    {
        return this.deviceItem;
    }

    private LannomexBleDeviceItem deviceItem;

    private BluetoothAdapter mBluetoothAdapter;

    private String mBluetoothDeviceAddress;
    private String BroadcastTag = "";


    private String username;
    private String pwd;
    /**
     * onDescriptorWrite reads it to pick the login that runs after notifications are enabled.
     * BleHomeAddUser refuses unless it equals ADMIN_LOGINED. The limit-group reply handlers treat
     * the value 3 differently from lock logins.
     */
    private int loginType = NOTLOGIN;  //0:未登录 1:普通用户 2:管理员       3：灯
    private byte loginUserId = 0;
    private boolean isLogined = false;
    /**
     * Ten password slots filled by the password-group replies, indexed by data type minus 0x22.
     * BleHomeGetPassGroup and BleHomeSetPassGroup each allocate a new array.
     */
    private String[] pwdGroup;
    /**
     * Users gathered during BleHomeGetAllUser, one per 0x12 reply. The whole list is serialized to
     * JSON when the call completes.
     */
    private ArrayList<HomeUser> allUserList = new ArrayList<>();
    /**
     * Limit groups parsed from replies with data types 0x40 to 0x45. BleHomeGetAllUser attaches
     * them to users by user id, and BleHomeGetLimitGroup returns them as JSON.
     */
    private ArrayList<HomeLimitData> limitList = new ArrayList<>();
    /**
     * The user object passed to BleHomeAddUser. Its userid is overwritten with the number the lock
     * assigns in the 0x11 reply.
     */
    private HomeUser curuser;
    /**
     * Random six-digit password given to the user being added. CheckQueue returns it as the result
     * when BleHomeAddUser completes.
     */
    private String curuserpass = "";
    /**
     * Scratch object for the user being parsed from an 0x12 reply. It is reset to null after being
     * added to allUserList, so the next reply starts a new object.
     */
    private HomeUser curLockuser = null;
    /**
     * Log entries collected by BleGetLockLog. That call creates the list, so it stays null until
     * the first log request.
     */
    private ArrayList<LogData> logList;
    private byte[] lampDeviceid = null;
    /**
     * Second data byte of the lamp's second login reply. It is sent as the BleLampLogin completion
     * result.
     */
    private Byte lampIsTime = 0;

    private static final int NOTLOGIN = 0;
    private static final int NORMAL_LOGINED = 1;
    private static final int ADMIN_LOGINED = 2;
    /**
     * Milliseconds that writeRXCharacteristic sleeps after each write.
     */
    private static final int DELAY = 100;
    /**
     * Optional listener. Every forwarding helper below checks it for null, so with no listener set
     * only the broadcasts go out.
     */
    private SmartHomeBleCallback listener=null;
    /**
     * The tag is trimmed because every broadcast action is the given action plus this tag, so
     * receivers must register with the trimmed form. The Handler field is created together with
     * the object using the no-argument constructor, which binds it to the current thread's Looper.
     * The object must therefore be built on a Looper thread, and the send timeout later runs on
     * that thread.
     */
    public BleHomeDevice(Context scontext, String broadcasttag, BluetoothAdapter mbleadapter) {
        context = scontext;
        BroadcastTag = broadcasttag.trim();
        mBluetoothAdapter = mbleadapter;
    }

    public void setSmartHomeBleCallback(SmartHomeBleCallback mycallback) {
        listener=mycallback;
    }

    /**
     * These forwarders let the class raise listener callbacks without a null check at each call
     * site. Most are invoked next to a matching broadcast, so a client can use either channel.
     */
    public void onCallCompleted(String callname,String result)
    {
        if(listener!=null)
        {
            listener.onCallCompleted(callname,result);
        }
    }
    public void onCallError(String callname,BleError error)
    {
        if(listener!=null)
        {
            listener.onCallError(callname,error);
        }
    }

    public void onCallPrompt(String callname, BlePrompt prompt)
    {
        if(listener!=null)
        {
            listener.onCallPrompt(callname,prompt);
        }
    }

    public void onCallConnected(LannomexBleDeviceItem device)
    {
        if(listener!=null)
        {
            listener.onCallConnected(device);
        }
    }

    public void onCallDisconnected(LannomexBleDeviceItem device)
    {
        if(listener!=null)
        {
            listener.onCallDisconnected(device);
        }
    }

    public void onCallLogined(LannomexBleDeviceItem device)
    {
        if(listener!=null)
        {
            listener.onCallLogined(device);
        }
    }

    public void onConnectTimeout(LannomexBleDeviceItem device)
    {
        if(listener!=null)
        {
            listener.onConnectTimeout(device);
        }
    }
    /**
     * Sends a broadcast whose only extra is the current queue name as callname. It is used for
     * connection, disconnection and login events. A failure to build or send the intent is turned
     * into an error broadcast.
     */
    private void BroadcastDevice(String action)
    {
        try {
            // Appending BroadcastTag keeps the events of one instance apart from others that share
            // the same action names.
            final Intent intent = new Intent(action + BroadcastTag);
            intent.putExtra("callname", blequeue.getQueuename().trim());
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        } catch (Exception ex) {
            BleError error=new BleError(ErrorConst.ERROR_TYPE_NOKNOW,ErrorConst.ERROR_TYPE_NOKNOW,String.format("%s(%s):%s",getMethodName(),blequeue.getQueuename(),ex.getMessage().trim()));
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR",error);
        }
    }
    /**
     * Clearing isUseing here means that any reported error also releases the busy guard, so the
     * caller can start another operation. The BleError travels as an extra keyed by the error
     * action's base name.
     */
    private void BroadcastDeviceError(String action, BleError error) {
        try {
            isUseing = false;
            final Intent intent = new Intent(action + BroadcastTag);
            intent.putExtra("callname", blequeue.getQueuename().trim());
            intent.putExtra("com.lannomex.ACTION_DEVICE_ERROR", error);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        } catch (Exception ex) {
            BleError error2=new BleError(ErrorConst.ERROR_TYPE_NOKNOW,ErrorConst.ERROR_TYPE_NOKNOW,String.format("%s(%s):%s",getMethodName(),blequeue.getQueuename(),ex.getMessage().trim()));
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR",error2);
        }
    }

    /**
     * Progress prompts, such as placing a card or a finger, go out with the BlePrompt as an extra.
     * The queue name tells receivers which call the prompt belongs to.
     */
    private void BroadcaseDevciePrompt(String action, BlePrompt prompt) {
        try {
            final Intent intent = new Intent(action + BroadcastTag);
            intent.putExtra("com.lannomex.ACTION_DEVICE_OPERATE_PROMPT", prompt);
            intent.putExtra("callname", blequeue.getQueuename().trim());
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        } catch (Exception ex) {
            BleError error=new BleError(ErrorConst.ERROR_TYPE_NOKNOW,ErrorConst.ERROR_TYPE_NOKNOW,String.format("%s(%s):%s",getMethodName(),blequeue.getQueuename(),ex.getMessage().trim()));
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR",error);
        }
    }

    /**
     * Takes the callname explicitly and uses it both as the extra key for the result string and as
     * the callname extra. A receiver therefore finds the result under the operation's own name.
     */
    private void BroadcastCompletedStringCallname(String action, String parmvalue,String callname) {
        try {
            final Intent intent = new Intent(action + BroadcastTag);
            intent.putExtra(callname, parmvalue);
            intent.putExtra("callname", callname);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        } catch (Exception ex) {
            BleError error=new BleError(ErrorConst.ERROR_TYPE_NOKNOW,ErrorConst.ERROR_TYPE_NOKNOW,String.format("%s(%s):%s",getMethodName(),blequeue.getQueuename(),ex.getMessage().trim()));
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR",error);
        }
    }

    private void BroadcastDeviceInt(String action, int parmvalue) {
        try {
            final Intent intent = new Intent(action + BroadcastTag);
            intent.putExtra("data", parmvalue);
            intent.putExtra("callname", blequeue.getQueuename().trim());
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        } catch (Exception ex) {
            BleError error=new BleError(ErrorConst.ERROR_TYPE_NOKNOW,ErrorConst.ERROR_TYPE_NOKNOW,String.format("%s(%s):%s",getMethodName(),blequeue.getQueuename(),ex.getMessage().trim()));
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR",error);
        }
    }

    private void BroadcastCompletedLockuser(String action, String broadtype, ArrayList<LockUser> parmvalue) {
        try {
            final Intent intent = new Intent(action + BroadcastTag);
            intent.putExtra(broadtype, parmvalue);
            intent.putExtra("callname", blequeue.getQueuename().trim());
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        } catch (Exception ex) {
            BleError error=new BleError(ErrorConst.ERROR_TYPE_NOKNOW,ErrorConst.ERROR_TYPE_NOKNOW,String.format("%s(%s):%s",getMethodName(),blequeue.getQueuename(),ex.getMessage().trim()));
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR",error);
        }
    }

    /**
     * Stores the target and credentials for the login that onDescriptorWrite starts once
     * notifications work. An empty username parameter selects admin login with the password alone,
     * and any other name selects user login. The check runs on the untrimmed parameter, so a name
     * of only spaces counts as a user name. The return value says whether the connection request
     * was made, not whether the link came up.
     */
    public boolean BleConnect(LannomexBleDeviceItem lannomexBleDeviceItem, String username, String pwd) {
        try {
            deviceItem = lannomexBleDeviceItem;
            this.username = username.trim();
            this.pwd = pwd;
            if (username.isEmpty()) {
                loginType = ADMIN_LOGINED;
            } else {
                loginType = NORMAL_LOGINED;
            }
        } catch (Exception ex) {
            BleError error=new BleError(ErrorConst.ERROR_TYPE_NOKNOW,ErrorConst.ERROR_TYPE_NOKNOW,String.format("%s(%s):%s",getMethodName(),blequeue.getQueuename(),ex.getMessage().trim()));
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR",error);
            return false;
        }

        try {
            // Resetting the counter gives this connection its own three retries.
            connectCount=0;
            return connect(deviceItem.mac.trim());
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Lamp connections skip the lock login. With loginType 3, onDescriptorWrite only broadcasts
     * the connected event, and lamp login is left to BleLampLogin. The device id is kept in
     * lampDeviceid.
     */
    public boolean BleConnectLamp(LannomexBleDeviceItem lannomexBleDeviceItem, byte[] deviceid) {
        try {
            deviceItem = lannomexBleDeviceItem;
            lampDeviceid = deviceid;
            loginType = 3;
        } catch (Exception ex) {
            BleError error=new BleError(ErrorConst.ERROR_TYPE_NOKNOW,ErrorConst.ERROR_TYPE_NOKNOW,String.format("%s(%s):%s",getMethodName(),blequeue.getQueuename(),ex.getMessage().trim()));
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR",error);
            return false;
        }

        try {
            connectCount=0;
            return connect(deviceItem.mac.trim());
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Clearing the saved address makes the next connect open a new GATT client instead of reusing
     * the old one; the old client is closed later in the disconnect callback. Clearing
     * isConnecting makes that callback report the loss instead of retrying.
     */
    public void BleDisconnect()
    {
        try
        {
            disconnect();
            mBluetoothDeviceAddress="";
            this.isConnecting=false;
            this.isConnect = false;
        }catch (Exception ex)
        {
            BleError error=new BleError(ErrorConst.ERROR_TYPE_NOKNOW,ErrorConst.ERROR_TYPE_NOKNOW,String.format("%s(%s):%s",getMethodName(),blequeue.getQueuename(),ex.getMessage().trim()));
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR",error);
        }
    }

    /**
     * Reuses the existing GATT client when the address equals the saved one and the client still
     * exists; otherwise it opens a new client with autoConnect false. A true result means only
     * that the request was issued, and the outcome arrives in mGattCallback. A null adapter or
     * address returns false without an error broadcast.
     */
    private boolean connect(final String address) {
        try {
            if (mBluetoothAdapter == null || address == null) {
                GlobalBle.Log(GlobalBle.LogEnum.logw, TAG, "BluetoothAdapter not initialized or unspecified address.");
                return false;
            }

            // Previously connected device.  Try to reconnect.
            if (mBluetoothDeviceAddress != null && address.equals(mBluetoothDeviceAddress)
                    && mBluetoothGatt != null) {
                Log.d(TAG, "Trying to use an existing mBluetoothGatt for connection.");
                // The descriptor-write retry takes this path, because disconnect keeps the saved
                // address and the client.
                if (mBluetoothGatt.connect()) {
                    mConnectionState = 1;
                    return true;
                } else {
                    return false;
                }
            }
            // If the adapter rejects the address as malformed, getRemoteDevice throws. The catch
            // below turns that into an error broadcast and a false result.
            final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
            if (device == null) {
                Log.w(TAG, "Device not found.  Unable to connect.");
                return false;
            }
            // Marks a fresh attempt, so early disconnections are retried in
            // onConnectionStateChange instead of being reported.
            isConnecting = true;
            // We want to directly connect to the device, so we are setting the autoConnect
            // parameter to false.
            mBluetoothGatt = device.connectGatt(context, false, mGattCallback);
            Log.d(TAG, "Trying to create a new connection.");
            mBluetoothDeviceAddress = address;
            mConnectionState = 1;
            return true;
        } catch (Exception ex) {
            BleError error=new BleError(ErrorConst.ERROR_TYPE_NOKNOW,ErrorConst.ERROR_TYPE_NOKNOW,String.format("%s(%s):%s",getMethodName(),blequeue.getQueuename(),ex.getMessage().trim()));
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR",error);
        }
        return false;
    }

    private void disconnect() {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }

        mBluetoothGatt.disconnect();
    }

    /**
     * Runs the connection sequence. Connected leads to service discovery, discovery to enabling
     * notifications, and the descriptor write result to login or a retry. Notifications then carry
     * every lock reply into ProcessReceiveData.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            try {
                // Only the new state decides the branch; the status argument is not examined.
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    mConnectionState = 2;
                    Log.i(TAG, "Connected to GATT server.");
                    Log.i(TAG, "Attempting to start service discovery:" +
                            mBluetoothGatt.discoverServices());
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    //如果是刚开始连接有问题就重连
                    if (isConnecting && connectCount < 3) {
                        // While still connecting, up to three disconnections are retried.
                        // connectCount goes 0, 1, 2, 3, and the next disconnection falls through
                        // to the reported branch. The client is closed and the address cleared so
                        // connect opens a new client instead of reusing the dropped one.
                        Log.i(TAG, String.format("Reconnect device:%d", connectCount));
                        connectCount += 1;
                        disconnect();
                        mBluetoothGatt.close();
                        mBluetoothDeviceAddress = "";
                        connect(deviceItem.mac.trim());
                    } else {
                        // Final loss of the link. It closes the client and resets the connection,
                        // busy and login flags. Clearing the queue abandons any unfinished
                        // operation, so the caller receives the disconnect event and the callback
                        // instead of a completion.
                        mConnectionState = 0;
                        mBluetoothGatt.close();
                        mBluetoothDeviceAddress = "";
                        isUseing=false;
                        isConnect = false;
                        isLogined=false;
                        //清除队列
                        blequeue.clear();
                        BroadcastDevice("com.lannomex.ACTION_DEVICE_DISCONNECTED");
                        onCallDisconnected(BleHomeDevice.this.deviceItem);
                        Log.i(TAG, "Disconnected from GATT server.");
                    }
                }
            } catch (Exception ex) {
                BleError error=new BleError(ErrorConst.ERROR_TYPE_NOKNOW,ErrorConst.ERROR_TYPE_NOKNOW,String.format("%s(%s):%s",getMethodName(),blequeue.getQueuename(),ex.getMessage().trim()));
                BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR",error);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Notification setup starts only after a successful discovery. Any other status leaves
            // isConnect false, and nothing more happens on this path.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                enableTXNotification();
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic,
                                         int status) {
            Log.w(TAG, "lannomex onCharacteristicRead call");
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {

        }

        // The value is captured first, and then each notification is parsed on a new thread.
        // Parsing, CheckQueue and any follow-up writes with their sleeps therefore run off the
        // GATT callback thread. Only values whose first byte is 0xaa are parsed; others are
        // ignored.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            final BluetoothGattCharacteristic characteristic) {

            try {
                final byte[] txValue = characteristic.getValue();
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {   //匹配帧头
                        if (txValue[0] == (byte) 0xaa) {
                            ProcessReceiveData(txValue);
                        }
                    }
                });
                thread.start();
            } catch (Exception ex) {
                BleError error=new BleError(ErrorConst.ERROR_TYPE_NOKNOW,ErrorConst.ERROR_TYPE_NOKNOW,String.format("%s(%s):%s",getMethodName(),blequeue.getQueuename(),ex.getMessage().trim()));
                BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR",error);
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {

        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {

        }

        // On success, isConnecting is cleared so later disconnects are reported, isConnect is set,
        // and the login matching loginType is queued. onCallConnected fires right after the login
        // frame is sent and before its reply, so connected does not mean logged in; isLogined is
        // set later by CheckQueue. On failure the link is dropped and, after a 400 ms sleep on the
        // callback thread, reopened through the reuse path of connect.
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            GlobalBle.Log(GlobalBle.LogEnum.logw, TAG, "lannomex onDescriptorWrite call " + descriptor.getUuid() + "status:" + status);
            try {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    isConnecting = false;
                    isConnect = true;
                    if (loginType == NORMAL_LOGINED) {
                        BleHomeUserLogin(username, pwd);
                    }
                    if (loginType == ADMIN_LOGINED) {
                        BleHomeAdminLogin(pwd);
                    }
                    if (loginType == 3) {
                        BroadcastDevice("com.lannomex.ACTION_DEVICE_CONNECTED");
                    }

                    onCallConnected(BleHomeDevice.this.deviceItem);
                } else {
                    if (connectCount < 3) {
                        connectCount += 1;
                        disconnect();
                        SystemClock.sleep(400);
                        connect(BleHomeDevice.this.deviceItem.mac.trim());
                    }
                }
            } catch (Exception ex) {
                BleError error=new BleError(ErrorConst.ERROR_TYPE_NOKNOW,ErrorConst.ERROR_TYPE_NOKNOW,String.format("%s(%s):%s",getMethodName(),blequeue.getQueuename(),ex.getMessage().trim()));
                BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR",error);
            }
        }
    };

    /**
     * SendData posts this 5 seconds after any frame that expects a reply. If no accepted reply has
     * cleared waitReceive by then, the link is dropped. The disconnect callback then clears the
     * queue and reports the loss.
     */
    private Runnable runnableSend = new Runnable()
    {
        public void run() {
            //  蓝牙命令发送不出去的时候
            if (waitReceive == true) {
                Log.w(TAG, "send data timeout ");
                disconnect();
            }
        }
    };

    /**
     * Enable TXNotification
     */
    private void enableTXNotification() {
        // setCharacteristicNotification only enables delivery on the phone side. Writing
        // ENABLE_NOTIFICATION_VALUE to the client configuration descriptor makes the lock start
        // sending. The result of that write arrives in onDescriptorWrite, which continues the
        // connection. A missing client, service or characteristic ends the sequence with an error
        // broadcast, so no login follows.
        try {
            if (mBluetoothGatt == null) {
                BleError error = new BleError(ErrorConst.ERROR_TYPE_DEIVCE, ErrorConst.ERROR_DEVICE_GATT_NULL, "enableTXNotification:mBluetoothGatt null");
                BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
                return;
            }

            BluetoothGattService RxService = mBluetoothGatt.getService(GlobalBle.RX_SERVICE_UUID);
            if (RxService == null) {
                BleError error = new BleError(ErrorConst.ERROR_TYPE_DEIVCE, ErrorConst.ERROR_DEVICE_RXSERVICE_NULL, "enableTXNotification:Rx service not found");
                BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
                return;
            }
            BluetoothGattCharacteristic TxChar = RxService.getCharacteristic(GlobalBle.TX_CHAR_UUID);
            if (TxChar == null) {
                BleError error = new BleError(1000, 1001, "enableTXNotification:Rx charateristic not found!");
                BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
                return;
            }
            mBluetoothGatt.setCharacteristicNotification(TxChar, true);

            BluetoothGattDescriptor descriptor = TxChar.getDescriptor(GlobalBle.CCCD);
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            mBluetoothGatt.writeDescriptor(descriptor);
        } catch (Exception ex) {
            BleError error=new BleError(ErrorConst.ERROR_TYPE_NOKNOW,ErrorConst.ERROR_TYPE_NOKNOW,String.format("%s:%s",getMethodName(),ex.getCause().getMessage().trim()));
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR",error);
        }
    }

    // 接收返回值
    private void ProcessReceiveData(byte[] receiveData) {
        // Handles one notification. It checks the length, removes the XOR mask, applies the
        // waitReceive gate, and then dispatches on the data type and command type. Handlers
        // usually store a returned value on curSendframe and call CheckQueue to send the next
        // frame. A failed result instead reports an error or prompt and does not call CheckQueue,
        // so the rest of that operation's queue is not sent.
        try {
            //长度不符则忽略
            if (receiveData.length != 20)
                return;

            // 将数据还原
            byte[] returnDataDecpty = SecurityEncode.HomePrngDecpty(receiveData);
            // The mask from HomePrngDecpty is applied in place: its byte 0 onto frame byte 1, its
            // byte 1 onto frame byte 19, and its bytes 2 to 18 onto the same positions. Frame byte
            // 0, the header already checked, is left unchanged.
            receiveData[1] ^= returnDataDecpty[0];
            receiveData[19] ^= returnDataDecpty[1];
            for (int i = 2; i < 19; i++) {
                receiveData[i] ^= returnDataDecpty[i];
            }
            GlobalBle.Log(GlobalBle.LogEnum.logw, TAG, "lannomex read RXchar  Decpty=" + SecurityEncode.byteToString(receiveData));
            // After unmasking, byte 2 is the command type and byte 3 the data type. Bytes 4 to 17
            // are the 14 data bytes copied into frame.frameData, and bytes 18 and 19 are not
            // passed on.
            byte dataType = receiveData[3];
            byte commandType = receiveData[2];
            LannomexProtocol frame;
            byte[] revData = new byte[14];
            if (commandType == 3)
                waitReceive = true;
            // Replies with command type 3 or data type 80 (0x50) pass even when nothing is
            // awaited. This lets card and fingerprint progress frames through. BleAddCard and
            // BleHomeAddFinger write without SendData, so they never set waitReceive themselves.
            if (commandType == 3 || dataType == 80)
                waitReceive = true;
            if (waitReceive == false)
                return;
            // Clearing the flag before dispatch means a second reply to the same frame is dropped.
            // It also means runnableSend finds nothing pending when it fires.
            waitReceive = false;
            System.arraycopy(receiveData, 4, revData, 0, 14);
            frame = new LannomexProtocol(commandType, dataType, revData);
			switch (dataType) {
				case (byte) 0XFF:         //异常返回值
                {
                    // A lock error aborts the whole operation: the busy flag and queue are reset
                    // before reporting. Codes 1 to 5 are broadcast with matching BleError codes.
                    // Any other code is not broadcast and reaches the listener as a null error.
                    isUseing = false;
					blequeue.clear();
                    byte errorcode = frame.frameData[0];
                    BleError error=null;
					switch (errorcode)
					{
						case 0X01: //0X01	指令无法识别
                            error=new BleError(ErrorConst.ERROR_TYPE_DEVCMDERROR,ErrorConst.ERROR_DEVCMD_NOINDENTIFY,"指令无法识别");
                            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR",error);
							break;
						case 0X02: //0X02	参数无效
                            error=new BleError(ErrorConst.ERROR_TYPE_DEVCMDERROR,ErrorConst.ERROR_DEVCMD_PARMERROR,"参数无效");
                            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR",error);
							break;
						case 0X03: //0X03	用户认证没有通过
                            error=new BleError(ErrorConst.ERROR_TYPE_DEVCMDERROR,ErrorConst.ERROR_DEVCMD_USERLOGINFAIL,"用户认证没有通过");
                            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR",error);
							break;
						case 0X04: //0X04	用户的操作被拒绝，锁可能被锁定
                            error=new BleError(ErrorConst.ERROR_TYPE_DEVCMDERROR,ErrorConst.ERROR_DEVCMD_USEROPERREFUSE,"用户的操作被拒绝,锁可能被锁定");
                            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR",error);
							break;
                        case 0X05://	0X05	用户已过期
                            error=new BleError(ErrorConst.ERROR_TYPE_DEVCMDERROR,ErrorConst.ERROR_DEVCMD_USEREXPIRED,"用户已过期");
                            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR",error);
                            break;
					}
                    onCallError(blequeue.getQueuename(),error);
					break;
                }
                case (byte) 0X00: //开门
                    // The reply advances only when it answers command 22, the return value
                    // BleOpenDoor records on its frame.
                    if (commandType == 22) {
                        CheckQueue();
                    }
                    break;
                case (byte) 0X01: //锁时间
                    // Keeps the four raw time bytes when the frame asked for parmlocktime.
                    // BleHomeGetLockInfo later reverses and converts them.
                    if (commandType == 17) {
                        byte[] locktime = new byte[4];
                        System.arraycopy(frame.frameData, 0, locktime, 0, 4);
                        if(curSendframe.getWriteparmname().trim().equals("parmlocktime"))
                            curSendframe.setWriteparm(locktime);
                        CheckQueue();
                    }
                    break;
                case (byte) 0X02:
                    // A set acknowledgement advances only when the first data byte is 1.
                    if (commandType == 18 && frame.frameData[0] == 1) {
                        CheckQueue();
                    }
                    break;
                case (byte) 0X03: //电量
                    // Keeps the single battery byte when the frame asked for parmlockbattery.
                    // GetLockInfo later reports it as a signed int, so 0x64 becomes 100 and 0xC8
                    // becomes -56.
                    if (commandType == 17) {
                        byte[] battery = new byte[1];
                        battery[0] = frame.frameData[0];
                        if(curSendframe.getWriteparmname().trim().equals("parmlockbattery"))
                            curSendframe.setWriteparm(battery);
                        CheckQueue();
                    }
                    break;
                case (byte) 0X04: //用户数量及首个用户号
                    // Byte 0 is the user count and byte 1 the first user number. During
                    // BleHomeGetAllUser, a positive count and a positive first number queue a
                    // query for that user; otherwise the current frame is marked as the end, so
                    // CheckQueue completes with the users already gathered. Both comparisons use
                    // signed bytes, so values above 127 take the else branch.
                    if (commandType == 17) {
                        byte[] usercountbytes = new byte[1];
                        usercountbytes[0] = (byte) (frame.frameData[0] & 0xff);
                        if(curSendframe.getWriteparmname().trim().equals("parmusercount"))
                            curSendframe.setWriteparm(usercountbytes);
                        byte userfirstno = frame.frameData[1];
                        if(blequeue.getQueuename().trim().equals("BleHomeGetAllUser")) {
                            if (usercountbytes[0] > 0 && userfirstno > 0) {
                                LannomexProtocol protocoldata = LannomexProtocolOperate.SendCommandUserForId(userfirstno);
                                SendFrame framefirstuser = new SendFrame();
                                framefirstuser.setProtocoldata(protocoldata);
                                framefirstuser.setCommandreturn((byte) 17);
                                blequeue.offer(framefirstuser);
                            } else {
                                curSendframe.setIsend(true);
                            }
                        }
                    }
                    // Unlike most cases, this calls CheckQueue for any command type.
                    CheckQueue();
                    break;
                case (byte) 0X0D: //广播设置(查询)
                    // A read stores the broadcast-type byte for BleHomeGetBroadType. A set
                    // (command 18) advances only on a result of 1.
                    if (commandType == 17) {
                        byte[] btypeBytes = new byte[1];
                        btypeBytes[0] = frame.frameData[0];
                        if(curSendframe.getWriteparmname().trim().equals("broadtype"))
                            curSendframe.setWriteparm(btypeBytes);
                        CheckQueue();
                    }
                    if (commandType == 18) {
                        if (frame.frameData[0] == 1) { //成功
                            CheckQueue();
                        } else {
                            BleError error=new BleError(ErrorConst.ERROR_TYPE_LOCK,ErrorConst.ERROR_LOCK_OETHER,"设置广播失败");
                            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR",error);
                            onCallError(blequeue.getQueuename(),error);
                        }
                    }
                    break;
                case (byte) 0X60: //登录、设置用户
                    // Command 25 answers a login and command 18 a user password setting. In both,
                    // a first byte of 1 advances, and any other value reports its own failure
                    // error.
                    if (commandType == 25) {
                        if (frame.frameData[0] == 1) {
                            CheckQueue();
                        } else {
                            BleError error=new BleError(ErrorConst.ERROR_TYPE_LOCK,ErrorConst.ERROR_LOCK_USER_LOGIN_FAIL,"锁用户登录失败");
                            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR",error);
                            onCallError(blequeue.getQueuename(),error);
                        }
                    }
                    if (commandType == 18) {
                        if (frame.frameData[0] == 1) {
                            CheckQueue();
                        } else {
                            BleError error=new BleError(ErrorConst.ERROR_TYPE_LOCK,ErrorConst.ERROR_LOCK_USER_PASS_FAIL,"设置用户失败");
                            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR",error);
                            onCallError(blequeue.getQueuename(),error);
                        }
                    }
                    break;
                case (byte) 0X30:  // 开锁记录查询返回
                    // An entry is recorded only when the open type in byte 0 is non-zero; a zero
                    // type just advances. Dividing by 16 takes the high part of the type. Result 0
                    // reads bytes 8 down to 5 as a card number through byteToString, and result 1
                    // decodes nine bytes from index 5 as a GB2312 name, so 0x13 gives 1 and a
                    // name. Any other result, including negative bytes, stores no user name, but
                    // the entry is still added with its time.
                    if (commandType == 17) {
                        LogData logData = new LogData();
                        logData.setOpentype(frame.frameData[0]);
                        byte opentype=logData.getOpentype();
                        byte[] opentime = new byte[4];
                        if (opentype != 0) {
                            switch ((opentype / 16)) {
                                case 0: //卡号
                                    try {
                                        byte[] card = new byte[4];
                                        for (int i = 0; i < 4; i++) {
                                            card[i] = frame.frameData[8 - i];
                                        }
                                        String resultData = SecurityEncode.byteToString(card);
                                        logData.setUsername(resultData);
                                    } catch (Exception ex) {
                                    }
                                    break;
                                case 1: //用户名
                                    try {
                                        byte[] name = new byte[9];
                                        System.arraycopy(frame.frameData, 5, name, 0, 9);
                                        String resultData = new String(name, "GB2312").trim();
                                        logData.setUsername(resultData);
                                    } catch (Exception ex) {
                                    }
                                    break;
                            }
                            // Bytes 1 to 4 are stored as the raw open time, and the log id is
                            // always 0 here.
                            System.arraycopy(frame.frameData, 1, opentime, 0, 4);
                            logData.setOpentime(opentime);
                            logData.setLogid(0);
                            logList.add(logData);
                        }
                        CheckQueue();
                    }
                    break;
                case (byte) 0X31: //灯的开关状态
                    // Two state bytes are kept under lampstate, and CheckQueue later returns them
                    // Base64 encoded.
                    if (commandType == 17) {
                        byte[] authno = new byte[2];
                        System.arraycopy(frame.frameData, 0, authno, 0, 2);
                        if(curSendframe.getWriteparmname().trim().equals("lampstate"))
                            curSendframe.setWriteparm(authno);
                        CheckQueue();
                    }
                    if (commandType == 18) {
                        if (frame.frameData[0] == 1) {
                            CheckQueue();
                        } else {
                            BleError errorinfo= new BleError(ErrorConst.ERROR_TYPE_LOCK, ErrorConst.ERROR_LOCK_OETHER, "状态设置失败");
                            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", errorinfo);
                            onCallError(blequeue.getQueuename(), errorinfo);
                        }
                    }
                    break;
                case (byte) 0X50: //卡片、指纹添加过程
                    // These frames report card and fingerprint enrolment progress outside the
                    // queue: command 20 carries the first prompt, and command 3 carries the later
                    // steps. Successes are reported as completions here and never reach
                    // CheckQueue, so neither isUseing nor the queue changes. A fingerprint success
                    // raises both a prompt and a completion on the listener; a card success raises
                    // only the completion, though both send a prompt broadcast.
                    if (commandType == 20) {
                        if (frame.frameData[0] == 6) {
                            BlePrompt prompt=new BlePrompt(PromptConst.PROMPT_TYPE_CARD,PromptConst.PROMPT_CARD_PUTCARD,"请放入卡片...");
                            BroadcaseDevciePrompt("com.lannomex.ACTION_DEVICE_OPERATE_PROMPT",prompt);
                            onCallPrompt(blequeue.getQueuename(), prompt);
                        }
                        if (frame.frameData[0] == 1) {
                            BlePrompt prompt=new BlePrompt(PromptConst.PROMPT_TYPE_FINGER,PromptConst.PROMPT_FINGER_PUTFINGER,"请放入手指...");
                            BroadcaseDevciePrompt("com.lannomex.ACTION_DEVICE_OPERATE_PROMPT",prompt);
                            onCallPrompt(blequeue.getQueuename(), prompt);
                        }
                    }
                    if (commandType == 3) {
                        if (frame.frameData[0] == 8) {
                            BlePrompt prompt=new BlePrompt(PromptConst.PROMPT_TYPE_CARD,PromptConst.PROMPT_CARD_ADDSUCCESS,"卡片添加成功");
                            BroadcaseDevciePrompt("com.lannomex.ACTION_DEVICE_OPERATE_PROMPT",prompt);
                            BroadcastCompletedStringCallname("com.lannomex.ACTION_DEVICE_OPERATE_COMPLETED", "卡片添加成功", blequeue.getQueuename().trim());
                            onCallCompleted(blequeue.getQueuename(), "卡片添加成功");
                        }
                        if (frame.frameData[0] == 7) {
                            BlePrompt prompt=new BlePrompt(PromptConst.PROMPT_TYPE_CARD,PromptConst.PROMPT_CARD_REGISTERED,"该卡片已注册过");
                            BroadcaseDevciePrompt("com.lannomex.ACTION_DEVICE_OPERATE_PROMPT",prompt);
                            onCallPrompt(blequeue.getQueuename(), prompt);
                        }
                        if (frame.frameData[0] == 9) {
                            BleError error=new BleError(ErrorConst.ERROR_TYPE_DEIVCE,ErrorConst.ERROR_LOCK_CARD_REGISTERFAIL,"卡片注册失败");
                            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
                            onCallError(blequeue.getQueuename(), error);
                        }
                        if (frame.frameData[0] == 2) {
                            BlePrompt prompt=new BlePrompt(PromptConst.PROMPT_TYPE_FINGER,PromptConst.PROMPT_FINGER_PUTFINGER,"请拿开手指...");
                            BroadcaseDevciePrompt("com.lannomex.ACTION_DEVICE_OPERATE_PROMPT",prompt);
                            onCallPrompt(blequeue.getQueuename(), prompt);
                        }
                        if (frame.frameData[0] == 3) {
                            BlePrompt prompt=new BlePrompt(PromptConst.PROMPT_TYPE_FINGER,PromptConst.PROMPT_FINGER_PUTFINGER,"请再次放入手指...");
                            BroadcaseDevciePrompt("com.lannomex.ACTION_DEVICE_OPERATE_PROMPT",prompt);
                            onCallPrompt(blequeue.getQueuename(), prompt);
                        }
                        if (frame.frameData[0] == 4) {
                            BlePrompt prompt=new BlePrompt(PromptConst.PROMPT_TYPE_FINGER,PromptConst.PROMPT_FINGER_ADDSUCCESS,"指纹添加成功");
                            BroadcaseDevciePrompt("com.lannomex.ACTION_DEVICE_OPERATE_PROMPT",prompt);
                            BroadcastCompletedStringCallname("com.lannomex.ACTION_DEVICE_OPERATE_COMPLETED", "指纹添加成功", blequeue.getQueuename().trim());
                            onCallPrompt(blequeue.getQueuename(), prompt);
                            onCallCompleted(blequeue.getQueuename(), "指纹添加成功");
                        }
                    }
                    break;
                case (byte) 0X51: //固件版本
                    // Twelve version bytes are kept under parmlockromversion. CheckQueue decodes
                    // them as UTF-8 and trims the result.
                    if (commandType == 17) {
                        byte[] romversion = new byte[12];
                        System.arraycopy(frame.frameData, 0, romversion, 0, 12);
                        if(curSendframe.getWriteparmname().trim().equals("parmlockromversion"))
                            curSendframe.setWriteparm(romversion);
                        CheckQueue();
                    }
                    break;
                case (byte) 0X10: //查询用户名、删除用户
                    // For the name search, a non-zero byte 0 is the user number found and is
                    // stored as parmsearchuserid for the login frame that follows. Zero reports
                    // that the user was not found. A delete (command 21) advances only on a result
                    // of 1.
                    if (commandType == 17) {
                        if (frame.frameData[0] != 0) {
                            byte[] useridbyte = new byte[1];
                            useridbyte[0] = frame.frameData[0];
                            if(curSendframe.getWriteparmname().trim().equals("parmsearchuserid"))
                                curSendframe.setWriteparm(useridbyte);
                            CheckQueue();
                        } else {
                            BleError error=new BleError(ErrorConst.ERROR_TYPE_LOCK,ErrorConst.ERROR_LOCK_USER_NOTFIND,"未找到该用户");
                            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR",error);
                            onCallError(blequeue.getQueuename(),error);
                        }
                    }
                    if (commandType == 21) {
                        if (frame.frameData[0] == 1) {
                            CheckQueue();
                            break;
                        }
                        BleError error=new BleError(ErrorConst.ERROR_TYPE_LOCK,ErrorConst.ERROR_LOCK_USER_DELETE_FAIL,"删除锁用户失败");
                        BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR",error);
                        onCallError(blequeue.getQueuename(),error);
                    }
                    break;
                case (byte) 0X11: //添加用户
                    // A zero byte 0 means the add failed. Otherwise the byte is the user number
                    // assigned by the lock: it is stored as parmuserno for the password and limit
                    // frames, and it is copied into curuser. The name comparison here is not
                    // trimmed.
                    if (commandType == 20) {
                        if (frame.frameData[0] == 0) {
                            BleError error=new BleError(ErrorConst.ERROR_TYPE_LOCK,ErrorConst.ERROR_LOCK_USER_ADD_FAIL,"添加锁用户失败");
                            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR",error);
                            onCallError(blequeue.getQueuename(),error);
                            break;
                        }
                        byte[] usernobyte = new byte[1];
                        usernobyte[0] = frame.frameData[0];
                        if(curSendframe.getWriteparmname().equals("parmuserno"))
                        {
                            curSendframe.setWriteparm(usernobyte);
                            if(curuser!=null)
                                curuser.userid=usernobyte[0];
                        }
                        CheckQueue();
                    }
                    break;
                case (byte) 0X12: //用户信息,末字节为下一个用户号
                    // Accepted only during BleHomeGetAllUser. The layout is: byte 0 user number,
                    // bytes 1 to 9 name in GB2312, byte 10 into fingernum, byte 11 into cardnum,
                    // byte 13 next user number. A limit group with the same non-zero user id is
                    // attached; if several match, the last one wins. For example, first user 3
                    // naming 5, then user 5 naming 0, yields two users, and then completion.
                    if (commandType == 17 && blequeue.getQueuename().trim().equals("BleHomeGetAllUser")) {
                        if (curLockuser == null) {
                            curLockuser = new HomeUser();
                        }
                        curLockuser.userid = frame.frameData[0];
                        byte[] namebyte = new byte[9];
                        System.arraycopy(frame.frameData, 1, namebyte, 0, 9);
                        curLockuser.username = SecurityEncode.BytearrayToGB2312(namebyte);
                        curLockuser.cardnum = frame.frameData[11];
                        curLockuser.fingernum = frame.frameData[10];
                        if (limitList != null) {
                            for (HomeLimitData item : limitList) {
                                if (item.userid != 0 && item.userid == curLockuser.userid) {
                                    curLockuser.limitData = item;
                                }
                            }
                        }
                        byte nextUserNo = frame.frameData[13];
                        // A positive next number queues its query before CheckQueue runs, so the
                        // queue is not empty and the chain goes on. Zero or a negative byte marks
                        // this frame as the end instead.
                        if (nextUserNo > 0) {
                            LannomexProtocol protocoldata1 = LannomexProtocolOperate.SendCommandUserForId(nextUserNo);
                            SendFrame frame1 = new SendFrame();
                            frame1.setProtocoldata(protocoldata1);
                            frame1.setCommandreturn((byte) 17);
                            blequeue.offer(frame1);
                        } else {
                            curSendframe.setIsend(true);
                        }
                        allUserList.add(curLockuser);
                        curLockuser = null;
                    }
                    CheckQueue();
                    break;
                case (byte) 0X20:  // 清除卡片
                    // Clear results come back with command 21. A first byte of 1 advances, and
                    // anything else reports a card-clear failure.
                    if (commandType == 21) {
                        if (frame.frameData[0] == 1) {
                            CheckQueue();
                        } else {
                            BleError error=new BleError(ErrorConst.ERROR_TYPE_LOCK,ErrorConst.ERROR_LOCK_CLEARCARD_FAIL,"卡片清除失败");
                            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR",error);
                            onCallError(blequeue.getQueuename(),error);
                        }
                    }
                    break;
                case (byte) 0X21:  // 清除指纹
                    if (commandType == 21) {
                        if (frame.frameData[0] == 1) {
                            CheckQueue();
                        } else {
                            BleError error=new BleError(ErrorConst.ERROR_TYPE_LOCK,ErrorConst.ERROR_LOCK_OETHER,"指纹清除失败");
                            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR",error);
                            onCallError(blequeue.getQueuename(),error);
                        }
                    }
                    break;
                case (byte) 0X22:
                case (byte) 0X23:
                case (byte) 0X24:
                case (byte) 0X25:
                case (byte) 0X26:
                case (byte) 0X27:
                case (byte) 0X28:
                case (byte) 0X29:
                case (byte) 0X2A:
                case (byte) 0X2B: //通用密码组
                    // Data types 0x22 to 0x2B answer the ten password-group slots. A set
                    // acknowledgement advances on 1, and a read is parsed below.
                    if (commandType == 18 && frame.frameData[0] == 1) {
                        CheckQueue();
                    }
                    if (commandType == 17) {
                        //密码倒序存放,跳过空字节
                        byte[] pwdArray = new byte[8];
                        // The bytes are read from index 7 down to 0, and zero bytes are skipped
                        // wherever they sit. For example, data '4','3','2','1',0,0,0,0 yields
                        // pwdArray '1','2','3','4' and pos 4, giving "1234". The string uses the
                        // platform default charset.
                        int pos = 0;
                        for (int i = 8; i > 0; i--) {
                            if (frame.frameData[i - 1] != 0) {
                                pwdArray[pos] = frame.frameData[i - 1];
                                pos++;
                            }
                        }
                        if (pos != 0) {
                            byte[] pwdArray2 = new byte[pos];
                            System.arraycopy(pwdArray, 0, pwdArray2, 0, pos);
                            String strPwd = new String(pwdArray2);
                            // The slot is the data type minus 0x22, so 0x22 fills slot 0 and 0x2B
                            // fills slot 9. When all eight bytes are zero the slot stays null, and
                            // CheckQueue joins it as the text null.
                            pwdGroup[dataType - 0x22] = strPwd;
                        }
                        CheckQueue();
                    }
                    break;
                case (byte) 0X40:
                case (byte) 0X41:
                case (byte) 0X42:
                case (byte) 0X43:
                case (byte) 0X44:
                case (byte) 0X45:
                    // With a lamp login (loginType 3) any set acknowledgement advances. With a
                    // lock login only a first byte of 1 advances; anything else reports a
                    // limit-setting failure.
                    if (commandType == 18) {
                        if(loginType!=3 && frame.frameData[0] != 1)
                        {
                            BleError error=new BleError(ErrorConst.ERROR_TYPE_LOCK,ErrorConst.ERROR_LOCK_USER_LIMITEDSET_FAIL,"设置限时失败");
                            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR",error);
                            onCallError(blequeue.getQueuename(),error);
                        }
                        else
                        {
                            CheckQueue();
                        }

                    }
                    if (commandType == 17) {
                        // Lamp replies in this range carry seven time-state bytes under
                        // lamptimestate. CheckQueue splits them when BleLampGetTimeState
                        // completes.
                        if(loginType==3)
                        {
                            byte[] lampTimeState = new byte[7];
                            System.arraycopy(frame.frameData, 0, lampTimeState, 0, 7);
                            if(curSendframe.getWriteparmname().trim().equals("lamptimestate"))
                                curSendframe.setWriteparm(lampTimeState);
                               CheckQueue();
                        }
                        else
                        {
                            // Byte 0 is the user id, and limitno is the data type minus 0x40, so
                            // 0x43 gives group 3. A week byte of 0x80 selects a date range: bytes
                            // 2 to 5 are the start and bytes 6 to 9 the end, through
                            // BytearrayToDate. Any other week byte takes six hour and minute pairs
                            // from bytes 2 to 13, alternating hour then minute.
                            HomeLimitData limitData=new HomeLimitData();
                            limitData.userid=frame.frameData[0];
                            limitData.limitno=(byte)(dataType-0x40);
                            limitData.week=frame.frameData[1];
                            if (limitData.week == (byte) 0x80) {
                                byte[] startbyte = new byte[4];
                                byte[] endbyte = new byte[4];
                                System.arraycopy(frame.frameData, 2, startbyte, 0, 4);
                                System.arraycopy(frame.frameData, 6, endbyte, 0, 4);
                                limitData.start= SecurityEncode.BytearrayToDate(startbyte);
                                limitData.end= SecurityEncode.BytearrayToDate(endbyte);
                               } else {

                                byte[] hour = new byte[6];
                                byte[] min = new byte[6];
                                limitData.week=frame.frameData[1];
                                hour[0] = frame.frameData[2];
                                min[0] = frame.frameData[3];
                                hour[1] = frame.frameData[4];
                                min[1] = frame.frameData[5];
                                hour[2] = frame.frameData[6];
                                min[2] = frame.frameData[7];
                                hour[3] = frame.frameData[8];
                                min[3] = frame.frameData[9];
                                hour[4] = frame.frameData[10];
                                min[4] = frame.frameData[11];
                                hour[5] = frame.frameData[12];
                                min[5] = frame.frameData[13];
                                limitData.hour=hour;
                                limitData.min=min;
                            }
                            limitList.add(limitData);
                            CheckQueue();
                        }
                    }
                    break;
                case (byte) 0X64: //设置、获取设备ID
                    // Seven id bytes are kept under lampdeviceid for BleLampGetDeviceid. A set
                    // (command 18) advances only on 1.
                    if (commandType == 17) {
                        byte[] deviceid = new byte[7];
                        System.arraycopy(frame.frameData, 0, deviceid, 0, 7);
                        if(curSendframe.getWriteparmname().trim().equals("lampdeviceid"))
                            curSendframe.setWriteparm(deviceid);
                        CheckQueue();
                    }
                    if (commandType == 18) {
                        if (frame.frameData[0] == 1) {
                            CheckQueue();
                        } else {
                            BleError errorinfo= new BleError(ErrorConst.ERROR_TYPE_LOCK, ErrorConst.ERROR_LOCK_OETHER, "设备ID设置失败");
                            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", errorinfo);
                            onCallError(blequeue.getQueuename(), errorinfo);
                        }
                    }
                    break;
                case (byte) 0X65: //获取灯的key、灯登录第一步
                    // Command 17 returns eight key bytes under authno for BleLampGetKey. Command
                    // 25 answers the first half of BleLampLogin, and a result of 1 sends the
                    // second half.
                    if (commandType == 17) {
                        byte[] authno = new byte[8];
                        System.arraycopy(frame.frameData, 0, authno, 0, 8);
                        if(curSendframe.getWriteparmname().trim().equals("authno"))
                            curSendframe.setWriteparm(authno);
                        CheckQueue();
                    }
                    if (commandType == 25) {
                        if (frame.frameData[0] == 1) {
                            CheckQueue();
                        } else {
                            BleError errorinfo= new BleError(ErrorConst.ERROR_TYPE_LOCK, ErrorConst.ERROR_LOCK_OETHER, "登录失败1");
                            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", errorinfo);
                            onCallError(blequeue.getQueuename(), errorinfo);
                        }
                    }
                    break;
                case (byte) 0X66: //灯登录第二步
                    // The second login half succeeds on 1. Its second data byte is saved in
                    // lampIsTime before CheckQueue completes the login.
                    if (commandType == 25) {
                        if (frame.frameData[0] == 1) {
                            lampIsTime = frame.frameData[1];
                            CheckQueue();
                        } else {
                            BleError errorinfo= new BleError(ErrorConst.ERROR_TYPE_LOCK, ErrorConst.ERROR_LOCK_OETHER, "登录失败2");
                            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", errorinfo);
                            onCallError(blequeue.getQueuename(), errorinfo);
                        }
                    }
                    break;
            }
        } catch (Exception ex) {
                // Any exception while parsing or advancing is reported both ways. The broadcast
                // also clears isUseing, so the caller can retry.
                BleError error = new BleError(ErrorConst.ERROR_TYPE_NOKNOW, ErrorConst.ERROR_TYPE_NOKNOW, String.format("%s(%s):%s", getMethodName(), blequeue.getQueuename(), ex.getMessage().trim()));
                BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
                onCallError(blequeue.getQueuename(), error);
            }
    }

    //发送数据
    private void SendData(byte[] sendData, byte commandkey, byte datatype, boolean iswaitrecv) {
        // Sets waitReceive from the frame before writing, so the reply gate in ProcessReceiveData
        // is already open when the reply arrives. Removing any pending runnableSend first restarts
        // the 5-second window, so only the latest awaited frame is timed.
        try {
            waitReceive = iswaitrecv;
            if (iswaitrecv == true) {
                handlerSend.removeCallbacks(runnableSend);
                handlerSend.postDelayed(runnableSend, 5000);
            }
            writeRXCharacteristic(sendData);
        } catch (Exception ex) {
            BleError error=new BleError(ErrorConst.ERROR_TYPE_NOKNOW,ErrorConst.ERROR_TYPE_NOKNOW,String.format("%s(%s):%s",getMethodName(),blequeue.getQueuename(),ex.getMessage().trim()));
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR",error);
            onCallError(blequeue.getQueuename(), error);
        }
    }

    /**
     * Writes to the RX characteristic of the same service whose TX characteristic carries
     * notifications. onCharacteristicWrite is empty, so the result of the asynchronous write is
     * not checked. The 100 ms sleep that follows blocks whichever thread called, whether the
     * caller's thread or a reply thread.
     */
    private void writeRXCharacteristic(byte[] value) {
        try {
            BluetoothGattService RxService = mBluetoothGatt.getService(GlobalBle.RX_SERVICE_UUID);

            if (RxService == null) {
                BleError error = new BleError(ErrorConst.ERROR_TYPE_DEIVCE, ErrorConst.ERROR_DEVICE_RXSERVICE_NULL, "writeRXCharacteristic:Rx service not found");
                BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
                return;
            }
            BluetoothGattCharacteristic RxChar = RxService.getCharacteristic(GlobalBle.RX_CHAR_UUID);
            if (RxChar == null) {
                BleError error = new BleError(1000, 1001, "writeRXCharacteristic:Rx charateristic not found!");
                BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
                return;
            }

            RxChar.setValue(value);
            mBluetoothGatt.writeCharacteristic(RxChar);

            try {
                Thread.sleep(DELAY);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } catch (Exception ex) {
            BleError error=new BleError(ErrorConst.ERROR_TYPE_NOKNOW,ErrorConst.ERROR_TYPE_NOKNOW,String.format("%s(%s):%s",getMethodName(),blequeue.getQueuename(),ex.getMessage().trim()));
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR",error);
            onCallError(blequeue.getQueuename(), error);
        }

    }

    /*****管理员登陆*****/
    public boolean BleHomeAdminLogin(String pwd) {
        // Clears queued work and sends one login frame, built with 0xFA as the first argument
        // where user login passes 0, plus the trimmed password. A reply of data type 0x60, command
        // 25 and result 1 ends the queue, and CheckQueue then sets isLogined and raises the login
        // broadcast and callback. It is not guarded by isUseing, so onDescriptorWrite can start it
        // at any time.
        try {
            blequeue.clear();
            bleparmlist.clear();
            curSendframe=null;

            this.blequeue.setQueuename(getMethodName());
            LannomexProtocol protocoldata = LannomexProtocolOperate.SendCommandLogin((byte) 0Xfa, pwd.trim());
            SendFrame frame = new SendFrame();
            frame.setIsend(true);
            // Index 0 of a new Throwable's trace is this method itself, so the return type is the
            // method's own name. CheckQueue matches BleGetLockLog by this value, and
            // BleHomeGetLockInfo uses it as the broadcast callname.
            frame.setReturntype(new Throwable().getStackTrace()[0].getMethodName());
            frame.setProtocoldata(protocoldata);
            frame.setCommandreturn((byte) 25);   //命令返回
            blequeue.offer(frame);
            ExecuteCommandStart();
            return true;
        } catch (Exception ex) {
            BleError error=new BleError(ErrorConst.ERROR_TYPE_NOKNOW,ErrorConst.ERROR_TYPE_NOKNOW,String.format("%s(%s):%s",getMethodName(),blequeue.getQueuename(),ex.getMessage().trim()));
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR",error);
            onCallError(blequeue.getQueuename(), error);
            return false;
        }
    }


    /*****用户登陆*****/
    public boolean BleHomeUserLogin(String username, String pwd) {
        // Two frames chained through bleparmlist. The name search returns the user number as
        // parmsearchuserid, CheckQueue stores it, and the login frame receives that number before
        // it is sent. If the lock finds no such name, the 0x10 handler reports an error and the
        // login frame is never sent.
        try {
            blequeue.clear();
            bleparmlist.clear();
            curSendframe = null;
            this.blequeue.setQueuename(getMethodName());

            LannomexProtocol protocoldata = LannomexProtocolOperate.SendCommandSearchName(username);
            SendFrame frame = new SendFrame();
            frame.setIsresult(true);
            frame.setWriteparmname("parmsearchuserid");
            frame.setProtocoldata(protocoldata);
            frame.setCommandreturn((byte) 17);   //命令返回  查询用户名
            blequeue.offer(frame);


            // The login frame is built with 0 as its first argument. CheckQueue copies the found
            // user number over frameData position 0 before sending, so the login names that user.
            protocoldata = LannomexProtocolOperate.SendCommandLogin((byte) 0, pwd.trim());
            frame = new SendFrame();
            frame.setIswaitparm(true);
            frame.setReadparmname("parmsearchuserid");
            frame.setReadparmpos(0);

            frame.setProtocoldata(protocoldata);
            frame.setCommandreturn((byte) 25);   //命令返回
            frame.setIsend(true);
            blequeue.offer(frame);

            ExecuteCommandStart();
            return true;
        } catch (Exception ex) {
            BleError error=new BleError(ErrorConst.ERROR_TYPE_NOKNOW,ErrorConst.ERROR_TYPE_NOKNOW,String.format("%s(%s):%s",getMethodName(),blequeue.getQueuename(),ex.getMessage().trim()));
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR",error);
            onCallError(blequeue.getQueuename(), error);
            return false;
        }
    }

    /*****开门*****/
    public int BleOpenDoor() {
        // Also requires isLogined, unlike some other operations. It returns a refusal code before
        // sending, and otherwise 0. The result is 0 even when queuing threw, because that failure
        // is reported through the error broadcast and callback instead.
        try {
            if (isUseing) {
                return ErrorConst.ERROR_DEVICE_ISUSED;
            }
            if (!isConnect) {    //未连接
                return ErrorConst.ERROR_DEVICE_NOCONNECT;
            }
            if (!isLogined) {
                return ErrorConst.ERROR_DEVICE_NOLOGIN;
            }
            isUseing = true;
            this.blequeue.clear();
            this.blequeue.setQueuename(getMethodName());
            bleparmlist.clear();
            curSendframe = null;
            LannomexProtocol protocoldata = LannomexProtocolOperate.SendCommandOpenDoor();

            SendFrame frame = new SendFrame();
            frame.setProtocoldata(protocoldata);
            frame.setIsend(true);
            frame.setReturntype(new Throwable().getStackTrace()[0].getMethodName());
            frame.setCommandreturn((byte) 22);   //命令返回
            blequeue.offer(frame);
            ExecuteCommandStart();
        } catch (Exception ex) {
            BleError error=new BleError(ErrorConst.ERROR_TYPE_NOKNOW,ErrorConst.ERROR_TYPE_NOKNOW,String.format("%s(%s):%s",getMethodName(),blequeue.getQueuename(),ex.getMessage().trim()));
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR",error);
            onCallError(blequeue.getQueuename(), error);
        }
        return 0;
    }

    /*****获取通用密码组*****/
    public int BleHomeGetPassGroup() {
        // Queues ten reads for slots 0 to 9, and only the last is marked as the end. Each reply
        // fills one pwdGroup slot. On completion all ten are joined with commas, so two filled
        // slots followed by eight empty ones give "1234,5678,null,…".
        try {
            if (isUseing) {
                return ErrorConst.ERROR_DEVICE_ISUSED;
            }
            if (!isConnect) {    //未连接
                return ErrorConst.ERROR_DEVICE_NOCONNECT;
            }
            if (!isLogined) {
                return ErrorConst.ERROR_DEVICE_NOLOGIN;
            }
            isUseing = true;
            this.blequeue.clear();
            this.blequeue.setQueuename(getMethodName());
            bleparmlist.clear();
            curSendframe = null;
            // A fresh array per read keeps values from an earlier read out of this result.
            pwdGroup = new String[10];
            for (byte i = 0; i < 10; i++) {
                LannomexProtocol protocoldata = LannomexProtocolOperate.SendCommandHomeGetPassGroup(i);
                SendFrame frame = new SendFrame();
                frame.setProtocoldata(protocoldata);
                if (i == 9)
                    frame.setIsend(true);
                frame.setReturntype(new Throwable().getStackTrace()[0].getMethodName());
                frame.setCommandreturn((byte) 17);   //命令返回
                blequeue.offer(frame);
            }
            ExecuteCommandStart();
        } catch (Exception ex) {
            BleError error=new BleError(ErrorConst.ERROR_TYPE_NOKNOW,ErrorConst.ERROR_TYPE_NOKNOW,String.format("%s(%s):%s",getMethodName(),blequeue.getQueuename(),ex.getMessage().trim()));
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR",error);
            onCallError(blequeue.getQueuename(), error);
        }
        return 0;
    }

    /*****设置通用密码组*****/
    public int BleHomeSetPassGroup(byte pwdpos,String pwd) {
        // Sends one set frame for the given slot. Resetting pwdGroup discards any values read
        // earlier. The queue name matches no named branch in CheckQueue, so completion arrives
        // with an empty result.
        try {
            if (isUseing) {
                return ErrorConst.ERROR_DEVICE_ISUSED;
            }
            if (!isConnect) {    //未连接
                return ErrorConst.ERROR_DEVICE_NOCONNECT;
            }
            if (!isLogined) {
                return ErrorConst.ERROR_DEVICE_NOLOGIN;
            }
            isUseing = true;
            this.blequeue.clear();
            this.blequeue.setQueuename(getMethodName());
            bleparmlist.clear();
            curSendframe = null;
            pwdGroup = new String[10];
            LannomexProtocol protocoldata = LannomexProtocolOperate.SendCommandHomeOpenPassSet(pwdpos, pwd);
            SendFrame frame = new SendFrame();
            frame.setProtocoldata(protocoldata);
            frame.setIsend(true);
            frame.setReturntype(this.getMethodName());
            frame.setCommandreturn((byte) 17);   //命令返回
            blequeue.offer(frame);
            ExecuteCommandStart();
        } catch (Exception ex) {
            BleError error=new BleError(ErrorConst.ERROR_TYPE_NOKNOW,ErrorConst.ERROR_TYPE_NOKNOW,String.format("%s(%s):%s",getMethodName(),blequeue.getQueuename(),ex.getMessage().trim()));
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR",error);
            onCallError(blequeue.getQueuename(), error);
        }
        return 0;
    }

    /*****获取锁信息*****/
    public int BleHomeGetLockInfo() {
        // Four reads in order: lock time, battery, firmware version and user count. Each saves its
        // bytes under a name in bleparmlist, and the last is the end. CheckQueue then reads all
        // four names and formats "usercount|battery|time|version". It requires a connection but
        // not a login.
        try {
            if (isUseing) {
                return ErrorConst.ERROR_DEVICE_ISUSED;
            }
            if (!isConnect) {    //未连接
                return ErrorConst.ERROR_DEVICE_NOCONNECT;
            }

            isUseing = true;   //防止冲突
            this.blequeue.clear();
            this.blequeue.setQueuename(getMethodName());

            bleparmlist.clear();
            curSendframe = null;
            LannomexProtocol protocoldata = LannomexProtocolOperate.SendCommandSearchLockTime();
            SendFrame frame = new SendFrame();
            frame.setIsresult(true);
            frame.setWriteparmname("parmlocktime");
            frame.setProtocoldata(protocoldata);
            frame.setCommandreturn((byte) 17);   //命令返回
            blequeue.offer(frame);

            protocoldata = LannomexProtocolOperate.SendCommandSearchLockBattery();
            frame = new SendFrame();
            frame.setIsresult(true);
            frame.setWriteparmname("parmlockbattery");
            frame.setProtocoldata(protocoldata);
            frame.setCommandreturn((byte) 17);   //命令返回
            blequeue.offer(frame);

            protocoldata = LannomexProtocolOperate.SendCommandGetRomVersion();
            frame = new SendFrame();
            frame.setIsresult(true);
            frame.setWriteparmname("parmlockromversion");
            frame.setProtocoldata(protocoldata);
            frame.setCommandreturn((byte) 17);   //命令返回
            blequeue.offer(frame);

            protocoldata = LannomexProtocolOperate.SendCommandUserCount();
            frame = new SendFrame();
            frame.setIsresult(true);
            frame.setIsend(true);
            frame.setReturntype(new Throwable().getStackTrace()[0].getMethodName());
            frame.setWriteparmname("parmusercount");
            frame.setProtocoldata(protocoldata);
            frame.setCommandreturn((byte) 17);   //命令返回
            blequeue.offer(frame);

            ExecuteCommandStart();

        } catch (Exception ex) {
            BleError error=new BleError(ErrorConst.ERROR_TYPE_NOKNOW,ErrorConst.ERROR_TYPE_NOKNOW,String.format("%s(%s):%s",getMethodName(),blequeue.getQueuename(),ex.getMessage().trim()));
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR",error);
            onCallError(blequeue.getQueuename(), error);
        }
        return 0;
    }

    /*****获取用户列表*****/
    public int BleHomeGetAllUser() {
        // Checks only isUseing, not the connection or login. It queues six limit-group reads and
        // then the user count. The user list then grows one query at a time in ProcessReceiveData
        // until a reply names no next user, and completion returns allUserList as JSON.
        try {
            if (isUseing) {
                return ErrorConst.ERROR_DEVICE_ISUSED;
            }
            isUseing = true;

            deviceItem = deviceItem;
            isUseing = true;   //防止冲突
            this.blequeue.clear();
            this.bleparmlist.clear();
            this.allUserList.clear();
            this.curuser=null;
            this.limitList.clear();
            this.blequeue.setQueuename(getMethodName());

            //先读取限时组,再读取用户
            for(byte i=0x40;i<=0x45;i++) {
                // Limit groups are read first, so limitList is complete by the time the 0x12 user
                // replies look up each user's group.
                LannomexProtocol protocoldata = LannomexProtocolOperate.SendCommandHomeVerifyTimeGet(i);
                SendFrame frame = new SendFrame();
                frame.setProtocoldata(protocoldata);
                frame.setCommandreturn((byte) 17);   //命令返回
                blequeue.offer(frame);
            }
            LannomexProtocol protocoldata = LannomexProtocolOperate.SendCommandUserCount();
            SendFrame frame = new SendFrame();
            frame.setIsresult(true);
            frame.setWriteparmname("parmusercount");
            frame.setProtocoldata(protocoldata);
            frame.setCommandreturn((byte) 17);   //命令返回
            blequeue.offer(frame);
            ExecuteCommandStart();
        } catch (Exception ex) {
            BleError error=new BleError(ErrorConst.ERROR_TYPE_NOKNOW,ErrorConst.ERROR_TYPE_NOKNOW,String.format("%s(%s):%s",getMethodName(),blequeue.getQueuename(),ex.getMessage().trim()));
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR",error);
            onCallError(blequeue.getQueuename(), error);
        }
        return 0;
    }

    /*****获取限制组*****/
    public int BleHomeGetLimitGroup() {
        // Queues reads of data types 0x40 to 0x45, and the 0x45 read is marked as the end. Each
        // reply adds one HomeLimitData, and completion returns limitList as JSON. The user list is
        // cleared as well, so a later BleHomeGetAllUser rebuilds it.
        try {
            if (isUseing) {
                return ErrorConst.ERROR_DEVICE_ISUSED;
            }

            isUseing = true;

            deviceItem = deviceItem;
            isUseing = true;   //防止冲突

            this.blequeue.clear();
            this.bleparmlist.clear();
            this.allUserList.clear();
            this.curuser=null;
            this.limitList.clear();
            this.blequeue.setQueuename(getMethodName());

            for(byte i=0x40;i<=0x45;i++) {
                LannomexProtocol protocoldata = LannomexProtocolOperate.SendCommandHomeVerifyTimeGet(i);
                SendFrame frame = new SendFrame();
                frame.setProtocoldata(protocoldata);
                frame.setIsend(i == 0x45);
                frame.setCommandreturn((byte) 17);   //命令返回
                blequeue.offer(frame);
            }
            ExecuteCommandStart();
        } catch (Exception ex) {
            BleError error=new BleError(ErrorConst.ERROR_TYPE_NOKNOW,ErrorConst.ERROR_TYPE_NOKNOW,String.format("%s(%s):%s",getMethodName(),blequeue.getQueuename(),ex.getMessage().trim()));
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR",error);
            onCallError(blequeue.getQueuename(), error);
        }
        return 0;
    }

    /*****添加用户*****/
    public int BleHomeAddUser(HomeUser user) {
        // Requires a connection and an admin login. It chains three steps through parmuserno:
        // create the user by name, set a random password for the number the lock assigns, and
        // optionally set a limit group. A zero number in the 0x11 reply reports failure, and the
        // later frames are not sent.
        try {
            if (isUseing) {
                return ErrorConst.ERROR_DEVICE_ISUSED;
            }
            if (!isConnect) {    //未连接
                return ErrorConst.ERROR_DEVICE_NOCONNECT;
            }
            if (loginType != ADMIN_LOGINED) {
                return ErrorConst.ERROR_DEVICE_UNAUTHORIZED;
            }
            isUseing = true;
            this.blequeue.clear();
            this.blequeue.setQueuename(getMethodName());
            bleparmlist.clear();
            curSendframe = null;
            this.curuser=user;

            //第一步创建用户
            LannomexProtocol protocoldata = LannomexProtocolOperate.SendCommandAddUser(curuser.username);
            SendFrame frame = new SendFrame();
            frame.setIsresult(true);
            frame.setWriteparmname("parmuserno");
            frame.setProtocoldata(protocoldata);
            frame.setCommandreturn((byte) 20);   //命令返回
            blequeue.offer(frame);

            //第二步密码设置,添加用户时使用随机密码,完成时返回该密码
            curuserpass = String.format("%06d", new SecureRandom().nextInt(1000000));
            // The password is a random number from 0 to 999999 padded to six digits, so 42 becomes
            // "000042". It is kept in curuserpass so CheckQueue can return it as the result when
            // the call completes.
            protocoldata = LannomexProtocolOperate.SendCommandAdminPassSetting((byte) 00, curuserpass);
            frame = new SendFrame();
            frame.setIswaitparm(true);
            frame.setReadparmpos(0);
            frame.setReadparmname("parmuserno");
            frame.setProtocoldata(protocoldata);
            // Ends the call when no limit frame follows, since isend is read only once the queue
            // is empty.
            frame.setIsend(true);
            frame.setCommandreturn((byte) 18);
            blequeue.offer(frame);

            //第三步限制设置,
            if(user.limitData!=null&& user.limitData.limitno>=0) {
                // Date-range limits pass the group number and user.userid as the caller set them.
                // The frame bytes are built now, so the number the lock assigns reaches this frame
                // only through the copy into data position 0. Weekly limits pass the group plus
                // 0x40, so group 2 is sent as 0x42, with 0 as the user.
                if (user.limitData.week == (byte) 0x80)
                {
                    protocoldata = LannomexProtocolOperate.SendCommandHomeVerifyTimeSet(user.limitData.limitno, user.userid, user.limitData.start, user.limitData.end);
                    frame = new SendFrame();
                    frame.setIswaitparm(true);
                    frame.setReadparmpos(0);
                    frame.setReadparmname("parmuserno");
                    frame.setProtocoldata(protocoldata);
                    frame.setIsend(true);
                    frame.setCommandreturn((byte) 18);

                    blequeue.offer(frame);
                } else {
                    protocoldata = LannomexProtocolOperate.SendCommandHomeVerifyTimeSet(
                            (byte) (user.limitData.limitno+0x40),
                            (byte) 0x00,
                            user.limitData.week,
                            user.limitData.hour,
                            user.limitData.min
                            );
                    frame = new SendFrame();
                    frame.setIswaitparm(true);
                    frame.setReadparmpos(0);
                    frame.setReadparmname("parmuserno");
                    frame.setProtocoldata(protocoldata);
                    frame.setIsend(true);
                    frame.setCommandreturn((byte) 18);
                    blequeue.offer(frame);
                }
            }
            ExecuteCommandStart();
        } catch (Exception ex) {
            BleError error=new BleError(ErrorConst.ERROR_TYPE_NOKNOW,ErrorConst.ERROR_TYPE_NOKNOW,String.format("%s(%s):%s",getMethodName(),blequeue.getQueuename(),ex.getMessage().trim()));
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR",error);
            onCallError(blequeue.getQueuename(), error);
        }
        return 0;
    }

    /*****添加卡片*****/
    public int BleAddCard(byte userid) {
        // Bypasses the queue and the busy flag: the raw frame is written directly. The outcome
        // arrives only through the 0x50 prompt and completion handling. Because state is cleared
        // first, any queued operation still running is abandoned.
        try {
            if (isUseing) {
                return ErrorConst.ERROR_DEVICE_ISUSED;
            }
            if (!isConnect) {    //未连接
                return ErrorConst.ERROR_DEVICE_NOCONNECT;
            }
            this.blequeue.clear();
            this.blequeue.setQueuename(getMethodName());
            bleparmlist.clear();
            curSendframe = null;
            byte[] sendFrame = LannomexProtocolOperate.SendCommandHomeOpenCardAdd(userid);
            writeRXCharacteristic(sendFrame);
        } catch (Exception ex) {
            BleError error=new BleError(ErrorConst.ERROR_TYPE_NOKNOW,ErrorConst.ERROR_TYPE_NOKNOW,String.format("%s(%s):%s",getMethodName(),blequeue.getQueuename(),ex.getMessage().trim()));
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR",error);
            onCallError(blequeue.getQueuename(), error);
        }
        return 0;
    }

    /*****删除用户*****/
    public int BleDelUser(byte userid)
    {
        // One delete frame. The lock answers with data type 0x10 and command 21, and a result of 1
        // completes through the BleDelUser branch with an empty result.
        try {
            if (isUseing) {
                return ErrorConst.ERROR_DEVICE_ISUSED;
            }
            if (!isConnect) {    //未连接
                return ErrorConst.ERROR_DEVICE_NOCONNECT;
            }
            isUseing = true;
            this.blequeue.clear();
            this.blequeue.setQueuename(getMethodName());
            bleparmlist.clear();
            curSendframe = null;
            LannomexProtocol protocoldata = LannomexProtocolOperate.SendCommandDelUser(userid);
            SendFrame frame = new SendFrame();
            frame.setProtocoldata(protocoldata);
            frame.setIsend(true);
            frame.setReturntype(new Throwable().getStackTrace()[0].getMethodName());
            frame.setCommandreturn((byte) 21);   //命令返回
            blequeue.offer(frame);

            ExecuteCommandStart();
        } catch (Exception ex) {
            BleError error=new BleError(ErrorConst.ERROR_TYPE_NOKNOW,ErrorConst.ERROR_TYPE_NOKNOW,String.format("%s:%s",getMethodName(),ex.getMessage().trim()));
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR",error);
            onCallError(blequeue.getQueuename(), error);
        }
        return 0;
    }

    /*****清除卡片*****/
    public int BleClearCard(byte userid)
    {
        // One clear frame, answered by data type 0x20 with command 21. A result of 1 completes
        // with an empty result through the default branch.
        try {
            if (isUseing) {
                return ErrorConst.ERROR_DEVICE_ISUSED;
            }
            if (!isConnect) {    //未连接
                return ErrorConst.ERROR_DEVICE_NOCONNECT;
            }
            isUseing = true;
            this.blequeue.clear();
            this.blequeue.setQueuename(getMethodName());
            bleparmlist.clear();
            curSendframe = null;
            LannomexProtocol protocoldata = LannomexProtocolOperate.SendCommandOpenCardDel(userid);
            SendFrame frame = new SendFrame();
            frame.setProtocoldata(protocoldata);
            frame.setIsend(true);
            frame.setReturntype(new Throwable().getStackTrace()[0].getMethodName());
            frame.setCommandreturn((byte) 21);   //命令返回
            blequeue.offer(frame);

            ExecuteCommandStart();
        } catch (Exception ex) {
            BleError error=new BleError(ErrorConst.ERROR_TYPE_NOKNOW,ErrorConst.ERROR_TYPE_NOKNOW,String.format("%s:%s",getMethodName(),ex.getMessage().trim()));
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR",error);
            onCallError(blequeue.getQueuename(), error);
        }
        return 0;
    }

    /*****时间同步*****/
    public int BleSetLockTime(Date setTime)
    {
        // Writes the time frame directly, as BleAddCard does, without queuing a frame. The busy
        // flag is not set, and no CheckQueue completion is tied to this call.
        try
        {
            if (isUseing)
            {
                return ErrorConst.ERROR_DEVICE_ISUSED;
            }

            if (!isConnect)
            {    //未连接
                return ErrorConst.ERROR_DEVICE_NOCONNECT;
            }
            this.blequeue.clear();
            this.blequeue.setQueuename(getMethodName());
            bleparmlist.clear();
            curSendframe=null;
            byte[] sendFrame=LannomexProtocolOperate.SendCommandHomeTime(setTime);
            writeRXCharacteristic(sendFrame);
        } catch (Exception ex) {
            BleError error=new BleError(ErrorConst.ERROR_TYPE_NOKNOW,ErrorConst.ERROR_TYPE_NOKNOW,String.format("%s:%s",getMethodName(),ex.getMessage().trim()));
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR",error);
            onCallError(blequeue.getQueuename(), error);
        }
        return 0;
    }

    /*****添加指纹*****/
    public int BleHomeAddFinger(byte userid) {
        // Writes the enrolment frame directly. The lock's 0x50 frames then drive the finger
        // prompts and the final completion, with no queue or busy flag involved.
        try {
            if (isUseing) {
                return ErrorConst.ERROR_DEVICE_ISUSED;
            }
            if (!isConnect) {    //未连接
                return ErrorConst.ERROR_DEVICE_NOCONNECT;
            }
            this.blequeue.clear();
            this.blequeue.setQueuename(getMethodName());
            bleparmlist.clear();
            curSendframe = null;
            byte[] sendFrame = LannomexProtocolOperate.SendCommandFingerAdd(userid);
            writeRXCharacteristic(sendFrame);

        } catch (Exception ex) {
            BleError error=new BleError(ErrorConst.ERROR_TYPE_NOKNOW,ErrorConst.ERROR_TYPE_NOKNOW,String.format("%s(%s):%s",getMethodName(),blequeue.getQueuename(),ex.getMessage().trim()));
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR",error);
            onCallError(blequeue.getQueuename(), error);
        }
        return 0;
    }

    /*****清除指纹*****/
    public int BleClearFinger(byte userid) {
        // One clear frame, answered by data type 0x21 with command 21. A result of 1 completes
        // with an empty result through the default branch.
        try {
            if (isUseing) {
                return ErrorConst.ERROR_DEVICE_ISUSED;
            }
            if (!isConnect) {    //未连接
                return ErrorConst.ERROR_DEVICE_NOCONNECT;
            }
            isUseing = true;
            this.blequeue.clear();
            this.blequeue.setQueuename(getMethodName());
            bleparmlist.clear();
            curSendframe = null;
            LannomexProtocol protocoldata = LannomexProtocolOperate.SendCommandFingerDel(userid);
            SendFrame frame = new SendFrame();
            frame.setProtocoldata(protocoldata);
            frame.setIsend(true);
            frame.setReturntype(new Throwable().getStackTrace()[0].getMethodName());
            frame.setCommandreturn((byte) 21);   //命令返回
            blequeue.offer(frame);
            ExecuteCommandStart();
        } catch (Exception ex) {
            BleError error=new BleError(ErrorConst.ERROR_TYPE_NOKNOW,ErrorConst.ERROR_TYPE_NOKNOW,String.format("%s:%s",getMethodName(),ex.getMessage().trim()));
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR",error);
            onCallError(blequeue.getQueuename(), error);
        }
        return 0;
    }

    /**====================内部函数======================**/
    private void ExecuteCommandStart() {
        // Sends the head of the queue and makes it curSendframe, so reply handlers write into it.
        // The queue must not be empty. Read parameters are not applied here, so the first frame of
        // an operation cannot depend on an earlier result.
        SendFrame frame = blequeue.poll();
        curSendframe = frame;
        SendData(frame.getProtocoldata().ToTargetHomeDevice(),
                frame.getCommandreturn(),
                frame.getProtocoldata().getFramePackageDataMark(),
                frame.iswaitrecv()
        );
    }

    /**
     * Runs after each successful reply. It saves the reply's value, sends the next frame with any
     * saved value copied in, or finishes the operation when the queue is empty. A frame that
     * empties the queue without the end flag produces no completion.
     */
    private void CheckQueue() {
        try {
            // The value is saved before the next frame is taken, because that frame may read it.
            if (curSendframe.isresult()) {
                bleparmlist.put(curSendframe.getWriteparmname(),
                        curSendframe.getWriteparm()
                );     //把上一个命令的返回值存放到HashMap里面
            }
            if (!blequeue.isEmpty()) {
                curSendframe = blequeue.poll();
                // For example, with "parmuserno" saved as one byte 7 and a read position of 0,
                // byte 7 is copied over frameData[0] before the frame is encoded. If the name was
                // never saved, the frame is sent unchanged.
                if (curSendframe.iswaitparm()) {
                    if (bleparmlist.containsKey(curSendframe.getReadparmname())) {
                        byte[] parms=bleparmlist.get(curSendframe.getReadparmname());
                        System.arraycopy(parms, 0,
                                curSendframe.getProtocoldata().frameData,
                                curSendframe.getReadparmpos(),
                                parms.length
                        );
                    }
                }
                SendData(curSendframe.getProtocoldata().ToTargetHomeDevice(),
                        curSendframe.getCommandreturn(),
                        curSendframe.getProtocoldata().getFramePackageDataMark(),
                        curSendframe.iswaitrecv());
            } else {
                // Completion is chosen by comparing the trimmed queue name with literal method
                // names. The branch order matters only for the last check, which uses the frame's
                // return type instead of the queue name.
                if (curSendframe.isend() == true) {
                    isUseing = false;
                    if(this.blequeue.getQueuename().trim().equals("BleHomeGetAllUser"))
                    {
                        Gson gson = new Gson();
                        String result = gson.toJson(this.allUserList);
                        BroadcastCompletedStringCallname("com.lannomex.ACTION_DEVICE_OPERATE_COMPLETED", result, blequeue.getQueuename());
                        onCallCompleted(blequeue.getQueuename(), result);
                    }
                    else
                    if(this.blequeue.getQueuename().trim().equals("BleHomeGetLimitGroup"))
                    {
                        String result = new Gson().toJson(this.limitList);
                        BroadcastCompletedStringCallname("com.lannomex.ACTION_DEVICE_OPERATE_COMPLETED", result, blequeue.getQueuename());
                        onCallCompleted(blequeue.getQueuename(), result);
                    }
                    else
                    if(this.blequeue.getQueuename().trim().equals("BleHomeAdminLogin"))
                    {
                        this.isLogined = true;
                        BroadcastDevice("com.lannomex.ACTION_DEVICE_USERLOGIN_SUCCESS");
                         onCallLogined(deviceItem);
                    }
                    else
                    if (this.blequeue.getQueuename().trim().equals("BleHomeUserLogin")) {
                        this.isLogined = true;

                        BroadcastDevice("com.lannomex.ACTION_DEVICE_USERLOGIN_SUCCESS");
                        onCallLogined(deviceItem);
                    }
                    else
                    if (this.blequeue.getQueuename().trim().equals("BleHomeAddUser")) {
                        BroadcastCompletedStringCallname("com.lannomex.ACTION_DEVICE_OPERATE_COMPLETED", curuserpass, blequeue.getQueuename());
                        onCallCompleted(blequeue.getQueuename(), curuserpass);
                    }
                    else
                    if (this.blequeue.getQueuename().trim().equals("BleHomeGetPassGroup")) {
                        // Joins all ten slots in order with commas, without a leading comma, so an
                        // unset slot appears as null.
                        String strPwdgroup="";
                        for(int i=0;i<10;i++)
                        {
                            if(i==0)
                                strPwdgroup=strPwdgroup+pwdGroup[i];
                            else
                                strPwdgroup=strPwdgroup+","+pwdGroup[i];
                        }
                        BroadcastCompletedStringCallname("com.lannomex.ACTION_DEVICE_OPERATE_COMPLETED", strPwdgroup, blequeue.getQueuename());
                        onCallCompleted(blequeue.getQueuename(), strPwdgroup);
                    }else
                    if (this.blequeue.getQueuename().trim().equals("BleHomeGetLockInfo")) {
                        String strromver="";
                        try {
                            byte[] romverbyte = bleparmlist.get("parmlockromversion");
                            // The twelve version bytes are decoded as UTF-8, and the trailing
                            // padding is trimmed when the result is formatted.
                            strromver = new String(romverbyte, "UTF-8");
                        } catch (UnsupportedEncodingException e) {

                        }
                        // The four stored time bytes are reversed before byteToInt2, so stored b0
                        // b1 b2 b3 are passed as b3 b2 b1 b0. callSumTime turns the number into
                        // the milliseconds given to Date. The time is formatted in the device's
                        // default time zone.
                        byte[] locktimeb=bleparmlist.get("parmlocktime");
                        byte[] locktimebyte=new byte[4];
                        for(int i=0;i<4;i++){
                            locktimebyte[i]=locktimeb[3-i];
                        }
                        long timemilsec = LannomexProtocolOperate.callSumTime(SecurityEncode.byteToInt2(locktimebyte));
                        Date lockDate = new Date(timemilsec);

                        String strlocktime="";
                        strlocktime= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(lockDate);
                        byte[] batterybyte=bleparmlist.get("parmlockbattery");
                        // Battery and user count are read as signed bytes, so 0x05 gives 5 while
                        // 0x96 gives -106.
                        int battery=batterybyte[0];
                        String strbattery= String.valueOf(battery);
                        byte usercountb= bleparmlist.get("parmusercount")[0];
                        int usercount = usercountb;
                        String strusercount= String.valueOf(usercount);
                         String strresult = String.format("%s|%s|%s|%s",strusercount,strbattery,strlocktime,strromver.trim());
                        // The broadcast callname comes from the last frame's return type, which
                        // BleHomeGetLockInfo set on its final frame. The listener still receives
                        // the queue name.
                        BroadcastCompletedStringCallname("com.lannomex.ACTION_DEVICE_OPERATE_COMPLETED", strresult, curSendframe.getReturntype().trim());
                        onCallCompleted(blequeue.getQueuename(), strresult);
                    }
                    else if(this.blequeue.getQueuename().trim().equals("BleLampGetKey"))
                    {
                        String strAuthkey="";
                        try {
                            byte[] byteAuthno=bleparmlist.get("authno");
                            // Base64.DEFAULT output ends with a newline, and the string is passed
                            // on as is. A missing key yields an empty result.
                            strAuthkey= Base64.encodeToString(byteAuthno, Base64.DEFAULT);
                        } catch (Exception ex) {
                            strAuthkey="";
                        }
                        BroadcastCompletedStringCallname("com.lannomex.ACTION_DEVICE_OPERATE_COMPLETED", strAuthkey, blequeue.getQueuename());
                        onCallCompleted(blequeue.getQueuename(), strAuthkey);
                    }
                    else if(this.blequeue.getQueuename().trim().equals("BleLampGetDeviceid"))
                    {
                        String strDeviceid="";
                        try {
                            strDeviceid= Base64.encodeToString(bleparmlist.get("lampdeviceid"), Base64.DEFAULT);
                        } catch (Exception ex) {
                            strDeviceid="";
                        }
                        BroadcastCompletedStringCallname("com.lannomex.ACTION_DEVICE_OPERATE_COMPLETED", strDeviceid, blequeue.getQueuename());
                        onCallCompleted(blequeue.getQueuename(), strDeviceid);
                    }
                    else if(this.blequeue.getQueuename().trim().equals("BleLampLogin"))
                    {
                        this.isLogined = true;
                        // The saved byte is sent as its decimal text, so 1 becomes "1". The login
                        // callback follows, and no completion callback is raised.
                        BroadcastCompletedStringCallname("com.lannomex.ACTION_DEVICE_OPERATE_COMPLETED", this.lampIsTime.toString(), blequeue.getQueuename());
                         onCallLogined( deviceItem);
                    }
                    else if(this.blequeue.getQueuename().trim().equals("BleLampGetState"))
                    {
                        String strState="";
                        try {
                            byte[] byteLampState=bleparmlist.get("lampstate");
                            strState= Base64.encodeToString(byteLampState,Base64.DEFAULT);
                        } catch (Exception ex) {
                            strState="";
                        }
                        BroadcastCompletedStringCallname("com.lannomex.ACTION_DEVICE_OPERATE_COMPLETED", strState, blequeue.getQueuename());
                        onCallCompleted(blequeue.getQueuename(), strState);
                    }
                    else if(this.blequeue.getQueuename().trim().equals("BleHomeGetBroadType"))
                     {
                        // Reports "1" for any non-zero broadcast-type byte, and "0" for zero or a
                        // missing value.
                        String strState="0";
                        try {
                            byte broadtype=bleparmlist.get("broadtype")[0];
                            if(broadtype!=0x00)
                                strState="1";
                        } catch (Exception ex) {
                            strState="0";

                        }
                        BroadcastCompletedStringCallname("com.lannomex.ACTION_DEVICE_OPERATE_COMPLETED", strState, blequeue.getQueuename());
                        onCallCompleted(blequeue.getQueuename(), strState);
                    }
                    else if(this.blequeue.getQueuename().trim().equals("BleLampGetTimeState"))
                    {
                        String strState="";
                        try {
                            byte[] byteLampState=bleparmlist.get("lamptimestate");
                            // Layout: byte 0 device number, byte 1 state, bytes 2 to 5 time value,
                            // byte 6 time type. The time value passes through byteToInt2 and then
                            // palm_swap32. The result is JSON in insertion order, with the state
                            // under the key "tate" as written. Any failure gives an empty string.
                            byte deviceno=byteLampState[0];
                            byte state=byteLampState[1];
                            byte timetype=byteLampState[6];
                            byte[] tempbyte={
                                byteLampState[2],
                                byteLampState[3],
                                byteLampState[4],
                                byteLampState[5],

                            };
                            int timevalue=SecurityEncode.byteToInt2(tempbyte);
                            LinkedHashMap<String, String>  map = new LinkedHashMap<String, String>();
                            map.put("deviceNo",String.valueOf(deviceno));
                            map.put("tate", String.valueOf(state));
                            map.put("timeType", String.valueOf(timetype));
                            map.put("timeValue", String.valueOf(SecurityEncode.palm_swap32(timevalue)));
                            Gson gson = new Gson();
                            strState= gson.toJson(map);
                        } catch (Exception ex) {
                            strState="";
                        }
                        BroadcastCompletedStringCallname("com.lannomex.ACTION_DEVICE_OPERATE_COMPLETED", strState.toString(), blequeue.getQueuename());
                        onCallCompleted(blequeue.getQueuename(), strState);
                    }
                    else if(this.blequeue.getQueuename().trim().equals("BleLampSetTimeState"))
                    {

                        BroadcastCompletedStringCallname("com.lannomex.ACTION_DEVICE_OPERATE_COMPLETED", "", blequeue.getQueuename());
                        onCallCompleted(blequeue.getQueuename(), "");
                    }
                    else if(this.blequeue.getQueuename().trim().equals("BleLampSetState"))
                    {

                        BroadcastCompletedStringCallname("com.lannomex.ACTION_DEVICE_OPERATE_COMPLETED", "", blequeue.getQueuename());
                        onCallCompleted(blequeue.getQueuename(), "");
                    }
                    else if(this.blequeue.getQueuename().trim().equals("BleLampSetDeviceid"))
                    {

                        BroadcastCompletedStringCallname("com.lannomex.ACTION_DEVICE_OPERATE_COMPLETED", "", blequeue.getQueuename());
                        onCallCompleted(blequeue.getQueuename(), "");
                    }
                    else if(this.blequeue.getQueuename().trim().equals("BleHomeBleFactoryInit"))
                    {
                        BroadcastCompletedStringCallname("com.lannomex.ACTION_DEVICE_OPERATE_COMPLETED", "", blequeue.getQueuename());
                        onCallCompleted(blequeue.getQueuename(), "");
                    }
                    else if(this.blequeue.getQueuename().trim().equals("BleDelUser"))
                    {
                        BroadcastCompletedStringCallname("com.lannomex.ACTION_DEVICE_OPERATE_COMPLETED", "", blequeue.getQueuename());
                        onCallCompleted(blequeue.getQueuename(), "");

                    }
                    else if(this.blequeue.getQueuename().trim().equals("BleHomeSetBroadType"))
                    {
                        BroadcastCompletedStringCallname("com.lannomex.ACTION_DEVICE_OPERATE_COMPLETED", "", blequeue.getQueuename());
                        onCallCompleted(blequeue.getQueuename(), "");
                    }
                    else if(this.curSendframe.getReturntype().trim().equals("BleGetLockLog"))
                    {
                        String strResult="";
                        for(int i=0;i<logList.size();i++)
                        {
                            if(i==0)
                                strResult=strResult+logList.get(i).toString().trim();
                            else
                                strResult=strResult+"|"+logList.get(i).toString();
                        }
                        BroadcastCompletedStringCallname("com.lannomex.ACTION_DEVICE_OPERATE_COMPLETED", strResult, blequeue.getQueuename());
                        onCallCompleted(curSendframe.getReturntype().trim(), strResult);
                    }
                    else
                    {
                        //返回完成
                        BroadcastCompletedStringCallname("com.lannomex.ACTION_DEVICE_OPERATE_COMPLETED", "", blequeue.getQueuename());
                        onCallCompleted(blequeue.getQueuename(), "");
                    }

                }
            }
        } catch (Exception ex) {
            BleError error=new BleError(ErrorConst.ERROR_TYPE_NOKNOW,ErrorConst.ERROR_TYPE_NOKNOW,String.format("%s:%s",getMethodName(),ex.getMessage().trim()));
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR",error);
            onCallError(blequeue.getQueuename(), error);
        }
    }

    /**
     * Index 1 of a new Throwable's trace is the method that called getMethodName, because entry 0
     * is this method. Queue names come from here,
     * and CheckQueue and ProcessReceiveData compare them with literal method names such as
     * "BleHomeGetAllUser". Renaming a public method, or reaching this through another helper,
     * changes which completion branch runs.
     */
    private String getMethodName() {
        StackTraceElement e = new Throwable().getStackTrace()[1];
        String methodName = e.getMethodName();
        return methodName;
    }

    /*****灯**********************/
    //设置灯唯一标示ID
    public boolean BleLampSetDeviceid(byte[] devicid) {
        // The lamp operations below all follow one pattern: clear state, queue frames, send at
        // once. None checks isUseing or isConnect. This one sends the new id with command 18, and
        // the 0x64 reply completes on 1 with an empty result.
        try {
            this.blequeue.clear();
            this.bleparmlist.clear();
            curSendframe = null;
            this.blequeue.setQueuename(this.getMethodName());

            LannomexProtocol protocoldata = LannomexProtocolOperate.LampSendCommandSetDeviceId(devicid);
            SendFrame frame = new SendFrame();
            frame.setIsend(true);
            frame.setReturntype(new Throwable().getStackTrace()[0].getMethodName());
            frame.setProtocoldata(protocoldata);
            frame.setCommandreturn((byte) 18);   //命令返回
            blequeue.offer(frame);
            ExecuteCommandStart();
            return true;
        } catch (Exception ex) {
            BleError error = new BleError(ErrorConst.ERROR_TYPE_NOKNOW, ErrorConst.ERROR_TYPE_NOKNOW, String.format("%s(%s):%s", getMethodName(), blequeue.getQueuename(), ex.getMessage().trim()));
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
            onCallError(blequeue.getQueuename(), error);
            return false;
        }
    }
    //获取灯唯一标示ID
    public boolean BleLampGetDeviceid() {
        // Reads the seven id bytes into lampdeviceid. Completion returns them Base64 encoded.
        try {
            this.blequeue.clear();
            this.bleparmlist.clear();
            curSendframe = null;
            this.blequeue.setQueuename(this.getMethodName());

            LannomexProtocol protocoldata = LannomexProtocolOperate.LampSendCommandGetDeviceId();
            SendFrame frame = new SendFrame();
            frame.setIsend(true);
            frame.setIsresult(true);
            frame.setWriteparmname("lampdeviceid");
            frame.setReturntype(new Throwable().getStackTrace()[0].getMethodName());
            frame.setProtocoldata(protocoldata);
            frame.setCommandreturn((byte) 17);   //命令返回
            blequeue.offer(frame);
            ExecuteCommandStart();
            return true;
        } catch (Exception ex) {
            BleError error = new BleError(ErrorConst.ERROR_TYPE_NOKNOW, ErrorConst.ERROR_TYPE_NOKNOW, String.format("%s(%s):%s", getMethodName(), blequeue.getQueuename(), ex.getMessage().trim()));
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
            onCallError(blequeue.getQueuename(), error);
            return false;
        }
    }
    //获取灯的key
    public boolean BleLampGetKey(byte[] deviceid) {
        // Reads the eight key bytes into authno. Completion returns them Base64 encoded.
        try {
            this.blequeue.clear();
            this.bleparmlist.clear();
            curSendframe = null;
            this.blequeue.setQueuename(this.getMethodName());

            LannomexProtocol protocoldata = LannomexProtocolOperate.LampSendCommandGetKey(deviceid);
            SendFrame frame = new SendFrame();
            frame.setIsend(true);
            frame.setIsresult(true);
            frame.setWriteparmname("authno");
            frame.setReturntype(new Throwable().getStackTrace()[0].getMethodName());
            frame.setProtocoldata(protocoldata);
            frame.setCommandreturn((byte) 17);   //命令返回
            blequeue.offer(frame);
            ExecuteCommandStart();
            return true;
        } catch (Exception ex) {
            BleError error = new BleError(ErrorConst.ERROR_TYPE_NOKNOW, ErrorConst.ERROR_TYPE_NOKNOW, String.format("%s(%s):%s", getMethodName(), blequeue.getQueuename(), ex.getMessage().trim()));
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
            onCallError(blequeue.getQueuename(), error);
            return false;
        }
    }

    /**
     * Splits a 16-byte value into two 8-byte login frames sent in order. The first reply (0x65,
     * command 25) must be 1 before the second frame goes out. The second reply (0x66) saves
     * lampIsTime, and then completion sets isLogined. An input shorter than 16 bytes makes the
     * copy throw, which is reported as an error.
     */
    public boolean BleLampLogin(byte[] loginbyte) {
        try {
            this.blequeue.clear();
            this.bleparmlist.clear();
            curSendframe = null;
            this.blequeue.setQueuename(this.getMethodName());
            byte[] byteLogin1 = new byte[8];
            System.arraycopy(loginbyte, 0, byteLogin1, 0, 8);
            LannomexProtocol protocoldata = LannomexProtocolOperate.LampSendCommandLogin1(byteLogin1);
            SendFrame frame = new SendFrame();
            frame.setReturntype(new Throwable().getStackTrace()[0].getMethodName());
            frame.setProtocoldata(protocoldata);
            frame.setCommandreturn((byte) 25);   //命令返回
            blequeue.offer(frame);
            byte[] byteLogin2 = new byte[8];
            System.arraycopy(loginbyte, 8, byteLogin2, 0, 8);
            LannomexProtocol protocoldata1 = LannomexProtocolOperate.LampSendCommandLogin2(byteLogin2);
            SendFrame frame1 = new SendFrame();
            frame1.setIsend(true);
            frame1.setReturntype(new Throwable().getStackTrace()[0].getMethodName());
            frame1.setProtocoldata(protocoldata1);
            frame1.setCommandreturn((byte) 25);   //命令返回
            blequeue.offer(frame1);
            ExecuteCommandStart();
            return true;
        } catch (Exception ex) {
            BleError error = new BleError(ErrorConst.ERROR_TYPE_NOKNOW, ErrorConst.ERROR_TYPE_NOKNOW, String.format("%s(%s):%s", getMethodName(), blequeue.getQueuename(), ex.getMessage().trim()));
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
            onCallError(blequeue.getQueuename(), error);
            return false;
        }
    }

    //获取灯状态
    public boolean BleLampGetState() {
        // Reads two lamp state bytes into lampstate. Completion returns them Base64 encoded.
        try {
            this.blequeue.clear();
            this.bleparmlist.clear();
            curSendframe = null;
            this.blequeue.setQueuename(this.getMethodName());

            LannomexProtocol protocoldata = LannomexProtocolOperate.LampSendCommandGetState((byte) 0X01);
            SendFrame frame = new SendFrame();
            frame.setIsend(true);
            frame.setIsresult(true);
            frame.setWriteparmname("lampstate");
            frame.setReturntype(new Throwable().getStackTrace()[0].getMethodName());
            frame.setProtocoldata(protocoldata);
            frame.setCommandreturn((byte) 17);   //命令返回
            blequeue.offer(frame);
            ExecuteCommandStart();
            return true;
        } catch (Exception ex) {
            BleError error = new BleError(ErrorConst.ERROR_TYPE_NOKNOW, ErrorConst.ERROR_TYPE_NOKNOW, String.format("%s(%s):%s", getMethodName(), blequeue.getQueuename(), ex.getMessage().trim()));
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
            onCallError(blequeue.getQueuename(), error);
            return false;
        }
    }

    //获取灯定时状态
    public boolean BleLampGetTimeState() {
        // Reads seven time-state bytes into lamptimestate. CheckQueue unpacks them into JSON on
        // completion.
        try {
            this.blequeue.clear();
            this.bleparmlist.clear();
            curSendframe = null;
            this.blequeue.setQueuename(this.getMethodName());

            LannomexProtocol protocoldata = LannomexProtocolOperate.LampSendCommandGetTimeState((byte) 0X01);
            SendFrame frame = new SendFrame();
            frame.setIsend(true);
            frame.setIsresult(true);
            frame.setWriteparmname("lamptimestate");
            frame.setReturntype(new Throwable().getStackTrace()[0].getMethodName());
            frame.setProtocoldata(protocoldata);
            frame.setCommandreturn((byte) 17);   //命令返回
            blequeue.offer(frame);
            ExecuteCommandStart();
            return true;
        } catch (Exception ex) {
            BleError error = new BleError(ErrorConst.ERROR_TYPE_NOKNOW, ErrorConst.ERROR_TYPE_NOKNOW, String.format("%s(%s):%s", getMethodName(), blequeue.getQueuename(), ex.getMessage().trim()));
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
            onCallError(blequeue.getQueuename(), error);
            return false;
        }
    }

    //设置灯定时状态
    public boolean BleLampSetTimeState(byte state,byte timetype,int settime) {
        // Sends the state, time type and time in one frame with command 18. Completion comes
        // through the BleLampSetTimeState branch with an empty result.
        try {
            this.blequeue.clear();
            this.bleparmlist.clear();
            curSendframe = null;
            this.blequeue.setQueuename(this.getMethodName());

            LannomexProtocol protocoldata = LannomexProtocolOperate.LampSendCommandSetTimeState((byte) 0X01,state,timetype,settime);
            SendFrame frame = new SendFrame();
            frame.setIsend(true);
            frame.setReturntype(new Throwable().getStackTrace()[0].getMethodName());
            frame.setProtocoldata(protocoldata);
            frame.setCommandreturn((byte) 18);   //命令返回
            blequeue.offer(frame);
            ExecuteCommandStart();
            return true;
        } catch (Exception ex) {
            BleError error = new BleError(ErrorConst.ERROR_TYPE_NOKNOW, ErrorConst.ERROR_TYPE_NOKNOW, String.format("%s(%s):%s", getMethodName(), blequeue.getQueuename(), ex.getMessage().trim()));
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
            onCallError(blequeue.getQueuename(), error);
            return false;
        }
    }

    //设置灯状态
    public boolean BleLampSetState(byte onOrOff) {
        // One frame that sets the lamp on or off. Its branch in CheckQueue completes with an empty
        // result.
        try {
            this.blequeue.clear();
            this.bleparmlist.clear();
            curSendframe = null;
            this.blequeue.setQueuename(this.getMethodName());

            LannomexProtocol protocoldata = LannomexProtocolOperate.LampSendCommandSetState((byte) 0X01,onOrOff);
            SendFrame frame = new SendFrame();
            frame.setIsend(true);
            frame.setReturntype(new Throwable().getStackTrace()[0].getMethodName());
            frame.setProtocoldata(protocoldata);
            frame.setCommandreturn((byte) 17);   //命令返回
            blequeue.offer(frame);
            ExecuteCommandStart();
            return true;
        } catch (Exception ex) {
            BleError error = new BleError(ErrorConst.ERROR_TYPE_NOKNOW, ErrorConst.ERROR_TYPE_NOKNOW, String.format("%s(%s):%s", getMethodName(), blequeue.getQueuename(), ex.getMessage().trim()));
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
            onCallError(blequeue.getQueuename(), error);
            return false;
        }
    }

    //断开灯的连接
    public boolean BleLampBleDisconnect() {
        // Sends the lamp's own disconnect command as an ordinary queued frame. The GATT link
        // itself is not closed here, and completion falls to the default branch with an empty
        // result.
        try {
            this.blequeue.clear();
            this.bleparmlist.clear();
            curSendframe = null;
            this.blequeue.setQueuename(this.getMethodName());

            LannomexProtocol protocoldata = LannomexProtocolOperate.LampSendCommandDisconnect();
            SendFrame frame = new SendFrame();
            frame.setIsend(true);
            frame.setReturntype(new Throwable().getStackTrace()[0].getMethodName());
            frame.setProtocoldata(protocoldata);
            frame.setCommandreturn((byte) 17);   //命令返回
            blequeue.offer(frame);
            ExecuteCommandStart();
            return true;
        } catch (Exception ex) {
            BleError error = new BleError(ErrorConst.ERROR_TYPE_NOKNOW, ErrorConst.ERROR_TYPE_NOKNOW, String.format("%s(%s):%s", getMethodName(), blequeue.getQueuename(), ex.getMessage().trim()));
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
            onCallError(blequeue.getQueuename(), error);
            return false;
        }
    }

    /***************家用锁新增的函数********************/
    public boolean BleHomeBleFactoryInit()
    {
        // One frame with command 21. Its named branch in CheckQueue completes with an empty
        // result.
        try
        {
            this.blequeue.clear();
            this.bleparmlist.clear();
            curSendframe = null;
            this.blequeue.setQueuename(this.getMethodName());

            LannomexProtocol protocoldata = LannomexProtocolOperate.HomeSendCommandFactoryInit();
            SendFrame frame = new SendFrame();
            frame.setIsend(true);
            frame.setReturntype(new Throwable().getStackTrace()[0].getMethodName());
            frame.setProtocoldata(protocoldata);
            frame.setCommandreturn((byte) 21);   //命令返回
            blequeue.offer(frame);
            ExecuteCommandStart();
            return true;
        } catch (Exception ex) {
            BleError error = new BleError(ErrorConst.ERROR_TYPE_NOKNOW, ErrorConst.ERROR_TYPE_NOKNOW, String.format("%s(%s):%s", getMethodName(),
                    blequeue.getQueuename(), ex.getMessage().trim()));
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
            onCallError(blequeue.getQueuename(), error);
            return false;
        }
    }

    /**
     * Reads one byte into broadtype. Completion reports "1" for any non-zero value and "0"
     * otherwise.
     */
    public boolean BleHomeGetBroadType()
    {
        try
        {
            this.blequeue.clear();
            this.bleparmlist.clear();
            curSendframe = null;
            this.blequeue.setQueuename(this.getMethodName());

            LannomexProtocol protocoldata = LannomexProtocolOperate.SendCommandSearchBroadType();
            SendFrame frame = new SendFrame();
            frame.setIsend(true);
            frame.setIsresult(true);
            frame.setWriteparmname("broadtype");
            frame.setReturntype(new Throwable().getStackTrace()[0].getMethodName());
            frame.setProtocoldata(protocoldata);
            frame.setCommandreturn((byte) 17);   //命令返回
            blequeue.offer(frame);
            ExecuteCommandStart();
            return true;
        } catch (Exception ex) {
            BleError error = new BleError(ErrorConst.ERROR_TYPE_NOKNOW, ErrorConst.ERROR_TYPE_NOKNOW, String.format("%s(%s):%s", getMethodName(),
                    blequeue.getQueuename(), ex.getMessage().trim()));
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
            onCallError(blequeue.getQueuename(), error);
            return false;
        }
    }

    /**
     * Queues two frames: the broadcast type, then a fixed door name. Only the second is the end,
     * so completion, with an empty result, follows the door-name acknowledgement.
     */
    public boolean BleHomeSetBroadType(byte btype)
    {
        try
        {
            this.blequeue.clear();
            this.bleparmlist.clear();
            curSendframe = null;
            this.blequeue.setQueuename(this.getMethodName());

            LannomexProtocol protocoldata = LannomexProtocolOperate.SendCommandSetBroadType(btype);
            SendFrame frame = new SendFrame();
            frame.setReturntype(new Throwable().getStackTrace()[0].getMethodName());
            frame.setProtocoldata(protocoldata);
            frame.setCommandreturn((byte) 18);   //命令返回
            blequeue.offer(frame);

            protocoldata = LannomexProtocolOperate.SendCommandDoorName("anlockhome");
            frame = new SendFrame();
            frame.setProtocoldata(protocoldata);
            frame.setIsend(true);
            frame.setReturntype(this.getMethodName());
            frame.setCommandreturn((byte) 18);   //命令返回
            blequeue.offer(frame);

            ExecuteCommandStart();
            return true;
        } catch (Exception ex) {
            BleError error = new BleError(ErrorConst.ERROR_TYPE_NOKNOW, ErrorConst.ERROR_TYPE_NOKNOW, String.format("%s(%s):%s", getMethodName(),
                    blequeue.getQueuename(), ex.getMessage().trim()));
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
            onCallError(blequeue.getQueuename(), error);
            return false;
        }
    }

    //获取开锁日志
    public int BleGetLockLog(int startindex, int count) {
        // Reads count log entries starting at startindex, one frame per index. Only the final
        // frame carries the end flag and the return type that CheckQueue matches. It needs a
        // connection but does not set isUseing.
        try {
            if (isUseing) {
                return ErrorConst.ERROR_DEVICE_ISUSED;
            }
            if (!isConnect) {    //未连接
                return ErrorConst.ERROR_DEVICE_NOCONNECT;
            }
            this.blequeue.clear();
            this.blequeue.setQueuename(getMethodName());
            bleparmlist.clear();
            curSendframe=null;
            logList=new ArrayList<LogData>();
            // For start 10 and count 3, the loop queues indexes 10 and 11, and the final frame
            // asks for 12. With count 1 the loop queues nothing, and only startindex is read.
            for (int i = startindex; i < startindex + count - 1; i++) {
                LannomexProtocol protocoldata = LannomexProtocolOperate.SendCommandOpenLogSearch(i);
                SendFrame frame = new SendFrame();
                frame.setProtocoldata(protocoldata);
                frame.setCommandreturn((byte) 17);   //命令返回
                blequeue.offer(frame);
            }
            LannomexProtocol protocoldata = LannomexProtocolOperate.SendCommandOpenLogSearch(startindex + count - 1);
            SendFrame frame = new SendFrame();
            frame.setProtocoldata(protocoldata);
            frame.setIsend(true);
            frame.setReturntype(new Throwable().getStackTrace()[0].getMethodName());
            frame.setCommandreturn((byte) 17);   //命令返回
            blequeue.offer(frame);
            ExecuteCommandStart();
        } catch (Exception ex) {
            BleError error=new BleError(ErrorConst.ERROR_TYPE_NOKNOW,ErrorConst.ERROR_TYPE_NOKNOW,String.format("%s:%s",getMethodName(),ex.getMessage().trim()));
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR",error);
            onCallError(blequeue.getQueuename().trim(),error);
        }
        return 0;
    }

}
