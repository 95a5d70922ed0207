/*
 * Shows lock log entries (LogData) as numbered rows of logdata_list_item. It reads the caller's
 * list by reference and reuses recycled rows through a ViewHolder kept in each row's tag. It
 * formats each entry's open time with one shared formatter.
 */
package com.lannomex.bluetooth.anlockblueRent.newversion;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lannomex.bluetooth.anlockblueRent.R;
import com.lannomex.bluetooth.blehomelibrary.LogData;

import java.text.SimpleDateFormat;
import java.util.List;

/**
 * 开锁日志列表适配器
 */
public class LogAdapterNew extends BaseAdapter {
    /**
     * The caller's list, not a copy; adding pages to it and calling notifyDataSetChanged extends
     * the rows.
     */
    private List<LogData> mList;
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private class ViewHolder {
        private TextView txtno;
        private TextView txtcontent;
        private TextView txttime;
    }

    public LogAdapterNew(Context mContext, List<LogData> mList) {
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
        LogData data = mList.get(position);

        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.logdata_list_item, parent, false);

            viewHolder.txtno = (TextView) convertView.findViewById(R.id.txtlogitemno);
            viewHolder.txtcontent = (TextView) convertView.findViewById(R.id.txtlogitemcontent);
            viewHolder.txttime = (TextView) convertView.findViewById(R.id.txtlogitemtime);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // The row number comes from the position, not from LogData, so it is 1-based in list
        // order: position 0 shows "1" and position 9 shows "10".
        viewHolder.txtno.setText(String.valueOf(position + 1));
        viewHolder.txtcontent.setText(data.getContent());
        // With no open time the field is set to the empty string, which clears any time left in a
        // recycled row.
        if (data.getOpentime() != null)
            viewHolder.txttime.setText(sdf.format(data.getOpentime()));
        else
            viewHolder.txttime.setText("");

        return convertView;
    }
}
