/*
 * Turns a system connectivity change into the app's own com.ripple.NETWORK_CHANGE broadcast,
 * carrying the current RPUtility.isOnline result in the IS_ONLINE extra.
 */
package com.belrinia.controllers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.belrinia.utility.RPUtility;

public class NetworkChangeReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent incomingIntent) {
	    Log.i("Ripple", "Network Connectivity changed");
	    boolean isOnline = RPUtility.isOnline(context);
	    Intent intent = new Intent();
	    // Lets the broadcast also reach receivers in packages that are in the stopped state.
	    intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);

	    intent.setAction("com.ripple.NETWORK_CHANGE");
	    intent.putExtra("IS_ONLINE", isOnline);
	    context.sendBroadcast(intent);
	}
}
