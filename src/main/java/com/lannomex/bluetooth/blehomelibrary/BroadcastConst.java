/*
 * Defines intent action strings and the extra key for broadcasts. BleDeviceScan sends the scan
 * actions through LocalBroadcastManager, putting either the device list or one BleDeviceItem under
 * EXTRA_DATA.
 */
package com.lannomex.bluetooth.blehomelibrary;

public class BroadcastConst {


  public final static String ACTION_ELEDEVICE_VERIFYSYS_SUCCESS ="com.lannomex.ACTION_ELEDEVICE_VERIFYSYS_SUCCESS";//电梯入口锁验证系统密码成功



    //缓存普遍事件等设备广播
    public final static String ACTION_DEVICE_USERLOGIN_SUCCESS =
            "com.lannomex.ACTION_DEVICE_USERLOGIN_SUCCESS";//用户登录成功广播

    public final static String ACTION_DEVICE_CONNECTED =
            "com.lannomex.ACTION_DEVICE_CONNECTED";//设备成功稳定连接

    public final static String ACTION_DEVICE_DISCONNECTED =
            "com.lannomex.ACTION_DEVICE_DISCONNECTED";//设备断连

    public final static String ACTION_DEVICE_ERROR =
            "com.lannomex.ACTION_DEVICE_ERROR";//设备错误
    public final static String ACTION_DEVICE_OPERATE_PROMPT =
            "com.lannomex.ACTION_DEVICE_OPERATE_PROMPT";//设备操作返回的信息提示
    public final static String ACTION_DEVICE_OPERATE_COMPLETED =
            "com.lannomex.ACTION_DEVICE_OPERATE_COMPLETED";//设备操作正常完成

    //扫描操作返回广播
    public final static String ACTION_SCAN_LISTFINISH =
            "com.lannomex.ACTION_SCAN_LISTFINISH";//单次扫描结束返回列表



    /**
     * Sent on every sighting, whether a new device was added or a known one updated, and carries
     * the full list.
     */
    public final static String ACTION_SCAN_LISTCHANGED =
            "com.lannomex.ACTION_SCAN_LISTCHANGED";//每次扫描返回列表
    /**
     * Sent on each startScanEver period with the full list.
     */
    public final static String ACTION_SCAN_EVERTIMESPAN =
            "com.lannomex.ACTION_SCAN_EVERTIMESPAN";//每个扫描周期返回列表，用户必须主动停扫

    /**
     * Carries a single BleDeviceItem under EXTRA_DATA instead of the list.
     */
    public final static String ACTION_SCAN_ONEDEVICE =
            "com.lannomex.ACTION_SCAN_ONEDEVICE";//每个查找到的设备返回

    //广播承载的数据类型
    public final static String EXTRA_DATA =
            "com.lannomex.EXTRA_DATA";
}
