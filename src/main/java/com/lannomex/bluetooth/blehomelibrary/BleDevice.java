/*
 * Drives a BLE lock over one GATT connection. A public API method fills a queue of protocol frames
 * and sends the first one. Each notification from the lock that is accepted is decrypted and moves
 * the queue on, until a frame marked as the end triggers a local broadcast with the result.
 * Connecting is a chain of callbacks: connectGatt, service discovery, enabling notifications on
 * the TX characteristic, and then a login queue chosen by temploginType, whose completion sets
 * loginType and loginUserId. Shared flags (isConnect, isUseing, isReceive) let most calls start
 * only one operation at a time, and a 5-second timer disconnects when a sent frame gets no
 * accepted reply. Results, prompts and errors all go through LocalBroadcastManager, each tagged
 * with the queue name as the "callname" extra.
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

import com.lannomex.bluetooth.blehomelibrary.BaseData.LannomexProtocol;
import com.lannomex.bluetooth.blehomelibrary.BaseData.LannomexProtocolOperate;
import com.lannomex.bluetooth.blehomelibrary.BaseData.MyQueue;
import com.lannomex.bluetooth.blehomelibrary.BaseData.SecurityEncode;
import com.lannomex.bluetooth.blehomelibrary.BaseData.SendFrame;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * getInstance serves one instance per process. It holds a single BluetoothGatt and a single frame
 * queue, so one lock is connected and one queued operation runs at a time.
 */
public class BleDevice {
    private final static String TAG = "lannomex "+BleDevice.class.getSimpleName();
    /**
     * Created lazily by getInstance. The Context passed on that first call is the one kept for
     * Bluetooth services and for every broadcast; contexts passed on later calls are ignored.
     */
    private static BleDevice instance = null;

    private BluetoothAdapter mBluetoothAdapter=null;
    /**
     * Non-null from connectGatt until the STATE_DISCONNECTED callback closes it. API methods check
     * isConnect before sending, and the same callback clears isConnect.
     */
    public BluetoothGatt mBluetoothGatt=null;
    /**
     * Address of the last connectGatt target. connect reuses the open gatt only when the requested
     * address equals this one and the gatt is still set. The disconnect callback sets it to the
     * empty string.
     */
    private String mBluetoothDeviceAddress=null;
    private BluetoothManager mBluetoothManager=null;
    /**
     * Set to 1 when a connection is requested, 2 once the link is up and 0 after the disconnect
     * callback.
     */
    private int mConnectionState = 0;
    /**
     * Milliseconds that writeRXCharacteristic sleeps after every characteristic write, blocking
     * whichever thread made the call.
     */
    private static final int DELAY = 100;
    /**
     * Set only on the connect path that reuses an existing gatt, and cleared once notifications
     * are enabled. runnableConnect disconnects only while this is still true.
     */
    private boolean isConnecting;
    /**
     * Target lock of the last connect call. The descriptor-write retry reconnects to its address.
     */
    private BleDeviceItem deviceItem;
    private int deviceState;
    private BleDevice()
    {
    }
    /**
     * Keeps the context and fetches the BluetoothManager and adapter. A false result from
     * initialize is ignored here; mBluetoothAdapter then stays null and every later connect
     * returns false.
     */
    public BleDevice(Context context){
        this.context = context;
        initialize();
    }

    /**
     * Both Handlers are created during construction with the no-argument constructor, so they bind
     * to the Looper of the thread that builds the instance. The first getInstance call therefore
     * has to run on a thread that has a Looper.
     */
    private Handler handlerConnect =new Handler();
    /**
     * When run, it abandons a reconnect that is still pending by requesting a disconnect and
     * clearing isConnecting.
     */
    private Runnable runnableConnect =
        new Runnable() {
            @Override
            public void run() {
                if(isConnecting){
                    disconnect();
                    isConnecting=false;
                }
            }
        };

    // Implements callback methods for GATT events that the app cares about.  For example,
    // connection change and services discovered.
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        // On STATE_CONNECTED it starts service discovery, and the chain continues in
        // onServicesDiscovered. On STATE_DISCONNECTED it resets all connection and operation
        // state, whether disconnect() or the lock caused it, so the next connect makes a fresh
        // connectGatt.
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                mConnectionState = 2;
                Log.i(TAG, "Connected to GATT server.");
                // Attempts to discover services after successful connection.
                Log.i(TAG, "Attempting to start service discovery:" + mBluetoothGatt.discoverServices());
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.i(TAG, "Start Gatt close"+ Thread.currentThread().getName());
                // close() releases the client. Nulling the field afterwards makes connect build a
                // new gatt instead of reusing this one.
                mBluetoothGatt.close();
                Log.i(TAG, "Start Gatt end");
                mBluetoothGatt=null;
                mConnectionState = 0;
                mBluetoothDeviceAddress="";
                isUseing=false;
                isConnect=false;
                // Pending frames belong to the lost link. Clearing them together with isUseing
                // lets the next API call after a reconnect start instead of returning 1005; until
                // then calls return 1004.
                blequeue.clear();
                BroadcastDevice(ACTION_DEVICE_DISCONNECTED);
                Log.i(TAG, "Disconnected from GATT server.");
            }
        }

        // Only a successful discovery goes on to enable notifications. On failure nothing is
        // broadcast and the link stays up with isConnect false, so API calls keep returning the
        // not-connected code.
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt,
                                         int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                enableTXNotification();
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic,
                                         int status) {
        }

        // Write completions are not awaited. Pacing between frames comes from the fixed sleep in
        // writeRXCharacteristic and from waiting for the lock's notification.
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic, int status) {

        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
        }

        // Every TX notification is handed to ProcessReceiveData on this callback thread. That is
        // where queued operations advance.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            final BluetoothGattCharacteristic characteristic) {
            ProcessReceiveData(characteristic.getValue());
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt,
                                     BluetoothGattDescriptor descriptor, int status) {
        }

        // The CCCD write issued by enableTXNotification completes here. Success marks the link
        // usable, broadcasts CONNECTED and at once starts the login queue for the mode the connect
        // call chose. Failure retries the whole connection.
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt,
                                      BluetoothGattDescriptor descriptor, int status) {
            if(status==BluetoothGatt.GATT_SUCCESS){
                connectcount=0;//连接成功
                isConnecting=false;
                isConnect=true;
                BroadcastDevice(ACTION_DEVICE_CONNECTED);
                // temploginType comes from the BleConnectFor... call: 1 admin, 0 user, 2 access
                // control, and any other value starts no login. loginType takes this value only
                // when the login queue finishes in CheckQueue, so until then API guards still see
                // the earlier loginType.
                switch(temploginType) {
                    case 1:
                        BleLoginLockForAdmin(apartKey,adminPass);
                        break;
                    case 0:
                        BleLoginLockForUser(apartKey,lockKey,loginUser,loginPass);
                        break;
                    case 2:
                        BleLoginLockForAccessControl(apartKey);
                        break;
                    default:break;
                }
            }
            else{
                // Up to three retries: connectcount is 0, 1 and 2 before each attempt. A fourth
                // failure leaves the link as it is and broadcasts nothing. The counter is reset
                // only by a successful descriptor write.
                if(connectcount<3)
                {
                    Log.v(TAG, "descriptor error:" +connectcount+"--"+ deviceItem.getDeviceAddr());
                    connectcount++;
                    disconnect();
                    SystemClock.sleep(400);
                    // If the disconnect callback has not run yet, the address still matches and
                    // connect reuses the open gatt. If it has run, the gatt is null and a new
                    // connectGatt is made.
                    connect(deviceItem.getDeviceAddr());
                }
            }
        }
    };

    /**
     * Reply timeout handler, bound like handlerConnect to the constructing thread's Looper.
     */
    private Handler handlerSend =new Handler();
    /**
     * SendData posts this 5000 ms after each frame and cancels the previous post.
     * ProcessReceiveData clears isReceive when it accepts a reply, so this disconnects only for a
     * frame that went unanswered. The resulting disconnect callback clears the queue and isUseing.
     */
    private Runnable runnableSend =
            new Runnable() {
                @Override
                public void run() {
                    if(isReceive){
                        Log.w(TAG, "send data timeout " );
                        disconnect();
                    }
                }
            };
    private Context context=null;
    /**
     * Every broadcast also carries a "callname" extra holding the current queue name, which tells
     * receivers which API call the event belongs to.
     */
    private static final String ACTION_DEVICE_CONNECTED = "com.lannomex.ACTION_DEVICE_CONNECTED";
    private static final String ACTION_DEVICE_DISCONNECTED = "com.lannomex.ACTION_DEVICE_DISCONNECTED";
    /**
     * The error and prompt action strings double as extra keys: a BleError travels under
     * ACTION_DEVICE_ERROR and a BlePrompt under ACTION_DEVICE_OPERATE_PROMPT.
     */
    private static final String ACTION_DEVICE_ERROR = "com.lannomex.ACTION_DEVICE_ERROR";
    private static final String ACTION_DEVICE_USERLOGIN_SUCCESS = "com.lannomex.ACTION_DEVICE_USERLOGIN_SUCCESS";
    private static final String ACTION_DEVICE_OPERATE_COMPLETED = "com.lannomex.ACTION_DEVICE_OPERATE_COMPLETED";
    private static final String ACTION_DEVICE_OPERATE_PROMPT = "com.lannomex.ACTION_DEVICE_OPERATE_PROMPT";
    /**
     * This flag also gates ProcessReceiveData: while it is false, notifications are dropped unless
     * they carry command 0x03 or data type 0x50.
     */
    private boolean isReceive=false;//=true 在等待数据，否则已接收完成
    /**
     * Frames of the running operation, in send order. The head is polled and sent each time the
     * previous frame's reply is accepted. The queue name, set per operation, picks the completion
     * handling in CheckQueue and becomes the callname of every broadcast.
     */
    private MyQueue blequeue=new MyQueue();
    /**
     * Named results gathered during one operation, such as "parmlockkey" or "parmsearchuserid".
     * CheckQueue fills it from frames marked isresult, and later frames marked iswaitparm and the
     * completion branches read from it. Most operations clear it when they start.
     */
    private HashMap<String,byte[]> bleparmlist=new HashMap<String,byte[]>();
    /**
     * Reply handlers store received values into this frame with setWriteparm before calling
     * CheckQueue, which then files them in bleparmlist.
     */
    private SendFrame curSendframe=null;//当前发送对象

    private byte responsesCommandKey=0;//返回指令的标记值
    private byte responseeDataType=0;//返回指令的DataType标记值
    private int connectcount=0;
    private byte loginType=0;//0 user,1 admin,2 access control,3 设定时间
    /**
     * Mode requested by the last connect call. It is copied into loginType when that login queue
     * completes.
     */
    private byte temploginType=0;

    /**
     * Synchronized lazy creation. The constructor reaches Bluetooth system services and creates
     * Handlers, so the first call also fixes the context and the Looper used from then on.
     */
    public synchronized static BleDevice getInstance(Context context){
        if(instance==null)
        {
            instance=new BleDevice(context);
        }
        return instance;
    }

    /**
     * Returns false when either system object is unavailable. Only the adapter matters afterwards,
     * because connect refuses when mBluetoothAdapter is null.
     */
    private boolean initialize() {
        Log.w(TAG, "Bledevice Init....");
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE);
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
     * Returns true when a connection attempt has started, not when the link is up; the outcome
     * arrives in onConnectionStateChange. The public connect methods ignore this result.
     */
    private boolean connect(final String address){
        if (mBluetoothAdapter == null || address == null) {
            Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }
        // Previously connected device.  Try to reconnect.
        if (mBluetoothDeviceAddress != null && address.equals(mBluetoothDeviceAddress)&& mBluetoothGatt != null) {
            Log.d(TAG, "Trying to use an existing mBluetoothGatt for connection.");
            // On the kept client, gatt.connect() asks the stack to reconnect the same device
            // without a new connectGatt.
            if (mBluetoothGatt.connect()) {
                isConnecting=true;
                mConnectionState = 1;
                return true;
            } else {
                return false;
            }
        }

        // getRemoteDevice throws IllegalArgumentException for an address it cannot parse. The
        // public connect methods run SecurityEncode.VerifyMac before calling here, and their catch
        // blocks broadcast any exception.
        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            Log.w(TAG, "Device not found.  Unable to connect.");
            return false;
        }
        // We want to directly connect to the device, so we are setting the autoConnect
        // parameter to false.
        mBluetoothGatt = device.connectGatt(context, false, mGattCallback);
        Log.d(TAG, "Trying to create a new connection.");
        // Stored before the link completes, so a retry to the same address reuses this gatt.
        mBluetoothDeviceAddress = address;
        mConnectionState = 1;
        return true;
    }

    /**
     * Only requests the disconnect; state is reset later in the STATE_DISCONNECTED callback.
     * Without a gatt it just logs, so no disconnect broadcast follows in that case.
     */
    private void disconnect(){
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        mBluetoothGatt.disconnect();
        return;
    }
    private void initvar(){
        blequeue.clear();
    }
    /**
     * setCharacteristicNotification turns on local delivery, and writing ENABLE_NOTIFICATION_VALUE
     * to the CCCD descriptor tells the lock to send notifications. Completion of that write drives
     * onDescriptorWrite. A missing service or characteristic is broadcast as an error, and the
     * connection chain stops there.
     */
    private void enableTXNotification()
    {
        if(mBluetoothGatt==null)
        {
            BleError error = new BleError(ErrorConst.ERROR_TYPE_DEIVCE, ErrorConst.ERROR_DEVICE_GATT_NULL, "enableTXNotification:mBluetoothGatt null");
            BroadcastDeviceError(ACTION_DEVICE_ERROR, error);
            return;
        }
        BluetoothGattService RxService = mBluetoothGatt.getService(GlobalBle.RX_SERVICE_UUID);
        if (RxService != null) {
            BluetoothGattCharacteristic TxChar =
                    RxService.getCharacteristic(GlobalBle.TX_CHAR_UUID);
            if(TxChar != null)
            {
                mBluetoothGatt.setCharacteristicNotification(TxChar, true);
                BluetoothGattDescriptor descriptor = TxChar.getDescriptor(GlobalBle.CCCD);
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                mBluetoothGatt.writeDescriptor(descriptor);
            }
            else
            {
                BleError error = new BleError(1000, 1001, "enableTXNotification:Rx charateristic not found!");
                BroadcastDeviceError(ACTION_DEVICE_ERROR, error);
            }
        }
        else
        {
            BleError error = new BleError(ErrorConst.ERROR_TYPE_DEIVCE, ErrorConst.ERROR_DEVICE_RXSERVICE_NULL, "enableTXNotification:Rx service not found");
            BroadcastDeviceError(ACTION_DEVICE_ERROR, error);
        }
    }

    /**
     * Plain event broadcast carrying only the action and callname. It is used for connected,
     * disconnected, login success and completions that have no result value.
     */
    private void BroadcastDevice(final String action) {
        final Intent intent = new Intent(action);
        intent.putExtra("callname", blequeue.getQueuename().trim());
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
    /**
     * Error broadcast: the BleError is stored under the key ACTION_DEVICE_ERROR, the same string
     * as the action.
     */
    private void BroadcastDeviceError(final String action,BleError bleerror) {
        final Intent intent = new Intent(action);
        intent.putExtra(ACTION_DEVICE_ERROR,bleerror);
        intent.putExtra("callname", blequeue.getQueuename().trim());
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
    /**
     * Prompt broadcast for card-enrolment steps; the BlePrompt is stored under
     * ACTION_DEVICE_OPERATE_PROMPT.
     */
    private void BroadcaseDevciePrompt(final String action,BlePrompt prompt) {
        final Intent intent = new Intent(action);
        intent.putExtra(ACTION_DEVICE_OPERATE_PROMPT,prompt);
        intent.putExtra("callname", blequeue.getQueuename().trim());
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
    /**
     * Completion with a text result. The extra key is broadtype, which callers pass as a method
     * name such as "BleGetLockInfo_Admin", so receivers look up the value by the name of the call
     * they made.
     */
    private void BroadcastCompletedString(final String action,final String broadtype,String parmvalue) {
        final Intent intent = new Intent(action);
        intent.putExtra(broadtype,parmvalue);
        intent.putExtra("callname", blequeue.getQueuename().trim());
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
    /**
     * Completion carrying the user list, keyed the same way as the string variant. Only the
     * BleGetAllUserForAdmin branch of CheckQueue uses it.
     */
    private void BroadcastCompletedLockuser(final String action,final String broadtype,ArrayList<LockUser> parmvalue) {
        final Intent intent = new Intent(action);
        intent.putExtra(broadtype,parmvalue);
        intent.putExtra("callname", blequeue.getQueuename().trim());
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
    /**
     * Writes one encoded frame to RX_CHAR_UUID and then blocks for DELAY ms. Neither the write's
     * return value nor onCharacteristicWrite is checked, so only the lock's notification confirms
     * delivery. A missing service or characteristic is broadcast and nothing is sent; when the
     * call came from SendData, no reply follows and the timer disconnects after five seconds.
     */
    private void writeRXCharacteristic(byte[] value) {
        BluetoothGattService RxService = mBluetoothGatt.getService(GlobalBle.RX_SERVICE_UUID);
        if (RxService == null) {
            BleError error = new BleError(ErrorConst.ERROR_TYPE_DEIVCE, ErrorConst.ERROR_DEVICE_RXSERVICE_NULL, "writeRXCharacteristic:Rx service not found");
            BroadcastDeviceError(ACTION_DEVICE_ERROR, error);
            return;
        }
        BluetoothGattCharacteristic RxChar =
                RxService.getCharacteristic(GlobalBle.RX_CHAR_UUID);
        if (RxChar == null) {
            BleError error = new BleError(1000, 1001, "writeRXCharacteristic:Rx charateristic not found!");
            BroadcastDeviceError(ACTION_DEVICE_ERROR, error);
            return;
        }

        RxChar.setValue(value);
        mBluetoothGatt.writeCharacteristic(RxChar);
        try {
            Thread.sleep(DELAY);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
    /**
     * isReceive goes true before the write, so a notification arriving during the 100 ms sleep is
     * not dropped. Any earlier timer is cancelled before a new 5000 ms one is posted. An exception
     * clears isUseing and is broadcast, and no new timer is posted.
     */
    private void SendData(byte[] sendData,byte commandkey,byte datatype){
        try {
            isReceive = true;
            handlerSend.removeCallbacks(runnableSend);
            writeRXCharacteristic(sendData);
            responsesCommandKey=commandkey;
            responseeDataType=datatype;
            handlerSend.postDelayed(runnableSend, 5000);
        }catch (Exception e) {
            isUseing=false;
            BleError error= new BleError(ErrorConst.ERROR_TYPE_NOKNOW, e.hashCode(), "SendData:"+ e.getMessage());
            BroadcastDeviceError(ACTION_DEVICE_ERROR, error);
        }
    }
    /**
     * Sends the first queued frame and makes it curSendframe; later frames go out from CheckQueue
     * as replies arrive. This first frame gets no iswaitparm substitution, and in every caller the
     * first frame needs no earlier result.
     */
    private void ExecuteCommandStart(){
        SendFrame frame=blequeue.poll();
        curSendframe=frame;
        SendData(frame.getProtocoldata().ToTargetDevice(), frame.getCommandreturn(), frame.getProtocoldata().getFramePackageDataMark());
    }
    /**
     * Advances the running operation after an accepted reply. It saves the finished frame's
     * result, then sends the next frame; if none is left and the finished frame is marked end, it
     * clears isUseing and broadcasts the outcome. If the queue is empty and the frame is not
     * marked end, nothing is sent and isUseing stays set.
     */
    private void CheckQueue(){
        // For isresult frames, the reply handler has already put the value in the frame with
        // setWriteparm. Here it is kept under the frame's writeparmname for later frames and for
        // the completion branches.
        if(curSendframe.isresult()){
            bleparmlist.put(curSendframe.getWriteparmname(), curSendframe.getWriteparm());
        }
        if(!(blequeue.isEmpty())){
            curSendframe=blequeue.poll();
            // A waiting frame gets the stored bytes copied into its payload at readparmpos.
            // Example: a search reply naming user 7 stores parmsearchuserid = {7}, and a delete
            // frame with readparmpos 0 has frameData[0] overwritten with 7 before it is encoded.
            // If the name is absent, the frame goes out unchanged.
            if(curSendframe.iswaitparm()){
                if(bleparmlist.containsKey(curSendframe.getReadparmname()))
                {
                    byte[] tempparm=bleparmlist.get(curSendframe.getReadparmname());
                    System.arraycopy(tempparm, 0, curSendframe.getProtocoldata().frameData, curSendframe.getReadparmpos(), tempparm.length);
                }
            }
            // Frames after the first are encoded with ToTargetHomeDevice, while
            // ExecuteCommandStart uses ToTargetDevice for the first.
            SendData(curSendframe.getProtocoldata().ToTargetHomeDevice(), curSendframe.getCommandreturn(), curSendframe.getProtocoldata().getFramePackageDataMark());
        }
        else if (curSendframe.isend()){
            // isUseing is cleared before any broadcast, so a receiver can start the next call from
            // inside its handler.
            isUseing=false;
            if(blequeue.getQueuename().trim().equals("BleGetAllUserForAdmin")){
                BroadcastCompletedLockuser(ACTION_DEVICE_OPERATE_COMPLETED,blequeue.getQueuename().trim(),allUserList);
            }
            else if(curSendframe.getReturntype().trim().equals("BleGetLockInfo_Admin")){
                // The version text is the 12 stored bytes decoded as UTF-8; trailing padding is
                // trimmed when the result is formatted.
                String strromver="";
                try {
                    byte[] romverbyte=bleparmlist.get("parmlockromversion");
                    strromver=new String(romverbyte,"UTF-8");
                } catch (UnsupportedEncodingException e) {
                }
                // The four time bytes are reversed before byteToInt2: stored bytes {a,b,c,d} reach
                // it as {d,c,b,a}. callSumTime turns the result into epoch milliseconds, which
                // SimpleDateFormat renders in the device's default time zone.
                byte[] locktimeb=bleparmlist.get("parmlocktime");
                byte[] locktimebyte=new byte[4];
                for(int i=0;i<4;i++){
                    locktimebyte[i]=locktimeb[3-i];
                }
                long timemilsec=LannomexProtocolOperate.callSumTime(SecurityEncode.byteToInt2(locktimebyte));
                Date lockDate = new Date(timemilsec);
                String strlocktime=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(lockDate);
                byte[] batterybyte=bleparmlist.get("parmlockbattery");
                // Battery and user count are single bytes widened as signed values, so 0x55 gives
                // "85" while bytes of 0x80 and above come out negative.
                int battery=batterybyte[0];
                String strbattery=String.valueOf(battery);
                int usercount =bleparmlist.get("parmusercount")[0];
                String strusercount=String.valueOf(usercount);
                //参数分别是用户数量|电池电量|  当前锁时间| 锁版本号
                String strresult=String.format("%s|%s|%s|%s", strusercount,strbattery,strlocktime,strromver.trim());
                BroadcastCompletedString(ACTION_DEVICE_OPERATE_COMPLETED,curSendframe.getReturntype().trim(),strresult);
            }
            else if((curSendframe.getReturntype().trim().equals("BleCheckIn_Admin"))){
                // Broadcasts the user number stored from the add-user reply, or "0" if no such
                // reply stored one.
                byte resultuserid=0;
                if(bleparmlist.containsKey("parmuserno")){
                    resultuserid=bleparmlist.get("parmuserno")[0];
                }
                BroadcastCompletedString(ACTION_DEVICE_OPERATE_COMPLETED,curSendframe.getReturntype().trim(),String.valueOf(resultuserid));
            }
            else if(curSendframe.getReturntype().trim().equals("BleSearchUserForAdmin")){
                // Reached only after a successful search, because a search reply with id 0 has
                // already broadcast an error and disconnected.
                BroadcastCompletedString(ACTION_DEVICE_OPERATE_COMPLETED,curSendframe.getReturntype().trim(),String.valueOf(bleparmlist.get("parmsearchuserid")[0]));
            }
            else if((curSendframe.getReturntype().trim().equals("BleLoginLockForAdmin")
                    ||curSendframe.getReturntype().trim().equals("BleLoginLockForUser")||curSendframe.getReturntype().trim().equals("BleLoginLockForAccessControl"))){
                // Login finishes here, and the requested mode becomes the loginType that later API
                // calls check. A user login takes its id from the name search; admin and
                // access-control logins use 0xfa, the id the admin login frame is sent with. The
                // card and password calls that take no id act on loginUserId.
                loginType=temploginType;
                if(loginType==0)
                {
                    if(bleparmlist.containsKey("parmsearchuserid")){
                        loginUserId=bleparmlist.get("parmsearchuserid")[0];
                    }
                }else{
                    loginUserId=(byte) 0xfa;
                }
                isConnect=true;
                BroadcastDevice(ACTION_DEVICE_USERLOGIN_SUCCESS);
            }
            else if(curSendframe.getReturntype().trim().equals("BleGetLockLog")){
                // Entries are joined with "|", and only the first one is trimmed. An empty logList
                // gives an empty string.
                String strResult = "";
                for (int i = 0; i < logList.size(); i++) {
                    if (i == 0) {
                        strResult+=logList.get(i).toString().trim();
                    }
                    else
                    {
                        strResult+="|"+logList.get(i).toString();
                    }
                }
                BroadcastCompletedString(ACTION_DEVICE_OPERATE_COMPLETED,curSendframe.getReturntype().trim(),strResult);
            }
            else if(curSendframe.getReturntype().trim().equals("BleGetLockBuileFloor_Admin")){
                // Bytes 0 and 1 are printed as signed decimals. Bytes 3 and 2, in that order, form
                // the room number through byteToShort, and the result reads "building|floor|room".
                byte[] buildfloor=bleparmlist.get("parmbuildfloor");
                byte[] roomkey={buildfloor[3],buildfloor[2]};
                String strResult=String.format("%d|%d|%d",buildfloor[0],buildfloor[1],SecurityEncode.byteToShort(roomkey));
                BroadcastCompletedString(ACTION_DEVICE_OPERATE_COMPLETED,curSendframe.getReturntype().trim(),strResult);
            }
            else{
                // Every other operation ends with a bare completion, and its callname identifies
                // it.
                BroadcastDevice(ACTION_DEVICE_OPERATE_COMPLETED);
            }
        }
        //end CheckQueue
    }
    /**
     * Handles one notification. After decoding, byte 2 is the command type, byte 3 the data type,
     * and bytes 4 to 17 the 14-byte payload given to LannomexProtocol; byte 0 is left as received.
     * Exceptions are swallowed, leaving the queue wherever it stopped.
     */
    private void ProcessReceiveData(byte[] receiveData) {
        try{
            // Frames of any other length are ignored without touching isReceive, so a pending
            // timer keeps running.
            if(receiveData.length!=20) return;//加密数据位长度20字节
            // PrngDecpty yields a keystream that is XORed over bytes 1 to 19: byte 1 uses element
            // 0, byte 19 uses element 1, and bytes 2 to 18 use the element with their own index.
            // Example: a received byte 2 of 0x35 with keystream element 2 of 0x24 gives command
            // type 0x11.
            byte[] returnDataDecpty = SecurityEncode.PrngDecpty(receiveData);
            receiveData[1] = (byte) (receiveData[1] ^ returnDataDecpty[0]);
            receiveData[19] = (byte) (receiveData[19] ^ returnDataDecpty[1]);
            for (int j = 2; j < 19; j++) {
                receiveData[j] = (byte) (receiveData[j] ^ returnDataDecpty[j]);
            }
            byte dataType = receiveData[3];
            final byte commandType = receiveData[2];
            byte[] tempdata = new byte[14];
            // Command 0x03 and data type 0x50 pass even when no frame is awaited, so
            // card-enrolment messages are handled at any time. Any other notification is accepted
            // only once per send: the first one clears isReceive, which also stops the timeout
            // from disconnecting, and later ones are dropped until the next SendData.
            if(commandType==(byte)0x3||dataType==(byte)0x50)
                isReceive=true;
            if(!isReceive)//接收到错误报文，直接返回
                return;
            isReceive=false;
            System.arraycopy(receiveData, 4, tempdata, 0, 14);
            final LannomexProtocol frame = new LannomexProtocol(commandType, dataType, tempdata);

            // Dispatch is by data type first, then by command type. Each handler either calls
            // CheckQueue to continue, broadcasts an error and disconnects, or does neither. A
            // reply that reaches no CheckQueue call leaves the queue where it is, with isUseing
            // still set.
            switch(dataType){
                case (byte) 0x00:
                    if(commandType==0x16){//删除所有用户返回
                        CheckQueue();
                    }
                    break;
                case (byte) 0x04://用户数量
                    // User-count reply. The count is stored if the current frame asked for it.
                    // During BleGetAllUserForAdmin, byte 1 holds the first user number, which
                    // queues the first per-user query.
                    if(commandType==0x11){
                        byte userCount=(byte) (frame.frameData[0]&0xFF);
                        byte[] usercountbytes={userCount};
                        if(curSendframe.getWriteparmname().trim().equals("parmusercount"))
                        {
                            curSendframe.setWriteparm(usercountbytes);
                        }
                        byte userfirstno=frame.frameData[1];

                        if(blequeue.getQueuename().trim().equals("BleGetAllUserForAdmin")){
                            // Both bytes are signed, so only values 1 to 127 start the walk.
                            if(usercountbytes[0]>0 && userfirstno>0){
                                LannomexProtocol protocoldata = LannomexProtocolOperate.SendCommandUserForId(userfirstno);
                                SendFrame framefirstuser=new SendFrame();
                                framefirstuser.setProtocoldata(protocoldata);
                                framefirstuser.setCommandreturn((byte)0x11);
                                blequeue.offer(framefirstuser);
                            }else{
                                // Making the count frame the end frame lets CheckQueue broadcast
                                // the empty list at once.
                                curSendframe.setIsend(true);
                            }
                        }
                    }
                    CheckQueue();
                    break;
                case (byte) 0x30:
                    if(commandType==0x11){
                        // One log entry per reply: byte 0 is the open type and bytes 1 to 4 the
                        // time. An open type of 0 adds nothing but still advances the queue.
                        LogData logData=new LogData();
                        logData.setOpentype(frame.frameData[0]);
                        byte opentype=logData.getOpentype();
                        byte[] opentime=new byte[4];
                        String	resultData="";
                        if(opentype!=0){
                            // The high nibble of the open type picks how the name is read: 0x05
                            // gives 0 (card number) and 0x12 gives 1 (user name). The division is
                            // on a signed byte, so types from 0x80 up give a negative quotient and
                            // no name.
                            int	resultDataType=opentype/16;
                            switch(resultDataType){
                                case 0://card
                                    try
                                    {
                                        byte[] cardbyte=new byte[4];
                                        // The card number is taken from payload bytes 8 down to 5,
                                        // which reverses their order before byteToString.
                                        for(int i=0;i<4;i++){
                                            cardbyte[i]=frame.frameData[8-i];
                                        }
                                        resultData = SecurityEncode.byteToString(cardbyte);
                                        logData.setUsername(resultData);
                                    }
                                    catch(Exception e)
                                    {

                                    }
                                    break;
                                case 1://user
                                    try
                                    { byte[] namebyte=new byte[9];
                                        // The name is 9 bytes from payload byte 5 to byte 13, the
                                        // end of the 14-byte payload, decoded as GB2312.
                                        System.arraycopy(frame.frameData,5,namebyte,0,9);
                                        resultData=new String(namebyte,"GB2312").trim();
                                        logData.setUsername(resultData);
                                    }
                                    catch(Exception e)
                                    {

                                    }
                                    break;
                                default:
                                    break;
                            }
                            System.arraycopy(frame.frameData, 1, opentime, 0, 4);
                            logData.setOpentime(opentime);
                            logData.setLogid(0);
                            logList.add(logData);
                        }
                        CheckQueue();
                    }
                    break;
                case (byte)0x22://开门密码
                    if(commandType==(byte)0x12){
                        // Set and delete replies report success as byte 0 == 1. Any other value
                        // broadcasts the matching error and disconnects, and the disconnect
                        // callback then clears the queue and isUseing.
                        if(frame.frameData[0]==(byte)0x01){
                            CheckQueue();
                        }
                        else{
                            BleError error = new BleError(ErrorConst.ERROR_TYPE_LOCK, ErrorConst.ERROR_LOCK_OPENPASSSET_FAIL, "开门密码设置失败");
                            BroadcastDeviceError(ACTION_DEVICE_ERROR, error);
                            disconnect();
                        }
                    }
                    break;
                /***************************设置楼栋楼层****************************************/
                case (byte)0x07://build and floor
                    // Command 0x12 is the reply to the build/floor write and advances without
                    // checking a status byte. Command 0x11 carries the four bytes that
                    // BleGetLockBuileFloor_Admin reads back.
                    if(commandType==(byte)0x12){
                        CheckQueue();
                    }
                    if(commandType==(byte)0x11){
                        //获取楼栋楼层房号
                        byte[] buildfloorresult=new byte[4];
                        System.arraycopy(frame.frameData, 0, buildfloorresult, 0, 4);
                        if(curSendframe.getWriteparmname().trim().equals("parmbuildfloor")){
                            curSendframe.setWriteparm(buildfloorresult);
                        }
                        CheckQueue();
                    }
                    break;
                case (byte)0x20://清除卡片
                    if(commandType==(byte)0x15){
                        if(frame.frameData[0]==(byte)0x01){
                            CheckQueue();
                        }
                        else{
                            BleError error = new BleError(ErrorConst.ERROR_TYPE_LOCK, ErrorConst.ERROR_LOCK_CLEARCARD_FAIL, "卡片清除失败");
                            BroadcastDeviceError(ACTION_DEVICE_ERROR, error);
                            disconnect();
                        }
                    }
                    break;
                case (byte)0x10:
                    if(commandType==(byte)0x11){
                        // Search-by-name reply. A non-zero byte 0 is the found user id, kept for
                        // the delete, time or login frame that follows. A 0 means no such user and
                        // aborts with a disconnect.
                        if(frame.frameData[0]!=(byte)0x00){
                            byte[] useridbyte={frame.frameData[0]};
                            if(curSendframe.getWriteparmname().trim().equals("parmsearchuserid"))
                            {
                                curSendframe.setWriteparm(useridbyte);
                            }
                            CheckQueue();
                        }
                        else{
                            BleError error = new BleError(ErrorConst.ERROR_TYPE_LOCK, ErrorConst.ERROR_LOCK_USER_NOTFIND, "未找到该用户");
                            BroadcastDeviceError(ACTION_DEVICE_ERROR, error);
                            disconnect();
                        }
                    }
                    // Delete-user reply under the same data type; byte 0 == 1 continues the queue.
                    if(commandType==(byte)0x15){
                        if(frame.frameData[0]==(byte)0x01){
                            CheckQueue();
                        }
                        else{
                            BleError error = new BleError(ErrorConst.ERROR_TYPE_LOCK, ErrorConst.ERROR_LOCK_USER_DELETE_FAIL, "删除锁用户失败");
                            BroadcastDeviceError(ACTION_DEVICE_ERROR, error);
                            disconnect();
                        }
                    }
                    break;
                case (byte)0x11:
                    // Add-user reply. A non-zero byte 0 is the new user number; it is stored for
                    // the frames that follow and written into the LockUser copy held by
                    // BleCheckIn_Admin. A 0 means the lock refused the user.
                    if(commandType==(byte)0x14){
                        if(frame.frameData[0]!=(byte)0x00){
                            byte[] usernobyte={frame.frameData[0]};
                            if(curSendframe.getWriteparmname().equals("parmuserno"))
                            {
                                curSendframe.setWriteparm(usernobyte);
                                if(curuser!=null){
                                    curuser.setUserid(usernobyte[0]);
                                }
                            }
                            CheckQueue();
                        }
                        else{
                            BleError error = new BleError(ErrorConst.ERROR_TYPE_LOCK, ErrorConst.ERROR_LOCK_USER_ADD_FAIL, "添加锁用户失败");
                            BroadcastDeviceError(ACTION_DEVICE_ERROR, error);
                            disconnect();
                        }
                    }
                    break;
                case (byte)0x12://用户信息
                    // During BleGetAllUserForAdmin, each user record adds up to two frames behind
                    // the current one: a validity-time query for this user and, if byte 13 names a
                    // next user, the query for that user. The time reply (data type 0x40) files
                    // the user before the next record is fetched. When byte 13 is 0, the time
                    // query becomes the end frame.
                    if(commandType==(byte)0x11 && blequeue.getQueuename().trim().equals("BleGetAllUserForAdmin")){
                        if(curLockuser==null){
                            curLockuser=new LockUser();
                        }
                        curLockuser.setUserid(frame.frameData[0]);
                        byte[] namebyte=new byte[9];
                        System.arraycopy(frame.frameData,1,namebyte,0,9);
                        curLockuser.setUsername(SecurityEncode.BytearrayToGB2312(namebyte));
                        curLockuser.setCardconst(frame.frameData[11]);
                        //获取该用户有效期
                        LannomexProtocol protocoldata = LannomexProtocolOperate.SendCommandVerifyTimeGet(curLockuser.getUserid());
                        SendFrame frameverifytime=new SendFrame();
                        frameverifytime.setProtocoldata(protocoldata);
                        frameverifytime.setCommandreturn((byte)0x11);
                        blequeue.offer(frameverifytime);
                        //下一个用户号，=0 时已是最后一个用户
                        byte nextUserNo=frame.frameData[13];
                        if(nextUserNo>0){
                            LannomexProtocol protocolnext = LannomexProtocolOperate.SendCommandUserForId(nextUserNo);
                            SendFrame framenext=new SendFrame();
                            framenext.setProtocoldata(protocolnext);
                            framenext.setCommandreturn((byte)0x11);
                            blequeue.offer(framenext);
                        }else{
                            frameverifytime.setIsend(true);
                        }
                    }
                    CheckQueue();
                    break;
                case (byte)0x02://锁名称
                    if(commandType==(byte)0x12){
                        if(frame.frameData[0]==1){
                            CheckQueue();
                        }
                        else {
                            BleError error=new BleError(ErrorConst.ERROR_TYPE_LOCK,ErrorConst.ERROR_LOCK_RENAME_FAIL,"锁名称修改失败");
                            BroadcastDeviceError(ACTION_DEVICE_ERROR, error);
                            disconnect();
                        }
                    }
                    break;
                case (byte)0x06://锁key
                    if(commandType==(byte)0x12){//返回设置锁key
                        if(frame.frameData[0]==(byte)0x01){
                            CheckQueue();
                        }
                        else{
                            BleError error = new BleError(ErrorConst.ERROR_TYPE_LOCK, ErrorConst.ERROR_LOCK_LOCKKEYSET_FAIL, "锁内key设置失败");
                            BroadcastDeviceError(ACTION_DEVICE_ERROR, error);
                            disconnect();
                        }
                    }
                    // Lock-key reply. The 12 bytes are read as text in the platform charset,
                    // trimmed and compared with the lockKey given to the API call. A mismatch
                    // aborts with a disconnect, so every operation that starts with a key read
                    // stops here when the key differs.
                    if(commandType==(byte)0x11){//返回获取锁key
                        byte[] lockkeybyte=new byte[12];
                        System.arraycopy(frame.frameData,0, lockkeybyte, 0, 12);
                        String lockkeyget=new String(lockkeybyte).trim();
                        if(curSendframe.getWriteparmname().trim().equals("parmlockkey"))
                        {
                            curSendframe.setWriteparm(lockkeybyte);
                        }
                        if(lockKey.equals(lockkeyget.trim()))
                            CheckQueue();
                        else
                        {
                            BleError error = new BleError(ErrorConst.ERROR_TYPE_LOCK, ErrorConst.ERROR_LOCK_LOCKKEYVERIFY_FAIL, "锁内key校验失败");
                            BroadcastDeviceError(ACTION_DEVICE_ERROR, error);
                            disconnect();
                        }
                    }
                    break;
                case (byte)0x01://锁时间
                    // The raw four time bytes are kept as they are; BleGetLockInfo_Admin's
                    // completion reverses and converts them.
                    if(commandType==(byte)0x11){
                        byte[] lockTime=new byte[4];
                        System.arraycopy(frame.frameData, 0, lockTime, 0, 4);
                        if(curSendframe.getWriteparmname().trim().equals("parmlocktime")){
                            curSendframe.setWriteparm(lockTime);
                        }
                        CheckQueue();
                    }
                    break;
                case (byte)0x03://电量
                    if(commandType==(byte)0x11){
                        byte[] battery={frame.frameData[0]};
                        if(curSendframe.getWriteparmname().trim().equals("parmlockbattery")){
                            curSendframe.setWriteparm(battery);
                        }
                        CheckQueue();
                    }
                    break;
                case (byte)0x50://返回录卡相关信息
                    // Card-enrolment progress. Command 0x14 with byte 0 == 6 prompts for a card.
                    // Command 0x03 reports the outcome: 8 for success (a prompt plus a completion
                    // named after the queue), 7 for already registered, 9 for failure. None of
                    // these call CheckQueue or change isUseing.
                    if(commandType==(byte)0x14){
                        if(frame.frameData[0]==6){
                            BlePrompt prompt=new BlePrompt(PromptConst.PROMPT_TYPE_CARD, PromptConst.PROMPT_CARD_PUTCARD, "请放入卡片");
                            BroadcaseDevciePrompt(ACTION_DEVICE_OPERATE_PROMPT, prompt);
                        }
                    }
                    else if(commandType==(byte)0x03){
                        if(frame.frameData[0]==(byte)0x08){//addsuccess
                            BlePrompt prompt=new BlePrompt(PromptConst.PROMPT_TYPE_CARD, PromptConst.PROMPT_CARD_ADDSUCCESS, "卡片添加成功");
                            BroadcaseDevciePrompt(ACTION_DEVICE_OPERATE_PROMPT, prompt);
                            BroadcastCompletedString(ACTION_DEVICE_OPERATE_COMPLETED,blequeue.getQueuename().trim(),"卡片添加成功");
                        }
                        else if(frame.frameData[0]==(byte)0x07){//exists
                            BlePrompt prompt=new BlePrompt(PromptConst.PROMPT_TYPE_CARD, PromptConst.PROMPT_CARD_REGISTERED, "该卡片已注册过");
                            BroadcaseDevciePrompt(ACTION_DEVICE_OPERATE_PROMPT, prompt);
                        }
                        else if(frame.frameData[0]==(byte)0x09){//other fail
                            BleError error=new BleError(ErrorConst.ERROR_TYPE_DEIVCE, ErrorConst.ERROR_LOCK_CARD_REGISTERFAIL, "卡片注册失败");
                            BroadcastDeviceError(ACTION_DEVICE_ERROR, error);
                        }
                    }
                    break;
                case (byte)0x51://rom version
                    if(commandType==(byte)0x11){
                        byte[] romversion=new byte[12];
                        System.arraycopy(frame.frameData, 0, romversion, 0, 12);
                        if(curSendframe.getWriteparmname().trim().equals("parmlockromversion")){
                            curSendframe.setWriteparm(romversion);
                        }
                        CheckQueue();
                    }
                    break;
                case (byte)0x63:
                    // Reply to the apartment-key check that opens each login queue. When
                    // temploginType is 3, a time frame for the current moment is written directly,
                    // outside the queue, and 100 ms pass before the next login frame is sent.
                    if(commandType==(byte)0x19){
                        if(frame.frameData[0]==1){//info
                            if(temploginType==3)
                            {
                                byte[] sendFrame=LannomexProtocolOperate.SendCommandTime(new Date());
                                writeRXCharacteristic(sendFrame);
                                try{
                                    Thread.sleep(100);
                                }
                                catch(Exception e)
                                {}
                            }
                            CheckQueue();
                        }
                        else{
                            BleError error=new BleError(ErrorConst.ERROR_TYPE_LOCK,ErrorConst.ERROR_LOCK_APARTKEY_VERIFY_FAIL,"公寓号校验失败");
                            BroadcastDeviceError(ACTION_DEVICE_ERROR, error);

                            disconnect();
                        }
                    }
                    break;
                case (byte)0x60:
                    // With command 0x19 this is the login reply, and success sets isLogin before
                    // continuing. Command 0x12 under this data type is the reply to a password
                    // write.
                    if(commandType==(byte)0x19){
                        if(frame.frameData[0]==1){//info
                            isLogin=true;
                            CheckQueue();
                        }
                        else{
                            BleError error=new BleError(ErrorConst.ERROR_TYPE_LOCK,ErrorConst.ERROR_LOCK_USER_LOGIN_FAIL,"锁用户登录失败");
                            BroadcastDeviceError(ACTION_DEVICE_ERROR, error);

                            disconnect();
                        }
                    }
                    if(commandType==(byte)0x12){
                        if(frame.frameData[0]==1){//info
                            CheckQueue();
                        }
                        else{
                            BleError error=new BleError(ErrorConst.ERROR_TYPE_LOCK,ErrorConst.ERROR_LOCK_USER_PASS_FAIL,"设置用户失败");
                            BroadcastDeviceError(ACTION_DEVICE_ERROR, error);

                            disconnect();
                        }
                    }
                    break;
                case (byte)0x40://user
                    // Validity-time reply during the user walk. When byte 1 is 0x80, the start and
                    // end dates come from bytes 2 to 5 and 6 to 9; otherwise the user is filed
                    // without them. curLockuser is then cleared, so the next record builds a new
                    // LockUser.
                    if(commandType==(byte)0x11){
                        if(frame.frameData[1]==(byte)0x80){
                            byte[] startbyte=new byte[4];
                            byte[] endbyte=new byte[4];
                            System.arraycopy(frame.frameData, 2, startbyte, 0, 4);
                            System.arraycopy(frame.frameData, 6, endbyte, 0, 4);
                            curLockuser.setLimitedstart(SecurityEncode.BytearrayToDate(startbyte));
                            curLockuser.setLimitedend((SecurityEncode.BytearrayToDate(endbyte)));
                        }
                        if(allUserList==null){
                            allUserList = new ArrayList<LockUser>();
                        }
                        allUserList.add(curLockuser);
                        curLockuser=null;
                        CheckQueue();
                    }
                    // Command 0x12 is the reply to setting a validity period.
                    if(commandType==(byte)0x12){
                        if(frame.frameData[0]==1){//info
                            CheckQueue();
                        }
                        else {
                            BleError error=new BleError(ErrorConst.ERROR_TYPE_LOCK,ErrorConst.ERROR_LOCK_USER_LIMITEDSET_FAIL,"用户限时设置失败");
                            BroadcastDeviceError(ACTION_DEVICE_ERROR, error);
                            disconnect();
                        }
                    }
                    break;
                // Lock-side error. The operation is abandoned by clearing the queue and isUseing,
                // but the link stays up, so the next API call can run at once. Codes 1 to 5 map to
                // specific errors, and other codes broadcast nothing.
                case (byte)0xFF://锁返回错误码
                    isUseing=false;
                    blequeue.clear();
                    switch(frame.frameData[0]){
                        case 1:
                            BroadcastDeviceError(ACTION_DEVICE_ERROR, new BleError(ErrorConst.ERROR_TYPE_DEVCMDERROR,ErrorConst.ERROR_DEVCMD_NOINDENTIFY,"指令无法识别"));
                            break;
                        case 2:
                            BroadcastDeviceError(ACTION_DEVICE_ERROR, new BleError(ErrorConst.ERROR_TYPE_DEVCMDERROR,ErrorConst.ERROR_DEVCMD_PARMERROR,"参数无效"));
                            break;
                        case 3:
                            BroadcastDeviceError(ACTION_DEVICE_ERROR, new BleError(ErrorConst.ERROR_TYPE_DEVCMDERROR,ErrorConst.ERROR_DEVCMD_USERLOGINFAIL,"用户认证没有通过"));
                            break;
                        case 4:
                            BroadcastDeviceError(ACTION_DEVICE_ERROR, new BleError(ErrorConst.ERROR_TYPE_DEVCMDERROR,ErrorConst.ERROR_DEVCMD_USEROPERREFUSE,"用户的操作被拒绝,锁可能被锁定"));
                            break;
                        case 5:
                            BroadcastDeviceError(ACTION_DEVICE_ERROR, new BleError(ErrorConst.ERROR_TYPE_DEVCMDERROR,ErrorConst.ERROR_DEVCMD_USEREXPIRED,"用户已过期"));
                            break;
                        default:break;
                    }
                    break;
                default:break;
            }
        }
        catch(Exception e)
        {

        }
        //end ProcessReceiveData
    }
//*******************************Ble底层处理完成************************************************/
//*******************Api接口封装**********************************************

    public int BleConnectForAdmin(final BleDeviceItem bleDeviceItem, String apartKey
            , String adminPass){
        // The credentials are stored first, because the login runs later from onDescriptorWrite
        // and reads these fields. The method returns -2 for a missing item or an address VerifyMac
        // rejects, and 0 otherwise, even when connect could not start. Progress arrives as the
        // connected, login-success and error broadcasts.
        this.deviceItem=bleDeviceItem;
        this.apartKey=apartKey;
        this.adminPass=adminPass;
        // 1 selects the admin login in onDescriptorWrite.
        this.temploginType=1;

        if (bleDeviceItem == null) {
            return -2;
        }
        if(!SecurityEncode.VerifyMac(bleDeviceItem.getDeviceAddr())){
            return -2;
        }
        try{

            connect(deviceItem.getDeviceAddr());
        }
        catch(Exception ex)
        {
            BleError error= new BleError(ErrorConst.ERROR_TYPE_NOKNOW, ex.hashCode(), "BleConnecct:"+ ex.getMessage().toString());
            BroadcastDeviceError(ACTION_DEVICE_ERROR, error);
        }
        return 0;
    }
    /**
     * Access-control variant: temploginType 2 makes onDescriptorWrite run only the apartment-key
     * check as the login. Return values are the same as BleConnectForAdmin.
     */
    public int BleConnectForAccessControl(final BleDeviceItem bleDeviceItem, String apartKey){
        this.deviceItem=bleDeviceItem;
        this.apartKey=apartKey;
        this.adminPass=adminPass;
        this.temploginType=2;
        if (bleDeviceItem == null) {
            return -2;
        }
        if(!SecurityEncode.VerifyMac(bleDeviceItem.getDeviceAddr())){
            return -2;
        }

        try{

            connect(deviceItem.getDeviceAddr());
        }
        catch(Exception ex)
        {
            BleError error= new BleError(ErrorConst.ERROR_TYPE_NOKNOW, ex.hashCode(), "BleConnecct:"+ ex.getMessage().toString());
            BroadcastDeviceError(ACTION_DEVICE_ERROR, error);
        }
        return 0;
    }
    /**
     * Requests a disconnect and returns 0 at once. The reset and the DISCONNECTED broadcast follow
     * in the GATT callback.
     */
    public int BleDisconnect(){
        try{
            disconnect();
        }
        catch(Exception ex)
        {
            BleError error= new BleError(ErrorConst.ERROR_TYPE_NOKNOW, ex.hashCode(), "BleConnecct:"+ ex.getMessage().toString());
            BroadcastDeviceError(ACTION_DEVICE_ERROR, error);
        }
        return 0;
    }
    /**
     * Admin login queue: the apartment-key check, then a login as 0xfa with the admin password,
     * both answered under command 0x19. The second frame is the end frame, so CheckQueue sets
     * loginType and broadcasts login success when it completes. isUseing is set without the usual
     * busy check because this runs from the connect callback.
     */
    private void BleLoginLockForAdmin(String apartKey,String adminPass){
        isUseing=true;
        blequeue.clear();
        bleparmlist.clear();
        curSendframe=null;
        blequeue.setQueuename(getMethodName());
        byte[] apartkey=apartKey.trim().getBytes();
        LannomexProtocol protocoldata = LannomexProtocolOperate.SendCommandVerifyApart(apartkey);//添加校验APART
        SendFrame frame=new SendFrame();
        frame.setProtocoldata(protocoldata);
        frame.setCommandreturn((byte)0x19);
        blequeue.offer(frame);
        protocoldata = LannomexProtocolOperate.SendCommandLogin((byte)0xfa, adminPass.trim());//admin
        frame=new SendFrame();
        frame.setIsend(true);
        frame.setReturntype(new Throwable().getStackTrace()[0].getMethodName());
        frame.setProtocoldata(protocoldata);
        frame.setCommandreturn((byte)0x19);
        blequeue.offer(frame);
        //取出出队列
        ExecuteCommandStart();
    }
    /**
     * The access-control login is only the apartment-key check, so that single frame is also the
     * end frame.
     */
    private void BleLoginLockForAccessControl(String apartKey){
        isUseing=true;
        blequeue.clear();
        bleparmlist.clear();
        curSendframe=null;
        blequeue.setQueuename(getMethodName());
        byte[] apartkey=apartKey.trim().getBytes();
        LannomexProtocol protocoldata = LannomexProtocolOperate.SendCommandVerifyApart(apartkey);//添加校验APART
        SendFrame frame=new SendFrame();
        frame.setProtocoldata(protocoldata);
        frame.setIsend(true);
        frame.setReturntype(new Throwable().getStackTrace()[0].getMethodName());
        frame.setCommandreturn((byte)0x19);
        blequeue.offer(frame);
        //取出出队列
        ExecuteCommandStart();
    }
    /*初始化门禁：写入楼号、楼层、房间号，并修改锁名称*/
    public int BleInitAccessControl(String lockName,Byte buildKey,Byte floorKey,short roomKey) {
        // Guard shared by most API methods: ERROR_DEVICE_ISUSED while an operation runs,
        // ERROR_DEVICE_NOCONNECT before notifications are enabled, ERROR_DEVICE_UNAUTHORIZED when
        // the completed login was another mode. After the guard, the queue, parameters and current
        // frame are reset, and 0 is returned once the first frame is sent. Results arrive by
        // broadcast.
        try{

            if(isUseing) return ErrorConst.ERROR_DEVICE_ISUSED;
            if(!isConnect) return ErrorConst.ERROR_DEVICE_NOCONNECT;
            if (loginType != 2) return ErrorConst.ERROR_DEVICE_UNAUTHORIZED;
            isUseing = true;
            blequeue.clear();
            blequeue.setQueuename("BleInitAccessControl");
            bleparmlist.clear();
            curSendframe = null;

            // Two writes in order. The build/floor reply advances without a status check, while
            // the lock-name reply needs byte 0 == 1.
            LannomexProtocol protocoldata = LannomexProtocolOperate.SendCommandWriteLockBuildFloor(buildKey,floorKey, roomKey);//写入楼号、楼层、公寓
            SendFrame frame = new SendFrame();
            frame.setProtocoldata(protocoldata);
            frame.setCommandreturn((byte) 0x12);
            blequeue.offer(frame);

            protocoldata = LannomexProtocolOperate.SendCommandDoorName(lockName.trim());//修改锁名称
            frame = new SendFrame();
            frame.setProtocoldata(protocoldata);
            frame.setIsend(true);
            frame.setReturntype(getMethodName());
            frame.setCommandreturn((byte) 0x12);
            blequeue.offer(frame);

            ExecuteCommandStart();

        }
        catch(Exception ex)
        {
            BleError error= new BleError(ErrorConst.ERROR_TYPE_NOKNOW, ex.hashCode(), "BleInitAccessControl:"+ ex.getMessage().toString());
            BroadcastDeviceError(ACTION_DEVICE_ERROR, error);
        }

        return 0;
    }

    /**
     * Admin lock setup: write the lock key, delete users with the delete addressed by 0xfb, then
     * rename the lock; the rename is the end frame. The lock-key and rename replies must each
     * report success, or the operation ends with an error and a disconnect.
     */
    public int BleInitLock_Admin(String lockKey, String lockName) {
        try{

            if(isUseing) return ErrorConst.ERROR_DEVICE_ISUSED;
            if(!isConnect) return ErrorConst.ERROR_DEVICE_NOCONNECT;
            if (loginType != 1) return ErrorConst.ERROR_DEVICE_UNAUTHORIZED;
            isUseing = true;
            blequeue.clear();
            blequeue.setQueuename("BleInitLock_Admin");
            bleparmlist.clear();
            curSendframe = null;
            this.lockKey=lockKey;//保存赋值
            this.deviceItem = deviceItem;
            LannomexProtocol protocoldata = LannomexProtocolOperate.SendCommandWriteLockKey(lockKey.trim());//写入锁key
            SendFrame frame = new SendFrame();
            frame.setProtocoldata(protocoldata);
            frame.setCommandreturn((byte) 0x12);
            blequeue.offer(frame);

            protocoldata = LannomexProtocolOperate.SendCommandDelUser((byte) 0xfb);//清除锁用户
            frame=new SendFrame();
            frame.setProtocoldata(protocoldata);
            frame.setCommandreturn((byte)0x15);
            blequeue.offer(frame);

            protocoldata = LannomexProtocolOperate.SendCommandDoorName(lockName.trim());//修改锁名称
            frame = new SendFrame();
            frame.setProtocoldata(protocoldata);
            frame.setIsend(true);
            frame.setReturntype(getMethodName());
            frame.setCommandreturn((byte) 0x12);
            blequeue.offer(frame);

            ExecuteCommandStart();

        }
        catch(Exception ex)
        {
            BleError error= new BleError(ErrorConst.ERROR_TYPE_NOKNOW, ex.hashCode(), "BleInitLockForAdmin:"+ ex.getMessage().toString());
            BroadcastDeviceError(ACTION_DEVICE_ERROR, error);
        }

        return 0;
    }
    /**
     * Adds a user in five steps. First the lock key is read and compared, then the name is added
     * and the reply assigns a user number. Password, validity period and open-door password are
     * then set, each with that number copied into payload byte 0 over the 0x00 given to the
     * builder. The LockUser copy also gets the number, and completion broadcasts it as text.
     */
    public int BleCheckIn_Admin(String lockKey,LockUser user) {
        try{

            if(isUseing) return ErrorConst.ERROR_DEVICE_ISUSED;
            if(!isConnect) return ErrorConst.ERROR_DEVICE_NOCONNECT;
            if (loginType != 1) return ErrorConst.ERROR_DEVICE_UNAUTHORIZED;
            isUseing=true;
            blequeue.clear();
            blequeue.setQueuename(getMethodName());
            bleparmlist.clear();
            curSendframe=null;
            this.curuser=LockUser.Clone(user);
            this.lockKey=lockKey;

            LannomexProtocol protocoldata = LannomexProtocolOperate.SendCommandGetLockKey();
            SendFrame frame = new SendFrame();
            frame.setProtocoldata(protocoldata);
            frame.setIsresult(true);
            frame.setWriteparmname("parmlockkey");
            frame.setCommandreturn((byte) 0x11);
            blequeue.offer(frame);

            protocoldata = LannomexProtocolOperate.SendCommandAddUser(user.getUsername());
            frame=new SendFrame();
            frame.setIsresult(true);
            frame.setWriteparmname("parmuserno");
            frame.setProtocoldata(protocoldata);
            frame.setCommandreturn((byte)0x14);
            blequeue.offer(frame);

            protocoldata = LannomexProtocolOperate.SendCommandAdminPassSetting((byte)0x00, user.getUserpass());
            frame=new SendFrame();
            frame.setIswaitparm(true);
            frame.setReadparmpos(0);
            frame.setReadparmname("parmuserno");
            frame.setProtocoldata(protocoldata);
            frame.setCommandreturn((byte)0x12);
            blequeue.offer(frame);

            protocoldata = LannomexProtocolOperate.SendCommandSetVerifyTime((byte)0x00, user.getLimitedstart(), user.getLimitedend());
            frame=new SendFrame();
            frame.setIswaitparm(true);
            frame.setReadparmpos(0);
            frame.setReadparmname("parmuserno");
            frame.setProtocoldata(protocoldata);
            frame.setCommandreturn((byte)0x12);
            blequeue.offer(frame);

            protocoldata = LannomexProtocolOperate.SendCommandOpenPassSetForUser((byte)0x00, user.getOpenpass());
            frame=new SendFrame();
            frame.setIswaitparm(true);
            frame.setReadparmpos(0);
            frame.setReadparmname("parmuserno");
            frame.setProtocoldata(protocoldata);
            frame.setIsend(true);
            frame.setReturntype(getMethodName());
            blequeue.offer(frame);


            ExecuteCommandStart();

        }
        catch(Exception ex)
        {
            BleError error= new BleError(ErrorConst.ERROR_TYPE_NOKNOW, ex.hashCode(), "BleCheckInForAdmin:"+ ex.getMessage().toString());
            BroadcastDeviceError(ACTION_DEVICE_ERROR, error);
        }

        return 0;
    }

    /**
     * Deletes a user by name: key check, then a name search whose id is stored as
     * parmsearchuserid, then a delete with that id written into payload byte 0. A name the lock
     * does not know stops at the search with ERROR_LOCK_USER_NOTFIND and a disconnect.
     */
    public int BleCheckoutForName_Admin(String lockKey,String username){

        try{

            if(isUseing) return ErrorConst.ERROR_DEVICE_ISUSED;
            if(!isConnect) return ErrorConst.ERROR_DEVICE_NOCONNECT;
            if (loginType != 1) return ErrorConst.ERROR_DEVICE_UNAUTHORIZED;
            isUseing=true;
            blequeue.clear();
            blequeue.setQueuename(getMethodName());
            bleparmlist.clear();
            curSendframe=null;
            this.lockKey=lockKey;
            LannomexProtocol protocoldata = LannomexProtocolOperate.SendCommandGetLockKey();
            SendFrame frame = new SendFrame();
            frame.setProtocoldata(protocoldata);
            frame.setIsresult(true);
            frame.setWriteparmname("parmlockkey");
            frame.setCommandreturn((byte) 0x11);
            blequeue.offer(frame);

            protocoldata = LannomexProtocolOperate.SendCommandSearchName(username.trim());//搜索用户
            frame=new SendFrame();
            frame.setIsresult(true);
            frame.setWriteparmname("parmsearchuserid");
            frame.setProtocoldata(protocoldata);
            frame.setCommandreturn((byte)0x11);
            blequeue.offer(frame);

            protocoldata = LannomexProtocolOperate.SendCommandDelUser((byte)0x00);//删除用户
            frame=new SendFrame();
            frame.setIswaitparm(true);
            frame.setReadparmname("parmsearchuserid");
            frame.setReadparmpos(0);
            frame.setProtocoldata(protocoldata);
            frame.setCommandreturn((byte)0x15);
            frame.setIsend(true);
            frame.setReturntype(getMethodName());
            blequeue.offer(frame);

            ExecuteCommandStart();

        }
        catch(Exception ex)
        {
            BleError error= new BleError(ErrorConst.ERROR_TYPE_NOKNOW, ex.hashCode(), "BleCheckInForAdmin:"+ ex.getMessage().toString());
            BroadcastDeviceError(ACTION_DEVICE_ERROR, error);
        }

        return 0;
    }
    /**
     * Id variant of checkout: with the id known, there is no search and no payload substitution.
     */
    public int BleCheckoutForId_Admin(String lockKey,byte user_id) {
        try{

            if(isUseing) return ErrorConst.ERROR_DEVICE_ISUSED;
            if(!isConnect) return ErrorConst.ERROR_DEVICE_NOCONNECT;
            if (loginType != 1) return ErrorConst.ERROR_DEVICE_UNAUTHORIZED;
            isUseing=true;
            blequeue.clear();
            blequeue.setQueuename(getMethodName());
            bleparmlist.clear();
            curSendframe=null;
            this.lockKey=lockKey;
            LannomexProtocol protocoldata = LannomexProtocolOperate.SendCommandGetLockKey();
            SendFrame frame = new SendFrame();
            frame.setProtocoldata(protocoldata);
            frame.setIsresult(true);
            frame.setWriteparmname("parmlockkey");
            frame.setCommandreturn((byte) 0x11);
            blequeue.offer(frame);

            protocoldata = LannomexProtocolOperate.SendCommandDelUser(user_id);//删除用户
            frame=new SendFrame();
            frame.setProtocoldata(protocoldata);
            frame.setCommandreturn((byte)0x15);
            frame.setIsend(true);
            frame.setReturntype(getMethodName());
            blequeue.offer(frame);

            ExecuteCommandStart();

        }
        catch(Exception ex)
        {
            BleError error= new BleError(ErrorConst.ERROR_TYPE_NOKNOW, ex.hashCode(), "BleCheckInForAdmin:"+ ex.getMessage().toString());
            BroadcastDeviceError(ACTION_DEVICE_ERROR, error);
        }

        return 0;
    }
    /**
     * Changes a user's validity period by name: key check, search, then a date write carrying the
     * found id in byte 0.
     */
    public int BleContinueForName_Admin(String lockKey,String username,Date startdate,Date enddate) {
        try{

            if(isUseing) return ErrorConst.ERROR_DEVICE_ISUSED;
            if(!isConnect) return ErrorConst.ERROR_DEVICE_NOCONNECT;
            if (loginType != 1) return ErrorConst.ERROR_DEVICE_UNAUTHORIZED;
            isUseing=true;
            blequeue.clear();
            blequeue.setQueuename(getMethodName());
            bleparmlist.clear();
            curSendframe=null;
            this.lockKey=lockKey;
            LannomexProtocol protocoldata = LannomexProtocolOperate.SendCommandGetLockKey();
            SendFrame frame = new SendFrame();
            frame.setProtocoldata(protocoldata);
            frame.setIsresult(true);
            frame.setWriteparmname("parmlockkey");
            frame.setCommandreturn((byte) 0x11);
            blequeue.offer(frame);

            protocoldata = LannomexProtocolOperate.SendCommandSearchName(username.trim());//搜索用户
            frame=new SendFrame();
            frame.setIsresult(true);
            frame.setWriteparmname("parmsearchuserid");
            frame.setProtocoldata(protocoldata);
            frame.setCommandreturn((byte)0x11);
            blequeue.offer(frame);

            protocoldata = LannomexProtocolOperate.SendCommandSetVerifyTime((byte)0x00,startdate, enddate);//设置用户有效期
            frame=new SendFrame();
            frame.setIswaitparm(true);
            frame.setReadparmpos(0);
            frame.setReadparmname("parmsearchuserid");
            frame.setProtocoldata(protocoldata);
            frame.setIsend(true);
            frame.setReturntype(getMethodName());
            frame.setCommandreturn((byte)0x12);
            blequeue.offer(frame);

            ExecuteCommandStart();

        }
        catch(Exception ex)
        {
            BleError error= new BleError(ErrorConst.ERROR_TYPE_NOKNOW, ex.hashCode(), "BleCheckInForAdmin:"+ ex.getMessage().toString());
            BroadcastDeviceError(ACTION_DEVICE_ERROR, error);
        }

        return 0;
    }
    /**
     * Id variant of the validity change; the id goes straight into the frame.
     */
    public int BleContinueForId_Admin(String lockKey,byte user_id,Date startdate,Date enddate) {
        try{

            if(isUseing) return ErrorConst.ERROR_DEVICE_ISUSED;
            if(!isConnect) return ErrorConst.ERROR_DEVICE_NOCONNECT;
            if (loginType != 1) return ErrorConst.ERROR_DEVICE_UNAUTHORIZED;
            isUseing=true;
            blequeue.clear();
            blequeue.setQueuename(getMethodName());
            bleparmlist.clear();
            curSendframe=null;
            this.lockKey=lockKey;
            LannomexProtocol protocoldata = LannomexProtocolOperate.SendCommandGetLockKey();
            SendFrame frame = new SendFrame();
            frame.setProtocoldata(protocoldata);
            frame.setIsresult(true);
            frame.setWriteparmname("parmlockkey");
            frame.setCommandreturn((byte) 0x11);
            blequeue.offer(frame);

            protocoldata = LannomexProtocolOperate.SendCommandSetVerifyTime(user_id,startdate, enddate);//设置用户有效期
            frame=new SendFrame();
            frame.setProtocoldata(protocoldata);
            frame.setIsend(true);
            frame.setReturntype(getMethodName());
            frame.setCommandreturn((byte)0x12);

            blequeue.offer(frame);

            ExecuteCommandStart();

        }
        catch(Exception ex)
        {
            BleError error= new BleError(ErrorConst.ERROR_TYPE_NOKNOW, ex.hashCode(), "BleCheckInForAdmin:"+ ex.getMessage().toString());
            BroadcastDeviceError(ACTION_DEVICE_ERROR, error);
        }

        return 0;
    }
    /**
     * Key check, then the delete addressed by 0xfb as the end frame; completion is the bare
     * OPERATE_COMPLETED broadcast.
     */
    public int BleClearAllUser_Admin(String lockKey) {
        try{

            if(isUseing) return ErrorConst.ERROR_DEVICE_ISUSED;
            if(!isConnect) return ErrorConst.ERROR_DEVICE_NOCONNECT;
            if (loginType != 1) return ErrorConst.ERROR_DEVICE_UNAUTHORIZED;
            isUseing=true;
            this.deviceItem = deviceItem;
            blequeue.clear();
            blequeue.clear();
            blequeue.setQueuename(getMethodName());
            this.lockKey=lockKey;

            LannomexProtocol protocoldata = LannomexProtocolOperate.SendCommandGetLockKey();
            SendFrame frame = new SendFrame();
            frame.setProtocoldata(protocoldata);
            frame.setIsresult(true);
            frame.setWriteparmname("parmlockkey");
            frame.setCommandreturn((byte) 0x11);
            blequeue.offer(frame);

            protocoldata = LannomexProtocolOperate.SendCommandDelUser((byte)0xfb);//清除锁用户
            frame=new SendFrame();
            frame.setProtocoldata(protocoldata);
            frame.setCommandreturn((byte)0x15);
            frame.setIsend(true);
            frame.setReturntype(getMethodName());
            blequeue.offer(frame);

            ExecuteCommandStart();
        }
        catch(Exception ex)
        {
            BleError error= new BleError(ErrorConst.ERROR_TYPE_NOKNOW, ex.hashCode(), "BleCheckInForAdmin:"+ ex.getMessage().toString());
            BroadcastDeviceError(ACTION_DEVICE_ERROR, error);
        }

        return 0;
    }

    /**
     * Four reads whose results are all stored: lock time, battery, ROM version and user count.
     * CheckQueue formats them on completion. This call does not check loginType and sends no
     * lock-key read; the lockKey argument is only saved.
     */
    public int BleGetLockInfo_Admin(String lockKey){

        try{

            if(isUseing) return ErrorConst.ERROR_DEVICE_ISUSED;
            if(!isConnect) return ErrorConst.ERROR_DEVICE_NOCONNECT;
            isUseing=true;
            blequeue.clear();
            blequeue.setQueuename(getMethodName());
            bleparmlist.clear();
            curSendframe=null;
            this.deviceItem = deviceItem;
            this.lockKey=lockKey;
            LannomexProtocol protocoldata = LannomexProtocolOperate.SendCommandSearchLockTime();
            SendFrame frame=new SendFrame();
            frame.setIsresult(true);
            frame.setWriteparmname("parmlocktime");
            frame.setProtocoldata(protocoldata);
            frame.setCommandreturn((byte)0x11);
            blequeue.offer(frame);

            protocoldata = LannomexProtocolOperate.SendCommandSearchLockBattery();
            frame=new SendFrame();
            frame.setIsresult(true);
            frame.setWriteparmname("parmlockbattery");
            frame.setProtocoldata(protocoldata);
            frame.setCommandreturn((byte)0x11);
            blequeue.offer(frame);

            protocoldata = LannomexProtocolOperate.SendCommandGetRomVersion();
            frame=new SendFrame();
            frame.setIsresult(true);
            frame.setWriteparmname("parmlockromversion");
            frame.setProtocoldata(protocoldata);
            frame.setCommandreturn((byte)0x11);
            blequeue.offer(frame);

            protocoldata = LannomexProtocolOperate.SendCommandUserCount();
            frame=new SendFrame();
            frame.setIsresult(true);
            frame.setIsend(true);
            // Index 0 is taken as this method's own frame, so the return type is
            // "BleGetLockInfo_Admin", which CheckQueue matches literally.
            frame.setReturntype(new Throwable().getStackTrace()[0].getMethodName());
            frame.setWriteparmname("parmusercount");
            frame.setProtocoldata(protocoldata);
            frame.setCommandreturn((byte) 0x11);
            blequeue.offer(frame);

            ExecuteCommandStart();

        }
        catch(Exception ex)
        {
            BleError error= new BleError(ErrorConst.ERROR_TYPE_NOKNOW, ex.hashCode(), "BleCheckInForAdmin:"+ ex.getMessage().toString());
            BroadcastDeviceError(ACTION_DEVICE_ERROR, error);
        }

        return 0;
    }
    /*设置楼号、楼层、房间号*/
    public int BleSetLockBuileFloor_Admin(Byte buildingKey,Byte floorKey,short roomkey) {
        // A single write of building, floor and room, which is also the end frame, so completion
        // is a bare broadcast named after this method.
        try{

            if(isUseing) return ErrorConst.ERROR_DEVICE_ISUSED;
            if(!isConnect) return ErrorConst.ERROR_DEVICE_NOCONNECT;
            if (loginType != 1) return ErrorConst.ERROR_DEVICE_UNAUTHORIZED;
            isUseing = true;
            blequeue.clear();
            blequeue.setQueuename(getMethodName());
            bleparmlist.clear();
            curSendframe = null;
            this.lockKey=this.lockKey;

            LannomexProtocol protocoldata = LannomexProtocolOperate.SendCommandWriteLockBuildFloor(buildingKey,floorKey, roomkey);//写入楼号、楼层、公寓
            SendFrame frame = new SendFrame();
            frame.setProtocoldata(protocoldata);
            frame.setIsend(true);
            frame.setReturntype(getMethodName());
            frame.setCommandreturn((byte) 0x12);
            blequeue.offer(frame);

            ExecuteCommandStart();

        }
        catch(Exception ex)
        {
            BleError error= new BleError(ErrorConst.ERROR_TYPE_NOKNOW, ex.hashCode(), "BleSetLockBuileFloor_Admin:"+ ex.getMessage().toString());
            BroadcastDeviceError(ACTION_DEVICE_ERROR, error);
        }

        return 0;
    }
    /*获取楼号、楼层、房间号*/
    public int BleGetLockBuileFloor_Admin(String lockKey){

        // Key check, then a build/floor read whose four bytes CheckQueue formats as
        // "building|floor|room". Like BleGetLockInfo_Admin, it does not check loginType.
        try{

            if(isUseing) return ErrorConst.ERROR_DEVICE_ISUSED;
            if(!isConnect) return ErrorConst.ERROR_DEVICE_NOCONNECT;
            isUseing=true;
            blequeue.clear();
            blequeue.setQueuename(getMethodName());
            bleparmlist.clear();
            curSendframe=null;
            this.deviceItem = deviceItem;
            this.lockKey=lockKey;
            LannomexProtocol protocoldata = LannomexProtocolOperate.SendCommandGetLockKey();
            SendFrame frame=new SendFrame();
            frame.setProtocoldata(protocoldata);
            frame.setIsresult(true);
            frame.setWriteparmname("parmlockkey");
            frame.setCommandreturn((byte) 0x11);
            blequeue.offer(frame);

            protocoldata = LannomexProtocolOperate.SendCommandGetLockBuildFloor();//获取楼号、楼层
            frame=new SendFrame();
            frame.setIsresult(true);
            frame.setIsend(true);
            frame.setReturntype(new Throwable().getStackTrace()[0].getMethodName());
            frame.setWriteparmname("parmbuildfloor");
            frame.setProtocoldata(protocoldata);
            frame.setCommandreturn((byte)0x11);
            blequeue.offer(frame);

            ExecuteCommandStart();

        }
        catch(Exception ex)
        {
            BleError error= new BleError(ErrorConst.ERROR_TYPE_NOKNOW, ex.hashCode(), "BleCheckInForAdmin:"+ ex.getMessage().toString());
            BroadcastDeviceError(ACTION_DEVICE_ERROR, error);
        }

        return 0;
    }
    /**
     * Starts the user walk with only the user-count query. The reply handlers append per-user
     * frames as records arrive, so the queue grows while the operation runs. Of the usual guards,
     * only isUseing is checked. allUserList is emptied first, and the final broadcast carries the
     * list itself.
     */
    public int BleGetAllUserForAdmin(String lockKey){
        try{

            if(isUseing) return ErrorConst.ERROR_DEVICE_ISUSED;
            isUseing=true;
            this.deviceItem = deviceItem;
            isUseing=true;
            blequeue.clear();
            bleparmlist.clear();
            allUserList.clear();
            curuser=null;
            this.lockKey=lockKey;
            blequeue.setQueuename(getMethodName());
            LannomexProtocol protocoldata = LannomexProtocolOperate.SendCommandUserCount();
            SendFrame frame=new SendFrame();
            frame.setIsresult(true);
            frame.setWriteparmname("parmusercount");
            frame.setProtocoldata(protocoldata);
            frame.setCommandreturn((byte)0x11);
            blequeue.offer(frame);
            //取出出队列
            ExecuteCommandStart();
        }
        catch(Exception ex)
        {
            BleError error= new BleError(ErrorConst.ERROR_TYPE_NOKNOW, ex.hashCode(), "BleCheckInForAdmin:"+ ex.getMessage().toString());
            BroadcastDeviceError(ACTION_DEVICE_ERROR, error);
        }

        return 0;
    }
    /**
     * A single name search. The found id is broadcast as text, and an unknown name ends with
     * ERROR_LOCK_USER_NOTFIND and a disconnect.
     */
    public int BleSearchUserForAdmin(String lockKey,String username){
        try{

            if(isUseing) return ErrorConst.ERROR_DEVICE_ISUSED;
            isUseing=true;
            this.deviceItem = deviceItem;
            isUseing=true;
            blequeue.clear();
            bleparmlist.clear();
            allUserList.clear();
            curuser=null;
            this.lockKey=lockKey;
            blequeue.setQueuename(getMethodName());

            LannomexProtocol protocoldata = LannomexProtocolOperate.SendCommandSearchName(username);//搜索用户
            SendFrame frame=new SendFrame();
            frame.setIsresult(true);
            frame.setWriteparmname("parmsearchuserid");
            frame.setIsend(true);
            frame.setReturntype(getMethodName());
            frame.setProtocoldata(protocoldata);
            frame.setCommandreturn((byte)0x11);
            blequeue.offer(frame);
            //取出出队列
            ExecuteCommandStart();

        }
        catch(Exception ex)
        {
            BleError error= new BleError(ErrorConst.ERROR_TYPE_NOKNOW, ex.hashCode(), "BleCheckInForAdmin:"+ ex.getMessage().toString());
            BroadcastDeviceError(ACTION_DEVICE_ERROR, error);
        }

        return 0;
    }
    /*********************************endadmin******************************************************/
    public int BleConnectForUser(final BleDeviceItem bleDeviceItem, String apartKey
            ,String lockKey, String userName,String userPass){
        // User-mode connect. temploginType 0 makes the login queue verify the apartment key,
        // compare the lock key, search the user name and log in with the found id. The queue is
        // cleared and named here, before any connection exists. Return values are the same as
        // BleConnectForAdmin.
        this.deviceItem=bleDeviceItem;
        this.apartKey=apartKey;
        this.lockKey=lockKey;
        this.loginUser=userName;
        this.loginPass=userPass;
        this.temploginType=0;
        blequeue.clear();
        blequeue.setQueuename(getMethodName());
        if (bleDeviceItem == null) {
            return -2;
        }
        if(!SecurityEncode.VerifyMac(bleDeviceItem.getDeviceAddr())){
            return -2;
        }
        try{

            connect(deviceItem.getDeviceAddr());

        }
        catch(Exception ex)
        {
            BleError error= new BleError(ErrorConst.ERROR_TYPE_NOKNOW, ex.hashCode(), "BleConnecct:"+ ex.getMessage().toString());
            BroadcastDeviceError(ACTION_DEVICE_ERROR, error);
        }
        return 0;
    }
    /**
     * Four-frame login: apartment check, lock-key read and compare, name search, and a login whose
     * payload byte 0 receives the found user id. The key compared is the one given to
     * BleConnectForUser.
     */
    private void BleLoginLockForUser(String apartKey,String lockKey, String userName,String userPass){
        isUseing=true;
        blequeue.clear();
        blequeue.setQueuename(getMethodName());
        bleparmlist.clear();
        curSendframe=null;
        this.lockKey=lockKey;
        byte[] apartkey=apartKey.trim().getBytes();
        LannomexProtocol protocoldata = LannomexProtocolOperate.SendCommandVerifyApart(apartkey);//添加校验APART
        SendFrame frame=new SendFrame();
        frame.setProtocoldata(protocoldata);
        frame.setCommandreturn((byte)0x19);
        blequeue.offer(frame);

        protocoldata = LannomexProtocolOperate.SendCommandGetLockKey();
        frame=new SendFrame();
        frame.setProtocoldata(protocoldata);
        frame.setIsresult(true);
        frame.setWriteparmname("parmlockkey");
        frame.setCommandreturn((byte)0x11);
        blequeue.offer(frame);

        protocoldata = LannomexProtocolOperate.SendCommandSearchName(userName.trim());
        frame=new SendFrame();
        frame.setIsresult(true);
        frame.setWriteparmname("parmsearchuserid");
        frame.setProtocoldata(protocoldata);
        frame.setCommandreturn((byte)0x11);
        blequeue.offer(frame);

        protocoldata = LannomexProtocolOperate.SendCommandLogin((byte)0x00, userPass.trim());
        frame=new SendFrame();
        frame.setIswaitparm(true);
        frame.setReadparmpos(0);
        frame.setReadparmname("parmsearchuserid");
        frame.setProtocoldata(protocoldata);
        frame.setIsend(true);
        frame.setReturntype(new Throwable().getStackTrace()[0].getMethodName());
        frame.setCommandreturn((byte)0x19);
        blequeue.offer(frame);


        ExecuteCommandStart();
    }
    /**
     * Writes the time frame directly, without the queue, the busy flag or a reply timer. With
     * isReceive false after the last accepted reply, any reply this frame produces is dropped by
     * ProcessReceiveData.
     */
    public int BleSetLockTime(Date setTime){
        try{

            if(isUseing) return ErrorConst.ERROR_DEVICE_ISUSED;
            if(!isConnect) return ErrorConst.ERROR_DEVICE_NOCONNECT;
            blequeue.clear();
            blequeue.setQueuename(getMethodName());
            bleparmlist.clear();
            curSendframe=null;
            byte[] sendFrame=LannomexProtocolOperate.SendCommandTime(setTime);
            writeRXCharacteristic(sendFrame);

        }
        catch(Exception ex)
        {
            BleError error= new BleError(ErrorConst.ERROR_TYPE_NOKNOW, ex.hashCode(), "BleSetLockTime:"+ ex.getMessage().toString());
            BroadcastDeviceError(ACTION_DEVICE_ERROR, error);
        }

        return 0;
    }
    /**
     * A single open-door frame that ends the operation; completion is the bare OPERATE_COMPLETED
     * with callname "BleOpenDoor".
     */
    public int BleOpenDoor(){
        try{

            if(isUseing) return ErrorConst.ERROR_DEVICE_ISUSED;
            if(!isConnect) return ErrorConst.ERROR_DEVICE_NOCONNECT;
            isUseing=true;
            blequeue.clear();
            blequeue.setQueuename(getMethodName());
            bleparmlist.clear();
            curSendframe=null;
            LannomexProtocol protocoldata  = LannomexProtocolOperate.SendCommandOpenDoor();
            SendFrame frame=new SendFrame();
            frame.setProtocoldata(protocoldata);
            frame.setReturntype(new Throwable().getStackTrace()[0].getMethodName());
            frame.setIsend(true);
            frame.setCommandreturn((byte)0x16);
            blequeue.offer(frame);
            //取出出队列
            ExecuteCommandStart();

        }
        catch(Exception ex)
        {
            BleError error= new BleError(ErrorConst.ERROR_TYPE_NOKNOW, ex.hashCode(), "BleOpenDoor:"+ ex.getMessage().toString());
            BroadcastDeviceError(ACTION_DEVICE_ERROR, error);
        }

        return 0;
    }
    /**
     * Admin-only overload that opens for a named user. Both overloads yield the same method name,
     * so receivers cannot tell them apart by callname.
     */
    public int BleOpenDoor(String username){
        try{

            if(isUseing) return ErrorConst.ERROR_DEVICE_ISUSED;
            if(!isConnect) return ErrorConst.ERROR_DEVICE_NOCONNECT;
            if (loginType != 1) return ErrorConst.ERROR_DEVICE_UNAUTHORIZED;
            isUseing=true;
            blequeue.clear();
            blequeue.setQueuename(getMethodName());
            bleparmlist.clear();
            curSendframe=null;
            LannomexProtocol protocoldata  = LannomexProtocolOperate.SendCommandOpenDoorForUser(username);
            SendFrame frame=new SendFrame();
            frame.setProtocoldata(protocoldata);

            frame.setReturntype(new Throwable().getStackTrace()[0].getMethodName());
            frame.setIsend(true);
            frame.setCommandreturn((byte)0x16);
            blequeue.offer(frame);
            //取出出队列
            ExecuteCommandStart();

        }
        catch(Exception ex)
        {
            BleError error= new BleError(ErrorConst.ERROR_TYPE_NOKNOW, ex.hashCode(), "BleOpenDoor:"+ ex.getMessage().toString());
            BroadcastDeviceError(ACTION_DEVICE_ERROR, error);
        }

        return 0;
    }
    /**
     * Queues a lock-key check, then one log query per id from startindex to startindex+count-1,
     * the last one marked as the end. logList is replaced with a new list, so entries from an
     * earlier call are not included.
     */
    public int BleGetLockLog(String lockKey,int startindex,int count){
        try{

            if(isUseing) return ErrorConst.ERROR_DEVICE_ISUSED;
            if(!isConnect) return ErrorConst.ERROR_DEVICE_NOCONNECT;
            isUseing=true;
            blequeue.clear();
            blequeue.setQueuename(getMethodName());
            bleparmlist.clear();
            curSendframe=null;
            this.lockKey=lockKey;
            logList=new ArrayList<LogData>();

            LannomexProtocol protocoldata = LannomexProtocolOperate.SendCommandGetLockKey();
            SendFrame frame=new SendFrame();
            frame.setProtocoldata(protocoldata);
            frame.setIsresult(true);
            frame.setWriteparmname("parmlockkey");
            frame.setCommandreturn((byte)0x11);
            blequeue.offer(frame);

            //根据Log id 获取锁内开锁记录
            int i=0;
            // Example: startindex 5 and count 3 queue ids 5 and 6 here and 7 as the end frame.
            // With count 1 the loop is empty and only startindex is read; with count 0 the end
            // frame reads startindex-1.
            for(i=startindex;i<startindex+count-1;i++){
                protocoldata  = LannomexProtocolOperate.SendCommandOpenLogSearch(i);
                frame=new SendFrame();
                frame.setProtocoldata(protocoldata);
                frame.setCommandreturn((byte)0x11);
                blequeue.offer(frame);
            }
            protocoldata  = LannomexProtocolOperate.SendCommandOpenLogSearch(startindex+count-1);
            frame=new SendFrame();
            frame.setProtocoldata(protocoldata);
            frame.setCommandreturn((byte)0x11);
            frame.setIsend(true);
            frame.setReturntype(new Throwable().getStackTrace()[0].getMethodName());
            blequeue.offer(frame);
            ExecuteCommandStart();

        }
        catch(Exception ex)
        {
            BleError error= new BleError(ErrorConst.ERROR_TYPE_NOKNOW, ex.hashCode(), "BleGetLockLog:"+ ex.getMessage().toString());
            BroadcastDeviceError(ACTION_DEVICE_ERROR, error);
        }

        return 0;
    }
    /**
     * Starts card enrolment for loginUserId by a direct write, without the queue or the busy flag.
     * Progress comes back as prompts under data type 0x50, and success as a completion named
     * "BleAddCard".
     */
    public int BleAddCard(){
        try{

            if(isUseing) return ErrorConst.ERROR_DEVICE_ISUSED;
            if(!isConnect) return ErrorConst.ERROR_DEVICE_NOCONNECT;
            blequeue.clear();
            blequeue.setQueuename(getMethodName());
            bleparmlist.clear();
            curSendframe=null;
            byte[] sendFrame=LannomexProtocolOperate.SendCommandOpenCardAdd(loginUserId);
            writeRXCharacteristic(sendFrame);
        }
        catch(Exception ex)
        {
            BleError error= new BleError(ErrorConst.ERROR_TYPE_NOKNOW, ex.hashCode(), "BleAddCard:"+ ex.getMessage().toString());
            BroadcastDeviceError(ACTION_DEVICE_ERROR, error);
        }

        return 0;
    }
    /**
     * Same enrolment for an explicit user id; the callname is also "BleAddCard".
     */
    public int BleAddCard(byte userid){
        try{

            if(isUseing) return ErrorConst.ERROR_DEVICE_ISUSED;
            if(!isConnect) return ErrorConst.ERROR_DEVICE_NOCONNECT;
            blequeue.clear();
            blequeue.setQueuename(getMethodName());
            bleparmlist.clear();
            curSendframe=null;
            byte[] sendFrame=LannomexProtocolOperate.SendCommandOpenCardAdd(userid);
            writeRXCharacteristic(sendFrame);
        }
        catch(Exception ex)
        {
            BleError error= new BleError(ErrorConst.ERROR_TYPE_NOKNOW, ex.hashCode(), "BleAddCard:"+ ex.getMessage().toString());
            BroadcastDeviceError(ACTION_DEVICE_ERROR, error);
        }

        return 0;
    }
    /**
     * Clears cards of loginUserId through the queue. The reply under data type 0x20 must report 1;
     * otherwise ERROR_LOCK_CLEARCARD_FAIL is broadcast and the link dropped.
     */
    public int BleClearCard(){
        try{

            if(isUseing) return ErrorConst.ERROR_DEVICE_ISUSED;
            if(!isConnect) return ErrorConst.ERROR_DEVICE_NOCONNECT;
            isUseing=true;
            blequeue.clear();
            blequeue.setQueuename(getMethodName());
            bleparmlist.clear();
            curSendframe=null;
            LannomexProtocol protocoldata = LannomexProtocolOperate.SendCommandOpenCardDel(loginUserId);
            SendFrame frame=new SendFrame();
            frame.setProtocoldata(protocoldata);
            frame.setReturntype(new Throwable().getStackTrace()[0].getMethodName());
            frame.setIsend(true);
            frame.setCommandreturn((byte)0x15);
            blequeue.offer(frame);
            //取出出队列
            ExecuteCommandStart();
        }
        catch(Exception ex)
        {
            BleError error= new BleError(ErrorConst.ERROR_TYPE_NOKNOW, ex.hashCode(), "BleClearCard:"+ ex.getMessage().toString());
            BroadcastDeviceError(ACTION_DEVICE_ERROR, error);
        }

        return 0;
    }

    /**
     * Explicit-id variant of clearing cards, with the same reply handling.
     */
    public int BleClearCard(byte userid){
        try{

            if(isUseing) return ErrorConst.ERROR_DEVICE_ISUSED;
            if(!isConnect) return ErrorConst.ERROR_DEVICE_NOCONNECT;
            isUseing=true;
            blequeue.clear();
            blequeue.setQueuename(getMethodName());
            bleparmlist.clear();
            curSendframe=null;
            LannomexProtocol protocoldata = LannomexProtocolOperate.SendCommandOpenCardDel(userid);
            SendFrame frame=new SendFrame();
            frame.setProtocoldata(protocoldata);
            frame.setIsend(true);
            frame.setReturntype(new Throwable().getStackTrace()[0].getMethodName());
            frame.setCommandreturn((byte)0x15);
            blequeue.offer(frame);
            //队头出队列
            ExecuteCommandStart();
        }
        catch(Exception ex)
        {
            BleError error= new BleError(ErrorConst.ERROR_TYPE_NOKNOW, ex.hashCode(), "BleClearCard:"+ ex.getMessage().toString());
            BroadcastDeviceError(ACTION_DEVICE_ERROR, error);
        }

        return 0;
    }

    /**
     * 设置用户新密码
     */
    public int BleSetPassForUser(String newPass){
        // Sets the login password of loginUserId: 0xfa after an admin or access-control login, or
        // the searched id after a user login.
        try{

            if(isUseing) return ErrorConst.ERROR_DEVICE_ISUSED;
            if(!isConnect) return ErrorConst.ERROR_DEVICE_NOCONNECT;
            isUseing=true;
            blequeue.clear();
            blequeue.setQueuename(getMethodName());
            bleparmlist.clear();
            curSendframe=null;
            LannomexProtocol protocoldata = LannomexProtocolOperate.SendCommandAdminPassSetting(loginUserId, newPass);
            SendFrame frame=new SendFrame();
            frame.setProtocoldata(protocoldata);
            frame.setIsend(true);
            frame.setReturntype(new Throwable().getStackTrace()[0].getMethodName());
            frame.setCommandreturn((byte)0x12);
            blequeue.offer(frame);
            //取出出队列
            ExecuteCommandStart();

        }
        catch(Exception ex)
        {
            BleError error= new BleError(ErrorConst.ERROR_TYPE_NOKNOW, ex.hashCode(), "BleSetPassForUser:"+ ex.getMessage().toString());
            BroadcastDeviceError(ACTION_DEVICE_ERROR, error);
        }

        return 0;
    }


    /**
     * Sets the open-door password of loginUserId. Byte 0 of the reply decides success, as for the
     * other password writes.
     */
    public int BleSetOpenDoorPass(String newPass){
        try{

            if(isUseing) return ErrorConst.ERROR_DEVICE_ISUSED;
            if(!isConnect) return ErrorConst.ERROR_DEVICE_NOCONNECT;
            isUseing=true;
            blequeue.clear();
            blequeue.setQueuename(getMethodName());
            bleparmlist.clear();
            curSendframe=null;
            LannomexProtocol protocoldata = LannomexProtocolOperate.SendCommandOpenPassSetForUser(loginUserId,newPass);
            SendFrame frame=new SendFrame();
            frame.setProtocoldata(protocoldata);
            frame.setIsend(true);
            frame.setReturntype(new Throwable().getStackTrace()[0].getMethodName());
            frame.setCommandreturn((byte)0x12);
            blequeue.offer(frame);

            //取出出队列
            ExecuteCommandStart();
        }
        catch(Exception ex)
        {
            BleError error= new BleError(ErrorConst.ERROR_TYPE_NOKNOW, ex.hashCode(), "BleSetOpenDoorPass:"+ ex.getMessage().toString());
            BroadcastDeviceError(ACTION_DEVICE_ERROR, error);
        }

        return 0;
    }

//********************************end *****************************//

    private LockUser curuser=null;
    private Date loginTime=null;

    /**
     * Set true once TX notifications are enabled and false again on disconnect; API calls return
     * 1004 while it is false.
     */
    private boolean isConnect=false;
    /**
     * Busy flag for one queued operation, the login queue included. It is cleared when the last
     * frame completes, on an error reply from the lock, on a failed send, or on disconnect.
     */
    private boolean isUseing=false;
    private boolean isLogin=false;

    /**
     * Id the lock knows the logged-in party by. It is set when the login queue completes and used
     * by the card and password calls that take no id.
     */
    private byte loginUserId = 0;
    /**
     * Credentials kept for the login that onDescriptorWrite starts after connect has returned.
     * lockKey is also overwritten by each operation that compares the lock key.
     */
    private String loginUser="";
    private String loginPass="";
    private String apartKey="";
    private String adminPass="";
    private String lockKey="";

    /**
     * Result of the user walk. Records are appended by the validity-time reply, and
     * BleGetAllUserForAdmin and BleSearchUserForAdmin empty it when they start.
     */
    private ArrayList<LockUser> allUserList=new ArrayList<LockUser>();
    /**
     * User record being assembled between its info reply (data type 0x12) and its validity-time
     * reply (data type 0x40).
     */
    private LockUser curLockuser=null;
    /**
     * Replaced by a new list at each BleGetLockLog and filled by log replies under data type 0x30.
     */
    private ArrayList<LogData> logList=null;


    /**
     * Index 1 is taken as the frame of the method that called this helper. The name becomes a
     * queue name or return type that CheckQueue compares with literal method names, so renaming
     * those methods changes which completion branch runs.
     */
    private String getMethodName()
    {
        StackTraceElement e = new Throwable().getStackTrace()[1];
        String methodName=e.getMethodName();
        return methodName;
    }

}
