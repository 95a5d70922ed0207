/*
 * Shows the rooms of the current apartment as a grid of cards, with a room-type filter, a search
 * box that scrolls to a matching room number and a popup menu on each card. Pull-to-refresh and
 * changes of type call ResponseHouseList, which starts an HttpThread; that thread calls the web
 * service off the UI thread, stores parsed rooms in GlobalData.houselist and posts a numbered
 * message to handlerhouse, which rebuilds the cards on the UI thread. The fields cards, myList,
 * mCardArrayAdapter, houseexit and progressDialog are shared by the handler, the worker threads
 * and the card callbacks. houseexit must hold the chosen room before a delete request is sent,
 * because message 3 reads it. handlerhouse is handed to MainActivity in onAttach.
 */
package com.lannomex.bluetooth.anlockblueRent.hotel;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.lannomex.bluetooth.anlockblueRent.BackHandledFragment;
import com.lannomex.bluetooth.anlockblueRent.GlobalData;
import com.lannomex.bluetooth.anlockblueRent.LoginFragment;
import com.lannomex.bluetooth.anlockblueRent.MainActivity;
import com.lannomex.bluetooth.anlockblueRent.R;
import com.lannomex.bluetooth.anlockblueRent.newversion.OnMultiClickListener;
import com.lannomex.bluetooth.anlockblueRent.newversion.ShowRoomActivity;
import com.lannomex.bluetooth.anlockblueRent.newversion.datatype.DataResult;
import com.beardedhen.androidbootstrap.BootstrapButton;
import com.beardedhen.androidbootstrap.BootstrapEditText;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardGridArrayAdapter;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.internal.CardThumbnail;
import it.gmariotti.cardslib.library.internal.base.BaseCard;
import it.gmariotti.cardslib.library.view.CardGridView;
import it.gmariotti.cardslib.library.view.CardListView;

import java.util.ArrayList;
import java.util.HashMap;

import org.ksoap2.serialization.SoapObject;

/**
 * A simple {@link Fragment} subclass. Use the
 * {@link RentHouseFragment#newInstance} factory method to create an instance of
 * this fragment.
 */
public class RentHouseFragment extends BackHandledFragment {
    /**
     * Set in onAttach; every request, dialog and fragment transaction goes through it, so none of
     * them may run before the fragment is attached.
     */
    private MainActivity mActivity;// Activity的引用
    private BootstrapButton btnAddHome;
    private BootstrapButton btnAddMore;
    private Spinner spiType;
    /**
     * Type used by the last list request; it starts empty, so the spinner's first selection of any
     * non-blank type name differs from it and starts an automatic refresh.
     */
    private String savehousetype= "";
    /**
     * Becomes true on the first Back press; after that the handler drops every message and a
     * second Back press is left to the default handling.
     */
    private boolean hadIntercept;
    /**
     * Room picked for deletion, assigned in the delete confirmation before the request; message
     * cases 2 and 3 read it.
     */
    private DataHouse houseexit;
    // 定制消息值
    public static final int MESSAGE_INIT_FINISH = 101;
    /**
     * Shown by HttpThread before write requests and dismissed in its finally block; one field
     * serves every thread, so each show replaces the reference.
     */
    ProgressDialog progressDialog = null;
    private PtrClassicFrameLayout mPtrFrame;
    CardGridArrayAdapter mCardArrayAdapter;
    /**
     * One CardExample per room, rebuilt in list order, so a card's index equals its room's index
     * in the list it came from; it is also handed to mainApp.tempcards when a card is opened.
     */
    ArrayList<Card> cards = new ArrayList<Card>();
    CardGridView gridView = null;
    CardListView listView = null;
    /**
     * After a load it is the very list object held in GlobalData.houselist, so rooms removed there
     * disappear here too.
     */
    ArrayList<DataHouse> myList = new ArrayList<DataHouse>();   // empty until the first room list has come

    /**
     * Finds the views, wires the two add buttons, fills the spinner from mainApp.housttypelist and
     * installs the search watcher. The spinner callback uses mPtrFrame, which is only assigned in
     * InitGridHead, called after this method.
     */
    private void InitView(View v) {
        gridView = (CardGridView) v.findViewById(R.id.myGrid);
        btnAddHome = (BootstrapButton) v.findViewById(R.id.btnAddHouse);
        // Replaces the visible fragment with an empty RentAddHouseFragment and puts the
        // transaction on the back stack, so Back returns to this list.
        btnAddHome.setOnClickListener(new OnMultiClickListener() {
            @Override
            public void onMultiClick(View view) {
                RentAddHouseFragment rentAddHouseFragment= RentAddHouseFragment.newInstance();
                FragmentTransaction fragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.fragment_container, rentAddHouseFragment);
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
            }
        });
        // Same pattern for RentAddHouseMore; both buttons stay hidden unless engineer mode is on.
        btnAddMore = (BootstrapButton) v.findViewById(R.id.btnAddMoreHouse);
        btnAddMore.setOnClickListener(new OnMultiClickListener() {
            @Override
            public void onMultiClick(View view) {
                RentAddHouseMore rentAddHouseMore = RentAddHouseMore.newInstance();
                FragmentTransaction fragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.fragment_container, rentAddHouseMore);
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
            }
        });
        spiType = (Spinner) v.findViewById(R.id.spitype);
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(mActivity,
                android.R.layout.simple_spinner_item);
        // Names are trimmed here and on comparison, so trailing spaces from the type list never
        // make the same type look new.
        for (DataHouseType item : mActivity.mainApp.housttypelist) {
            adapter.add(item.getTypename().trim());
        }
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spiType.setAdapter(adapter);
        spiType.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position,
                                       long id) {
                // A different type starts a network refresh (autoRefresh → onRefreshBegin →
                // ResponseHouseList with the new type); picking the same type again only rebuilds
                // the cards from myList without a request.
                if(!savehousetype.equals(adapter.getItem(position).trim())){
                    savehousetype = adapter.getItem(position).trim();
                    mPtrFrame.autoRefresh();
                }else {
                    cards.clear();
                    for (DataHouse tempdata : myList) {
                        CardExample tempcard = new CardExample(getActivity(), tempdata);
                        cards.add(tempcard);
                    }
                    mCardArrayAdapter = new CardGridArrayAdapter(getActivity(), cards);
                    // The grid is looked up again through the activity; if it is not found the new
                    // adapter is built but not attached.
                    gridView = (CardGridView) getActivity().findViewById(R.id.myGrid);
                    if (gridView != null) {
                        gridView.setAdapter(mCardArrayAdapter);
                    }
                }
            }

            @Override
            public void onNothingSelected(android.widget.AdapterView<?> parent) {
            }
        });

        final BootstrapEditText beditSearch = (BootstrapEditText) v.findViewById(R.id.beditsearchhouse);
        beditSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Prefix search on house numbers, ignoring case; it scrolls to the first room
                // whose number starts with the text. Example: text "10" gives strLen 2, room
                // "1203" compares "12" and is skipped, room "1005" compares "10" and matches.
                // Empty text matches the first room, which scrolls the grid to index 0.
                String searchStr = beditSearch.getText().toString().trim();
                int strLen = searchStr.length();
                for(DataHouse item:myList){
                    if(item.getHouseno().trim().length() < strLen){
                        continue;
                    }
                    String cmpStr = item.getHouseno().substring(0, strLen);
                    if(cmpStr.equalsIgnoreCase(searchStr)){
                        // The index in myList is used as a grid position, which holds because
                        // cards are built in myList order.
                        gridView.smoothScrollToPosition(myList.indexOf(item));
                        break;
                    }

                }
            }
        });
    }


    public RentHouseFragment() {
        // Required empty public constructor
    }

    public static RentHouseFragment newInstance() {
        RentHouseFragment fragment = new RentHouseFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a MainActivity or the cast throws; registering handlerhouse here lets
        // the activity post messages to this fragment.
        mActivity = (MainActivity) activity;
        mActivity.setHandler(handlerhouse);

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * 当Fragment重新得到焦点的时候，初始化Actionbar设置
     */
    @Override
    public void onResume() {
        super.onResume();
        // Without a valid login a login dialog and an expiry message are shown and the adapter is
        // not refreshed; otherwise the cards are redrawn from their current DataHouse objects.
        mActivity.setTitle("房间管理");
        //需要判断
        if(!mActivity.mainApp.loginState){
            LoginFragment loginFragment = new LoginFragment();
            loginFragment.show(mActivity.getSupportFragmentManager(), "LoginFragment");
            GlobalData.ShowFailMsg(mActivity, "登录授权过期,请重新登录");
            return;
        }
        if(mCardArrayAdapter != null)
            mCardArrayAdapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_rent_house, container, false);
        InitView(view);
        // The add buttons are only shown in engineer mode.
        if (GlobalData.engineerMode) {
            btnAddHome.setVisibility(View.VISIBLE);
            btnAddMore.setVisibility(View.VISIBLE);
        } else {
            btnAddHome.setVisibility(View.GONE);
            btnAddMore.setVisibility(View.GONE);
        }
        // Must follow InitView, since the spinner callback set there triggers mPtrFrame.
        InitGridHead(view);
        return view;
    }

    /**
     * Configures pull-to-refresh so that a refresh always requests the list for the type in
     * savehousetype.
     */
    private void InitGridHead(View view) {
        // header
        mPtrFrame = (PtrClassicFrameLayout) view.findViewById(R.id.build_header_list_view_frame);
        mPtrFrame.setLastUpdateTimeRelateObject(this);
        mPtrFrame.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // refresh data here
                ResponseHouseList(savehousetype);
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // Uses the library's default check, which only allows a pull while the content is
                // scrolled to its top.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }
        });
        // Resistance 1.7 makes the header move slower than the finger, and ratio 1.2 requires
        // pulling 1.2 times the header height before a release refreshes.
        mPtrFrame.setResistance(1.7f);
        mPtrFrame.setRatioOfHeaderHeightToRefresh(1.2f);
        // Close durations are in milliseconds: 200 for the content and 1000 for the header.
        mPtrFrame.setDurationToClose(200);
        mPtrFrame.setDurationToCloseHeader(1000);
        // Refresh starts on release rather than as soon as the threshold is reached, and the
        // header stays visible until refreshComplete in HttpThread's finally block.
        mPtrFrame.setPullToRefresh(false);
        mPtrFrame.setKeepHeaderWhenRefresh(true);

        mPtrFrame.postDelayed(new Runnable() {

            @Override
            public void run() {
            }
        }, 100);


    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    protected boolean onBackPressed() {
        // The first Back press pops the back stack and reports it handled; hadIntercept then stops
        // late network results from touching views that are leaving.
        if (hadIntercept)
            return false;
        getActivity().getSupportFragmentManager().popBackStack();
        hadIntercept = true;
        return true;
    }

    @SuppressLint("HandlerLeak")
    Handler handlerhouse = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (hadIntercept)
                return;
            // Message codes: 1 list loaded, 2 check-out result, 3 delete succeeded, 9 network
            // error, MESSAGE_INIT_FINISH lock reset for one room.
            switch (msg.what) {
                case 1:
                    // A null list means no load has stored anything, so the grid is left as it is.
                    if(GlobalData.houselist== null)
                        return;
                    // For an empty list an empty-state layout is inflated, added to the grid's
                    // grandparent filling it, and set as the grid's empty view so it shows instead
                    // of the grid.
                    if(GlobalData.houselist.size()== 0){
                        RelativeLayout emptyView = (RelativeLayout)LayoutInflater.from(mActivity).inflate(R.layout.gridlistempty,null);
                        emptyView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
                        emptyView.setGravity(Gravity.CENTER);
                        ((ViewGroup)(gridView.getParent().getParent())).addView(emptyView);
                        gridView.setEmptyView(emptyView);
                    }

                    // Shares the global list object; cards are then rebuilt and a fresh adapter is
                    // attached rather than notifying the old one.
                    myList = GlobalData.houselist;
                    if (myList != null) {
                        cards.clear();
                        for (DataHouse tempdata : myList) {
                            CardExample tempcard = new CardExample(getActivity(), tempdata);
                            cards.add(tempcard);
                        }
                        mCardArrayAdapter = new CardGridArrayAdapter(getActivity(), cards);
                        if (gridView != null) {
                            gridView.setAdapter(mCardArrayAdapter);
                        }
                    }else{
                        mActivity.showMessage("没取到数据,或取数据出错!",Toast.LENGTH_LONG);
                    }
                    break;
                case 2:
                    // The bundle value "data" is the parsed service reply; 0 means success, in
                    // which case houseexit is marked "空闲" and every card is rebuilt from the
                    // global list so the new state shows.
                    int valueexit = msg.getData().getInt("data");
                    if (valueexit == 0){
                        cards.clear();
                        houseexit.setHousestate("空闲");
                        for (DataHouse tempdata : GlobalData.houselist) {
                            CardExample tempcard = new CardExample(getActivity(), tempdata);
                            cards.add(tempcard);
                        }
                        mCardArrayAdapter = new CardGridArrayAdapter(getActivity(), cards);
                        if (gridView != null) {
                            gridView.setAdapter(mCardArrayAdapter);
                        }
                        mActivity.showMessage("退房操作成功",Toast.LENGTH_SHORT);
                    }
                    else
                        mActivity.showMessage("退房操作失败",Toast.LENGTH_SHORT);
                    break;
                case 3:
                    // Finds the deleted room's card by trimmed house id and removes it, and
                    // removes the same object from the global list; only the first match is
                    // removed.
                    for (int i=0;i<cards.size();i++){
                        CardExample carditem = (CardExample) cards.get(i);
                        if (carditem.house.getHouseid().trim().equals(houseexit.getHouseid().trim())){
                            cards.remove(carditem);
                            GlobalData.houselist.remove(houseexit);
                            break;
                        }
                    }
                    // The adapter holds the cards list, so notifying it is enough to drop the
                    // removed card from the grid.
                    mCardArrayAdapter.notifyDataSetChanged();
                    mActivity.showMessage("删除操作成功",Toast.LENGTH_SHORT);
                    break;
                case 9:
                    mActivity.showMessage("网络数据获取出错,请检查网络状况!",Toast.LENGTH_LONG);
                    break;
                case MESSAGE_INIT_FINISH:
                    // Bundle key "houseid" names the room; its card's room is set to "空闲" with a
                    // rent count of 0 and its header is updated, so the card shows as vacant with
                    // no tenant icon.
                    String temphouseid = msg.getData().getString("houseid");
                    for (int i=0;i<cards.size();i++){
                        CardExample carditem = (CardExample) cards.get(i);
                        if (carditem.house.getHouseid().trim().equals(temphouseid.trim())){
                            carditem.house.setHousestate("空闲");
                            carditem.house.setRentcount(0);
                            carditem.header.UpdateHead();
                            break;
                        }
                    }
                    mCardArrayAdapter.notifyDataSetChanged();
                    break;
                default:

                    break;
            }
        }
    };

    /**
     * 取房间列表
     */
    public void ResponseHouseList(String housetype) {
        HttpThread thread = new HttpThread(handlerhouse);
        String url = "http://c.rentservice.example:9999/ServiceRentToken.asmx";
        String nameSpace = "http://rentservice.example/";
        String methodName = "GetHouseListForApart";
        HashMap<String, Object> params = new HashMap<String, Object>();
        try {
            // Each value is turned into bytes with the platform charset and read back as UTF-8,
            // which leaves it unchanged where the default charset is UTF-8, as on Android. If
            // anything throws, the map sent is whatever was filled before that point.
            params.put("apartid", new String(mActivity.mainApp.apart.getApartid().toString().getBytes(), "UTF-8"));
            params.put("housetype", new String(housetype.toString().getBytes(), "UTF-8"));
            params.put("verifydata", new String(mActivity.mainApp.dataLogin.token.toString().getBytes(), "UTF-8"));
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        thread.doStart(url, nameSpace, methodName, params);
    }

    /**
     * 设置房间锁类型
     */
    public void ResponseHouseLocktype(String houseid, int locktype) {
        HttpThread thread = new HttpThread(handlerhouse);
        String url = "http://c.rentservice.example:9999/ServiceRentToken.asmx";
        String nameSpace = "http://rentservice.example/";
        String methodName = "SetHouseLockType";
        HashMap<String, Object> params = new HashMap<String, Object>();
        try {
            params.put("houseid", new String(houseid.trim().getBytes(), "UTF-8"));
            // The integer is sent as its decimal text, for example 1 becomes "1"; HttpThread
            // parses it back when updating the card.
            params.put("locktype", new String(String.valueOf(locktype).trim().getBytes(), "UTF8"));
            params.put("verifydata", new String(mActivity.mainApp.dataLogin.token.toString().getBytes(), "UTF-8"));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        thread.doStart(url, nameSpace, methodName, params);
    }

    /**
     * 删除房间
     */
    public void ResponseHouseDelete(String houseid) {
        HttpThread thread = new HttpThread(handlerhouse);
        String url = "http://c.rentservice.example:9999/ServiceRentToken.asmx";
        String nameSpace = "http://rentservice.example/";
        String methodName = "DeleteHouse";
        HashMap<String, Object> params = new HashMap<String, Object>();
        try {
            params.put("houseid", new String(houseid.trim().getBytes(), "UTF-8"));
            params.put("verifydata", new String(mActivity.mainApp.dataLogin.token.toString().getBytes(), "UTF-8"));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        thread.doStart(url, nameSpace, methodName, params);
    }
    /**
     * 异步网络连接类 调用WebService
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

        public void doStart(String url, String nameSpace, String methodName,
                            HashMap<String, Object> params) {
            this.url = url;
            this.nameSpace = nameSpace;
            this.methodName = methodName;
            this.params = params;

            // A Thread can only be started once, so every request needs a new HttpThread; calling
            // doStart twice throws IllegalThreadStateException.
            this.start();
        }

        @Override
        public void run() {
            super.run();

            // 取房间列表
            try {
                if (methodName.equals("GetHouseListForApart")) {
                    SoapObject result = CallWebService.CallWebService(url,
                            nameSpace, methodName, params);

                    /* 分析返回结果 */
                    DataResult dataResult = new DataResult(result);
                    // resultCode -2 means the token expired; AuthFail runs on the UI thread and
                    // the thread returns, while finally still closes the dialog and the refresh
                    // header.
                    if (dataResult.resultCode == -2) {
                        // Token过期,重新登录
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mActivity.mainApp.AuthFail();
                                return;
                            }
                        });
                        return;
                    }
                    // Any other code except 1 shows the service message and posts nothing, so the
                    // grid keeps its previous cards.
                    if (dataResult.resultCode != 1) {
                        mActivity.showMessage(String.format("取房间列表失败:%s",dataResult.message),Toast.LENGTH_LONG);
                        return;
                    }
                    // Date fields in the JSON are parsed with the pattern yyyy-MM-dd'T'HH:mm:ss
                    // while filling DataHouse objects.
                    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();
                    // The list is stored from the worker thread; message 1 then uses it on the UI
                    // thread.
                    GlobalData.houselist = gson.fromJson(dataResult.data, new TypeToken<ArrayList<DataHouse>>(){}.getType());

                        /* 通知前台操作结果 */
                    Message message = handle.obtainMessage();
                    message.what = 1;
                    handle.sendMessage(message);
                }
                // 设置退房
                if (methodName.equals("SetRentExit")) {
                    mActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            progressDialog =
                                    ProgressDialog.show(mActivity, "请稍等",
                                            "网络操作中......", true);
                        }
                    });
                    // This call returns a plain value whose trimmed text must be an integer; any
                    // other text throws NumberFormatException, handled by the catch below.
                    Object resultexit = CallWebService.CallWebServiceObject(url,
                            nameSpace, methodName, params);
                    int valueexit = Integer
                            .parseInt(resultexit.toString().trim());
                        /* 通知前台操作结果 */
                    Message message = handle.obtainMessage();
                    Bundle bundle = new Bundle();
                    message.what = 2;
                    bundle.putInt("data", valueexit);
                    message.setData(bundle);
                    handle.sendMessage(message);
                }
                // 删除房间
                if (methodName.equals("DeleteHouse")) {
                    mActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            progressDialog =
                                    ProgressDialog.show(mActivity, "请稍等",
                                            "网络操作中......", true);
                        }
                    });
                    SoapObject result = CallWebService.CallWebService(url,
                            nameSpace, methodName, params);

                    /* 分析返回结果 */
                    DataResult dataResult = new DataResult(result);
                    if (dataResult.resultCode == -2) {
                        // Token过期,重新登录
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mActivity.mainApp.AuthFail();
                                return;
                            }
                        });
                        return;
                    }
                    if (dataResult.resultCode != 1) {
                        mActivity.showMessage(String.format("删除房间失败:%s",dataResult.message),Toast.LENGTH_LONG);
                        return;
                    }
                        /* 通知前台操作结果 */
                    Message message = handle.obtainMessage();
                    message.what = 3;

                    handle.sendMessage(message);
                }
                // 设置锁类型
                if (methodName.equals("SetHouseLockType")) {
                    mActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            progressDialog =
                                    ProgressDialog.show(mActivity, "请稍等",
                                            "网络操作中......", true);
                        }
                    });
                    SoapObject result = CallWebService.CallWebService(url,
                            nameSpace, methodName, params);

                    /* 分析返回结果 */
                    DataResult dataResult = new DataResult(result);
                    if (dataResult.resultCode == -2) {
                        // Token过期,重新登录
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mActivity.mainApp.AuthFail();
                                return;
                            }
                        });
                        return;
                    }
                    // On success the matching card's room gets the new lock type directly, taken
                    // back from the request params. Example: a request with locktype 1 stored "1",
                    // which parses to 1 and changes which popup items show next time.
                    if (dataResult.resultCode == 1) {
                        mActivity.showMessage("锁类型设置成功",Toast.LENGTH_SHORT);
                        for (int i=0;i<cards.size();i++){
                            CardExample carditem = (CardExample) cards.get(i);
                            if (carditem.house.getHouseid().trim().equals(params.get("houseid").toString().trim())){
                                carditem.house.setLocktype(Integer.parseInt(params.get("locktype").toString().trim()));
                                break;
                            }
                        }
                        // The change was made off the UI thread, so the redraw is posted to the UI
                        // thread.
                        mActivity.runOnUiThread(new Runnable() {
                            public void run() {
                                mCardArrayAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                    else
                        mActivity.showMessage(String.format("锁类型设置失败:%s",dataResult.message),Toast.LENGTH_LONG);
                }
            } catch (Exception ex) {
                // Network, parsing and number-format failures all end here with a failure message.
                GlobalData.ShowFailMsg(mActivity, String.format("获取网络数据出错:%s", ex.getMessage()));
            }finally {
                // Runs on every exit, including the early returns, so the progress dialog is
                // closed and the pull-to-refresh header is released after each request.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        mPtrFrame.refreshComplete();
                    }
                });
            }
        }
    }


    /**
     * Card for one DataHouse: its header carries the action popup menu, its body shows occupancy,
     * and a click opens the room or starts lock setup.
     */
    public class CardExample extends Card {
        public DataHouse house;
        public UserCardHeader header;

        public CardExample(Context context, DataHouse house) {
            super(context, R.layout.carddemo_example_inner_content);
            this.house = house;
            init();
        }

        private void init() {
            // The popup's actions are chosen by the clicked item's trimmed title, mapped to a
            // code; an unknown title keeps -1 and does nothing.
            header = new UserCardHeader(getContext(), house);
            header.setPopupMenu(R.menu.popupmain,
                    new CardHeader.OnClickCardHeaderPopupMenuListener() {
                        @Override
                        public void onMenuItemClick(BaseCard card, final MenuItem item) {
                            int rt=-1;
                            switch (item.getTitle().toString().trim()) {
                                case "设为普通公寓锁":
                                    rt = 1;
                                    break;
                                case "设为联网公寓锁":
                                    rt = 2;
                                    break;
                                case "修改房间资料":
                                    rt = 3;
                                    break;
                                case "初使化锁":
                                    rt = 4;
                                    break;
                                case "删除房间":
                                    rt = 0;
                                    break;
                            }
                            switch (rt) {
                                case 0:
                                    // Only a room whose state is not "出租" can be deleted, and only
                                    // after confirmation; confirming records it in houseexit
                                    // before sending the request.
                                    if (!house.getHousestate().trim().equals("出租")) {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                                        builder.setMessage("删除后无法恢复,是否删除房间:" + house.getHouseno().trim());
                                        builder.setTitle("警告");
                                        builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog,
                                                                int which) {
                                                houseexit = house;
                                                ResponseHouseDelete(house.getHouseid().trim());
                                            }
                                        });
                                        builder.setNegativeButton("取消",
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog,
                                                                        int which) {
                                                        dialog.dismiss();
                                                    }
                                                });

                                        builder.create().show();
                                    }else{
                                        mActivity.showMessage("不可以删除该房!", Toast.LENGTH_LONG);
                                    }

                                    break;
                                case 1:
                                    // Code 1 sends lock type 0 and code 2 sends lock type 1.
                                    ResponseHouseLocktype(house.getHouseid().trim(),0);
                                    break;
                                case 2:
                                    ResponseHouseLocktype(house.getHouseid().trim(),1);
                                    break;
                                case 3:
                                    // Opens the editor with this room passed as a serializable
                                    // argument; newInstance(false) is used here, while the add
                                    // button uses the no-argument factory.
                                    Bundle bundle =new Bundle();
                                    bundle.putSerializable("house", house);
                                    RentAddHouseFragment rentAddHouseFragment= RentAddHouseFragment.newInstance(false);
                                    rentAddHouseFragment.setArguments(bundle);
                                    FragmentTransaction fragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();
                                    fragmentTransaction.replace(R.id.fragment_container, rentAddHouseFragment);
                                    fragmentTransaction.addToBackStack(null);
                                    fragmentTransaction.commit();
                                    break;
                                case 4:
                                    // Lock setup is handed to MainActivity with this room.
                                    mActivity.BleRentLockInit(house);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }, new CardHeader.OnPrepareCardHeaderPopupMenuListener() {
                        @Override
                        public boolean onPreparePopupMenu(BaseCard card, PopupMenu popupMenu) {
                            // The popup is changed by item index. Engineer mode shows index 3 and,
                            // for lock type 1, shows index 2 but hides 1; for type 0 the reverse.
                            // Other lock types leave 1 and 2 as inflated. Without engineer mode
                            // indexes 1–3 are hidden.
                            if (GlobalData.engineerMode) {
                                popupMenu.getMenu().getItem(3).setVisible(true);
                                if (house.getLocktype() == 1) {
                                    popupMenu.getMenu().getItem(1).setVisible(false);
                                    popupMenu.getMenu().getItem(2).setVisible(true);
                                }
                                if (house.getLocktype() == 0) {
                                    popupMenu.getMenu().getItem(1).setVisible(true);
                                    popupMenu.getMenu().getItem(2).setVisible(false);
                                }
                            } else {
                                popupMenu.getMenu().getItem(1).setVisible(false);
                                popupMenu.getMenu().getItem(2).setVisible(false);
                                popupMenu.getMenu().getItem(3).setVisible(false);
                            }
                            return true;
                        }
                    });
            addCardHeader(header);

            setOnClickListener(new OnCardClickListener() {
                @Override
                public void onClick(Card card, View view) {
                    // Rooms in any state other than "新增" open ShowRoomActivity without animation,
                    // with the room in the extras and the card list shared through
                    // mainApp.tempcards; "新增" rooms go straight to lock setup.
                    if (!house.getHousestate().trim().equals("新增")) {
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("house", house);
                        mActivity.mainApp.tempcards = cards;
                        Intent intent = new Intent(mActivity, ShowRoomActivity.class);
                        intent.putExtras(bundle);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivityForResult(intent, 0);
                    }else{
                        mActivity.BleRentLockInit(house);
                    }
                }
            });
        }

        @Override
        public void setupInnerViewElements(ViewGroup parent, View view) {

            // Called when the card body is drawn. The tenant icon is hidden when the rent count is
            // 0. The title shows "未配锁" for "新增", "空置" for "空闲" and the count plus "人" for "出租",
            // for example 3 gives "3人"; any other state leaves the layout's text.
            if (view != null)
            {
                TextView title = (TextView) view.findViewById(R.id.card_main_inner_simple_title);
                ImageView showuser = (ImageView) view.findViewById(R.id.imguser);
                if (house.getRentcount() == 0) {
                    showuser.setVisibility(View.GONE);
                } else {
                    showuser.setVisibility(View.VISIBLE);
                }
                if (title != null) {
                    switch (house.getHousestate().trim())
                    {
                        case "新增":
                            title.setText("未配锁");
                            break;
                        case "空闲":
                            title.setText("空置");
                            break;
                        case "出租":
                            title.setText(String.valueOf(house.getRentcount()) + "人");
                            break;
                        default:
                            break;
                    }
                }

            }
        }

    }


    /**
     * Square thumbnail 15 dp on a side: with density 2.0 that is 30 pixels; without display
     * metrics it falls back to 30 pixels.
     */
    class SuggestedCardThumb extends CardThumbnail {
        public SuggestedCardThumb(Context context) {
            super(context);
        }

        @Override
        public void setupInnerViewElements(ViewGroup parent, View viewImage) {
            if (viewImage != null && parent != null && parent.getResources() != null) {
                DisplayMetrics metrics = parent.getResources().getDisplayMetrics();
                if (metrics != null)
                    viewImage.getLayoutParams().width = viewImage.getLayoutParams().height = (int) (15 * metrics.density);
                else
                    viewImage.getLayoutParams().width = viewImage.getLayoutParams().height = 30;
            }
        }
    }
}
