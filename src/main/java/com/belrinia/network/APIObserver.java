/*
 * Callback reporting a request's success flag, response text, request index and status code.
 */
package com.belrinia.network;

public interface APIObserver {
	public void onAPIResponse(boolean isSuccess, String response, int apiIndex, int statusCode);
}
