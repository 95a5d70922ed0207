/*
 * Fragment that lists check-in records for the logged-in operator. onAttach keeps the activity,
 * onCreateView finds the ListView, and onStart then calls ResponseCheckIn. That starts an
 * HttpThread, which calls the SOAP method through CallWebService off the main thread. The thread
 * parses each returned row into a checkdata and posts a Message to handlercheck. On the main
 * thread the handler either sets a new AdapterCheck on the ListView or shows an error message.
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
import android.widget.ListView;

import com.lannomex.bluetooth.anlockblueRent.BackHandledFragment;
import com.lannomex.bluetooth.anlockblueRent.GlobalData;
import com.lannomex.bluetooth.anlockblueRent.MainActivity;
import com.lannomex.bluetooth.anlockblueRent.R;
import com.lannomex.bluetooth.anlockblueRent.utility.SecurityEncode;

import java.util.ArrayList;
import java.util.HashMap;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

public class HotelCheckinFragment  extends BackHandledFragment {
	/**
	 * Back handling: the first press pops the back stack and sets this flag; later presses return
	 * false and leave the press to the activity.
	 */
	private boolean hadIntercept; 
	private ListView listViewHotel;
    ProgressDialog progressDialog;
	private AdapterCheck adapterCheck;
	/**
	 * Replaced on every request, because a Thread object can be started only once.
	 */
	HttpThread thread=null;
	private MainActivity mActivity;
	public static HotelCheckinFragment newInstance() {
		HotelCheckinFragment  f=new HotelCheckinFragment ();
		return f;
	}
	@Override
	public void onAttach(Activity activity){
		super.onAttach(activity);
		mActivity = (MainActivity)activity;	
		
	}
	@Override
	public void onStart(){
		super.onStart();
		// Runs whenever the fragment becomes visible, so the list reloads after returning to it.
		ResponseCheckIn();
	}
	@Override 
	protected boolean onBackPressed() {
	    if (this.hadIntercept) {
	      return false;
	    }
	    this.getActivity().getSupportFragmentManager().popBackStack();
	    this.hadIntercept = true;
	    return true;
	  }
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView=inflater.inflate(R.layout.fragment_hotel_checkin, container,false);
		listViewHotel=(ListView)rootView.findViewById(R.id.listviewhotel);
		return rootView;

	}	
	//查询网络
    protected void ResponseCheckIn() {
    	thread=new HttpThread(handlercheck);  
    	HashMap<String, Object> params = new HashMap<String, Object>();
    	try {
			// Re-decodes the trimmed login name's bytes as UTF-8; if this throws, the trace is
			// printed and the request goes out without an operate entry.
			params.put("operate", new String(GlobalData.loginuser.trim().getBytes(),"UTF-8"));
		} catch (Exception ex) {
			ex.printStackTrace();
		}	
	    String nameSpace = "http://an-lock.com/";  
	    String methodName = "HotelGetListForOperate";
	    // doStart stores the call details before starting, so run sees all of them.
	    thread.doStart("http://service.vendor.example:9999/ServiceRentToken.asmx", nameSpace, methodName, params);         	  
  }
    /**
     * A no-argument Handler binds to the looper of the thread that creates the fragment, which is
     * how results from HttpThread reach the UI thread.
     */
    Handler handlercheck = new Handler() {  
        public void handleMessage(Message msg) {  
            super.handleMessage(msg);  
            switch (msg.what) {  
            // what 1 carries either the parsed list or null (the empty-result path); a list
            // replaces the adapter, null shows the error text.
            case 1:               
               @SuppressWarnings({ "unchecked" })
               ArrayList<checkdata> myList= (ArrayList<checkdata>) msg.getData().getSerializable("data");
               if (myList!=null) {
               		adapterCheck=new AdapterCheck(mActivity, myList,mActivity);
               		listViewHotel.setAdapter(adapterCheck);
               }else{
               	mActivity.showMessage("没取到数据,或取数据出错!", 1);
               }               
               break;
            case 2:
               // what 2 comes from an exception in the thread; the error string put in the bundle
               // is not read here.
               mActivity.showMessage("没取到数据,或取数据出错!", 1);
            }            
        }        
    };    
	public class HttpThread extends Thread {  
	    private Handler handle = null;  
	    String url=null; 
	    String nameSpace=null; 
	    String methodName=null; 
	    HashMap<String, Object> params=null;
	 
	    public HttpThread(Handler hander) {  
	          this.handle = hander;  
	    }
	    public void doStart(String url,String nameSpace,String methodName,HashMap<String, Object> params){
	    	this.url=url;
	    	this.nameSpace=nameSpace;
	    	this.methodName=methodName;
	    	this.params=params;
	    	
	    	this.start();
	    	
	    }
	    public void run() {  
	          super.run();  
	          //调用Web服务取入住记录，并把结果返回给handler对象                  
	          try { 
	        	  SoapObject result=CallWebService.CallWebService(url, nameSpace, methodName, params);  
	        	  ArrayList<checkdata> checkList=new  ArrayList<checkdata>();
	        	  // A null or empty result takes the else branch, which still sends what 1 but
	        	  // with null data.
	        	  if(result!= null && result.getPropertyCount() > 0){
	        		  for(int i=0;i<result.getPropertyCount();i++){
	        			  // Each top-level property is cast as one record; a non-SoapObject entry
	        			  // throws and ends in the what 2 branch.
	        			  SoapObject detail=(SoapObject)result.getProperty(i);
	        			  checkdata data=new checkdata();
			        		// One PropertyInfo is reused, and getPropertyInfo overwrites it for
			        		// each j.
			        		PropertyInfo propertyInfo=new PropertyInfo();
			        		for(int j=0;j<detail.getPropertyCount();j++){
			        			detail.getPropertyInfo(j, propertyInfo);
			        			String temp=propertyInfo.getName();
			        			String tempstr=detail.getProperty(temp.trim()).toString();
			        			// An empty element arrives as the text anyType{}; storing "" lets
			        			// the adapter's trim and isEmpty checks treat it as blank.
			        			if (tempstr.equals("anyType{}"))
	        					tempstr="";
			        			// Names match case-sensitively, so Opentime1 and OpenTime2 must
			        			// arrive spelled exactly so; unknown names are skipped, and their
			        			// fields keep checkdata's defaults.
			        			switch (temp) {
			        			case "RecordId":
	        						data.setRecordid(tempstr);
	        						break;
			        			case "HotelId":
	        						data.setHotelid(tempstr);
	        						break;
			        			case "UserId":
	        						data.setUserid(tempstr);
	        						break;
			        			case "UserName":
	        						data.setUsername(tempstr);
	        						break;
			        			case "HotelPass":
	        						data.setOpenpass(tempstr);
	        						break;
			        			case "Opentime1":
		        					// Replaces every T with a space, turning date-T-time text into
		        					// date, space, time before StrToDate parses it.
		        					String tempstr1=tempstr.replaceAll("T", " ");
		        					data.setTime1(SecurityEncode.StrToDate(tempstr1));
		        					break;
			        			case "OpenTime2":
		        					tempstr1=tempstr.replaceAll("T", " ");
		        					data.setTime2(SecurityEncode.StrToDate(tempstr1));
		        					break;
			        			case "RoomNo":
	        						data.setRoom(tempstr);
	        						break;
			        			case "RoomInfo":
	        						data.setRoominfo(tempstr);
	        						break;
			        			case "Operate":
	        						data.setOperate(tempstr);
	        						break;
			        			case "roleno":
	        						data.setRoleno(tempstr);
	        						break;
			        			case "Remark":
	        						data.setRemark(tempstr);
	        						break;
			        			default:
			        				break;
			        			}
			        		}
	        		 
	        			  checkList.add(data);
	        		  }
		        	  // Posts the list under the key "data", which the handler's case 1 reads back
		        	  // with getSerializable.
		        	  Message message = handle.obtainMessage();  
		              Bundle b = new Bundle();  
		              message.what = 1;  
		              b.putSerializable("data", checkList);  
		              message.setData(b);  
		              handle .sendMessage(message); 
	        	  }else{
	        		  Message message = handle.obtainMessage();  
		              Bundle b = new Bundle();  
		              message.what = 1;  
		              b.putStringArrayList("data", null);  
		              message.setData(b);  
		              handle .sendMessage(message);  
	        	  }
	          } catch (Exception ex) {  
	    		 // Any failure in the call, casting or parsing is reported as what 2, with the
	    		 // exception message in the bundle.
	    		 Message message = handle.obtainMessage();  
	             Bundle b = new Bundle();  
	             message.what = 2;  
	             b.putString("error", ex.getMessage());  
	             message.setData(b);  
	             handle .sendMessage(message); 
	          }
	    }
	}
}
