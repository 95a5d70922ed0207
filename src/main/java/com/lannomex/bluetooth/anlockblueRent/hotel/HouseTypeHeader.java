/*
 * Card header from the cardslib library for one house-type card. The two-argument constructor
 * inflates card_housetype_header and keeps the DataHouseType, whose type name
 * setupInnerViewElements then shows.
 */
package com.lannomex.bluetooth.anlockblueRent.hotel;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lannomex.bluetooth.anlockblueRent.R;

import it.gmariotti.cardslib.library.internal.CardHeader;

public class HouseTypeHeader extends CardHeader {

    private DataHouseType htype;
    int headercolor=0;
    public HouseTypeHeader(Context context, int innerLayout ) {
        super(context, innerLayout);
    }
    /**
     * Chains to the layout constructor, then stores the type the header draws later.
     */
    public HouseTypeHeader(Context context,DataHouseType htype) {
        this(context, R.layout.card_housetype_header);
        this.htype=htype;
    }

    @Override
    public void setupInnerViewElements(ViewGroup parent, View view) {

        if (view!=null) {
        	TextView textView = (TextView) view.findViewById(R.id.txtHeaderShow);
            // htype must be non-null, but a null typename just leaves the TextView empty.
            if (textView != null) textView.setText(htype.getTypename());

        }
    }
}
