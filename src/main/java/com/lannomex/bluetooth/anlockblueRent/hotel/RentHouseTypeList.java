/*
 * Shows the current apartment's house types as a grid of cards and lets the user add or delete
 * them through SOAP calls. Each of ResponseHouseType, ResponseHouseTypeAdd and
 * ResponseHouseTypeDelete fills a parameter map and starts a new HttpThread. That thread's run
 * method branches on the method name, wraps the reply in a DataResult and posts UI changes back
 * with runOnUiThread. The fetched list lives in mActivity.mainApp.housttypelist and is mirrored as
 * CardHouseType entries in cards, so the two must change together. Pull-to-refresh, plus an
 * automatic refresh just after the view is built, loads the list, and a successful add triggers
 * another refresh.
 */
package com.lannomex.bluetooth.anlockblueRent.hotel;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lannomex.bluetooth.anlockblueRent.BackHandledFragment;
import com.lannomex.bluetooth.anlockblueRent.MainActivity;
import com.lannomex.bluetooth.anlockblueRent.R;
import com.lannomex.bluetooth.anlockblueRent.newversion.datatype.DataResult;
import com.beardedhen.androidbootstrap.BootstrapButton;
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
import it.gmariotti.cardslib.library.internal.base.BaseCard;
import it.gmariotti.cardslib.library.view.CardListView;

import java.util.ArrayList;
import java.util.HashMap;

import org.ksoap2.serialization.SoapObject;

public class RentHouseTypeList extends BackHandledFragment {
    /**
     * Becomes true after the first back press has popped the back stack; later presses return
     * false so this fragment no longer consumes them.
     */
    private boolean hadIntercept;

    /**
     * Set in onAttach; every request builder, the worker thread and the card callbacks reach the
     * app state through it, so they assume the fragment is attached.
     */
    private MainActivity mActivity;
    CardListView listView = null;
    /**
     * Backs mCardArrayAdapter: rebuilt on each successful fetch and trimmed in place on delete,
     * always in step with housttypelist.
     */
    ArrayList<Card> cards = new ArrayList<Card>();
    /**
     * Replaced on every successful fetch; the delete path calls notifyDataSetChanged on it, so a
     * delete needs a fetch to have completed first.
     */
    CardGridArrayAdapter mCardArrayAdapter;
    private PtrClassicFrameLayout mPtrFrame;

    private BootstrapButton btnAddType = null;
    private Button btnShowRentId = null;

    public static RentHouseTypeList newInstance() {
        RentHouseTypeList f = new RentHouseTypeList();
        return f;
    }

    /**
     * Finds the grid and wires the add button to a dialog that asks for a building name and sends
     * it to the server.
     */
    public void initview(View view) {
        listView = (CardListView) view.findViewById(R.id.houseTypeGrid);
        btnAddType = (BootstrapButton) view.findViewById(R.id.btnHouseTypeAdd);
        btnAddType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                final EditText et = new EditText(view.getContext());
                et.setFocusable(true);
                new AlertDialog.Builder(view.getContext()).setTitle("请输入楼栋名：").setIcon(R.drawable.passinput).setView(et).setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        String AddTypeName = et.getText().toString();
                        // Trimmed length decides: "  abc  " passes with length 3, while an empty
                        // or 11-character name is refused here and no request is sent.
                        if (AddTypeName.trim().length() == 0 || AddTypeName.trim().length() > 10) {
                            mActivity.showMessage("名称为空或超过10个字,被系统拒绝!", 1);
                            return;
                        }
                        // The untrimmed text is passed on; ResponseHouseTypeAdd trims it before
                        // sending.
                        ResponseHouseTypeAdd(mActivity.mainApp.apart.getApartid(), AddTypeName);
                    }
                }).setNegativeButton("取消", null).show();
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The cast requires the host activity to be a MainActivity, otherwise a ClassCastException
        // is thrown here.
        mActivity=(MainActivity)context;
        mActivity.setTitle("楼栋管理");
    }

    /**
     * Configures pull-to-refresh so that every refresh reloads the house type list for the current
     * apartment.
     */
    private void InitGridHead(View v) {
        // 初始化
        mPtrFrame = (PtrClassicFrameLayout) v.findViewById(R.id.buildlist_header_list_view_frame);
        mPtrFrame.setLastUpdateTimeRelateObject(this);
        mPtrFrame.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // Starts the list request; HttpThread's finally block calls refreshComplete, which
                // is what ends this refresh.
                ResponseHouseType(mActivity.mainApp.apart.getApartid().trim());
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // "默认实现"
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }
        });
        // Resistance 1.7 makes the header move slower than the finger.
        mPtrFrame.setResistance(1.7f);
        // The pull has to reach 1.2 times the header height before a release starts a refresh.
        mPtrFrame.setRatioOfHeaderHeightToRefresh(1.2f);
        mPtrFrame.setDurationToClose(200);
        mPtrFrame.setDurationToCloseHeader(1000);
        // With this false, the refresh fires on release instead of as soon as the distance is
        // reached, and the header stays visible while loading.
        mPtrFrame.setPullToRefresh(false);
        mPtrFrame.setKeepHeaderWhenRefresh(true);
        // 100毫秒后自动刷新，加载楼栋列表
        mPtrFrame.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs on the UI thread once the queued delay passes, so the first load happens
                // without any user action.
                mPtrFrame.autoRefresh();
            }
        }, 100);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // initview runs before InitGridHead so listView is assigned before the delayed refresh can
        // deliver results.
        View view = inflater.inflate(R.layout.fragment_housetype, container, false);
        initview(view);
        InitGridHead(view);
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    protected boolean onBackPressed() {
        // Only the first back press is handled here, by popping the back stack.
        if (hadIntercept)
            return false;
        else {
            getActivity().getSupportFragmentManager().popBackStack();
            hadIntercept = true;
            return true;
        }
    }

    /**
     * Sends AddHouseType with the trimmed apartment id, the trimmed name and the login token as
     * verifydata. The null handler means results reach the UI only through mActivity.
     */
    public void ResponseHouseTypeAdd(String apartid, String typename) {

        HttpThread threadRequest = new HttpThread(null);
        String nameSpace = "http://an-lock.com/";
        String methodName = "AddHouseType";
        HashMap<String, Object> properties = new HashMap<String, Object>();
        try {
            // new String(s.getBytes(), "UTF-8") decodes bytes made with the platform default
            // charset; Android's default is UTF-8, so the text comes back unchanged. If any put
            // throws, the trace is printed and the request still goes out with the entries already
            // added.
            properties.put("apartid", new String(apartid.trim().getBytes(), "UTF-8"));
            properties.put("typename", new String(typename.trim().getBytes(), "UTF-8"));
            properties.put("verifydata", new String(mActivity.mainApp.dataLogin.token.toString().getBytes(), "UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        String url = "http://rent-service.example:9999/ServiceRentToken.asmx";
        // doStart starts the thread and returns at once; everything after the reply happens in
        // HttpThread.run.
        threadRequest.doStart(url, nameSpace, methodName, properties);

    }

    /**
     * Requests GetHouseTypeList for an apartment; called from the pull-to-refresh handler, whose
     * refresh HttpThread later ends.
     */
    public void ResponseHouseType(String apartid) {

        HttpThread threadRequest = new HttpThread(null);
        String nameSpace = "http://an-lock.com/";
        String methodName = "GetHouseTypeList";
        HashMap<String, Object> properties = new HashMap<String, Object>();
        try {
            properties.put("apartid", new String(apartid.trim().getBytes(), "UTF-8"));
            properties.put("verifydata", new String(mActivity.mainApp.dataLogin.token.toString().getBytes(), "UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        String url = "http://rent-service.example:9999/ServiceRentToken.asmx";
        threadRequest.doStart(url, nameSpace, methodName, properties);

    }

    /**
     * Sends DeleteHouseType; the success handler reads the "typeid" entry back from this map to
     * find the card to drop, so the key must stay the same.
     */
    public void ResponseHouseTypeDelete(String typeid) {
        HttpThread threadRequest = new HttpThread(null);
        String nameSpace = "http://an-lock.com/";
        String methodName = "DeleteHouseType";
        HashMap<String, Object> properties = new HashMap<String, Object>();
        try {
            properties.put("typeid", new String(typeid.trim().getBytes(), "UTF-8"));
            properties.put("verifydata", new String(mActivity.mainApp.dataLogin.token.toString().getBytes(), "UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        String url = "http://rent-service.example:9999/ServiceRentToken.asmx";
        threadRequest.doStart(url, nameSpace, methodName, properties);
    }

    /**
     * One-shot worker: doStart stores the request and calls start, and since a Thread can be
     * started only once, each request creates a new instance.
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
            this.start();
        }

        @Override
        public void run() {
            super.run();
            try {
                // Dispatch is by exact method name; in each branch result code -2 reports an auth
                // failure on the UI thread, 1 is success, and anything else shows the server
                // message.
                if (methodName.equals("GetHouseTypeList")) {
                    SoapObject object = CallWebService.CallWebService("http://rent-service.example:9999/ServiceRentToken.asmx", nameSpace, methodName, params);
                    DataResult dataresult = new DataResult(object);

                    if (dataresult.resultCode == -2) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mActivity.mainApp.AuthFail();
                            }
                        });
                    } else if (dataresult.resultCode == 1) {

                        // Parses date fields written as date, a literal T and time to the second,
                        // with no zone part.
                        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();

                        // The shared list is replaced from the background thread; the runnable
                        // below reads it later on the UI thread.
                        mActivity.mainApp.housttypelist = gson.fromJson(dataresult.data, new TypeToken<ArrayList<DataHouseType>>() {
                        }.getType());
                        if (mActivity.mainApp.housttypelist != null) {

                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The cards are rebuilt from scratch, so no stale entries
                                    // survive between fetches.
                                    cards.clear();
                                    for (DataHouseType tempdata : mActivity.mainApp.housttypelist) {
                                        CardHouseType tempcard = new CardHouseType(getActivity(), tempdata);
                                        cards.add(tempcard);
                                    }
                                    // A new adapter is created each time rather than notifying the
                                    // old one, and it is attached only if the grid view exists.
                                    mCardArrayAdapter = new CardGridArrayAdapter(getActivity(), cards);
                                    if (listView != null) {
                                        listView.setAdapter(mCardArrayAdapter);
                                    }
                                    // When the list is empty, an empty-state layout is inserted
                                    // into the grid's grandparent and registered as the grid's
                                    // empty view.
                                    if (mActivity.mainApp.housttypelist.size() == 0) {
                                        RelativeLayout emptyView = (RelativeLayout) LayoutInflater.from(mActivity).inflate(R.layout.gridlistempty, null);
                                        emptyView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                                        emptyView.setGravity(Gravity.CENTER);
                                        ((ViewGroup) (listView.getParent().getParent())).addView(emptyView);
                                        listView.setEmptyView(emptyView);
                                    }

                                }
                            });

                        } else {
                            mActivity.showMessage(String.format("房间添加失败:%s", "housetypelist is null"), 1);
                        }

                    } else {
                        mActivity.showMessage(String.format("获取楼栋失败:%s", dataresult.message), 1);
                    }
                }
                if (methodName.equals("AddHouseType")) {
                    SoapObject object = CallWebService.CallWebService("http://rent-service.example:9999/ServiceRentToken.asmx", nameSpace, methodName, params);
                    DataResult dataresult = new DataResult(object);
                    if (dataresult.resultCode == -2) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mActivity.mainApp.AuthFail();
                            }
                        });
                    } else if (dataresult.resultCode == 1) {
                        // Instead of adding a card locally, success reloads through autoRefresh,
                        // which re-enters onRefreshBegin so the grid matches the server's list.
                        mActivity.showMessage("添加楼栋成功", 0);
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mPtrFrame.autoRefresh();
                            }
                        });

                    } else {
                        mActivity.showMessage(String.format("添加楼栋失败:%s", dataresult.message), 1);
                    }

                }
                if (methodName.equals("DeleteHouseType")) {
                    SoapObject object = CallWebService.CallWebService("http://rent-service.example:9999/ServiceRentToken.asmx", nameSpace, methodName, params);
                    DataResult dataresult = new DataResult(object);

                    if (dataresult.resultCode == -2) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mActivity.mainApp.AuthFail();
                            }
                        });
                    } else if (dataresult.resultCode == 1) {
                        mActivity.showMessage("删除楼栋成功", 0);
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                //取出请求中的楼栋编号，用以找到删除的是哪一项
                                String delId = params.get("typeid").toString().trim();
                                //找到删除项的位置
                                CardHouseType carditem;
                                // Matches trimmed ids and removes the first hit from both cards
                                // and housttypelist, then breaks, so removing during the loop is
                                // harmless. With no match nothing is removed, but the adapter is
                                // still notified.
                                for (int i = 0; i < cards.size(); i++) {
                                    carditem = (CardHouseType) cards.get(i);
                                    if (carditem.htype.getTypeid().trim().equals(delId)) {
                                        cards.remove(carditem);
                                        // The card holds the same object the fetch put into
                                        // housttypelist, so this removal finds the entry that was
                                        // shown.
                                        mActivity.mainApp.housttypelist.remove(carditem.htype);
                                        break;
                                    }
                                }
                                mCardArrayAdapter.notifyDataSetChanged();
                            }
                        });
                    } else {
                        mActivity.showMessage(String.format("删除楼栋失败:%s", dataresult.message), 1);
                    }

                }
            } catch (Exception ex) {
                mActivity.showMessage("获取网络数据失败", 1);
            } finally {
                // Runs for add and delete too, where no refresh may be in progress.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // 刷新结束
                        mPtrFrame.refreshComplete();
                    }
                });
            }
        }

    }

    /**
     * One grid card per house type: a header with a popup menu for deletion, and a body showing
     * the room counters.
     */
    public class CardHouseType extends Card {
        protected DataHouseType htype;

        public CardHouseType(Context context, DataHouseType htype) {
            super(context, R.layout.card_housetype_content);
            this.htype = htype;
            init();
        }

        private void init() {
            //Create a CardHeader
            HouseTypeHeader header = new HouseTypeHeader(getContext(), htype);
            header.setPopupMenu(R.menu.popuptype, new CardHeader.OnClickCardHeaderPopupMenuListener() {
                @Override
                public void onMenuItemClick(BaseCard card, MenuItem item) {
                    // Only the menu item with order 200 acts, by opening the delete confirmation.
                    if (item.getOrder() == 200) {
                        // 楼栋内有房间时不能删除
                        AlertDialog.Builder delBuilder = new AlertDialog.Builder(mActivity);
                        delBuilder.setMessage("是否删除该楼栋:" + htype.getTypename());
                        delBuilder.setTitle("删除数据");
                        delBuilder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The room count comes from the last fetch; any non-zero value
                                // blocks deletion here without sending a request.
                                if (htype.getHousenum() > 0) {
                                    mActivity.showMessage("有房间存在,不允许删除!", 1);
                                } else {
                                    ResponseHouseTypeDelete(htype.getTypeid());
                                }
                            }
                        });
                        delBuilder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        delBuilder.create().show();
                    }
                }
            });
            addCardHeader(header);
            //Set onClick listener
            setOnClickListener(new OnCardClickListener() {
                @Override
                public void onClick(Card card, View view) {
                }
            });
        }

        /**
         * Fills the four counters from htype; when view is null nothing is drawn.
         */
        @Override
        public void setupInnerViewElements(ViewGroup parent, View view) {

            //Retrieve elements
            if (view != null) {

                // Each lookup assumes the id exists in card_housetype_content; a missing one would
                // throw on setText.
                TextView housenum = (TextView) view.findViewById(R.id.txtHouseNum);
                housenum.setText("房间数:" + htype.getHousenum());
                TextView rentNum = (TextView) view.findViewById(R.id.txtRentNum);
                rentNum.setText("出租数:" + htype.getRentnum());
                TextView notrentNum = (TextView) view.findViewById(R.id.txtNotRentNum);
                notrentNum.setText("空置数:" + htype.getNotrentnum());
                TextView notinitnum = (TextView) view.findViewById(R.id.txtNotInitNum);
                notinitnum.setText("未初使化:" + htype.getNoinitnum());
            }
        }
    }

}
