/*
 * Shows a list of DataApartuser records as rows of apartuser_list_item, one row per element. The
 * list is held by reference, not copied, so the caller changes it and then calls
 * notifyDataSetChanged to redraw. Each inflated row keeps its ViewHolder in its tag so that
 * recycled rows skip the findViewById lookups.
 */
package com.lannomex.bluetooth.anlockblueRent.newversion;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lannomex.bluetooth.anlockblueRent.R;
import com.lannomex.bluetooth.anlockblueRent.newversion.datatype.DataApartuser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * 管家帐号列表适配器
 */
public class ApartuserAdapter extends BaseAdapter {
    /**
     * The caller's list itself; getCount and getView read it on every call, so the rows always
     * follow its current contents.
     */
    private ArrayList<DataApartuser> mList;
    /**
     * One formatter shared by all rows; it is only used from getView, which runs on the UI thread.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Caches a row's four TextViews so that a recycled row can be filled without searching its
     * view tree again.
     */
    private class ViewHolder {
        private TextView txtname;
        private TextView txtmobile;
        private TextView txtremark;
        private TextView txtcreatetime;
    }

    public ApartuserAdapter(Context mContext, ArrayList<DataApartuser> mList) {
        this.mList = mList;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        DataApartuser data = mList.get(position);

        if (convertView == null) {
            viewHolder = new ViewHolder();
            // attachToRoot is false because the ListView adds the returned row itself; passing
            // parent still applies its layout parameters.
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.apartuser_list_item, parent, false);

            viewHolder.txtname = (TextView) convertView.findViewById(R.id.txtapartuseritemname);
            viewHolder.txtmobile = (TextView) convertView.findViewById(R.id.txtapartuseritemmobile);
            viewHolder.txtremark = (TextView) convertView.findViewById(R.id.txtapartuseritemremark);
            viewHolder.txtcreatetime = (TextView) convertView.findViewById(R.id.txtapartuseritemtime);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Every field is rewritten on each call because a recycled row still shows the previous
        // item's text. This is also why a null CreateTime sets the bare label rather than leaving
        // the field alone. UserName, Mobile and Remark must be non-null, since each is trimmed.
        viewHolder.txtname.setText("帐号:" + data.UserName.trim());
        viewHolder.txtmobile.setText("手机:" + data.Mobile.trim());
        viewHolder.txtremark.setText("备注:" + data.Remark.trim());
        //新添加的管家没有创建时间
        if (data.CreateTime != null)
            viewHolder.txtcreatetime.setText("创建时间:" + sdf.format(data.CreateTime));
        else
            viewHolder.txtcreatetime.setText("创建时间:");

        return convertView;
    }
}
