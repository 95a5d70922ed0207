/*
 * Custom progress dialog with a title, a message and an animated loading indicator. newInstance
 * stores these values in the fragment arguments, and onCreateDialog reads them back, so a dialog
 * rebuilt by the system shows the same text. SetMessage and SetErrorDialog restyle the live
 * dialog. They use views found in InitView and mContext from onAttach, so they may only be called
 * after the dialog has been created.
 */
package com.lannomex.bluetooth.anlockblueRent.newversion;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lannomex.bluetooth.anlockblueRent.R;
import com.wang.avi.AVLoadingIndicatorView;

/*
    function:自定义进度对话框
 */
public class BleProgressDialog  extends DialogFragment {
    private String mTitle;
    private String mMessage;
    private TextView txtTitle;
    private TextView txtMessage;
    private RelativeLayout titlePanel;
    private Context mContext;
    private AVLoadingIndicatorView avProgress;
    private int showAttr;
    /** Create a new instance of BleProgressDialog with the given title and message.
     * The loading indicator is always shown initially. */
    public static BleProgressDialog newInstance(String title,String message,int showattr) {
        BleProgressDialog f = new BleProgressDialog();
        f.mTitle = title;
        f.mMessage = message;
        f.showAttr = showattr;
        // The showattr argument is replaced with VISIBLE, so the indicator always starts out
        // shown.
        f.showAttr = View.VISIBLE;
        //参数保存标题、信息和进度显示,重建的对话框从中读取
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        args.putInt("showattr", f.showAttr);
        f.setArguments(args);
        return f;
    }
    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        mContext =activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();

    }
    @Override
    public AlertDialog onCreateDialog(Bundle savedInstanceState) {
        // The arguments are only set by newInstance; an instance created any other way has null
        // arguments and throws here.
        mTitle = getArguments().getString("title");
        mMessage = getArguments().getString("message");
        showAttr = getArguments().getInt("showattr");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
        View dialogView = layoutInflater.inflate(R.layout.fragment_ble_progress_dialog, null);
        InitView(dialogView);
        AlertDialog dialog = builder.setView(dialogView).create();
        // Touches outside the dialog do not dismiss it; cancelability by the back key is left at
        // the DialogFragment default.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
    private void InitView(View view)
    {
        txtTitle = (TextView) view.findViewById(R.id.txt_progress_title);
        txtMessage = (TextView) view.findViewById(R.id.txt_progress_message);
        titlePanel = (RelativeLayout)view.findViewById(R.id.linear_custdialog);
        txtTitle.setText(mTitle);
        txtMessage.setText(mMessage);
        avProgress = (AVLoadingIndicatorView) view.findViewById(R.id.iv_progress_loading);
        avProgress.setVisibility(showAttr);
    }
    /**
     * Switches the dialog to its progress look: primary-colour title bar with the indicator
     * visible. The title stays the same.
     */
    public void SetMessage(String message)
    {
        showAttr = View.VISIBLE;
        mMessage = message;
        txtTitle.setText(mTitle);
        txtMessage.setText(mMessage);
        titlePanel.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorPrimary));
        avProgress.setVisibility(showAttr);
    }
    /**
     * Switches the dialog to its error look: alert-colour title bar with the indicator hidden. The
     * original title is kept.
     */
    public void SetErrorDialog(String errmsg)
    {
        showAttr = View.GONE;
        mMessage = errmsg;
        txtTitle.setText(mTitle);
        txtMessage.setText(mMessage);
        titlePanel.setBackgroundColor(ContextCompat.getColor(mContext, R.color.alert));
        avProgress.setVisibility(showAttr);
    }
}
