/*
 * Base fragment that registers itself with its host activity as the selected fragment whenever it
 * starts, so the host can ask it first on Back.
 */
package com.lannomex.bluetooth.anlockblueRent;

import android.support.v4.app.Fragment;

/**
 * A fragment that gets the Back key first: when shown it tells its activity (a
 * BackHandledInterface) that it is the selected fragment, and the activity asks
 * onBackPressed() before it handles Back itself.
 */
public abstract class BackHandledFragment extends Fragment {

    /**
     * @return true if the fragment handled Back, false to let the activity handle it
     */
    protected abstract boolean onBackPressed();

    @Override
    public void onStart() {
        // The host activity must implement BackHandledInterface, or the cast below throws a
        // ClassCastException.
        super.onStart();
        //告诉Activity当前显示的是本Fragment
        ((BackHandledInterface) getActivity()).setSelectedFragment(this);
    }
}
