/*
 * Shows a login dialog with name and password fields, a save-password box, an admin box that hides
 * the name field, and a loading indicator. Pressing login sends a VerifyApart call on a background
 * thread. On success the thread stores dataLogin and apart in mainApp and posts message 1. The
 * handler then saves or clears the credentials in SharedPreferences, sets the activity title, and
 * starts GetHouseTypeList. That call stores the house types and posts message 2, which closes the
 * dialog. Server failures clear the login state in mainApp, and exceptions post message 9.
 */
package com.lannomex.bluetooth.anlockblueRent;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lannomex.bluetooth.anlockblueRent.hotel.CallWebService;
import com.lannomex.bluetooth.anlockblueRent.hotel.DataHouseType;
import com.lannomex.bluetooth.anlockblueRent.newversion.datatype.DataLogin;
import com.lannomex.bluetooth.anlockblueRent.newversion.datatype.DataResult;
import com.beardedhen.androidbootstrap.BootstrapButton;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.ArrayList;
import java.util.HashMap;

import org.ksoap2.serialization.SoapObject;

public class LoginFragment extends DialogFragment{
	
	/**
	 * Callback shape carrying username, password and the admin flag.
	 */
	public interface LoginInputListener {
		void onLoginInputComplete(String username, String password,boolean admin);
	}
	
	private EditText mUsername;
	private EditText mPassword;
	private CheckBox chkSavePass;
	private CheckBox chkAdmin;
	private TextView txtuser;
    private BootstrapButton btnLogin;
    private BootstrapButton btnCancel;
    private RelativeLayout relativeLayout;

    private boolean issavelogin = false;
    
    private MainActivity mainActivity;
    private ProgressBar pbLogin = null;
    AVLoadingIndicatorView progressDialog = null;

    @Override
	public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Assumes the host is MainActivity; any other activity makes this cast throw
        // ClassCastException.
        mainActivity = (MainActivity) activity;
		
	}

    @Override
    public void onStart(){
    	super.onStart();
    	// onStart runs after onCreateDialog, so the views exist here; a saved non-empty username
    	// refills both fields and ticks the save box, while an empty saved name clears both fields
    	// whatever password was stored.
    	SharedPreferences sp=mainActivity.getSharedPreferences("ANLOCKSHARE", mainActivity.MODE_PRIVATE);
    	String userpass = sp.getString("LOGINPASS", "");
    	String username = sp.getString("LOGINUSER", "");
        if(!username.equals("")){
    		mUsername.setText(username);
    		mPassword.setText(userpass);
    		chkSavePass.setChecked(true);
    	}else{
    		mUsername.setText("");
    		mPassword.setText("");
    		chkSavePass.setChecked(false);
    	}
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view =  LayoutInflater.from(getActivity()).inflate(R.layout.fragment_login, null);
 
        builder.setIcon(R.drawable.bluetooth);
		mUsername = (EditText) view.findViewById(R.id.editLoginName);
        mPassword = (EditText) view.findViewById(R.id.editLoginPass);
        chkSavePass = (CheckBox) view.findViewById(R.id.checkSavePass);
        chkAdmin = (CheckBox) view.findViewById(R.id.checkAdmin);
        txtuser = (TextView)view.findViewById(R.id.labelLoginUser);
        btnLogin = (BootstrapButton)view.findViewById(R.id.btnlogin);
        btnCancel = (BootstrapButton)view.findViewById(R.id.btncancel);
        relativeLayout = (RelativeLayout)view.findViewById(R.id.relativelogin);
        // Saved preferences are not loaded until onStart, so at this point the box holds its
        // layout default and the initial visibility follows that.
        if(!chkSavePass.isChecked()){

            mUsername.setVisibility(View.VISIBLE);
            txtuser.setVisibility(View.VISIBLE);
        }else {
            mUsername.setVisibility(View.GONE);
            txtuser.setVisibility(View.GONE);
        }
        // Ticking admin hides the name field and its label, but the login click still reads the
        // name field's text.
        chkAdmin.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(!isChecked){

                    mUsername.setVisibility(View.VISIBLE);
                    txtuser.setVisibility(View.VISIBLE);
                }else {
                    mUsername.setVisibility(View.GONE);
                    txtuser.setVisibility(View.GONE);
                }
            }
        });
        progressDialog = (AVLoadingIndicatorView)view.findViewById(R.id.avlloginprogress);
        progressDialog.setVisibility(View.GONE);
        // The indicator is shown before the request starts, and the fields go out as typed, with
        // no check for empty input.
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progressDialog.setVisibility(View.VISIBLE);
                ResponseLogin(mUsername.getText().toString(),mPassword.getText().toString());

            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        AlertDialog dialog=  builder.setView(view).create();
        // Tapping outside cannot close the dialog; only the cancel button or a successful
        // type-list load closes it.
        dialog.setCanceledOnTouchOutside(false);
        return  dialog;
    }
    /** Create a new instance of LoginFragment. */ 
   public static LoginFragment newInstance() {
    	LoginFragment f = new LoginFragment();
       
       return f;
   }
   
   /**
    * The no-argument Handler binds to the looper of the thread that creates the fragment, so
    * handleMessage runs there; the indicator is hidden first for every message.
    */
   Handler handlergz = new Handler(){
       @Override
       public void handleMessage(Message msg) {
          progressDialog.setVisibility(View.GONE);
           int what = msg.what;
           switch(what){
           // A non-null apart means VerifyApart succeeded; commit writes the preferences
           // synchronously before the type-list request is chained.
           case 1:
           if(mainActivity.mainApp.apart!=null){
        	   GlobalData.loginuser=mUsername.getText().toString().trim();
        	   mainActivity.mainApp.loginState = true;
        	   
        	   SharedPreferences sp=mainActivity.getSharedPreferences("ANLOCKSHARE", mainActivity.MODE_PRIVATE);
        	   SharedPreferences.Editor editor = sp.edit();
        	   // The username is stored trimmed but the password exactly as typed.
        	   if(chkSavePass.isChecked()){
        		    editor.putString("LOGINUSER", mUsername.getText().toString().trim());
        		    editor.putString("LOGINPASS", mPassword.getText().toString());
        		    
        	   }else{
        		  
        		    editor.putString("LOGINUSER", "");
        		    editor.putString("LOGINPASS", "");
           			
        	   }
        	   editor.commit();
        	   // The dialog stays open until this second call answers with message 2.
        	   ReponseGetType();// 取包间类型列表
        	   mainActivity.setTitle(String.format("%s", mainActivity.mainApp.apart.getApartname().trim()));
           }else{
        	   GlobalData.ShowFailMsg(mainActivity, "登录失败:检查用户名密码");
        	   mainActivity.mainApp.loginState = false;
           }
           
           break;  
         
           // Reached only after the house types are loaded, so dismissing here means mainApp holds
           // apart, dataLogin and housttypelist.
           case 2:
               GlobalData.ShowSuccessMsg(mainActivity, "登录成功");
               dismiss();

               break;
           // Sent by any exception in the worker; the error text it carries under "error" is not
           // displayed.
           case 9:
        	   mainActivity.showMessage("获取网络数据出错",Toast.LENGTH_LONG);
               break;
           }
       }
   };

    /**
     * 登陆
     * @param username
     * @param pass
     */
    public void ResponseLogin(String username,String pass){			
		HttpThread thread = new HttpThread(handlergz);
		
		HashMap<String, Object> params = new HashMap<String, Object>();
		try {
			params.put("loginstr",new String(username.toString().getBytes(),"UTF-8"));
			params.put("pass", new String(pass.toString().getBytes(), "UTF-8"));
			// Login sends a fixed verifydata value, because the token used by later calls only
			// exists after VerifyApart returns.
			params.put("verifydata", new String("VERIFY_DATA_PLACEHOLDER".toString().getBytes(), "UTF-8"));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		String url = "http://service.example:9999/ServiceRentToken.asmx";
		String nameSpace="http://service.example/";
		String methodName="VerifyApart";
		thread.doStart(url, nameSpace, methodName, params);
	}

    /**
     * 取包间类型列表
     */
    public void ReponseGetType( ) {

        // A failure to create or start the thread is caught here and ignored, so no message
        // reaches the handler.
        try {
            HttpThread thread = new HttpThread(handlergz);

            HashMap<String, Object> params = new HashMap<String, Object>();
            try {
                params.put("apartid", new String(mainActivity.mainApp.apart.getApartid()
                        .toString().getBytes(), "UTF-8"));
                params.put("verifydata", new String(mainActivity.mainApp.dataLogin.token.toString()
                        .getBytes(), "UTF-8"));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            String url = "http://service.example:9999/ServiceRentToken.asmx";
            String nameSpace = "http://service.example/";
            String methodName = "GetHouseTypeList";
            thread.doStart(url, nameSpace, methodName, params);
        }catch(Exception ex){

        }
    }

    /**
     * One thread per request; doStart must be called once, and its handler receives the result
     * codes 1, 2 or 9.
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
			start();
		}

		@Override
		public void run() {
			super.run();
			SoapObject result = null;

			try {
				// Compared with ==, which matches here because ResponseLogin and ReponseGetType
				// pass the same interned string literals.
				if(methodName=="VerifyApart"){
					result = CallWebService.CallWebService(url, nameSpace, methodName, params);

                    DataResult dataResult=new DataResult(result);
                    // Any code other than 1 resets the whole login in mainApp and hides the
                    // indicator on the UI thread; the dialog stays open for another try.
                    if(dataResult.resultCode!=1){

                        GlobalData.ShowFailMsg(mainActivity, String.format("登录失败:%s",dataResult.message));
                        mainActivity.mainApp.loginState = false;
                        mainActivity.mainApp.apart=null;


                        mainActivity.mainApp.dataLogin = null;
                        mainActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressDialog.setVisibility(View.GONE);
                            }
                        });

                        return;
                    }

                    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();
                    mainActivity.mainApp.dataLogin = gson.fromJson(dataResult.data,DataLogin.class);
                    // If the data parses to null, the thread ends without sending a message, so
                    // the indicator stays visible.
                    if(mainActivity.mainApp.dataLogin==null) return;
                    // The handler's case 1 tests this apart value to decide between success and
                    // failure.
                    mainActivity.mainApp.apart =mainActivity.mainApp.dataLogin.loginApart;


					Message message = null;
					// obtainMessage takes a pooled Message, and sendMessage queues it for the
					// handler's thread.
					message = handle.obtainMessage();
					message.what = 1;
					handle.sendMessage(message);
				}

                if(methodName=="GetHouseTypeList"){
                    result = CallWebService.CallWebService("http://service.example:9999/ServiceRentToken.asmx", nameSpace, methodName, params);
                    DataResult dataResult=new DataResult(result);
                    // A failure loading house types also logs the user out, and shows the same
                    // login-failure wording.
                    if(dataResult.resultCode!=1){

                        GlobalData.ShowFailMsg(mainActivity, String.format("登录失败:%s",dataResult.message));
                        mainActivity.mainApp.loginState = false;
                        mainActivity.mainApp.apart=null;
                        mainActivity.mainApp.dataLogin = null;
                        mainActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressDialog.setVisibility(View.GONE);
                            }
                        });
                        return;
                    }
                    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();
                // The list replaces mainApp.housttypelist before message 2 is sent, so the handler
                // can rely on it.
                mainActivity.mainApp.housttypelist=gson.fromJson(dataResult.data,
                        new TypeToken<ArrayList<DataHouseType>>() {
                        }.getType());
                    Message message = null;
                    message = handle.obtainMessage();
                    Bundle b = new Bundle();
                    message.what = 2;
                    message.setData(b);
                    handle.sendMessage(message);
                    return;

                }


			} catch (Exception ex) {
				// Every exception from either call, including network and parse errors, arrives as
				// what 9 with the exception message in the bundle.
				Message message = null;
				message = handle.obtainMessage();
				Bundle b = new Bundle();
				message.what = 9;
				b.putString("error", ex.getMessage());
				message.setData(b);
				handle.sendMessage(message);
				return;
			}
		}

	}
}
