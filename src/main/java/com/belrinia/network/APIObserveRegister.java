/*
 * Attaches an APIObserver to a component; detaching takes no argument naming which observer.
 */
package com.belrinia.network;

public interface APIObserveRegister {
    void registerAPIObserver(APIObserver apiObserver);
    void unRegisterAPIObserver();
}
