/*
 * Paints a Snackbar's view with the alert colour and returns the same Snackbar, so
 * alert(Snackbar.make(...)).show() chains.
 */
package com.lannomex.bluetooth.anlockblueRent.utility;

import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.lannomex.bluetooth.anlockblueRent.R;

/**
 * Gives a Snackbar the alert colour.
 */
public class ColoredSnackbar {

    public static Snackbar alert(Snackbar snackbar) {
        View view = snackbar.getView();
        view.setBackgroundColor(ContextCompat.getColor(view.getContext(), R.color.alert));
        return snackbar;
    }
}
