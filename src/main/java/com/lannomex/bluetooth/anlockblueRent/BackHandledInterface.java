/*
 * Lets a fragment report itself to its host as the one currently shown.
 */
package com.lannomex.bluetooth.anlockblueRent;

public interface BackHandledInterface {

    /**
     * This method will be called when fragment switching
     * @param selectedFragment current fragment which is shown
     *
     */
    public abstract void setSelectedFragment(BackHandledFragment selectedFragment);

}
