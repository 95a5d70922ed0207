/*
 * Date picker dialog that sets a caller-supplied title only when it is non-blank, and resets the
 * shared GlobalData.isshow flag when the dialog stops.
 */
package com.lannomex.bluetooth.anlockblueRent.utility;

import android.app.DatePickerDialog;
import android.content.Context;

import com.lannomex.bluetooth.anlockblueRent.GlobalData;

public class MyDatePickerDialog extends DatePickerDialog
{
    public MyDatePickerDialog(Context context, OnDateSetListener callBack,
                              int year, int monthOfYear, int dayOfMonth,String title) {
        super(context, callBack, year, monthOfYear, dayOfMonth);
        // The title must not be null; a blank or whitespace-only title leaves the dialog's default
        // heading in place.
        if(!title.trim().equals(""))
            this.setTitle(title);
    }
    @Override
    protected void onStop()
    {
        //清除全局标志,对话框已关闭.
        GlobalData.isshow = false;
    }
}
