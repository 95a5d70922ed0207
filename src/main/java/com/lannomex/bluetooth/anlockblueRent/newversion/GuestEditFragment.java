/*
 * Shows one tenant's rental record for editing and carries out that tenant's lock and server
 * operations: saving details, check-out, renewal, card add and clear, freeze, password change and
 * two QR codes. A one-second timer drives a Handler that enables or greys out the action buttons
 * from the rent state and the activity's lock flags, and sets netlockCheckin. Each click handler
 * reads that flag to choose between Bluetooth calls on mActivity.bleDevice and SOAP calls. Every
 * Response* method packs the login token into a parameter map and starts an HttpThread, which
 * calls the service and, on success, updates current, the activity's lists and house counters
 * before popping back.
 */
package com.lannomex.bluetooth.anlockblueRent.newversion;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.lannomex.bluetooth.anlockblueRent.BackHandledFragment;
import com.lannomex.bluetooth.anlockblueRent.GlobalData;
import com.lannomex.bluetooth.anlockblueRent.R;
import com.lannomex.bluetooth.anlockblueRent.hotel.CallWebService;
import com.lannomex.bluetooth.anlockblueRent.hotel.DataRent;
import com.lannomex.bluetooth.anlockblueRent.hotel.RentHouseFragment;
import com.lannomex.bluetooth.anlockblueRent.newversion.datatype.DataResult;
import com.lannomex.bluetooth.anlockblueRent.utility.CommProgressDialog;
import com.lannomex.bluetooth.anlockblueRent.utility.MyDatePickerDialog;
import com.lannomex.bluetooth.anlockblueRent.utility.SecurityEncode;
import com.lannomex.bluetooth.anlockblueRent.utility.ZxingQrcode;
import com.lannomex.bluetooth.blehomelibrary.LockUser;
import com.beardedhen.androidbootstrap.BootstrapButton;
import com.beardedhen.androidbootstrap.BootstrapEditText;
import com.beardedhen.androidbootstrap.api.defaults.DefaultBootstrapBrand;
import com.google.gson.Gson;
import com.google.zxing.WriterException;

import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.ksoap2.serialization.SoapObject;

/**
 * All edited state lives in current and in fields of the host activity rather than in a Bundle, so
 * the host must be a ShowRoomActivity exposing lockuserlist, rentlist, bleDevice, curhouse and
 * mainApp.
 */
public class GuestEditFragment extends BackHandledFragment {
    /**
     * Filled in by InitView. The timer that touches them is started in onStart, which runs after
     * onCreateView, so they are already set when the first tick arrives.
     */
    BootstrapButton btnAddcard,btnClearcard,btnExit,btnRentSave,btnEditPass,btnCancel;
    /**
     * The rent record being edited. The save, renewal, freeze and password flows change this
     * object in place, and the result branches read its name and rent id for their messages.
     */
    DataRent current;
    BootstrapEditText beditStart,beditStarttime,beditEnd,beditEndtime,beditPwd,beditName,beditIdcard,beditMobile,beditCach;
    Switch switchSendsms;
    /**
     * Makes onBackPressed pop the back stack at most once. After the first pop it returns false,
     * so later back presses fall through to whatever BackHandledFragment or the host does.
     */
    private boolean hadIntercept;
    /**
     * Set by a cast in onAttach. Every handler dereferences it without a null check, so it is
     * valid only while the fragment is attached.
     */
    private ShowRoomActivity mActivity;
    BootstrapButton btnRenew,btnControlQrcode,btnUserLoginQrcode;
    /**
     * A fresh Timer is made on every onStart, because a java.util.Timer that has been cancelled
     * cannot schedule new tasks.
     */
    private Timer mTimer;
    private TimerTask mTimerTask;
    private CommProgressDialog progressDialog = null;
    /**
     * The only place current is assigned. Every other method calls getters on it without checking
     * for null, so the fragment must be created through this factory.
     */
    public static GuestEditFragment newInstance(DataRent rent) {
        GuestEditFragment fragment = new GuestEditFragment();
        fragment.current=rent;
        return fragment;
    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if any other activity hosts the fragment.
        mActivity = (ShowRoomActivity)context;
    }
    @Override
    public void onStart() {
        super.onStart();
        // Restarted each time the fragment becomes visible, so the button state follows changes to
        // the activity's isReady, isNetLock and isNetOnline flags while the screen is showing.
        mTimer = new Timer();//定时检查消息
        mTimerTask = new TimerTask() {
            @Override
            public void run() {
                // The task runs on the Timer's own thread, so it touches no views. It only posts a
                // message, and the Handler, built with the default constructor, handles it on the
                // looper of the thread that built the fragment.
                Message message = new Message();
                // The value is never inspected: handleMessage treats every message as a refresh
                // tick.
                message.what = 1;
                handler.sendMessage(message);
            }
        };
        // A delay of 0 gives an immediate first refresh, then one every 1000 ms until onStop.
        mTimer.schedule(mTimerTask, 0, 1000);
    }
    @Override
    public void onStop() {
        super.onStop();
        // Cancelling stops later ticks, but a message already queued on the Handler is still
        // delivered once.
        mTimer.cancel();//停止定时检查,onStart时重新开始
    }
    /**
     * Recomputes which action buttons are usable from current.getRentstate() and the activity
     * flags. A state of "登记" allows only check-out, and "入住" splits three ways on isReady and the
     * network-lock flags. Any other state leaves the buttons as they were.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The state is trimmed before comparison, so padded values from the record still
            // match. A null state would throw here on every tick.
            if(current.getRentstate().trim().equals("登记")) {
                btnExit.setBootstrapBrand(DefaultBootstrapBrand.PRIMARY);
                btnExit.setEnabled(true);
                btnAddcard.setBootstrapBrand(DefaultBootstrapBrand.REGULAR);
                btnClearcard.setBootstrapBrand(DefaultBootstrapBrand.REGULAR);
                btnEditPass.setBootstrapBrand(DefaultBootstrapBrand.REGULAR);
                btnAddcard.setEnabled(false);
                btnClearcard.setEnabled(false);
                btnEditPass.setEnabled(false);
            }
            // A checked-in tenant: which actions work depends on whether the local lock link is
            // ready or a networked lock is online.
            if(current.getRentstate().trim().equals("入住")==true){
                // When isReady is true the Bluetooth path wins even for a networked lock: all four
                // buttons are enabled and netlockCheckin is cleared, so the click handlers below
                // talk to the lock directly.
                if(mActivity.isReady==true){
                    btnAddcard.setBootstrapBrand(DefaultBootstrapBrand.PRIMARY);
                    btnClearcard.setBootstrapBrand(DefaultBootstrapBrand.PRIMARY);
                    btnExit.setBootstrapBrand(DefaultBootstrapBrand.PRIMARY);
                    btnEditPass.setBootstrapBrand(DefaultBootstrapBrand.PRIMARY);
                    btnEditPass.setEnabled(true);
                    btnAddcard.setEnabled(true);
                    btnClearcard.setEnabled(true);
                    btnExit.setEnabled(true);
                    // The flag is recomputed every second, so a click acts on whatever mode the
                    // latest tick chose.
                    netlockCheckin=false;
                }
                else{
                    // A networked lock that is online but not connected locally. The add-card
                    // button becomes a freeze toggle, and card clearing is hidden because the
                    // network path has no clear-card call.
                    if(mActivity.isNetLock==true&&mActivity.isNetOnline){ //如果是联网锁且当前门锁在线
                        btnExit.setBootstrapBrand(DefaultBootstrapBrand.PRIMARY);
                        btnExit.setEnabled(true);
                        btnAddcard.setBootstrapBrand(DefaultBootstrapBrand.PRIMARY);
                        btnClearcard.setBootstrapBrand(DefaultBootstrapBrand.PRIMARY);
                        btnEditPass.setBootstrapBrand(DefaultBootstrapBrand.PRIMARY);
                        btnEditPass.setEnabled(true);
                        btnAddcard.setEnabled(true);
                        btnClearcard.setEnabled(true);
                        netlockCheckin=true;
                        // Nothing in this fragment makes the button visible again, so once hidden
                        // it stays hidden even if the lock later goes offline or becomes ready.
                        btnClearcard.setVisibility(View.GONE);
                        // The label follows the local freeze flag. The SetRentFreeze branch flips
                        // that flag after a successful call, so the label changes on the next tick
                        // without any other refresh.
                        if(current.getRentfreeze()==true){//判断用户是否被冻结
                            btnAddcard.setText("解除冻结") ;
                        }
                        else {
                            btnAddcard.setText("冻结用户") ;
                        }
                    }
                    else {
                        // Neither a local link nor an online networked lock is available, so every
                        // lock action, check-out included, is disabled and netlockCheckin falls
                        // back to false.
                        btnExit.setBootstrapBrand(DefaultBootstrapBrand.REGULAR);
                        btnExit.setEnabled(false);
                        btnAddcard.setBootstrapBrand(DefaultBootstrapBrand.REGULAR);
                        btnClearcard.setBootstrapBrand(DefaultBootstrapBrand.REGULAR);
                        btnAddcard.setEnabled(false);
                        btnClearcard.setEnabled(false);
                        btnEditPass.setEnabled(false);
                        btnEditPass.setBootstrapBrand(DefaultBootstrapBrand.REGULAR);
                        netlockCheckin=false;
                    }
                }
            }
        }
    };
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated layout also contains add-guest controls; InitView hides them and disables
        // the fields that cannot change in edit mode.
        View view = inflater.inflate(R.layout.fragment_guest_content,container,false);
        InitView(view);
        return view;
    }
    /**
     * True only while the tick handler has seen an online networked lock without a ready local
     * link. It stays false until the first tick, which onStart schedules with no delay.
     */
    private boolean netlockCheckin=false;//当前用户是否是联网房间用户
    /**
     * Fills the form from current, wires every button, and leaves only the id card, mobile and
     * deposit fields editable; the password and end date change only through their own dialogs.
     */
    public void InitView(View v){
        LinearLayout addlayout=(LinearLayout)v.findViewById(R.id.linearaddguestbutton);
        addlayout.setVisibility(View.GONE);//编辑模式下隐藏添加租客的按钮
        LinearLayout eidtlayout=(LinearLayout)v.findViewById(R.id.lineareditguestbutton3);
        beditName=(BootstrapEditText)v.findViewById(R.id.beditrentaddname);
        beditIdcard=(BootstrapEditText)v.findViewById(R.id.beditrentaddidcard);
        beditMobile=(BootstrapEditText)v.findViewById(R.id.beditrentaddmobile);
        beditPwd=(BootstrapEditText)v.findViewById(R.id.beditrentaddpwd);
        beditCach=(BootstrapEditText)v.findViewById(R.id.beditrentaddcach);
        switchSendsms=(Switch)v.findViewById(R.id.switchsendsms);
        beditStart=(BootstrapEditText)v.findViewById(R.id.beditrentadddatestart);
        beditStarttime=(BootstrapEditText)v.findViewById(R.id.beditrentaddtimestart);
        beditEnd=(BootstrapEditText)v.findViewById(R.id.beditrentadddateend);
        beditEndtime=(BootstrapEditText)v.findViewById(R.id.beditrentaddtimeend);
        TextView txttitle=(TextView)v.findViewById(R.id.txtGuestTitle);
        // The title carries the rent id so the operator can tell which record is open.
        txttitle.setText(String.format("修改租客资料(入住编号:%s)",current.getRenid().trim()));
        beditName.setText(current.getCustname().trim());
        beditIdcard.setText(current.getCustcardid().trim());
        beditMobile.setText(current.getCustmobile().trim());
        beditPwd.setText(current.getRentpass().trim());
        // The deposit is normalised to two decimals, e.g. "120" shows as "120.00". A value that
        // Float.parseFloat cannot read throws out of onCreateView.
        beditCach.setText(String.format("%.2f",Float.parseFloat(current.getRentcach())));

        // Stored times use the form "yyyy-MM-ddTHH:mm:ss", which splits into a date part and a
        // time part for the two fields. A value with no "T" or more than one leaves both fields
        // empty.
        String[] temparray=current.getStarttime().split("T");
        if(temparray.length==2){
            beditStart.setText(temparray[0]);
            beditStarttime.setText(temparray[1]);
        }
        temparray=current.getEndtime().split("T");
        if(temparray.length==2){
            beditEnd.setText(temparray[0]);
            beditEndtime.setText(temparray[1]);
        }
        // Name, password and both dates are read-only here; the save handler still copies the date
        // fields back, so they keep the values loaded above.
        beditName.setEnabled(false);
        beditPwd.setEnabled(false);
        beditStart.setEnabled(false);
        beditStarttime.setEnabled(false);
        beditEnd.setEnabled(false);
        beditEndtime.setEnabled(false);
        // Hidden because no edit path sends an SMS.
        switchSendsms.setVisibility(View.GONE);
        btnAddcard=(BootstrapButton)v.findViewById(R.id.btnroomrentaddcard);
        // On a networked lock this button freezes or unfreezes the tenant on the server. Otherwise
        // it asks the local lock to add a card for the lock user whose name matches the tenant.
        btnAddcard.setOnClickListener(new OnMultiClickListener() {
            @Override
            public void onMultiClick(View v) {
                try {
                    // Network mode: the dialog text depends on the current freeze flag, but both
                    // confirmations send the inverse of that flag.
                    if(netlockCheckin==true){//联网锁模式
                        if(current.getRentfreeze()==false){//冻结用户
                            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                            builder.setMessage("确认冻结该用户:"+current.getCustname());
                            builder.setTitle("提示");
                            builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // current's flag is not changed here; only the SetRentFreeze
                                    // success branch flips it, so a failed call leaves the label
                                    // and flag as they were.
                                    ResponseRentFreezeNetlock(current.getRenid().trim(),!current.getRentfreeze());
                                }
                            });
                            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            builder.create().show();
                        }
                        else {//解冻用户
                            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                            builder.setMessage("确认解除该用户:"+current.getCustname());
                            builder.setTitle("提示");
                            builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ResponseRentFreezeNetlock(current.getRenid().trim(),!current.getRentfreeze());
                                }
                            });
                            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            builder.create().show();
                        }
                        // Returning here keeps the network mode from falling through to the
                        // Bluetooth card path below.
                        return;
                    }
                    //处理局域网模式
                    if (mActivity.lockuserlist == null)
                        return;
                    // Lock users are matched to the tenant by trimmed name. If no name matches,
                    // nothing happens and no message is shown.
                    for (LockUser item : mActivity.lockuserlist) {
                        if (item.getUsername().trim().equals(current.getCustname().trim())) {
                            // A zero result means success. Any other code is turned into text by
                            // GlobalData.VerifyBleResult, and the break stops at the first
                            // matching user.
                            int result = mActivity.bleDevice.BleAddCard(item.getUserid());
                            if (result != 0) {
                                GlobalData.ShowFailMsg(mActivity,GlobalData.VerifyBleResult(result));
                            }
                            break;
                        }
                    }
                } catch (Exception ex) {
                    GlobalData.ShowFailMsg(mActivity,ex.getMessage());
                }
            }
        });
        btnClearcard=(BootstrapButton)v.findViewById(R.id.btnroomrentclearcard);
        // Clears the cards of the matching lock user over Bluetooth. There is no network branch;
        // the tick handler hides this button when a networked lock is in use.
        btnClearcard.setOnClickListener(new OnMultiClickListener() {
            @Override
            public void onMultiClick(View v) {
                try {
                    if (mActivity.lockuserlist == null)
                        return;
                    for (LockUser item : mActivity.lockuserlist) {
                        if (item.getUsername().trim().equals(current.getCustname().trim())) {
                            int result = mActivity.bleDevice.BleClearCard(item.getUserid());
                            if (result != 0) {
                                GlobalData.ShowFailMsg(mActivity,GlobalData.VerifyBleResult(result));
                            }
                            break;
                        }
                    }
                } catch (Exception ex) {
                    GlobalData.ShowFailMsg(mActivity,ex.getMessage());
                }
            }
        });
        btnExit =(BootstrapButton)v.findViewById(R.id.btnroomrentexit);
        btnCancel =(BootstrapButton) v.findViewById(R.id.btneditrentcancel);
        // Cancel discards the unsaved field edits and leaves through the same one-shot back
        // handling as the success paths.
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        btnRentSave=(BootstrapButton)v.findViewById(R.id.btnroomrentsave);
        // Validates the form, copies the editable fields into current, then sends UpdateRent.
        // current is changed before the request, so a failed save still leaves the edited values
        // in this object.
        btnRentSave.setOnClickListener(new OnMultiClickListener() {
            @Override
            public void onMultiClick(View v) {
                try {
                    if(VerifyInput()==false)
                        return;
                    Gson gson=new Gson();
                    SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    gson.toJson(current);
                    current.setCustcardid(beditIdcard.getText().toString().trim());
                    current.setCustmobile(beditMobile.getText().toString().trim());
                    current.setRentcach(beditCach.getText().toString().trim());
                    // Rebuilds the "dateTtime" form that InitView split apart, so the server gets
                    // the same layout it sent.
                    String dsstr=String.format("%sT%s",beditStart.getText().toString().trim(),beditStarttime.getText().toString().trim());
                    String destr=String.format("%sT%s",beditEnd.getText().toString().trim(),beditEndtime.getText().toString().trim());
                    current.setStarttime(dsstr);
                    current.setEndtime(destr);
                    ResponseUpdate(current);
                } catch (Exception ex) {
                    GlobalData.ShowFailMsg(mActivity,ex.getMessage());
                }
            }
        });
        btnExit =(BootstrapButton)v.findViewById(R.id.btnroomrentexit);
        // Asks for confirmation, then checks out by state. A checked-in tenant is removed from the
        // lock, over Bluetooth or through the network call; a registered tenant, who was never
        // written to a lock, is checked out on the server only.
        btnExit.setOnClickListener(new OnMultiClickListener() {
            @Override
            public void onMultiClick(View v) {
                try {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                    builder.setMessage("确认是否退房:" + current.getCustname());
                    builder.setTitle("确认");
                    builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //如果是联网锁,直接退房
                            if(current.getRentstate().trim().equals("入住")) {//如果已经入住,需要删除锁内的用户信息。
                                // For a checked-in tenant on the Bluetooth path, only the lock is
                                // changed here, using the house's lock key and the lock user id.
                                // The server-side rent record is not touched by this branch.
                                if(netlockCheckin==false) {
                                    //如果不是联网锁用户,需要操作蓝牙退房
                                    for (LockUser item : mActivity.lockuserlist) {
                                        if (item.getUsername().trim().equals(current.getCustname().trim())) {
                                            int result = mActivity.bleDevice.BleCheckoutForId_Admin(mActivity.curhouse.getLockkey().trim(),item.getUserid());
                                            if (result != 0) {
                                                GlobalData.ShowFailMsg(mActivity, GlobalData.VerifyBleResult(result));
                                            }
                                            break;
                                        }
                                    }

                                }
                                else {
                                    //如果是联网锁用户，直接通过网络退房
                                    ResponseRentExitNetlock(current.getRenid().trim());
                                }
                            }
                            // This check is separate from the one above, so a state of "入住" never
                            // reaches CallRentExit from this dialog.
                            if (current.getRentstate().trim().equals("登记")) {
                                CallRentExit();
                            }
                        }
                    });
                    builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                } catch (Exception ex) {
                    GlobalData.ShowFailMsg(mActivity,ex.getMessage());
                }
            }
        });
        btnRenew=(BootstrapButton)v.findViewById(R.id.btnroomrentrenew);
        // Opens a date picker at the current end date. The confirm button's label, chosen from the
        // lock mode, decides whether the renewal is written to the lock, sent to the server, or
        // sent to the network-lock service.
        btnRenew.setOnClickListener(new OnMultiClickListener() {
            @Override
            public void onMultiClick(View v) {
                try {
                    String lasttimestr=current.getEndtime();
                    lasttimestr.replaceAll("T"," ");
                    final Date curlastdate;
                    try {
                        SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd");
                        // SimpleDateFormat.parse reads only as much text as the pattern needs, so
                        // the trailing "T" and time part of the stored end time are ignored. A
                        // value that does not start with a date returns without any message.
                        curlastdate=sdf.parse(lasttimestr);
                    } catch ( ParseException e) {
                        return;
                    }
                    Calendar cd=Calendar.getInstance();
                    cd.setTime(curlastdate);
                    // Calendar months are zero-based, the same as the picker's, so the month
                    // passes through unchanged.
                    final MyDatePickerDialog dtpdialog=new MyDatePickerDialog(mActivity,null,cd.get(Calendar.YEAR),cd.get(Calendar.MONTH),cd.get(Calendar.DATE),String.format("%s续租到:",current.getCustname()));
                    // strBtntext is a field because the dialog callback and CallRentRenew compare
                    // it against these exact literals to decide what to do. Changing any label
                    // text without changing those comparisons silently disables that mode.
                    if(mActivity.isReady==true) {
                        strBtntext="续租(写入锁)";
                    }
                    else {
                        if (netlockCheckin == true)
                            strBtntext="联网续租";
                        else
                            strBtntext = "续租(不写锁)";
                    }
                    dtpdialog.setButton(DialogInterface.BUTTON_POSITIVE,strBtntext, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            DatePicker datePicker = dtpdialog.getDatePicker();
                            int year = datePicker.getYear();      //获取年
                            int month = datePicker.getMonth();    //获取月（0-11）
                            int day = datePicker.getDayOfMonth(); //获取日
                            // Builds "year-month-day 00:00:00" with month+1 and no zero padding.
                            // For example, month index 2 and day 5 give "...-3-5 00:00:00", which
                            // the lenient "yyyy-MM-dd" parse still accepts while ignoring the
                            // time.
                            String strdate=year+"-"+(month+1)+"-"+day+" 00:00:00";
                            SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd");
                            SimpleDateFormat sdf2=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            Date startdate=null,enddate=null;
                            try {
                                // The start time must carry seconds to match this pattern. If it
                                // does not, startdate stays null and the date error below is
                                // shown.
                                startdate=sdf2.parse(current.getStarttime().replace("T"," "));
                                enddate=sdf.parse(strdate);
                                // The new end is kept as midnight in the stored "T" form, in the
                                // renewdate field, because CallRentRenew and the
                                // SetRentTimeNetlock branch read it later.
                                renewdate=sdf2.format(enddate).replace(" ","T");
                            } catch (Exception e) {
                            }
                            if(startdate==null||enddate==null) {
                                GlobalData.ShowFailMsg(mActivity, "起始日期或结束日期错误");
                                return;
                            }
                            else {//修改门锁续租
                                // Write-to-lock mode extends the matching lock user's validity
                                // window on the lock over Bluetooth, passing both the original
                                // start and the new end; this branch makes no server call.
                                if(strBtntext.equals("续租(写入锁)")) {
                                    for (LockUser item : mActivity.lockuserlist) {
                                        if (item.getUsername().trim().equals(current.getCustname().trim())) {
                                            int result = mActivity.bleDevice.BleContinueForName_Admin(mActivity.curhouse.getLockkey().trim(), item.getUsername().trim(), startdate, enddate);
                                            if (result != 0) {
                                                GlobalData.ShowFailMsg(mActivity, GlobalData.VerifyBleResult(result));
                                            }
                                            break;
                                        }
                                    }
                                }
                                // Without a lock link, only the server record is extended, through
                                // CallRentRenew.
                                if(strBtntext.equals("续租(不写锁)")) {
                                    CallRentRenew();
                                }
                                if(strBtntext.equals("联网续租")) {
                                    // The network call receives the end time with a space rather
                                    // than "T". The success branch then writes renewdate, which
                                    // does use "T", into current.
                                    ResponseRenewTimeNetlock(current.getRenid(),sdf2.format(enddate));
                                }
                                return;
                            }
                        }
                    });
                    dtpdialog.show();
                } catch (Exception ex) {
                    GlobalData.ShowFailMsg(mActivity,ex.getMessage());
                }
            }
        });
        btnUserLoginQrcode=(BootstrapButton)v.findViewById(R.id.btnroomrentminiqrcode);
        // Builds a JSON object with RentId first and PWD second; LinkedHashMap keeps that
        // insertion order in the output. The JSON is encrypted with GlobalData.aesEncrypt and the
        // key literal given, URL-encoded, and shown as a QR code.
        btnUserLoginQrcode.setOnClickListener(new OnMultiClickListener() {
            @Override
            public void onMultiClick(View v) {
                try {
                    LinkedHashMap<String, String> map=new LinkedHashMap<>();
                    map.put("RentId", current.getRenid().trim());
                    map.put("PWD", current.getRentpass().trim());
                    Gson gson=new Gson();
                    String jsonStr = gson.toJson(map);
                    String encryptUrlStr = URLEncoder.encode(GlobalData.aesEncrypt(jsonStr, "QR_AES_KEY_HERE_"), "utf-8");
                    Bitmap qrbmp = null;
                    try {
                        qrbmp = ZxingQrcode.Create2DCode(encryptUrlStr);
                    } catch (WriterException e) {
                    }
                    // A WriterException is swallowed above, leaving qrbmp null, so the button then
                    // does nothing and shows no message.
                    if (qrbmp == null)
                        return;
                    ImageView imgshow = new ImageView(mActivity);
                    imgshow.setImageBitmap(qrbmp);
                    new android.app.AlertDialog.Builder(mActivity)
                            .setTitle(String.format("登录二维码")).setIcon(R.drawable.passinput).setView(imgshow)
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).setNegativeButton("取消", null).show();
                } catch (Exception ex) {
                    GlobalData.ShowFailMsg(mActivity, String.format("二维码生成错误:%s", ex.getMessage()));
                }
            }
        });
        btnControlQrcode=(BootstrapButton)v.findViewById(R.id.btnroomrentcontrolqrcode);
        // Builds a door-control QR code from the apartment key, the tenant name and the rental
        // window. The two byte arguments are passed through to GlobalData.GetQRCodeString
        // unchanged.
        btnControlQrcode.setOnClickListener(new OnMultiClickListener() {
            @Override
            public void onMultiClick(View v) {
                try {
                    SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm");
                    // The "yyyy-MM-dd HH:mm" pattern reads the leading part of the stored time and
                    // ignores any seconds after it. A parse failure lands in the catch and is
                    // reported as a QR error.
                    Date prevdaydate=sdf.parse(current.getStarttime().replace("T"," "));
                    Date nextdate=sdf.parse(current.getEndtime().replace("T"," "));
                    String qrstr=GlobalData.GetQRCodeString(mActivity.mainApp.apart.getApartkey().trim(),current.getCustname().trim(),prevdaydate,nextdate,(byte)1,(byte)-1);
                    Bitmap qrbmp=null;
                    try {
                        qrbmp= ZxingQrcode.Create2DCode(qrstr);
                    } catch (WriterException e) {
                    }
                    if(qrbmp==null)
                        return;
                    ImageView imgshow1=new ImageView(mActivity);
                    imgshow1.setImageBitmap(qrbmp);
                    ImageView imgshow2=new ImageView(mActivity);
                    imgshow2.setImageBitmap(qrbmp);
                    ImageView imgshow3=new ImageView(mActivity);
                    imgshow3.setImageBitmap(qrbmp);
                    ImageView imgshow4=new ImageView(mActivity);
                    imgshow4.setImageBitmap(qrbmp);
                    ImageView imgshow5=new ImageView(mActivity);
                    imgshow5.setImageBitmap(qrbmp);
                    ImageView imgshow6=new ImageView(mActivity);
                    imgshow6.setImageBitmap(qrbmp);
                    ImageView imgshow7=new ImageView(mActivity);
                    imgshow7.setImageBitmap(qrbmp);
                    ImageView imgshow8=new ImageView(mActivity);
                    imgshow8.setImageBitmap(qrbmp);
                    ImageView imgshow9=new ImageView(mActivity);
                    imgshow9.setImageBitmap(qrbmp);
                    // The qrshow layout holds nine image slots, imgqr1 to imgqr9, and each one
                    // receives the same bitmap.
                    LayoutInflater inflater= LayoutInflater.from(v.getContext());
                    LinearLayout layout= (LinearLayout)inflater.inflate(R.layout.qrshow, null);
                    ImageView img001=(ImageView)layout.findViewById(R.id.imgqr1);
                    img001.setImageBitmap(qrbmp);
                    ImageView img002=(ImageView)layout.findViewById(R.id.imgqr2);
                    img002.setImageBitmap(qrbmp);
                    ImageView img003=(ImageView)layout.findViewById(R.id.imgqr3);
                    img003.setImageBitmap(qrbmp);
                    ImageView img004=(ImageView)layout.findViewById(R.id.imgqr4);
                    img004.setImageBitmap(qrbmp);
                    ImageView img005=(ImageView)layout.findViewById(R.id.imgqr5);
                    img005.setImageBitmap(qrbmp);
                    ImageView img006=(ImageView)layout.findViewById(R.id.imgqr6);
                    img006.setImageBitmap(qrbmp);
                    ImageView img007=(ImageView)layout.findViewById(R.id.imgqr7);
                    img007.setImageBitmap(qrbmp);
                    ImageView img008=(ImageView)layout.findViewById(R.id.imgqr8);
                    img008.setImageBitmap(qrbmp);
                    ImageView img009=(ImageView)layout.findViewById(R.id.imgqr9);
                    img009.setImageBitmap(qrbmp);
                    // The title shows the house number and only the date parts of the window,
                    // reformatted with a date-only pattern.
                    sdf= new SimpleDateFormat("yyyy-MM-dd");
                    new AlertDialog.Builder(mActivity)
                            .setTitle(String.format("房间:%s时间段:%s\n%s",current.getHouseno(),sdf.format(prevdaydate),sdf.format(nextdate))).setIcon(R.drawable.passinput).setView(layout)
                            .setPositiveButton("确定",new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).setNegativeButton("取消", null).show();
                } catch (Exception ex) {
                    GlobalData.ShowFailMsg(mActivity,String.format("二维码生成错误:%s",ex.getMessage()));
                }
            }
        });
        btnEditPass=(BootstrapButton)v.findViewById(R.id.btnroomrenteditpass);
        // Changes the tenant's door password. On the local path the lock user id is found first
        // and kept in editPwdUserid for the dialog callback. The dialog is pre-filled with a
        // random password and then sends the value either to the network-lock service or to the
        // lock over Bluetooth.
        btnEditPass.setOnClickListener(new OnMultiClickListener() {
            @Override
            public void onMultiClick(View v) {
                try {
                    if(netlockCheckin==false){//局域网模式,需要修改锁内密码
                        LockUser findUser=null;
                        // There is no break, so if several lock users share the tenant's name, the
                        // last match is the one used.
                        for(LockUser item:mActivity.lockuserlist){
                            if(item.getUsername().trim().equals(current.getCustname().trim())){
                                findUser=item;
                            }
                        }
                        // Stops before showing the dialog when the tenant is not in the lock's
                        // user list. An exception from the whole handler, such as a null list, is
                        // caught below and shows nothing.
                        if(findUser==null){
                            GlobalData.ShowFailMsg(mActivity,String.format("锁内找不到该用户:%s",current.getCustname().trim()));
                            return;
                        }
                        editPwdUserid=findUser.getUserid();
                    }
                    final EditText et = new EditText(v.getContext());
                    // The suggested password can be overwritten. Numeric input only sets the
                    // keyboard type, and the text is not validated before it is sent.
                    et.setText(SecurityEncode.GetRandomPass());//随机生成密码
                    et.setFocusable(true);
                    et.setInputType(InputType.TYPE_CLASS_NUMBER);
                    new android.app.AlertDialog.Builder(v.getContext())
                            .setTitle(String.format("修改用户%s密码:",current.getCustname().trim())).setIcon(R.drawable.passinput).setView(et)
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Stored in a field because the result branches of HttpThread
                                    // read newPwd later, when the call succeeds, to update current
                                    // and the password field.
                                    newPwd = et.getText().toString().trim();
                                    if(netlockCheckin==true) {//如果是联网锁，则直接网络操作修改密码
                                        ResponseRentOpenpassNetlock(current.getRenid().trim(), newPwd);
                                    }
                                    else { //局域网锁
                                        // The local path writes only to the lock; the server
                                        // record and current keep the old password, and the return
                                        // code is not checked here.
                                        mActivity.bleDevice.BleSetUserpassForAdmin(editPwdUserid, newPwd);
                                    }
                                }
                            }).setNegativeButton("取消", null).show();
                } catch (Exception ex) {
                }
            }
        });
    }

    /**
     * Returns false, usually with a message, when the form cannot be saved. The name must be 1 to
     * 12 bytes in the platform charset, which is UTF-8 on Android, so four CJK characters (12
     * bytes) pass and five (15 bytes) fail. Both dates and the password must be non-empty, and
     * start must be strictly before end.
     */
    private boolean VerifyInput(){
        try {
            String username=beditName.getText().toString().trim();
            byte[] tempname=username.trim().getBytes();
            if(tempname.length>12||tempname.length==0){
                GlobalData.ShowFailMsg(mActivity,"姓名为空或太长");
                return false;
            }
            if(beditStart.getText().toString().trim().length()==0||beditEnd.getText().toString().trim().length()==0){
                GlobalData.ShowFailMsg(mActivity,"限时不能为空");
                return false;
            }
            if(beditPwd.getText().toString().trim().length()==0) {
                GlobalData.ShowFailMsg(mActivity, "密码不能为空");
                return false;
            }
            // Seconds in the time fields are ignored by this pattern, so two times that differ
            // only in seconds count as equal and are rejected. A parse failure falls into the
            // catch and returns false without any message.
            SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm");
            Date date1=sdf.parse(beditStart.getText().toString().trim()+" "+beditStarttime.getText().toString().trim());
            Date date2=sdf.parse(beditEnd.getText().toString().trim()+" "+beditEndtime.getText().toString().trim());
            if(date1.getTime()>=date2.getTime()) {
                GlobalData.ShowFailMsg(mActivity, "开始时间不能小于等于结束时间");
                return false;
            }
            return true;
        } catch (Exception ex) {
            return false;
        }
    }
    String rentSaveJson;
    /**
     * A one-shot worker: doStart stores the request and calls Thread.start, which may run only
     * once per instance, so each Response* method makes a new one. run calls the SOAP service
     * synchronously on this thread and, through a chain of separate method-name checks, applies
     * the matching success handling. The finally block dismisses the shared progress dialog.
     */
    public class HttpThread extends Thread{
        private Handler handle=null;
        String url=null;
        String nameSpace=null;
        String methodName=null;
        HashMap<String, Object> params = null;
        public HttpThread(Handler hander){
            this.handle=hander;
        }
        public void doStart(String url,String nameSpace,String methodName,HashMap<String, Object> params){
            this.url=url;
            this.nameSpace=nameSpace;
            this.methodName=methodName;
            this.params=params;
            start();
        }
        @Override
        public void run() {
            super.run();
            try {
                // Saving details: on success the room list is refreshed and the screen closes; on
                // failure the screen stays open with current already holding the edited values.
                if(methodName.equals("UpdateRent")) {
                    SoapObject result = CallWebService.CallWebService("http://api.lockvendor.example:9999/ServiceRentToken.asmx", nameSpace, methodName, params);
                    DataResult dataResult = new DataResult(result);
                    // A result code of -2 is checked before success or failure and handed to the
                    // activity's ExitForSentResult on the UI thread; nothing else in the branch
                    // runs.
                    if (dataResult.resultCode == -2) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mActivity. ExitForSentResult();
                            }
                        });
                        return;
                    }
                    if (dataResult.resultCode != 1) {//保存失败
                        GlobalData.ShowFailMsg(mActivity, String.format("%s资料修改失败", current.getCustname()));
                        return;
                    }
                    // Only a result code of exactly 1 counts as success; every other code, apart
                    // from -2, gives the failure message.
                    GlobalData.ShowSuccessMsg(mActivity, String.format("%s资料修改成功", current.getCustname()));
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Views and the fragment manager are touched only inside
                            // runOnUiThread, because run executes on the worker thread.
                            Fragment findfragment = mActivity.getSupportFragmentManager().findFragmentByTag("roomContentFragment");
                            if (findfragment != null) {
                                RoomContentFragment roomContentFragment = (RoomContentFragment) findfragment;
                                roomContentFragment.guestAdapter.notifyDataSetChanged();
                            }
                            onBackPressed();
                        }
                    });
                }
                // Check-out on the server. On success the record is removed from rentlist. A
                // checked-in tenant is also dropped from lockuserlist, and the house counters both
                // in the cached cards and in curhouse go down by one.
                if(methodName.equals("SetRentExit")){
                    SoapObject result=CallWebService.CallWebService("http://api.lockvendor.example:9999/ServiceRentToken.asmx", nameSpace, methodName, params);
                    DataResult dataResult = new DataResult(result);
                    if (dataResult.resultCode == -2) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mActivity. ExitForSentResult();
                            }
                        });
                        return;
                    }
                    if (dataResult.resultCode != 1) {
                        GlobalData.ShowFailMsg(mActivity, String.format("%s退房失败", current.getCustname()));
                        return;
                    }
                    GlobalData.ShowSuccessMsg(mActivity, String.format("%s退房成功", current.getCustname()));
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Walks backward so that removing an element does not shift the ones
                            // still to be checked; every entry with the same rent id is removed,
                            // not only the first.
                            for (int k = mActivity.rentlist.size() - 1; k >= 0; k--) {
                                if (mActivity.rentlist.get(k).getRenid().trim().equals(current.getRenid().trim())) {
                                    mActivity.rentlist.remove(k);
                                }
                            }
                            mActivity.rentlist.remove(current);
                            if (current.getRentstate().trim().equals("入住")) {
                                // Only the first lock user with the tenant's name is removed,
                                // because of the break.
                                for (int i = mActivity.lockuserlist.size() - 1; i >= 0; i--) {
                                    if (mActivity.lockuserlist.get(i).getUsername().trim().equals(current.getCustname().trim())) {
                                        mActivity.lockuserlist.remove(i);
                                        break;
                                    }
                                }
                            }
                            //退房成功后,更新房间的租客计数
                            if (mActivity.mainApp.tempcards != null) {
                                for (int i = 0; i < mActivity.mainApp.tempcards.size(); i++) {
                                    RentHouseFragment.CardExample carditem = (RentHouseFragment.CardExample) mActivity.mainApp.tempcards.get(i);
                                    if (carditem.house.getHouseid().trim().equals(mActivity.curhouse.getHouseid().trim())) {
                                        // The counter never goes below zero here. For example, a
                                        // count of 1 becomes 0 and the house is marked "空闲"; a
                                        // count already at 0 stays 0 and is still marked "空闲".
                                        if (carditem.house.getRentcount() > 0)
                                            carditem.house.setRentcount(carditem.house.getRentcount()-1);
                                        if(carditem.house.getRentcount()==0) {//如果租客数量为0 ,状态就为空闲
                                            carditem.house.setHousestate("空闲");
                                        }
                                        carditem.header.UpdateHead();
                                    }
                                }
                            }
                            //更新列表RoomContentFragment
                            Fragment findfragment = getFragmentManager().findFragmentByTag("roomContentFragment");
                            if (findfragment != null) {
                                RoomContentFragment roomContentFragment = (RoomContentFragment) findfragment;
                                roomContentFragment.guestAdapter.notifyDataSetChanged();
                            }
                            //更新当前房间列表
                            mActivity.curhouse.setRentcount(mActivity.curhouse.getRentcount() - 1);
                            if (mActivity.curhouse.getRentcount() < 0)
                                mActivity.curhouse.setRentcount(0);
                            if(mActivity.curhouse.getRentcount()==0) {//如果租客数量为0 ,状态就为空闲
                                mActivity.curhouse.setHousestate("空闲");
                            }
                            // The activity's house and device views are refreshed before the
                            // screen closes, so they already show the lower count when the user
                            // returns.
                            mActivity.refHouseInfo();
                            mActivity.refDeviceinfo();
                            onBackPressed();
                        }
                    });
                }

                // Server-only renewal. CallRentRenew has already written the new end into current
                // before the request, so on success the end fields are simply reloaded from
                // current.
                if(methodName.equals("SetRentTime")){
                    SoapObject result=CallWebService.CallWebService("http://api.lockvendor.example:9999/ServiceRentToken.asmx", nameSpace, methodName, params);
                    DataResult dataResult = new DataResult(result);
                    if (dataResult.resultCode == -2) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mActivity. ExitForSentResult();
                            }
                        });
                        return;
                    }
                    // On failure current keeps the new end time that CallRentRenew set, even
                    // though the server rejected it.
                    if (dataResult.resultCode != 1) {
                        GlobalData.ShowFailMsg(mActivity, String.format("%s续租失败", current.getCustname()));
                        return;
                    }
                    GlobalData.ShowSuccessMsg(mActivity, String.format("%s续租成功", current.getCustname()));
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Fragment findfragment = mActivity.getSupportFragmentManager().findFragmentByTag("roomContentFragment");
                            if (findfragment != null) {
                                RoomContentFragment roomContentFragment = (RoomContentFragment) findfragment;
                                roomContentFragment.guestAdapter.notifyDataSetChanged();
                            }
                            //更新修改结束日期
                            String[] temparray=current.getEndtime().split("T");
                            if(temparray.length==2) {
                                beditEnd.setText(temparray[0]);
                                beditEndtime.setText(temparray[1]);
                            }
                        }
                    });
                }
                // Network-lock check-out. It follows the SetRentExit branch, but leaves
                // lockuserlist alone, skips refDeviceinfo, and asks the room list to show its
                // empty hint when rentlist becomes empty.
                if(methodName.equals("SetRentExitNetlock")){
                    SoapObject result=CallWebService.CallWebService("http://api.lockvendor.example:9999/ServiceRentToken.asmx", nameSpace, methodName, params);
                    DataResult dataResult = new DataResult(result);
                    if (dataResult.resultCode == -2) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mActivity. ExitForSentResult();
                            }
                        });
                        return;
                    }
                    if (dataResult.resultCode != 1) {
                        GlobalData.ShowFailMsg(mActivity, String.format("%s退房失败", current.getCustname()));
                        return;
                    }
                    GlobalData.ShowSuccessMsg(mActivity, String.format("%s退房成功", current.getCustname()));
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            for (int k = mActivity.rentlist.size() - 1; k >= 0; k--) {
                                if (mActivity.rentlist.get(k).getRenid().trim().equals(current.getRenid().trim())) {
                                    mActivity.rentlist.remove(k);
                                }
                            }
                            mActivity.rentlist.remove(current);
                            //更新当前房间缓存信息
                            if (mActivity.mainApp.tempcards != null) {
                                for (int i = 0; i < mActivity.mainApp.tempcards.size(); i++) {
                                    RentHouseFragment.CardExample carditem = (RentHouseFragment.CardExample) mActivity.mainApp.tempcards.get(i);
                                    if (carditem.house.getHouseid().trim().equals(mActivity.curhouse.getHouseid().trim())) {
                                        if (carditem.house.getRentcount() > 0)
                                            carditem.house.setRentcount(carditem.house.getRentcount()-1);
                                        if(carditem.house.getRentcount()==0) {//如果租客数量为0 ,状态就为空闲
                                            carditem.house.setHousestate("空闲");
                                        }
                                        carditem.header.UpdateHead();
                                    }
                                }
                            }
                            Fragment findfragment = getFragmentManager().findFragmentByTag("roomContentFragment");
                            if (findfragment != null) {//判断当前租客列表是否为空
                                RoomContentFragment roomContentFragment = (RoomContentFragment) findfragment;
                                roomContentFragment.guestAdapter.notifyDataSetChanged();
                                // ListEmptyShow is needed because notifyDataSetChanged alone does
                                // not switch the list to its empty-state text.
                                if (mActivity.rentlist.size() == 0) {//如果租客列表空了，需要显示“无租客信息”的提示文字
                                    roomContentFragment.ListEmptyShow();
                                }
                            }
                            //更新当前房间列表
                            mActivity.curhouse.setRentcount(mActivity.curhouse.getRentcount() - 1);
                            if (mActivity.curhouse.getRentcount() < 0)
                                mActivity.curhouse.setRentcount(0);
                            if(mActivity.curhouse.getRentcount()==0) {//如果租客数量为0 ,状态就为空闲
                                mActivity.curhouse.setHousestate("空闲");
                            }
                            mActivity.refHouseInfo();
                            onBackPressed();
                        }
                    });
                }
                // Network-lock renewal. Unlike the server-only renewal, current's end time changes
                // only after the server accepts it, using the renewdate prepared in the picker
                // callback.
                if(methodName.equals("SetRentTimeNetlock")){
                    SoapObject result=CallWebService.CallWebService("http://api.lockvendor.example:9999/ServiceRentToken.asmx", nameSpace, methodName, params);
                    DataResult dataResult = new DataResult(result);
                    if (dataResult.resultCode == -2) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mActivity. ExitForSentResult();
                            }
                        });
                        return;
                    }
                    if (dataResult.resultCode != 1) {
                        GlobalData.ShowFailMsg(mActivity, String.format("%s续租失败", current.getCustname()));
                        return;
                    }
                    GlobalData.ShowSuccessMsg(mActivity, String.format("%s续租成功", current.getCustname()));
                    // renewdate is null only if the picker callback's parse failed, and that
                    // callback returns before calling this method, so the null case skips just the
                    // local update.
                    if(renewdate!=null){
                        current.setEndtime(renewdate);//更新当前租客本地数据
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Fragment findfragment = mActivity.getSupportFragmentManager().findFragmentByTag("roomContentFragment");
                                if (findfragment != null) {
                                    RoomContentFragment roomContentFragment = (RoomContentFragment) findfragment;
                                    roomContentFragment.guestAdapter.notifyDataSetChanged();
                                }
                                String[] temparray = current.getEndtime().split("T");
                                if (temparray.length == 2) {
                                    beditEnd.setText(temparray[0]);
                                    beditEndtime.setText(temparray[1]);
                                }
                            }
                        });
                    }
                }
                // Freeze toggle: after success the local flag is flipped to match the value that
                // was sent, and the tick handler relabels the button within a second.
                if(methodName.equals("SetRentFreeze")){
                    SoapObject result=CallWebService.CallWebService("http://api.lockvendor.example:9999/ServiceRentToken.asmx", nameSpace, methodName, params);
                    DataResult dataResult = new DataResult(result);
                    if (dataResult.resultCode == -2) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mActivity. ExitForSentResult();
                            }
                        });
                        return;
                    }
                    if (dataResult.resultCode != 1) {
                        GlobalData.ShowFailMsg(mActivity, String.format("%s冻结/解冻失败", current.getCustname()));
                        return;
                    }
                    GlobalData.ShowSuccessMsg(mActivity, String.format("%s冻结/解冻成功", current.getCustname()));
                    current.setRentfreeze(!current.getRentfreeze());
                }
                // Server password update, reached through CallRentEditPass. On success newPwd is
                // written into current and shown in the read-only password field.
                if(methodName.equals("UpdateRentPass")){
                    SoapObject result=CallWebService.CallWebService("http://api.lockvendor.example:9999/ServiceRentToken.asmx", nameSpace, methodName, params);
                    DataResult dataResult = new DataResult(result);
                    if (dataResult.resultCode == -2) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mActivity. ExitForSentResult();
                            }
                        });
                        return;
                    }
                    if (dataResult.resultCode != 1) {
                        GlobalData.ShowFailMsg(mActivity, String.format("数据修改失败", current.getCustname()));
                        return;
                    }
                    GlobalData.ShowSuccessMsg(mActivity, "密码修改成功");
                    //密码设置成功不需要更新锁内密码,更新本地租客数据
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            current.setRentpass(newPwd);//更新当前租客本地数据
                            beditPwd.setText(newPwd);
                        }
                    });
                }
                // Network-lock password change: the same local update as UpdateRentPass, but the
                // success check comes first and failure is the else branch.
                if(methodName.equals("SetOpenpassNetlock")){//联网锁用户修改密码
                    SoapObject result=CallWebService.CallWebService("http://api.lockvendor.example:9999/ServiceRentToken.asmx", nameSpace, methodName, params);
                    DataResult dataResult = new DataResult(result);
                    if (dataResult.resultCode == -2) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mActivity. ExitForSentResult();
                            }
                        });
                        return;
                    }
                    if (dataResult.resultCode == 1) {
                        GlobalData.ShowSuccessMsg(mActivity, "密码修改成功");
                        //密码设置成功不需要更新锁内密码,更新本地租客数据
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                current.setRentpass(newPwd);//更新当前租客本地数据
                                beditPwd.setText(newPwd);
                            }
                        });
                    }
                    else {
                        GlobalData.ShowFailMsg(mActivity, String.format("密码修改失败", current.getCustname()));
                    }
                }

            } catch (Exception ex) {
                GlobalData.ShowFailMsg(mActivity, String.format("网络请求出错:%s", ex.getMessage()));
            }
            finally {
                // The shared dialog is dismissed after every branch, including -2 and failures.
                // Requests started without a dialog also reach this point and dismiss whatever
                // dialog exists.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }
        }
    }
    /**
     * Sends the edited record as UpdateRent with the login token as verifydata. getBytes uses the
     * platform charset, UTF-8 on Android, so decoding as UTF-8 gives back the same text. If
     * building a parameter throws, the error is printed and the request still goes out with the
     * entries added so far.
     */
    public void ResponseUpdate(DataRent rent) {
        HttpThread thread = new HttpThread(handlerrentedit);
        HashMap<String, Object> params = new HashMap<>();
        try {
            params.put("rentid",new String(rent.getRenid().toString().trim().getBytes(),"UTF-8"));
            params.put("username", new String(rent.getCustname().trim().getBytes(),"UTF-8"));
            params.put("userid",new String(rent.getCustcardid().trim().getBytes(),"UTF-8"));
            params.put("mobile",new String(rent.getCustmobile().trim().getBytes(),"UTF-8"));
            params.put("rentmoney",new String(rent.getRentcach().trim().getBytes(),"UTF-8"));
            params.put("renttime1",new String(rent.getStarttime().getBytes(),"UTF-8"));
            params.put("renttime2",new String(rent.getEndtime().getBytes(),"UTF-8"));
            params.put("verifydata",new String(mActivity.mainApp.dataLogin.token.toString().getBytes(),"UTF-8"));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        String url = "http://api.lockvendor.example:9999/ServiceRentToken.asmx";
        String nameSpace ="http://lockvendor.example/";
        String methodName = "UpdateRent";
        // A single progress dialog is created lazily and reused by every request that shows one,
        // so its message is reset before each show.
        if (progressDialog == null) {
            progressDialog = CommProgressDialog.createDialog(mActivity,0);
        }
        progressDialog.setMessage("正在保存数据...");
        progressDialog.show();
        thread.doStart(url, nameSpace, methodName, params);
    }
    /**
     * Server check-out for a registered tenant. No progress dialog is shown, and the result is
     * applied by the SetRentExit branch.
     */
    public void ResponseRentExit(String rentid) {
        HttpThread thread = new HttpThread(handlerrentedit);
        HashMap<String, Object> params = new HashMap<>();
        try {
            params.put("rentid",new String(rentid.getBytes(),"UTF-8"));
            params.put("verifydata",new String(mActivity.mainApp.dataLogin.token.toString().getBytes(),"UTF-8"));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        String nameSpace ="http://lockvendor.example/";
        String methodName = "SetRentExit";
        thread.doStart("http://api.lockvendor.example:9999/ServiceRentToken.asmx", nameSpace, methodName, params);
    }
    /**
     * Sends the new password as UpdateRentPass; it is called only through CallRentEditPass.
     */
    public void ResponseRentEditPwd(String rentid,String pwd) {
        HttpThread thread = new HttpThread(handlerrentedit);
        HashMap<String, Object> params = new HashMap<>();
        try {
            params.put("rentid",new String(rentid.getBytes(),"UTF-8"));
            params.put("pwd",new String(pwd.getBytes(),"UTF-8"));
            params.put("verifydata",new String(mActivity.mainApp.dataLogin.token.toString().getBytes(),"UTF-8"));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        String nameSpace ="http://lockvendor.example/";
        String methodName = "UpdateRentPass";
        thread.doStart("http://api.lockvendor.example:9999/ServiceRentToken.asmx", nameSpace, methodName, params);
    }
    /**
     * Set by the renewal picker callback in the stored "T" form; read by CallRentRenew and by the
     * SetRentTimeNetlock success branch.
     */
    String renewdate;
    /**
     * Set when the password dialog is confirmed and read when the result arrives, so a second
     * change before the first returns would overwrite it.
     */
    String newPwd;
    /**
     * Chosen in the password button handler before the dialog opens and used by the Bluetooth call
     * in its confirm callback.
     */
    byte editPwdUserid;//用户修改密码时接收锁内用户的id
    /**
     * The renewal confirm-button label; the literal doubles as the mode key for the renewal paths.
     */
    String strBtntext;
    /**
     * Server-only renewal: time2 is the new end in the stored "T" form, trimmed, sent without a
     * progress dialog.
     */
    public void ResponseRenew(String rentid,String time2) {
        HttpThread thread = new HttpThread(handlerrentedit);
        HashMap<String, Object> params = new HashMap<>();
        try {
            params.put("rentid",new String(rentid.trim().getBytes(),"UTF-8"));
            params.put("time2",new String(time2.trim().getBytes(),"UTF-8"));
            params.put("verifydata",new String(mActivity.mainApp.dataLogin.token.toString().getBytes(),"UTF-8"));
        } catch (Exception e) {
        }
        String url ="http://api.lockvendor.example:9999/ServiceRentToken.asmx";
        String nameSpace ="http://lockvendor.example/";
        String methodName = "SetRentTime";
        thread.doStart(url, nameSpace, methodName, params);
    }
    /**
     * Network-lock check-out. The handler argument is null, and the outcome is handled entirely in
     * the HttpThread branch for SetRentExitNetlock.
     */
    public void ResponseRentExitNetlock(String rentid) {
        HttpThread thread = new HttpThread(null);
        HashMap<String, Object> params = new HashMap<>();
        try {
            params.put("rentid",new String(rentid.getBytes(),"UTF-8"));
            params.put("verifydata",new String(mActivity.mainApp.dataLogin.token.toString().getBytes(),"UTF-8"));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        String nameSpace ="http://lockvendor.example/";
        String methodName = "SetRentExitNetlock";
        if (progressDialog == null) {
            progressDialog = CommProgressDialog.createDialog(mActivity,0);
        }
        progressDialog.setMessage("正在操作联网锁...");
        progressDialog.show();
        thread.doStart("http://api.lockvendor.example:9999/ServiceRentToken.asmx", nameSpace, methodName, params);
    }

    /**
     * Sends the new end with a space separator, as built in the picker callback, behind the shared
     * progress dialog.
     */
    public void ResponseRenewTimeNetlock(String rentid,String time2) {
        HttpThread thread = new HttpThread(null);
        HashMap<String, Object> params = new HashMap<>();
        try {
            params.put("rentid",new String(rentid.trim().getBytes(),"UTF-8"));
            params.put("time2",new String(time2.trim().getBytes(),"UTF-8"));
            params.put("verifydata",new String(mActivity.mainApp.dataLogin.token.toString().getBytes(),"UTF-8"));
        } catch (Exception e) {
        }
        String url ="http://api.lockvendor.example:9999/ServiceRentToken.asmx";
        String nameSpace ="http://lockvendor.example/";
        String methodName = "SetRentTimeNetlock";
        if (progressDialog == null) {
            progressDialog = CommProgressDialog.createDialog(mActivity,0);
        }
        progressDialog.setMessage("正在操作联网锁...");
        progressDialog.show();
        thread.doStart(url, nameSpace, methodName, params);
    }
    /**
     * The freeze value goes into the map as a Boolean object, while the other parameters are
     * strings; CallWebService receives the map as it is.
     */
    public void ResponseRentFreezeNetlock(String rentid,Boolean freeze) {
        HttpThread thread = new HttpThread(null);
        HashMap<String, Object> params = new HashMap<>();
        try {
            params.put("rentid",new String(rentid.getBytes(),"UTF-8"));
            params.put("freeze",freeze);
            params.put("verifydata",new String(mActivity.mainApp.dataLogin.token.toString().getBytes(),"UTF-8"));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        String nameSpace ="http://lockvendor.example/";
        String methodName = "SetRentFreeze";
        if (progressDialog == null) {
            progressDialog = CommProgressDialog.createDialog(mActivity,0);
        }
        progressDialog.setMessage("正在操作联网锁...");
        progressDialog.show();
        thread.doStart("http://api.lockvendor.example:9999/ServiceRentToken.asmx", nameSpace, methodName, params);
    }
    /**
     * The new door password is trimmed before sending, and the result branch saves newPwd locally
     * only when the call succeeds.
     */
    public void ResponseRentOpenpassNetlock(String rentid,String openpass) {
        HttpThread thread = new HttpThread(null);
        HashMap<String, Object> params = new HashMap<>();
        try {
            params.put("rentid",new String(rentid.getBytes(),"UTF-8"));
            params.put("openpass",new String(openpass.trim().getBytes(),"UTF-8"));
            params.put("verifydata",new String(mActivity.mainApp.dataLogin.token.toString().getBytes(),"UTF-8"));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        String nameSpace ="http://lockvendor.example/";
        String methodName = "SetOpenpassNetlock";
        if (progressDialog == null) {
            progressDialog = CommProgressDialog.createDialog(mActivity,0);
        }
        progressDialog.setMessage("正在操作联网锁...");
        progressDialog.show();
        thread.doStart("http://api.lockvendor.example:9999/ServiceRentToken.asmx", nameSpace, methodName, params);
    }
    /**
     * Handles results by message code: 1 for a save, 2 for a check-out, 3 for a renewal. Success
     * is the "data" string in the message Bundle equalling "0" after trimming. It runs on the
     * Handler's looper, so it updates views directly.
     */
    Handler handlerrentedit = new Handler() {
        @Override
        public void handleMessage(Message m) {
            String ss;
            switch (m.what) {
                case 1:
                    // A message without a "data" entry makes getString return null, and the trim
                    // then throws.
                    ss = m.getData().getString("data").trim();
                    if (ss.equals("0")) {//保存成功
                        GlobalData.ShowSuccessMsg(mActivity, String.format("%s资料修改成功",current.getCustname()));
                        Fragment findfragment = mActivity.getSupportFragmentManager().findFragmentByTag("roomContentFragment");
                        if (findfragment != null) {
                            RoomContentFragment roomContentFragment=(RoomContentFragment)findfragment;
                            roomContentFragment.guestAdapter.notifyDataSetChanged();
                        }
                        onBackPressed();
                    } else {
                        GlobalData.ShowFailMsg(mActivity, String.format("%s资料修改失败",current.getCustname()));
                    }
                    break;

                case 2:
                    ss = m.getData().getString("data").trim();
                    if (ss.equals("0")) {
                        GlobalData.ShowSuccessMsg(mActivity, String.format("%s退房成功",current.getCustname()));
                        // The same bookkeeping as the SetRentExit branch of HttpThread: rentlist
                        // entries, the matching lock user, the cached card counts and curhouse are
                        // all updated, and the house becomes "空闲" at zero.
                        for (int k = mActivity.rentlist.size() - 1; k >= 0; k--) {
                            if (mActivity.rentlist.get(k).getRenid().trim().equals(current.getRenid().trim())) {
                                mActivity.rentlist.remove(k);
                            }
                        }
                        mActivity.rentlist.remove(current);
                        if (current.getRentstate().trim().equals("入住")) {
                            for (int i = mActivity.lockuserlist.size() - 1; i >= 0; i--) {
                                if (mActivity.lockuserlist.get(i).getUsername().trim().equals(current.getCustname().trim())) {
                                    mActivity.lockuserlist.remove(i);
                                    break;
                                }
                            }
                        }
                        if (mActivity.mainApp.tempcards != null) {
                            for (int i = 0; i < mActivity.mainApp.tempcards.size(); i++) {
                                RentHouseFragment.CardExample carditem=(RentHouseFragment.CardExample) mActivity.mainApp.tempcards.get(i);
                                if (carditem.house.getHouseid().trim().equals(mActivity.curhouse.getHouseid().trim())) {
                                    if (carditem.house.getRentcount() > 0)
                                        carditem.house.setRentcount(carditem.house.getRentcount() - 1);
                                    if(carditem.house.getRentcount()==0) {
                                        carditem.house.setHousestate("空闲");
                                    }
                                    carditem.header.UpdateHead();
                                }
                            }
                        }
                        //更新列表RoomContentFragment
                        Fragment findfragment = getFragmentManager().findFragmentByTag("roomContentFragment");
                        if (findfragment != null) {
                            RoomContentFragment roomContentFragment=(RoomContentFragment)findfragment;
                            roomContentFragment.guestAdapter.notifyDataSetChanged();
                        }
                        mActivity.curhouse.setRentcount(mActivity.curhouse.getRentcount() - 1);
                        if (mActivity.curhouse.getRentcount() <0)
                            mActivity.curhouse.setRentcount(0);
                        if(mActivity.curhouse.getRentcount()==0) {
                            mActivity.curhouse.setHousestate("空闲");
                        }
                        //更新门锁列表和锁信息,退房操作会修改
                        //更新当前房间列表
                        mActivity.refHouseInfo();
                        mActivity.refDeviceinfo();
                        onBackPressed();
                    } else {
                        GlobalData.ShowFailMsg(mActivity, String.format("%s退房失败",current.getCustname()));
                    }
                    break;
                // Unlike the SetRentTime branch of HttpThread, a successful renewal here closes
                // the screen instead of reloading the end-date fields.
                case 3://续租返回
                    ss = m.getData().getString("data").trim();
                    if (ss.equals("0")) {
                        GlobalData.ShowSuccessMsg(mActivity, String.format("%s续租成功",current.getCustname()));
                        Fragment findfragment = mActivity.getSupportFragmentManager().findFragmentByTag("roomContentFragment");
                        if (findfragment != null) {
                            RoomContentFragment roomContentFragment=(RoomContentFragment)findfragment;
                            roomContentFragment.guestAdapter.notifyDataSetChanged();
                        }
                        onBackPressed();
                    } else {
                        GlobalData.ShowFailMsg(mActivity, String.format("%s续租失败",current.getCustname()));
                    }
                    break;
            }
        }
    };


    /**
     * Checks out on the server using the trimmed rent id of current.
     */
    public void CallRentExit() {
        ResponseRentExit(current.getRenid().trim());
    }
    /**
     * Writes renewdate into current before sending, so the local end time changes even if the
     * server later rejects it. When the label is in write-to-lock mode it also updates the
     * matching lock user's limitedend; parse errors there are swallowed.
     */
    public void CallRentRenew() {
        current.setEndtime(renewdate);
        ResponseRenew(current.getRenid().trim(),renewdate);
        try {
            if(strBtntext.equals("续租(写入锁)")) {
                SimpleDateFormat sdf2=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                for(LockUser item:mActivity.lockuserlist){
                    if(item.getUsername().trim().equals(current.getCustname().trim())){
                        item.setLimitedend(sdf2.parse(renewdate.replace("T"," ")));
                        break;
                    }
                }
            }
        } catch (Exception ex) {
        }

    }

    /**
     * Sends newPwd to the server as UpdateRentPass; any exception while building the request is
     * discarded without a message.
     */
    public void CallRentEditPass() {
        try {
            ResponseRentEditPwd(current.getRenid().trim(),newPwd);
        } catch (Exception ex) {
        }
    }
    @Override
    protected boolean onBackPressed() {
        // Reached both from Cancel and from every success path. Only the first call pops the back
        // stack, so a second success arriving afterwards cannot pop a further screen.
        if (hadIntercept) {
            return false;
        } else {
            this.getActivity().getSupportFragmentManager().popBackStack();
            hadIntercept = true;
            return true;
        }
    }
}
