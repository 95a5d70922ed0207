/*
 * Dialog that lists the users stored in the lock of the host ShowRoomActivity's current room and
 * lets the operator sync them. Creating it sends the get-all-users command and shows the spinner.
 * makeSysc compares userlist with the host's rentlist into a SynQueue and labels the sync button
 * with its size. Pressing the button hands that queue to the host to run, and syncFinish hides the
 * spinner. The adapter shows the same userlist object, so changes to the list appear once mAdapter
 * is notified.
 */
package com.lannomex.bluetooth.anlockblueRent.newversion;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lannomex.bluetooth.anlockblueRent.GlobalData;
import com.lannomex.bluetooth.anlockblueRent.R;
import com.lannomex.bluetooth.blehomelibrary.LockUser;
import com.beardedhen.androidbootstrap.BootstrapButton;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.ArrayList;

public class ShowLockuserFragment extends DialogFragment {
    private static final String TAG = ShowLockuserFragment.class.getSimpleName();

    //存储数据
    ArrayList<LockUser> userlist;//锁内用户
    public LockuserAdapter mAdapter;//适配器
    //界面对象
    ListView listview;
    TextView txtTitle;
    AVLoadingIndicatorView avlProgress;
    BootstrapButton btnSysuser;//同步按钮
    public SynQueue synQueue;
    ShowRoomActivity mActivity = null;

    /**
     * The list is held only in a field. A dialog the framework recreates has none, so onAttach gives
     * it the host's lockuserlist, the list the host passes here. InitView reads its size at once.
     */
    public static ShowLockuserFragment newInstance(ArrayList<LockUser> userlist) {
        ShowLockuserFragment f = new ShowLockuserFragment();
        f.userlist = userlist;
        return f;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast means only a ShowRoomActivity can host this dialog; any other host throws
        // ClassCastException here.
        mActivity = (ShowRoomActivity) context;
        if (userlist == null) userlist = mActivity.lockuserlist;//重建的对话框显示房间的锁内用户列表
    }

    @Override
    public AlertDialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        View dialogView = LayoutInflater.from(getActivity()).inflate(//
                R.layout.fragment_show_lockuser, null);

        // InitView must run before showProgress below, because showProgress uses the views
        // InitView finds.
        InitView(dialogView);

        AlertDialog dialog = builder.setView(dialogView).create();
        dialog.setCanceledOnTouchOutside(false);
        // mActivity is already set here because onAttach runs before onCreateDialog; the lock key
        // is trimmed before it is sent.
        mActivity.bleDevice.BleGetAllUserForAdmin(mActivity.curhouse.getLockkey().trim());//发起获取锁内所有用户命令
        showProgress();
        return dialog;
    }

    /**
     * @explain: 界面初始化
     */
    public void    InitView(View view) {
        avlProgress = (AVLoadingIndicatorView) view.findViewById(R.id.avllockuserprogress);
        btnSysuser = (BootstrapButton) view.findViewById(R.id.btnroomsync);
        btnSysuser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // If no queue has been built yet, or the queue is empty, the click does nothing
                // and no progress is shown.
                if (synQueue == null) {
                    return;
                }
                if (synQueue.isEmpty()) {
                    return;
                }
                showProgress();
                //传递同步队列给房间管理
                mActivity.synqueue = synQueue;
                mActivity.ExecuteSynQueue();
            }
        });

        txtTitle = (TextView) view.findViewById(R.id.txtscantitle);
        txtTitle.setText(String.format("锁内用户列表(%d人)", userlist.size()));
        listview = (ListView) view.findViewById(R.id.lockuserlist);
        mAdapter = new LockuserAdapter(mActivity, userlist);
        listview.setAdapter(mAdapter);
    }

    public void showProgress() {
        avlProgress.setVisibility(View.VISIBLE);
        // Rewrites the title so the count matches userlist, which may have grown since InitView
        // set it.
        txtTitle.setText(String.format("锁内用户列表(%d人)", userlist.size()));
        listview.setEnabled(false);
    }

    public void hideProgress() {
        avlProgress.setVisibility(View.GONE);
        listview.setEnabled(true);
    }

    /**
     * @explain: 同步数据
     */
    public void makeSysc() {
        // If MakeSysQueue throws, synQueue keeps its previous value; any exception in this block
        // is only shown through ShowFailMsg.
        try {
            //有哪些用户，需要下发哪些，从服务器哪些用户删除
            //获取队列
            synQueue = mActivity.MakeSysQueue(userlist, mActivity.rentlist);
            if (synQueue.qlist.size() > 0) {
                btnSysuser.setEnabled(true);
                // Appends the count to whatever the button shows now; for example, a label X with
                // 3 queued commands becomes X(3).
                btnSysuser.setText(String.format("%s(%d)", btnSysuser.getText(), synQueue.qlist.size()));
            } else {
                btnSysuser.setEnabled(false);
                btnSysuser.setText("无数据同步");
            }
        } catch (Exception ex) {
            GlobalData.ShowFailMsg(mActivity,ex.getMessage());
        }
    }

    /**
     * Only hides the spinner and re-enables the list; the title count is not refreshed here.
     */
    public void syncFinish() {
        hideProgress();
    }
}
