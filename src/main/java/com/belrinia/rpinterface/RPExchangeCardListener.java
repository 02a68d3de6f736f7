package com.belrinia.rpinterface;

/***
 * Interface for Getting callback when exchange card request is send.
 *
 */
public interface RPExchangeCardListener {
    /***
     * Interface for Getting callback when exchange card request is send.
     * @param message string
     * @param status exchange card success/failure
     */
    public void onSendExchangeRequestCallBack(String message, int status);
}
