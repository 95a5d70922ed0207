/*
 * Card header from the cardslib library that draws one door-control entry. The two-argument
 * constructor inflates card_doorcontrol_header, and setupInnerViewElements fills its text with the
 * door's mid and trimmed name.
 */
package com.lannomex.bluetooth.anlockblueRent.hotel;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lannomex.bluetooth.anlockblueRent.R;

import it.gmariotti.cardslib.library.internal.CardHeader;

public class DoorControlCardHeader extends CardHeader {

    private DataDoorControl door;
    int headercolor=0;
    public DoorControlCardHeader(Context context, int innerLayout ) {
        super(context, innerLayout);
    }
    /**
     * Chains to the layout constructor, then stores the door that the header draws later.
     */
    public DoorControlCardHeader(Context context,DataDoorControl door) {
        this(context, R.layout.card_doorcontrol_header);
        this.door=door;
    }

    @Override
    public void setupInnerViewElements(ViewGroup parent, View view) {

        if (view!=null) {
        	TextView textView = (TextView) view.findViewById(R.id.txtDoorControlShow);
            // door and its name must be non-null; mid 3 with name " Gate " shows "3:Gate".
            if (textView != null) textView.setText(String.valueOf(door.getMid())+":"+door.getName().trim());

        }
    }
}
