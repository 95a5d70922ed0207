/*
 * Runs the form for adding a tenant to the house currently held by ShowRoomActivity, and sends the
 * entry to the rent web service. While the fragment is started, a one-second timer posts to a
 * main-thread handler that picks which check-in button to show from the activity's isReady,
 * isNetLock and isNetOnline flags. Each button checks the form with VerifyInput, builds a DataRent
 * from the fields and starts an HttpThread SOAP call through ResponseAddNetwork,
 * ResponseAddNetlock or CallSaveRentNet. Replies come back through handlerrentadd, or are handled
 * inside HttpThread for the net-lock call. On the lock path, handlerrentadd then writes a LockUser
 * to the Bluetooth lock, and CallSaveRent completes that check-in. The addrent, renttype and
 * curUser fields are set before each asynchronous call and read again when its reply arrives.
 */
package com.lannomex.bluetooth.anlockblueRent.newversion;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import com.lannomex.bluetooth.anlockblueRent.BackHandledFragment;
import com.lannomex.bluetooth.anlockblueRent.GlobalData;
import com.lannomex.bluetooth.anlockblueRent.R;
import com.lannomex.bluetooth.anlockblueRent.hotel.CallWebService;
import com.lannomex.bluetooth.anlockblueRent.hotel.DataRent;
import com.lannomex.bluetooth.anlockblueRent.hotel.RentHouseFragment;
import com.lannomex.bluetooth.anlockblueRent.newversion.datatype.DataResult;
import com.lannomex.bluetooth.anlockblueRent.utility.CommProgressDialog;
import com.lannomex.bluetooth.anlockblueRent.utility.MyDatePickerDialog;
import com.lannomex.bluetooth.anlockblueRent.utility.MyTimePickerDialog;
import com.lannomex.bluetooth.anlockblueRent.utility.SecurityEncode;
import com.lannomex.bluetooth.blehomelibrary.LockUser;
import com.beardedhen.androidbootstrap.BootstrapButton;
import com.beardedhen.androidbootstrap.BootstrapEditText;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.ksoap2.serialization.SoapObject;

/**
 * 添加租客页面
 */
public class GuestContentFragment extends BackHandledFragment {
    /**
     * Host activity, set in onAttach; the cast means the fragment can only be attached to a
     * ShowRoomActivity, otherwise onAttach throws ClassCastException.
     */
    private ShowRoomActivity mActivity;

    /**
     * Takes no arguments; all input comes from the form and from the host activity's current
     * house.
     */
    public static GuestContentFragment newInstance() {
        GuestContentFragment fragment = new GuestContentFragment();
        return fragment;
    }

    /**
     * Created lazily by the first network call and then reused; it is dismissed in the finally
     * blocks of both handlerrentadd and HttpThread.run.
     */
    private CommProgressDialog progressDialog = null;

    /**
     * Rent built by the most recent button press. The reply handler and HttpThread read it when
     * the server answers, so a second press before that replaces what they will record.
     */
    public DataRent addrent;
    /**
     * Built in handlerrentadd for the Bluetooth check-in; CallSaveRent later stamps the
     * lock-assigned user id on it.
     */
    public LockUser curUser;
    /**
     * Becomes true after the first back-stack pop, so repeated onBackPressed calls from success
     * paths and Cancel pop only once.
     */
    private boolean hadIntercept;
    /**
     * "入住" for the two check-in paths, "登记" for register-only; handlerrentadd branches on this to
     * decide whether to also write to the lock.
     */
    private String renttype;
    /**
     * 联网锁入住标志
     */
    private boolean netlockCheckin = false;
    /**
     * Bound by InitView and InitDateClicks; the four date and time fields are bound only in
     * InitDateClicks, which is safe because the button listeners read them only when clicked.
     */
    BootstrapEditText beditIdcard, beditName, beditPwd, beditMobile,
            beditCach, beditStart, beditStarttime, beditEnd, beditEndtime;
    /**
     * btnCheckinlock and btnCheckinnet are shown one at a time by buttonShow; btnCancel just backs
     * out.
     */
    BootstrapButton btnCheckinlock, btnCheckinnet, btnCancel;
    Switch switchSendsms;
    TextView txtNoSms;
    /**
     * A cancelled java.util.Timer cannot be rescheduled, so onStart makes a fresh Timer and task
     * each time and onStop cancels them.
     */
    private Timer mTimer;
    private TimerTask mTimerTask;
    @Override
    public void onAttach(Context context) {
       super.onAttach(context);
        // Cache the host as its concrete type so the fields and methods of ShowRoomActivity can be
        // used throughout.
        mActivity = (ShowRoomActivity)context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_guest_content, container, false);
        // InitView runs first and binds the buttons and text fields; InitDateClicks then binds and
        // prefills the date and time fields.
        InitView(view);
        InitDateClicks(view);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // New instance on every start, because the previous one was cancelled in onStop.
        mTimer = new Timer();
        mTimerTask = new TimerTask() {
            @Override
            public void run() {
                // The what value is not checked by the receiving handler; any message triggers a
                // refresh.
                Message message = new Message();
                message.what = 1;
                // Views may only be touched on the main thread, so the timer thread posts to the
                // handler instead of calling buttonShow itself.
                handler.sendMessage(message);
            }
        };
        // First run immediately, then every 1000 ms, so button visibility follows changes in the
        // activity's connection flags about once a second.
        mTimer.schedule(mTimerTask, 0, 1000);
    }

    @Override
    public void onStop() {
        super.onStop();
        mTimer.cancel();//停止定时检查,onStart时重新开始
    }

    /**
     * Created during fragment construction on the main thread, so handleMessage runs on the UI
     * thread.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // isReady is passed in, but buttonShow reads mActivity.isReady directly and ignores
            // its parameter.
            buttonShow(mActivity.isReady);
        }
    };

    /**
     * 控制两个按钮的显示
     */
    public void buttonShow(boolean isconnect) {
        // Three states: when the lock is ready, only the lock button is shown; when a networked
        // lock is online, the net button is relabelled for writing through the network and
        // netlockCheckin is set; otherwise the net button keeps its label and netlockCheckin is
        // cleared, which turns its click into register-only.
        if (mActivity.isReady) {
            btnCheckinlock.setVisibility(View.VISIBLE);
            btnCheckinnet.setVisibility(View.GONE);
        } else {
            if (mActivity.isNetLock && mActivity.isNetOnline) {
                btnCheckinlock.setVisibility(View.GONE);
                btnCheckinnet.setText("入住(联网写入)");
                btnCheckinnet.setVisibility(View.VISIBLE);
                // Read by the net button's click handler to choose between ResponseAddNetlock and
                // CallSaveRentNet.
                netlockCheckin = true;
            } else {
                btnCheckinlock.setVisibility(View.GONE);
                btnCheckinnet.setVisibility(View.VISIBLE);
                // The label set in the networked branch is not reset here, so once the lock has
                // been online the button keeps the network text.
                netlockCheckin = false;
            }
        }
    }

    /**
     * 初始化控件
     */
    public void InitView(View v) {
        // The layout is shared with other guest screens; these three button rows are hidden on the
        // add form.
        LinearLayout linearButton = (LinearLayout) v.findViewById(R.id.lineareditguestbutton);
        linearButton.setVisibility(View.GONE);
        LinearLayout linearButton3 = (LinearLayout) v
                .findViewById(R.id.lineareditguestbutton3);
        linearButton3.setVisibility(View.GONE);
        LinearLayout linearButton2 = (LinearLayout) v.findViewById(R.id.lineareditguestbutton2);
        linearButton2.setVisibility(View.GONE);

        txtNoSms = (TextView) v.findViewById(R.id.txtnosmsaccount);
        txtNoSms.setText("短信帐号未开通,如需发送入住通知,在设置中开通短信帐号");
        switchSendsms = (Switch) v.findViewById(R.id.switchsendsms);
        // The SMS switch can be used only when the apartment's SMS flag is exactly "smsok" after
        // trimming; otherwise the hint is shown and the switch is disabled, so the user cannot
        // turn it on and VerifyInput skips the mobile-number check.
        if (mActivity.mainApp.apart.getApartsms().trim().equals("smsok")) {
            txtNoSms.setVisibility(View.GONE);
        } else {
            txtNoSms.setVisibility(View.VISIBLE);
            switchSendsms.setEnabled(false);
        }

        beditName = (BootstrapEditText) v.findViewById(R.id.beditrentaddname);
        beditIdcard = (BootstrapEditText) v.findViewById(R.id.beditrentaddidcard);
        beditMobile = (BootstrapEditText) v.findViewById(R.id.beditrentaddmobile);
        beditPwd = (BootstrapEditText) v.findViewById(R.id.beditrentaddpwd);
        // Prefills a random password from SecurityEncode.GetRandomPass; the user may overwrite it,
        // and the same text becomes both the login and the open password.
        beditPwd.setText(SecurityEncode.GetRandomPass());
        beditCach = (BootstrapEditText) v.findViewById(R.id.beditrentaddcach);
        // The deposit defaults to "0.00"; only the net-lock request actually sends this value.
        beditCach.setText("0.00");

        btnCheckinlock = (BootstrapButton) v.findViewById(R.id.btnroomcheckinlock);
        btnCheckinnet = (BootstrapButton) v.findViewById(R.id.btnroomcheckinnet);

        TextView txttitle = (TextView) v.findViewById(R.id.txtGuestTitle);
        txttitle.setText("添加租客");

        //锁中入住按钮
        btnCheckinlock.setOnClickListener(new OnMultiClickListener() {
            @Override
            public void onMultiClick(View v) {
                // Lock check-in: the server record is created first through AddRentinNetwork, and
                // only when it returns a rent id does handlerrentadd write the user to the
                // Bluetooth lock.
                try {
                    if (VerifyInput() == false) {
                        return;
                    }
                    // sdf2 reads the form's "yyyy-MM-dd HH:mm" text, and sdf writes it back with
                    // seconds; for example, a picked time of 9:07 comes out as "09:07:00".
                    // Unpadded months and days from the picker parse because numeric fields accept
                    // one digit.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                    addrent = new DataRent();
                    addrent.setCustname(beditName.getText().toString().trim());
                    addrent.setRentpass(beditPwd.getText().toString().trim());
                    String dsstr = String.format("%s %s",
                            beditStart.getText().toString().trim(),
                            beditStarttime.getText().toString().trim()
                    );
                    String destr = String.format("%s %s",
                            beditEnd.getText().toString().trim(),
                            beditEndtime.getText().toString().trim()
                    );
                    Date dt1;
                    Date dt2;
                    try {
                        dt1 = sdf2.parse(dsstr);
                        dt2 = sdf2.parse(destr);
                    } catch (ParseException e) {
                        GlobalData.ShowFailMsg(mActivity, "日期转换出错");
                        return;
                    }
                    // Swapping the space for 'T' gives the "yyyy-MM-ddTHH:mm:ss" form sent as
                    // renttime1 and renttime2.
                    addrent.setStarttime(sdf.format(dt1).replace(" ", "T"));
                    addrent.setEndtime(sdf.format(dt2).replace(" ", "T"));
                    addrent.setHousetype(mActivity.curhouse.getHousetype());
                    // The open password is the same text as the rent password.
                    addrent.setRentopenpass(beditPwd.getText().toString().trim());
                    addrent.setCustcardid(beditIdcard.getText().toString().trim());
                    addrent.setHouseid(mActivity.curhouse.getHouseid());
                    addrent.setCustmobile(beditMobile.getText().toString().trim());
                    addrent.setHouseno(mActivity.curhouse.getHouseno().trim());
                    addrent.setRentcach(beditCach.getText().toString().trim());
                    addrent.setRentstate("入住");
                    addrent.setRentfreeze(false);
                    // Makes handlerrentadd take the Bluetooth branch after the server accepts the
                    // rent.
                    renttype = "入住";

                    ResponseAddNetwork(addrent, "AddRentinNetwork");

                } catch (Exception ex) {
                    // Any exception while building the request is shown to the user as its message
                    // text.
                    GlobalData.ShowSuccessMsg(mActivity, ex.getMessage());
                }
            }
        });
        //网中入住按钮
        btnCheckinnet.setOnClickListener(new OnMultiClickListener() {
            @Override
            public void onMultiClick(View v) {
                try {
                    if (VerifyInput() == false) {
                        return;
                    }
                    // A networked lock that is online gets the full rent sent to AddRentinNetLock;
                    // otherwise the tenant is only registered, and CallSaveRentNet re-reads the
                    // form itself.
                    if (netlockCheckin) {
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                        addrent = new DataRent();
                        addrent.setCustname(beditName.getText().toString().trim());
                        addrent.setRentpass(beditPwd.getText().toString().trim());
                        String dsstr = String.format("%s %s",
                                beditStart.getText().toString().trim(),
                                beditStarttime.getText().toString().trim()
                        );
                        String destr = String.format("%s %s",
                                beditEnd.getText().toString().trim(),
                                beditEndtime.getText().toString().trim()
                        );
                        Date dt1;
                        Date dt2;
                        try {
                            dt1 = sdf2.parse(dsstr);
                            dt2 = sdf2.parse(destr);
                        } catch (ParseException e) {
                            GlobalData.ShowFailMsg(mActivity, "日期转换出错");
                            return;
                        }
                        addrent.setStarttime(sdf.format(dt1).replace(" ", "T"));
                        addrent.setEndtime(sdf.format(dt2).replace(" ", "T"));
                        addrent.setHousetype(mActivity.curhouse.getHousetype());
                        addrent.setRentopenpass(beditPwd.getText().toString().trim());
                        addrent.setCustcardid(beditIdcard.getText().toString().trim());
                        addrent.setHouseid(mActivity.curhouse.getHouseid());
                        addrent.setCustmobile(beditMobile.getText().toString().trim());
                        addrent.setHouseno(mActivity.curhouse.getHouseno().trim());
                        addrent.setRentcach(beditCach.getText().toString().trim());
                        addrent.setRentstate("入住");
                        addrent.setRentfreeze(false);
                        renttype = "入住";

                        // The reply is handled entirely inside HttpThread's AddRentinNetLock
                        // branch, not by handlerrentadd.
                        ResponseAddNetlock(addrent);
                    } else {
                        // Set before CallSaveRentNet, so handlerrentadd ends with a register-only
                        // success and skips the lock write.
                        renttype = "登记";
                        CallSaveRentNet();
                    }
                } catch (Exception ex) {
                    GlobalData.ShowSuccessMsg(mActivity, ex.getMessage());
                }
            }
        });
        btnCancel = (BootstrapButton) v.findViewById(R.id.btnaddrentcancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same exit as the success paths, so the hadIntercept guard also covers Cancel.
                onBackPressed();
            }
        });
    }

    /**
     * 初始化日期
     */
    public void InitDateClicks(View v) {
        // Only the start date and start time get prefilled; the end date stays empty until picked,
        // and VerifyInput rejects an empty end date.
        beditStart = (BootstrapEditText) v.findViewById(R.id.beditrentadddatestart);
        beditStarttime = (BootstrapEditText) v.findViewById(R.id.beditrentaddtimestart);
        beditEnd = (BootstrapEditText) v.findViewById(R.id.beditrentadddateend);
        beditEndtime = (BootstrapEditText) v.findViewById(R.id.beditrentaddtimeend);

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat sdftime = new SimpleDateFormat("HH:mm");
        beditStart.setText(sdf.format(new Date()));
        beditStarttime.setText(sdftime.format(new Date()));

        // With TYPE_NULL no soft keyboard opens, so these fields change only through the pickers
        // below.
        beditStart.setInputType(InputType.TYPE_NULL);
        beditStart.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // GlobalData.isshow is a process-wide flag. A tap delivers several touch events,
                // so the first one opens a picker and the rest are ignored until a set callback
                // clears the flag.
                if (GlobalData.isshow == false) {
                    GlobalData.isshow = true;
                } else {
                    return false;
                }
                Calendar cd = Calendar.getInstance();
                // The picker opens on the date already in the field; if that text does not parse,
                // the exception is swallowed and the calendar stays on the current date.
                if (beditStart.getText().toString().trim().equals("")) {
                    Date date = new Date();
                    cd.setTime(date);
                } else {
                    try {
                        SimpleDateFormat sdf = new SimpleDateFormat(
                                "yyyy-MM-dd");
                        Date date = sdf
                                .parse(beditStart.getText().toString().trim());
                        cd.setTime(date);
                    } catch (Exception ex) {

                    }
                }
                // Hides any keyboard left open from another field before the dialog appears.
                hideIM(v);
                MyDatePickerDialog dp = new MyDatePickerDialog(mActivity,
                        new DatePickerDialog.OnDateSetListener() {
                            public void onDateSet(DatePicker view, int year,
                                                  int monthOfYear, int dayOfMonth) {
                                // DatePicker months are zero-based, so a picked month of 2 becomes
                                // 3. The text is not zero-padded, e.g. year-3-5; the "yyyy-MM-dd"
                                // parsers accept this form.
                                monthOfYear = monthOfYear + 1;
                                beditStart.setText(year + "-" + monthOfYear
                                        + "-" + dayOfMonth);
                                // If the start time was cleared, it is refilled with the time one
                                // hour before now.
                                if (beditStarttime.getText().toString()
                                        .trim().equals("")) {
                                    SimpleDateFormat sdf = new SimpleDateFormat(
                                            "HH:mm");
                                    Date tempdate = new Date();
                                    Calendar rightNow = Calendar.getInstance();
                                    rightNow.setTime(tempdate);
                                    // Calendar.HOUR with -1 moves back one hour and rolls the date
                                    // back when needed.
                                    rightNow.add(Calendar.HOUR, -1);
                                    tempdate = rightNow.getTime();
                                    beditStarttime.setText(sdf.format(tempdate));
                                }
                                // Clearing the flag here lets the next touch open a picker again.
                                GlobalData.isshow = false;
                            }
                        }, cd.get(Calendar.YEAR), cd
                        .get(Calendar.MONTH), cd.get(Calendar.DAY_OF_MONTH), "");
                dp.show();
                // The touch is not consumed, so the view still processes it.
                return false;
            }
        });

        beditStarttime.setInputType(InputType.TYPE_NULL);
        beditStarttime.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (GlobalData.isshow == false) {
                    GlobalData.isshow = true;
                } else {
                    return false;
                }
                Calendar cd = Calendar.getInstance();
                // Parsing "HH:mm" yields a time on the epoch day; only HOUR_OF_DAY and MINUTE are
                // read back for the picker, so the date part does not matter.
                if (beditStarttime.getText().toString().trim().equals("")) {
                    cd.setTimeInMillis(System.currentTimeMillis());
                } else {
                    try {
                        SimpleDateFormat sdf = new SimpleDateFormat(
                                "HH:mm");
                        Date date = sdf.parse(beditStarttime.getText()
                                .toString().trim());
                        cd.setTime(date);
                    } catch (Exception ex) {

                    }
                }
                hideIM(v);
                // The final true argument asks for a 24-hour clock, matching the "HH:mm" field
                // format.
                MyTimePickerDialog timePickerDialog = new MyTimePickerDialog(
                        mActivity, new TimePickerDialog.OnTimeSetListener() {
                    public void onTimeSet(TimePicker view, int hourOfDay,
                                          int minute) {
                        SimpleDateFormat sdf = new SimpleDateFormat(
                                "HH:mm");
                        Date tempdata = new Date();
                        // The picked hour and minute are set on today's Date and formatted back to
                        // "HH:mm", which zero-pads them: hour 9, minute 7 becomes "09:07".
                        tempdata.setHours(hourOfDay);
                        tempdata.setMinutes(minute);
                        tempdata.setSeconds(00);
                        beditStarttime.setText(sdf.format(tempdata));
                        GlobalData.isshow = false;
                    }
                }, cd.get(Calendar.HOUR_OF_DAY),
                        cd.get(Calendar.MINUTE), true);
                // Return false below leaves the touch unconsumed, as for the date fields.
                timePickerDialog.show();
                return false;
            }
        });

        // Works like the start-date picker, and opens on today when the end date is empty.
        beditEnd.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (GlobalData.isshow == false) {
                    GlobalData.isshow = true;
                } else {
                    return false;
                }
                Calendar cd = Calendar.getInstance();
                if (beditEnd.getText().toString().trim().equals("")) {
                    Date date = new Date();
                    cd.setTime(date);
                } else {
                    try {
                        SimpleDateFormat sdf = new SimpleDateFormat(
                                "yyyy-MM-dd");
                        Date date = sdf.parse(beditEnd.getText()
                                .toString().trim());
                        cd.setTime(date);
                    } catch (Exception ex) {

                    }
                }
                hideIM(v);
                MyDatePickerDialog dp = new MyDatePickerDialog(mActivity,
                        new DatePickerDialog.OnDateSetListener() {
                            public void onDateSet(DatePicker view, int year,
                                                  int monthOfYear, int dayOfMonth) {
                                monthOfYear = monthOfYear + 1;
                                beditEnd.setText(year + "-" + monthOfYear + "-"
                                        + dayOfMonth);
                                // Unlike the start time, an empty end time is filled with the
                                // current time, with no offset.
                                if (beditEndtime.getText().toString().trim()
                                        .equals("")) {
                                    SimpleDateFormat sdf = new SimpleDateFormat(
                                            "HH:mm");
                                    Date tmpdate = new Date();
                                    beditEndtime.setText(sdf.format(tmpdate));
                                }
                                GlobalData.isshow = false;
                            }
                        }, cd.get(Calendar.YEAR), cd
                        .get(Calendar.MONTH), cd.get(Calendar.DAY_OF_MONTH), "");
                dp.show();
                return false;
            }
        });
        // Input type is set after the listener here; the order makes no difference because both
        // only configure the view.
        beditEnd.setInputType(InputType.TYPE_NULL);

        // Same flow as the start-time picker, writing to the end-time field.
        beditEndtime.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (GlobalData.isshow == false) {
                    GlobalData.isshow = true;
                } else {
                    return false;
                }
                Calendar cd = Calendar.getInstance();
                if (beditEndtime.getText().toString().trim().equals("")) {
                    cd.setTimeInMillis(System.currentTimeMillis());
                } else {
                    try {
                        SimpleDateFormat sdf = new SimpleDateFormat(
                                "HH:mm");
                        Date date = sdf.parse(beditEndtime.getText()
                                .toString().trim());
                        cd.setTime(date);
                    } catch (Exception ex) {

                    }
                }
                hideIM(v);
                MyTimePickerDialog timePickerDialog = new MyTimePickerDialog(
                        mActivity, new TimePickerDialog.OnTimeSetListener() {
                    public void onTimeSet(TimePicker view, int hourOfDay,
                                          int minute) {
                        SimpleDateFormat sdf = new SimpleDateFormat(
                                "HH:mm");
                        Date tempdata = new Date();
                        // Zero-padded "HH:mm", e.g. hour 18, minute 5 becomes "18:05".
                        tempdata.setHours(hourOfDay);
                        tempdata.setMinutes(minute);
                        tempdata.setSeconds(00);
                        beditEndtime.setText(sdf.format(tempdata));
                        GlobalData.isshow = false;
                    }
                }, cd.get(Calendar.HOUR_OF_DAY),
                        cd.get(Calendar.MINUTE), true);
                timePickerDialog.show();
                return false;
            }
        });
        // Blocks typed input, as for the other date and time fields.
        beditEndtime.setInputType(InputType.TYPE_NULL);
    }

    /**
     * 隐藏键盘
     */
    private void hideIM(View edt) {
        // Hides the soft keyboard for the window the view belongs to. A view that is not attached
        // has a null token and is skipped, and any failure is ignored.
        try {
            InputMethodManager im = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            IBinder windowToken = edt.getWindowToken();
            if (windowToken != null) {
                im.hideSoftInputFromWindow(windowToken, 0);
            }
        } catch (Exception e) {
        }
    }

    /**
     * 验证输入内容
     */
    private boolean VerifyInput() {
        // Checks run in order and stop at the first failure, which shows its message and returns
        // false.
        try {
            String username = beditName.getText().toString().trim();
            // getBytes uses the platform default charset, UTF-8 on Android, so the 12 limit counts
            // bytes: 12 ASCII letters or 4 three-byte Chinese characters pass, while 5 Chinese
            // characters (15 bytes) fail.
            byte[] tempname = username.trim().getBytes();
            if (tempname.length > 12 || tempname.length == 0) {
                GlobalData.ShowFailMsg(mActivity, "姓名为空或太长");
                return false;
            }
            // Rejects a name that already appears in the room's rent list; the comparison is exact
            // after trimming.
            for (DataRent item : mActivity.rentlist) {
                if (username.equals(item.getCustname().trim())) {
                    GlobalData.ShowFailMsg(mActivity, "房间中存在该用户!");
                    return false;
                }
            }
            // Only the date fields are checked for emptiness; an empty time field makes the parse
            // below throw, and the catch returns false with no message.
            if (beditStart.getText().toString().trim().length() == 0
                    || beditEnd.getText().toString().trim().length() == 0) {
                GlobalData.ShowFailMsg(mActivity, "限时不能为空");
                return false;
            }
            if (beditPwd.getText().toString().trim().length() == 0) {
                GlobalData.ShowFailMsg(mActivity, "密码不能为空");
                return false;
            }
            // The mobile number must be exactly 11 characters, but only when an SMS will be sent.
            if (switchSendsms.isChecked())
                if (beditMobile.getText().toString().trim().length() != 11) {
                    GlobalData.ShowFailMsg(mActivity, "手机号码11位");
                    return false;
                }
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            Date date1 = sdf.parse(beditStart.getText().toString().trim() + " "
                    + beditStarttime.getText().toString().trim());
            Date date2 = sdf.parse(beditEnd.getText().toString().trim() + " "
                    + beditEndtime.getText().toString().trim());
            // Equal times are rejected too, so the end must be at least one minute after the
            // start.
            if (date1.getTime() >= date2.getTime()) {
                GlobalData.ShowFailMsg(mActivity, "开始时间不能小于等于结束时间");
                return false;
            }
            return true;
        } catch (Exception ex) {
            // Any parse or other exception counts as invalid input, and no message is shown.
            return false;
        }
    }

    /**
     * 添加房客成功后保存房客信息
     */
    public void CallSaveRent(byte adduserid) {
        // Completes a lock check-in: stores the lock-assigned user id on the LockUser built in
        // handlerrentadd, adds it to the activity's lock user list, refreshes the device view,
        // optionally sends the password SMS, then leaves the form.
        curUser.setUserid(adduserid);
        if (curUser != null) mActivity.lockuserlist.add(curUser);
        mActivity.refDeviceinfo();
        if (switchSendsms.isChecked())
            ResponseSmsSend(addrent.getRentpass().trim(), addrent.getCustmobile().trim());
        GlobalData.ShowSuccessMsg(mActivity, String.format("租客:%s入住成功", addrent.getCustname()));
        // Leaves the form only after the success message has been shown.
        onBackPressed();
    }

    /**
     * 仅登记
     */
    public void CallSaveRentNet() {
        // Register-only path: the rent is stored on the server with state "登记" through AddRentin,
        // and no lock is written.
        SimpleDateFormat sdf = null;
        Date date1;
        Date date2;
        try {
            sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            date1 = sdf.parse(beditStart.getText().toString().trim() + " "
                    + beditStarttime.getText().toString().trim());
            date2 = sdf.parse(beditEnd.getText().toString().trim() + " "
                    + beditEndtime.getText().toString().trim());
        } catch (Exception ex) {
            // A date that does not parse ends the call silently; VerifyInput has already parsed
            // the same text before this runs.
            return;
        }
        addrent = new DataRent();
        addrent.setCustname(beditName.getText().toString().trim());
        addrent.setRentpass(beditPwd.getText().toString());
        // Produces the same "yyyy-MM-ddTHH:mm:ss" form as the check-in buttons, using a char
        // replace.
        addrent.setStarttime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                .format(date1).replace(' ', 'T'));
        addrent.setEndtime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(
                date2).replace(' ', 'T'));
        addrent.setHousetype(mActivity.curhouse.getHousetype());
        addrent.setCustcardid(beditIdcard.getText().toString().trim());
        addrent.setHouseid(mActivity.curhouse.getHouseid());
        addrent.setCustmobile(beditMobile.getText().toString().trim());
        addrent.setHouseno(mActivity.curhouse.getHouseno());
        addrent.setRentcach(beditCach.getText().toString().trim());
        addrent.setRentstate("登记");
        addrent.setRentopenpass(beditPwd.getText().toString().trim());
        addrent.setRentfreeze(false);
        // The reply reaches handlerrentadd, which reads renttype to end on the register-only
        // success.
        ResponseAddNetwork(addrent, "AddRentin");
    }

    /**
     * 房客发送短信
     * @param pwd     房客密码
     * @param mobile  发送手机号码
     */
    public void ResponseSmsSend(String pwd, String mobile) {
        // Sends the tenant's password to the given mobile through SendPwdSmsOne. HttpThread's SMS
        // branch shows the outcome itself; the handler passed in is used only if an exception
        // occurs.
        HttpThread thread = new HttpThread(handlerrentadd);
        HashMap<String, Object> params = new HashMap<String, Object>();
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // Each value is re-decoded from default-charset bytes as UTF-8; on Android both are
            // UTF-8, so the text is unchanged.
            params.put("apartid", new String(mActivity.mainApp.apart.getApartid().trim().getBytes(), "UTF-8"));
            params.put("roomno", new String(mActivity.curhouse.getHouseno().trim().getBytes(), "UTF-8"));
            params.put("pwd", new String(pwd.trim().getBytes(), "UTF-8"));
            params.put("mobile", new String(mobile.trim().getBytes(), "UTF-8"));
            // The login token goes with every call as verifydata.
            params.put("verifydata", new String(
                    mActivity.mainApp.dataLogin.token.toString().getBytes(),
                    "UTF-8"));
        } catch (Exception ex) {
            // An exception here leaves the map partly filled, and the request is still sent below.
            ex.printStackTrace();
        }
        // HttpThread stores this url but calls its own fixed endpoint, so only nameSpace and
        // methodName affect the request.
        String url = "http://rent-server.example:9999/ServiceRentToken.asmx";
        String nameSpace = "http://rent-server.example/";
        String methodName = "SendPwdSmsOne";
        thread.doStart(url, nameSpace, methodName, params);
    }

    /**
     * 添加房客信息，网络锁，离线锁登记调用
     *
     * @param rent
     * @param methodname
     */
    public void ResponseAddNetwork(DataRent rent, String methodname) {
        // Shared by lock check-in (AddRentinNetwork) and register-only (AddRentin). Neither name
        // matches HttpThread's special branches, so a successful reply's data goes to
        // handlerrentadd as message 1.
        HttpThread thread = new HttpThread(handlerrentadd);
        HashMap<String, Object> params = new HashMap<String, Object>();
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            params.put("houseid", new String(mActivity.curhouse.getHouseid().toString().trim().getBytes(), "UTF-8"));
            params.put("username", new String(rent.getCustname().trim().getBytes(), "UTF-8"));
            // userid and mobile are read from the form fields rather than from rent; the values
            // match because rent was built from the same fields.
            params.put("userid", new String(beditIdcard.getText().toString().trim().getBytes(), "UTF-8"));
            params.put("mobile", new String(beditMobile.getText().toString().trim().getBytes(), "UTF-8"));
            // The tenant's name doubles as the login name.
            params.put("loginname", new String(rent.getCustname().trim().getBytes(), "UTF-8"));
            params.put("loginpass", new String(rent.getRentpass().trim().getBytes(), "UTF-8"));
            // The deposit is always sent as "0" on this path; only the net-lock request sends the
            // form value.
            params.put("rentmoney", new String("0".getBytes(), "UTF-8"));
            params.put("renttime1", new String(rent.getStarttime().getBytes(), "UTF-8"));
            params.put("renttime2", new String(rent.getEndtime().getBytes(), "UTF-8"));
            String strRemark = "";
            params.put("remark", new String(strRemark.trim().getBytes(), "UTF-8"));
            params.put("verifydata",
                    new String(mActivity.mainApp.dataLogin.token.toString()
                            .getBytes(), "UTF-8"));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        String url = "http://rent-server.example:9999/ServiceRentToken.asmx";
        String nameSpace = "http://rent-server.example/";
        String methodName = methodname;
        // Shown before the thread starts, so it covers the whole call; HttpThread and
        // handlerrentadd dismiss it when done.
        if (progressDialog == null) {
            progressDialog = CommProgressDialog.createDialog(mActivity, 0);
        }
        progressDialog.setMessage("正在保存数据...");
        progressDialog.show();
        thread.doStart(url, nameSpace, methodName, params);
    }

    /**
     * 联网锁添加房客调用
     *
     * @param rent
     */
    public void ResponseAddNetlock(DataRent rent) {
        // Creates the rent on the server and has the server program the networked lock in a single
        // AddRentinNetLock call.
        HttpThread thread = new HttpThread(handlerrentadd);
        HashMap<String, Object> params = new HashMap<String, Object>();
        try {
            params.put("houseid", new String(mActivity.curhouse.getHouseid().toString().trim().getBytes(), "UTF-8"));
            params.put("username", new String(rent.getCustname().trim().getBytes(), "UTF-8"));
            params.put("userid", new String(rent.getCustcardid().trim().getBytes(), "UTF-8"));
            params.put("mobile", new String(rent.getCustmobile().trim().getBytes(), "UTF-8"));
            // The same password is sent as both the open and the login password.
            params.put("openpass", new String(rent.getRentpass().toString().trim().getBytes(), "UTF-8"));
            params.put("loginpass", new String(rent.getRentpass().toString().trim().getBytes(), "UTF-8"));
            // Sends the deposit field as entered, e.g. the default "0.00".
            params.put("rentmoney", new String(rent.getRentcach().toString().trim().getBytes(), "UTF-8"));
            params.put("renttime1", new String(rent.getStarttime().getBytes(), "UTF-8"));
            params.put("renttime2", new String(rent.getEndtime().getBytes(), "UTF-8"));
            String strRemark = "";
            params.put("remark", new String(strRemark.trim().getBytes(), "UTF-8"));
            params.put("verifydata",
                    new String(mActivity.mainApp.dataLogin.token.toString()
                            .getBytes(), "UTF-8"));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        String url = "http://rent-server.example:9999/ServiceRentToken.asmx";
        String nameSpace = "http://rent-server.example/";
        // This name selects HttpThread's net-lock branch, which records the rent and updates the
        // screens itself.
        String methodName = "AddRentinNetLock";
        if (progressDialog == null) {
            progressDialog = CommProgressDialog.createDialog(mActivity, 0);
        }
        progressDialog.setMessage("正在操作联网锁...");
        progressDialog.show();
        thread.doStart(url, nameSpace, methodName, params);
    }

    /**
     * Runs on the main thread. Message 1 carries the trimmed server data from a result code of 1,
     * and message 2 carries an exception message from HttpThread.
     */
    Handler handlerrentadd = new Handler() {
        public void handleMessage(android.os.Message m) {
            try {
                switch (m.what) {
                    case 1: {
                        String ss = m.getData().getString("data");
                        // A reply of "1" shows a failure message, a 12-character reply is taken as
                        // the new rent id, and any other value also shows a failure message.
                        if (ss.trim().equals("1")) {
                            GlobalData.ShowFailMsg(mActivity, String.format(
                                    "租客:%s入住失败", addrent.getCustname()));
                        } else {
                            if (ss.trim().length() == 12) {
                                // The id is saved before the rent is added to the shared list, so
                                // list readers see it with its id.
                                addrent.setRenid(ss);
                                mActivity.rentlist.add(addrent);

                                //房间卡片赋值开始
                                if (mActivity.mainApp.tempcards != null) {
                                    for (int i = 0; i < mActivity.mainApp.tempcards.size(); i++) {
                                        RentHouseFragment.CardExample carditem = (RentHouseFragment.CardExample) mActivity.mainApp.tempcards.get(i);
                                        if (carditem.house.getHouseid().trim().equals(mActivity.curhouse.getHouseid().trim()) ) {
                                            carditem.house.setRentcount(carditem.house.getRentcount() + 1);
                                            carditem.house.setHousestate("出租");
                                            carditem.header.UpdateHead();
                                        }
                                    }
                                }
                                //房间卡片赋值结束
                                //刷新房客列表
                                Fragment findfragment = mActivity.getSupportFragmentManager().findFragmentByTag("roomContentFragment");
                                // The room screen is found by tag; when it exists, its guest
                                // adapter is told the data changed after the rent was added to the
                                // list.
                                if (findfragment != null) {
                                    RoomContentFragment roomContentFragment = (RoomContentFragment) findfragment;
                                    roomContentFragment.guestAdapter.notifyDataSetChanged();
                                }
                                // Keeps the activity's current house in step with the cards
                                // updated above.
                                mActivity.curhouse.setRentcount(mActivity.curhouse.getRentcount() + 1);
                                mActivity.curhouse.setHousestate("出租");
                                mActivity.refHouseInfo();
                                // Register-only ends here with success, an optional SMS and a
                                // return. The check-in branch instead writes the tenant to the
                                // Bluetooth lock.
                                if (renttype.trim().equals("登记")) {
                                    GlobalData.ShowSuccessMsg(
                                            mActivity,
                                            String.format("租客:%s登记成功", addrent.getCustname()));
                                    if (switchSendsms.isChecked())
                                        ResponseSmsSend(addrent.getRentpass()
                                                .trim(), addrent.getCustmobile().trim());
                                    onBackPressed();
                                } else {
                                    // curUser is filled from the form, which is still open because
                                    // this branch does not leave the fragment; CallSaveRent later
                                    // completes it with the lock-assigned id.
                                    curUser = new LockUser();
                                    curUser.setUsername(beditName.getText().toString()
                                            .trim());
                                    curUser.setUserpass(beditPwd.getText().toString()
                                            .trim());
                                    curUser.setOpenpass(beditPwd.getText().toString()
                                            .trim());
                                    SimpleDateFormat sdf = new SimpleDateFormat(
                                            "yyyy-MM-dd HH:mm");
                                    String dsstr = String.format("%s %s",
                                            beditStart.getText().toString().trim(),
                                            beditStarttime.getText().toString().trim());
                                    String destr = String.format("%s %s",
                                            beditEnd.getText().toString().trim(),
                                            beditEndtime.getText().toString().trim());
                                    try {
                                        // Limited start and end times parse the same "yyyy-MM-dd
                                        // HH:mm" text that VerifyInput already accepted.
                                        curUser.setLimitedstart(sdf.parse(dsstr));
                                        curUser.setLimitedend(sdf.parse(destr));
                                    } catch (ParseException e) {
                                        GlobalData.ShowFailMsg(mActivity, "日期转换出错");
                                        return;
                                    }
                                    // Uses the house's lock key; 0 means the write was accepted.
                                    // Any other code is turned into a message by
                                    // GlobalData.VerifyBleResult, and the fragment stays open.
                                    int result = mActivity.bleDevice.BleCheckIn_Admin(
                                            mActivity.curhouse.getLockkey().trim(), curUser);
                                    if (result != 0) {
                                        GlobalData.ShowFailMsg(mActivity, GlobalData.VerifyBleResult(result));
                                    }
                                }
                            } else {
                                GlobalData.ShowFailMsg(mActivity, String.format(
                                        "租客:%s入住失败", addrent.getCustname()));
                            }
                        }
                    }
                    break;
                    case 2: {
                        // Shows the exception message that HttpThread caught.
                        String ss = m.getData().getString("error");
                        GlobalData.ShowFailMsg(mActivity,
                                String.format("网络错误:%s", ss));
                    }
                    break;
                    default:
                        break;
                }
            } catch (Exception ex) {

            } finally {
                // Runs for every message, including failures, so the progress dialog never stays
                // up after a reply.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }
        }
    };

    /**
     * One-shot worker: doStart stores the call and starts the thread, and because a Thread can
     * start only once, every request creates a new HttpThread. run picks its handling by
     * methodName.
     */
    public class HttpThread extends Thread {
        /**
         * Receives message 1 (data) or message 2 (error) from the generic and exception paths.
         */
        private Handler handle = null;
        String url = null;
        String nameSpace = null;
        String methodName = null;
        HashMap<String, Object> params = null;

        public HttpThread(Handler hander) {
            handle = hander;
        }

        public void doStart(String url, String nameSpace, String methodName,
                            HashMap<String, Object> params) {
            this.url = url;
            this.nameSpace = nameSpace;
            this.methodName = methodName;
            this.params = params;
            // From here on the SOAP call runs off the main thread.
            start();
        }

        @Override
        public void run() {
            super.run();
            try {
                // Net-lock branch. Result code -2 makes the activity call ExitForSentResult on the
                // UI thread and stops. Code 1 with a 12-character id records the rent, and other
                // outcomes show the server's message.
                if (methodName.trim().equals("AddRentinNetLock")) {
                    SoapObject result = CallWebService.CallWebService(
                            "http://rent-server.example:9999/ServiceRentToken.asmx",
                            nameSpace, methodName, params);
                    DataResult dataResult = new DataResult(result);
                    if (dataResult.resultCode == -2) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mActivity.ExitForSentResult();
                            }
                        });
                        return;
                    }
                    if (dataResult.resultCode == 1) {
                        String rentid = dataResult.data.trim();
                        if (rentid.length() == 12) {
                            // Stores the untrimmed data, while the length test above used the
                            // trimmed value.
                            addrent.setRenid(dataResult.data);
                            // The rent is added to the list before the UI updates are posted, so
                            // the room adapter refresh below sees it.
                            mActivity.rentlist.add(addrent);
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    GlobalData.ShowSuccessMsg(mActivity, String.format(
                                            "租客:%s入住成功", addrent.getCustname()));
                                    // The SMS call starts its own HttpThread, which runs alongside
                                    // this one.
                                    if (switchSendsms.isChecked())
                                        ResponseSmsSend(addrent.getRentpass()
                                                .trim(), addrent.getCustmobile().trim());
                                    //房间卡片赋值开始
                                    if (mActivity.mainApp.tempcards != null) {
                                        for (int i = 0; i < mActivity.mainApp.tempcards.size(); i++) {
                                            RentHouseFragment.CardExample carditem = (RentHouseFragment.CardExample) mActivity.mainApp.tempcards.get(i);
                                            if (carditem.house.getHouseid().trim().equals(mActivity.curhouse.getHouseid().trim()) ) {
                                                carditem.house.setRentcount(carditem.house.getRentcount() + 1);
                                                carditem.house.setHousestate("出租");
                                                carditem.header.UpdateHead();
                                            }
                                        }
                                    }
                                    //房间卡片赋值结束
                                    Fragment findfragment = mActivity.getSupportFragmentManager().findFragmentByTag("roomContentFragment");
                                    if (findfragment != null) {
                                        RoomContentFragment roomContentFragment = (RoomContentFragment) findfragment;
                                        roomContentFragment.guestAdapter.notifyDataSetChanged();
                                    }
                                    mActivity.curhouse.setRentcount(mActivity.curhouse.getRentcount() + 1);
                                    mActivity.curhouse.setHousestate("出租");
                                    mActivity.refHouseInfo();
                                    // After the screen updates, the form is closed.
                                    onBackPressed();
                                }
                            });
                        } else {
                            GlobalData.ShowFailMsg(mActivity, String.format(
                                    "联网锁入住失败:%s", dataResult.message));
                        }
                    } else {
                        GlobalData.ShowFailMsg(mActivity, String.format(
                                "联网锁入住失败:%s", dataResult.message));
                    }
                } else if (methodName.trim().equals("SendPwdSmsOne")) {
                    // SMS branch: code -2 triggers ExitForSentResult, code 1 shows the server data
                    // as sent, and anything else shows the server's failure message.
                    SoapObject result = CallWebService.CallWebService(
                            "http://rent-server.example:9999/ServiceRentToken.asmx",
                            nameSpace, methodName, params);
                    DataResult dataResult = new DataResult(result);
                    if (dataResult.resultCode == -2) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mActivity.ExitForSentResult();
                            }
                        });
                        return;
                    }
                    if (dataResult.resultCode == 1) {
                        GlobalData.ShowSuccessMsg(mActivity, String.format(
                                "短信已发送:%s", dataResult.data));
                    } else {
                        GlobalData.ShowFailMsg(mActivity, String.format(
                                "短信发送失败:%s", dataResult.message));
                    }
                } else {
                    // Generic branch for AddRentinNetwork and AddRentin: code -2 triggers
                    // ExitForSentResult, code 1 forwards the trimmed data to handlerrentadd, and
                    // any other code shows a failure naming the tenant.
                    SoapObject result = CallWebService.CallWebService(
                            "http://rent-server.example:9999/ServiceRentToken.asmx",
                            nameSpace, methodName, params);
                    DataResult dataResult = new DataResult(result);
                    if (dataResult.resultCode == -2) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mActivity.ExitForSentResult();
                            }
                        });
                        return;
                    }
                    if (dataResult.resultCode == 1) {
                        // Message 1 with "data" is the contract that handlerrentadd reads.
                        Message message = handle.obtainMessage();
                        Bundle b = new Bundle();
                        message.what = 1;
                        b.putString("data", dataResult.data.trim());
                        message.setData(b);
                        handle.sendMessage(message);
                    } else {
                        GlobalData.ShowFailMsg(mActivity, String.format(
                                "租客:%s入住失败", addrent.getCustname()));
                    }
                }
            } catch (Exception ex) {
                // Any exception during the call, including network and SOAP errors, becomes
                // message 2 with its text under "error".
                Message message = handle.obtainMessage();
                Bundle b = new Bundle();
                message.what = 2;
                b.putString("error", ex.getMessage());
                message.setData(b);
                handle.sendMessage(message);
            } finally {
                // Dismisses the dialog on every exit from run, including the early returns after
                // code -2.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }
        }
    }

    @Override
    protected boolean onBackPressed() {
        // Only the first call pops the back stack and returns true; later calls return false
        // without popping again.
        if (hadIntercept == true) {
            return false;
        }
        getActivity().getSupportFragmentManager().popBackStack();
        hadIntercept = true;
        return true;
    }
}
