/*
 * Shows a pull-to-refresh list of the current apartment's users, loaded from a SOAP web service.
 * Building the view wires up the list and the add button, and about 100 ms later the refresh
 * header starts a refresh by itself. Its callback calls ResponseApartuserList, which starts a
 * background HttpThread. That thread parses the reply, replaces userList, posts the adapter and
 * empty-view updates to the UI thread, and always ends the refresh. Tapping a row or the button
 * stacks a detail or add fragment over this one.
 */
package com.lannomex.bluetooth.anlockblueRent.newversion;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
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
import com.lannomex.bluetooth.anlockblueRent.MainActivity;
import com.lannomex.bluetooth.anlockblueRent.R;
import com.lannomex.bluetooth.anlockblueRent.hotel.CallWebService;
import com.lannomex.bluetooth.anlockblueRent.newversion.datatype.DataApartuser;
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

public class ApartuserFragment extends BackHandledFragment {
	private MainActivity mActivity;

	/**
	 * Set by the first back press, after it pops the back stack, so that later presses are passed
	 * on to the host.
	 */
	private boolean hadIntercept;


	/**
	 * Each successful fetch replaces this list, and row taps index into it by position, so it must
	 * match what the adapter shows.
	 */
	public ArrayList<DataApartuser> userList = new ArrayList<>();


	private PtrClassicFrameLayout mPtrFrame;

	/**
	 * A one-shot worker: doStart stores the call details and starts the thread, so each instance
	 * can run only once, because a second Thread.start throws.
	 */
	public class HttpThread extends Thread {
		private Handler handle = null;
		String url = null;

		String nameSpace = null;
		String methodName = null;
		HashMap<String, Object> params = null;

		public HttpThread(Handler hander) {
			this.handle = hander;
		}

		public void doStart(String murl, String mnameSpace, String mmethodName, HashMap<String, Object> mparams) {
			url = murl;
			nameSpace = mnameSpace;
			methodName = mmethodName;
			params = mparams;
			this.start();
		}

		/**
		 * Result code -2 runs the app's auth-failure handling on the UI thread, 1 parses the JSON
		 * payload, and any other code shows the server's message.
		 */
		public void run() {
			super.run();
			try {
				//数据采集
				if (methodName == "GetApartuserlist") {

					SoapObject soapResult = CallWebService.CallWebService("http://c.rental-service.example:9999/ServiceRentToken.asmx", nameSpace, methodName, params);
					DataResult result = new DataResult(soapResult);
					if (result.resultCode == -2) {
						mActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mActivity.mainApp.AuthFail();
							}
						});
						return;
					}
					if (result.resultCode == 1) {
						// Date fields are read as year-month-day, a literal T, then
						// hour:minute:second, with no zone or fraction.
						Gson gson = new GsonBuilder()
								.setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
								.create();

						userList = gson.fromJson(result.data, new TypeToken<ArrayList<DataApartuser>>() {
						}.getType());

						mActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// A new adapter is built for each fetch because the parse produces
								// a new list object rather than filling the old one.
								apartuserAdapter = new ApartuserAdapter(mActivity, userList);
								listView.setAdapter(apartuserAdapter);
								// The getEmptyView check means the placeholder is inflated and
								// attached only once, even across repeated empty refreshes.
								if (userList.size() == 0 && listView.getEmptyView() == null) {//提示只加入一次
									RelativeLayout emptyView = (RelativeLayout) LayoutInflater.from(mActivity).inflate(R.layout.gridlistempty, null);
									emptyView.setLayoutParams(new ViewGroup.LayoutParams(
											ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
									emptyView.setGravity(Gravity.CENTER);

									((ViewGroup) listView.getParent().getParent()).addView(emptyView);
									listView.setEmptyView(emptyView);
								}
							}
						});
						return;

					} else {
						mActivity.showMessage(String.format("获取管家列表失败:%s", result.message), 1);
						return;

					}
				}


			} catch (Exception ex) {
				// Any exception, including a JSON parse error, is reported here, and the finally
				// block still closes the refresh header.
				GlobalData.ShowFailMsg(mActivity, String.format("网络请求出错:%s", ex.getMessage()));
			} finally {
				// This runs on every path, including the early returns, so the header never stays
				// stuck in its refreshing state.
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// 结束刷新,恢复原来的视图
						mPtrFrame.refreshComplete();
					}
				});
			}
		}
	}

	public ApartuserAdapter apartuserAdapter;
	ListView listView;

	private void InitView(View v) {
		listView = (ListView) v.findViewById(R.id.listviewapartuser);
		// 设置点CELL的处理方法


		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				FragmentTransaction fragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();
				fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
				// Passes the tapped row's user object, taken by position from userList, to the
				// detail fragment.
				ApartuserContentFragment apartuserContentFragment = ApartuserContentFragment.newInstance(userList.get(position));
				// The fragment is added rather than replacing this one, so the list stays
				// underneath, and addToBackStack lets back return to it.
				fragmentTransaction.add(R.id.fragment_container, apartuserContentFragment, "apartuserContentFragment");
				fragmentTransaction.hide(apartuserContentFragment);
				fragmentTransaction.show(apartuserContentFragment);
				fragmentTransaction.addToBackStack(null);
				fragmentTransaction.commit();


			}
		});

		FloatingActionButton fab = (FloatingActionButton) v.findViewById(R.id.fabadduser);
		fab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
				fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
				ApartuserAddFragment apartuserContentFragment = ApartuserAddFragment.newInstance();
				fragmentTransaction.add(R.id.fragment_container, apartuserContentFragment, "apartuserAddFragment");
				fragmentTransaction.hide(apartuserContentFragment);
				fragmentTransaction.show(apartuserContentFragment);
				fragmentTransaction.addToBackStack(null);
				fragmentTransaction.commit();
			}
		});
	}

	private void InitGridHead(View v) {
		mPtrFrame = (PtrClassicFrameLayout) v.findViewById(R.id.apartuser_header_list_view_frame);
		mPtrFrame.setLastUpdateTimeRelateObject(this);
		// onRefreshBegin starts the fetch, and the worker thread's finally block is what calls
		// refreshComplete to end the round.
		mPtrFrame.setPtrHandler(new PtrHandler() {    //设置刷新事件
			@Override
			public void onRefreshBegin(PtrFrameLayout frame) {
				// 开始刷新时请求数据，请求结束后调用mPtrFrame.refreshComplete结束本轮刷新
				ResponseApartuserList(mActivity.mainApp.apart.getApartid().trim());
			}

			@Override
			public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
				return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
			}
		});
		// With resistance 1.7 the header moves slower than the finger. A refresh fires once the
		// pull reaches 1.2 times the header height, on release because pull-to-refresh is off, and
		// the header stays shown while loading.
		mPtrFrame.setResistance(1.7f);
		mPtrFrame.setRatioOfHeaderHeightToRefresh(1.2f);
		mPtrFrame.setDurationToClose(200);
		mPtrFrame.setDurationToCloseHeader(1000);
		mPtrFrame.setPullToRefresh(false);
		mPtrFrame.setKeepHeaderWhenRefresh(true);
		// The 100 ms delay lets layout finish before autoRefresh triggers the first fetch through
		// onRefreshBegin.
		mPtrFrame.postDelayed(new Runnable() {
			@Override
			public void run() {
				mPtrFrame.autoRefresh();
			}
		}, 100);
	}


	public ApartuserFragment() {
		// Required empty public constructor
	}


	public static ApartuserFragment newInstance() {
		ApartuserFragment fragment = new ApartuserFragment();

		return fragment;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The cast requires the host to be MainActivity, whose mainApp supplies the apartment id,
		// the token and the auth-failure handling.
		mActivity = (MainActivity) context;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_apartuser, container, false);

		InitView(view);
		InitGridHead(view);
		return view;
	}

	@Override
	protected boolean onBackPressed() {
		// The first press pops the back stack and consumes the event by returning true. Later
		// presses return false so the host handles them.
		if (hadIntercept) {
			return false;
		} else {
			mActivity.getSupportFragmentManager().popBackStack();
			hadIntercept = true;
			return true;
		}
	}

	public void ResponseApartuserList(String apartid) {
		// A null handler is fine here because the results reach the UI through runOnUiThread
		// rather than through a Handler.
		HttpThread thread = new HttpThread(null);

		String url = "http://c.rental-service.example:9999/ServiceRentToken.asmx";
		String nameSpace = "http://rental-service.example/";
		String methodName = "GetApartuserlist";
		HashMap<String, Object> params = new HashMap<>();

		// The request sends two parameters, the trimmed apartment id and the login token as
		// verifydata.
		try {
			params.put("apartid", new String(apartid.trim().getBytes(), "UTF-8"));
			params.put("verifydata", new String(mActivity.mainApp.dataLogin.token.toString().getBytes(), "UTF-8"));

		} catch (Exception ex) {
			// If building a parameter fails, the thread still starts with whatever entries were
			// already put.
			ex.printStackTrace();
		}
		thread.doStart(url, nameSpace, methodName, params);
	}
}
