/*
 * Loads the SMS account record for mainApp.apart from a SOAP service and shows the account name,
 * sent count, remaining count and creation time in four text views. onCreateView binds those views
 * before starting the background HttpThread, because the thread's UI-thread callback writes into
 * them. A -2 result is handed to mainApp.AuthFail. Any other failure is reported through
 * GlobalData.ShowFailMsg. The host must be MainActivity.
 */
package com.lannomex.bluetooth.anlockblueRent.newversion;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lannomex.bluetooth.anlockblueRent.BackHandledFragment;
import com.lannomex.bluetooth.anlockblueRent.GlobalData;
import com.lannomex.bluetooth.anlockblueRent.MainActivity;
import com.lannomex.bluetooth.anlockblueRent.R;
import com.lannomex.bluetooth.anlockblueRent.hotel.CallWebService;
import com.lannomex.bluetooth.anlockblueRent.newversion.datatype.DataResult;
import com.lannomex.bluetooth.anlockblueRent.newversion.datatype.DataSmsUser;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.text.SimpleDateFormat;
import java.util.HashMap;

import org.ksoap2.serialization.SoapObject;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link SettingSmsFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class SettingSmsFragment extends BackHandledFragment {
    /**
     * Becomes true after the first back press pops the back stack; a later back press returns
     * false and is left to the activity.
     */
    private boolean hadIntercept;
    private MainActivity mActivity;

    private TextView txtapartid;
    private TextView txtcreatetime;
    private TextView txtfreecount;
    private TextView txtusercount;

    public SettingSmsFragment() {
        // Required empty public constructor
    }

    public static SettingSmsFragment newInstance() {
        SettingSmsFragment fragmentsms = new SettingSmsFragment();
        return fragmentsms;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException under any other host; mainApp is read from this
        // activity when the request is built.
        mActivity = (MainActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v=inflater.inflate(R.layout.fragment_setting_sms, container, false);
        // The views must be bound before the request starts, or the callback could write into null
        // fields.
        InitView(v);

        // The request runs each time the view is created, so returning to this screen from the
        // back stack fetches fresh counts.
        ResponseGetSmsUserinfo();

        return v;
    }

    private void InitView(View v){
        txtapartid=(TextView)v.findViewById(R.id.txtsetsmsapartid);
        txtcreatetime=(TextView)v.findViewById(R.id.txtsetsmscreatetime);
        txtfreecount=(TextView)v.findViewById(R.id.txtsetsmsfreecount);
        txtusercount=(TextView)v.findViewById(R.id.txtsetsmsusecount);
    }

    @Override
    protected boolean onBackPressed() {
        if(hadIntercept) {
            return false;
        } else {
            getActivity().getSupportFragmentManager().popBackStack();
            hadIntercept = true;
            return true;
        }
    }

    public void ResponseGetSmsUserinfo() {
        HttpThread thread = new HttpThread(null);
        HashMap<String, Object> params = new HashMap<String, Object>();
        try {
            // The same charset round trip as the rental list request. A null apart id or token is
            // only printed, and the request is still sent without it.
            params.put("apartid", new String( mActivity.mainApp.apart.getApartid().trim().getBytes(), "UTF-8"));
            params.put("verifydata", new String(mActivity.mainApp.dataLogin.token.toString().getBytes(), "UTF-8"));
        }catch (Exception ex){
            ex.printStackTrace();
        }

        String url ="http://c.rentservice.example:9999/ServiceRentToken.asmx";
        String nameSpace = "http://rentservice.example/";
        String methodName = "GetSmsUserInfo";
        thread.doStart(url, nameSpace, methodName, params);
    }

    /**
     * A Thread can be started only once, so each call to ResponseGetSmsUserinfo builds a new
     * HttpThread.
     */
    public class HttpThread extends Thread {
        private Handler handle=null;

        String url=null;
        String nameSpace=null;
        String methodName=null;
        HashMap<String, Object> params=null;

        public  HttpThread(Handler hander) {
            handle=hander;
        }

        public void doStart(String url,String nameSpace,String methodName, HashMap<String, Object> params) {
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
                // Only this method name triggers the call; any other name makes the thread end
                // without a request or a message.
                if(methodName.equals("GetSmsUserInfo")){
                    SoapObject resultstr = CallWebService.CallWebService("http://c.rentservice.example:9999/ServiceRentToken.asmx", nameSpace, methodName, params);
                    DataResult dataResult=new DataResult(resultstr);
                    // A result code of -2 calls mainApp.AuthFail on the UI thread, and no fields
                    // are filled.
                    if(dataResult.resultCode==-2){
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                               mActivity. mainApp.AuthFail();
                            }
                        });

                    }else {
                        if (dataResult.resultCode == 1) {
                            // The date pattern turns the server's T-separated CreateTime into a
                            // value that sdf.format can render below.
                            Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();
                            DataSmsUser smsUser = gson.fromJson(dataResult.data, DataSmsUser.class);
                            // Gson returns null for null or empty data, in which case the four
                            // views keep their layout text and no error is shown.
                            if (smsUser != null) {
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        txtapartid.setText(GlobalData.SetTextViewColor(String.format("门店标识: %s", smsUser.UserName), R.color.bootstrap_brand_primary,mActivity));
                                        // %d needs an integral count; String.format throws
                                        // IllegalFormatConversionException for any other type, and
                                        // that exception is raised on the UI thread, outside this
                                        // try block.
                                        txtusercount.setText(GlobalData.SetTextViewColor(String.format("已发送短信: %d条", smsUser.SmsUseCount), R.color.bootstrap_brand_primary,mActivity));
                                        txtfreecount.setText(GlobalData.SetTextViewColor(String.format("剩余短信数量: %d条", smsUser.SmsFreeCount), R.color.bootstrap_brand_primary,mActivity));
                                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                        // The creation time is set as plain text, without the
                                        // brand colour applied to the other three lines.
                                        txtcreatetime.setText(String.format("创建时间: %s", sdf.format(smsUser.CreateTime)));
                                    }
                                });
                            }
                        } else {
                            // Any result code other than -2 and 1 shows the server's message.
                            GlobalData.ShowFailMsg(mActivity, String.format("取短信用户失败:%s", dataResult.message));
                        }
                    }
                }
            } catch(Exception ex) {
                // No finally block is needed here, because this screen has no refresh header to
                // close.
                GlobalData.ShowFailMsg(mActivity, String.format("取短信用户失败:%s", ex.getMessage()));
            }
        }
    }
}
