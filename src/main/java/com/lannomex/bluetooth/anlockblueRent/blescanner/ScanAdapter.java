/*
 * Feeds scanned BLE devices into a RecyclerView from a list it shares with its creator. update
 * merges each batch into that list by trimmed MAC, admitting new devices through the scanType
 * filter. onBindViewHolder draws name, MAC, type, voltage, signal and lock flags read from the
 * manufacturer bytes. Taps go to the registered OnItemClickListener, except that devices waiting
 * for initialisation only show a warning when showInitDevice is false.
 */
package com.lannomex.bluetooth.anlockblueRent.blescanner;

import android.content.Context;
import android.graphics.Color;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lannomex.bluetooth.anlockblueRent.R;
import com.lannomex.bluetooth.anlockblueRent.utility.ColoredSnackbar;
import com.lannomex.bluetooth.anlockblueRent.utility.SecurityEncode;
import com.lannomex.bluetooth.blehomelibrary.BleScanNew.LannomexBleDeviceItem;

import java.util.List;

public class ScanAdapter extends RecyclerView.Adapter<ScanAdapter.ViewHolder> {

    private static final String TAG = "ScanAdapter";
    private List<LannomexBleDeviceItem> mDataList;
    private OnItemClickListener mOnItemClickListener = null;
    private Context mContext;
    /**
     * -1 means no type filter; any other value restricts which new devices update admits.
     */
    private int scanType = -1;
    /**
     * When false, taps on waiting-for-initialisation devices show a snackbar instead of reaching
     * the listener.
     */
    private boolean showInitDevice = true;
    /**
     * Becomes true on the first tap and never resets. From then on, bind no longer restores the
     * normal background, so recycled rows keep whatever background they last had.
     */
    private boolean isClick = false;
    private boolean isControlDoor =false;
    // 提供一个带参的构造函数
    public ScanAdapter(Context context,List<LannomexBleDeviceItem> mList) {
        mDataList = mList;
        mContext = context;
    }
    /**
     * The list is stored by reference, so update and clearDevices change the caller's list too.
     */
    public ScanAdapter(Context context,List<LannomexBleDeviceItem> mList,int vscanType,boolean showinit) {
        mDataList = mList;
        mContext = context;
        scanType =vscanType;
        showInitDevice = showinit;
    }
    // 创建ViewHolder
    public class ViewHolder extends RecyclerView.ViewHolder {
        private TextView mTvTitle;
        private TextView mTvMac;
        private TextView mTvDevicetype;
        private TextView mTvVoltage;
        private TextView mTvRssi;
        private ImageView mIvRssi;
        private LinearLayout mItemView;
        private ImageView mIvOver;
        private ImageView mImgLockkey;
        public ViewHolder(View itemView) {
            super(itemView);
            mTvTitle = (TextView) itemView.findViewById(R.id.item_tv);
            mTvMac = (TextView) itemView.findViewById(R.id.item_mac);
            mTvDevicetype = (TextView) itemView.findViewById(R.id.item_devicetype);
            mTvVoltage =(TextView)itemView.findViewById(R.id.item_voltage);
            mTvRssi = (TextView)itemView.findViewById(R.id.item_rssi);
            mIvRssi = (ImageView)itemView.findViewById(R.id.item_image_rssi);
            mItemView = (LinearLayout)itemView.findViewById(R.id.linear_deivceitem);
            mIvOver =(ImageView)itemView.findViewById(R.id.item_imgover);
            mImgLockkey =(ImageView)itemView.findViewById(R.id.item_imglockkey);
        }
    }

    // 创建新View，被LayoutManager所调用
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent,
                                         int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycleritem, parent, false);
        ViewHolder vh = new ViewHolder(view);
        return vh;
    }
    // 将数据与界面进行绑定的操作
    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        TextView tv = holder.mTvTitle;
        TextView tvmac = holder.mTvMac;
        TextView tvdevicetype = holder.mTvDevicetype;
        TextView tvvoltage = holder.mTvVoltage;
        TextView tvrssi = holder.mTvRssi;
        ImageView ivrssi =holder.mIvRssi;
        ImageView ivover = holder.mIvOver;
        ImageView ivLockkey = holder.mImgLockkey;

        final LannomexBleDeviceItem deviceItem = mDataList.get(position);

        tv.setText(String.format("设备名称: %s", deviceItem.name));
        tvmac.setText(String.format("MAC地址: %s", deviceItem.mac));

        // Holders are recycled, so both icons are hidden first; otherwise a row reused from
        // another lock could keep its icons.
        ivover.setVisibility(View.GONE);
        ivLockkey.setVisibility(View.GONE);

        if(!isClick)
            holder.mItemView.setBackground(ContextCompat.getDrawable(mContext, R.drawable.itembackgroundnormal));

        String strDeviceType;
        switch (deviceItem.deviceType) {
            case LannomexBleDeviceItem.DEVICE_TYPE_MDEVICE:
                strDeviceType ="厂商设备";
                break;
            // A raw device type of 0 falls through and is shown as a door lock.
            case 0:
            case LannomexBleDeviceItem.DEVICE_TYPE_LOCK:
                strDeviceType ="门锁";
                break;
            case LannomexBleDeviceItem.DEVICE_TYPE_ELESWITCH:
                strDeviceType ="取电开关";
                break;
            case LannomexBleDeviceItem.DEVICE_TYPE_DOORCONTROL:
                strDeviceType ="门禁/梯控";
                break;
            case LannomexBleDeviceItem.DEVICE_TYPE_BCMSENDER:
                strDeviceType ="蓝牙发卡机";
                break;
            case LannomexBleDeviceItem.DEVICE_TYPE_WIFIGATEWAY:
                strDeviceType ="蓝牙网关";
                break;
            case LannomexBleDeviceItem.DEVICE_TYPE_WAITINIT:
                strDeviceType ="门锁(初使化等待)";
                // This replaces the normal background set just above.
                holder.mItemView.setBackground(ContextCompat.getDrawable(mContext, R.drawable.itembackgroundinit));
                break;
            default:
                strDeviceType ="无法识别类型";
                break;
        }

        ivover.setVisibility(View.GONE);
        // Matching the label catches both type 0 and DEVICE_TYPE_LOCK.
        if(strDeviceType.equals("门锁"))
        {
            // Index 7 is read, so at least 8 manufacturer bytes are required. Shorter or missing
            // data leaves both icons hidden and lockErr untouched.
            if(deviceItem.mdata!= null && deviceItem.mdata.length >7) {
                if (deviceItem.mdata[7] == 0x01) {
                    ivover.setVisibility(View.VISIBLE);
                } else
                    ivover.setVisibility((View.GONE));
                short lockkey = 0;
                //处理门锁ID为0时的异常逻辑
                byte[] lockkeyBytes = {deviceItem.mdata[5], deviceItem.mdata[6]};
                lockkey = SecurityEncode.byte2short(lockkeyBytes);
                if (lockkey == 0) {
                    ivLockkey.setVisibility(View.VISIBLE);
                    deviceItem.lockErr = true;
                } else {
                    ivLockkey.setVisibility(View.GONE);
                    deviceItem.lockErr = false;
                }
            }
        }
        tvdevicetype.setText(String.format("设备类型: %s",strDeviceType));
        // Voltage is kept in tenths of a volt: 36 is shown as "3.6V".
        tvvoltage.setText(String.format("设备电压: %.1fV",(float)deviceItem.voltage /10));
        // Readings below 50 (5.0V) use the alert colour; 0 stays white.
        if(deviceItem.voltage < 50 && deviceItem.voltage != 0)
            tvvoltage.setTextColor(ContextCompat.getColor(mContext,R.color.alert2));
        else
            tvvoltage.setTextColor(Color.WHITE);


        tvrssi.setText(String.format("信号强度: %d",deviceItem.rssi));
        // Each 10 dBm band picks one icon: above -60 gives rssi6 and -100 or lower gives rssi1.
        // For example, -75 falls in (-80, -70] and gets rssi4.
        if(deviceItem.rssi> -60)
            ivrssi.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.rssi6));
        if(deviceItem.rssi <=-60 && deviceItem.rssi > -70)
            ivrssi.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.rssi5));
        if(deviceItem.rssi <=-70 && deviceItem.rssi > -80)
            ivrssi.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.rssi4));
        if(deviceItem.rssi <=-80 && deviceItem.rssi > -90)
            ivrssi.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.rssi3));
        if(deviceItem.rssi <=-90 && deviceItem.rssi > -100)
            ivrssi.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.rssi2));
        if(deviceItem.rssi <= -100)
            ivrssi.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.rssi1));


        //为ItemView设置监听器
        if (mOnItemClickListener != null) {

            // The listener is attached at bind time, but the position is read from the holder when
            // tapped, so it matches the row's current place in the shared list.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    isClick =true;
                    int position = holder.getLayoutPosition();

                    holder.mItemView.setBackground(ContextCompat.getDrawable(mContext, R.drawable.itembackgroundclick));
                    mOnItemClickListener.onItemClick(holder.itemView, position);
                }
            });
        }
        // This runs after the listener above and replaces it, so a waiting-init row never reaches
        // mOnItemClickListener.
        if (!showInitDevice && deviceItem.deviceType == LannomexBleDeviceItem.DEVICE_TYPE_WAITINIT) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Snackbar snackbar  = Snackbar.make(holder.mItemView, "待初使化设备只能用于初使化操作",Snackbar.LENGTH_LONG);
                    ColoredSnackbar.alert(snackbar).show();
                }
            });
        }
    }

    // 获取数据的数量
    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return mDataList == null ? 0 : mDataList.size();
    }

    /**
     * 声明自定义的监听器
     */
    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    /**
     * 给RecyclerAdapter设置监听器的setter方法，供外部调用
     */
    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.mOnItemClickListener = onItemClickListener;
    }

    public void clearDevices() {
        mDataList.clear();
        notifyDataSetChanged();
    }

    /**
     * 更新设备列表
     */
    public void update(List<LannomexBleDeviceItem> results) {
        // Locks the shared list so a batch merge is not interleaved with another update on the
        // same list.
        synchronized (mDataList) {
            for (LannomexBleDeviceItem result : results) {
                // Only name, rssi and deviceType of a known device are refreshed. Its voltage and
                // manufacturer bytes keep the values from when it was first added.
                LannomexBleDeviceItem device = findDevice(result);
                if (device == null) {
                    // With a filter set, a new device is added only when its type equals scanType.
                    // Devices waiting for initialisation reach the else branch and are added
                    // whatever the filter.
                    if (scanType != -1 && result.deviceType != LannomexBleDeviceItem.DEVICE_TYPE_WAITINIT) {
                        if (scanType == LannomexBleDeviceItem.DEVICE_TYPE_LOCK && result.deviceType == LannomexBleDeviceItem.DEVICE_TYPE_WAITINIT) {
                            mDataList.add(result);
                        }
                        if (scanType == result.deviceType) {
                            mDataList.add(result);
                        }
                    } else
                        mDataList.add(result);
                } else {
                    device.name = result.name;
                    device.rssi = result.rssi;
                    device.deviceType = result.deviceType;
                }
            }
            // One refresh per batch rather than per device.
            notifyDataSetChanged();
        }
    }

    private LannomexBleDeviceItem findDevice(LannomexBleDeviceItem result) {
        for (LannomexBleDeviceItem device : mDataList) {
            // MACs are compared after trimming, so padded and unpadded forms match.
            if (result.mac.trim().equals(device.mac.trim()))
                return device;
        }
        return null;
    }
}
