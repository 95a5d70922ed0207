/*
 * Stand-in for the cardslib library (it.gmariotti.cardslib.library.internal.base.BaseCard): only what
 * the project calls.
 */
package it.gmariotti.cardslib.library.internal.base;

import android.content.Context;

/** What every card has: the context it was made with. */
public abstract class BaseCard {
    protected Context mContext;

    public BaseCard(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }
}
