/*
 * Lets a user set up a default first-add user record (name, password, open password, and a start
 * and end date-time window) and stores it in the "ANLOCKSHARE" shared preferences.
 * onActivityCreated calls InitView, which looks up the views through the host MainActivity and
 * wires their listeners. onStart then restores the enable switch and calls loadData to fill the
 * fields from preferences, so InitView must have run before either. Each of the four date and time
 * fields opens a picker dialog when touched, guarded by the shared GlobalData.isshow flag. Save
 * parses both windows before it writes the five strings, and Clear empties the fields and the
 * stored strings.
 */
package com.lannomex.bluetooth.anlockblueRent.hotel;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TimePicker;

import com.lannomex.bluetooth.anlockblueRent.BackHandledFragment;
import com.lannomex.bluetooth.anlockblueRent.GlobalData;
import com.lannomex.bluetooth.anlockblueRent.MainActivity;
import com.lannomex.bluetooth.anlockblueRent.R;
import com.lannomex.bluetooth.anlockblueRent.utility.MyDatePickerDialog;
import com.lannomex.bluetooth.anlockblueRent.utility.MyTimePickerDialog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class SetInitAddUserFragment extends BackHandledFragment {
    private EditText editStartTime,editEndTime,editStartTime2,editEndTime2;
    private Button btnClear,btnSave;
    private Switch switchSet;
    private LinearLayout linearLayout;
    private EditText editInitUser,editInitPass,editInitOpenpass;
    /**
     * Start and end moments parsed by the Save handler; loadData declares its own locals with the
     * same names, so it never reads or writes these fields.
     */
    Date date1,date2;
    /**
     * Set by the first back press that pops this fragment; from then on onBackPressed returns
     * false, so the press is not consumed here.
     */
    private boolean hadIntercept;

    private OnFragmentInteractionListener mListener;
    /**
     * Host activity cast in onAttach; every lookup, preference access and message below goes
     * through it, so nothing here works before onAttach.
     */
    private MainActivity mActivity;
    public SetInitAddUserFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment SetInitAddUserFragment.
     */
    public static SetInitAddUserFragment newInstance() {
        SetInitAddUserFragment fragment = new SetInitAddUserFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.dialog_set_initadduser, container, false);
    }

    /**
     * Forwards the Uri only when a listener is set; after onDetach nulls it, the call does
     * nothing.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the host is not a MainActivity.
        mActivity = (MainActivity) activity;
    }

    @Override
    public void onActivityCreated(Bundle b) {
        super.onActivityCreated(b);
        // InitView finds views through mActivity.findViewById, so it runs here, after onCreateView
        // has inflated the layout and the activity exists.
        InitView();
    }

    @Override
    public void onStart() {
        super.onStart();
        //在这里读取之前的设置,并加载
        SharedPreferences sp=mActivity.getSharedPreferences("ANLOCKSHARE", mActivity.MODE_PRIVATE);
        boolean isadd=sp.getBoolean("SETISADD",false);
        // The listener from InitView is already attached, so if the stored flag differs from the
        // switch's current state, setChecked fires it; that rewrites the same flag and, when true,
        // calls loadData once before the call below.
        switchSet.setChecked(isadd);
        if (isadd == true) {
            linearLayout.setVisibility(View.VISIBLE);
        } else {
            linearLayout.setVisibility(View.GONE);
        }
        // Fields are filled even when the layout is hidden, so they already hold saved values when
        // the switch is turned on.
        loadData();


    }

    /**
     * Reads the five saved strings; a missing key yields an empty string. The start and end values
     * are stored as one "yyyy-MM-dd HH:mm" string each, and here each is split into a date field
     * and a time field.
     */
    public  void loadData(){

        SharedPreferences sp = mActivity.getSharedPreferences("ANLOCKSHARE", mActivity.MODE_PRIVATE);
        String initadduser = sp.getString("SETUSERNAME", "");

        String initaddpass=sp.getString("SETPASS","");
        String initaddopenpass=sp.getString("SETOPENPASS","");
        String initstartdate=sp.getString("SETSTARTTIME","");
        String initenddate=sp.getString("SETENDTIME","");
        editInitUser.setText(initadduser);
        editInitPass.setText(initaddpass);
        editInitOpenpass.setText(initaddopenpass);

        // Both stored strings must be non-blank; if only one is present, neither window is written
        // and the date fields keep whatever text they had.
        if (initstartdate.trim().equals("")==false&&initenddate.trim().equals("")==false){
            Date date1,date2;
            try {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                date1 = sdf.parse(initstartdate);
                date2 = sdf.parse(initenddate);
            } catch (ParseException e) {
                // On a parse failure the message is shown and the return skips the date fields;
                // the three text fields above are already filled.
                mActivity.showMessage("入住日期转换出错", 1);
                return;
            }
            // Re-formatting zero-pads the values: a date saved from the picker with month 3 and
            // day 5 (no padding) parses back and is shown as 03 and 05.
            SimpleDateFormat tempsdf = new SimpleDateFormat("yyyy-MM-dd");
            SimpleDateFormat tempsdftime = new SimpleDateFormat("HH:mm");
            editStartTime.setText(tempsdf.format(date1));
            editStartTime2.setText(tempsdftime.format(date1));
            editEndTime.setText(tempsdf.format(date2));
            editEndTime2.setText(tempsdftime.format(date2));
        }




    }
    /**
     * Looks up every view and attaches the switch, picker, save and clear listeners. The time
     * listeners refer to editStartTime2 and editEndTime2, which are assigned further down; this
     * works because the listeners only run after InitView has finished.
     */
    public  void InitView(){
        linearLayout = (LinearLayout) mActivity.findViewById(R.id.linearset);
        editInitUser = (EditText) mActivity.findViewById(R.id.editSetInitName);
        editInitPass = (EditText) mActivity.findViewById(R.id.editSetInitPass);
        editInitOpenpass = (EditText) mActivity.findViewById(R.id.editSetInitOpenPass);
        switchSet = (Switch) mActivity.findViewById(R.id.setSwitch);
        // A toggle is written to preferences at once with commit. Turning the switch on reloads
        // the saved values, which overwrites any unsaved edits in the fields.
        switchSet.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences sp=  mActivity.getSharedPreferences("ANLOCKSHARE", mActivity.MODE_PRIVATE);
                SharedPreferences.Editor editor=sp.edit();
                //如果选择激活首次添加标志，则设置自动出现首次录入功能
                if (isChecked==true) {
                    editor.putBoolean("SETISADD", true);
                    linearLayout.setVisibility(View.VISIBLE);
                    loadData();
                }
                else{
                    linearLayout.setVisibility(View.GONE);
                    editor.putBoolean("SETISADD", false);
                }
                editor.commit();
            }
        });
        editStartTime = (EditText) mActivity.findViewById(R.id.editRentinStartTime);
        // Input type 0 (TYPE_NULL) stops the keyboard from typing into the field, so the value can
        // only come from the picker.
        editStartTime.setInputType(0);
        editStartTime.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // onTouch fires for every motion event of one tap. The shared GlobalData.isshow
                // flag lets only the first open a picker. The picker clears it when it closes
                // (its onStop), whether a value was set or not.
                if (GlobalData.isshow==false) {
                    GlobalData.isshow=true;
                    Calendar cd = Calendar.getInstance();
                    // An empty field starts the picker at today. A parse failure is ignored and
                    // leaves cd at the current time from Calendar.getInstance.
                    if (editStartTime.getText().toString().trim().equals("")) {
                        Date date = new Date();
                        cd.setTime(date);
                    } else {
                        try {
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                            Date date = sdf.parse(editStartTime.getText().toString().trim());
                            cd.setTime(date);
                        } catch (Exception ex) {

                        }
                    }
                    hideIM(v);
                    MyDatePickerDialog dpstart = new MyDatePickerDialog(mActivity, new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                            // DatePicker months are zero-based. The text is not zero-padded: month
                            // index 2 and day 5 become "3" and "5", which the parsers in loadData
                            // and Save still accept.
                            monthOfYear = monthOfYear + 1;
                            editStartTime.setText(year + "-" + monthOfYear + "-" + dayOfMonth);
                            // Fills in the current time when no time is set, so that Save's
                            // combined "date time" parse has both parts.
                            if (editStartTime2.getText().toString().trim().equals("")) {
                                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                                Date tmpdate = new Date();
                                editStartTime2.setText(sdf.format(tmpdate));
                            }
                            GlobalData.isshow=false;

                        }
                    }, cd.get(Calendar.YEAR), cd.get(Calendar.MONTH), cd.get(Calendar.DAY_OF_MONTH), "");
                    dpstart.show();
                }
                // Returning false lets the EditText still handle the touch itself, for example to
                // take focus.
                return false;
            }
        });
        //编辑时间2
        editStartTime2 = (EditText) mActivity.findViewById(R.id.editRentinStartTime2);
        editStartTime2.setInputType(0);
        editStartTime2.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (GlobalData.isshow==false) {
                    GlobalData.isshow=true;
                    Calendar cd = Calendar.getInstance();
                    if (editStartTime2.getText().toString().trim().equals("")) {
                        cd.setTimeInMillis(System.currentTimeMillis());
                    } else {
                        try {
                            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                            Date date = sdf.parse(editStartTime2.getText().toString().trim());
                            // Parsing "HH:mm" alone gives a date on the epoch day, but only
                            // HOUR_OF_DAY and MINUTE are read from cd below, so the day does not
                            // matter.
                            cd.setTime(date);
                        } catch (Exception ex) {

                        }
                    }
                    hideIM(v);

                    MyTimePickerDialog dpstart2 = new MyTimePickerDialog(mActivity, new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                            Date tempdata = new Date();
                            // Only the hour and minute survive the "HH:mm" format, so today's date
                            // in tempdata is irrelevant; hour 9 and minute 5 give "09:05".
                            tempdata.setHours(hourOfDay);
                            tempdata.setMinutes(minute);
                            tempdata.setSeconds(0);
                            editStartTime2.setText(sdf.format(tempdata));
                            GlobalData.isshow=false;

                        }
                    }, cd.get(Calendar.HOUR_OF_DAY), cd.get(Calendar.MINUTE), true);
                    dpstart2.show();

                }
                return false;
            }
        });
        //编辑结束日期
        editEndTime = (EditText) mActivity.findViewById(R.id.editRentinEndTime);
        // Same flow as the start-date field, but it fills editEndTime and defaults editEndTime2.
        editEndTime.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (GlobalData.isshow==false) {
                    GlobalData.isshow=true;
                    Calendar cd = Calendar.getInstance();
                    if (editEndTime.getText().toString().trim().equals("")) {
                        Date date = new Date();
                        cd.setTime(date);
                    } else {
                        try {
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                            Date date = sdf.parse(editEndTime.getText().toString().trim());
                            cd.setTime(date);
                        } catch (Exception ex) {

                        }
                    }
                    hideIM(v);

                    MyDatePickerDialog dpend = new MyDatePickerDialog(mActivity, new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                            monthOfYear = monthOfYear + 1;
                            editEndTime.setText(year + "-" + monthOfYear + "-" + dayOfMonth);
                            if (editEndTime2.getText().toString().trim().equals("")) {
                                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                                Date tmpdate = new Date();
                                editEndTime2.setText(sdf.format(tmpdate));
                            }
                            GlobalData.isshow=false;

                        }
                    }, cd.get(Calendar.YEAR), cd.get(Calendar.MONTH), cd.get(Calendar.DAY_OF_MONTH), "");
                    dpend.show();
                }
                return false;
            }
        });

        // Set after the listener here; the order is harmless because both are in place before any
        // touch can arrive.
        editEndTime.setInputType(0);
        //编辑结束时间
        editEndTime2 = (EditText) mActivity.findViewById(R.id.editRentinEndTime2);
        editEndTime2.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (GlobalData.isshow==false) {
                    GlobalData.isshow=true;
                    Calendar cd = Calendar.getInstance();
                    if (editEndTime2.getText().toString().trim().equals("")) {
                        cd.setTimeInMillis(System.currentTimeMillis());
                    } else {
                        try {
                            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                            Date date = sdf.parse(editEndTime2.getText().toString().trim());
                            cd.setTime(date);
                        } catch (Exception ex) {

                        }
                    }
                    hideIM(v);

                    MyTimePickerDialog dpstart2 = new MyTimePickerDialog(mActivity, new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                            Date tempdata = new Date();
                            tempdata.setHours(hourOfDay);
                            tempdata.setMinutes(minute);
                            tempdata.setSeconds(0);
                            editEndTime2.setText(sdf.format(tempdata));
                            GlobalData.isshow=false;

                        }
                    }, cd.get(Calendar.HOUR_OF_DAY), cd.get(Calendar.MINUTE), true);
                    dpstart2.show();
                }
                return false;
            }
        });
        editEndTime2.setInputType(0);
        //保存设置按钮
        btnSave=(Button)mActivity.findViewById(R.id.btnSetInitSave);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                    // Date and time are joined with a space and parsed together. An empty or
                    // malformed part throws ParseException, and the return then saves nothing and
                    // shows no message; if only the end parse fails, date1 has already been
                    // updated.
                    date1 = sdf.parse(editStartTime.getText().toString().trim() + " " + editStartTime2.getText().toString().trim());
                    date2 = sdf.parse(editEndTime.getText().toString().trim() + " " + editEndTime2.getText().toString().trim());

                } catch (ParseException e) {
                    return;
                }
                //储存设置信息，供下次使用
               SharedPreferences sp=mActivity.getSharedPreferences("ANLOCKSHARE",mActivity.MODE_PRIVATE);
                SharedPreferences.Editor editor=sp.edit();
                // The username is trimmed, but both passwords are stored exactly as typed, so
                // leading and trailing spaces are kept.
                editor.putString("SETUSERNAME",editInitUser.getText().toString().trim());
                editor.putString("SETPASS",editInitPass.getText().toString());
                editor.putString("SETOPENPASS",editInitOpenpass.getText().toString());
                // Written in the same "date time" shape that loadData parses and splits.
                editor.putString("SETSTARTTIME",editStartTime.getText().toString().trim()+" "+editStartTime2.getText().toString().trim());
                editor.putString("SETENDTIME",editEndTime.getText().toString().trim()+" "+editEndTime2.getText().toString().trim());
                // commit writes synchronously, so the values are stored before the success message
                // is shown.
                editor.commit();
                mActivity.showMessage("保存设置成功",0);
            }
        });
        btnClear=(Button)mActivity.findViewById(R.id.btnSetInitClear);
        btnClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // SETISADD is left unchanged, so the switch and layout stay as they are. With the
                // window strings blank, a later loadData skips the date section.
                editnull();
                SharedPreferences sp=mActivity.getSharedPreferences("ANLOCKSHARE",mActivity.MODE_PRIVATE);
                SharedPreferences.Editor editor=sp.edit();
                editor.putString("SETUSERNAME","");
                editor.putString("SETPASS","");
                editor.putString("SETOPENPASS","");
                editor.putString("SETSTARTTIME","");
                editor.putString("SETENDTIME","");
                editor.commit();
                mActivity.showMessage("设置已清空",0);
            }
        });
    }
    /**
     * Clears only the on-screen text; the preferences are untouched unless the caller also writes
     * them, as the Clear handler does.
     */
    public void editnull(){
        editInitUser.setText("");
        editInitPass.setText("");
        editInitOpenpass.setText("");
        editStartTime.setText("");
        editStartTime2.setText("");
        editEndTime2.setText("");
        editEndTime.setText("");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }



    @Override
    protected boolean onBackPressed() {
        // hadIntercept is never reset in this class, so only the first press is consumed by
        // popping the back stack; later presses return false and are left to the host.
        if(hadIntercept){
            return false;
        }
        getActivity().getSupportFragmentManager().popBackStack();
        hadIntercept=true;
        return true;
    }
    /**
     * Hides the soft keyboard for the view's window. A null token (the view is not attached) is
     * skipped, and any exception is swallowed so the picker still opens.
     */
    private void hideIM(View edt) {
        try {
            InputMethodManager im = (InputMethodManager) mActivity.getSystemService(mActivity.INPUT_METHOD_SERVICE);
            IBinder windowToken = edt.getWindowToken();
            if (windowToken != null) {
                im.hideSoftInputFromWindow(windowToken, 0);
            }

        } catch (Exception e) {
        }
    }

    /**
     * Callback a host can implement to receive a Uri from onButtonPressed.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
