/*
 * Lists, adds, deletes and initialises the door controllers of the current apartment, and shows a
 * shared QR code for opening them. Each action starts a fresh HttpThread that calls the SOAP
 * service off the UI thread, then applies the result on the UI thread to the shared doorlist, the
 * cards and their grid adapter. The fields curdoor and curcard carry the door being acted on from
 * dialogs and card menus to the response code. This means only one add, delete or init should be
 * in flight at a time. Initialisation runs in two steps: a card menu hands the door to the
 * activity, and a MESSAGE_INIT_FINISH message on handlerCloud later sends the init request for
 * that same curdoor.
 */
package com.lannomex.bluetooth.anlockblueRent.hotel;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.lannomex.bluetooth.anlockblueRent.BackHandledFragment;
import com.lannomex.bluetooth.anlockblueRent.GlobalData;
import com.lannomex.bluetooth.anlockblueRent.MainActivity;
import com.lannomex.bluetooth.anlockblueRent.R;
import com.lannomex.bluetooth.anlockblueRent.newversion.OnMultiClickListener;
import com.lannomex.bluetooth.anlockblueRent.newversion.datatype.DataResult;
import com.lannomex.bluetooth.anlockblueRent.utility.ZxingQrcode;
import com.beardedhen.androidbootstrap.BootstrapButton;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.google.zxing.WriterException;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardGridArrayAdapter;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.internal.base.BaseCard;
import it.gmariotti.cardslib.library.view.CardListView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;

import org.ksoap2.serialization.SoapObject;

/*
 * 门控管理界面
 */
public class RentDoorControlFragment extends BackHandledFragment {
    /**
     * Message code that handlerCloud turns into a DoorControlInit request for curdoor.
     */
    public static final int MESSAGE_INIT_FINISH = 10;
    /**
     * Set on the first back press; from then on onBackPressed returns false and leaves the press
     * to the host.
     */
    private boolean hadIntercept;
    /**
     * Host activity; it is null between onDetach and the next onAttach, so code reaching it must
     * run while attached.
     */
    private MainActivity mActivity;
    /**
     * Shared by every HttpThread; each doStart replaces it and each run dismisses it in its
     * finally block.
     */
    ProgressDialog progressDialog = null;

    public static RentDoorControlFragment newInstance() {
        RentDoorControlFragment fragment = new RentDoorControlFragment();
        return fragment;
    }

    public RentDoorControlFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a MainActivity, or this cast throws ClassCastException.
        mActivity = (MainActivity) context;
        // Hands handlerCloud to the activity so that a MESSAGE_INIT_FINISH message can trigger the
        // init request.
        mActivity.setHandler(handlerCloud);
        mActivity.setTitle("门禁管理");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_rent_door_control, container, false);
        InitView(view);

        // The list request starts as soon as the view exists. onAttach has already run by now, so
        // mActivity and its apartment are available.
        ResponseDoorControlList(mActivity.mainApp.apart.getApartid().trim());
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // A running HttpThread keeps its own copy of the activity, so responses that arrive after
        // this still have one to use.
        mActivity = null;
    }

    @Override
    protected boolean onBackPressed() {
        // The second and later back presses are not handled here.
        if (hadIntercept) {
            return false;
        } else {
            // The first press pops this fragment from the back stack and reports the press as
            // handled.
            getActivity()
                    .getSupportFragmentManager()
                    .popBackStack();
            hadIntercept = true;
            return true;
        }
    }


    /**
     * Grid that shows one CardDoorControl per door; the list request assigns its adapter, as does
     * the first successful add when no adapter exists yet.
     */
    CardListView listView = null;
    BootstrapButton btnAddDoor = null;
    BootstrapButton btnShowQrcode = null;
    CardGridArrayAdapter mCardArrayAdapter;
    /**
     * Backing list of the grid adapter; it is changed only inside runOnUiThread blocks, and its
     * order follows doorlist.
     */
    ArrayList<Card> cards = new ArrayList<Card>();
    /**
     * Doors from the last list response. It is assigned on the worker thread, then read and
     * changed in UI runnables; it stays null until a list or add response sets it.
     */
    private ArrayList<DataDoorControl> doorlist = null;

    public void InitView(View view) {
        listView = (CardListView) view.findViewById(R.id.doorControlGrid);


        btnAddDoor = (BootstrapButton) view.findViewById(R.id.btnDoorControlAdd);
        // Opens a form for a new lock. On confirm it sends an add request, and the server's id is
        // written back into curdoor.
        btnAddDoor.setOnClickListener(new OnMultiClickListener() {
            @Override
            public void onMultiClick(View v) {
                LayoutInflater factory = LayoutInflater.from(v.getContext());
                final LinearLayout mLayoutAdd = (LinearLayout) factory.inflate(R.layout.alert_add_doorcontrol, null);

                editnewname = (EditText) mLayoutAdd.findViewById(R.id.editdoorcontrolname);
                editnewcontent = (EditText) mLayoutAdd.findViewById(R.id.editdoorcontrolcontent);
                spinnerbuild = (Spinner) mLayoutAdd.findViewById(R.id.spinnerbuild);

                // The names are added in the same order as housttypelist, so a spinner position
                // indexes the matching entry in onItemSelected.
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(mActivity, android.R.layout.simple_spinner_item);
                for (DataHouseType floor : mActivity.mainApp.housttypelist) {
                    adapter.add(floor.getTypename().trim());
                }
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinnerbuild.setAdapter(adapter);
                spinnerbuild.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // Stores the build key of the chosen house type. With an empty house type
                        // list no selection occurs, so SelectBuild keeps the value it held before.
                        SelectBuild = mActivity.mainApp.housttypelist.get(position).getBuildkey();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });

                new AlertDialog.Builder(v.getContext())
                        .setTitle("新建门锁：")
                        .setIcon(R.drawable.passinput)
                        .setView(mLayoutAdd)
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String newname = editnewname.getText().toString().trim();
                                String newcontent = editnewcontent.getText().toString().trim();

                                // The new door becomes curdoor because the add response reads
                                // curdoor to set its mid and to append it to the list.
                                curdoor = new DataDoorControl();
                                // A new lock starts with an empty MAC and floor 1; a MAC is only
                                // set later by a successful init.
                                curdoor.setMac("");
                                curdoor.setName(newname);
                                curdoor.setContent(newcontent);
                                curdoor.setApartid(mActivity.mainApp.apart.getApartid().trim());
                                curdoor.setRoombuild(SelectBuild);
                                curdoor.setRoomfloor((byte) 1);
                                ResponseDoorControlAdd(curdoor);
                            }

                        })
                        .setNegativeButton("取消", null)
                        .show();
            }
        });

        btnShowQrcode = (BootstrapButton) view.findViewById(R.id.btnDoorControlQrcode);
        // Builds one QR string and shows it nine times in the qrshow layout.
        btnShowQrcode.setOnClickListener(new OnMultiClickListener() {
            @Override
            public void onMultiClick(View v) {
                Date curdate = new Date();

                Calendar calendar = new GregorianCalendar();
                calendar.setTime(curdate);
                // The validity window runs from one day before now to one day after. For example,
                // a tap at noon on day D gives noon of D-1 to noon of D+1.
                calendar.add(calendar.DATE, -1);//把日期往前减少一天
                Date prevdaydate = calendar.getTime();

                calendar = new GregorianCalendar();
                calendar.setTime(curdate);
                calendar.add(calendar.DATE, 1);//把日期往后增加一天
                Date nextdate = calendar.getTime();

                // 生成二维码图片
                String qrstr = GlobalData.GetQRCodeString(mActivity.mainApp.apart.getApartkey().trim(), "Admin", prevdaydate, nextdate, (byte) 1, (byte) -1);
                Bitmap qrbmp = null;
                // An encoding failure is swallowed and leaves qrbmp null, so the early return
                // below shows no dialog.
                try {
                    qrbmp = ZxingQrcode.Create2DCode(qrstr);
                } catch (WriterException e) {
                }
                if (qrbmp == null) return;

                ImageView imgshow = new ImageView(mActivity);
                imgshow.setImageBitmap(qrbmp);
                ImageView imgshow2 = new ImageView(mActivity);
                imgshow2.setImageBitmap(qrbmp);
                ImageView imgshow3 = new ImageView(mActivity);
                imgshow3.setImageBitmap(qrbmp);
                ImageView imgshow4 = new ImageView(mActivity);
                imgshow4.setImageBitmap(qrbmp);
                ImageView imgshow5 = new ImageView(mActivity);
                imgshow5.setImageBitmap(qrbmp);
                ImageView imgshow6 = new ImageView(mActivity);
                imgshow6.setImageBitmap(qrbmp);
                ImageView imgshow7 = new ImageView(mActivity);
                imgshow7.setImageBitmap(qrbmp);
                ImageView imgshow8 = new ImageView(mActivity);
                imgshow8.setImageBitmap(qrbmp);
                ImageView imgshow9 = new ImageView(mActivity);
                imgshow9.setImageBitmap(qrbmp);

                LayoutInflater factory = LayoutInflater.from(v.getContext());
                final LinearLayout mLayoutShow = (LinearLayout) factory.inflate(R.layout.qrshow, null);
                // The same bitmap fills all nine image slots of the layout.
                ImageView img001 = (ImageView) mLayoutShow.findViewById(R.id.imgqr1);
                img001.setImageBitmap(qrbmp);
                ImageView img002 = (ImageView) mLayoutShow.findViewById(R.id.imgqr2);
                img002.setImageBitmap(qrbmp);
                ImageView img003 = (ImageView) mLayoutShow.findViewById(R.id.imgqr3);
                img003.setImageBitmap(qrbmp);
                ImageView img004 = (ImageView) mLayoutShow.findViewById(R.id.imgqr4);
                img004.setImageBitmap(qrbmp);
                ImageView img005 = (ImageView) mLayoutShow.findViewById(R.id.imgqr5);
                img005.setImageBitmap(qrbmp);
                ImageView img006 = (ImageView) mLayoutShow.findViewById(R.id.imgqr6);
                img006.setImageBitmap(qrbmp);
                ImageView img007 = (ImageView) mLayoutShow.findViewById(R.id.imgqr7);
                img007.setImageBitmap(qrbmp);
                ImageView img008 = (ImageView) mLayoutShow.findViewById(R.id.imgqr8);
                img008.setImageBitmap(qrbmp);
                ImageView img009 = (ImageView) mLayoutShow.findViewById(R.id.imgqr9);
                img009.setImageBitmap(qrbmp);
                // Both buttons only close the dialog; nothing is sent or stored.
                new AlertDialog.Builder(mActivity)
                        .setTitle("通开二维码(24小时内有效):")
                        .setIcon(R.drawable.passinput)
                        .setView(mLayoutShow)
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }

                        })
                        .setNegativeButton("取消", null)
                        .show();
            }
        });
    }

    /**
     * Views of the add-door form, set each time the form is inflated and read by its confirm
     * handler.
     */
    EditText editnewname = null;
    EditText editnewcontent = null;
    Spinner spinnerbuild = null;
    /**
     * Build key picked in the spinner; it is sent as the roombuild parameter of the add request.
     */
    Byte SelectBuild;
    /**
     * The door the latest add, delete or init refers to. Responses read it when they arrive, so
     * starting another action first changes which door they update.
     */
    DataDoorControl curdoor = null;
    /**
     * Card to drop from cards when the pending delete succeeds.
     */
    Card curcard = null;

    /**
     * Grid card for one door. Its header popup menu starts init or delete, and its body shows the
     * door's description and MAC.
     */
    public class CardDoorControl extends Card {
        /**
         * The door this card shows; the init response finds the card by this door's mid and
         * updates its MAC.
         */
        protected DataDoorControl door;
        /**
         * Kept after the inner views are bound so the init response can rewrite the MAC label
         * directly.
         */
        public TextView txtMac = null;

        public CardDoorControl(Context context, DataDoorControl door) {
            super(context, R.layout.card_doorcontrol_content);
            this.door = door;
            init();
        }

        private void init() {
            DoorControlCardHeader header = new DoorControlCardHeader(getContext(), door);
            header.setPopupMenu(R.menu.popupdoorcontrol,
                    new CardHeader.OnClickCardHeaderPopupMenuListener() {
                        @Override
                        public void onMenuItemClick(BaseCard card, MenuItem item) {
                            // The menu entries are told apart by their order value (200 and 201)
                            // in popupdoorcontrol, not by their ids.
                            int itemid = item.getOrder();
                            switch (itemid) {
                                case 200:
                                    // Init is handed to the activity with this door as curdoor;
                                    // the later MESSAGE_INIT_FINISH sends the init request for
                                    // this same object.
                                    curdoor = door;
                                    mActivity.BleControlInit(curdoor);
                                    break;
                                case 201: {//删除
                                    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                                    builder.setTitle("确认删除该锁:" + door.getName());
                                    builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            //确认
                                            curdoor = door;
                                            // The card is kept so the delete response can remove
                                            // this exact card from cards.
                                            curcard = (CardDoorControl)card;
                                            ResponseDoorControlDelete(curdoor);
                                        }
                                    });
                                    builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                                    builder.create().show();
                                    break;
                                }
                            }
                        }
                    });
            this.addCardHeader(header);

            setOnClickListener(new OnCardClickListener() {
                @Override
                public void onClick(Card card, View view) {

                }
            });
        }

        @Override
        public void setupInnerViewElements(ViewGroup parent, View view) {
            // A null view means there is nothing to bind.
            if (view == null) return;
            TextView content = (TextView) view.findViewById(R.id.txtDoorcontrolContent);
            content.setText("锁 描 述:  " + door.getContent().trim());

            // The MAC text is read from door, so a MAC set on door before a rebind also shows up
            // here.
            txtMac = (TextView) view.findViewById(R.id.txtDoorcontrolMac);
            txtMac.setText("MAC地址:  " + door.getMac().trim());

        }
    }


    /**
     * One background request. The caller sets it up and starts it through doStart; run then
     * branches on methodName to one of four service calls.
     */
    public class HttpThread extends Thread {
        // the activity the request was started from, kept when the fragment detaches
        private final MainActivity mActivity = RentDoorControlFragment.this.mActivity;
        private Handler handle = null;
        String url = null;
        String nameSpace = null;
        String methodName = null;
        HashMap<String, Object> params = null;

        public HttpThread(Handler hander) {
            this.handle = hander;
        }

        /**
         * Must be called on the UI thread, because it shows the progress dialog before the thread
         * starts. It can be called only once per instance, because Thread.start throws on a second
         * call.
         */
        public void doStart(String url, String nameSpace, String methodName,
                            HashMap<String, Object> params) {
            this.url = url;
            this.nameSpace = nameSpace;
            this.methodName = methodName;
            this.params = params;

            progressDialog = ProgressDialog.show(mActivity, "请稍等", "网络数据加载中......", true);
            // A cancel only hides the dialog; the request keeps running and its result is still
            // applied.
            progressDialog.setCancelable(true);

            start();
        }

        @Override
        public void run() {
            super.run();
            try {
                // Each branch posts to the service with the stored namespace, method and params,
                // then wraps the SOAP reply in a DataResult.
                if (methodName.equals("DoorControlGetListForApart")) {
                    SoapObject soapResult = CallWebService.CallWebService("http://rentsvc.example:9999/ServiceRentToken.asmx", nameSpace, methodName, params);
                    DataResult result = new DataResult(soapResult);
                    // Code -2 means the login check failed. The app's AuthFail runs on the UI
                    // thread, and the return skips the rest; the finally block still closes the
                    // dialog.
                    if (result.resultCode == -2) {//验证失效
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mActivity.mainApp.AuthFail();
                            }
                        });
                        return;
                    }

                    // Any code other than 1 shows the server's message as an error.
                    if (result.resultCode != 1)//代表查询数据失败
                    {
                        mActivity.showMessage(String.format("获取楼栋失败:%s", result.message), 1);
                    } else {
                        // The pattern has no zone and no fractional seconds, so dates in the reply
                        // must match it exactly.
                        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();
                        doorlist = gson.fromJson(result.data, new TypeToken<ArrayList<DataDoorControl>>() {
                        }.getType());
                        if (doorlist == null) return;
                        mActivity.runOnUiThread(new Runnable() { //在runOnUiThread中
                            @Override
                            public void run() {//body主要方法逻辑
                                // The cards and the adapter are rebuilt from the new list, so
                                // cards keep the same order as doorlist.
                                cards.clear();
                                CardDoorControl tempcard = null;
                                for (DataDoorControl tempdata : doorlist) {
                                    tempcard = new CardDoorControl(mActivity, tempdata);
                                    cards.add(tempcard);
                                }

                                mCardArrayAdapter = new CardGridArrayAdapter(mActivity, cards);
                                if (listView != null) {
                                    listView.setAdapter(mCardArrayAdapter);
                                }
                                // With no doors, an empty-state view is inserted into the grid's
                                // parent and registered as the empty view.
                                if (doorlist.size() == 0) {
                                    //方法一：动态设置gridview空view
                                    RelativeLayout empty = (RelativeLayout) LayoutInflater.from(mActivity).inflate(R.layout.gridlistempty, null);//自定义提示empty
                                    //1.必须指定generic layout params
                                    ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                                    empty.setLayoutParams(lp);
                                    empty.setGravity(Gravity.CENTER);
                                    //2.将empty添加进parent
                                    ((ViewGroup) listView.getParent()).addView(empty);
                                    //3.注册空数据时显示的view，此处注册后必须在上方指定layout params，否则不起作用
                                    listView.setEmptyView(empty);
                                }
                            }
                        });
                    }
                }

                if (methodName.equals("DoorControlAddNew")) {
                    SoapObject soapResult = CallWebService.CallWebService("http://rentsvc.example:9999/ServiceRentToken.asmx", nameSpace, methodName, params);
                    DataResult result = new DataResult(soapResult);
                    if (result.resultCode == -2) {//验证失效
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mActivity.mainApp.AuthFail();
                            }
                        });
                        return;
                    }
                    if (result.resultCode != 1) {
                        mActivity.showMessage(String.format("添加门禁/梯控失败:%s", result.message), 1);
                    } else {
                        // On success the reply data is the new lock's id. If it does not parse as
                        // a long, the exception goes to the catch below and only the generic
                        // network error shows.
                        long valueexit = Long.valueOf(result.data.toString().trim());
                        mActivity.showMessage("添加门锁成功", 0);
                        // The id is written into curdoor, the object built by the add form, so the
                        // card created next shows the saved lock.
                        curdoor.setMid(valueexit);
                        mActivity.runOnUiThread(new Runnable() { //在runOnUiThread中
                            @Override
                            public void run() {
                                // the list and its adapter are made here when the list request brought none
                                if (doorlist == null) doorlist = new ArrayList<DataDoorControl>();
                                doorlist.add(curdoor);
                                CardDoorControl tempcard = new CardDoorControl(mActivity, curdoor);
                                cards.add(tempcard);
                                if (mCardArrayAdapter == null) {
                                    mCardArrayAdapter = new CardGridArrayAdapter(mActivity, cards);
                                    listView.setAdapter(mCardArrayAdapter);
                                }
                                mCardArrayAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                }

                if (methodName.equals("DoorControlDelete")) {
                    SoapObject soapResult = CallWebService.CallWebService("http://rentsvc.example:9999/ServiceRentToken.asmx", nameSpace, methodName, params);
                    DataResult result = new DataResult(soapResult);
                    if (result.resultCode == -2) {//验证失效
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mActivity.mainApp.AuthFail();
                            }
                        });
                        return;
                    }
                    if (result.resultCode != 1) {
                        mActivity.showMessage(String.format("删除门禁/梯控失败:%s", result.message), 1);
                    } else {
                        mActivity.showMessage("删除门锁成功", 0);
                        mActivity.runOnUiThread(new Runnable() { //在runOnUiThread中
                            @Override
                            public void run() {
                                //从列表移除
                                doorlist.remove(curdoor);
                                cards.remove(curcard);
                                mCardArrayAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                }

                if (methodName.equals("DoorControlInit")) {
                    SoapObject soapResult = CallWebService.CallWebService("http://rentsvc.example:9999/ServiceRentToken.asmx", nameSpace, methodName, params);
                    DataResult result = new DataResult(soapResult);
                    if (result.resultCode == -2) {//验证失效
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mActivity.mainApp.AuthFail();
                            }
                        });
                        return;
                    }
                    if (result.resultCode != 1) {
                        mActivity.showMessage(String.format("初使化门禁/梯控失败:%s", result.message), 1);
                    } else {
                        GlobalData.ShowSuccessMsg(mActivity, "初使化门锁成功");
                        mActivity.runOnUiThread(new Runnable() { //在runOnUiThread中
                            @Override
                            public void run() {
                                //更新列表中对应门锁的MAC
                                CardDoorControl carditem;
                                for (int i = 0; i < cards.size(); i++) {
                                    carditem = (CardDoorControl) cards.get(i);
                                    // The card is matched by mid; on a match it stores the MAC
                                    // that was sent in the request params.
                                    if (carditem.door.getMid() == curdoor.getMid()) {
                                        carditem.door.setMac(params.get("mac").toString().trim());
                                        // curdoor was taken from this card's door in the card
                                        // menu, so it reads back the MAC just stored.
                                        carditem.txtMac.setText("MAC地址:  " + curdoor.getMac().trim());
                                        break;
                                    }
                                }
                                mCardArrayAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                }
            } catch (Exception e) {
                // Any exception, including failed parsing, shows one generic error.
                mActivity.showMessage("获取网络数据失败", 1);
            } finally {
                // Always runs, so the dialog closes on the early returns as well.
                progressDialog.dismiss();
            }
        }
    }


    public void ResponseDoorControlList(String apartid) {
        // The handler passed here is stored in the thread; run does not read it.
        HttpThread t = new HttpThread(handlerCloud);
        HashMap<String, Object> params = new HashMap<>();
        try {
            // The string is turned into bytes in the default charset and decoded as UTF-8. On
            // Android the default is UTF-8, so the value is unchanged.
            params.put("apartid", new String(apartid.trim().getBytes(), "UTF-8"));
            // The login token goes with every request as verifydata; the server answers -2 when it
            // fails.
            params.put("verifydata", new String(mActivity.mainApp.dataLogin.token.toString().getBytes(), "UTF-8"));

            String NameSpace = "http://rentsvc.example/";
            String MethodName = "DoorControlGetListForApart";
            t.doStart("http://rentsvc.example:9999/ServiceRentToken.asmx", NameSpace, MethodName, params);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    //初使化梯控
    public void ResponseDoorControlInit(DataDoorControl door) {
        HttpThread t = new HttpThread(handlerCloud);
        HashMap<String, Object> params = new HashMap<>();
        try {
            // mid is sent as its decimal text, for example 42 becomes "42".
            params.put("mid", new String(String.valueOf(door.getMid()).trim().getBytes(), "UTF-8"));
            // The init response later copies this exact value into the matching card.
            params.put("mac", new String(door.getMac().getBytes(), "UTF-8"));
            params.put("verifydata", new String(mActivity.mainApp.dataLogin.token.toString().getBytes(), "UTF-8"));

            String NameSpace = "http://rentsvc.example/";
            String MethodName = "DoorControlInit";
            t.doStart("http://rentsvc.example:9999/ServiceRentToken.asmx", NameSpace, MethodName, params);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    //添加门锁
    public void ResponseDoorControlAdd(DataDoorControl door) {
        HttpThread t = new HttpThread(handlerCloud);
        HashMap<String, Object> params = new HashMap<>();
        try {
            // Unlike the other builders, the request is started outside the try. If a parameter
            // throws, the call still goes out with the parameters put so far.
            params.put("apartid", new String(door.getApartid().trim().getBytes(), "UTF-8"));
            params.put("name", new String(door.getName().trim().getBytes(), "UTF-8"));
            params.put("content", new String(door.getContent().trim().getBytes(), "UTF-8"));
            // A Byte build key is sent as its decimal text, for example 3 becomes "3"; the floor
            // is always "1" for doors from the add form.
            params.put("roombuild", new String(String.valueOf(door.getRoombuild()).trim().getBytes(), "UTF-8"));
            params.put("roomfloor", new String(String.valueOf(door.getRoomfloor()).trim().getBytes(), "UTF-8"));
            params.put("verifydata", new String(mActivity.mainApp.dataLogin.token.toString().getBytes(), "UTF-8"));
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        String NameSpace = "http://rentsvc.example/";
        String MethodName = "DoorControlAddNew";
        t.doStart("http://rentsvc.example:9999/ServiceRentToken.asmx", NameSpace, MethodName, params);
    }

    //删除门锁
    public void ResponseDoorControlDelete(DataDoorControl door) {
        HttpThread t = new HttpThread(handlerCloud);
        HashMap<String, Object> params = new HashMap<>();
        try {
            // The delete needs only the lock's id and the token.
            params.put("mid", new String(String.valueOf(door.getMid()).trim().getBytes(), "UTF-8"));
            params.put("verifydata", new String(mActivity.mainApp.dataLogin.token.toString().getBytes(), "UTF-8"));

            String NameSpace = "http://rentsvc.example/";
            String MethodName = "DoorControlDelete";
            t.doStart("http://rentsvc.example:9999/ServiceRentToken.asmx", NameSpace, MethodName, params);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Created on the thread that builds the fragment, so messages are handled on that thread's
     * looper. The only handled code sends the init request for whatever curdoor holds when the
     * message arrives.
     */
    Handler handlerCloud = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_INIT_FINISH:
                    ResponseDoorControlInit(curdoor);
                    break;
            }
        }
    };

}
