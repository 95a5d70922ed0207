/*
 * Stand-in for the cardslib library (it.gmariotti.cardslib.library.internal.Card): only what the
 * project calls.
 */
package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import it.gmariotti.cardslib.library.internal.base.BaseCard;

/**
 * A card: an optional header and an inner layout. CardGridArrayAdapter inflates the inner layout and
 * hands it to setupInnerViewElements; a click on the card goes to the OnCardClickListener.
 */
public class Card extends BaseCard {

    public interface OnCardClickListener {
        void onClick(Card card, View view);
    }

    final int innerLayout;
    CardHeader header;
    OnCardClickListener onClickListener;

    /**
     * No title is kept and setupInnerViewElements fills nothing, whereas the library's Card writes
     * its title into the inner layout.
     */
    public Card(Context context, int innerLayout) {
        super(context);
        this.innerLayout = innerLayout;
    }

    public void addCardHeader(CardHeader cardHeader) {
        header = cardHeader;
    }

    public void setOnClickListener(OnCardClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    /** Fills the inflated inner layout (view); parent is the card's view. */
    public void setupInnerViewElements(ViewGroup parent, View view) {
    }
}
