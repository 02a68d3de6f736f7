/*
 * Callback pair for refresh gestures in the downward and upward directions.
 */
package com.belrinia.views;

public interface IonRefreshListener {

	 void onRefreshDown();
	 void onRefreshUp();
}
