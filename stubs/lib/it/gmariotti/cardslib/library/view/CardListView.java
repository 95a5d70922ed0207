/*
 * Stand-in for the cardslib library (it.gmariotti.cardslib.library.view.CardListView): only what the
 * project calls. A plain ListView for a CardGridArrayAdapter.
 */
package it.gmariotti.cardslib.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * Only a ListView; cardslib's version also reads card layout attributes.
 */
public class CardListView extends ListView {
    public CardListView(Context context) {
        super(context);
    }

    public CardListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CardListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
