/*
 * Reads ripple users from RPDatabaseHelper off the UI thread and delivers them, with a backup
 * flag, to an RPContactListener through onContactCallBack on the UI thread. The listener is held
 * weakly, and the rippleUsers field carries the list from doInBackground to onPostExecute.
 */
package com.belrinia.controllers;

import android.content.Context;
import android.os.AsyncTask;

import com.belrinia.model.RPRippleUser;
import com.belrinia.rpinterface.RPContactListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class FetchRippleCardsAsyncTask extends AsyncTask<Object, String, Boolean> {

	private WeakReference<RPContactListener> weakReference = null;
	ArrayList<RPRippleUser> rippleUsers;
	private boolean isBackup;

	public FetchRippleCardsAsyncTask(RPContactListener contactInterface) {
		weakReference = new WeakReference<RPContactListener>(contactInterface);
	}

	@Override
	protected Boolean doInBackground(Object... params) {

		Context context = (Context) params[0];

		// A second param is taken as the Boolean backup flag; when it is absent, isBackup keeps
		// its default false.
		if(params.length>1){
			isBackup = (Boolean) params[1];
		}
		RPDatabaseHelper dbHelper = RPDatabaseHelper.getInstance(context);
		rippleUsers = dbHelper.getRippleUsersAsync();
		
		return (true);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected void onPostExecute(Boolean aBoolean) {
		try {
			if (weakReference != null && weakReference.get() != null) {
				// Exceptions thrown by the listener are caught and only printed.
				weakReference.get().onContactCallBack(rippleUsers, isBackup);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	protected void onProgressUpdate(String... values) {
		super.onProgressUpdate(values);
	}
}
