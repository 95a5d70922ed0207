/*
 * Shows the details of one lock, all handed in through newInstance: name and MAC from the device
 * item, ROM version, clock, user count, and voltage with a battery icon. When the device item
 * reports a lock error, it sends the lock key as a house id to the GetHouseListForHouseid web call
 * on a background thread and passes the first returned house to the activity. Otherwise it drops
 * the Bluetooth link at once. The activity reference is set in onAttach and is needed by InitView,
 * so onAttach must run before onCreateView. The hadIntercept flag, set by the first back press,
 * also makes the handler ignore late messages.
 */
package com.lannomex.bluetooth.anlockblueRent;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.lannomex.bluetooth.anlockblueRent.hotel.CallWebService;
import com.lannomex.bluetooth.anlockblueRent.hotel.DataHouse;
import com.lannomex.bluetooth.anlockblueRent.newversion.datatype.DataResult;
import com.lannomex.bluetooth.blehomelibrary.BleScanNew.LannomexBleDeviceItem;
import com.beardedhen.androidbootstrap.BootstrapButton;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;

import org.ksoap2.serialization.SoapObject;

public class LockInfoFragment extends BackHandledFragment{

    private String mLockname;
    private String mLockTime;
    private String mLockRomVer;
    private int mLockVoltage;
    private int mUserCount;
    private String mMacaddr;

    private TextView txtInfoHouseno;
    private TextView txtInfodeviceaddr;
    private TextView txtInfousercount;
    private TextView txtInfoBattery;
    private TextView txtInfoTime;
    private TextView txtVersion;
    private TextView txtRomVersion;
    public static final int MESSAGE_LKOCKINFO_LOADFINISH = 61;
    private BootstrapButton btnRomupdate;

    private MainActivity mActivity;
    public static ArrayList<DataHouse> houselist=null;
    private DataHouse curHouse = null;
    private LannomexBleDeviceItem deviceItem;

    private boolean hadIntercept;

    private String strlockkey;
    private String lockKey;

    /**
     * Fields are assigned directly on the new instance, not through an arguments Bundle;
     * deviceitem must be non-null because its name and mac are read here.
     */
    public static LockInfoFragment newInstance(String lockKey,String locktime,String romver,int lockvoltage,int userount,LannomexBleDeviceItem deviceitem) {
        LockInfoFragment lockinfoFragment = new LockInfoFragment();
        lockinfoFragment.mLockname = deviceitem.name;
        lockinfoFragment.mLockTime=locktime;
        lockinfoFragment.mLockRomVer=romver;
        lockinfoFragment.mLockVoltage=lockvoltage;
        lockinfoFragment.mUserCount=userount;
        lockinfoFragment.mMacaddr=deviceitem.mac;
        lockinfoFragment.deviceItem=deviceitem;
        lockinfoFragment.lockKey = lockKey;

        return lockinfoFragment;
    }


    public LockInfoFragment(){

    }

    /**
     * Called from onCreateView, so it needs mActivity from onAttach and the inflated
     * fragment_lockinfo layout.
     */
    public void InitView(View view){
              //按键
        btnRomupdate = (BootstrapButton)view.findViewById(R.id.btn_lockinfo_updaterom);

        // The ROM update button is always hidden on this screen.
        btnRomupdate.setVisibility(View.GONE);
        //文本框
        txtInfoHouseno = (TextView)view.findViewById(R.id.txtinfohouseno);
        txtInfodeviceaddr = (TextView)view.findViewById(R.id.txtinfodeviceaddr);
        txtInfousercount = (TextView)view.findViewById(R.id.txtinfousercount);
        txtInfoBattery = (TextView)view.findViewById(R.id.txtinfobattery);
        txtInfoTime = (TextView)view.findViewById(R.id.txtinfotime);
        txtVersion = (TextView)view.findViewById(R.id.txtinfoVerison);
        txtRomVersion = (TextView)view.findViewById(R.id.txtinfoRomVerison);

        //加载软件版本号
        txtVersion.setText("软件版本: "+mActivity.getSoftwareVersion());
        //加载ROM版本号
        String romver = String.format("ROM版本:  %s",mLockRomVer);
        txtRomVersion.setText(romver);
        //门锁名称
        String lockname = String.format("锁名称:  %s",mLockname);
        txtInfoHouseno.setText(lockname);
        //获取MAC地址
        String macaddr = String.format("MAC地址:  %s",mMacaddr);
        txtInfodeviceaddr.setText(macaddr);
        //加载门锁用户数
        String userinfo = String.format("用户数量:  %s人",mUserCount);
        txtInfousercount.setText(userinfo);
        //加载电池电压
        float fvoltage;
        // The raw voltage is in tenths of a volt, so a reading of 52 becomes 5.2.
        fvoltage = ((float)(mLockVoltage))/10;

        // The three ranges cover every integer without overlap: below 50 gives the first icon, 50
        // to 54 the second, and 55 or more the third; for example, 52 picks the second icon.
        if(mLockVoltage<50){
            Drawable dback = getResources().getDrawable(R.drawable.battery164);
            // setCompoundDrawables draws with the drawable's own bounds, so the bounds must be set
            // first or the icon would not appear at its natural size.
            dback.setBounds(0, 0, dback.getMinimumWidth(), dback.getMinimumHeight());//设置要显示的图标大小
            txtInfoBattery.setCompoundDrawables(dback, null, null, null);	// 画到文本左边

        }
        if(mLockVoltage>=50&&mLockVoltage<55){
            Drawable dback = getResources().getDrawable(R.drawable.battery264);
            dback.setBounds(0, 0, dback.getMinimumWidth(), dback.getMinimumHeight());//设置要显示的图标大小
            txtInfoBattery.setCompoundDrawables(dback, null, null, null);	// 画到文本左边
        }
        if(mLockVoltage>=55){
            Drawable dback = getResources().getDrawable(R.drawable.battery364);
            dback.setBounds(0, 0, dback.getMinimumWidth(), dback.getMinimumHeight());//设置要显示的图标大小
            txtInfoBattery.setCompoundDrawables(dback, null, null, null);	// 画到文本左边
        }

        // One decimal place is used, so 52 is shown as 5.2V and 7 as 0.7V.
        String strbattery = String.format("电压:  %.1fV",fvoltage);
        txtInfoBattery.setText(strbattery);
        //加载门锁时间
        String strtime = String.format("锁内时钟:  %s",mLockTime);
        txtInfoTime.setText(strtime);
        //加载蓝牙地址
        String mac = String.format("MAC地址:  %s", mMacaddr);
        txtInfodeviceaddr.setText(mac);


        // On a lock error the lockKey from newInstance is sent as the house id, and the link stays
        // open so the activity can later configure the lock with the returned house.
        if(deviceItem.lockErr){
            ResponseHouseList(lockKey);
        }else {
            mActivity.bleRentDevice.BleDisconnect();
        }

    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();



    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mActivity = (MainActivity) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view =  inflater.inflate(R.layout.fragment_lockinfo, container, false);

        this.InitView(view);

        return view;
    }


    /**
     * The first press pops this fragment and reports the press as consumed; every later press
     * returns false and is left to the host.
     */
    @Override
    protected boolean onBackPressed() {
        if (hadIntercept)
            return false;

        getActivity().getSupportFragmentManager().popBackStack();
        hadIntercept = true;
        return true;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Leaving the screen always disconnects, whichever branch InitView took.
        mActivity.bleRentDevice.BleDisconnect();
    }

    /**
     * Created on the thread that builds the fragment; once hadIntercept is set, every message is
     * dropped, and no what value has its own case.
     */
    Handler handlerhouse = new Handler(){
        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {

            if (hadIntercept) {
                return;
            }
            int what = msg.what;
            switch (what) {

                default:
                    break;
            }
        }
    };

    /**
     * Each instance serves one request: doStart stores the call details and then calls
     * Thread.start, which cannot be called twice on the same thread.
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
            start();
        }

        @Override
        public void run() {
            super.run();
            SoapObject result = null;

            try {


                // Only this method name is acted on; any other name makes run return without a
                // call.
                if (methodName.equals("GetHouseListForHouseid")) {

                    result = CallWebService.CallWebService(url, nameSpace, methodName, params) ;


                    DataResult dataResult=new DataResult(result);
                    // A result code of -2 is passed to mainApp.AuthFail on the UI thread; any code
                    // other than 1 shows the server message and stops before parsing.
                    if(dataResult.resultCode==-2){
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                mActivity.mainApp.AuthFail();
                            }
                        });

                        return;
                    }else if(dataResult.resultCode!=1){
                        final String err=dataResult.message;

                        mActivity.showMessage(String.format("取房间列表失败:%s",err), Toast.LENGTH_LONG);
                        return;
                    }

                    // The date format matches timestamps without a time zone; the list is stored
                    // in the static houselist, so other code sees the latest result.
                    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();
                    houselist = gson.fromJson(dataResult.data,
                            new TypeToken<ArrayList<DataHouse>>() {
                            }.getType());
                    if (houselist != null) {
                        if (houselist.size() > 0) {
                            // Only the first house is used; if the list is empty, curHouse keeps
                            // its earlier value, which starts as null.
                            curHouse = houselist.get(0);
                        }
                    }else{
                        mActivity.showMessage(String.format("门店内找不到房间:%s",mLockname), Toast.LENGTH_LONG);
                    }

                    //如果得到匹配的房间，则设置门锁
                    if (curHouse!=null) {
                        // Runs on this worker thread, not the UI thread.
                        mActivity.BleSetBFL_Admin(curHouse);
                    }else{
                        mActivity.showMessage(String.format("门店内找不到房间:%s",mLockname), Toast.LENGTH_LONG);
                    }
                }
            } catch (Exception ex) {
                // Any failure, including network errors and parse errors, ends the thread after
                // showing the exception message.
                String msg = String.format("获取网络数据出错:%s", ex.getMessage());
                GlobalData.ShowFailMsg(mActivity, msg);
                return;
            }

        }
    }
    /**
     * Builds apartid, the trimmed houseid and the login token as parameters; if building them
     * throws, the trace is printed and the request is still sent with whatever entries were
     * already added.
     */
    public void ResponseHouseList( String houseID) {
        HttpThread thread = new HttpThread(handlerhouse);

        HashMap<String, Object> params = new HashMap<String, Object>();
        try {
            params.put("apartid", new String(mActivity.mainApp.apart.getApartid()
                    .toString().getBytes(), "UTF-8"));
            params.put("houseid", new String(houseID.toString().trim()
                    .getBytes(), "UTF-8"));
            params.put("verifydata", new String(mActivity.mainApp.dataLogin.token.toString()
                    .getBytes(), "UTF-8"));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        String url = "http://service.example:9999/ServiceRentToken.asmx";
        String nameSpace = "http://service.example/";
        String methodName = "GetHouseListForHouseid";
        thread.doStart(url, nameSpace, methodName, params);
    }
}
