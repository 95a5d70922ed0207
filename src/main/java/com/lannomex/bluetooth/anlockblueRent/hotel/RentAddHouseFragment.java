/*
 * Shows a form for creating one room in the current apartment, or editing an existing one, and
 * sends it to a SOAP web service. The isadd flag is fixed by the factory methods before the
 * fragment is attached. It decides whether onCreateView reads a serialized "house" from the
 * arguments and prefills the form, and which service method the save button calls. InitView must
 * run after onAttach, because it reads the apartment name, the house-type list and later the login
 * token through the stored MainActivity. Saving builds a parameter map on the UI thread and hands
 * it to an inner worker thread, which calls the service, reports the outcome and pops the back
 * stack on success.
 */
package com.lannomex.bluetooth.anlockblueRent.hotel;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import com.lannomex.bluetooth.anlockblueRent.BackHandledFragment;
import com.lannomex.bluetooth.anlockblueRent.GlobalData;
import com.lannomex.bluetooth.anlockblueRent.MainActivity;
import com.lannomex.bluetooth.anlockblueRent.R;
import com.lannomex.bluetooth.anlockblueRent.newversion.OnMultiClickListener;
import com.lannomex.bluetooth.anlockblueRent.newversion.datatype.DataResult;
import com.beardedhen.androidbootstrap.BootstrapButton;

import java.util.HashMap;

import org.ksoap2.serialization.SoapObject;

/**
 * 添加或修改单个房间
 */
public class RentAddHouseFragment extends BackHandledFragment {
    /**
     * True selects add mode; false selects edit mode, which needs a "house" argument so that the
     * form can be prefilled.
     */
    private boolean isadd;
    /**
     * The room being edited, read from the fragment arguments in edit mode; it stays null in add
     * mode.
     */
    private DataHouse house;
    /**
     * Set in onAttach; all view setup and both service requests reach mainApp data through it.
     */
    private MainActivity mActivity;//主界面

    private TextView txtApartName;
    private EditText editHouseNo;
    private Spinner spiHouseType;
    private EditText editHouseinfo;
    private EditText editHouseRemark;
    private BootstrapButton btnHouseSave;
    private BootstrapButton btnHouseCancel;
    private NumberPicker npfloor;
    /**
     * Records that the first back press already popped this fragment, so a later press falls
     * through to the host's default handling.
     */
    private boolean hadIntercept;
    /**
     * Defaults to add mode.
     */
    public static RentAddHouseFragment newInstance(){
        RentAddHouseFragment f=new RentAddHouseFragment();
        f.isadd=true;
        return f;
    }
    /**
     * For edit mode (isadd false), the caller must also set arguments holding a Serializable
     * DataHouse under the key "house" before the view is created.
     */
    public static RentAddHouseFragment newInstance(boolean isadd){
        RentAddHouseFragment f=new RentAddHouseFragment();
        f.isadd=isadd;

        return f;
    }

    public RentAddHouseFragment(){
        txtApartName=null;
        editHouseNo=null;
        spiHouseType=null;
        editHouseinfo=null;
        editHouseRemark=null;
        btnHouseSave=null;
        btnHouseCancel=null;
        isadd=true;
        house=null;
    }
    /**
     * Binds the widgets, fills the house-type spinner from mainApp.housttypelist in list order,
     * wires both buttons, and in edit mode prefills everything from house.
     */
    public void InitView(View view){
        npfloor=(NumberPicker)view.findViewById(R.id.numberPickerFloor);
        npfloor.setMaxValue(99);
        npfloor.setMinValue(1);
        txtApartName=(TextView)view.findViewById(R.id.txtRentName);
        txtApartName.setText(mActivity.mainApp.apart.getApartname());
        editHouseNo=(EditText)view.findViewById(R.id.editHouseNo);
        editHouseinfo=(EditText)view.findViewById(R.id.editHomeInfo);

        spiHouseType=(Spinner)view.findViewById(R.id.spinnerHouseType);
        // Adapter entries are trimmed type names, which is why the edit-mode match below compares
        // against a trimmed house type.
        ArrayAdapter<String> adapter=new ArrayAdapter<>(view.getContext(), android.R.layout.simple_spinner_item);
        for(DataHouseType type:mActivity.mainApp.housttypelist)
        {
            adapter.add(type.getTypename().trim());
        }
        spiHouseType.setAdapter(adapter);

        editHouseRemark=(EditText)view.findViewById(R.id.editHouseRemark);
        btnHouseSave=(BootstrapButton)view.findViewById(R.id.btnHouseAddSave);
        btnHouseCancel=(BootstrapButton)view.findViewById(R.id.btnHouseAddCancel);
        btnHouseSave.setOnClickListener(new OnMultiClickListener() {
            @Override
            public void onMultiClick(View v) {
                // isadd is read at click time, so the same button sends either an add or an update
                // request.
                if(isadd){
                    ResponseAdd();
                } else{
                    ResponseUpdate();
                }
            }
        });
        btnHouseCancel.setOnClickListener(new OnMultiClickListener() {
            @Override
            public void onMultiClick(View v) {
                mActivity.getSupportFragmentManager().popBackStack();
            }
        });
        if(!isadd){
            editHouseNo.setText(house.getHouseno().trim());
            editHouseinfo.setText(house.getHouseinfo().trim());
            editHouseRemark.setText(house.getHouseremark().trim());
            npfloor.setValue(house.getFloorkey());
            // select starts at 0, so an unmatched type shows the first spinner entry; with
            // duplicate names the last match wins, e.g. entries ["A","B","A"] and type "A" give
            // index 2.
            int select=0;
            for(int i=0;i<adapter.getCount();i++)
            {
                if(adapter.getItem(i).equals(house.getHousetype().trim())) {
                    select=i;
                }
            }
            // House number and type are locked here, yet ResponseUpdate still sends both, read
            // from these disabled widgets, so they carry the prefilled values.
            editHouseNo.setEnabled(false);
            spiHouseType.setEnabled(false);
            spiHouseType.setSelection(select);
            btnHouseSave.setText("保存修改");
            btnHouseCancel.setText("取消修改");
        }
    }
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Attaching to any activity that is not a MainActivity throws ClassCastException at this
        // cast.
        mActivity=(MainActivity)activity;
    }
    @Override
    public void onStart() {
        super.onStart();
        return;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_house_add, container, false);
        // house has to be set before InitView runs on the next step, because edit mode reads it
        // there.
        if(!isadd){
            Bundle bundata=getArguments();
            house=(DataHouse)bundata.getSerializable("house");
        }
        InitView(view);
        return view;
    }
    @Override
    public void onDetach() {
        super.onDetach();
        return;
    }

    @Override
    protected boolean onBackPressed() {
        if (hadIntercept) {
            return false;
        } else {
            getActivity().getSupportFragmentManager().popBackStack();
            hadIntercept = true;
            return true;
        }
    }
    /**
     * One-shot worker: doStart stores the request and calls start, so each instance can run only
     * once, and both ResponseAdd and ResponseUpdate create a fresh one.
     */
    public class HttpThread extends Thread
    {
        private Handler handle=null;
        ProgressDialog progressDialog=null;
        String url=null;
        String nameSpace=null;
        String methodName=null;
        HashMap<String,Object> params=null;
        public HttpThread(Handler hander)
        {
            handle=hander;
        }

        public void doStart(String url,String nameSpace,String methodName,HashMap<String,Object> params)
        {
            this.url=url;
            this.nameSpace=nameSpace;
            this.methodName=methodName;
            this.params=params;
            this.start();
        }
        @Override
        public void run() {
            super.run();
            try {
                // The blocking SOAP call runs on this worker thread; any exception here, including
                // one from building DataResult, goes to the catch, which shows a generic
                // remote-call error.
                SoapObject result= CallWebService.CallWebService(url, nameSpace, methodName, params);
                DataResult dataResult=new DataResult(result);
                // Code -2 is handed to mainApp.AuthFail on the UI thread with no other message.
                // Any code other than 1 shows a failure that includes the server's message, and
                // only code 1 reaches the success path.
                if(dataResult.resultCode==-2){
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mActivity.mainApp.AuthFail();
                        }
                    });
                    return;
                }
                if(dataResult.resultCode!=1){
                    if(isadd) {
                        mActivity.showMessage(String.format("房间添加失败:%s", dataResult.message),1);
                    }
                    else{
                        mActivity.showMessage(String.format("房间修改失败:%s",dataResult.message),1);
                    }
                    return;
                }
                if(isadd) {
                    mActivity.showMessage("房间添加成功",0);
                }
                else{
                    mActivity.showMessage("房间修改成功",0);
                }

               // Fragment transactions must run on the main thread, so the pop is posted through
               // runOnUiThread.
               mActivity. runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mActivity.getSupportFragmentManager().popBackStack();
                    }
                });

            } catch (Exception e) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(progressDialog!=null) {
                            progressDialog.dismiss();
                        }
                        mActivity.showMessage("远程调用出错",1);
                    }
                });
            }
        }
    };
    /**
     * Collects the form into the AddHouseNew request. The floor goes as a decimal string, so a
     * picker value of 12 becomes "12". "rent" comes from GlobalData.houseState, and verifydata
     * carries the login token. If building a value throws, for example a NullPointerException when
     * the spinner has no selection, it is printed and the request is still sent with only the keys
     * already added.
     */
    public void ResponseAdd(){
        HttpThread thread =new HttpThread(null);
        HashMap<String, Object> params=new HashMap<>();
        try {
            params.put("apartid",new String(mActivity.mainApp.apart.getApartid().toString().getBytes(), "UTF-8"));
            params.put("info",new String(editHouseinfo.getText().toString().getBytes(),"UTF-8"));
            params.put("houseno",new String(editHouseNo.getText().toString().getBytes(),"UTF-8"));
            params.put("type",new String(spiHouseType.getSelectedItem().toString().getBytes(),"UTF-8"));
            params.put("floor",new String (String.valueOf(npfloor.getValue()).trim().getBytes(),"UTF-8"));
            params.put("rent",new String(GlobalData.houseState.getBytes(),"UTF-8"));
            params.put("remark",new String(editHouseRemark.getText().toString().getBytes(),"UTF-8"));
            params.put("verifydata",new String(mActivity.mainApp.dataLogin.token.toString().getBytes(),"UTF-8"));
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
        String url="http://c.rentservice.example:9999/ServiceRentToken.asmx";
        String nameSpace="http://rentservice.example/";
        String methodName="AddHouseNew";
        thread.doStart(url, nameSpace, methodName, params);
    };

    /**
     * Sends UpdateHouse, keyed by houseid. Unlike the add request it sends no floor, rent or
     * apartid, so a floor changed on the picker in edit mode is not part of this request.
     */
    public void ResponseUpdate(){
        HttpThread thread =new HttpThread(null);
        HashMap<String, Object> params=new HashMap<>();
        try {
            params.put("houseid",new String(house.getHouseid().toString().getBytes(), "UTF-8"));
            params.put("info",new String(editHouseinfo.getText().toString().getBytes(),"UTF-8"));
            params.put("houseno",new String(editHouseNo.getText().toString().getBytes(),"UTF-8"));
            params.put("type",new String(spiHouseType.getSelectedItem().toString().getBytes(),"UTF-8"));
            params.put("remark",new String(editHouseRemark.getText().toString().getBytes(),"UTF-8"));
            params.put("verifydata",new String(mActivity.mainApp.dataLogin.token.toString().getBytes(),"UTF-8"));
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
        String url="http://c.rentservice.example:9999/ServiceRentToken.asmx";
        String nameSpace="http://rentservice.example/";
        String methodName="UpdateHouse";
        thread.doStart(url, nameSpace, methodName, params);
    };




}
