/*
 * List adapter that shows a title row above the BLE devices found in a scan, or a placeholder row
 * when none have been found yet. Row 0 is always the title, and rows 1..n map to list indexes
 * 0..n-1. When the list is empty, getCount reports 2 and row 1 becomes the placeholder.
 * addOrUpdateDevice and clearDevices change the list and notify the view, and getView binds each
 * row by its view type.
 */
package com.lannomex.bluetooth.anlockblueRent.wifibox;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lannomex.bluetooth.anlockblueRent.R;
import com.lannomex.bluetooth.blehomelibrary.BleDeviceItem;

import java.util.ArrayList;
import java.util.Comparator;

public class WifiboxAdapter extends BaseAdapter
{
    /**
     * Sentinel RSSI meaning there is no reading; device rows with this value hide the signal icon.
     */
    static final int NO_RSSI = -115;

    private static final int TYPE_TITLE = 0;
    private static final int TYPE_ITEM = 1;
    private static final int TYPE_EMPTY = 2;

    /**
     * Backing device list; list row p reads index p-1 because row 0 is taken by the title.
     */
    private final ArrayList<BleDeviceItem> mListValues;
    private final Context mContext;

    public WifiboxAdapter(Context c)
    {
        super();
        mListValues = new ArrayList<BleDeviceItem>();
        mContext = c;
    }

    /**
     * Orders devices strongest signal first: -50 sorts before -80, and equal RSSIs compare as 0.
     */
    class SortByRssi implements Comparator {
        public int compare(Object o1, Object o2) {
            BleDeviceItem s1 = (BleDeviceItem) o1;
            BleDeviceItem s2 = (BleDeviceItem) o2;
            if (s1.getDeivceRssi() > s2.getDeivceRssi()) {
                return -1;
            } else if (s1.getDeivceRssi() == s2.getDeivceRssi()) {
                return 0;
            }
            return 1;
        }
    }

    @Override
    public boolean areAllItemsEnabled()
    {
        return false;
    }

    /**
     * Only device rows respond to taps; the title and the placeholder return false.
     */
    @Override
    public boolean isEnabled(int position)
    {
        return getItemViewType(position) == TYPE_ITEM;
    }

    @Override
    public int getViewTypeCount()
    {
        return 3;
    }

    @Override
    public int getItemViewType(int position)
    {
        // With no devices the count is 2, so position 1 is the placeholder. With devices, the
        // isEmpty check fails and the last position is a device row.
        if (position == 0)
        {
            return TYPE_TITLE;
        }
        else if (position == getCount() - 1 && mListValues.isEmpty())
        {
            return TYPE_EMPTY;
        }
        else
        {
            return TYPE_ITEM;
        }
    }

    @Override
    public int getCount()
    {
        // One extra row for the title, plus a placeholder when empty: 0 devices give 2 rows, 3
        // devices give 4.
        return (mListValues.isEmpty() ? 2 : mListValues.size() + 1);
    }

    @Override
    public Object getItem(int position)
    {
        if (position == 0)
        {
            // Returns a string resource id, which getView casts back to Integer for setText.
            return R.string.scanner_wifibox_subtitle;
        }
        else
        {
            return mListValues.get(position - 1);
        }
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        final LayoutInflater inflater = LayoutInflater.from(mContext);

        // A recycled convertView is reused as it is, because getViewTypeCount declares 3 types and
        // ListView passes back only a view of the same type.
        switch (getItemViewType(position))
        {
            case TYPE_TITLE:
                if (convertView == null)
                {
                    convertView = inflater.inflate(R.layout.device_list_title, parent, false);
                }
                final TextView title = (TextView) convertView;
                title.setText((Integer) getItem(position));
                break;
            case TYPE_EMPTY:
                if (convertView == null)
                {
                    convertView = inflater.inflate(R.layout.device_list_empty, parent, false);
                }
                break;
            default:
                if (convertView == null)
                {
                    convertView = inflater.inflate(R.layout.device_list_row, parent, false);
                    // The holder is created only on first inflation and kept as the view's tag, so
                    // later binds skip findViewById.
                    final ViewHolder holder = new ViewHolder();
                    holder.name = (TextView) convertView.findViewById(R.id.name);
                    holder.address = (TextView) convertView.findViewById(R.id.address);
                    holder.rssi = (ImageView) convertView.findViewById(R.id.rssi);
                    convertView.setTag(holder);
                }

                final BleDeviceItem device = (BleDeviceItem) getItem(position);
                final ViewHolder holder = (ViewHolder) convertView.getTag();

                final String name = device.getDeviceName();
                holder.name.setText(name != null ? name : mContext.getString(R.string.not_available));
                holder.address.setText(device.getDeviceAddr() + "  (" + device.getDeivceRssi() + "db)");
                if (device.getDeivceRssi() != NO_RSSI)
                {
                    // Maps RSSI linearly from -127..20 dB onto an image level of 0..100. For
                    // example, -60 gives 100*67/147 = 45.58, which truncates to 45.
                    int rssiPercent = (int) (100.0f * (127.0f + device.getDeivceRssi()) / (127.0f + 20.0f));
                    holder.rssi.setImageLevel(rssiPercent);
                    holder.rssi.setVisibility(View.VISIBLE);
                }
                else
                {
                    holder.rssi.setVisibility(View.GONE);
                }

                // Colours are set on every bind, so a recycled row never keeps a colour from
                // earlier use.
                holder.name.setTextColor(0xff000000);
                holder.address.setTextColor(0xff000000);
                break;
        }

        return convertView;
    }

    public void clearDevices()
    {
        mListValues.clear();
        notifyDataSetChanged();
    }

    public void addOrUpdateDevice(BleDeviceItem device)
    {
        // The match uses BleDeviceItem.equals. On a hit, only the stored item's RSSI is refreshed,
        // so its position and other fields stay as they were.
        final int indexInNotBonded = mListValues.indexOf(device);
        if (indexInNotBonded >= 0)
        {
            final BleDeviceItem previousDevice = mListValues.get(indexInNotBonded);
            previousDevice.setDeivceRssi(device.getDeivceRssi());
            notifyDataSetChanged();
        }
        else {
            mListValues.add(device);
            notifyDataSetChanged();
        }
    }

    private class ViewHolder
    {
        private TextView name;
        private TextView address;
        private ImageView rssi;
    }
}
