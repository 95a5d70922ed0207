/*
 * Time picker dialog that forwards its arguments unchanged to TimePickerDialog and resets the
 * shared GlobalData.isshow flag in onStop.
 */
package com.lannomex.bluetooth.anlockblueRent.utility;

import android.app.TimePickerDialog;
import android.content.Context;

import com.lannomex.bluetooth.anlockblueRent.GlobalData;

public class MyTimePickerDialog extends TimePickerDialog {

    public MyTimePickerDialog(Context context, OnTimeSetListener callBack, int hourofday, int minute, boolean is24) {
        super(context, callBack, hourofday, minute, is24);
    }

    @Override
    protected void onStop()
    {
        //清除全局标志,对话框已关闭.
        GlobalData.isshow = false;
    }
}
