/*
 * Groups integer error codes by range. The ERROR_TYPE values are each range's base, and detail
 * codes sit just above it: 1001-1011 for the device, 2001-2020 for the lock, 2101-2105 for device
 * commands, 2201-2202 for the elevator, 2301 for the lamp and 3001 for the gateway.
 */
package com.lannomex.bluetooth.blehomelibrary;

public class ErrorConst {
    public static final int ERROR_TYPE_DEIVCE = 1000;
    public static final int ERROR_TYPE_LOCK = 2000;
    /**
     * These bases lie inside the 2000 lock range, so 2101 is also at least 2000. Code that sorts a
     * code by base has to try 2300, 2200 and 2100 before 2000.
     */
    public static final int ERROR_TYPE_DEVCMDERROR = 2100;
    public static final int ERROR_TYPE_ELEERROR = 2200;
    public static final int ERROR_TYPE_LAMPERROR = 2300;
    public static final int ERROR_TYPE_GATEWAY = 3000;
    /**
     * No detail codes are defined for this base.
     */
    public static final int ERROR_TYPE_NOKNOW=8000;

    //设备级错误
    public static final int ERROR_DEVICE_RXSERVICE_NULL = 1001;//远传服务获取失败
    public static final int ERROR_DEVICE_RXCHAR_NULL= 1003;//通信通道获取失败
    public static final int ERROR_DEVICE_GATT_NULL = 1001;//设备连接对象为空
    public static final int ERROR_DEVICE_NOCONNECT  = 1004;//设备未连接
    public static final int ERROR_DEVICE_ISUSED= 1005;
    public static final int ERROR_DEVICE_UNAUTHORIZED= 1006;//无权限，需要注册
    public static final int ERROR_DEVICE_CONNECTTIMEOUT= 1007;//连接超时
    public static final int ERROR_DEVICE_AUTHERLEN = 1008;//认证秘钥长度异常
    public static final int ERROR_DEVICE_NOLOGIN = 1009;//未登录
    public static final int ERROR_DEVICE_NOINIT = 1010;//未初始化
    public static final int ERROR_DEVICE_REVTIMEOUT = 1011;//设备应答超时
    //2000锁级错误
    public static final int ERROR_LOCK_USER_LOGIN_FAIL = 2001;//用户登录失败
    public static final int ERROR_LOCK_USER_PASS_FAIL  = 2002;//用户密码校验失败
    public static final int ERROR_LOCK_APARTKEY_VERIFY_FAIL = 2003;//设备凭证核对失败
    public static final int ERROR_LOCK_USER_DELETE_FAIL  = 2004;//用户清除失败
    public static final int ERROR_LOCK_RENAME_FAIL  = 2005;//用户重命名失败
    public static final int ERROR_LOCK_LOCKKEYSET_FAIL=2006;//锁开启密码设置失败
    public static final int ERROR_LOCK_LOCKKEYVERIFY_FAIL = 2007;//锁开启密码验证失败
    public static final int ERROR_LOCK__FAIL = 2008;
    public static final int ERROR_LOCK_USER_ADD_FAIL=2009;//增加用户失败
    public static final int ERROR_LOCK_USER_LIMITEDSET_FAIL = 2010;//设置用户限制失败
    public static final int ERROR_LOCK_OPENPASSSET_FAIL = 2011;//设置开门密码失败
    public static final int ERROR_LOCK_CLEARCARD_FAIL                 =2012;//清除门卡失败
    public static final int ERROR_LOCK_ADDCARD_REGISTERED             =2013;//添加门卡时卡已被注册
    public static final int ERROR_LOCK_CARD_REGISTERFAIL               =2014;//门卡注册失败
    public static final int ERROR_LOCK_USER_NOTFIND                 =2015;//用户未找到
    /**
     * 2016 to 2019 are not assigned; this code sits apart at the top of the lock range.
     */
    public static final int ERROR_LOCK_OETHER                 =2020;//其他错误

    //设备操作返回提示
    public static final int ERROR_DEVCMD_NOINDENTIFY= 2101;//身份未识别
    public static final int ERROR_DEVCMD_PARMERROR= 2102;//参数异常
    public static final int ERROR_DEVCMD_USERLOGINFAIL     = 2103;
    public static final int ERROR_DEVCMD_USEROPERREFUSE     = 2104;
    public static final int ERROR_DEVCMD_USEREXPIRED= 2105;
    //电梯级别操作
    public static final int ERROR_ELEDEVCMD_INSERTLOCK = 2201;
    /**
     * The elevator range has only these two detail codes, 2201 and 2202.
     */
    public static final int ERROR_ELEDEVCMD_NOAUTHER = 2202;

    //灯光级别操作
    public static final int ERROR_LAMPDEVCMD_NOAUTHER = 2301;

    //网关级别错误
    public static final int ERROR_GATEWAY_WRITE_FAIL  = 3001; //网关写入失败
}
