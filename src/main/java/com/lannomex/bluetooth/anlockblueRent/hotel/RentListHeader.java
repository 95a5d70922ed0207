/*
 * Card header for a rent entry that shows the tenant's trimmed name, taken from a DataRent, in the
 * card_rentlist_header layout.
 */
package com.lannomex.bluetooth.anlockblueRent.hotel;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lannomex.bluetooth.anlockblueRent.R;

import it.gmariotti.cardslib.library.internal.CardHeader;

public class RentListHeader extends CardHeader {

    private DataRent rent;

    int headercolor=0;

    public RentListHeader(Context context, int innerLayout) {
        super(context, innerLayout);
    }

    /**
     * Only this constructor sets rent; a header built with the layout constructor has no rent, and
     * getCustname would then throw.
     */
    public RentListHeader(Context context, DataRent renttype) {
        this(context, R.layout.card_rentlist_header);
        this.rent=renttype;
    }

    @Override
    public void setupInnerViewElements(ViewGroup parent, View view) {
        //Retrieve elements
        if (view !=null) {
            TextView textTitle = (TextView) view.findViewById(R.id.txtHeaderShow);
            if (textTitle != null) {
                textTitle.setText("租客:" + rent.getCustname().trim());
            }
        }
    }

}
