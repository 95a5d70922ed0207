/*
 * Stand-in for the cardslib library (it.gmariotti.cardslib.library.internal.CardGridArrayAdapter): only
 * what the project calls.
 */
package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.List;

/**
 * Shows a list of cards in a CardGridView or CardListView. It keeps the list it is given, so changes
 * to it show after notifyDataSetChanged(). Each card's view is built in code: a vertical LinearLayout
 * holding a header row (the header's inner layout, plus a "⋮" button when the header has a popup menu)
 * and then the card's inner layout; both setupInnerViewElements are called on the views made.
 */
public class CardGridArrayAdapter extends BaseAdapter {
    /** Text of the button that opens a header's popup menu. */
    private static final String POPUP_BUTTON_TEXT = "\u22EE";

    protected final Context mContext;
    private final List<Card> cards;

    public CardGridArrayAdapter(Context context, List<Card> cards) {
        mContext = context;
        this.cards = cards;
    }

    @Override
    public int getCount() {
        return cards.size();
    }

    @Override
    public Card getItem(int position) {
        return cards.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is ignored and a new card view is built on every call, whereas the library's
        // adapter reuses the recycled view.
        final Card card = cards.get(position);
        LayoutInflater inflater = LayoutInflater.from(mContext);
        float density = mContext.getResources().getDisplayMetrics().density;
        int pad = (int) (4 * density);

        LinearLayout cardView = new LinearLayout(mContext);
        cardView.setOrientation(LinearLayout.VERTICAL);
        cardView.setPadding(pad, pad, pad, pad);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        background.setStroke((int) Math.max(1, density), Color.LTGRAY);
        cardView.setBackground(background);

        final CardHeader header = card.header;
        if (header != null) {
            LinearLayout row = new LinearLayout(mContext);
            row.setOrientation(LinearLayout.HORIZONTAL);
            View headerInner = null;
            if (header.innerLayout != 0) {
                headerInner = inflater.inflate(header.innerLayout, row, false);
                row.addView(headerInner, new LinearLayout.LayoutParams(0,
                        headerInner.getLayoutParams().height, 1f));
            }
            header.setupInnerViewElements(row, headerInner);
            if (header.popupMenu != 0) {
                TextView button = new TextView(mContext);
                button.setText(POPUP_BUTTON_TEXT);
                button.setTextSize(20);
                button.setPadding(3 * pad, 0, 3 * pad, 0);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showPopupMenu(card, header, v);
                    }
                });
                row.addView(button, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            cardView.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        View inner = null;
        if (card.innerLayout != 0) {
            inner = inflater.inflate(card.innerLayout, cardView, false);
            cardView.addView(inner);
        }
        card.setupInnerViewElements(cardView, inner);

        if (card.onClickListener != null) {
            cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    card.onClickListener.onClick(card, v);
                }
            });
        }
        return cardView;
    }

    private void showPopupMenu(final Card card, final CardHeader header, View anchor) {
        PopupMenu popup = new PopupMenu(anchor.getContext(), anchor);
        popup.getMenuInflater().inflate(header.popupMenu, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (header.popupMenuListener != null) {
                    header.popupMenuListener.onMenuItemClick(card, item);
                }
                return true;
            }
        });
        if (header.popupMenuPrepareListener == null
                || header.popupMenuPrepareListener.onPreparePopupMenu(card, popup)) {
            popup.show();
        }
    }
}
