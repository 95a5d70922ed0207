/*
 * Shows the main menu as a grid of icon-and-title cells and sends each tap to the matching screen.
 * Two parallel arrays hold the titles and drawables, and the constructor copies them into a list
 * of maps that getView reads. A tap first checks the login state on the hosting MainActivity. It
 * then switches on the tapped title: most entries replace the fragment container and push onto the
 * back stack, the Bluetooth entries open a scan dialog, and one starts a separate activity. The
 * context passed in must be a MainActivity, because the click handler casts it.
 */
package com.lannomex.bluetooth.anlockblueRent;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lannomex.bluetooth.anlockblueRent.blescanner.ShowScanBleFragment;
import com.lannomex.bluetooth.anlockblueRent.hotel.RentDoorControlFragment;
import com.lannomex.bluetooth.anlockblueRent.hotel.RentHouseFragment;
import com.lannomex.bluetooth.anlockblueRent.hotel.RentHouseTypeList;
import com.lannomex.bluetooth.anlockblueRent.newversion.ApartuserFragment;
import com.lannomex.bluetooth.anlockblueRent.newversion.AppSetFragment;
import com.lannomex.bluetooth.anlockblueRent.newversion.BroadcastActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppAdapter2 extends BaseAdapter {
	/**
	 * Titles in display order. Index i pairs with menuImage[i], and the click handler switches on
	 * these exact strings, so changing a title also means changing its case label.
	 */
	String[] menuName = new String[] { "房间管理", "楼栋管理", "门禁管理", "锁状态查看", "选房开门", "开锁日志",
			"管家帐号", "门锁巡查", "系统设置", "帮助" };

	/**
	 * One map per menu entry, keyed "menutitle" and "menuimage". It is built once in the
	 * constructor and never changes afterwards.
	 */
	private List<Map<String, Object>> mData;
	private final Context mContext;
	private final LayoutInflater mInflater;
	/**
	 * Used for the login dialog and for every container replacement started from a tap.
	 */
	private FragmentManager fragmentManager;

	public AppAdapter2(Context contextPara, FragmentManager fragmenttemp) {
		mContext = contextPara;
		mInflater = LayoutInflater.from(mContext);
		fragmentManager = fragmenttemp;
		// Must run here, before the adapter is attached, because getCount and getView read mData.
		InitMainMenu();
	}

	private void InitMainMenu() {

		// Must be in the same order as menuName. The loop indexes both arrays with the same i, so
		// if this array were shorter it would throw ArrayIndexOutOfBoundsException.
		int[] menuImage = new int[] { R.drawable.roommanager,
				R.drawable.build, R.drawable.doorcontrol, R.drawable.lockstate,
				R.drawable.unlocked, R.drawable.openlogmain,
				R.drawable.rentmananer, R.drawable.menubroadcase,
				R.drawable.setting, R.drawable.help };

		mData = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < menuName.length; i++) {
			Map<String, Object> temp = new HashMap<String, Object>();
			temp.put("menutitle", menuName[i]);
			temp.put("menuimage", menuImage[i]);
			mData.add(temp);
		}
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Object getItem(int position) {

		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The menu is fixed, so the position serves as a stable id.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = convertView;
		ViewHolder holder;
		// Inflates only when there is no recycled view. The holder is stored in the view's tag, so
		// findViewById runs once per cell view, not on every bind.
		if (view == null) {
			view = this.mInflater.inflate(R.layout.feature_icon, parent, false);
			holder = new ViewHolder();
			holder.view = view;
			holder.icon = (ImageView) view.findViewById(R.id.icon);
			// Fixes the icon to a 50 dp square. For example, at density 3.0 that is 150 px on each
			// side.
			int heighDP = dip2px(mContext, 50);
			LinearLayout.LayoutParams imageParames = new LinearLayout.LayoutParams(heighDP, heighDP);
			holder.icon.setLayoutParams(imageParames);
			holder.label = (TextView) view.findViewById(R.id.label);
			view.setTag(holder);
		}

		// Reads the holder back the same way for fresh and recycled views.
		holder = (ViewHolder) view.getTag();
		holder.icon.setBackgroundResource((Integer) (mData.get(position).get(
				"menuimage")));
		holder.label.setText(mData.get(position).get("menutitle").toString());

		
		// Set again on every bind because a recycled view may now stand for a different position.
		// The listener captures the current position.
		holder.view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				MainActivity hMainActivity = (MainActivity) mContext;
				FragmentTransaction transaction = fragmentManager
						.beginTransaction();
				// When not logged in, shows the login dialog instead. The transaction begun above
				// is then never committed.
				if (!hMainActivity.mainApp.loginState) {
					LoginFragment dialogFragment = new LoginFragment();
					dialogFragment.show(fragmentManager, "LoginFragment");
					return;
				}
				switch (menuName[position]) {
				case "房间管理": {
					// Room management needs at least one building type. With none, it shows a
					// failure message and opens the building list instead.
					if(hMainActivity.mainApp.housttypelist.size()>0)
					{
						RentHouseFragment rentHouseFragment = RentHouseFragment.newInstance();
						transaction
								.replace(R.id.fragment_container,
										rentHouseFragment);
						transaction.addToBackStack(null);
						// Commit the transaction
						transaction.commit();
					}
					else
					{
						GlobalData
								.ShowFailMsg((Activity) mContext, "没有楼栋,请添加");						
						RentHouseTypeList rentHouseTypeList = RentHouseTypeList.newInstance();
						transaction
								.replace(R.id.fragment_container,
										rentHouseTypeList);
						transaction.addToBackStack(null);
						// Commit the transaction
						transaction.commit();
					}
				}
					break;
				case "楼栋管理": {
					RentHouseTypeList rentHouseTypeList = RentHouseTypeList.newInstance();
					transaction
							.replace(R.id.fragment_container, rentHouseTypeList);
					transaction.addToBackStack(null);
					// Commit the transaction
					transaction.commit();
				}
					break;
				case "门禁管理": {
					RentDoorControlFragment rentDoorControlFragment = RentDoorControlFragment
							.newInstance();
					transaction
							.replace(R.id.fragment_container,
									rentDoorControlFragment);
					transaction.addToBackStack(null);
					// Commit the transaction
					transaction.commit();
				}
					break;
				case "锁状态查看":
					// The three Bluetooth entries store the operation type on the activity before
					// showing the scan dialog. The dialog is titled with the tapped menu name.
					hMainActivity.bleOpttype = MainActivity.BLEOPT_LOCKINFO; // 查看锁状态
					ShowScanBleFragment newhotelFragmentstatus = ShowScanBleFragment
							.newInstance(-1, false, menuName[position]);
					newhotelFragmentstatus.show(
							hMainActivity.getSupportFragmentManager(),
							"ShowLogdataFragment");
					break;
				case "选房开门":
					hMainActivity.bleOpttype = MainActivity.BLEOPT_OPENDOOR; // 房间开门
					ShowScanBleFragment newhotelFragment = ShowScanBleFragment
							.newInstance(-1, false, menuName[position]);
					newhotelFragment.show(
							hMainActivity.getSupportFragmentManager(),
							"ShowLogdataFragment");
					break;
				case "开锁日志":
					hMainActivity.bleOpttype = MainActivity.BLEOPT_LOCKLOG; // 查看锁开锁记录
					ShowScanBleFragment newhotelFragmentlog = ShowScanBleFragment
							.newInstance(-1, false, menuName[position]);
					newhotelFragmentlog.show(
							hMainActivity.getSupportFragmentManager(),
							"ShowLogdataFragment");
					break;
				case "管家帐号": {
					// Only a login type of exactly "admin" (after trimming) opens the account
					// screen. Any other type only gets a failure message.
					if(hMainActivity.mainApp.apart.getLogintype().trim().equals("admin"))
					{
					ApartuserFragment apartuser = ApartuserFragment.newInstance();
					// The tag lets this fragment be looked up later by name.
					transaction.replace(R.id.fragment_container, apartuser,"apartuserFragment");
					transaction.addToBackStack(null);
					// Commit the transaction
					transaction.commit();     		
					}
					else {
						GlobalData.ShowFailMsg((Activity)mContext,
								"没有权限使用该功能");
				}
					}				
					break;
				case "系统设置": {
					AppSetFragment appsetfragment = AppSetFragment.newInstance();
					transaction.replace(R.id.fragment_container,
							appsetfragment);
					transaction.addToBackStack(null);
					// Commit the transaction
					transaction.commit();
				}
					break;
				case "帮助":
				{
					BlankFragment abFragment = BlankFragment.newInstance();
					transaction.replace(R.id.fragment_container,
							abFragment);
					transaction.addToBackStack(null);
					// Commit the transaction
					transaction.commit();
				}
					break;
				case"门锁巡查": {
					// Patrol starts BroadcastActivity as its own activity when buildings exist.
					// Otherwise it takes the same fallback as room management.
					if(hMainActivity.mainApp.housttypelist.size()>0)
					{
					Intent intent = new Intent();
					intent.setClass(mContext, BroadcastActivity.class);
					mContext.startActivity(intent);
					}
					else
					{
						GlobalData
						.ShowFailMsg((Activity) mContext, "没有楼栋,请添加");						
						RentHouseTypeList rentHouseTypeList = RentHouseTypeList.newInstance();
						transaction
								.replace(R.id.fragment_container,
										rentHouseTypeList);
						transaction.addToBackStack(null);
						// Commit the transaction
						transaction.commit();
					}
				}
				default:
					break;
				}
			}
		});
		return view;
	}

	private class ViewHolder {
		private View view;
		private ImageView icon;
		private TextView label;
	}

	/**
	 * Converts dp to pixels, rounding to the nearest pixel by adding 0.5 before truncation. For
	 * example, 33 dp at density 1.5 gives 49.5 + 0.5 = 50.
	 */
	public static int dip2px(Context context, float dpValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}
}
