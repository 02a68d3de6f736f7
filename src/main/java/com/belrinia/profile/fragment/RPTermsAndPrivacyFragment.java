/*
 * Shows one string resource in a text view. The caller sets the resource id through setMessageId
 * before the view is created. The id is written to the saved state bundle so a recreated fragment
 * shows the same text.
 */
package com.belrinia.profile.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belrinia.R;
import com.belrinia.utility.RPUtility;

public class RPTermsAndPrivacyFragment extends Fragment {

	private int messageId;
	private TextView tv_content;
	private View rootView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		RPUtility.CCDisplayLog("Ripple RPProfileViewFragment onCreateView");
		rootView = inflater.inflate(R.layout.fragment_terms_and_privacy, null);
		
		tv_content=(TextView)rootView.findViewById(R.id.tv_content);
		// On recreation the saved id replaces the field, which is still zero in a fresh instance;
		// the current field value is the fallback when the key is absent.
		if (savedInstanceState != null) {
			messageId = savedInstanceState.getInt("messageId", messageId);
		}
		// messageId must hold a valid string resource id by now, because getString throws for an
		// id that does not resolve, such as an unset zero.
		tv_content.setText(getResources().getString(messageId));
		
		return rootView;
	}

	public int getMessageId() {
		return messageId;
	}

	public void setMessageId(int messageId) {
		this.messageId = messageId;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("messageId", messageId);
	}

}
