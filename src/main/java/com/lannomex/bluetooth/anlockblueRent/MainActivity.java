/*
 * Runs the main screen and every one-shot Bluetooth job started from its menu or from the room and
 * door screens, all on the one BleRentDevice built in onCreate. A job starts by setting bleOpttype
 * (and curHouse or curDoor for the init jobs) and showing the device picker. onDeviceSelected then
 * connects and logs in, and the library's callbacks drive the rest: onCallLogined runs
 * ExecuteBleOperate, and onCallCompleted runs BleOperateCompleted. Errors, disconnects and
 * timeouts clear the progress dialog. Each callback hands its UI work to runOnUiThread.
 */
package com.lannomex.bluetooth.anlockblueRent;

import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.GridView;

import com.lannomex.bluetooth.anlockblueRent.blescanner.ShowScanBleFragment;
import com.lannomex.bluetooth.anlockblueRent.hotel.DataDoorControl;
import com.lannomex.bluetooth.anlockblueRent.hotel.DataHouse;
import com.lannomex.bluetooth.anlockblueRent.hotel.RentDoorControlFragment;
import com.lannomex.bluetooth.anlockblueRent.hotel.RentHouseFragment;
import com.lannomex.bluetooth.anlockblueRent.newversion.BleProgressDialog;
import com.lannomex.bluetooth.anlockblueRent.newversion.ShowLogdataFragment;
import com.lannomex.bluetooth.anlockblueRent.sqlitedb.DBManager;
import com.lannomex.bluetooth.anlockblueRent.sqlitedb.SendCloudData;
import com.lannomex.bluetooth.blehomelibrary.BleError;
import com.lannomex.bluetooth.blehomelibrary.BlePrompt;
import com.lannomex.bluetooth.blehomelibrary.BleScanNew.LannomexBleDeviceItem;
import com.lannomex.bluetooth.blehomelibrary.LockUser;
import com.lannomex.bluetooth.blehomelibrary.rentblelock.BleRentDevice;
import com.lannomex.bluetooth.blehomelibrary.rentblelock.LannomexBleCallback;

import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * The main screen: the menu grid of AppAdapter2 with fragment_container over it. It runs the
 * one-shot BLE jobs of the menu and of the room/door screens on one BleRentDevice: pick a device
 * (ShowScanBleFragment), connect and log in, do the job, report the result.
 */
public class MainActivity extends AppCompatActivity implements BackHandledInterface,
        ShowScanBleFragment.OnDeviceSelectedListener {
    private static final String TAG = MainActivity.class.getSimpleName();
    private static final String BLETAG = "_MAIN";

    //蓝牙操作类型(bleOpttype): 1~3由主菜单设置
    public static final int BLEOPT_OPENDOOR = 1;     //选房开门
    public static final int BLEOPT_LOCKINFO = 2;     //锁状态查看
    public static final int BLEOPT_LOCKLOG = 3;      //开锁日志
    /**
     * Values 4 and 5 are set only by BleRentLockInit and BleControlInit, which also fill the
     * curHouse or curDoor that ExecuteBleOperate reads.
     */
    public static final int BLEOPT_INITLOCK = 4;     //初使化门锁
    public static final int BLEOPT_INITCONTROL = 5;  //初使化门禁/梯控

    public MainApplication mainApp;
    /**
     * 0 means no job is pending: ExecuteBleOperate's default branch then only disconnects, and
     * onDialogCanceled puts the value back to 0.
     */
    public int bleOpttype = 0;
    /**
     * Created once in onCreate and disconnected in onDestroy; every event it raises goes to
     * bleCallback below.
     */
    public BleRentDevice bleRentDevice;
    //联网锁WIFI盒子设置(WifiboxFragment)
    public String wifiname = "";
    public String wifipass = "";
    public String wifinamebak = "";
    public String wifipassbak = "";

    private BackHandledFragment mBackHandedFragment;
    /**
     * Set by the room or door screen through setHandler; BleOperateCompleted posts
     * MESSAGE_INIT_FINISH to it, and no message is sent while it is null.
     */
    private Handler mHandler = null;           //接收初始化结果的页面
    private GridView gridMenu;
    /**
     * The device picked last, read after the job for the lock-info page and for the door record's
     * MAC.
     */
    private LannomexBleDeviceItem curDevice = null;
    private DataHouse curHouse = null;         //待初使化门锁的房间
    private DataDoorControl curDoor = null;    //待初使化的门禁
    /**
     * Kept so each BleGetLockLog completion can add a page to the open log dialog.
     */
    private ShowLogdataFragment logFragment = null;
    /**
     * At most one exists, because showProgress dismisses the old dialog before creating a new one.
     */
    private BleProgressDialog progressDialog = null;

    /**
     * BIND_AUTO_CREATE creates CloudService if needed and keeps it bound until unbindService in
     * onDestroy; both callbacks only log.
     */
    private final ServiceConnection cloudConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(TAG, "CloudService connected");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "CloudService disconnected");
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mainApp = (MainApplication) getApplication();

        gridMenu = (GridView) findViewById(R.id.gridmainmenu);
        gridMenu.setAdapter(new AppAdapter2(this, getSupportFragmentManager()));
        //有页面显示时隐藏菜单
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // Any back-stack entry means a page covers fragment_container, so the grid hides;
                // when the stack empties the grid returns and the title goes back to the logged-in
                // apartment's name.
                if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                    gridMenu.setVisibility(View.GONE);
                } else {
                    gridMenu.setVisibility(View.VISIBLE);
                    if (mainApp.loginState && mainApp.apart != null)
                        setTitle(mainApp.apart.getApartname().trim());
                }
            }
        });

        // The callback is set right after construction and before any connect, so login and
        // completion events reach this activity.
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        bleRentDevice = new BleRentDevice(this, BLETAG, bluetoothManager.getAdapter());
        bleRentDevice.setLannomexBleCallback(bleCallback);

        //云端补发服务
        bindService(new Intent(this, CloudService.class), cloudConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        // Unbinding and disconnecting before super.onDestroy releases the service and any open BLE
        // link together with the activity.
        unbindService(cloudConnection);
        bleRentDevice.BleDisconnect();
        super.onDestroy();
    }

    @Override
    public void setSelectedFragment(BackHandledFragment selectedFragment) {
        this.mBackHandedFragment = selectedFragment;
    }

    @Override
    public void onBackPressed() {
        // The fragment registered through setSelectedFragment gets the first chance; if it does
        // not consume the press, a stacked page is popped, and only with an empty stack does the
        // activity handle back itself.
        if (mBackHandedFragment == null || !mBackHandedFragment.onBackPressed()) {
            if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                super.onBackPressed();
            } else {
                getSupportFragmentManager().popBackStack();
            }
        }
    }

    /**
     * 显示信息, status 0:成功 其他:失败 (可在工作线程调用)
     */
    public void showMessage(String msg, int status) {
        if (status == 0)
            GlobalData.ShowSuccessMsg(this, msg);
        else
            GlobalData.ShowFailMsg(this, msg);
    }

    public void setHandler(Handler handler) {
        mHandler = handler;
    }

    public String getSoftwareVersion() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * 初使化房间门锁: 选择门锁, 管理员登录, 写入房间的锁ID、房号、楼栋、楼层、房间号
     */
    public void BleRentLockInit(DataHouse house) {
        // Only state is set here; the connection waits for a device to be picked, and
        // onDeviceSelected then logs in as admin because bleOpttype is not BLEOPT_INITCONTROL.
        curHouse = house;
        bleOpttype = BLEOPT_INITLOCK;
        ShowScanBleFragment scanFragment = ShowScanBleFragment.newInstance(1, true,
                String.format("初使化门锁:%s", house.getHouseno().trim()));
        scanFragment.show(getSupportFragmentManager(), "ShowScanBleFragment");
    }

    /**
     * 初使化门禁/梯控: 选择设备, 门禁登录, 写入名称和楼栋楼层
     */
    public void BleControlInit(DataDoorControl door) {
        // This bleOpttype makes onDeviceSelected use BleConnectForAccessControl instead of the
        // admin login.
        curDoor = door;
        bleOpttype = BLEOPT_INITCONTROL;
        ShowScanBleFragment scanFragment = ShowScanBleFragment.newInstance(3, true,
                String.format("初使化门禁:%s", door.getName().trim()));
        scanFragment.show(getSupportFragmentManager(), "ShowScanBleFragment");
    }

    /**
     * 按房间资料写入当前连接门锁的楼栋楼层房间号(锁状态查看中锁ID为0时, 可在工作线程调用)
     */
    public void BleSetBFL_Admin(DataHouse house) {
        // Works on the lock already connected; a non-zero return is an immediate failure, while
        // success arrives later as the BleSetLockBuileFloor_Admin completion, which disconnects.
        int result = bleRentDevice.BleSetLockBuileFloor_Admin(house.getBuildkey(), house.getFloorkey(),
                (short) house.getRoomkey());
        if (result != 0)
            showMessage(GlobalData.VerifyBleResult(result), 1);
    }

    @Override
    public void onDeviceSelected(LannomexBleDeviceItem device) {
        curDevice = device;
        int result;
        // Door controls log in with the apartment key only; every other job logs in as admin with
        // key and password.
        if (bleOpttype == BLEOPT_INITCONTROL) {
            result = bleRentDevice.BleConnectForAccessControl(device, mainApp.apart.getApartkey().trim());
        } else {
            result = bleRentDevice.BleConnectForAdmin(device, mainApp.apart.getApartkey().trim(),
                    mainApp.apart.getApartpass().trim());
        }
        // A non-zero result is shown and the method returns before any progress dialog; bleOpttype
        // keeps its value.
        if (result != 0) {
            showMessage(GlobalData.VerifyBleResult(result), 1);
            return;
        }
        // From here the job goes on in bleCallback: onCallLogined, then onCallCompleted or
        // onCallError.
        showProgress(String.format("正在连接设备:%s", device.name));
    }

    @Override
    public void onDialogCanceled() {
        // Closing the picker without a choice drops the pending job, so a later login does not run
        // a stale one.
        bleOpttype = 0;
        curHouse = null;
        curDoor = null;
    }

    private void showProgress(String message) {
        hideProgress();
        progressDialog = BleProgressDialog.newInstance("蓝牙操作", message, View.VISIBLE);
        progressDialog.show(getSupportFragmentManager(), "BleProgressDialog");
    }

    private void hideProgress() {
        if (progressDialog != null) {
            // dismissAllowingStateLoss does not throw when it runs after the activity saved its
            // state, which can happen because BLE events come at any time.
            progressDialog.dismissAllowingStateLoss();
            progressDialog = null;
        }
    }

    /**
     * 登录设备后执行当前的蓝牙操作
     */
    private void ExecuteBleOperate() {
        // Starts at 0 so the log and default branches, which return no code, skip the failure
        // block below.
        int result = 0;
        switch (bleOpttype) {
            case BLEOPT_OPENDOOR:
                result = bleRentDevice.BleOpenDoor();
                break;
            case BLEOPT_LOCKINFO:
                //锁ID从锁内读取, 不与已知ID比较
                bleRentDevice.checkLockkey = false;
                result = bleRentDevice.BleGetLockInfoLockkey_Admin();
                break;
            case BLEOPT_LOCKLOG:
                //日志对话框打开时自行发起查询
                hideProgress();
                logFragment = ShowLogdataFragment.newInstance();
                logFragment.show(getSupportFragmentManager(), "ShowLogdataFragment");
                break;
            case BLEOPT_INITLOCK:
                result = bleRentDevice.BleInitLock_Admin(curHouse.getLockkey().trim(), curHouse.getHouseno().trim(),
                        InitAddUser(), curHouse.getBuildkey(), curHouse.getFloorkey(), (short) curHouse.getRoomkey());
                break;
            case BLEOPT_INITCONTROL:
                result = bleRentDevice.BleInitAccessControl(curDoor.getName().trim(), curDoor.getRoombuild(),
                        curDoor.getRoomfloor(), (short) 0);
                break;
            default:
                // No job is pending, for example after onDialogCanceled, so the login is dropped
                // at once.
                bleRentDevice.BleDisconnect();
                hideProgress();
                break;
        }
        // A non-zero code means the command was refused: the spinner is cleared, the code is shown
        // as text and the link is closed.
        if (result != 0) {
            hideProgress();
            showMessage(GlobalData.VerifyBleResult(result), 1);
            bleRentDevice.BleDisconnect();
        }
    }

    /**
     * 入住默认设置(SETISADD)打开时, 初使化门锁时一并写入的用户; 未打开时为null
     */
    private LockUser InitAddUser() {
        // The check-in defaults live in the ANLOCKSHARE preferences; with SETISADD off, the lock
        // is initialised with no user.
        SharedPreferences sp = getSharedPreferences("ANLOCKSHARE", MODE_PRIVATE);
        if (!sp.getBoolean("SETISADD", false))
            return null;
        // Both times must match yyyy-MM-dd HH:mm; a time in any other form throws ParseException,
        // the message is shown and the init goes on with null.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        try {
            return new LockUser(sp.getString("SETUSERNAME", ""), sp.getString("SETPASS", ""),
                    sp.getString("SETOPENPASS", ""), sdf.parse(sp.getString("SETSTARTTIME", "")),
                    sdf.parse(sp.getString("SETENDTIME", "")));
        } catch (ParseException e) {
            showMessage("入住日期转换出错", 1);
            return null;
        }
    }

    /**
     * 蓝牙操作完成
     */
    private void BleOperateCompleted(String callname, String value) {
        // callname is the library method that finished, so the cases mirror the commands sent by
        // ExecuteBleOperate and BleSetBFL_Admin.
        switch (callname) {
            case "BleOpenDoor":
                hideProgress();
                showMessage("开门成功", 0);
                bleRentDevice.BleDisconnect();
                break;
            case "BleGetLockInfoLockkey_Admin": {
                hideProgress();
                //用户数|电压|锁内时间|固件版本
                String[] info = value.split("\\|", -1);
                LockInfoFragment lockInfoFragment = LockInfoFragment.newInstance(bleRentDevice.deviceLockkey,
                        info[2], info[3], Integer.parseInt(info[1].trim()), Integer.parseInt(info[0].trim()), curDevice);
                // The info page replaces fragment_container and goes on the back stack, which
                // hides the grid and lets back return to the menu.
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.fragment_container, lockInfoFragment);
                transaction.addToBackStack(null);
                transaction.commit();
            }
                break;
            case "BleGetLockLog":
                // Each log completion carries one page; with no dialog open, the page is dropped.
                if (logFragment != null)
                    logFragment.addPage(value);
                break;
            case "BleInitLock_Admin": {
                hideProgress();
                showMessage("门锁初使化成功", 0);
                //经补发队列(CloudService)通知云端房间门锁已初使化
                DBManager dbManager = new DBManager(this);
                dbManager.add(new SendCloudData("SetHouseInit", String.format("houseid=%s,verifydata=%s",
                        curHouse.getHouseid().trim(), mainApp.dataLogin.token)));
                dbManager.closeDB();
                // Posted only if a screen called setHandler; the room screen receives the house id
                // under the key houseid.
                if (mHandler != null) {
                    Message msg = mHandler.obtainMessage(RentHouseFragment.MESSAGE_INIT_FINISH);
                    Bundle bundle = new Bundle();
                    bundle.putString("houseid", curHouse.getHouseid());
                    msg.setData(bundle);
                    mHandler.sendMessage(msg);
                }
            }
                break;
            case "BleInitAccessControl":
                hideProgress();
                bleRentDevice.BleDisconnect();
                // The door record keeps the trimmed MAC of the device just initialised, before the
                // door screen gets an empty MESSAGE_INIT_FINISH.
                curDoor.setMac(curDevice.mac.trim());
                if (mHandler != null)
                    mHandler.sendEmptyMessage(RentDoorControlFragment.MESSAGE_INIT_FINISH);
                break;
            case "BleSetLockBuileFloor_Admin":
                showMessage("门锁楼栋楼层设置成功", 0);
                bleRentDevice.BleDisconnect();
                break;
            default:
                break;
        }
    }

    /**
     * 出错操作的提示文字
     */
    private String BleErrorText(String callname) {
        // Both login names map to one text, so a failed admin login and a failed door login read
        // the same.
        switch (callname) {
            case "BleLoginLockForAdmin":
            case "BleLoginLockForAccessControl":
                return "设备登录失败";
            case "BleOpenDoor":
                return "开门失败";
            case "BleGetLockInfoLockkey_Admin":
                return "读取门锁信息失败";
            case "BleGetLockLog":
                return "读取开锁日志失败";
            case "BleInitLock_Admin":
                return "门锁初使化失败";
            case "BleInitAccessControl":
                return "门禁初使化失败";
            case "BleSetLockBuileFloor_Admin":
                return "门锁楼栋楼层设置失败";
            default:
                return "蓝牙操作失败";
        }
    }

    private final LannomexBleCallback bleCallback = new LannomexBleCallback() {
        @Override
        public void onCallError(final String callname, final BleError bleErrorCode) {
            Log.w(TAG, "ble error:" + callname);
            // Dialogs, fragments and messages are touched on the main thread, so the handling is
            // posted through runOnUiThread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hideProgress();
                    // The log dialog has its own spinner, which is cleared only when the error is
                    // from the log read.
                    if (logFragment != null && callname.equals("BleGetLockLog"))
                        logFragment.hideProgress();
                    showMessage(BleErrorText(callname) + ":" + bleErrorCode.getErrorMessage(), 1);
                    // Any error ends the job by closing the link.
                    bleRentDevice.BleDisconnect();
                }
            });
        }

        @Override
        public void onCallConnected(LannomexBleDeviceItem deviceItem) {
            // Connecting alone starts nothing; the job runs only after login.
            Log.d(TAG, "connected:" + deviceItem.mac);
        }

        @Override
        public void onCallDisconnected(LannomexBleDeviceItem deviceItem) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A dropped link clears the spinner even when no completion or error arrived.
                    hideProgress();
                }
            });
        }

        @Override
        public void onCallLogined(LannomexBleDeviceItem deviceItem) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ExecuteBleOperate();
                }
            });
        }

        @Override
        public void onCallCompleted(final String callname, final String value) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    BleOperateCompleted(callname, value);
                }
            });
        }

        @Override
        public void onCallPrompt(String callname, BlePrompt blePrompt) {
            Log.d(TAG, callname + ":" + blePrompt.getPromtpMessage());
        }

        @Override
        public void onConnectTimeout(LannomexBleDeviceItem deviceItem) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hideProgress();
                    showMessage("连接设备超时", 1);
                }
            });
        }
    };
}
