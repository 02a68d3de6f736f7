package com.belrinia.rpinterface;

/***
 * Interface for observing the complete status of Drop Bowl steps 2
 *
 */
public interface RPDropBowlTutorialObserver {

    /**
     * Callback method which needs to be implemented.
     *
     * @param step      Step complete
     * @param isSuccess  Flag to indicate complete success.
     * @param message Message to let the user know some error occurred. Ex. Error in API.
     */
    void onComplete(int step, boolean isSuccess, String message);

}
