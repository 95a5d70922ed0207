/*
 * Card header that shows a house's number and colors its frame by the house's state. The DataHouse
 * constructor picks the color resource from the state, and setupInnerViewElements applies the
 * title and color when the header view is bound. UpdateHead re-reads the state and repaints the
 * stored frame, so it needs setupInnerViewElements to have run first.
 */
package com.lannomex.bluetooth.anlockblueRent.hotel;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lannomex.bluetooth.anlockblueRent.R;

import it.gmariotti.cardslib.library.internal.CardHeader;

public class UserCardHeader extends CardHeader {
    private String username="";
    FrameLayout frmheader;
    /**
     * Stays 0 when the state matches none of the three cases; setBackgroundResource(0) then
     * removes the frame's background.
     */
    int headercolor=0;
    public UserCardHeader(Context context, int innerLayout) {
        super(context, innerLayout);
    }

    public UserCardHeader(Context context,DataHouse house) {
        this(context, R.layout.carddemo_example_card1_header_layout);
        this.house=house;
        // A switch on a String throws NullPointerException when getHousestate returns null.
        switch (house.getHousestate()){
            case "空闲":
                headercolor=R.color.custom;
                break;
            case "出租":
                headercolor=R.color.info;
                break;
            case "新增":
                headercolor=R.color.housenoinit;
                break;
        }


    }
private DataHouse house;

    @Override
    public void setupInnerViewElements(ViewGroup parent, View view) {
        if (view == null) return;
        TextView mTextTitle = (TextView) view.findViewById(R.id.text_stockindex_name);
        if (mTextTitle!=null){
            mTextTitle.setText(house.getHouseno());
        }
        frmheader=(FrameLayout)view.findViewById(R.id.card_header_inner_frame_customer);
        frmheader.setBackgroundResource(headercolor);
    }
    public void UpdateHead(){
        switch (house.getHousestate()){
            case "空闲":
                headercolor=R.color.custom;
                break;
            case "出租":
                headercolor=R.color.info;
                break;
            case "新增":
                headercolor=R.color.housenoinit;
                break;
        }
        // frmheader is assigned only in setupInnerViewElements and is null before that call.
        frmheader.setBackgroundResource(headercolor);
    }
}
