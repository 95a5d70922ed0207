/*
 * Stand-in for the cardslib library (it.gmariotti.cardslib.library.internal.CardThumbnail): only what
 * the project calls. No card in the project is given a thumbnail, so nothing draws one.
 */
package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public class CardThumbnail {
    protected Context mContext;

    public CardThumbnail(Context context) {
        mContext = context;
    }

    public void setupInnerViewElements(ViewGroup parent, View viewImage) {
    }
}
