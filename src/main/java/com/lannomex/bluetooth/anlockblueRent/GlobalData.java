/*
 * Holds shared static state and small static helpers. The message helpers post a Toast through
 * runOnUiThread, so worker threads can call them. VerifyBleResult turns the library's numeric
 * result codes into Chinese messages, and ParseLogData splits a lock-log result string into
 * LogData entries. The remaining helpers build an access QR string, AES-encrypt text to Base64,
 * and colour the part of a label after its colon. The static fields are plain shared variables
 * with no locking; any code can read or write them.
 */
package com.lannomex.bluetooth.anlockblueRent;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Base64;
import android.widget.Toast;

import com.lannomex.bluetooth.anlockblueRent.hotel.DataHouse;
import com.lannomex.bluetooth.blehomelibrary.AccessDoorControl;
import com.lannomex.bluetooth.blehomelibrary.ErrorConst;
import com.lannomex.bluetooth.blehomelibrary.LogData;
import com.lannomex.bluetooth.blehomelibrary.PromptConst;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * App-wide state and small helpers: messages, Bluetooth state, BLE result texts, QR strings.
 */
public class GlobalData {

    /**
     * Both start null, and nothing in this class assigns them; isBLEEnabled looks up its own
     * adapter instead of reading these.
     */
    public static BluetoothManager bluetoothManager = null;
    public static BluetoothAdapter mBluetoothAdapter = null;

    public static boolean engineerMode = false;   //工程模式
    /**
     * A plain static flag with no synchronisation, so it only guards against repeat dialogs when
     * it is set and read on the UI thread.
     */
    public static boolean isshow = false;         //对话框是否已打开(防止重复弹出)
    public static String loginuser = "";          //当前登录用户名
    /**
     * Stays null until another class assigns it.
     */
    public static ArrayList<DataHouse> houselist = null;   //当前楼栋的房间列表
    public static String houseState = "新增";      //新增房间的状态

    //联网锁WIFI盒子连接的云服务器地址与端口(主机名,由hosts解析)
    public static String wifiboxip = "cloud.example";
    public static String wifiboxport = "9999";

    /**
     * 显示失败信息(可在工作线程调用)
     */
    public static void ShowFailMsg(final Activity activity, final String msg) {
        // A Toast must be shown on the UI thread. runOnUiThread posts the Runnable when called
        // from a worker thread and runs it at once when already on the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * 显示成功信息(可在工作线程调用)
     */
    public static void ShowSuccessMsg(final Activity activity, final String msg) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * 蓝牙是否已打开
     */
    public static boolean isBLEEnabled(Activity activity) {
        // getAdapter() returns null on a device without Bluetooth, which the null check below
        // turns into false instead of a crash.
        final BluetoothManager manager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
        final BluetoothAdapter adapter = manager.getAdapter();
        return adapter != null && adapter.isEnabled();
    }

    /**
     * 蓝牙操作返回码转为文字
     */
    public static String VerifyBleResult(int result) {
        // Each case must be a distinct compile-time constant, so the ErrorConst and PromptConst
        // values cannot equal each other, 0 or -2, or this switch would not compile. Any other
        // code falls to the default: 99 gives 未知返回码:99.
        switch (result) {
            case 0:
                return "操作成功";
            case -2:
                return "设备或MAC地址无效";
            case ErrorConst.ERROR_DEVICE_RXSERVICE_NULL:
                return "远传服务获取失败";
            case ErrorConst.ERROR_DEVICE_RXCHAR_NULL:
                return "通信通道获取失败";
            case ErrorConst.ERROR_DEVICE_NOCONNECT:
                return "设备未连接";
            case ErrorConst.ERROR_DEVICE_ISUSED:
                return "设备正忙,请稍后再试";
            case ErrorConst.ERROR_DEVICE_UNAUTHORIZED:
                return "无权限,需要以管理员登录设备";
            case ErrorConst.ERROR_DEVICE_CONNECTTIMEOUT:
                return "连接超时";
            case ErrorConst.ERROR_DEVICE_AUTHERLEN:
                return "认证秘钥长度异常";
            case ErrorConst.ERROR_DEVICE_NOLOGIN:
                return "设备未登录";
            case ErrorConst.ERROR_DEVICE_NOINIT:
                return "设备未初始化";
            case ErrorConst.ERROR_DEVICE_REVTIMEOUT:
                return "设备应答超时";
            case ErrorConst.ERROR_LOCK_USER_LOGIN_FAIL:
                return "用户登录失败";
            case ErrorConst.ERROR_LOCK_USER_PASS_FAIL:
                return "用户密码校验失败";
            case ErrorConst.ERROR_LOCK_APARTKEY_VERIFY_FAIL:
                return "设备凭证核对失败";
            case ErrorConst.ERROR_LOCK_USER_DELETE_FAIL:
                return "用户清除失败";
            case ErrorConst.ERROR_LOCK_RENAME_FAIL:
                return "门锁命名失败";
            case ErrorConst.ERROR_LOCK_LOCKKEYSET_FAIL:
                return "锁开启密码设置失败";
            case ErrorConst.ERROR_LOCK_LOCKKEYVERIFY_FAIL:
                return "锁开启密码验证失败";
            case ErrorConst.ERROR_LOCK__FAIL:
                return "门锁操作失败";
            case ErrorConst.ERROR_LOCK_USER_ADD_FAIL:
                return "增加用户失败";
            case ErrorConst.ERROR_LOCK_USER_LIMITEDSET_FAIL:
                return "设置用户有效期失败";
            case ErrorConst.ERROR_LOCK_OPENPASSSET_FAIL:
                return "设置开门密码失败";
            case ErrorConst.ERROR_LOCK_CLEARCARD_FAIL:
                return "清除门卡失败";
            case ErrorConst.ERROR_LOCK_ADDCARD_REGISTERED:
                return "门卡已被注册";
            case ErrorConst.ERROR_LOCK_CARD_REGISTERFAIL:
                return "门卡注册失败";
            case ErrorConst.ERROR_LOCK_USER_NOTFIND:
                return "锁内找不到该用户";
            case ErrorConst.ERROR_LOCK_OETHER:
                return "门锁其他错误";
            case ErrorConst.ERROR_DEVCMD_NOINDENTIFY:
                return "身份未识别";
            case ErrorConst.ERROR_DEVCMD_PARMERROR:
                return "参数异常";
            case ErrorConst.ERROR_DEVCMD_USERLOGINFAIL:
                return "用户登录失败";
            case ErrorConst.ERROR_DEVCMD_USEROPERREFUSE:
                return "用户操作被拒绝";
            case ErrorConst.ERROR_DEVCMD_USEREXPIRED:
                return "用户已过期";
            case ErrorConst.ERROR_GATEWAY_WRITE_FAIL:
                return "网关写入失败";
            case ErrorConst.ERROR_TYPE_NOKNOW:
                return "未知异常";
            case PromptConst.PROMPT_CARD_PUTCARD:
                return "请放卡";
            case PromptConst.PROMPT_CARD_ADDSUCCESS:
                return "门卡添加成功";
            case PromptConst.PROMPT_CARD_REGISTERED:
                return "门卡已注册";
            case PromptConst.PROMPT_CARD_REGISTERFILE:
                return "门卡注册失败";
            case PromptConst.PROMPT_FINGER_PUTFINGER:
                return "请按指纹";
            case PromptConst.PROMPT_FINGER_ADDSUCCESS:
                return "指纹添加成功";
            default:
                return String.format("未知返回码:%d", result);
        }
    }

    /**
     * 开锁日志结果(BleGetLockLog):每条为"开门方式用户,yyyy-MM-dd HH:mm:ss",以"|"分隔
     */
    public static List<LogData> ParseLogData(String value) {
        // Null, empty or whitespace-only input gives an empty list, never null.
        List<LogData> list = new ArrayList<>();
        if (value == null || value.trim().length() == 0)
            return list;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // String.split takes a regex, so the pipe must be escaped; an unescaped pipe would split
        // between every character.
        for (String item : value.split("\\|")) {
            // Splits at the last comma, so the content part may itself contain commas: "a,b,t"
            // gives content "a,b" and time text "t". An entry with no comma at all is skipped.
            int pos = item.lastIndexOf(',');
            if (pos < 0)
                continue;
            LogData logData = new LogData();
            logData.setContent(item.substring(0, pos).trim());
            try {
                // A time that fails to parse leaves opentime2 unset, but the entry is still added
                // with its content.
                logData.setOpentime2(sdf.parse(item.substring(pos + 1).trim()));
            } catch (ParseException e) {
            }
            list.add(logData);
        }
        return list;
    }

    /**
     * 门禁/梯控二维码: 楼栋范围为startBuild..endBuild, 楼层不限(1..0xff)
     */
    public static String GetQRCodeString(String apartKey, String userflag, Date startTime, Date endTime,
                                         byte startBuildKey, byte endBuildKey) {
        return AccessDoorControl.GetQRCodeString(apartKey, userflag, startTime, endTime,
                startBuildKey, endBuildKey, (byte) 1, (byte) -1);
    }

    /**
     * AES(ECB/PKCS5Padding)加密, 结果为Base64字符串
     */
    public static String aesEncrypt(String content, String key) throws Exception {
        // AES needs a key of 16, 24 or 32 bytes, counted after UTF-8 encoding. A 16-character
        // ASCII key gives AES-128, and any other length makes cipher.init throw
        // InvalidKeyException.
        SecretKeySpec keySpec = new SecretKeySpec(key.getBytes("UTF-8"), "AES");
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, keySpec);
        byte[] encrypted = cipher.doFinal(content.getBytes("UTF-8"));
        // NO_WRAP keeps the Base64 output on one line, with no line breaks.
        return Base64.encodeToString(encrypted, Base64.NO_WRAP);
    }

    /**
     * 文字中":"后的内容着色
     */
    public static CharSequence SetTextViewColor(String text, int colorRes, Context context) {
        SpannableString span = new SpannableString(text);
        // Only the ASCII colon is matched. With no colon, indexOf returns -1, so start is 0 and
        // the whole text is coloured; for "剩余:5" start is 3 and only "5" is coloured.
        int start = text.indexOf(':') + 1;
        span.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, colorRes)),
                start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return span;
    }
}
