/*
 * Stand-in for the cardslib library (it.gmariotti.cardslib.library.view.CardGridView): only what the
 * project calls. A plain GridView for a CardGridArrayAdapter.
 */
package it.gmariotti.cardslib.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class CardGridView extends GridView {
    public CardGridView(Context context) {
        super(context);
    }

    public CardGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CardGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
