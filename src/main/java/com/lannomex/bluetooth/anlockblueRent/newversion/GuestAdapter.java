/*
 * Binds a list of DataRent rental records to ListView rows, recycling each inflated row through a
 * ViewHolder stored in the row's tag. Each row shows the guest's name, state, ID number, phone and
 * start-to-end period. The icon and state colour are chosen from the rental state. After that, an
 * end time already in the past overrides the icon and the period's colour. The adapter keeps the
 * caller's list reference, so the caller edits that list and calls notifyDataSetChanged to redraw.
 */
package com.lannomex.bluetooth.anlockblueRent.newversion;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lannomex.bluetooth.anlockblueRent.R;
import com.lannomex.bluetooth.anlockblueRent.hotel.DataRent;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class GuestAdapter extends BaseAdapter {
    private List<DataRent> mList;
    private Context mContext;

    /**
     * Holds the child views looked up once per inflated row, so recycled rows skip findViewById.
     */
    private class ViewHolder{
        private ImageView imgShow;
        private TextView txtname;
        private TextView txtidcard;
        private TextView txtrenttime;
        private TextView txtmobile;
        private TextView txtstate;
    }

    public GuestAdapter(Context mContext, List<DataRent> mList) {
        this.mContext = mContext;
        this.mList = mList;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, not the DataRent; callers read the record from their own
        // list, as RoomContentFragment does with mActivity.rentlist.get(position).
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        GuestAdapter.ViewHolder viewHolder;
        DataRent data = mList.get(position);

        if (convertView==null){
           viewHolder=new GuestAdapter.ViewHolder();
           convertView= LayoutInflater.from(parent.getContext()).inflate(R.layout.guest_list_content,parent,false);

            viewHolder.imgShow = (ImageView) convertView.findViewById(R.id.imageView);
            viewHolder.txtname=(TextView)convertView.findViewById(R.id.txtrentname);
            viewHolder.txtidcard=(TextView)convertView.findViewById(R.id.txtrentidcard);
            viewHolder.txtrenttime=(TextView)convertView.findViewById(R.id.txtrenttime);
            viewHolder.txtmobile=(TextView)convertView.findViewById(R.id.txtrentmobile);
            viewHolder.txtstate=(TextView)convertView.findViewById(R.id.txtrentstate);

            // Stored as the tag so the else branch below can recover the same holder when ListView
            // hands this row back for reuse.
            convertView.setTag(viewHolder);
        }else{
            viewHolder = (GuestAdapter.ViewHolder) convertView.getTag();
        }

        // Each field is trimmed before display, so a null name, state, ID or phone throws
        // NullPointerException out of getView.
        viewHolder.txtname.setText("姓名:"+data.getCustname().trim());
        viewHolder.txtstate.setText("状态:"+data.getRentstate().trim());
        viewHolder.txtidcard.setText("证件号码:"+data.getCustcardid().trim());
        viewHolder.txtmobile.setText("联系电话:"+data.getCustmobile().trim());
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Server timestamps arrive in the form yyyy-MM-ddTHH:mm:ss; replacing the T with a space
        // gives the yyyy-MM-dd HH:mm:ss shape that sdf parses below.
        viewHolder.txtrenttime.setText("时间段:"+data.getStarttime().replace("T"," ")+"->"+data.getEndtime().replace("T"," "));
        // The switch has no default branch, so a state other than these two leaves the icon and
        // state colour that a recycled row last showed.
        switch (data.getRentstate().trim()){
            case "登记":
                viewHolder.imgShow.setImageDrawable( ContextCompat.getDrawable(mContext,R.drawable.guest));
                viewHolder.txtstate.setTextColor(ContextCompat.getColor(mContext,R.color.dialog_title));
                break;
            case "入住":
                viewHolder.imgShow.setImageDrawable( ContextCompat.getDrawable(mContext,R.drawable.guestgreen));
                viewHolder.txtstate.setTextColor(ContextCompat.getColor(mContext,R.color.info));
                break;
        }

        // A parse failure is swallowed here. The row then keeps the icon from the state switch and
        // the period's previous colour.
        try {
            // This runs after the switch so that an expired booking's black icon and alert colour
            // win over the state-based choice.
            Date datae = sdf.parse(data.getEndtime().replace("T", " "));
            Date now=new Date();
            if (datae.getTime()< now.getTime()){
                viewHolder.imgShow.setImageDrawable( ContextCompat.getDrawable(mContext,R.drawable.guestblack));
                viewHolder.txtrenttime.setTextColor(ContextCompat.getColor(mContext,R.color.alert));
            } else {//复用的行恢复与其它资料相同的颜色
                viewHolder.txtrenttime.setTextColor(viewHolder.txtmobile.getTextColors());
            }
        } catch (Exception ex) {

        }

        return convertView;
    }
}
