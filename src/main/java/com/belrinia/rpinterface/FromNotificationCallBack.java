package com.belrinia.rpinterface;

/***
 * Interface to notify Tab activity when top fragment is removed.
 *
 */
public interface FromNotificationCallBack {
    /**
     * Notify tab activity when top fragment is removed
     */
    public void onTopFragmentRemoved();
}
