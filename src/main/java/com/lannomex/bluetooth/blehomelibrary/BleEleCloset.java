/*
 * Drives one BLE lock device over a GATT link: it connects, turns on notifications, runs a
 * verification command, then carries out requests such as setting keys, reading logs, reading
 * state and sending a ROM image. Most requests clear the shared frame queue and parameter map,
 * queue SendFrame commands and send the first. Each decrypted reply from onCharacteristicChanged
 * is checked in ProcessReceiveData, which calls CheckQueue to send the next frame or, after the
 * frame marked as the end, broadcast the result. The isUseing flag keeps one request running at a
 * time, and results, errors and connection changes go out as local broadcasts.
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
import com.lannomex.bluetooth.blehomelibrary.BaseData.RomProtocolOperate;
import com.lannomex.bluetooth.blehomelibrary.BaseData.RomUpdateProtocol;
import com.lannomex.bluetooth.blehomelibrary.BaseData.SecurityEncode;
import com.lannomex.bluetooth.blehomelibrary.BaseData.SendFrame;
import com.lannomex.bluetooth.blehomelibrary.BleScanNew.LannomexBleDeviceItem;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class BleEleCloset {
    private static final String TAG = "lannomex " + BleDevice.class.getSimpleName();

    /**
     * Used both as the pause after every write and as the retry window passed to
     * GlobalBle.writeCharacteristic, so changing it alters ROM transfer speed: one section of
     * eight blocks plus its check frame takes at least nine times this value, 450 ms at 50.
     */
    private final static int DELAY = 50; //蓝牙发送数据间隔时间
    /**
     * These five counters describe the ROM transfer in sections of 128 bytes, each eight 16-byte
     * blocks; they are set when the device accepts the image size and advanced in
     * RecevoDataRomUpdate. For a 300-byte image blockcount is 2 and remainder 44, so sections
     * start at 0, 128 and 256, and the last one is padded with zeros.
     */
    private  int fileposition;      //File发送的当前的position
    private  int filesize;          //File的长度
    private  int blockcount;        //当前升级的block数量
    private  int remainder;         //分块后最后剩余的mod
    private  int curblock;          //当前block的索引

    /**
     * Object handed out by getInstance; the public constructor can still build further independent
     * instances, each with its own queue and GATT link.
     */
    private static BleEleCloset instance;

    private BluetoothManager mBluetoothManager = null;
    private BluetoothAdapter mBluetoothAdapter;
    private String mBluetoothDeviceAddress;//保存当前连接的设备地址
    private BluetoothGatt mBluetoothGatt;
    private int mConnectionState = STATE_DISCONNECTED;

    private static final int STATE_DISCONNECTED = 0;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_CONNECTED = 2;

    /**
     * True while a reply to the last SendData is awaited. ProcessReceiveData drops replies that
     * arrive while it is false, except broadcast commands and prompts, and clears it on each
     * accepted reply; the 25 s send timer disconnects only if it is still true.
     */
    private  boolean isReceive = false;
    /**
     * Frames of the running request in send order; CheckQueue polls it after each good reply. Log
     * reads append to it while they run, and disconnect, a GATT disconnect or a new request clears
     * it.
     */
    private MyQueue blequeue=new MyQueue();                  //蓝牙发送命令队列
    /**
     * Results of frames marked isresult, keyed by their write parameter name such as parmlocktime,
     * kept until the next request clears them; CheckQueue also copies a stored value into a later
     * frame that waits for it.
     */
    private  HashMap<String,byte[]> bleparmlist=new HashMap<String,byte[]>(); //蓝牙指令中的参数
    /**
     * Frame whose reply is awaited; reply handlers store read values in it and set its end mark,
     * and CheckQueue uses its return type to choose the final broadcast.
     */
    private  SendFrame curSendframe=null;
    private  byte  responsesCommandKey=0;
    private  byte  responseeDataType=0;
    /**
     * Counts reconnects after a failed notification setup in onDescriptorWrite; reset by
     * BleConnectDevice and by a successful setup, and no more retries run once it reaches 3.
     */
    private  int   connectcount=0;    //连接重试次数
    private  byte  loginType=0;
    private  byte  temploginType=0;
    /**
     * Records gathered by a key log or lock log read, joined with | into the completion broadcast;
     * cleared at the start of each log read.
     */
    private  ArrayList<DataEleLog> eleloglist =new  ArrayList<DataEleLog>(); //业务日志记录
    /**
     * ROM image set by EleStartUpdateRom; its length is announced to the device, and its bytes are
     * sliced into 16-byte blocks and summed for the section and file checks.
     */
    public  byte[] sendfilebyte=null;  //配置给sendfile
    /**
     * Set once the padded last section has been written, so the next good section check leads to
     * the whole-file check instead of another section.
     */
    private  boolean sendfinish=false;
    private LannomexBleDeviceItem  deviceItem;
    /**
     * 14-byte code checked in BleConnectDevice and sent by VerifySystem each time notification
     * setup succeeds, including after an automatic reconnect.
     */
    private byte[] verifycode;
    /**
     * True from a new connect until notification setup succeeds; the 10 s connect timer acts only
     * while it is still true.
     */
    private boolean isConnecting;
    /**
     * A Handler built with no Looper argument binds to the looper of the thread that creates this
     * object, so the connect and send timeouts run on that thread.
     */
    private Handler handlerConnect=new Handler();

    private LockUser curuser;
    private int deviceState;
    private ArrayList<LogData> logList;
    private Date loginTime;

    private String getMethodName()
    {
        // Index 0 of the stack trace is this method and index 1 its caller, so the result is the
        // name of the method that called getMethodName, for example EleStartUpdateRom; that name
        // is what the ROM completion broadcast returns.
        StackTraceElement e=new Throwable().getStackTrace()[1];
        return e.getMethodName();
    }

    private BleEleCloset() {
    }

    /**
     * Stores the context and looks up the Bluetooth adapter; the result of initialize is ignored,
     * so a missing adapter shows up later when connect returns false.
     */
    public BleEleCloset(Context context) {
        this.context = context;
        initialize();
    }

    /**
     * Becomes true when notification setup succeeds, before verification has finished; cleared by
     * disconnect and by a GATT disconnect.
     */
    public boolean isConnect() {
        return isConnect;
    }

    /**
     * 初始化 --》bluetoothManager--》bluetoothAdapter
     *
     * @return true 表示初始化成功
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

        // If either the manager or the adapter is missing, mBluetoothAdapter stays null and
        // connect refuses every address.
        mBluetoothAdapter = mBluetoothManager.getAdapter();

        if (mBluetoothAdapter == null) {
            Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }
        return true;
    }

    /**
     * 连接指定地址的蓝牙设备
     *
     * @param address 地址
     * @return true 表示已发起连接， 服务发现成功后回调onServicesDiscovered()
     */

    private boolean connect(final String address) {
        if (mBluetoothAdapter == null || address == null) {
            Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }

        // Previously connected device.  Try to reconnect.
        //如果是当前（之前）连接过的设备，执行重连
        if (mBluetoothDeviceAddress != null && address.equals(mBluetoothDeviceAddress)
                && mBluetoothGatt != null) {
            Log.d(TAG, "Trying to use an existing mBluetoothGatt for connection.");
            // Reuse works only while the address is still stored: disconnect and a GATT disconnect
            // reset it to an empty string, so a later call for the same device goes on to
            // connectGatt. No connect timer is started on this path.
            if (mBluetoothGatt.connect()) {
                mConnectionState = STATE_CONNECTING;
                return true;
            } else {
                return false;
            }
        }

        // 新连接的设备
        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            Log.w(TAG, "Device not found.  Unable to connect.");
            return false;
        }

        // ble异步：连接远程GATT设备，使用autoConnect = false 直接连接设备， 连接状态的结果在BluetoothGattCallback中的onConnectionStateChange()回调
        Thread newThread = new Thread(new Runnable(){
            @Override
            public void run(){
             mBluetoothGatt = device.connectGatt(context,false, mGattCallback);
            }
        });
        // mBluetoothGatt is assigned on that thread, so it may still hold an older object or null
        // when this method returns; the address and state below are set at once.
        newThread.start();

        // Any earlier connect timer is dropped before a new 10 s one starts, so only the latest
        // attempt can time out; a successful descriptor write clears isConnecting, which makes the
        // timer do nothing.
        handlerConnect.removeCallbacks(runnableConnect);
        isConnecting = true;
        handlerConnect.postDelayed(runnableConnect, 10*1000);

        Log.d(TAG, "Trying to create a new connection.");
        mBluetoothDeviceAddress = address;
        mConnectionState = STATE_CONNECTING;
        return true;
    }

    /**
     * 断开蓝牙连接
     */

    private void disconnect() {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        // This only requests the disconnect; closing the GATT object and the disconnected
        // broadcast happen later in onConnectionStateChange. The flags, address and queue are
        // reset here at once, so new requests see no connection and return ERROR_DEVICE_NOCONNECT.
        mBluetoothGatt.disconnect();
        isConnect=false;
        mBluetoothDeviceAddress="";
        isUseing=false;
        blequeue.clear();
    }

    private Handler handlerSend= new Handler();
    /**
     * Posted 25 s after each SendData. An accepted reply clears isReceive first, so the timer
     * disconnects only when the last frame sent got no reply; the disconnect also drops the queue
     * and the busy flag.
     */
    private Runnable runnableSend = new Runnable() {
        @Override
        public void run() {
           if(isReceive)
            {
                Log.w(TAG,"send data timeout ");
                disconnect();
            }
        }
    };

    /**
     * GATT客户端回调
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

        /**
         * 1.在调用BluetoothGatt.connect()时如果BLE设备已经连接成功，
         * 或者连接失败回调这个方法，
         * status检测是否连接成功，newState如果是BluetoothProfile.STATE_CONNECTED就表示已经连接成功，
         * 如果newState是BluetoothProfile.STATE_DISCONNECTED就表示连接断开。
         * 2.断开连接或连接失败的回调这个方法的话status是非零。
         * @param gatt
         * @param status
         * @param newState
         */
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            //连接成功
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // Setup continues in steps: service discovery, then enableTXNotification from
                // onServicesDiscovered, then onDescriptorWrite, which marks the link usable and
                // sends VerifySystem.
                mConnectionState = STATE_CONNECTED;
                Log.i(TAG, "Connected to GATT server.");
                //连接成功后，根据BLE协议获取远程BLE设备所支持的Service、Characteristic和Descriptor，
                Log.i(TAG, "Attempting to start service discovery:" +
                        mBluetoothGatt.discoverServices());
            //连接断开
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                //当前断开连接,变量赋空
                mConnectionState = STATE_DISCONNECTED;
                // A drop from either side clears the same state as disconnect and closes the GATT
                // object, so the next connect goes through connectGatt again; a request still
                // waiting for a reply ends without a completion broadcast.
                isConnect = false;
                mBluetoothDeviceAddress = "";
                isUseing = false;
                blequeue.clear();
                mBluetoothGatt.close();
                BroadcastDevice("com.lannomex.ACTION_DEVICE_DISCONNECTED");
                Log.i(TAG, "Disconnected from GATT server.");
            }
        }

        /**
         * result of a service discovery操作result
         *
         * @param gatt   The GATT database object
         * @param status
         */
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // When discovery fails nothing more happens here; if connect started a timer, it then
            // reports a timeout because isConnecting is still true.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // 连接好之后，打开通知。
                enableTXNotification();
            }
        }

        /**
         * characteristic操作result
         *
         * @param gatt           The GATT database object
         * @param characteristic
         * @param status         操作result
         */
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic,
                                         int status) {
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                                          int status) {
        }

        //调用BluetoothGatt#executeReliableWrite又回调
        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
        }

        /**
         * 打开通知以后，如果charact的值有变化以后回调这个方法。
         *
         * @param characteristic
         */
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            final BluetoothGattCharacteristic characteristic) {
            Log.w(TAG,"lannomex onCharacteristicChanged call:"+ SecurityEncode.byteToString(characteristic.getValue()));
            final byte[] txValue = characteristic.getValue();
            Thread thread = new Thread(new Runnable() {
                public void run() {
                    // A header of -86 (0xAA) is an ordinary command reply and -103 (0x99) a ROM
                    // update reply; other headers are ignored. Each notification is
                    // handled on a new thread, so the GATT callback returns at once, and two
                    // notifications arriving close together run without any ordering between them.
                    switch (txValue[0]) {
                        case -86: //普通指令应答
                            ProcessReceiveData(txValue);
                            break;
                        case -103: //ROM升级应答
                            RecevoDataRomUpdate(txValue);
                            break;
                        default:
                            break;
                    }
                }
            });
            thread.start();
         }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {

        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Success of the notification descriptor write is where the link counts as connected:
            // the retry count and connect timer are cleared, the connected broadcast goes out, and
            // VerifySystem sends the stored code with the tag given to BleConnectDevice.
            if(status==BluetoothGatt.GATT_SUCCESS) {
                connectcount=0;
                isConnecting = false;
                isConnect=true;
                BroadcastDevice("com.lannomex.ACTION_DEVICE_CONNECTED");
                VerifySystem(verifycode,curTag);
            }
            else
            {
                //重新连接。
                if(connectcount<3){
                    Log.v(TAG,"descriptor error:"+connectcount+"--"+deviceItem.mac);
                    connectcount++;
                    disconnect();
                    SystemClock.sleep(400);
                    connect(deviceItem.mac);
                }
            }
        }

    };

    /**
     * Both steps are needed: setCharacteristicNotification enables delivery on the phone, and
     * writing the CCCD descriptor asks the device to send. A missing GATT object, service or
     * characteristic is reported as a device error broadcast and the setup goes no further.
     */
    private void enableTXNotification() {
        if (mBluetoothGatt == null) {
            BleError error = new BleError(ErrorConst.ERROR_TYPE_DEIVCE, ErrorConst.ERROR_DEVICE_GATT_NULL, "enableTXNotification:mBluetoothGatt null");
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
            return;
        }
        BluetoothGattService RxService = mBluetoothGatt.getService(GlobalBle.RX_SERVICE_UUID);
        if (RxService == null) {
            BleError error = new BleError(ErrorConst.ERROR_TYPE_DEIVCE, ErrorConst.ERROR_DEVICE_RXSERVICE_NULL,"enableTXNotification:Rx service not found");
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
            return;
        }
        BluetoothGattCharacteristic TxChar = RxService.getCharacteristic(GlobalBle.TX_CHAR_UUID);
        if (TxChar == null) {
            BleError error = new BleError(1000, 1001,"enableTXNotification:Rx charateristic not found!");
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
            return;
        }
        //mBluetoothGatt.writeDescriptor(...)会回调BluetoothGattCallback 中的onDescriptorWrite()
        mBluetoothGatt.setCharacteristicNotification(TxChar, true);
        BluetoothGattDescriptor descriptor = TxChar.getDescriptor(GlobalBle.CCCD);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        mBluetoothGatt.writeDescriptor(descriptor);
    }

    /**
     * All broadcasts go through LocalBroadcastManager, so only receivers registered in this app
     * process get them.
     */
    private void BroadcastDevice(final String action) {
        final Intent intent = new Intent(action);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Every error broadcast clears isUseing, so after any reported error a new request is accepted
     * even if the link stays up; the BleError travels as an extra whose key is the action name.
     */
    private void BroadcastDeviceError(final String action, BleError bleerror) {
        final Intent intent = new Intent(action);
        isUseing=false;
        intent.putExtra("com.lannomex.ACTION_DEVICE_ERROR", bleerror);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Prompts are put under the same extra key as errors, so a receiver reads the BlePrompt from
     * com.lannomex.ACTION_DEVICE_ERROR; unlike errors this leaves isUseing unchanged.
     */
    private void BroadcaseDevciePrompt(final String action, BlePrompt blePrompt){
        final Intent intent = new Intent(action);
        intent.putExtra("com.lannomex.ACTION_DEVICE_ERROR", blePrompt);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private void BroadcastCompletedString(final String action, String broadtype, String parmvalue) {
        final Intent intent = new Intent(action);
        intent.putExtra(broadtype, parmvalue);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
    /**
     * Used by the log reads: the first pair carries the return type, the second the joined records
     * under the request's name, and the third the device MAC.
     */
    private void BroadcastCompletedString2(final String action, String broadtype, String parmvalue,String broadtype2, String parmvalue2,String broadtype3, String parmvalue3) {
        final Intent intent = new Intent(action);
        intent.putExtra(broadtype, parmvalue);
        intent.putExtra(broadtype2, parmvalue2);
        intent.putExtra(broadtype3, parmvalue3);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Used by EleGetKeyState: the return type under the first key and the battery, time and
     * version text under the second.
     */
    private void BroadcastCompletedString1(final String action, String broadtype, String callname,String parmname, String paravalue) {
        final Intent intent = new Intent(action);
        intent.putExtra(broadtype, callname);
        intent.putExtra(parmname, paravalue);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    //把数据写入RX特征值，写完后等待发送间隔
    private void writeRXCharacteristic(byte[] value) {
        // The service and characteristic are looked up again for every write; if either is missing
        // a device error is broadcast, which also clears isUseing, and nothing is sent.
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

        // A write the platform refuses while the previous one is still outstanding is tried
        // again, for up to DELAY ms.
        GlobalBle.writeCharacteristic(mBluetoothGatt, RxChar, DELAY);
        try {
            // This 50 ms pause spaces consecutive writes. Android's GATT client handles one
            // operation at a time, and SendSection issues eight writes back to back.
            Thread.sleep(DELAY);
        }
        catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike a bare writeRXCharacteristic call, this arms the reply check: isReceive is set before
     * writing, so a reply that comes back during the write's pause is accepted, and the previous
     * 25 s timer is replaced by a new one.
     */
    private void SendData(byte[] sendData, byte commandkey, byte datatype) {
        try {
            isReceive =true;
            handlerSend.removeCallbacks(runnableSend);
            writeRXCharacteristic(sendData);
            responsesCommandKey=commandkey;
            responseeDataType=datatype;
            handlerSend.postDelayed(runnableSend, 25*1000);
        }
        catch (Exception ex)
        {

        }
    }

    /**
     * Starts a request by making the head of the queue the current frame and sending it; later
     * frames are sent only by CheckQueue after a good reply. Callers queue at least one frame
     * first.
     */
    private void ExecuteCommandStart()
    {
         SendFrame frame=blequeue.poll();
         curSendframe=frame;
          SendData(frame.getProtocoldata().ToTargetDevice(), frame.getCommandreturn(), frame.getProtocoldata().getFramePackageDataMark());
    }

    //更新队列数据，发送下一个指令,CURFRAME,指令切换方法
    private void CheckQueue() {
        // Called after each successful reply. The current frame's result is saved if it is marked
        // isresult; then the next queued frame is sent, after patching in a saved value it waits
        // for. Only when the queue is empty and the current frame has the end mark is the request
        // finished by the branch matching its return type; otherwise nothing is sent and isUseing
        // stays set.
        if (curSendframe.isresult()) {
            //保存发送命令的结果
            bleparmlist.put(curSendframe.getWriteparmname(), curSendframe.getWriteparm());
        }
        if (!blequeue.isEmpty()) {
            curSendframe = blequeue.poll();
            //设置发送指令参数
            if (curSendframe.iswaitparm() && bleparmlist.containsKey(curSendframe.getReadparmname())) {
                // Example: a frame waiting for parmlocktime gets the stored 4 bytes copied into
                // its frame data from its read position on, before it is encoded and sent.
                byte[] parms = bleparmlist.get(curSendframe.getReadparmname());
                System.arraycopy(parms, 0, curSendframe.getProtocoldata().frameData, curSendframe.getReadparmpos(), parms.length);
            }
            SendData(curSendframe.getProtocoldata().ToTargetDevice(), curSendframe.getCommandreturn(), curSendframe.getProtocoldata().getFramePackageDataMark());
        }
       else if(curSendframe.isend())
        {
            isUseing=false;
            // Return types are the names of the methods that queued the frames, read from the
            // stack trace, so renaming one of those public methods stops its branch here from
            // matching.
            if (curSendframe.getReturntype().trim().equals("ElePutKey")) {
                BroadcastCompletedString("com.lannomex.ACTION_DEVICE_OPERATE_COMPLETED", "com.lannomex.EXTRA_DATA", curSendframe.getReturntype().trim());
                return;
            }

           else if (curSendframe.getReturntype().trim().equals("VerifySystem")) {
                // A good verification makes the link ready; the device clock is set straight
                // after, which BleSetLockTime allows because isUseing was just cleared, and the
                // tag from BleConnectDevice is returned as the broadcast data.
                isConnect=true;
                BleSetLockTime(new Date());
                BroadcastCompletedString("com.lannomex.ACTION_ELEDEVICE_VERIFYSYS_SUCCESS", "com.lannomex.EXTRA_DATA", (String) curSendframe.getEndreturn());
                return;
            }

            else if (curSendframe.getReturntype().trim().equals("EleInitLock")) {
                BroadcastCompletedString("com.lannomex.ACTION_DEVICE_OPERATE_COMPLETED", "com.lannomex.EXTRA_DATA", curSendframe.getReturntype().trim());
                // Init ends the session by disconnecting after the completion broadcast, so the
                // caller must connect and verify again before the next request.
                disconnect();
                return;
            }

            else if (curSendframe.getReturntype().trim().equals("EleGetEleLog")) {
               // Records are joined with | and only the first is trimmed: three records a, b and c
               // give a|b|c, and no records give an empty text. The read then disconnects.
               String strResult="";
                for(int i=0;i<eleloglist.size();i++)
                {  if(i==0) {
                    strResult = strResult + eleloglist.get(i).toString().trim();
                }
                else {
                    strResult = strResult + "|"+eleloglist.get(i).toString();
                }
                }
                BroadcastCompletedString2("com.lannomex.ACTION_DEVICE_OPERATE_COMPLETED", "com.lannomex.EXTRA_DATA", curSendframe.getReturntype().trim(), "EleGetEleLog", strResult,"DeviceMac",deviceItem.mac);
                disconnect();
                Log.w(TAG, String.format("lannomex 取记录结束 %d", eleloglist.size()));
                return;
            }

            else if (curSendframe.getReturntype().trim().equals("EleGetEleLockLog")) {
                // Same joining as the key log, sent under the EleGetEleLockLog key, and the
                // session ends the same way.
                String strResult="";
                for(int i=0;i<eleloglist.size();i++)
                {  if(i==0) {
                    strResult = strResult + eleloglist.get(i).toString().trim();
                }
                else {
                    strResult = strResult + "|"+eleloglist.get(i).toString();
                }
                }
                BroadcastCompletedString2("com.lannomex.ACTION_DEVICE_OPERATE_COMPLETED", "com.lannomex.EXTRA_DATA", curSendframe.getReturntype().trim(), "EleGetEleLockLog", strResult,"DeviceMac",deviceItem.mac);
                disconnect();
                Log.w(TAG, String.format("lannomex 取记录结束 %d", eleloglist.size()));
                return;
            }

            else if (curSendframe.getReturntype().trim().equals("EleSetAutherNo")) {
                BroadcastCompletedString("com.lannomex.ACTION_DEVICE_OPERATE_COMPLETED", "com.lannomex.EXTRA_DATA", curSendframe.getReturntype().trim());
                return;
            }

            else if (curSendframe.getReturntype().trim().equals("EleSetBlueName")) {
                BroadcastCompletedString("com.lannomex.ACTION_DEVICE_OPERATE_COMPLETED", "com.lannomex.EXTRA_DATA", curSendframe.getReturntype().trim());
                // As with init, renaming ends the session here.
                disconnect();
                return;
            }

            else if(curSendframe.getReturntype().trim().equals("EleGetKeyState")){
                // The three reads of EleGetKeyState have stored their values by now. The version
                // bytes are decoded as UTF-8, and trim later removes trailing zero bytes because
                // they are below the space character.
                String strromver="";
                try {
                    byte[] romverbyte = bleparmlist.get("parmlockromversion");
                    strromver = new String(romverbyte, "UTF-8");
                }
                catch (UnsupportedEncodingException ex)
                {}
                 byte [] locktimeb=bleparmlist.get("parmlocktime");
                  // The four stored time bytes are reversed before conversion, so the byte
                  // received first ends up last; the number goes through
                  // LannomexProtocolOperate.callSumTime to milliseconds and is formatted in the
                  // phone's default time zone.
                  byte[] locktimebyte=new byte[4];
                 for(int i=0;i<4;i++) {
                     locktimebyte[i]=locktimeb[3-i];
                 }

                long timemilsec=LannomexProtocolOperate.callSumTime(SecurityEncode.byteToInt2(locktimebyte));
                Date lockDate=new  Date(timemilsec);
                String strlocktime=(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).format(lockDate);
                byte[] batterybyte=bleparmlist.get("parmlockbattery");
                // The battery byte is read as a signed value, so 0x64 gives 100 and values from
                // 0x80 up come out negative. The result text is battery|time|version, and this
                // branch leaves the link open.
                int battery=batterybyte[0];
                String strbattery=String.valueOf(battery);
                String strresult=String.format("%s|%s|%s",strbattery,strlocktime,strromver.trim());
                BroadcastCompletedString1("com.lannomex.ACTION_DEVICE_OPERATE_COMPLETED", "com.lannomex.EXTRA_DATA", curSendframe.getReturntype().trim(),"EleGetKeyState",strresult);
            }
        }
    }

    //发送一个section(8个block,共128 bytes),数据取自sendfilebyte
    //Block 地址从1开始
    public void SendSection(int filepos)
    {
        // Writes eight blocks starting at filepos, then asks the device to check them. With
        // filepos 128 the blocks are 9 to 16, and the check frame names start 9 and end 16 with
        // the unsigned sum of the 128 bytes. Only the check frame goes through SendData, so the
        // reply timer covers the whole section.
        int sumsection=0;
        for(int i=0;i<8;i++)
        {
          byte[] sendframebyte=new byte[16];
          int curfilepos=i*16+filepos;

          int blockaddress=curfilepos/16+1; //0--15 byte, 地址为1
          // Past the end of the file the block is padded with zeros, as the last section is.
          if(curfilepos<sendfilebyte.length) {
              System.arraycopy(sendfilebyte, curfilepos, sendframebyte, 0, Math.min(16, sendfilebyte.length - curfilepos));
          }

          int tempblocksum=0;
          for(int j=0;j<sendframebyte.length;j++) {
              // Masking makes each byte count 0 to 255, so a block of sixteen 0xFF bytes adds 4080
              // to the section sum.
              tempblocksum+=sendframebyte[j] & 0xFF;
          }
          sumsection=sumsection+tempblocksum;
          byte[] sendFrametemp = RomProtocolOperate.SendCommandRomUpdateData(blockaddress,sendframebyte);
            writeRXCharacteristic(sendFrametemp);
        }

        int startaddr=filepos/16+1;
        int endaddr=startaddr+7;
         //发送section校验信息
       byte[] sendFrame=RomProtocolOperate.SendCommandRomSectionVerify(startaddr, endaddr,sumsection);
        SendData(sendFrame,RomUpdateProtocol.LANNOMEX_COMMAND_ROM_VERIFYDATA_RETURN,RomUpdateProtocol.LANNOMEX_PARM_ROM_SECTORVERIFY);
    }

    public void RecevoDataRomUpdate(byte[] recevoData )
    {
        // ROM replies are not decrypted and skip the isReceive gate; they also leave isReceive
        // set, so the 25 s timer from the latest SendData stays armed until the next SendData
        // replaces it. A 20-byte frame is accepted only if bytes 1 and 2 add up to zero as signed
        // values, such as 5 and -5. Bytes 3 to 18 become frameData, so the flag compared with 1
        // below is reply byte 5.
        if(recevoData.length!=20)
        {return; }

        int romupdateverify=recevoData[1]+recevoData[2];
        if(romupdateverify!=0)
        {  return;   }

        byte dataType =recevoData[4];
        byte commandType= recevoData[3];
        RomUpdateProtocol frame=new RomUpdateProtocol(0);
        System.arraycopy(recevoData, 3, frame.frameData, 0, 16);
        switch (dataType) {
            case RomUpdateProtocol.LANNOMEX_PARM_ROM_APPSIZE: //升级开始应答
                if (commandType == RomUpdateProtocol.LANNOMEX_COMMAND_ROM_MCU_RETURN&&frame.frameData[2]==1)
                {
                    // blockcount counts whole 128-byte sections: an image of 300 bytes gives 2
                    // with 44 left over. The first section always starts at position 0, even for
                    // an image shorter than 128 bytes, which SendSection pads with zeros.
                    if(sendfilebyte.length>0){ //发送BLOCK数据，首先要校验rom文件的长度
                        fileposition=0;
                        curblock=0;
                        filesize=sendfilebyte.length;
                        blockcount=filesize/128;
                        remainder=filesize%128;
                        SendSection(fileposition);
                    }
                }
                break;
            case RomUpdateProtocol.LANNOMEX_PARM_ROM_APPVERIFY: //文件校验应答
                if (commandType == RomUpdateProtocol.LANNOMEX_COMMAND_ROM_VERIFYDATA_RETURN&&frame.frameData[2]==1)
                {
                    Log.w(TAG,"update rom ok");
                    isUseing=false;
                    BroadcastCompletedString("com.lannomex.ACTION_DEVICE_OPERATE_COMPLETED", "com.lannomex.EXTRA_DATA", blequeue.getQueuename().trim());
                }
                break;
            case RomUpdateProtocol.LANNOMEX_PARM_ROM_SECTORVERIFY: //section校验应答
                if (commandType == RomUpdateProtocol.LANNOMEX_COMMAND_ROM_VERIFYDATA_RETURN)
                {
                    if(frame.frameData[2]==1)
                    {
                        // Reaching here means the section was accepted. The file check follows
                        // when the padded last section was the one checked, or when the section
                        // just checked reached the end: for 256 bytes, the reply to section 128
                        // gives 128 + 128 >= 256. The file sum covers only filesize bytes, not the
                        // padding.
                        if(sendfinish==true||fileposition+128>=filesize)
                            { int filesum=0;
                              for(int i=0;i<filesize;i++)
                              {
                                  filesum=filesum+(sendfilebyte[i] & 0xFF);
                              }
                                 byte[]  sendFrame=RomProtocolOperate.SendCommandRomFileVerify(filesum);
                                 SendData(sendFrame, RomUpdateProtocol.LANNOMEX_COMMAND_ROM_VERIFYDATA_RETURN, RomUpdateProtocol.LANNOMEX_PARM_ROM_APPVERIFY);

                            }
                             else {
                                // curblock is the index of the section just accepted. For 300
                                // bytes: after section 0, 0 + 1 < 2, so section 128 goes out in
                                // full; after section 128, 2 < 2 fails, so the last section starts
                                // at 256 with 44 file bytes and 84 zero bytes.
                                curblock = fileposition/128;
                                if (curblock + 1 < blockcount) {
                                    fileposition = fileposition + 128;
                                    SendSection(fileposition);
                                    Log.w(TAG,"lannomex fileposition:"+String.valueOf(fileposition));
                                } else {
                                    fileposition=fileposition+128;

                                    Log.w(TAG,"lannomex fileposition last:"+String.valueOf(fileposition));
                                    //发送最后的section,不够128
                                    int lastseclen=filesize-fileposition;
                                    // Here lastseclen is between 1 and 127: the test above ruled
                                    // out fileposition + 128 reaching filesize, and curblock + 1
                                    // >= blockcount leaves less than one full section.
                                    if(lastseclen!=0) {
                                        byte[] lastsecbyte = new byte[128];
                                        System.arraycopy(sendfilebyte, fileposition, lastsecbyte, 0, lastseclen);

                                        int sumsection = 0;
                                        for (int i = 0; i < 8; i++) {
                                            byte[] sendframebyte = new byte[16];
                                            int curfilepos = i * 16;
                                            // Addresses continue from the file position, so the
                                            // last section of a 300-byte file uses blocks 17 to 24
                                            // and its check frame names 17 and 24; the zero
                                            // padding adds nothing to the sum.
                                            int blockaddress = (fileposition + curfilepos) / 16 + 1; //0--15 byte, 地址为1
                                            System.arraycopy(lastsecbyte, curfilepos, sendframebyte, 0, 16);
                                            int tempblocksum = 0;
                                            for (int j = 0; j < sendframebyte.length; j++) {
                                                tempblocksum += sendframebyte[j] & 0xFF;
                                            }
                                            sumsection = sumsection + tempblocksum;
                                            byte[] sendFrame = RomProtocolOperate.SendCommandRomUpdateData(blockaddress, sendframebyte);

                                            writeRXCharacteristic(sendFrame);
                                           sendfinish=true;  //最后一段已发出，下次校验成功后发送文件校验
                                           }

                                        int startaddr = fileposition / 16 + 1;
                                        int endaddr = startaddr + 7;
                                        //发送section校验信息
                                        byte[] sendFrame = RomProtocolOperate.SendCommandRomSectionVerify(startaddr, endaddr, sumsection);
                                        SendData(sendFrame, RomUpdateProtocol.LANNOMEX_COMMAND_ROM_VERIFYDATA_RETURN, RomUpdateProtocol.LANNOMEX_PARM_ROM_SECTORVERIFY);
                                    }
                                }
                            }
                         }
                      else
                         { Log.w(TAG,"lannomex resend fileposition"+String.valueOf(fileposition));
                           // A failed section check resends the same eight blocks and a new check
                           // frame; the position does not move.
                           SendSection(fileposition);}
                }
                   break;
            default:
                break;
        }


    }

    private void ProcessReceiveData(byte[] receiveData)
    {
        try {
            if (receiveData.length != 20)
            {return;}
            //接受的数据解密
            byte[] returnDataDecpty = SecurityEncode.PrngDecpty(receiveData);
            receiveData[1] ^= returnDataDecpty[0];
            receiveData[19] ^= returnDataDecpty[1];
            for (int i = 2; i < 19; i++) {
                receiveData[i] ^= returnDataDecpty[i];
            }
            Log.w(TAG, "lannomex read RXchar  Decpty=" + SecurityEncode.byteToString(receiveData));
            // After decryption byte 2 is the command type, byte 3 the data type, and bytes 4 to 17
            // the 14-byte payload that becomes frame.frameData.
            byte dataType = receiveData[3];
            byte commandType = receiveData[2];

            byte[] tempdata = new byte[14];

            // Unsolicited frames, broadcast commands and prompts, pass even with no request
            // pending; any other reply is handled only once per SendData, and clearing isReceive
            // here keeps the 25 s timer from disconnecting.
            if(commandType==LannomexProtocol.LANNOMEX_COMMAND_BROADCASE || dataType==LannomexProtocol.LANNOMEX_PARM_PROMPT) {
                isReceive =true;
            }
            if(!isReceive) {return;}
            isReceive =false;

            System.arraycopy(receiveData, 4, tempdata, 0, 14);
            LannomexProtocol frame = new LannomexProtocol(commandType,dataType,tempdata);
            // In the setting and verify cases a payload byte 0 of 1 moves the queue on through
            // CheckQueue, and any other value broadcasts an error and disconnects. A known data
            // type arriving with a different command type is ignored.
            switch (dataType) {
                case RomUpdateProtocol.LANNOMEX_PARM_ROM_APPSIZE: //ROM升级允许
                    // The device allowed the update: the image length is announced through
                    // SendData, and the transfer state is reset so a new update starts at position
                    // 0 without the last-section mark. The sections then run through
                    // RecevoDataRomUpdate.
                    if (commandType == RomUpdateProtocol.LANNOMEX_COMMAND_ROM_MCU_RETURN && frame.frameData[0] == 1) {
                        Log.w(TAG, "lannomex sendfilebyte size=" + String.valueOf(sendfilebyte.length));
                        byte[] sendFrame = RomProtocolOperate.SendCommandRomUpdateStart(sendfilebyte.length);
                        SendData(sendFrame, RomUpdateProtocol.LANNOMEX_COMMAND_ROM_MCU_RETURN, RomUpdateProtocol.LANNOMEX_PARM_ROM_APPSIZE);
                        sendfinish=false;
                        fileposition=0;
                    }
                    break;

                case LannomexProtocol.LANNOMEX_PARM_LOCKKEY: //初始化结果
                    if (commandType == LannomexProtocol.LANNOMEX_COMMAND_SETTING_RETURN) {
                        if (frame.frameData[0] == 1) {
                            CheckQueue();
                        }
                        else {
                            BleError error = new BleError(ErrorConst.ERROR_TYPE_LOCK, ErrorConst.ERROR_LOCK_OETHER, "初使化失败");
                            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
                            disconnect();
                        }
                    }
                    break;

                case LannomexProtocol.LANNOMEX_PARM_LOCKNAME: //蓝牙改名结果
                    if (commandType == LannomexProtocol.LANNOMEX_COMMAND_SETTING_RETURN)
                    {  if(frame.frameData[0]==1) {
                            CheckQueue();
                        }
                        else {
                            BleError error = new BleError(ErrorConst.ERROR_TYPE_LOCK, ErrorConst.ERROR_LOCK_OETHER, "蓝牙改名失败");
                            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
                            disconnect();
                        }
                    }
                    break;

                case LannomexProtocol.LANNOMEX_PARM_ELEAUTH: //授权初始化结果
                    if (commandType == LannomexProtocol.LANNOMEX_COMMAND_SETTING_RETURN)
                    {
                        if (frame.frameData[0] == 1) {
                            CheckQueue();
                        }
                        else {
                            BleError error = new BleError(ErrorConst.ERROR_TYPE_LOCK, ErrorConst.ERROR_LOCK_OETHER, "授权初使化失败");
                            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
                            disconnect();
                        }
                    }
                    break;

                case LannomexProtocol.LANNOMEX_PARM_ELESYS: //授权校验结果
                    if (commandType == LannomexProtocol.LANNOMEX_COMMAND_VERIFY_RETURN)
                    {
                         if(frame.frameData[0]==1) {
                            CheckQueue();
                        }
                        else {
                            BleError error = new BleError(ErrorConst.ERROR_TYPE_LOCK, ErrorConst.ERROR_LOCK_OETHER, "授权校验失败");
                            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
                            disconnect();
                        }
                    }
                    break;

                case LannomexProtocol.LANNOMEX_PARM_ELEUSER: //设置用户结果
                    if (commandType == LannomexProtocol.LANNOMEX_COMMAND_SETTING_RETURN)
                    {
                         if(frame.frameData[0]==1) {
                            CheckQueue();
                        }else {
                            BleError error = new BleError(ErrorConst.ERROR_TYPE_LOCK, ErrorConst.ERROR_LOCK_USER_PASS_FAIL, "设置用户失败");
                            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
                            disconnect();
                        }
                    }
                    break;

                case LannomexProtocol.LANNOMEX_PARM_ELEKEY: //设置钥匙结果
                    if (commandType == LannomexProtocol.LANNOMEX_COMMAND_SETTING_RETURN)
                    {
                        if (frame.frameData[0] == 1) {
                            CheckQueue();
                        }
                        else {
                            BleError error = new BleError(ErrorConst.ERROR_TYPE_LOCK, ErrorConst.ERROR_LOCK_OETHER, "设置钥匙失败");
                            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
                            disconnect();
                        }
                    }
                    break;

                case LannomexProtocol.LANNOMEX_PARM_TIME: //硬件系统时间
                    if (commandType == LannomexProtocol.LANNOMEX_COMMAND_SEARCH_RETURN) {
                        // The first four payload bytes are the device time; they are stored only
                        // if the current frame asked for parmlocktime, and CheckQueue then saves
                        // them for the EleGetKeyState result.
                        byte[] locktime = new byte[4];
                        System.arraycopy(frame.frameData, 0, locktime, 0, 4);
                        if (curSendframe.getWriteparmname().trim().equals("parmlocktime")) {
                            curSendframe.setWriteparm(locktime);
                        }
                        CheckQueue();
                    }
                    break;
                case LannomexProtocol.LANNOMEX_PARM_VOLTAGE: //硬件电池电量
                    if (commandType == LannomexProtocol.LANNOMEX_COMMAND_SEARCH_RETURN) {
                        byte[] battery = new byte[1];
                        battery[0] = frame.frameData[0];
                        if (curSendframe.getWriteparmname().trim().equals("parmlockbattery")) {
                            curSendframe.setWriteparm(battery);
                        }
                        CheckQueue();
                    }
                    break;
                case LannomexProtocol.LANNOMEX_PARM_ROMVER: //硬件主控rom版本
                    if (commandType == LannomexProtocol.LANNOMEX_COMMAND_SEARCH_RETURN) {
                        byte[] romversion = new byte[12]; //取12个byte接受的数据，其余无意义
                        System.arraycopy(frame.frameData, 0, romversion, 0, 12);
                        if (curSendframe.getWriteparmname().trim().equals("parmlockromversion")) {
                            curSendframe.setWriteparm(romversion);
                        }
                        CheckQueue();
                    }
                    break;
                case LannomexProtocol.LANNOMEX_PARM_ELELOG: //钥匙日志
                    if (commandType == LannomexProtocol.LANNOMEX_COMMAND_SEARCH_RETURN)
                    {
                        // Payload layout: byte 0 goes to buffer index 3 and byte 1 to index 2,
                        // forming the log id with indexes 0 and 1 zero; bytes 2 to 5 are the time,
                        // 6 to 9 the user id and 10 to 13 the lock id, the last two each converted
                        // with byteToInt2 and palm_swap32.
                        DataEleLog elelog = new DataEleLog();
                        byte[] tempbyte = new byte[4];
                        tempbyte[3] = frame.frameData[0];
                        tempbyte[2] = frame.frameData[1];

                        int logid = SecurityEncode.byteToInt2(tempbyte);
                        elelog.setLogid(logid);
                        System.arraycopy(frame.frameData, 2, tempbyte, 0, 4);
                        // The bytes are summed unsigned, so the sum is zero only for a time of all
                        // zeros. A time of all zeros or all 0xFF ends the read.
                        int sum1 = (tempbyte[0] & 0xFF) + (tempbyte[1] & 0xFF) + (tempbyte[2] & 0xFF) + (tempbyte[3] & 0xFF);
                        boolean isff = false;
                        if (tempbyte[0] == (byte) 0xFF && tempbyte[1] == (byte) 0xFF && tempbyte[2] == (byte) 0xFF && tempbyte[3] == (byte) 0xFF) {
                            isff = true;
                        }
                        if (sum1 == 0 || isff) {
                             curSendframe.setIsend(true);
                        } else {
                            elelog.setLogtime(tempbyte);
                            System.arraycopy(frame.frameData, 6, tempbyte, 0, 4);
                            elelog.setUserid(SecurityEncode.palm_swap32(SecurityEncode.byteToInt2(tempbyte)));
                            System.arraycopy(frame.frameData, 10, tempbyte, 0, 4);
                            elelog.setLockid(SecurityEncode.palm_swap32(SecurityEncode.byteToInt2(tempbyte)));
                            // Reading runs from id 1 upward while records are newer than stopDate:
                            // each newer record is kept and a request for the next id queued,
                            // which CheckQueue sends at once. A record in the same second as
                            // stopDate, an older one, or an empty slot ends the read and is not
                            // kept. With stopDate 10:00:00 and records at 10:05:00, 10:02:00 and
                            // 09:58:00, two are kept.
                            curlogid++;
                            if (elelog.getLogtime().after(stopDate)) {
                                //终止条件是时间，时间不一样的话，接收记录
                                if (elelog.getLogtime().getTime() / 1000 != stopDate.getTime() / 1000) {
                                    eleloglist.add(elelog);
                                    //装钥匙日志是从1开始,继续读取下一条
                                    LannomexProtocol protocoldata = LannomexProtocolOperate.EleSendCommandGetKeyLog(curlogid);
                                    SendFrame sframe = new SendFrame();
                                    sframe.setReturntype("EleGetEleLog");
                                    sframe.setProtocoldata(protocoldata);
                                    sframe.setCommandreturn(LannomexProtocol.LANNOMEX_COMMAND_SEARCH_RETURN);
                                    blequeue.offer(sframe);
                                } else {
                                    curSendframe.setIsend(true);
                                }
                            } else {
                                curSendframe.setIsend(true);
                            }
                        }
                        // CheckQueue either sends the queued next request or, with the end mark
                        // set and the queue empty, broadcasts the joined records and disconnects.
                        CheckQueue();
                        Log.v("a", "a");
                    }
                 break;
                case LannomexProtocol.LANNOMEX_PARM_OPENRECORD: //锁日志
                    if (commandType == LannomexProtocol.LANNOMEX_COMMAND_SEARCH_RETURN)
                    {
                        DataEleLog elelog = new DataEleLog();
                        byte[] tempbyte = new byte[4];
                        tempbyte[3] = frame.frameData[0];
                        tempbyte[2] = frame.frameData[1];
                        int logid = SecurityEncode.byteToInt2(tempbyte);
                        elelog.setLogid(logid);
                        System.arraycopy(frame.frameData, 2, tempbyte, 0, 4);
                        int sum1 = (tempbyte[0] & 0xFF) + (tempbyte[1] & 0xFF) + (tempbyte[2] & 0xFF) + (tempbyte[3] & 0xFF);
                        boolean isff = false;
                        if (tempbyte[0] == (byte) 0xFF && tempbyte[1] == (byte) 0xFF && tempbyte[2] == (byte) 0xFF && tempbyte[3] == (byte) 0xFF) {
                            isff = true;
                        }
                        if (sum1 == 0 || isff) { //当开锁时间为0或全为0xFF时，说明是最后一条
                            curSendframe.setIsend(true);
                        } else {
                            elelog.setLogtime(tempbyte);
                            System.arraycopy(frame.frameData, 6, tempbyte, 0, 4);
                            elelog.setUserid(SecurityEncode.palm_swap32(SecurityEncode.byteToInt2(tempbyte)));
                            System.arraycopy(frame.frameData, 10, tempbyte, 0, 4);
                            elelog.setLockid(SecurityEncode.palm_swap32(SecurityEncode.byteToInt2(tempbyte)));

                            // Unlike the key log, the id range decides when to stop: for startpos
                            // 1 and endpos 3, ids 1, 2 and 3 are requested and all three records
                            // kept, the third setting the end mark because the counter then reads
                            // 4. An empty slot before that ends the read early and is not kept.
                            curlocklogid++;
                            if (curlocklogid <= endlocklogid) {
                                eleloglist.add(elelog);
                                LannomexProtocol  protocoldata = LannomexProtocolOperate.EleSendCommandGetLocklog(curlocklogid);
                                SendFrame sframe = new SendFrame();
                                sframe.setReturntype("EleGetEleLockLog");
                                sframe.setProtocoldata(protocoldata);
                                sframe.setCommandreturn(LannomexProtocol.LANNOMEX_COMMAND_SEARCH_RETURN);
                                blequeue.offer(sframe);
                            } else {
                                eleloglist.add(elelog);
                                curSendframe.setIsend(true);
                            }
                        }
                        CheckQueue();
                    }
                    break;
                case LannomexProtocol.LANNOMEX_PARM_ERROR: //指令执行失败
                    // Device error codes 1 to 7 become error broadcasts, which also clear
                    // isUseing; other codes are ignored. The link stays open and the rest of the
                    // queue is not sent.
                    switch (frame.frameData[0]) {
                        case 1:
                            BleError error = new BleError(ErrorConst.ERROR_TYPE_DEVCMDERROR, ErrorConst.ERROR_DEVCMD_NOINDENTIFY, "指令无法识别");
                            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
                            break;
                        case 2:
                            error = new BleError(ErrorConst.ERROR_TYPE_DEVCMDERROR, ErrorConst.ERROR_DEVCMD_PARMERROR, "参数无效");
                            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
                            break;
                        case 3:
                            error = new BleError(ErrorConst.ERROR_TYPE_DEVCMDERROR, ErrorConst.ERROR_DEVCMD_USERLOGINFAIL, "用户认证没有通过");
                            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
                            break;
                        case 4:
                            error = new BleError(ErrorConst.ERROR_TYPE_DEVCMDERROR, ErrorConst.ERROR_DEVCMD_USEROPERREFUSE, "用户的操作被拒绝,锁可能被锁定");
                            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
                            break;
                        case 5:
                            error = new BleError(ErrorConst.ERROR_TYPE_DEVCMDERROR, ErrorConst.ERROR_DEVCMD_USEREXPIRED, "用户已过期");
                            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
                            break;
                        case 6:
                            error = new BleError(ErrorConst.ERROR_TYPE_ELEERROR, ErrorConst.ERROR_ELEDEVCMD_INSERTLOCK, "请确定钥匙插入了电柜锁?");
                            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
                            break;
                        case 7:
                            error = new BleError(ErrorConst.ERROR_TYPE_ELEERROR, ErrorConst.ERROR_ELEDEVCMD_NOAUTHER, "没权限初使化该锁?");
                            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    // A data type not handled above is reported as a parameter error without
                    // disconnecting.
                    BleError error = new BleError(ErrorConst.ERROR_TYPE_DEVCMDERROR, ErrorConst.ERROR_DEVCMD_PARMERROR, "蓝牙参数无效");
                    BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
                    break;
                }
        }
        catch (Exception ex)
        {

        }
    }

    //单例
    public synchronized static BleEleCloset getInstance(Context context) {
        // Synchronized so two threads cannot both create the object; the context of the first call
        // is kept and later ones are ignored.
        if (instance == null){
            instance = new BleEleCloset(context);
        }
        return instance;
    }
    private boolean isConnect = false;
    /**
     * Busy flag: set when a request starts, cleared by the finishing step of CheckQueue, a
     * successful ROM file check, any error broadcast or a disconnect; public requests return
     * ERROR_DEVICE_ISUSED while it is set.
     */
    private boolean isUseing = false;
    private boolean isLogin = false;
    private String loginUser = "";
    private String loginPass = "";
    private byte loginUserId = 0x00;
    /**
     * Tag from BleConnectDevice, carried into the VerifySystem frame and returned in the
     * verification broadcast; VerifySystem empties it once the frame holds it.
     */
    private String curTag="";
    private String adminPass = "", lockKey = "";

    private Context context = null;

    public int BleConnectDevice(LannomexBleDeviceItem bleDeviceItem, byte[] verifycode, String tag) {
        // The device, code and tag are stored before the checks. -2 means a null device, a MAC
        // that fails SecurityEncode.VerifyMac, or a code that is not 14 bytes; 0 means only that a
        // connection was requested, and the outcome arrives as a connected broadcast, then a
        // verification broadcast, or an error.
        deviceItem = bleDeviceItem;
        this.verifycode = verifycode;
        this.curTag=tag;
        if (bleDeviceItem == null) {
            return -2;
        }
        if (!SecurityEncode.VerifyMac(bleDeviceItem.mac)) {
            return -2;
        }
        if (verifycode.length != 14) {
            return -2;
        }

        try {
            connectcount=0;
            this.connect(deviceItem.mac);
        } catch (Exception ex) {
            BleError error = new BleError(ErrorConst.ERROR_TYPE_NOKNOW, ex.hashCode(), "BleConnecct:" + ex.getMessage().toString());
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
        }
        return 0;
    }

    public int BleDisconnect() {
        // Returns 0 at once; the disconnected broadcast follows later from the GATT callback.
        try {
             disconnect();
        } catch (Exception ex) {
            BleError error = new BleError(ErrorConst.ERROR_TYPE_NOKNOW, ex.hashCode(), "BleConnecct:" + ex.getMessage().toString());
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
        }
        return 0;
    }

    //连接超时的处理
    private Runnable runnableConnect=new Runnable() {
        @Override
        public void run() {
            // Fires 10 s after connect started a new GATT connection; if notification setup has
            // not succeeded by then, the attempt is abandoned and a connect timeout error is
            // broadcast.
            if (isConnecting) {
                disconnect();
                isConnecting = false;
                mConnectionState = STATE_DISCONNECTED;
                BleError error = new BleError(ErrorConst.ERROR_TYPE_DEIVCE, ErrorConst.ERROR_DEVICE_CONNECTTIMEOUT, "Connect Timeout");
                BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
                return;
            }
        }
    };

    private void VerifySystem(byte[] verifycode, String tag)   {
        // Runs from the GATT callback once notifications are on, without the busy check; it drops
        // any queued work and sends one frame with the end mark, so a good verify reply goes
        // straight to the VerifySystem branch of CheckQueue, and the frame's end return carries
        // the tag.
        blequeue.clear();
        bleparmlist.clear();
        curSendframe = null;
        LannomexProtocol  protocoldata = LannomexProtocolOperate.EleSendCommandVerifySystem(verifycode);
        SendFrame frame = new SendFrame();
        frame.setProtocoldata(protocoldata);
        frame.setIsend(true);
        frame.setEndreturn(tag);
        this.curTag="";
        frame.setReturntype(new Throwable().getStackTrace()[0].getMethodName());
        frame.setCommandreturn(LannomexProtocol.LANNOMEX_COMMAND_VERIFY_RETURN);
        blequeue.offer(frame);
        ExecuteCommandStart();
    }

    public int EleInitLock(byte[] initkey)  {
        // Public requests share one pattern: refuse while busy or not connected, set the busy
        // flag, clear queue, results and current frame, queue the frames with the last one marked
        // as the end, then send the first. The return value reports only these checks; the outcome
        // comes as a broadcast. Here one frame carries the init key.
        try {
            if(isUseing)
            {return ErrorConst.ERROR_DEVICE_ISUSED;}
            if(!isConnect)
            {   return ErrorConst.ERROR_DEVICE_NOCONNECT;}

            isUseing=true;
            blequeue.clear();
            bleparmlist.clear();
            curSendframe = null;
            LannomexProtocol  protocoldata=LannomexProtocolOperate.EleSendCommandSetInitKey(initkey);
            SendFrame frame=new SendFrame();
            frame.setProtocoldata(protocoldata);
            frame.setReturntype(new Throwable().getStackTrace()[0].getMethodName());
            frame.setIsend(true);
            frame.setCommandreturn(LannomexProtocol.LANNOMEX_COMMAND_SETTING_RETURN);
            blequeue.offer(frame);
            ExecuteCommandStart();
        }
        catch (Exception ex)
        {
            BleError error = new BleError(ErrorConst.ERROR_TYPE_NOKNOW, ex.hashCode(), "EleInitLock:" + ex.getMessage().toString());
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
        }
        return 0;
    }

    public int EleSetAutherNo(byte[] autherno)
    {   try {
        if(isUseing)
        {return ErrorConst.ERROR_DEVICE_ISUSED;}
        if(!isConnect)
        {   return ErrorConst.ERROR_DEVICE_NOCONNECT;}

        isUseing=true;
        blequeue.clear();
        bleparmlist.clear();
        curSendframe = null;
        // A number shorter than 14 bytes is refused after the queue has been cleared, and the busy
        // flag is released so the caller can try again.
        if(autherno.length<14)
             { isUseing=false;
               return ErrorConst.ERROR_DEVICE_AUTHERLEN; }
        LannomexProtocol  protocoldata=LannomexProtocolOperate.EleSendCommandSetAuther(autherno);
        SendFrame frame=new SendFrame();
        frame.setProtocoldata(protocoldata);
        frame.setReturntype(new Throwable().getStackTrace()[0].getMethodName());
        frame.setIsend(true);
        frame.setCommandreturn(LannomexProtocol.LANNOMEX_COMMAND_SETTING_RETURN);
        blequeue.offer(frame);
        ExecuteCommandStart();
    }
    catch (Exception ex)
    {
        BleError error = new BleError(ErrorConst.ERROR_TYPE_NOKNOW, ex.hashCode(), "EleSetAutherNo:" + ex.getMessage().toString());
        BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
    }
        return 0;
    }

    public int EleSetBlueName(String newname)
    {
        try {
            if(isUseing)
            {return ErrorConst.ERROR_DEVICE_ISUSED;}
            if(!isConnect)
            {   return ErrorConst.ERROR_DEVICE_NOCONNECT;}

            isUseing=true;
            blequeue.clear();
            bleparmlist.clear();
            curSendframe = null;
            String tempname="";
            // Example: a name of 16 characters is cut to its first 13, while a name of up to 14
            // characters after trimming is sent whole.
            if(newname.trim().length()>14)
            {tempname=newname.substring(0,13);}
            else
            { tempname=newname.trim(); }

            LannomexProtocol  protocoldata=LannomexProtocolOperate.SendCommandDoorName(tempname);
            SendFrame frame=new SendFrame();
            frame.setProtocoldata(protocoldata);
            frame.setReturntype(new Throwable().getStackTrace()[0].getMethodName());
            frame.setIsend(true);
            frame.setCommandreturn(LannomexProtocol.LANNOMEX_COMMAND_SETTING_RETURN);
            blequeue.offer(frame);
            ExecuteCommandStart();
        }
        catch (Exception ex)
        {
            BleError error = new BleError(ErrorConst.ERROR_TYPE_NOKNOW, ex.hashCode(), "EleSetBlueName:" + ex.getMessage().toString());
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
        }
        return 0;
    }

    public int ElePutKey(int userid,String username,ArrayList<EleLockkey> keylist) {
        try {
            if(isUseing)
                {return ErrorConst.ERROR_DEVICE_ISUSED;}
            if(!isConnect)
            {   return ErrorConst.ERROR_DEVICE_NOCONNECT;}

            isUseing = true;
            blequeue.clear();
            bleparmlist.clear();
            curSendframe = null;

            // The user frame goes first, then one frame per key with indexes counting from 1; for
            // two keys the queue holds user, key 1 and key 2, and only key 2 finishes the request.
            LannomexProtocol protocoldata = LannomexProtocolOperate.EleSendCommandSetUserinfo( userid, username);
            SendFrame frame = new SendFrame();
            frame.setProtocoldata(protocoldata);
            frame.setCommandreturn(LannomexProtocol.LANNOMEX_COMMAND_SETTING_RETURN);
            // With an empty key list the user frame is the last one, so it carries the end mark.
            frame.setReturntype(new Throwable().getStackTrace()[0].getMethodName());
            frame.setIsend(keylist.isEmpty());
            blequeue.offer(frame);

            byte keyindex=1;
            for(EleLockkey item:keylist)
             {
                 // A nonzero lock code selects the code-based key command; otherwise the key is
                 // defined by its rule code. Both carry the start and end times.
                 if(item.getLockcode()!=0 )
                 {
                    protocoldata = LannomexProtocolOperate.EleSendCommandSetLockkeyForCode(keyindex,item.getLockcode(), item.getTimestart(),item.getTimeend());
                 }
                 else {
                     protocoldata = LannomexProtocolOperate.EleSendCommandSetLockkeyForRule(keyindex, item.getRulecode(), item.getTimestart(), item.getTimeend());
                 }
                  frame = new SendFrame();
                 frame.setProtocoldata(protocoldata);
                 // Only the last key frame carries the end mark and the return type.
                 if(keyindex==keylist.size()) {
                     frame.setReturntype(new Throwable().getStackTrace()[0].getMethodName());
                     frame.setIsend(true);
                 }
                 frame.setCommandreturn(LannomexProtocol.LANNOMEX_COMMAND_SETTING_RETURN);

                 blequeue.offer(frame);
                 keyindex++;
             }
            ExecuteCommandStart();
        }
        catch (Exception ex)
        {
            BleError error = new BleError(ErrorConst.ERROR_TYPE_NOKNOW, ex.hashCode(), "ElePutKey:" + ex.getMessage().toString());
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
        }
        return 0;
    }

    //校准时间
    public int BleSetLockTime(Date setTime) {
        try {
            if (isUseing)
            {return ErrorConst.ERROR_DEVICE_ISUSED;}

            if(!isConnect)
            {   return ErrorConst.ERROR_DEVICE_NOCONNECT;}

            // The time frame is written directly, outside the queue and without SendData, so no
            // reply is awaited and the send timer is untouched; the 250 ms sleep spaces it from
            // whatever is sent next.
            byte[] sendFrame = LannomexProtocolOperate.SendCommandTime(setTime);
            writeRXCharacteristic(sendFrame);
            Thread.currentThread().sleep(250);
        } catch (Exception ex) {
            BleError error = new BleError(ErrorConst.ERROR_TYPE_NOKNOW, ex.hashCode(), "BleSetLockTime:" + ex.getMessage().toString());
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
        }
        return 0;
    }

    /**
     * State of the running log read: stopDate and curlogid drive the key log read, curlocklogid
     * and endlocklogid the lock log read; ProcessReceiveData advances the counters.
     */
    private Date stopDate;
    private int  curlogid;
    private int curlocklogid;
    private  int endlocklogid;
    public int EleGetEleLog(Date stoptime)
    {
        try {
            if (isUseing)
                return ErrorConst.ERROR_DEVICE_ISUSED;
            if(!isConnect)
            {   return ErrorConst.ERROR_DEVICE_NOCONNECT;}

            isUseing = true;
            blequeue.clear();
            bleparmlist.clear();
            curSendframe = null;
            // Key logs are read from id 1 and stop at the first record not newer than stoptime.
            // The first frame has no end mark; the reply handler sets it.
            stopDate=stoptime;
            curlogid=1;
            eleloglist.clear();

            LannomexProtocol  protocoldata = LannomexProtocolOperate.EleSendCommandGetKeyLog(curlogid);
            SendFrame frame = new SendFrame();
            frame.setReturntype(new Throwable().getStackTrace()[0].getMethodName());
            frame.setProtocoldata(protocoldata);
            frame.setCommandreturn(LannomexProtocol.LANNOMEX_COMMAND_SEARCH_RETURN);
            blequeue.offer(frame);
            ExecuteCommandStart();
            Log.w(TAG,"lannomex 取记录开始");
        } catch (Exception ex) {
            BleError error = new BleError(ErrorConst.ERROR_TYPE_NOKNOW, ex.hashCode(), "EleGetEleLog:" + ex.getMessage().toString());
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
        }
        return 0;
    }

    public int EleGetEleLockLog(int startpos,int endpos)
    {
        try {
            if (isUseing)
                return ErrorConst.ERROR_DEVICE_ISUSED;
            if(!isConnect)
            {   return ErrorConst.ERROR_DEVICE_NOCONNECT;}

            isUseing = true;
            blequeue.clear();
            bleparmlist.clear();
            curSendframe = null;
            // startpos is requested first and endpos is the last id kept; the reply handler queues
            // each following id.
            curlocklogid=startpos;
            endlocklogid=endpos;
            eleloglist.clear();

            LannomexProtocol  protocoldata = LannomexProtocolOperate.EleSendCommandGetLocklog(curlocklogid);
            SendFrame frame = new SendFrame();
            frame.setReturntype(new Throwable().getStackTrace()[0].getMethodName());
            frame.setProtocoldata(protocoldata);
            frame.setCommandreturn(LannomexProtocol.LANNOMEX_COMMAND_SEARCH_RETURN);
            blequeue.offer(frame);
            ExecuteCommandStart();
            Log.w(TAG,"lannomex 取记录开始");
        } catch (Exception ex) {
            BleError error = new BleError(ErrorConst.ERROR_TYPE_NOKNOW, ex.hashCode(), "EleGetEleLog:" + ex.getMessage().toString());
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
        }
        return 0;
    }



    public int EleStartUpdateRom(byte[] romfilebyte) {
        try {
            if(isUseing)
            {return ErrorConst.ERROR_DEVICE_ISUSED;}
            if(!isConnect)
            {   return ErrorConst.ERROR_DEVICE_NOCONNECT;}

            isUseing=true;
            blequeue.clear();
            // The queue name records this method's name, which the ROM completion broadcast
            // returns as its data. The start frame is only the first step; the rest of the update
            // runs in ProcessReceiveData and RecevoDataRomUpdate outside the queue.
            blequeue.setQueuename(getMethodName());
            bleparmlist.clear();
            curSendframe=null;
            sendfilebyte=romfilebyte;

            LannomexProtocol  protocoldata= LannomexProtocolOperate.SendCommandRomUpdateStart();
            SendFrame frame=new SendFrame();
            frame.setProtocoldata(protocoldata);
            frame.setIsend(true);
            blequeue.offer(frame);
            ExecuteCommandStart();
            Log.w(TAG,"start executecommand");
        }
        catch (Exception ex)
        {
            BleError error = new BleError(ErrorConst.ERROR_TYPE_NOKNOW, ex.hashCode(), "BcmStartUpdateRom:" + ex.getMessage().toString());
            BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
        }
        return 0;
     }

    public int EleGetKeyState()
    {  try {
        if(isUseing)
        {return ErrorConst.ERROR_DEVICE_ISUSED;}
        if(!isConnect)
        {   return ErrorConst.ERROR_DEVICE_NOCONNECT;}

        isUseing=true;
        blequeue.clear();
        blequeue.setQueuename(getMethodName());
        bleparmlist.clear();
        curSendframe=null;

        // Three reads in a row, each saving its value under its own name: device time, battery and
        // ROM version; the last frame ends the request, and CheckQueue builds battery|time|version
        // from the saved values.
        LannomexProtocol  protocoldata =LannomexProtocolOperate.SendCommandSearchLockTime();
        SendFrame frame=new SendFrame();
        frame.setIsresult(true);
        frame.setWriteparmname("parmlocktime");
        frame.setProtocoldata(protocoldata);
        frame.setCommandreturn(LannomexProtocol.LANNOMEX_COMMAND_SEARCH_RETURN);
        frame.setReturntype(new Throwable().getStackTrace()[0].getMethodName());
        blequeue.offer(frame);

        protocoldata = LannomexProtocolOperate.SendCommandSearchLockBattery();
        frame=new SendFrame();
        frame.setIsresult(true);
        frame.setWriteparmname("parmlockbattery");
        frame.setProtocoldata(protocoldata);
        frame.setCommandreturn(LannomexProtocol.LANNOMEX_COMMAND_SEARCH_RETURN);
        frame.setReturntype(new Throwable().getStackTrace()[0].getMethodName());
        blequeue.offer(frame);

        protocoldata = LannomexProtocolOperate.SendCommandGetRomVersion();
        frame=new SendFrame();
        frame.setIsresult(true);
        frame.setWriteparmname("parmlockromversion");
        frame.setProtocoldata(protocoldata);
        frame.setCommandreturn(LannomexProtocol.LANNOMEX_COMMAND_SEARCH_RETURN);
        frame.setReturntype(new Throwable().getStackTrace()[0].getMethodName());
        frame.setIsend(true);
        blequeue.offer(frame);

       ExecuteCommandStart();
        Log.w(TAG,"start executecommand");
    }
    catch (Exception ex)
    {
        BleError error = new BleError(ErrorConst.ERROR_TYPE_NOKNOW, ex.hashCode(), "BcmStartUpdateRom:" + ex.getMessage().toString());
        BroadcastDeviceError("com.lannomex.ACTION_DEVICE_ERROR", error);
    }
        return 0;
    }
}
