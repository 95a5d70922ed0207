/*
 * Runs one room's page. On creation it adds the room content fragment, scans for the BLE lock
 * whose advertised name equals the house number, and connects to it as admin. After login it reads
 * the lock's users into lockuserlist. The lock library calls back off the main thread; every
 * result is moved to it and routed by call name to the fragment found by tag. Syncing works in
 * four steps: MakeSysQueue builds the commands, the caller stores them in synqueue, and
 * ExecuteSynQueue issues them one at a time. Each completion starts the next command until the
 * queue is empty or an error calls FinishSync.
 */
package com.lannomex.bluetooth.anlockblueRent.newversion;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.lannomex.bluetooth.anlockblueRent.BackHandledFragment;
import com.lannomex.bluetooth.anlockblueRent.BackHandledInterface;
import com.lannomex.bluetooth.anlockblueRent.GlobalData;
import com.lannomex.bluetooth.anlockblueRent.MainApplication;
import com.lannomex.bluetooth.anlockblueRent.R;
import com.lannomex.bluetooth.anlockblueRent.hotel.DataHouse;
import com.lannomex.bluetooth.anlockblueRent.hotel.DataRent;
import com.lannomex.bluetooth.blehomelibrary.BleError;
import com.lannomex.bluetooth.blehomelibrary.BlePrompt;
import com.lannomex.bluetooth.blehomelibrary.BleScanNew.LannomexBleDeviceItem;
import com.lannomex.bluetooth.blehomelibrary.BleScanNew.LannomexBleScan;
import com.lannomex.bluetooth.blehomelibrary.BleScanNew.LannomexBleScanCallback;
import com.lannomex.bluetooth.blehomelibrary.LockUser;
import com.lannomex.bluetooth.blehomelibrary.rentblelock.BleRentDevice;
import com.lannomex.bluetooth.blehomelibrary.rentblelock.LannomexBleCallback;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 房间管理页面:房间的租客列表(RoomContentFragment及租客页面放在room_container中),
 * 打开时查找并连接该房间的门锁(锁名=房号),以管理员登录;门锁的操作结果在这里回调给各页面。
 */
public class ShowRoomActivity extends AppCompatActivity implements BackHandledInterface {
    private static final String BLETAG = "_ROOM";          //门锁广播标签
    private static final String SCANTAG = "_ROOMSCAN";     //扫描广播标签
    /**
     * If no matching lock appears within this time, onScanTimeout shows the not-found state and no
     * retry is made.
     */
    private static final int SCAN_TIME = 10000;            //查找门锁的时间(毫秒)
    /**
     * Item ids added in onCreateOptionsMenu and matched in onOptionsItemSelected.
     */
    private static final int MENU_LOCKUSER = 1;
    private static final int MENU_LOCKLOG = 2;

    public MainApplication mainApp;
    public BleRentDevice bleDevice;
    public DataHouse curhouse;
    public ArrayList<DataRent> rentlist = new ArrayList<>();       //房间租客
    /**
     * Besides the full refill after login, sync completions append checked-in users and remove
     * checked-out ones. Its size in the subtitle therefore tracks the lock without a re-read.
     */
    public ArrayList<LockUser> lockuserlist = new ArrayList<>();   //锁内用户
    /**
     * Filled from outside before ExecuteSynQueue; a null queue is treated as empty, and FinishSync
     * clears it.
     */
    public SynQueue synqueue;
    /**
     * 门锁已连接并以管理员登录
     */
    public boolean isReady = false;
    /**
     * 联网公寓锁(Locktype==1)
     */
    public boolean isNetLock = false;
    /**
     * 联网锁可经网络操作(手机网络已连接)
     */
    public boolean isNetOnline = false;

    /**
     * Set by fragments through setSelectedFragment and asked first when Back is pressed.
     */
    private BackHandledFragment mBackHandedFragment;
    private LannomexBleScan bleScan;
    /**
     * Set on the first match so that later scan lists are ignored and ConnectLock runs only once.
     */
    private boolean isLockFound = false;
    /**
     * Shown in the subtitle only while isReady is false.
     */
    private String deviceState = "";                //门锁连接状态文字
    /**
     * At most one dialog exists at a time, because ShowBleProgress dismisses the previous one
     * first.
     */
    private BleProgressDialog progressDialog = null;
    /**
     * While true, check-in and checkout completions advance the queue instead of going to the
     * guest pages.
     */
    private boolean isSyncing = false;              //正在执行同步队列
    /**
     * The command whose BLE call is in flight; its completion handler reads the lockuser from it.
     */
    private SynCommand curSynCommand = null;
    /**
     * Created during activity construction on the main thread, so the Runnables posted to it run
     * there.
     */
    private Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_room);
        mainApp = (MainApplication) getApplication();
        // The room arrives as the serializable extra "house"; every lock call uses its house
        // number and lock key.
        curhouse = (DataHouse) getIntent().getSerializableExtra("house");
        isNetLock = curhouse.getLocktype() == 1;

        FragmentManager fm = getSupportFragmentManager();
        // After recreation the fragment manager restores the existing fragment, so it is added
        // only when the tag is not yet present.
        if (fm.findFragmentByTag("roomContentFragment") == null) {
            FragmentTransaction fragmentTransaction = fm.beginTransaction();
            fragmentTransaction.add(R.id.room_container, RoomContentFragment.newInstance(), "roomContentFragment");
            fragmentTransaction.commit();
        }
        refHouseInfo();
        InitBle();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // bleScan stays null when Bluetooth was off, because InitBle returns before creating it.
        if (bleScan != null)
            bleScan.stopScan();
        // The callback is detached before disconnecting, so no handler of this activity is set
        // when the disconnect happens.
        bleDevice.setLannomexBleCallback(null);
        bleDevice.BleDisconnect();
    }

    /**
     * 查找本房间的门锁:门锁广播的名称为房号
     */
    private void InitBle() {
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = bluetoothManager.getAdapter();
        // The device object is created before the adapter check, so onDestroy can always call it
        // even when no scan was started.
        bleDevice = new BleRentDevice(this, BLETAG, adapter);
        bleDevice.setLannomexBleCallback(bleCallback);
        // A null adapter means the device has no Bluetooth. In both cases only the state text is
        // shown, and isReady stays false.
        if (adapter == null || !adapter.isEnabled()) {
            deviceState = "蓝牙未开启";
            refDeviceinfo();
            return;
        }
        bleScan = new LannomexBleScan(this, SCANTAG, adapter);
        bleScan.setLannomexBleScanCallback(scanCallback);
        deviceState = "正在查找门锁...";
        refDeviceinfo();
        bleScan.startScan(SCAN_TIME);
    }

    private final LannomexBleScanCallback scanCallback = new LannomexBleScanCallback() {
        @Override
        public void onCallError(BleError bleError) {
        }

        @Override
        public void onScanList(ArrayList<LannomexBleDeviceItem> devlist) {
            // Scan lists can keep arriving until the posted stopScan runs. This flag makes any
            // later list return at once.
            if (isLockFound)
                return;
            for (LannomexBleDeviceItem item : devlist) {
                // 门锁类型0和1,名称为本房间房号
                if ((item.deviceType == 0 || item.deviceType == LannomexBleDeviceItem.DEVICE_TYPE_LOCK) && item.name != null
                        && item.name.trim().equals(curhouse.getHouseno().trim())) {
                    // The flag is set before posting, so a list arriving before the Runnable runs
                    // cannot queue a second connect.
                    isLockFound = true;
                    final LannomexBleDeviceItem lockitem = item;
                    // 扫描回调中不停止扫描,在主线程中停止并连接
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            bleScan.stopScan();
                            ConnectLock(lockitem);
                        }
                    });
                    return;
                }
            }
        }

        @Override
        public void onScanTimeout() {
            // Only the state text changes; the scan is not restarted.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    deviceState = "未找到门锁";
                    refDeviceinfo();
                }
            });
        }
    };

    /**
     * 以管理员连接门锁,连接后自动登录
     */
    private void ConnectLock(LannomexBleDeviceItem item) {
        deviceState = "正在连接门锁...";
        refDeviceinfo();
        ShowBleProgress(String.format("正在连接门锁:%s", curhouse.getHouseno().trim()));
        int result = bleDevice.BleConnectForAdmin(item, mainApp.apart.getApartkey().trim(), mainApp.apart.getApartpass());
        // A non-zero result is a synchronous refusal and no callback will follow, so the progress
        // and failure state are handled here.
        if (result != 0) {
            DismissBleProgress();
            deviceState = "门锁连接失败";
            refDeviceinfo();
            GlobalData.ShowFailMsg(this, GlobalData.VerifyBleResult(result));
        }
    }

    /**
     * Any exception from creating or showing the dialog leaves progressDialog null, so later
     * dismiss calls do nothing.
     */
    private void ShowBleProgress(String message) {
        try {
            DismissBleProgress();
            progressDialog = BleProgressDialog.newInstance("门锁", message, View.VISIBLE);
            progressDialog.show(getSupportFragmentManager(), "bleProgressDialog");
        } catch (Exception ex) {
            progressDialog = null;
        }
    }

    private void DismissBleProgress() {
        if (progressDialog != null) {
            // The allowing-state-loss form also works after the activity's state has been saved,
            // where a plain dismiss would throw.
            progressDialog.dismissAllowingStateLoss();
            progressDialog = null;
        }
    }

    /**
     * 门锁的连接、登录与操作结果(在蓝牙线程回调,转到主线程处理)
     */
    private final LannomexBleCallback bleCallback = new LannomexBleCallback() {
        @Override
        public void onCallError(final String callname, final BleError bleErrorCode) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    OnBleError(callname, bleErrorCode.getErrorMessage());
                }
            });
        }

        @Override
        public void onCallConnected(LannomexBleDeviceItem deviceItem) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    deviceState = "门锁已连接,正在登录...";
                    refDeviceinfo();
                }
            });
        }

        @Override
        public void onCallDisconnected(LannomexBleDeviceItem deviceItem) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DismissBleProgress();
                    // Clearing isReady makes both menu items refuse until the next login. A
                    // running sync is ended so that isSyncing cannot stay set with no lock to
                    // answer.
                    isReady = false;
                    deviceState = "门锁已断开";
                    if (isSyncing) {
                        GlobalData.ShowFailMsg(ShowRoomActivity.this, "门锁已断开,同步未完成");
                        FinishSync();
                    }
                    refDeviceinfo();
                }
            });
        }

        @Override
        public void onCallLogined(LannomexBleDeviceItem deviceItem) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DismissBleProgress();
                    // isReady is set before refDeviceinfo, so the subtitle switches to the user
                    // count; it shows 0 until the user list is read.
                    isReady = true;
                    deviceState = "门锁已登录";
                    refDeviceinfo();
                    //读取锁内用户,租客的退房、续租、改密码、发卡按用户名在锁内用户中查找编号
                    bleDevice.BleGetAllUserForAdmin(curhouse.getLockkey().trim());
                }
            });
        }

        @Override
        public void onCallCompleted(final String callname, final String value) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    OnBleCompleted(callname, value);
                }
            });
        }

        @Override
        public void onCallPrompt(String callname, final BlePrompt blePrompt) {
            GlobalData.ShowSuccessMsg(ShowRoomActivity.this, blePrompt.getPromtpMessage());
        }

        @Override
        public void onConnectTimeout(LannomexBleDeviceItem deviceItem) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DismissBleProgress();
                    deviceState = "门锁连接超时";
                    refDeviceinfo();
                    GlobalData.ShowFailMsg(ShowRoomActivity.this, "门锁连接超时");
                }
            });
        }
    };

    /**
     * 门锁操作完成,按操作名称回调发起操作的页面
     */
    private void OnBleCompleted(String callname, String value) {
        FragmentManager fm = getSupportFragmentManager();
        switch (callname) {
            case "BleCheckIn_Admin": {
                if (isSyncing) {
                    // value is the new user id as decimal text and must fit a byte (-128 to 127).
                    // The id is stored on the queued user, which is then appended, so lockuserlist
                    // matches the lock without a re-read.
                    curSynCommand.lockuser.setUserid(Byte.parseByte(value.trim()));
                    lockuserlist.add(curSynCommand.lockuser);
                    ExecuteNextSynCommand();
                    break;
                }
                // Outside a sync, the id goes to the guest page; if that page is no longer
                // present, the result is dropped.
                Fragment f = fm.findFragmentByTag("guestContentFragment");
                if (f != null)
                    ((GuestContentFragment) f).CallSaveRent(Byte.parseByte(value.trim()));
            }
            break;
            case "BleCheckoutForId_Admin": {
                if (isSyncing) {
                    // Removes the queued user object, which MakeSysQueue took from its lockusers
                    // argument.
                    lockuserlist.remove(curSynCommand.lockuser);
                    ExecuteNextSynCommand();
                    break;
                }
                Fragment f = fm.findFragmentByTag("guestEditFragment");
                if (f != null)
                    ((GuestEditFragment) f).CallRentExit();
            }
            break;
            case "BleContinueForName_Admin": {
                Fragment f = fm.findFragmentByTag("guestEditFragment");
                if (f != null)
                    ((GuestEditFragment) f).CallRentRenew();
            }
            break;
            case "BleSetUserpassForAdmin": {
                Fragment f = fm.findFragmentByTag("guestEditFragment");
                if (f != null)
                    ((GuestEditFragment) f).CallRentEditPass();
            }
            break;
            case "BleGetAllUserForAdmin": {
                // The date format matches the lock library's JSON for the LockUser date fields. A
                // null result, for example from an empty value, leaves the list empty.
                Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
                ArrayList<LockUser> users = gson.fromJson(value, new TypeToken<ArrayList<LockUser>>() {
                }.getType());
                // 锁用户列表页面显示的就是lockuserlist,原地更新
                lockuserlist.clear();
                if (users != null)
                    lockuserlist.addAll(users);
                refDeviceinfo();
                Fragment f = fm.findFragmentByTag("showLockuserFragment");
                if (f != null) {
                    ShowLockuserFragment lockuserFragment = (ShowLockuserFragment) f;
                    // The adapter is notified and the spinner hidden before makeSysc, so makeSysc
                    // runs only after the list has been refilled and redrawn.
                    lockuserFragment.mAdapter.notifyDataSetChanged();
                    lockuserFragment.hideProgress();
                    lockuserFragment.makeSysc();
                }
            }
            break;
            case "BleGetLockLog": {
                Fragment f = fm.findFragmentByTag("showLogdataFragment");
                if (f != null)
                    ((ShowLogdataFragment) f).addPage(value);
            }
            break;
            case "BleAddCard":
                GlobalData.ShowSuccessMsg(this, value);
                break;
            case "BleClearCard":
                GlobalData.ShowSuccessMsg(this, "卡片已清除");
                break;
            default:
                break;
        }
    }

    /**
     * 门锁操作失败
     */
    private void OnBleError(String callname, String reason) {
        DismissBleProgress();
        GlobalData.ShowFailMsg(this, BleErrorText(callname) + ":" + reason);
        FragmentManager fm = getSupportFragmentManager();
        if (isSyncing) {
            FinishSync();
        }
        if (callname.equals("BleGetAllUserForAdmin")) {
            Fragment f = fm.findFragmentByTag("showLockuserFragment");
            if (f != null)
                ((ShowLockuserFragment) f).hideProgress();
        }
        if (callname.equals("BleGetLockLog")) {
            Fragment f = fm.findFragmentByTag("showLogdataFragment");
            if (f != null)
                ((ShowLogdataFragment) f).hideProgress();
        }
    }

    /**
     * 出错操作的提示文字
     */
    private String BleErrorText(String callname) {
        switch (callname) {
            case "BleLoginLockForAdmin":
                return "门锁登录失败";
            case "BleCheckIn_Admin":
                return "租客写入门锁失败";
            case "BleCheckoutForId_Admin":
                return "删除锁内用户失败";
            case "BleContinueForName_Admin":
                return "门锁续租失败";
            case "BleSetUserpassForAdmin":
                return "门锁密码修改失败";
            case "BleGetAllUserForAdmin":
                return "读取锁内用户失败";
            case "BleGetLockLog":
                return "读取开锁日志失败";
            case "BleAddCard":
                return "卡片添加失败";
            case "BleClearCard":
                return "卡片清除失败";
            default:
                return "门锁操作失败";
        }
    }

    /**
     * 登录过期:注销登录并退出房间页面
     */
    public void ExitForSentResult() {
        // Signs the session out and returns RESULT_CANCELED to the caller before closing.
        mainApp.AuthFail();
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * 刷新门锁信息:连接状态、锁内用户数、联网锁是否可用
     */
    public void refDeviceinfo() {
        // The online flag is recomputed on every refresh, so it reflects the network at the last
        // call. For example, a logged-in network lock with 3 users shows the user count followed
        // by the online suffix. A lock with Locktype other than 1 gets no suffix.
        isNetOnline = isNetLock && NetworkConnected();
        String info;
        if (isReady)
            info = String.format("门锁已连接 锁内用户:%d人", lockuserlist.size());
        else
            info = deviceState;
        if (isNetLock)
            info += isNetOnline ? " 联网锁在线" : " 联网锁离线";
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar returns null when the theme has no action bar; then nothing is
        // shown.
        if (actionBar != null)
            actionBar.setSubtitle(info);
    }

    private boolean NetworkConnected() {
        ConnectivityManager con = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network, which counts as
        // offline.
        NetworkInfo networkInfo = con.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * 刷新房间信息:房号、状态、租客数
     */
    public void refHouseInfo() {
        setTitle(String.format("房间:%s %s 租客:%d人", curhouse.getHouseno().trim(),
                curhouse.getHousestate().trim(), curhouse.getRentcount()));
    }

    /**
     * 比对锁内用户与房间租客(按姓名):锁内有而没有租客记录的用户从锁内删除,
     * 已入住而锁内没有的租客写入锁内
     */
    public SynQueue MakeSysQueue(ArrayList<LockUser> lockusers, List<DataRent> rents) {
        SynQueue queue = new SynQueue();
        for (LockUser user : lockusers) {
            boolean isFind = false;
            for (DataRent rent : rents) {
                if (rent.getCustname().trim().equals(user.getUsername().trim())) {
                    isFind = true;
                    break;
                }
            }
            if (!isFind)
                queue.offer(new SynCommand(SynCommand.SYN_DELETE_LOCKUSER, user));
        }
        for (DataRent rent : rents) {
            if (!rent.getRentstate().trim().equals("入住"))
                continue;
            boolean isFind = false;
            for (LockUser user : lockusers) {
                if (rent.getCustname().trim().equals(user.getUsername().trim())) {
                    isFind = true;
                    break;
                }
            }
            if (isFind)
                continue;
            // The new user has no lock id yet; the check-in completion assigns it.
            LockUser user = new LockUser();
            user.setUsername(rent.getCustname().trim());
            user.setUserpass(rent.getRentpass().trim());
            // 开门密码未单独设置时与登录密码相同(入住时两者相同)
            if (rent.getRentopenpass() != null && rent.getRentopenpass().trim().length() > 0)
                user.setOpenpass(rent.getRentopenpass().trim());
            else
                user.setOpenpass(rent.getRentpass().trim());
            // Either limit may be null when the rent time cannot be parsed.
            user.setLimitedstart(ParseRentTime(rent.getStarttime()));
            user.setLimitedend(ParseRentTime(rent.getEndtime()));
            queue.offer(new SynCommand(SynCommand.SYN_ADD_LOCKUSER, user));
        }
        return queue;
    }

    /**
     * 租住时间"yyyy-MM-ddTHH:mm:ss"(修改后的租客为"yyyy-MM-ddTHH:mm")
     */
    private Date ParseRentTime(String time) {
        // The 'T' separator becomes a space. A value with only hours and minutes fails the seconds
        // pattern and matches the second one; anything else returns null.
        String str = time.replace("T", " ").trim();
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(str);
        } catch (ParseException e) {
            try {
                return new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(str);
            } catch (ParseException e1) {
                return null;
            }
        }
    }

    /**
     * 经蓝牙逐条执行同步队列,全部完成或出错后通知锁用户页面
     */
    public void ExecuteSynQueue() {
        // The flag is set before the first command, so its completion is already routed back into
        // the queue.
        isSyncing = true;
        ExecuteNextSynCommand();
    }

    private void ExecuteNextSynCommand() {
        // An empty or null queue reports completion at once, which is also how a normal sync ends
        // after its last command.
        if (synqueue == null || synqueue.isEmpty()) {
            GlobalData.ShowSuccessMsg(this, "同步完成");
            FinishSync();
            return;
        }
        // One command is polled per call; the next call comes from OnBleCompleted when this
        // command's BLE operation finishes.
        curSynCommand = synqueue.poll();
        int result = 0;
        switch (curSynCommand.command) {
            case SynCommand.SYN_DELETE_LOCKUSER:
                // Deletion uses the id read from the lock, so only users taken from the lock's
                // list can be deleted this way.
                result = bleDevice.BleCheckoutForId_Admin(curhouse.getLockkey().trim(), curSynCommand.lockuser.getUserid());
                break;
            case SynCommand.SYN_ADD_LOCKUSER:
                result = bleDevice.BleCheckIn_Admin(curhouse.getLockkey().trim(), curSynCommand.lockuser);
                break;
        }
        // A non-zero result is a synchronous refusal with no callback to follow, so the sync stops
        // here.
        if (result != 0) {
            GlobalData.ShowFailMsg(this, GlobalData.VerifyBleResult(result));
            FinishSync();
        }
    }

    private void FinishSync() {
        isSyncing = false;
        curSynCommand = null;
        // Leftover commands are discarded, so a later ExecuteSynQueue cannot resume a stale queue.
        if (synqueue != null)
            synqueue.clear();
        Fragment f = getSupportFragmentManager().findFragmentByTag("showLockuserFragment");
        if (f != null) {
            ShowLockuserFragment lockuserFragment = (ShowLockuserFragment) f;
            lockuserFragment.mAdapter.notifyDataSetChanged();
            lockuserFragment.syncFinish();
        }
        refDeviceinfo();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_LOCKUSER, 0, "锁用户").setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        menu.add(Menu.NONE, MENU_LOCKLOG, 1, "开锁日志").setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_LOCKUSER:
                // Both dialogs talk to the lock, so they open only after login.
                if (!isReady) {
                    GlobalData.ShowFailMsg(this, "门锁未连接");
                    return true;
                }
                // The dialog receives lockuserlist itself, which is why the list is only ever
                // changed in place.
                ShowLockuserFragment.newInstance(lockuserlist).show(getSupportFragmentManager(), "showLockuserFragment");
                return true;
            case MENU_LOCKLOG:
                if (!isReady) {
                    GlobalData.ShowFailMsg(this, "门锁未连接");
                    return true;
                }
                ShowLogdataFragment.newInstance().show(getSupportFragmentManager(), "showLogdataFragment");
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void setSelectedFragment(BackHandledFragment selectedFragment) {
        this.mBackHandedFragment = selectedFragment;
    }

    @Override
    public void onBackPressed() {
        // The selected fragment handles Back first. Otherwise one back-stack entry is popped, or
        // the activity finishes when the stack is empty.
        if (mBackHandedFragment == null || !FragmentBackPressed(mBackHandedFragment)) {
            if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                super.onBackPressed();
            } else {
                getSupportFragmentManager().popBackStack();
            }
        }
    }

    /**
     * onBackPressed在BackHandledFragment中为protected,经本包中的子类调用
     */
    private boolean FragmentBackPressed(BackHandledFragment fragment) {
        if (fragment instanceof RoomContentFragment)
            return ((RoomContentFragment) fragment).onBackPressed();
        if (fragment instanceof GuestContentFragment)
            return ((GuestContentFragment) fragment).onBackPressed();
        if (fragment instanceof GuestEditFragment)
            return ((GuestEditFragment) fragment).onBackPressed();
        // Any other fragment type falls back to the activity's default Back handling.
        return false;
    }
}
