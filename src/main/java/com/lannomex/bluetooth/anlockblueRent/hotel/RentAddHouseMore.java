/*
 * Creates several rooms in the current apartment in one AddHouseMor SOAP call, sending two floor
 * numbers, two room numbers, a room-number title, a house type and shared info. onAttach stores
 * the MainActivity, and onCreateView inflates the layout and calls InitView, which reads the
 * apartment name and type list through it. The save button runs ResponseAdd, which builds the
 * parameter map on the UI thread and starts an inner HttpThread. That thread calls the service,
 * shows the result and pops the back stack on success.
 */
package com.lannomex.bluetooth.anlockblueRent.hotel;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import com.lannomex.bluetooth.anlockblueRent.BackHandledFragment;
import com.lannomex.bluetooth.anlockblueRent.MainActivity;
import com.lannomex.bluetooth.anlockblueRent.R;
import com.lannomex.bluetooth.anlockblueRent.newversion.OnMultiClickListener;
import com.lannomex.bluetooth.anlockblueRent.newversion.datatype.DataResult;
import com.beardedhen.androidbootstrap.BootstrapButton;

import java.util.HashMap;

import org.ksoap2.serialization.SoapObject;

/**
 * Has no mode flag, so every save is an add request.
 */
public class RentAddHouseMore extends BackHandledFragment {
    private MainActivity mActivity;
    private TextView txtApartname;
    /**
     * All four pickers accept 1 to 99 and start at 1; their values are sent as floor1, floor2,
     * house1 and house2, with no check that the first of each pair is not above the second.
     */
    private NumberPicker npfloor1,npfloor2,nphouse1,nphouse2;
    private Spinner spHouseType;
    private EditText editHouseNoTitle,editHouseinfo;
    private BootstrapButton btnSave,btnCancel;
    /**
     * Same back-press rule as the single-room form: the first press pops the back stack and later
     * ones fall through.
     */
    private boolean hadIntercept;
    public void InitView(View view){
        npfloor1=(NumberPicker)view.findViewById(R.id.numberPickerFloor1);
        npfloor1.setMaxValue(99);
        npfloor1.setMinValue(1);
        npfloor1.setValue(1);
        npfloor2=(NumberPicker)view.findViewById(R.id.numberPickerFloor2);
        npfloor2.setMaxValue(99);
        npfloor2.setMinValue(1);
        npfloor2.setValue(1);
        nphouse1=(NumberPicker)view.findViewById(R.id.numberPickerHouse1);
        nphouse1.setMaxValue(99);
        nphouse1.setMinValue(1);
        nphouse1.setValue(1);
        nphouse2=(NumberPicker)view.findViewById(R.id.numberPickerHouse2);
        nphouse2.setMaxValue(99);
        nphouse2.setMinValue(1);
        nphouse2.setValue(1);
        txtApartname=(TextView)view.findViewById(R.id.txtAddMoreName);
        txtApartname.setText(mActivity.mainApp.apart.getApartname().trim());
        spHouseType=(Spinner)view.findViewById(R.id.spinnerMoreHouseType);
        // The spinner lists trimmed type names in housttypelist order, and the selected text is
        // sent as "type".
        ArrayAdapter<String> adapter=new ArrayAdapter<>(view.getContext(), android.R.layout.simple_spinner_item);
        for(DataHouseType type:mActivity.mainApp.housttypelist)
        {
            adapter.add(type.getTypename().trim());
        }
        spHouseType.setAdapter(adapter);
        editHouseNoTitle=(EditText)view.findViewById(R.id.editHometitle);
        editHouseinfo=(EditText)view.findViewById(R.id.editAddMoreInfo);
        btnSave=(BootstrapButton)view.findViewById(R.id.btnHouseAddMoreSave);
        btnSave.setOnClickListener(new OnMultiClickListener() {
            @Override
            public void onMultiClick(View v) {
                ResponseAdd();
            }
        });
        btnCancel=(BootstrapButton)view.findViewById(R.id.btnHouseAddMoreCancel);
        // Cancel pops the back stack at once and sends nothing.
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mActivity.getSupportFragmentManager().popBackStack();
            }
        });
    }
    /**
     * Takes no arguments, because this form never prefills from an existing room.
     */
    public static RentAddHouseMore newInstance(){
        RentAddHouseMore f=new RentAddHouseMore();

        return f;
    }
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity=(MainActivity)activity;
    }
    @Override
    public void onStart() {
        super.onStart();
        return;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_housemore, container, false);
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
     * Pops the back stack when it receives a message whose what equals 1; ResponseAdd passes it to
     * HttpThread's constructor.
     */
    Handler handlerhouseadd=new Handler(){

        @Override
        public void handleMessage(Message msg) {
            if(msg.what==1){
                mActivity.getSupportFragmentManager().popBackStack();
            }
        }
    };
    /**
     * One-shot worker like the one in the single-room fragment; doStart stores the request and
     * starts the thread, so each save creates a new instance.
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
                // The blocking call runs off the UI thread; a failure here or in parsing
                // DataResult goes to the catch below.
                SoapObject result= CallWebService.CallWebService(url, nameSpace, methodName, params);
                DataResult dataResult=new DataResult(result);
                // Code -2 triggers mainApp.AuthFail on the UI thread and stops there. Any other
                // code except 1 shows the server's message as a failure, and only code 1 shows
                // success and pops the back stack.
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
                    mActivity.showMessage(String.format("房间添加失败:%s",dataResult.message),1);
                    return;
                }
                mActivity.showMessage("房部添加成功",0);
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mActivity.getSupportFragmentManager().popBackStack();
                    }
                });

            } catch (Exception e) {
                if(progressDialog!=null) {
                    progressDialog.dismiss();
                }
                // Unlike the single-room fragment, the exception's own message goes into the
                // failure text.
                mActivity.showMessage(String.format("房间添加失败:%s", e.getMessage()),1);
            }
        }
    };
    /**
     * Builds the AddHouseMor request. For example, floor pickers at 2 and 5 and house pickers at 1
     * and 8 send "2", "5", "1" and "8" as strings. If building a value throws, for example with no
     * spinner selection, the exception is printed and the request still goes out with only the
     * keys added so far.
     */
    public void ResponseAdd(){
        HttpThread thread =new HttpThread(handlerhouseadd);
        HashMap<String, Object> params=new HashMap<>();
        try {
            params.put("apartid",new String(mActivity.mainApp.apart.getApartid().toString().getBytes(), "UTF-8"));
            params.put("title",new String(editHouseNoTitle.getText().toString().getBytes(),"UTF-8"));
            params.put("floor1",new String(String.valueOf(npfloor1.getValue()).trim().getBytes(),"UTF-8"));
            params.put("floor2",new String(String.valueOf(npfloor2.getValue()).trim().getBytes(),"UTF-8"));
            params.put("house1",new String(String.valueOf(nphouse1.getValue()).trim().getBytes(),"UTF-8"));
            params.put("house2",new String(String.valueOf(nphouse2.getValue()).trim().getBytes(),"UTF-8"));
            params.put("type",new String(spHouseType.getSelectedItem().toString().getBytes(),"UTF-8"));
            params.put("info",new String(editHouseinfo.getText().toString().getBytes(),"UTF-8"));
            params.put("verifydata",new String(mActivity.mainApp.dataLogin.token.toString().getBytes(),"UTF-8"));
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
        String url="http://c.rentservice.example:9999/ServiceRentToken.asmx";
        String nameSpace="http://rentservice.example/";
        String methodName="AddHouseMor";
        thread.doStart(url, nameSpace, methodName, params);
    };






}
