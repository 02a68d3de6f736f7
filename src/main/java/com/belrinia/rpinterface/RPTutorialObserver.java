package com.belrinia.rpinterface;

/***
 * Interface for observing the complete status of Tutorial steps
 *
 */
public interface RPTutorialObserver {

    /**
     * Callback method which needs to be implemented.
     *
     * @param step      Step complete
     * @param isSuccess  Flag to indicate complete success.
     * @param message Message to let the user know some error occurred. Ex. Error in API.
     */
    void onComplete(int step, boolean isSuccess, String message);

}
