/*
 * Stand-in for the cardslib library (it.gmariotti.cardslib.library.internal.CardHeader): only what the
 * project calls.
 */
package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;

import it.gmariotti.cardslib.library.internal.base.BaseCard;

/**
 * A card's header: an inner layout, and an optional popup menu (a menu resource) opened from a button
 * beside it. The prepare listener runs before the menu shows; a picked item goes to the click listener.
 * Both get the card the header belongs to.
 */
public class CardHeader {

    public interface OnClickCardHeaderPopupMenuListener {
        void onMenuItemClick(BaseCard card, MenuItem item);
    }

    public interface OnPrepareCardHeaderPopupMenuListener {
        /** Returns whether the menu is shown. */
        boolean onPreparePopupMenu(BaseCard card, PopupMenu popupMenu);
    }

    protected Context mContext;
    final int innerLayout;
    int popupMenu;
    OnClickCardHeaderPopupMenuListener popupMenuListener;
    OnPrepareCardHeaderPopupMenuListener popupMenuPrepareListener;

    /**
     * No title is kept and setupInnerViewElements fills nothing, whereas the library's CardHeader
     * writes its title into the header's title view.
     */
    public CardHeader(Context context, int innerLayout) {
        mContext = context;
        this.innerLayout = innerLayout;
    }

    public void setPopupMenu(int menuRes, OnClickCardHeaderPopupMenuListener listener) {
        setPopupMenu(menuRes, listener, null);
    }

    public void setPopupMenu(int menuRes, OnClickCardHeaderPopupMenuListener listener,
                             OnPrepareCardHeaderPopupMenuListener prepareListener) {
        popupMenu = menuRes;
        popupMenuListener = listener;
        popupMenuPrepareListener = prepareListener;
    }

    /** Fills the inflated inner layout (view); parent is the header row. */
    public void setupInnerViewElements(ViewGroup parent, View view) {
    }
}
