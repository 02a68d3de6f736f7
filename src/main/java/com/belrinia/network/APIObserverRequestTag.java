/*
 * Same response callback as APIObserver, plus an Object tag handed back with it.
 */
package com.belrinia.network;

public interface APIObserverRequestTag {
	public void onAPIResponse(boolean isSuccess, String response, int apiIndex, int statusCode, Object tag);
}
