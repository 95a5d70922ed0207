/*
 * Binds LockUser entries to list rows showing the user number, lock account name and the start and
 * end of the user's validity window. Rows are recycled through a ViewHolder kept in each row's
 * tag. The adapter keeps the caller's list reference; after changing that list, the caller calls
 * UpdataData to redraw and log the new size.
 */
package com.lannomex.bluetooth.anlockblueRent.newversion;

import android.content.Context;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lannomex.bluetooth.anlockblueRent.R;
import com.lannomex.bluetooth.blehomelibrary.LockUser;

import java.text.SimpleDateFormat;
import java.util.List;

public class LockuserAdapter extends BaseAdapter {
    private List<LockUser> mList;
    private Context mContext;
    private  static final int LEVEL_CARD=1;
    private static final int LEVEL_FINGER=2;
    /**
     * Maps the two level constants to ARGB colours; it is filled once by the static initialiser
     * and shared by all instances.
     */
    private static final SparseIntArray mColors = new SparseIntArray();
    /**
     * One formatter per adapter, reused for every row; getView runs on the UI thread, so rows are
     * never formatted concurrently.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    static {
        mColors.put(LEVEL_CARD, 0xFF009CDE );
        mColors.put(LEVEL_FINGER, 0xFFB8B056);
    }

    private class ViewHolder{
                private   TextView userid;
                private   TextView username;
                private   TextView userrenttimestart;
                private   TextView userrenttimeend;

    }

    /**
     * Redraws every row from the current contents of mList, then logs its size under the tag
     * logadapter.
     */
    public void UpdataData(){
        notifyDataSetChanged();
        Log.w("logadapter",String.valueOf(mList.size()));
    }

    public LockuserAdapter(Context mContext, List<LockUser> mList) {
        this.mContext = mContext;
        this.mList = mList;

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
    public View getView(int position, View convertView, ViewGroup parent) {
         ViewHolder viewHolder;
         LockUser datauser= mList.get(position);

         if (convertView==null){
             viewHolder=new ViewHolder();
             convertView= LayoutInflater.from(parent.getContext()).inflate(R.layout.lockuser_list_item,parent,false);

             viewHolder.userid=(TextView)convertView.findViewById(R.id.txtlockuserid);
             viewHolder.username=(TextView)convertView.findViewById(R.id.txtlockusername);
             viewHolder.userrenttimestart=(TextView)convertView.findViewById(R.id.txtlockusertimestart);
             viewHolder.userrenttimeend=(TextView)convertView.findViewById(R.id.txtlockusertimeend);

             convertView.setTag(viewHolder);
         }else{
             // A recycled row already carries its holder, so only the text is rebound below.
             viewHolder = (ViewHolder) convertView.getTag();
         }

        viewHolder.userid.setText(String.format("编号:%d",datauser.getUserid()));
        viewHolder.username.setText(String.format("锁用户帐号:%s",datauser.getUsername()));
        // SimpleDateFormat.format accepts only a Date or a Number, so the limited start and end
        // values must be one of those; anything else throws IllegalArgumentException.
        viewHolder.userrenttimestart.setText(String.format("起始时间:%s",sdf.format(datauser.getLimitedstart())));
        viewHolder.userrenttimeend.setText(String.format("结束时间:%s",sdf.format(datauser.getLimitedend())));

        return convertView;
    }
}
