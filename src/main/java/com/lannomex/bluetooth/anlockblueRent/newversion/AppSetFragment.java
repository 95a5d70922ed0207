/*
 * Builds the app's settings screen and handles its actions: clearing the saved login, changing a
 * password through a SOAP web service, switching an engineer mode that shows or hides the
 * initial-setup row, opening the network-lock and SMS screens, and opening an SMS account. Each
 * remote action fills a parameter map and passes it to HttpThread.doStart. doStart shows the
 * shared progressDialog and starts a worker thread. That thread turns the service's result code
 * into a message or an auth failure, then always dismisses the dialog on the UI thread. Every
 * click handler reaches the host through mActivity, so onAttach must run before any click. The
 * engineer flag lives in the static GlobalData.engineerMode, so the mode persists when this view
 * is rebuilt.
 */
package com.lannomex.bluetooth.anlockblueRent.newversion;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TableRow;
import android.widget.TextView;

import com.lannomex.bluetooth.anlockblueRent.BackHandledFragment;
import com.lannomex.bluetooth.anlockblueRent.GlobalData;
import com.lannomex.bluetooth.anlockblueRent.MainActivity;
import com.lannomex.bluetooth.anlockblueRent.R;
import com.lannomex.bluetooth.anlockblueRent.hotel.CallWebService;
import com.lannomex.bluetooth.anlockblueRent.hotel.SetInitAddUserFragment;
import com.lannomex.bluetooth.anlockblueRent.newversion.datatype.DataResult;
import com.lannomex.bluetooth.anlockblueRent.wifibox.WifiboxFragment;

import java.util.HashMap;

import org.ksoap2.serialization.SoapObject;

/*
    @用途：客户端设置界面
 */
public class AppSetFragment extends BackHandledFragment {
    /**
     * Set in onAttach; all click handlers and the worker thread go through it to reach the host
     * and its mainApp state.
     */
    private MainActivity mActivity = null;
    /**
     * Shared by every HttpThread: each doStart replaces it, so a finally block dismisses whichever
     * dialog was shown most recently.
     */
    ProgressDialog progressDialog = null;
    private TableRow rowClearUser;
    private TableRow rowEditPwd;
    private TableRow rowEngineer;
    private TableRow rowInitoption;
    private TableRow rowNetLock;
    private TableRow rowSmsAccount;
    private TextView txtEngineer;
    private TextView txtSmsAccount;

    public AppSetFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment AppSetFragment.
     */
    public static AppSetFragment newInstance() {
        AppSetFragment fragment = new AppSetFragment();
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the hosting context is not a MainActivity.
        mActivity = (MainActivity) context;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_app_set, container,
                false);
        InitView(view);
        return view;
    }

    /**
     * Finds each row and attaches its click handler. Labels are read from GlobalData.loginuser and
     * mActivity.mainApp.apart when the view is built, so both must already be set by then.
     */
    private void InitView(View v) {
        rowClearUser = (TableRow) v.findViewById(R.id.rowsetrootclearuser);
        rowClearUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //-------------------------清除用户消息
                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                builder.setMessage("清除保存的登录信息?");
                builder.setTitle("请确认");
                builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        // The keys are overwritten with empty strings rather than removed, so
                        // later reads get "" instead of their default value; commit writes
                        // synchronously before the toast is shown.
                        SharedPreferences sp = mActivity.getSharedPreferences("ANLOCKSHARE", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sp.edit();
                        editor.putString("LOGINUSER", "");
                        editor.putString("LOGINPASS","");
                        editor.commit();
                        mActivity.showMessage("清除成功!", 0);

                    }
                });

                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.create().show();
            }
        });
        rowEditPwd = (TableRow) v.findViewById(R.id.rowsetrooteditpwd);
        TextView txteditpwd = (TextView) v.findViewById(R.id.txtsetrooteditpwd);
        // The label embeds the trimmed login name, e.g. "修改admin登录密码" when the user is "admin ".
        txteditpwd.setText(String.format("修改%s登录密码",GlobalData.loginuser.trim()));
        rowEditPwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final EditText et = new EditText(v.getContext());
                et.setFocusable(true);
                et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                new AlertDialog.Builder(v.getContext()).setTitle(String.format("输入%s新密码:",GlobalData.loginuser.trim())).setIcon(R.drawable.passinput)
                        .setView(et).setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The entered text is trimmed, and an empty entry is still sent to the
                        // service.
                        String newpass = et.getText().toString().trim();
                        //-----------------------------------请求进行下一步处理
                        if (mActivity.mainApp.apart.getLogintype().trim().equals("admin")) {
                            ResponseChangPass(newpass);
                        } else {
                            ResponseUpdatePwd(mActivity.mainApp.apart.getLoginuserid(), newpass);
                        }
                    }
                }).setNegativeButton("取消", null)
                        .show();
            }
        });
        rowEngineer = (TableRow) v.findViewById(R.id.rowsetrootengineer);
        txtEngineer = (TextView) v.findViewById(R.id.txtsetrootengineer);
        rowInitoption = (TableRow) v.findViewById(R.id.rowsetrootinitoption);
        rowInitoption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SetInitAddUserFragment setInitAddUserFragment = SetInitAddUserFragment.newInstance();
                FragmentTransaction fragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.fragment_container, setInitAddUserFragment);
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
            }
        });
        // Initial visibility follows the static flag, so a rebuilt screen shows the mode that is
        // currently active.
        if (GlobalData.engineerMode) {
            //--------------------------工程模式：
            rowInitoption.setVisibility(View.VISIBLE);
            txtEngineer.setText("退出工程模式");
        } else {
            rowInitoption.setVisibility(View.GONE);
            txtEngineer.setText("进入工程模式");
        }
        rowEngineer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When the mode is off, a prompt asks for the code; when it is on, a click turns
                // it off straight away with no prompt.
                if (!GlobalData.engineerMode) {
                    final EditText et = new EditText(view.getContext());
                    new AlertDialog.Builder(view.getContext()).setTitle("输入工程码").setIcon(R.drawable.passinput)
                            .setView(et).setPositiveButton("进入", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The match is exact and case-sensitive, with no trimming of the
                            // entered text.
                            if (et.getText().toString().equals("ENGINEER_CODE_PLACEHOLDER")) {
                                //------------------------------显示添加首页工具!
                                GlobalData.engineerMode = true;
                                rowInitoption.setVisibility(View.VISIBLE);
                                txtEngineer.setText("退出工程模式");
                            }
                            else{
                                mActivity.showMessage("工程码输入错误",1);
                            }
                        }
                    }).setNegativeButton("取消",null)
                            .show();
                } else {
                    GlobalData.engineerMode = false;
                    rowInitoption.setVisibility(View.GONE);
                    txtEngineer.setText("进入工程模式");
                }
            }
        });
        rowNetLock = (TableRow) v.findViewById(R.id.rowsetrootnetlock);
        rowNetLock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WifiboxFragment wifiboxFragment = WifiboxFragment.newInstance();
                android.support.v4.app.FragmentTransaction fragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.fragment_container, wifiboxFragment);
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
            }
        });
        rowSmsAccount = (TableRow) v.findViewById(R.id.rowsetrootsmsaccount);
        txtSmsAccount = (TextView) v.findViewById(R.id.txtsetrootsmsaccount);
        // Only the value "smsno" counts as having no SMS account; any other value, including an
        // unexpected one, gives the view-account label.
        if(mActivity.mainApp.apart.getApartsms().trim().equals("smsno")){
            txtSmsAccount.setText("开通短信帐号");
        }
        else{
            txtSmsAccount.setText("查看短信帐号信息");
        }
        rowSmsAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The branch is chosen from the label text, not from apart state. That is why the
                // OpenSmsAccount success path also rewrites the label, so the next click opens
                // SettingSmsFragment.
                if(txtSmsAccount.getText().toString().trim().equals("开通短信帐号"))
                {
                    ResponseOpenSms();
                }
                else{
                    Fragment fragment = SettingSmsFragment.newInstance();
                    FragmentTransaction fragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();
                    fragmentTransaction.replace(R.id.fragment_container, fragment);
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
                }
            }
        });
    }

    /**
     * Records whether this fragment has already handled a back press; nothing in this class resets
     * it.
     */
    private boolean hadIntercept = false;

    /**
     * The first back press pops the back stack and returns true to consume the event. Every later
     * press returns false, so the host handles it.
     */
    @Override
    protected boolean onBackPressed() {
        if (hadIntercept) {
            return false;
        }
        getActivity().getSupportFragmentManager().popBackStack();

        hadIntercept = true;
        return true;
    }

    /*---------------------------------------------
    function:WebService网络通信
*/
    public void ResponseOpenSms() {
        // Asks the service to create the apartment's SMS account, sending the apartment id and the
        // login token as verification.
        HttpThread ht = new HttpThread(handlercloud);

        String url = "http://rent.example:9999/ServiceRentToken.asmx";
        String nameSpace = "http://rent.example/";
        String methodName = "OpenSmsAccount";
        HashMap<String, Object> params = new HashMap<>();
        try {
            // The string is encoded with the platform default charset and decoded as UTF-8; on
            // Android, where the default is UTF-8, the text comes back unchanged.
            params.put("apartid", new String(mActivity.mainApp.apart.getApartid().trim().getBytes(), "UTF-8"));
            params.put("verifydata", new String(mActivity.mainApp.dataLogin.token.toString().getBytes(), "UTF-8"));
        } catch (Exception ex) {
            // If building a parameter throws, the trace is printed and the request still starts
            // with the entries already put.
            ex.printStackTrace();
        }
        ht.doStart(url, nameSpace, methodName, params);
    }

    /**
     * Changes the apartment's password for an admin login, sending the apartment id, the trimmed
     * new password and the token.
     */
    public void ResponseChangPass(final String newpass) {
        HttpThread ht = new HttpThread(handlercloud);

        String url = "http://rent.example:9999/ServiceRentToken.asmx";
        String nameSpace = "http://rent.example/";
        String methodName = "ChangeApartPass";
        HashMap<String, Object> params = new HashMap<>();
        try {
            params.put("apartid", new String(mActivity.mainApp.apart.getApartid().trim().getBytes(), "UTF-8"));
            params.put("newpass", new String(newpass.trim().getBytes(), "UTF-8"));
            //---------------------加入验证码
            params.put("verifydata", new String(mActivity.mainApp.dataLogin.token.toString().getBytes(), "UTF-8"));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        ht.doStart(url, nameSpace, methodName, params);
    }

    /**
     * Changes one user's password; the numeric id is sent as its decimal text, e.g. 1057 becomes
     * "1057".
     */
    public void ResponseUpdatePwd(final long userid, final String pwd) {
        HttpThread ht = new HttpThread(handlercloud);

        String url = "http://rent.example:9999/ServiceRentToken.asmx";
        String nameSpace = "http://rent.example/";
        String methodName = "UpdateApartuserPwd";
        HashMap<String, Object> params = new HashMap<>();
        try {
            params.put("userid", new String(String.valueOf(userid).trim().getBytes(), "UTF-8"));
            params.put("pwd", new String(pwd.trim().getBytes(), "UTF-8"));
            //---------------------加入验证码
            params.put("verifydata", new String(mActivity.mainApp.dataLogin.token.toString().getBytes(), "UTF-8"));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        ht.doStart(url, nameSpace, methodName, params);
    }

    /**
     * One-shot worker for a single web-service call. doStart must be called once, on the UI
     * thread: ProgressDialog.show needs that thread, and Thread.start throws
     * IllegalThreadStateException if called a second time.
     */
    public class HttpThread extends Thread {
        private Handler handle = null;

        String url = null;
        String nameSpace = null;
        String methodName = null;
        HashMap<String, Object> params = null;

        public HttpThread(Handler hander) {
            handle = hander;

        }

        public void doStart(String url, String nameSpace, String methodName, HashMap<String, Object> params) {
            this.url = url;
            this.nameSpace = nameSpace;
            this.methodName = methodName;
            this.params = params;
            // The dialog is indeterminate and is shown before the thread starts, so it stays
            // visible for the whole request.
            progressDialog = ProgressDialog.show(mActivity, "请稍等", "网络操作中......", true);
            start();
        }

        @Override
        public void run() {
            super.run();
            try {
                // Selects the branch by method name; the three checks are separate ifs, but only
                // one name can match.
                if (methodName.equals("ChangeApartPass")) {
                    SoapObject result = CallWebService.CallWebService("http://rent.example:9999/ServiceRentToken.asmx", this.nameSpace, this.methodName, this.params);
                    DataResult dataResult = new DataResult(result);
                    // Result codes: -2 means verification failed and runs AuthFail on the UI
                    // thread; 1 means success; anything else is a failure.
                    if (dataResult.resultCode == -2) {
                        //-------验证失败
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mActivity.mainApp.AuthFail();
                            }
                        });
                    } else if (dataResult.resultCode == 1) {
                        //-------------------成功
                        GlobalData.ShowSuccessMsg(mActivity, String.format("用户密码修改成功:%s", dataResult.message));
                        //-------------------必须执行登录操作
                        mActivity.mainApp.loginState = false;
                    } else {
                        // Any other code, e.g. 0, reports failure together with the server's
                        // message and leaves loginState unchanged.
                        GlobalData.ShowFailMsg(mActivity, String.format("修改用户密码失败:%s", dataResult.message));
                    }
                }
                if(methodName.equals("UpdateApartuserPwd")) {
                    SoapObject result = CallWebService.CallWebService("http://rent.example:9999/ServiceRentToken.asmx", this.nameSpace, this.methodName, this.params);
                    DataResult dataResult = new DataResult(result);
                    // Same code mapping as the admin path: after a success, loginState is set to
                    // false so that a new login is required.
                    if (dataResult.resultCode == -2) {
                        //-------验证失败
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mActivity.mainApp.AuthFail();
                            }
                        });
                    } else if (dataResult.resultCode == 1) {
                        //-------------------成功
                        GlobalData.ShowSuccessMsg(mActivity, String.format("用户密码修改成功:%s", dataResult.message));
                        //-------------------必须执行登录操作
                        mActivity.mainApp.loginState = false;
                    } else {
                        GlobalData.ShowFailMsg(mActivity, String.format("修改用户密码失败:%s", dataResult.message));
                    }
                }
                // On success, the SMS flag and the label are updated together on the UI thread,
                // because views may only be changed from that thread.
                if(methodName.equals("OpenSmsAccount"))
                {
                    SoapObject result = CallWebService.CallWebService("http://rent.example:9999/ServiceRentToken.asmx", this.nameSpace, this.methodName, this.params);
                    DataResult dataResult = new DataResult(result);
                    if (dataResult.resultCode == -2) {
                        //-------验证失败
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mActivity.mainApp.AuthFail();
                            }
                        });
                    } else if (dataResult.resultCode == 1) {
                        //-------------------成功
                        GlobalData.ShowSuccessMsg(mActivity, "开通短信帐号" );
                        //-------------------执行操作
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // "smsok" is no longer "smsno", so a rebuilt screen also shows the
                                // view-account label.
                                mActivity.mainApp.apart.setApartsms("smsok");
                                txtSmsAccount.setText(String.format("查看短信帐号信息"));
                            }
                        });
                    } else {
                        GlobalData.ShowFailMsg(mActivity, String.format("开通短信帐号失败:%s", dataResult.message));
                    }

                }
            } catch (Exception ex) {
                // Any exception in the call or in building DataResult is reported with its
                // message; the dialog is still dismissed by the finally block.
                GlobalData.ShowFailMsg(mActivity, String.format("网络请求出错:%s", ex.getMessage()));
            } finally {
                // Runs on every path, including failures, so the progress dialog never stays on
                // screen after the thread ends.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                    }
                });
            }
        }
    }
    /**
     * Bound to the looper of the thread that creates the fragment. Codes 1 and 2 carry an int
     * result, where 0 means success; code 3 carries a string result, where "0" means success after
     * trimming.
     */
    Handler handlercloud = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                case 2: {
                    //------------------更新密码(管理员,云端更新)
                    Bundle b = msg.getData();
                    int result = b.getInt("data");
                    // For example, data 0 reports success and forces a new login; data 5 reports
                    // failure.
                    if (result == 0) {
                        mActivity.showMessage("云操作:密码修改成功", 0);
                        //-------------------必须执行登录操作
                        mActivity.mainApp.loginState = false;
                    } else {
                        mActivity.showMessage("云操作:密码修改失败", 1);
                    }
                }
                break;
                case 3: {
                    //-------------------------无结果异步通知
                    Bundle b = msg.getData();
                    String resultstr = b.getString("data");
                    // A null "data" string throws NullPointerException at trim; " 0 " counts as
                    // success.
                    if (resultstr.trim().equals("0")) {
                        GlobalData.ShowSuccessMsg(mActivity, "短信用户创建成功");
                        mActivity.mainApp.apart.setApartsms("smsok");
                    } else {
                        GlobalData.ShowFailMsg(mActivity, String.format("短信用户创建失败:%S", resultstr));
                    }
                }
                break;
            }
        }
    };
}
