/*
 * Builds a settings screen whose table rows each open a confirm dialog, an input dialog or another
 * fragment: clearing the saved login, changing a password through a SOAP web service, switching
 * engineer mode, and opening the add-user and Wi-Fi box screens. onCreateView inflates the layout
 * and InitView wires every row, and all listeners reach the host through mActivity, which onAttach
 * sets and onDetach clears. A password change goes from its dialog to ResponseChangPass or
 * ResponseUpdatePwd, chosen by login type; these fill a parameter map and hand it to an
 * HttpThread, which shows the shared progressDialog, calls the service off the UI thread and
 * dismisses that dialog when done. Engineer mode lives both in GlobalData.engineerMode and in the
 * ANLOCKSHARE preferences, and the add-user row is visible only while it is on.
 */
package com.lannomex.bluetooth.anlockblueRent;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TableRow;
import android.widget.TextView;

import com.lannomex.bluetooth.anlockblueRent.hotel.CallWebService;
import com.lannomex.bluetooth.anlockblueRent.hotel.SetInitAddUserFragment;
import com.lannomex.bluetooth.anlockblueRent.newversion.datatype.DataResult;
import com.lannomex.bluetooth.anlockblueRent.wifibox.WifiboxFragment;

import java.util.HashMap;

import org.ksoap2.serialization.SoapObject;

public class SettingFragment extends BackHandledFragment {
    public static final int MESSAGE_SETPASS_FINISH = 10;

    private String mParam1;
    private String mParam2;
    private TableRow rowSetAdminClear;
    /**
     * Host activity, set in onAttach and null again after onDetach; every listener and request
     * builder dereferences it, so they rely on the fragment being attached when they run.
     */
    private MainActivity mActivity;
    /**
     * False until the first Back press; once onBackPressed sets it, later presses are no longer
     * intercepted by this instance.
     */
    private boolean hadIntercept;
    private TextView txtsetengineer;

    private Switch switchDevice;
    private TableRow rowSetAdminPass;
    private TableRow rowSetInitAdduser;
    private TableRow rowSetLockName;
    private TableRow rowSetDeviceClear;
    private TableRow rowSetEngineer;
    private TableRow rowSetWifibox;

    /**
     * Shared by the fragment and HttpThread: doStart assigns the dialog it shows, and the thread's
     * finally block dismisses whatever this field holds at that moment.
     */
    ProgressDialog progressDialog=null;

    public SettingFragment() {
        // Required empty public constructor
    }


    /**
     * The argument bundle is empty, so mParam1 and mParam2 are never filled from it.
     */
    public static SettingFragment newInstance() {
        SettingFragment fragment = new SettingFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public void onStart() {
        super.onStart();
        rowSetAdminClear = (TableRow)mActivity.findViewById(R.id.rowSetAdmin);
    }

    /**
     * Must run after onAttach, because it reads mActivity.mainApp for the login type; it takes the
     * inflated fragment_setting view and sets a listener on each row.
     */
    public void InitView(View view)
    {
        txtsetengineer=(TextView)view.findViewById(R.id.txtsetengineer);

        rowSetAdminClear=(TableRow)view.findViewById(R.id.rowSetAdmin);
        rowSetAdminClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                builder.setMessage("清除保存的登录信息?");
                builder.setTitle("请确认");
                builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Writes empty strings rather than removing the keys, so later reads of
                        // LOGINUSER and LOGINPASS return "" and not their default value.
                        SharedPreferences sp=mActivity.getSharedPreferences("ANLOCKSHARE", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor=sp.edit();

                        editor.putString("LOGINUSER", "");
                        editor.putString("LOGINPASS", "");
                        // commit writes to storage synchronously, so the data is cleared before
                        // the success message appears.
                        editor.commit();

                        mActivity.showMessage("清除成功!",0);
                    }
                });
                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

                builder.create().show();
            }
        });

        TextView txtSetpwd=(TextView)view.findViewById(R.id.txtsetpwd);
        // The trimmed login type, compared case-sensitively with "admin", picks both this label
        // and, in the dialog below, which service method is called.
        if(mActivity.mainApp.apart.getLogintype().trim().equals("admin"))
        {
            txtSetpwd.setText("修改店长登录密码");
        }
        else {
            txtSetpwd.setText("修改管家登录密码");
        }
        rowSetAdminPass=(TableRow)view.findViewById(R.id.rowSetPass);
        rowSetAdminPass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                final EditText et = new EditText(view.getContext());
                et.setFocusable(true);
                // Combining the text class with the password variation masks the typed characters.
                et.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);

                new AlertDialog.Builder(view.getContext())
                        .setTitle("输入新密码：")
                        .setIcon(R.drawable.passinput)
                        .setView(et)
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // An empty entry is not rejected here; it is sent as an empty
                                // password, and the request builders trim it again.
                                String newpass = et.getText().toString().trim();
                                // An admin login changes the apartment password through
                                // ChangeApartPass; any other login changes its own user password
                                // by user id through UpdateApartuserPwd.
                                if (mActivity.mainApp.apart.getLogintype().trim().equals("admin")) {
                                    ResponseChangPass(newpass);
                                } else {
                                    ResponseUpdatePwd(mActivity.mainApp.apart.getLoginuserid(), newpass);
                                }
                            }
                        })
                        .setNegativeButton("取消", null)
                        .show();
            }
        });

        rowSetInitAdduser=(TableRow)view.findViewById(R.id.rowSetInitAdduser);
        rowSetInitAdduser.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                SetInitAddUserFragment setInitAddUserFragment =SetInitAddUserFragment.newInstance();
                FragmentTransaction fragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.fragment_container, setInitAddUserFragment);
                // Putting the transaction on the back stack lets Back return to this settings
                // screen.
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
            }
        });
        // Row visibility and label follow the flag as it is when the view is created, so they
        // match whatever an earlier switch left.
        if(GlobalData.engineerMode) {
            rowSetInitAdduser.setVisibility(View.VISIBLE);
            txtsetengineer.setText("退出工程模式");
        }
        else {
            rowSetInitAdduser.setVisibility(View.GONE);
            txtsetengineer.setText("进入工程模式");
        }

        rowSetEngineer=(TableRow)view.findViewById(R.id.rowSetEngineer);
        rowSetEngineer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!GlobalData.engineerMode) {
                    final EditText et = new EditText(view.getContext());
                    new AlertDialog.Builder(view.getContext())
                            .setTitle("输入工程码")
                            .setIcon(R.drawable.passinput)
                            .setView(et)
                            .setPositiveButton("进入", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Exact comparison with no trimming; on a match the flag is
                                    // persisted first, then set in memory, and the row and label
                                    // are updated at once.
                                    if(et.getText().toString().equals("anlockengineer"))
                                    {
                                        SharedPreferences sp=mActivity.getSharedPreferences("ANLOCKSHARE", Context.MODE_PRIVATE);
                                        SharedPreferences.Editor editor=sp.edit();

                                        editor.putBoolean("ENGINEERMODE", true);
                                        editor.commit();

                                        GlobalData.engineerMode=true;
                                        rowSetInitAdduser.setVisibility(View.VISIBLE);
                                        txtsetengineer.setText("退出工程模式");
                                    }
                                    else {
                                        mActivity.showMessage("工程码输入错误",1);
                                    }
                                }
                            })
                            .setNegativeButton("取消", null)
                            .show();
                }
                else
                {
                    // Leaving engineer mode needs no code: the stored flag and the in-memory flag
                    // are cleared and the add-user row is hidden immediately.
                    SharedPreferences sp=mActivity.getSharedPreferences("ANLOCKSHARE", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor=sp.edit();

                    editor.putBoolean("ENGINEERMODE", false);
                    editor.commit();

                    GlobalData.engineerMode=false;
                    rowSetInitAdduser.setVisibility(View.GONE);
                    txtsetengineer.setText("进入工程模式");
                }
            }
        });



        rowSetWifibox=(TableRow)view.findViewById(R.id.rowSetInitWifi);
        // Opens the Wi-Fi box screen the same way as the add-user row, on the back stack.
        rowSetWifibox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WifiboxFragment fragment =WifiboxFragment.newInstance();
                FragmentTransaction fragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.fragment_container, fragment);
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
            }
        });
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view=inflater.inflate(R.layout.fragment_setting, container, false);

        InitView(view);
        return  view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mActivity =(MainActivity)context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mActivity = null;
    }

    @Override
    protected boolean onBackPressed() {
        // The first press pops the back stack and reports the press as handled; every later press
        // returns false and leaves it to the caller.
        if (!hadIntercept) {
            getActivity().getSupportFragmentManager().popBackStack();
            hadIntercept  = true;
            return true;
        }
        return false;
    }

    /**
     * One-shot worker: doStart stores the request fields, shows the progress dialog and starts the
     * thread, and run performs the service call. Both callers pass a null Handler, and run never
     * reads it.
     */
    public class HttpThread extends Thread{
        // the activity the request was started from, kept when the fragment detaches
        private final MainActivity mActivity = SettingFragment.this.mActivity;
        private  Handler handle =null;
        String url=null;
        String nameSpace=null;
        String methodName=null;
        HashMap<String, Object> params=null;
        public HttpThread(Handler hander){
            this.handle=hander;
        }
        /**
         * Must be called on the UI thread because it shows a ProgressDialog; a second call on the
         * same object would throw from Thread.start, so each request needs a new HttpThread.
         */
        public void doStart(String url,String nameSpace,String methodName,HashMap<String, Object> params){
            this.url=url;
            this.nameSpace=nameSpace;
            this.methodName=methodName;
            this.params=params;

            progressDialog=ProgressDialog.show(mActivity,"请稍等","网络操作中......",true);
            this.start();
        }
        @Override
        public void run() {
            super.run();
            try {
                // Dispatches on methodName; the endpoint is written inline in the call, not taken
                // from the url field.
                if(methodName.equals("ChangeApartPass")) {
                    SoapObject result= CallWebService.CallWebService("http://c.rent-service.example:9999/ServiceRentToken.asmx",nameSpace, methodName, params);

                    DataResult dr=new DataResult(result);
                    // A code of -2 is passed to mainApp.AuthFail on the UI thread, 1 shows the
                    // service message as a success, and any other code shows it as a failure. Each
                    // return still passes through finally, so the dialog is dismissed on every
                    // path.
                    if(dr.resultCode==-2)
                    {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mActivity.mainApp.AuthFail();
                            }
                        });
                        return;
                    }
                    else  if(dr.resultCode==1){
                        GlobalData.ShowSuccessMsg(mActivity, String.format("用户密码修改成功:%s",dr.message));
                    }
                    else{
                        GlobalData.ShowFailMsg(mActivity,String.format("修改用户密码失败:%s",dr.message));
                        return;
                    }
                }
                // This is a separate if, not else-if; because the two method names differ, at most
                // one branch runs.
                if(methodName.equals("UpdateApartuserPwd")) {

                    SoapObject result= CallWebService.CallWebService("http://c.rent-service.example:9999/ServiceRentToken.asmx",nameSpace, methodName, params);

                    DataResult dr=new DataResult(result);
                    if(dr.resultCode==-2)
                    {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mActivity.mainApp.AuthFail();
                            }
                        });
                        return;
                    }
                    else  if(dr.resultCode==1){
                        GlobalData.ShowSuccessMsg(mActivity, String.format("用户密码修改成功:%s",dr.message));
                    }
                    else{
                        GlobalData.ShowFailMsg(mActivity,String.format("用户密码修改失败:%s",dr.message));
                        return;
                    }
                }
            }
            catch (final Exception ex)
            {
                // Any exception, including a failed SOAP call or a reply DataResult cannot read,
                // ends here and shows its message.
                GlobalData.ShowFailMsg(mActivity,String.format("用户密码修改失败:%s",ex.getMessage()));
            }
            finally {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Dismissal must happen on the UI thread, so it is posted there instead of
                        // being called from the worker.
                        progressDialog.dismiss();
                    }
                });
            }
        }

    }

    /**
     * Sends the trimmed apartment id, the new password and the login token as verifydata. The
     * getBytes and UTF-8 round trip returns the same text when the default charset is UTF-8, as on
     * Android. If building the map throws, only the trace is printed and the partly filled map is
     * still sent.
     */
    public  void ResponseChangPass(String newpass){
        HttpThread httpThread=new HttpThread(null);
        HashMap<String, Object> params = new HashMap<String, Object>();
        try {
            params.put("apartid", new String(mActivity.mainApp.apart.getApartid().trim().getBytes(), "UTF-8"));
            params.put("newpass", new String(newpass.trim().getBytes(), "UTF-8"));
            params.put("verifydata", new String(mActivity.mainApp.dataLogin.token.toString().getBytes(), "UTF-8"));
        }
        catch (Exception ex)
        {
           ex.printStackTrace();
        }

        String url = "http://c.rent-service.example:9999/ServiceRentToken.asmx";
        String nameSpace = "http://rent-service.example/";
        String methodName = "ChangeApartPass";

        httpThread.doStart(url,nameSpace,methodName,params);
    }

    /**
     * Same flow as ResponseChangPass for a non-admin user; the id goes as decimal text (userid 42
     * becomes "42") next to the trimmed new password and the token.
     */
    public  void ResponseUpdatePwd(long userid,String pwd){
        HttpThread httpThread=new HttpThread(null);
        HashMap<String, Object> params = new HashMap<String, Object>();
        try {
            params.put("userid", new String(String.valueOf(userid).trim().getBytes(), "UTF-8"));
            params.put("pwd", new String(pwd.trim().getBytes(), "UTF-8"));
            params.put("verifydata", new String(mActivity.mainApp.dataLogin.token.toString().getBytes(), "UTF-8"));
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        String url = "http://c.rent-service.example:9999/ServiceRentToken.asmx";
        String nameSpace = "http://rent-service.example/";
        String methodName = "UpdateApartuserPwd";

        httpThread.doStart(url,nameSpace,methodName,params);
    }
}
