/*
 * Runs a background retry queue that sends stored web-service calls from a local database to a
 * SOAP endpoint, one record at a time. A timer posts a tick to a handler every three seconds.
 * While the timerisrun gate is open, the handler takes the first pending record and passes it to
 * ExecuteWebService, which parses the record's parameter string. A worker thread then makes the
 * call and deletes or re-counts the record. The gate reopens only after that outcome, so a new
 * send never overlaps one in flight. The service also keeps a locked list of scanned BLE devices
 * for lookup by name.
 */
package com.lannomex.bluetooth.anlockblueRent;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.lannomex.bluetooth.anlockblueRent.hotel.CallWebService;
import com.lannomex.bluetooth.anlockblueRent.newversion.datatype.DataResult;
import com.lannomex.bluetooth.anlockblueRent.sqlitedb.DBManager;
import com.lannomex.bluetooth.anlockblueRent.sqlitedb.SendCloudData;
import com.lannomex.bluetooth.blehomelibrary.BleDeviceItem;
import com.lannomex.bluetooth.blehomelibrary.BleDeviceScan;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.ksoap2.serialization.SoapObject;

public class CloudService extends Service {
	private static final String TAG = CloudService.class.getSimpleName();

	private final IBinder mBinder = new LocalBinder();
	/**
	 * The record currently being sent. The tick handler sets it, and the worker thread and
	 * handlercloudsend read it.
	 */
	private SendCloudData curData = null;
	private DBManager dbManager = null;
	private TimerTask task;
	private final Timer timer = new Timer();

	private String findlockname;

	/**
	 * Gate that stops a tick from starting a send while a previous send has not finished.
	 */
	private boolean timerisrun = false;

	BleDeviceScan bleDeviceScan;
	public ArrayList<BleDeviceItem> scanblelist = new ArrayList<BleDeviceItem>();
	public boolean mIsScanning = false;
	private Lock lock = new ReentrantLock();
	private boolean findok = false;
	public final static String ACTION_SERVICE_FINDDEVICE = "com.lannomex.ACTION_SERVICE_FINDDEVICE";
	public static final int ScanTimeNum = 10000;

	/**
	 * Builds a filter for the three scan broadcast actions.
	 */
	private static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.lannomex.ACTION_SCAN_LISTCHANGED");
		intentFilter.addAction("com.lannomex.ACTION_SCAN_LISTFINISH");
		intentFilter.addAction("com.lannomex.ACTION_SCAN_EVERTIMESPAN");
		return intentFilter;
	}

	public boolean mainuse = false;


	/**
	 * Counts pending records. This relies on dbManager, which is only created in onBind.
	 */
	public int getSendCount() {
		List<SendCloudData> listSendCloudDatas = getsendata();
		if (listSendCloudDatas.equals(null))
			return 0;
		else
			return listSendCloudDatas.size();

	}

	private long scancount = 0;

	public class LocalBinder extends Binder {
		CloudService getService() {
			return CloudService.this;
		}
	}

	/**
	 * Runs each timer tick. Clearing the gate before sending keeps later ticks idle until this
	 * record's outcome reopens it.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(final Message m) {

			if (timerisrun) {
				List<SendCloudData> listSendCloudDatas = getsendata();
				if (listSendCloudDatas.size() > 0) {
					timerisrun = false;
					curData = listSendCloudDatas.get(0);
					ExecuteWebService(curData.servicename, curData.serviceparm);
				}
			}
			super.handleMessage(m);
		}
	};

	/**
	 * Performs one SOAP call off the main thread, then records the result against curData.
	 */
	public class HttpThread extends Thread

	{
		private Handler handle = null;

		public HttpThread(Handler hander) {
			handle = hander;
		}

		String url = null;
		String nameSpace = null;
		String methodName = null;
		HashMap<String, Object> params = null;

		public void doStart(String urlPara, String nameSpacePara,
				String methodNamePara, HashMap<String, Object> paramsPara) {
			url = urlPara;
			nameSpace = nameSpacePara;
			methodName = methodNamePara;
			params = paramsPara;
			this.start();
		}

		@Override
		public void run() {
			super.run();
			try {
				SoapObject object = CallWebService.CallWebService(url,
						nameSpace, methodName, params);
				DataResult dResult = new DataResult(object);
				// A result code of 1 counts as delivered and removes the record. Any other code
				// keeps the record and raises its repeat count.
				if (dResult.resultCode == 1) {
					dbManager.delete(curData);
				} else {
					curData.repeatcount++;
					dbManager.updaterepeatcount(curData);

				}
			}

			catch (Exception ex) {
				curData.repeatcount++;
				dbManager.updaterepeatcount(curData);
				return;
			} finally {
				// Runs on success, on failure and on exception, so the queue always resumes.
				timerisrun = true;
			}
		}
	}

	/**
	 * Message 0 deletes the current record and message 1 raises its repeat count. Both then reopen
	 * the gate.
	 */
	Handler handlercloudsend = new Handler() {
		@Override
		public void handleMessage(final Message m) {
			switch (m.what) {
			case 0:
				dbManager.delete(curData);
				break;
			case 1: {
				curData.repeatcount++;
				dbManager.updaterepeatcount(curData);
			}
			default:
				break;
			}
			timerisrun = true;
		}
	};

	/**
	 * Returns a copy of the first scanned device whose trimmed name equals the trimmed argument,
	 * or null if none matches. The lock keeps the scan list stable during the search.
	 */
	public BleDeviceItem findDevice(String name) {
		BleDeviceItem scanresult = null;
		lock.lock();
		try {
			for (BleDeviceItem item : scanblelist) {
				if (item.getDeviceName().trim().equals(name.trim())) {
					scanresult = new BleDeviceItem();
					scanresult.setScantime(item.getScantime());
					scanresult.setDeivceRssi(item.getDeivceRssi());
					scanresult.setDeviceAddr(item.getDeviceAddr());
					scanresult.setDeviceName(item.getDeviceName());
					scanresult.setDeviceType(item.getDeviceType());
					break;
				}
			}
		} catch (Exception ex) {

		} finally {
			lock.unlock();
		}

		return scanresult;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Ticks start 3000 ms after binding and repeat every 3000 ms, and the gate opens
		// immediately.
		task = new TimerTask() {
			@Override
			public void run() {
				Message message = new Message();
				message.what = 1;
				handler.sendMessage(message);
			}
		};
		dbManager = new DBManager(this);
		timer.schedule(task, 3000, 3000);
		timerisrun = true;
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}

	public void ExecuteWebService(String methodName, String str) {

		// a record without a method or with malformed parameters is deleted (handlercloudsend 0)
		if (methodName.equals("") || str.equals("")) {
			handlercloudsend.sendEmptyMessage(0);
			return;
		}

		// The parameter string must be comma-separated key=value pairs with at least two pairs.
		// For example, "a=1,b=2" gives {a:"1", b:"2"}. Both "a=1" and "a=1,b" are deleted without
		// being sent.
		String[] arrayparm = str.split(",");
		if (arrayparm.length < 2) {
			handlercloudsend.sendEmptyMessage(0);
			return;
		}

		HttpThread thread = new HttpThread(handlercloudsend);
		HashMap<String, Object> params = new HashMap<String, Object>();

		String nameSpace = "http://service.example/";
		String url = "http://cloud.example:9999/ServiceRentToken.asmx";
		try {

			for (int i = 0; i < arrayparm.length; i++) {
				String[] arrayvalue = arrayparm[i].split("=");
				if (arrayvalue.length != 2) {
					handlercloudsend.sendEmptyMessage(0);
					return;
				}
				params.put(arrayvalue[0], new String(arrayvalue[1].trim()
						.getBytes(), "UTF-8"));

			}
			thread.doStart(url, nameSpace, methodName, params);
		} catch (Exception ex) {
			// An exception while building the parameters counts as a failed attempt, not as a
			// malformed record.
			handlercloudsend.sendEmptyMessage(1);
		}
	}

	public List<SendCloudData> getsendata() {
		return dbManager.query();
	}

}
