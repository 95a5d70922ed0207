/*
 * Shows the rental list for the house selected in ShowRoomActivity, with pull-to-refresh that
 * fetches the list from a SOAP service on a background HttpThread. onCreateView wires the list and
 * the add button, then sets up the refresh frame and fires an automatic refresh 100 ms later. That
 * refresh calls ResponseRentList. Its thread stores the parsed list in mActivity.rentlist and
 * then, on the UI thread, builds a new GuestAdapter over it. The item click handler reads
 * mActivity.rentlist by position, relying on it being the list the adapter shows. The thread's
 * finally block always closes the refresh header.
 */
package com.lannomex.bluetooth.anlockblueRent.newversion;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.lannomex.bluetooth.anlockblueRent.BackHandledFragment;
import com.lannomex.bluetooth.anlockblueRent.GlobalData;
import com.lannomex.bluetooth.anlockblueRent.R;
import com.lannomex.bluetooth.anlockblueRent.hotel.CallWebService;
import com.lannomex.bluetooth.anlockblueRent.hotel.DataRent;
import com.lannomex.bluetooth.anlockblueRent.newversion.datatype.DataResult;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;
import java.util.HashMap;

import org.ksoap2.serialization.SoapObject;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link RoomContentFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class RoomContentFragment extends BackHandledFragment {
    /**
     * Becomes true after the first back press pops the back stack; a later back press returns
     * false and is left to the activity.
     */
    private boolean hadIntercept;
    private ShowRoomActivity mActivity;
    private PtrClassicFrameLayout mPtrFrame;
    private ListView listView=null;
    /**
     * Stays null until the first successful load and is replaced on every load; onResume checks
     * for null before using it.
     */
    public GuestAdapter guestAdapter=null;

    public RoomContentFragment() {
        // Required empty public constructor
    }

    public static RoomContentFragment newInstance() {
        RoomContentFragment fragmentRoomContent = new RoomContentFragment();
        return fragmentRoomContent;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException under any other host; curhouse, rentlist and mainApp
        // are read from this activity later.
        mActivity = (ShowRoomActivity) context;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws from mActivity.rentlist in case another screen changed that shared list while
        // this fragment was paused.
        if (guestAdapter!=null) guestAdapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view=inflater.inflate(R.layout.fragment_room_content, container, false);
        InitView(view);
        InitGridHead(view);
        return view;
    }

    private void InitView(View v){
        listView = (ListView)v.findViewById(R.id.listviewguest);

        FloatingActionButton fab = (FloatingActionButton) v.findViewById(R.id.fabaddguest);
        fab.setOnClickListener(new OnMultiClickListener(){
            @Override
            public void onMultiClick(View v) {
                FragmentManager fm = mActivity.getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fm.beginTransaction();
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

                // The guest-creation screen is added over room_container rather than replacing
                // this list, so this fragment keeps its state underneath.
                GuestContentFragment fragmentGuestContent = GuestContentFragment.newInstance();
                fragmentTransaction.add(R.id.room_container, fragmentGuestContent, "guestContentFragment");

                fragmentTransaction.hide(fragmentGuestContent);
                fragmentTransaction.show(fragmentGuestContent);
                // Being on the back stack lets popBackStack or the system back key remove the
                // added fragment and reveal the list again.
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
            }
        });

        // 设置ListView控件的OnItemClick事件
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FragmentManager fm = getFragmentManager();
                FragmentTransaction fragmentTransaction = fm.beginTransaction();
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

                // The position indexes mActivity.rentlist directly, because the adapter is built
                // over that same list object.
                GuestEditFragment fragmentGuestEdit = GuestEditFragment.newInstance(mActivity.rentlist.get(position));
                fragmentTransaction.add(R.id.room_container, fragmentGuestEdit, "guestEditFragment");

                fragmentTransaction.hide(fragmentGuestEdit);
                fragmentTransaction.show(fragmentGuestEdit);
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
            }
        });
    }

    private void InitGridHead(View v){
        mPtrFrame = (PtrClassicFrameLayout)v.findViewById(R.id.guest_header_list_view_frame);
        mPtrFrame.setLastUpdateTimeRelateObject(this);
        mPtrFrame.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // Starts the fetch and returns at once; refreshComplete is called later from the
                // thread's finally block, which lets the header close.
                ResponseRentList(mActivity.curhouse.getLockkey());
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // The pull is allowed only when the list is scrolled to its top, so an ordinary
                // scroll-down gesture is not taken as a refresh.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }
        });

        // The pull resists by a factor of 1.7 and must exceed 1.2 times the header height. Because
        // pullToRefresh is false, the refresh fires on release, not on reaching that distance, and
        // the header stays visible while loading.
        mPtrFrame.setResistance(1.7f);
        mPtrFrame.setRatioOfHeaderHeightToRefresh(1.2f);
        mPtrFrame.setDurationToClose(200);
        mPtrFrame.setDurationToCloseHeader(1000);
        mPtrFrame.setPullToRefresh(false);
        mPtrFrame.setKeepHeaderWhenRefresh(true);
        //默认加载列表 带100毫秒延迟
        mPtrFrame.postDelayed(new Runnable() {
            @Override
            public void run() {
                // autoRefresh runs onRefreshBegin, so the first load takes the same path as a
                // manual pull.
                mPtrFrame.autoRefresh();
            }
        }, 100);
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

    public void ResponseRentList(String lockkey) {
        HttpThread thread = new HttpThread(null);
        HashMap<String, Object> params = new HashMap<String, Object>();
        try {
            // Each value is turned into bytes in the platform charset and decoded as UTF-8, which
            // on Android gives back the same text. If the lock key or the token is null, the
            // exception is only printed and the request still starts with the missing parameters.
            params.put("lockKey",new String(lockkey.trim().getBytes(),"UTF-8"));
            params.put("verifydata", new String(mActivity.mainApp.dataLogin.token.toString().getBytes(), "UTF-8"));
        }catch (Exception ex){
            ex.printStackTrace();
        }

        String url ="http://c.rentservice.example:9999/ServiceRentToken.asmx";
        String nameSpace = "http://rentservice.example/";
        String methodName = "GetRentHouseList";
        thread.doStart(url, nameSpace, methodName, params);
    }

    public void ListEmptyShow(){
        if (listView.getEmptyView() != null) return;//提示已加入,ListView按列表是否为空显示或隐藏它
        // Inflated without a parent, so explicit MATCH_PARENT layout params are set before it is
        // added.
        RelativeLayout emptyView = (RelativeLayout) LayoutInflater.from(mActivity).inflate(R.layout.gridlistempty, null);
        emptyView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
        emptyView.setGravity(Gravity.CENTER);
        ((ViewGroup) listView.getParent().getParent()).addView(emptyView);
        listView.setEmptyView(emptyView);
    }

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
            // A Thread can be started only once, so every call to ResponseRentList builds a new
            // HttpThread.
            start();
        }

        @Override
        public void run() {
            super.run();
            try {
                if (methodName=="GetRentHouseList"){
                    SoapObject resultstr = CallWebService.CallWebService("http://c.rentservice.example:9999/ServiceRentToken.asmx", nameSpace, methodName, params);
                    DataResult dataResult=new DataResult(resultstr);
                    // A result code of -2 hands control to mActivity.ExitForSentResult on the UI
                    // thread, and no list is loaded.
                    if (dataResult.resultCode==-2){
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                              mActivity.ExitForSentResult();
                            }
                        });
                    }else{
                        if (dataResult.resultCode==1){
                            // The date pattern matches the server's T-separated timestamps, so any
                            // Date fields in DataRent deserialise.
                            Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();
                            // Assigned on this background thread; the runnable below reads it
                            // afterwards on the UI thread.
                            mActivity.rentlist = gson.fromJson(dataResult.data, new TypeToken<ArrayList<DataRent>>() {}.getType());
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Views may be touched only on the UI thread, so the adapter
                                    // is created and attached inside runOnUiThread.
                                    guestAdapter=new GuestAdapter(mActivity,mActivity.rentlist);
                                    listView.setAdapter(guestAdapter);
                                    // An empty result attaches the empty-list hint, and
                                    // ListEmptyShow adds that hint only once.
                                    if (mActivity.rentlist.size()==0) ListEmptyShow();
                                }
                            });
                        }else{
                            GlobalData.ShowFailMsg(mActivity, String.format("获取宾客列表失败:%s", dataResult.message));
                        }
                    }
                }
            } catch(Exception ex) {
                    // Catches network, SOAP and JSON errors alike and reports the exception
                    // message.
                    GlobalData.ShowFailMsg(mActivity, String.format("网络请求出错:%s", ex.getMessage()));
            } finally {
                // Runs after every outcome, including the -2 and failure branches, so the pull
                // header never stays open.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mPtrFrame.refreshComplete();
                    }
                });
            }
        }
    }
}
