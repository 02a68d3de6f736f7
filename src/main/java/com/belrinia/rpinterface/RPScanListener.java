package com.belrinia.rpinterface;

/***
 * Interface for observing the complete status of scan task
 *
 */
public interface RPScanListener {
    /** Callback method which needs to be implemented.
     * @param isSuccess - True if scanning is completed.
     *
     */
    void onScanCompletedCallback(Boolean isSuccess);
}
