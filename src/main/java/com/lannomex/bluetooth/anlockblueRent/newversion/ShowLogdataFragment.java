/*
 * Dialog that pages through a lock's log over Bluetooth. The host is either ShowRoomActivity,
 * which queries by its current room's lock key, or MainActivity, which queries with an empty key.
 * onCreateDialog requests getcount entries from startindex and shows the spinner. Each result page
 * goes to addPage, which appends it to recordlist, moves startindex on and hides the spinner.
 * Scrolling to the last row requests the next page until a short page marks the end. Closing the
 * view disconnects MainActivity's rent device.
 */
package com.lannomex.bluetooth.anlockblueRent.newversion;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.lannomex.bluetooth.anlockblueRent.GlobalData;
import com.lannomex.bluetooth.anlockblueRent.MainActivity;
import com.lannomex.bluetooth.anlockblueRent.R;
import com.lannomex.bluetooth.blehomelibrary.LogData;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.ArrayList;
import java.util.List;

//fragment出现后，就执行查询锁的LOG
public class ShowLogdataFragment extends DialogFragment implements AbsListView.OnScrollListener {
    private static final String TAG = ShowLogdataFragment.class.getSimpleName();

    ListView listview;
    TextView txtTitle;//标题
    AVLoadingIndicatorView avlProgress;
    //定义从LOG列表中取多少条数据
    public int startindex = 1;
    /**
     * Page size: addPage advances startindex by this amount and treats any page shorter than it as
     * the last one.
     */
    public int getcount = 20;
    //已取到最后一页(不足getcount条), 不再查询
    public boolean isLastPage = false;
    ShowRoomActivity mActivity = null;
    private MainActivity mainActivity = null;
    private Context mContext;
    /**
     * The adapter holds this same list, so addAll followed by notifyDataSetChanged is enough to
     * show new rows.
     */
    public List<LogData> recordlist = new ArrayList<>();//锁内记录
    public LogAdapterNew mAdapter;//适配器

    public static ShowLogdataFragment newInstance() {
        ShowLogdataFragment f = new ShowLogdataFragment();
        return f;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
        // Any host that is not a ShowRoomActivity is cast to MainActivity, so a third kind of host
        // throws ClassCastException.
        if (context instanceof ShowRoomActivity) {
            mActivity = (ShowRoomActivity) context;
        } else {
            mainActivity = (MainActivity) context;
        }
    }

    @Override
    public AlertDialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        View dialogView = LayoutInflater.from(getActivity()).inflate(//
                R.layout.fragment_show_logdata, null);

        // The views must exist before the showProgress call below touches them.
        InitView(dialogView);

        AlertDialog dialog = builder.setView(dialogView).create();
        dialog.setCanceledOnTouchOutside(false);
        //启动查看LOG
        if (mActivity != null)
            mActivity.bleDevice.BleGetLockLog(mActivity.curhouse.getLockkey(), startindex, getcount);//发起查询LOG命令
        if (mainActivity != null)
            mainActivity.bleRentDevice.BleGetLockLog("", startindex, getcount);//发起查询LOG命令
        showProgress();
        return dialog;
    }

    /**
     * 一页日志结果(BleGetLockLog)到达: 加入列表, 下一页从本页之后开始; 不足一页时已到日志末尾
     */
    public void addPage(String value) {
        List<LogData> page = GlobalData.ParseLogData(value);
        // Example: with startindex 1, a 20-entry page gives 21 and isLastPage false; a following
        // 7-entry page gives 41 and isLastPage true.
        startindex += getcount;
        isLastPage = page.size() < getcount;
        // An empty page adds nothing, but it still hides the spinner and, being shorter than
        // getcount, ends paging.
        if (page.size() > 0) {
            recordlist.addAll(page);
            mAdapter.notifyDataSetChanged();
        }
        hideProgress();
    }

    public void showProgress() {
        avlProgress.setVisibility(View.VISIBLE);
        listview.setEnabled(false);
    }

    public void hideProgress() {
        avlProgress.setVisibility(View.GONE);
        listview.setEnabled(true);
    }

    /**
     * @explain: 初始化界面
     */
    public void InitView(View view) {
        avlProgress = (AVLoadingIndicatorView) view.findViewById(R.id.avllogprogress);
        txtTitle = (TextView) view.findViewById(R.id.txtscantitle);
        listview = (ListView) view.findViewById(R.id.logdatalist);
        mAdapter = new LogAdapterNew(mContext, recordlist);
        listview.setAdapter(mAdapter);
        listview.setOnScrollListener(this);
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
        Log.w(TAG, String.format("scrollstate=%d", scrollState));
    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount,
                         int totalItemCount) {
        // On an empty list, 0 + 0 == 0 also counts as reaching the end, so right after creation
        // only the visible spinner stops a second request. Any exception in this block is
        // swallowed.
        try {
            Log.w(TAG, String.format("totalItemCount=%d", totalItemCount));
            // Asks for the next page when the last row is visible, unless the last page has come
            // or a request is still on its way (progress shown).
            if (!isLastPage && avlProgress.getVisibility() != View.VISIBLE
                    && firstVisibleItem + visibleItemCount == totalItemCount) {//已经滚动到最后一个记录
                if (mActivity != null)
                    mActivity.bleDevice.BleGetLockLog(mActivity.curhouse.getLockkey(), startindex, getcount);//发起查询LOG命令
                if (mainActivity != null)
                    mainActivity.bleRentDevice.BleGetLockLog("", startindex, getcount);//发起查询LOG命令
                showProgress();//显示进度信息
            }
        } catch (Exception ex) {
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Only a MainActivity host's device is disconnected; a ShowRoomActivity host's connection
        // is left open.
        if (mainActivity != null) {
            mainActivity.bleRentDevice.BleDisconnect();
        }
    }
}
