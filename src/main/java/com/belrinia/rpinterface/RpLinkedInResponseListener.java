package com.belrinia.rpinterface;

/***
 * Interface for Getting callback for a linked In response.
 *
 */
public interface RpLinkedInResponseListener {
    /***
     * Interface method for Getting callback for a linked In response.
     */
    public void getLinkedInResponse();

}
