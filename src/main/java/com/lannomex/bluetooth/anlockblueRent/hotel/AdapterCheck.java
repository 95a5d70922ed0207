/*
 * Shows a list of checkdata check-in records in a ListView, one listitem_hotel row per record.
 * getCount reports the list size, and getView binds the record at a position into a row. Each
 * row's child views are cached once in a ViewHolder kept as the row's tag, so a recycled row skips
 * the lookups. In each row the open-door button and two text colours depend on whether the
 * record's room is blank.
 */
package com.lannomex.bluetooth.anlockblueRent.hotel;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.lannomex.bluetooth.anlockblueRent.MainActivity;
import com.lannomex.bluetooth.anlockblueRent.R;

import java.text.SimpleDateFormat;
import java.util.List;

public class AdapterCheck extends BaseAdapter {
	/**
	 * Held by reference exactly as passed in; the count and every row are read straight from this
	 * list on each call.
	 */
	private List<checkdata> mList;
	private Context mContext;
	private  MainActivity mainActivity;
	/**
	 * Only logs the current list size under the tag "logadapter"; it does not refresh the
	 * ListView.
	 */
	public void UpdataData(){
		Log.w("logadapter", String.valueOf(mList.size()));
	}
	/**
	 * The stored context and activity are not used when building rows; getView inflates from the
	 * parent's context instead.
	 */
	public AdapterCheck(Context context, List<checkdata> list,MainActivity mainActivity) {
		mContext = context;
		mList = list;
		this.mainActivity=mainActivity;

	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;	
		// Fetched before the view branch, so new and recycled rows bind the same record; a
		// position past the end of mList throws.
		final checkdata check = mList.get(position);
		// No recycled row: inflate with attachToRoot false because the ListView adds the row
		// itself, then look up every child once and keep them in the holder tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.listitem_hotel, parent, false);

			holder.txtRecordid = (TextView) convertView
					.findViewById(R.id.txtHotelCheckRecordid);


			holder.txtHotelid = (TextView) convertView
					.findViewById(R.id.txtHotelCheckHotelid);
			holder.txtUsername = (TextView) convertView
					.findViewById(R.id.txtHotelCheckUsername);
			holder.txtUserid = (TextView) convertView
					.findViewById(R.id.txtHotelCheckUserid);
			holder.txtRoom = (TextView) convertView
					.findViewById(R.id.txtHotelCheckRoom);
			holder.txtRoomInfo = (TextView) convertView
					.findViewById(R.id.txtHotelCheckRoomInfo);
			holder.txtTime1=(TextView) convertView
					.findViewById(R.id.txtInTime);
			holder.txtTime2=(TextView) convertView
					.findViewById(R.id.txtOutTime);
			holder.btnOpenDoor=(Button)convertView
					.findViewById(R.id.btnHotelOpenDoor);
			holder.txtUserAccount=(TextView)convertView
					.findViewById(R.id.txtUserAccount);
			holder.txtOpenpass=(TextView)convertView
					.findViewById(R.id.txtHotelOpenpass);
			convertView.setTag(holder);
		} else {
			// Recycled row: the tag set when it was first inflated already holds its child views,
			// so no findViewById is repeated.
			holder = (ViewHolder) convertView.getTag();
		}	
		// These getters are trimmed, so each must return non-null or binding throws
		// NullPointerException; openpass is shown untrimmed.
		holder.txtRecordid.setText(check.getRecordid().trim());
		holder.txtHotelid.setText(check.getHotelid().trim());
		holder.txtUserid.setText(check.getUserid().trim());
		holder.txtUsername.setText(check.getUsername().trim());
		holder.txtRoom.setText(check.getRoom().trim());
		holder.txtRoomInfo.setText(check.getRoominfo().trim());
		holder.txtUserAccount.setText(check.getOperate().trim());
		holder.txtOpenpass.setText(check.getOpenpass());
		// A new formatter is built per row, and format throws if a time is null; HH is the 24-hour
		// field, so 2 pm shows as 14.
		SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String strDate = dateformat.format(check.getTime1());
		holder.txtTime1.setText(strDate);
		strDate = dateformat.format(check.getTime2());
		holder.txtTime2.setText(strDate);
		// The button carries its row index as an Integer tag, tying the button to its record even
		// after recycling.
		holder.btnOpenDoor.setTag(Integer.valueOf(position));	
		// Both branches set the enabled state and both colours, because a recycled row still holds
		// the previous record's settings; a room that is blank after trimming disables the button
		// and shows black, otherwise green.
		if(check.getRoom().trim().isEmpty()){
			holder.btnOpenDoor.setEnabled(false);
			holder.txtRecordid.setTextColor(Color.BLACK);
			holder.txtRoom.setTextColor(Color.BLACK);
		}else{
			holder.btnOpenDoor.setEnabled(true);
			holder.txtRecordid.setTextColor(Color.GREEN);
			holder.txtRoom.setTextColor(Color.GREEN);
			holder.btnOpenDoor.setOnClickListener(new Button.OnClickListener(){
				@Override
				public void onClick(View arg0) {
				}
			});
		}
		

		return convertView;
	}

	/**
	 * Colour table keyed by the level constants below, filled once by the static block when the
	 * class loads.
	 */
	private static final SparseIntArray mColors = new SparseIntArray();
	private static final int LEVEL_CARD = 1;
	private static final int LEVEL_FINGER = 2;	
	static {
		mColors.put(LEVEL_CARD, 0xFF009CDE);
		mColors.put(LEVEL_FINGER, 0xFFB8B056);
	}
	/**
	 * Child views of one row, built on first inflation and stored as that row's tag.
	 */
	private class ViewHolder {
		private TextView txtRecordid; 
		private TextView txtHotelid; 
		private TextView txtUsername;
		private TextView txtUserid; 
		private TextView txtOpenpass; 
		private TextView txtRoom;
		private TextView txtRoomInfo;
		private TextView txtTime1; 
		private TextView txtTime2; 
		public  Button btnOpenDoor;
		private TextView txtUserAccount; 
	}
}
