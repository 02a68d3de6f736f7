package com.belrinia.rpinterface;

/**
 * Pairs tutorial show and dismiss callbacks.
 */
public interface RPTutorialDismissListener {
    /**
     * Callback method which needs to be implemented.
     * 
     */
    void onDismiss();

    /**
     * Counterpart of onDismiss, invoked when the tutorial is shown.
     */
    void onShow();
}
