/*
 * Builds a progress layout in code, with a horizontal row holding a spinner and a message, instead
 * of inflating one. The constructor is private, so dialogs come only from createDialog. Neither
 * the Back key nor an outside touch cancels it, so only dismiss() closes it.
 */
package com.lannomex.bluetooth.anlockblueRent.utility;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A small modal "please wait" dialog: a spinner and a message. dismiss() may be called from a
 * worker thread (Dialog posts it to its own thread).
 */
public class CommProgressDialog extends Dialog {

    private TextView txtMessage;

    private CommProgressDialog(Context context, int theme) {
        super(context, theme);
        // The 16 dp padding is converted to pixels for the current screen: at density 2.0 it is 32
        // px, and the cast truncates any fraction.
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                context.getResources().getDisplayMetrics());
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setPadding(pad, pad, pad, pad);
        layout.setBackgroundColor(Color.WHITE);
        layout.addView(new ProgressBar(context));
        txtMessage = new TextView(context);
        txtMessage.setPadding(pad, 0, 0, 0);
        txtMessage.setTextColor(Color.BLACK);
        layout.addView(txtMessage);
        setContentView(layout);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    /**
     * @param theme 对话框主题, 0为默认主题
     */
    public static CommProgressDialog createDialog(Context context, int theme) {
        return new CommProgressDialog(context, theme);
    }

    /**
     * Unlike dismiss, this changes a TextView and must be called on the UI thread.
     */
    public void setMessage(String message) {
        txtMessage.setText(message);
    }
}
