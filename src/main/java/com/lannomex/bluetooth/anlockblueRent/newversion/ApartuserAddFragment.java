/*
 * Adds a new user to the current apartment through a form. Building the view stamps a creation
 * time and hides the delete and password-edit buttons. A save click checks the fields, fills a
 * DataApartuser from them and the activity's apart id, then hands it to ResponseAddapartuser. That
 * method packs the values and the login token into a parameter map and starts an HttpThread, which
 * makes the SOAP call off the UI thread. On result code 1 the new id is stored on the shared
 * apartuser field, the user is appended to the list fragment tagged "apartuserFragment", and this
 * form closes itself.
 */
package com.lannomex.bluetooth.anlockblueRent.newversion;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lannomex.bluetooth.anlockblueRent.BackHandledFragment;
import com.lannomex.bluetooth.anlockblueRent.GlobalData;
import com.lannomex.bluetooth.anlockblueRent.MainActivity;
import com.lannomex.bluetooth.anlockblueRent.R;
import com.lannomex.bluetooth.anlockblueRent.hotel.CallWebService;
import com.lannomex.bluetooth.anlockblueRent.newversion.datatype.DataApartuser;
import com.lannomex.bluetooth.anlockblueRent.newversion.datatype.DataResult;
import com.beardedhen.androidbootstrap.BootstrapButton;
import com.beardedhen.androidbootstrap.BootstrapEditText;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.ksoap2.serialization.SoapObject;

public class ApartuserAddFragment  extends BackHandledFragment {

    private PtrClassicFrameLayout mPtrFrame;
    //返回键判定
    private boolean hadIntercept;
    /**
     * Set in onAttach, so the host must be a MainActivity; its mainApp supplies the apart id, the
     * login token and the auth-fail handling.
     */
    private MainActivity mActivity;
    private BootstrapEditText beditUsername,beditPwd1, beditPwd2,beditMobile, beditContent;
    private BootstrapButton btnCancel,btnSave,btnDelete,btnUpdatePwd;
    /**
     * Written by the save click on the UI thread and read again in the success runnable to store
     * the server id and add it to the list.
     */
    DataApartuser apartuser;
    /**
     * Shows the creation time as year-month-day and 24-hour hours:minutes:seconds.
     */
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * 类的实例化
     */
    public static ApartuserAddFragment newInstance() {
        ApartuserAddFragment fragment = new ApartuserAddFragment();
        return fragment;
    }

    public ApartuserAddFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to any other activity type throws ClassCastException here.
        mActivity = (MainActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_apartuser_content, container, false);
        ViewInit(view);
        return view;
    }

    private void ViewInit(View v) {
         beditUsername = (BootstrapEditText)v.findViewById(R.id.beditapartusername);
         beditPwd1 = (BootstrapEditText)v.findViewById(R.id.beditapartuserpass1);
        beditPwd2 = (BootstrapEditText)v.findViewById(R.id.beditapartuserpass2);
        beditContent = (BootstrapEditText)v.findViewById(R.id.beditapartusercontent);
        beditMobile = (BootstrapEditText)v.findViewById(R.id.beditapartusermobile);

        final TextView txtCreatetime = (TextView)v.findViewById(R.id.txtapartusercreatetimes);
        // The shown time is when the view was built; it is never copied into apartuser.
        txtCreatetime.setText(sdf.format(new Date()));
        btnCancel = (BootstrapButton)v.findViewById(R.id.btnapartusercancel);
        btnSave = (BootstrapButton)v.findViewById(R.id.btnapartusersave);

        btnDelete = (BootstrapButton)v.findViewById(R.id.btnapartuserdelete);
        // Only cancel and save stay usable in this add form.
        btnDelete.setVisibility(View.GONE);
        btnUpdatePwd = (BootstrapButton)v.findViewById(R.id.btnapartuserpwdedit);
        btnUpdatePwd.setVisibility(View.GONE);

        btnCancel = (BootstrapButton)v.findViewById(R.id.btnapartusercancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the form by the same path the back key uses.
                onBackPressed();
            }
        });

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    // Invalid input shows errors on the fields and leaves the button enabled.
                    if(!VerifyInputData())
                        return;
                    // Disabled before the request so a second click cannot start another thread;
                    // the thread's finally block enables it again.
                    btnSave.setEnabled(false);
                    // A new object for each save, so a failed attempt adds nothing to the list.
                    apartuser = new DataApartuser();
                    apartuser.UserName = beditUsername.getText().toString().trim();

                    // The apart id comes from the activity's current apartment, not from the form.
                    apartuser.ApartId = mActivity.mainApp.apart.getApartid();
                    apartuser.UserPwd= beditPwd1.getText().toString().trim();
                    apartuser.Mobile= beditMobile.getText().toString().trim();
                    apartuser.Remark = beditContent.getText().toString().trim();
                    ResponseAddapartuser(apartuser);
                }catch (Exception ex){
                    GlobalData.ShowFailMsg(mActivity,ex.getMessage());
                }

            }
        });

    }


    /**
     * 输入数据验证
     * @return 输入是否有效
     */
    public boolean VerifyInputData(){
        // All checks run even after one fails, so every bad field gets its error at once. For
        // example, a blank user name with passwords "a" and "b" marks both fields and returns
        // false.
        boolean result =true;

        if(beditUsername.getText().toString().trim().isEmpty()) {
            beditUsername.setError("不能为空");
            result =false;
        }
        if(beditPwd1.getText().toString().trim().isEmpty()) {
            beditPwd1.setError("不能为空");
            result =false;
         }
        // A mismatch error on the first password field replaces an empty-field error set just
        // above, e.g. an empty first password with a filled second one.
        if(!beditPwd1.getText().toString().trim().equals(beditPwd2.getText().toString().trim())){
            beditPwd1.setError("两次密码不同");
            result =false;
        }

        return result;
    }

    @Override
    protected boolean onBackPressed() {
        // Later calls return false, so the caller handles the back press itself.
        if (hadIntercept) {
            return false;
        } else {
            mActivity.getSupportFragmentManager().popBackStack();
            hadIntercept = true;
            return true;
        }
    }


    /**
     * 添加管家
     */
    public void ResponseAddapartuser(DataApartuser user) {
        // A null handler is passed; results reach the UI through mActivity.runOnUiThread instead.
        HttpThread thread = new HttpThread(null);
        HashMap<String, Object> params = new HashMap<String, Object>();
        try {
            // Each value is turned into bytes with the platform charset and decoded as UTF-8,
            // which leaves it unchanged when the platform charset is UTF-8, as on Android.
            params.put("username", new String(user.UserName.trim().getBytes(), "UTF-8"));
            params.put("pwd",  new String(user.UserPwd.trim().getBytes(), "UTF-8"));
            params.put("realname", new String(user.Mobile.trim().getBytes(), "UTF-8"));
            params.put("apartid",  new String(user.ApartId.trim().getBytes(), "UTF-8"));
            // Not trimmed here, but the save click has already trimmed the remark.
            params.put("remark", new String(user.Remark.getBytes(), "UTF-8"));
            params.put("verifydata",new String(mActivity.mainApp.dataLogin.token.toString().getBytes(),"UTF-8"));
        }catch(Exception ex){
            ex.printStackTrace();
        }

        String url = "http://service.example:9999/ServiceRentToken.asmx";
        String nameSpace = "http://service.example/";// webservice的命名空间
        String methodName= "AddApartuser";
        // Returns at once; the call runs on the new thread.
        thread.doStart(url, nameSpace, methodName, params);
    }


    /**
     * Serves one request per instance: doStart stores the call details and starts the thread.
     */
    public class HttpThread extends Thread {
        private android.os.Handler handle = null;
        String url = null;
        String nameSpace = null;
        String methodName = null;
        HashMap<String, Object> params = null;

        public HttpThread(Handler hander) {
            handle = hander;

        }

        /**
         * A thread can be started only once, so a second doStart on the same instance throws
         * IllegalThreadStateException.
         */
        public void doStart(String url, String nameSpace, final String methodName, HashMap<String, Object> params) {
            this.url = url;
            this.nameSpace = nameSpace;
            this.methodName = methodName;
            this.params = params;
            this.start();
        }

        public void run() {
            super.run();
            try {
                // Only AddApartuser is handled; any other method name runs just the finally block.
                if (methodName.equals("AddApartuser")) {
                    // A blocking SOAP call, which is why it runs on this worker thread.
                    SoapObject result = CallWebService.CallWebService("http://service.example:9999/ServiceRentToken.asmx",nameSpace,methodName,params);
                    final DataResult dataResult = new DataResult(result);
                    // Result code -2 hands over to the app's AuthFail on the UI thread and stops.
                    if (dataResult.resultCode == -2) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mActivity.mainApp.AuthFail();
                            }
                        });
                        return;
                    }
                    // Any code other than 1 shows the server's message and ends without adding the
                    // user.
                    if (dataResult.resultCode != 1) {
                        mActivity.showMessage(String.format("添加管家失败:%s", dataResult.message),1);
                        return;
                    }

                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // data holds the new user id as text; it is trimmed before being
                            // parsed to a long.
                            apartuser.UserId = Long.parseLong(dataResult.data.trim());
                            GlobalData.ShowSuccessMsg(mActivity,String.format("%s管家添加成功",apartuser.UserName));
                            // The list is found by fragment tag; if that fragment is gone, only
                            // this form closes and no list is updated.
                            Fragment f = mActivity.getSupportFragmentManager().findFragmentByTag("apartuserFragment");
                            if (f != null) {
                                ApartuserFragment fragment = ((ApartuserFragment) f);
                                fragment.userList.add(apartuser);
                                fragment.apartuserAdapter.notifyDataSetChanged();
                            }
                            // Closes the form after success.
                            onBackPressed();
                        }
                    });
                }
            } catch (Exception ex) {
                // A network or parse error becomes a failure message carrying the exception text.
                GlobalData.ShowFailMsg(mActivity, String.format("网络请求出错:%s", ex.getMessage()));


            } finally {
                // Runs after every outcome, including the early returns, so the save button always
                // comes back.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        btnSave.setEnabled(true);
                    }
                });

            }

        }
    }

}
