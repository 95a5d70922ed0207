/*
 * Binds DataHouseBroad rooms to patrol list rows, showing room number, a relabelled rent status,
 * lock voltage, patrol time and user, and colouring rooms found by the scan. It keeps the list it
 * is given rather than a copy, so BroadcastActivity's in-place changes to rooms appear after
 * notifyDataSetChanged, while a replaced list needs a new adapter.
 */
package com.lannomex.bluetooth.anlockblueRent.newversion;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lannomex.bluetooth.anlockblueRent.R;
import com.lannomex.bluetooth.anlockblueRent.newversion.datatype.DataHouseBroad;

import java.text.SimpleDateFormat;
import java.util.List;

public class BroadcastAdapter  extends RecyclerView.Adapter<BroadcastAdapter.ViewHolder> {
    private static final String TAG="BroadcastAdapter";
    private Context mContext;
    private List<DataHouseBroad> mDataList;
    /**
     * Used both to format the patrol time and to parse the cutoff date below.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    public BroadcastAdapter(Context context, List<DataHouseBroad> mList) {
        mContext = context;
        mDataList = mList;
    }



    public class ViewHolder extends RecyclerView.ViewHolder {
        private TextView mTvRoomno;
        private TextView mTvRent;
        private TextView mTvVol;
        private TextView mTvWritetime;
        private TextView mTvWritename;
        private LinearLayout mItemView;
        private ImageView mIvOver;
        private ImageView mIvRssi;
        /**
         * Looks up each row view once so binding a recycled row needs no further findViewById
         * calls.
         */
        public ViewHolder(View itemView) {
            super(itemView);
            mTvRoomno=(TextView)itemView.findViewById(R.id.item_roomno);
            mTvRent=(TextView)itemView.findViewById(R.id.item_rent);
            mTvVol=(TextView)itemView.findViewById(R.id.item_vol);
            mTvWritetime=(TextView)itemView.findViewById(R.id.item_writetime);
            mTvWritename=(TextView)itemView.findViewById(R.id.item_writename);
            mItemView=(LinearLayout) itemView.findViewById(R.id.linear_broadcastitem);
            mIvOver=(ImageView) itemView.findViewById(R.id.item_imgover);
            mIvRssi=(ImageView)itemView.findViewById(R.id.item_image_rssi) ;

        }
    }

    /**
     *   创建ViewHolder
     */

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {


        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.recycleritem_broadcast, viewGroup, false);
        ViewHolder vh=new ViewHolder(view);
        return vh;

    }

    /**
     * 绑定 ViewHolder ，设置TextView 显示的内容
     */
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        try {
            TextView tvRoomno=holder.mTvRoomno;
            TextView tvRent=holder.mTvRent;
            TextView tvVol=holder.mTvVol;
            TextView tvWritetime=holder.mTvWritetime;
            TextView tvWritename=holder.mTvWritename;
            ImageView ivRssi=holder.mIvRssi;
            ImageView ivover=holder.mIvOver;
            LinearLayout llFrame=holder.mItemView;
            DataHouseBroad houseItem = mDataList.get(position);

            tvRoomno.setText(String.format("房间号:%s",houseItem.HouseNo));
            // Maps the three status values to display wording; any other value leaves the text
            // from whatever room the recycled row showed before.
            switch (houseItem.Rent.trim()) {
                case "新增":
                    tvRent.setText(String.format("房间状态:%s","未配锁"));
                    break;
                case "空闲":
                    tvRent.setText(String.format("房间状态:%s","空置"));
                    break;
                case "出租":
                    tvRent.setText(String.format("房间状态:%s","租住"));
                    break;
            }
            tvVol.setTextColor(Color.WHITE);//复用的行先恢复白色,低电压再着色
            // A RoomVol of 0 means no reading and shows a blank value; otherwise GetVolValue gives
            // the volts, and for example 4.8 shows as 4.8V in the alert colour because it is below
            // 5.0.
            if(houseItem.RoomVol!=0){
                float vol=houseItem.GetVolValue();
                tvVol.setText(String.format("门锁电压:%.1fV",vol));
                if(vol<5.0f){
                    tvVol.setTextColor(ContextCompat.getColor(mContext, R.color.alert2));
                }
            }else {
                tvVol.setText(String.format("门锁电压:%s",""));
            }

            try {
                // Times before 2010-01-01 00:00 count as never patrolled; a null WriteTime throws
                // and falls to the catch, which shows an empty time.
                if (houseItem.WriteTime.getTime()<sdf.parse("2010-01-01 00:00").getTime()) {
                    tvWritetime.setText(String.format("巡查时间:%s","无"));
                }else {
                    tvWritetime.setText(String.format("巡查时间:%s",sdf.format(houseItem.WriteTime)));
                }
            } catch (Exception ex) {
                tvWritetime.setText(String.format("巡查时间:%s",""));
            }

            tvWritename.setText(String.format("巡查用户:%s",houseItem.WriteUser));

            // Both branches set the background because rows are recycled and would otherwise keep
            // another room's colour.
            if(houseItem.IsFind) {
                llFrame.setBackgroundColor(ContextCompat.getColor(mContext, R.color.item_broadcast_back_isfind));
                houseItem.GetVolValue();
                Log.w(TAG,"aa");
            }else{
                llFrame.setBackgroundColor(ContextCompat.getColor(mContext, R.color.item_broadcast_back_normal));
            }

            // The marker icon shows only when GetNotOpendoor returns exactly 1.
            if(houseItem.GetNotOpendoor()==1){
                ivover.setVisibility(View.VISIBLE);
            }else{
                ivover.setVisibility(View.GONE);
            }
        }
        catch (Exception ex) {

        }
    }

    @Override
    public int getItemCount() {
        // A null list shows zero rows instead of throwing.
        return (mDataList==null) ? 0 : mDataList.size();
    }
}
