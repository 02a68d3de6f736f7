/*
 * Offers the choice between LinkedIn-based and normal registration and forwards the KEY_STRING and
 * HASH_STRING arguments to the chosen next step in RPRegistrationActivity. The normal path first
 * resets the activity's LinkedIn and Google user info to null, then opens the registration image
 * screen.
 */
package com.belrinia.registrationfragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belrinia.R;
import com.belrinia.RPRegistrationActivity;

/**
 * This Class Hold code of Registration type Fragment
 */
public class RPRegistrationTypeFragment extends Fragment implements View.OnClickListener {
    /**
     * Read from the arguments in onCreateView; they stay null when missing and are forwarded
     * unchanged.
     */
    private String keyString=null;
    private String hashKey=null;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.fragment_rp_registration_type,null);

        Bundle bundle = getArguments();
        if (bundle != null && bundle.containsKey("KEY_STRING")) {
            keyString = bundle.getString("KEY_STRING");
        }
        if (bundle != null && bundle.containsKey("HASH_STRING")) {
            hashKey = bundle.getString("HASH_STRING");
        }

        view.findViewById(R.id.tv_linked_in_registration).setOnClickListener(this);
        view.findViewById(R.id.tv_normal_registration).setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            // The LinkedIn path leaves any social user info already held by the activity as it is.
            case R.id.tv_linked_in_registration:
                    ((RPRegistrationActivity) getActivity()).addLinkedInFragment(keyString, hashKey);
                break;

            case R.id.tv_normal_registration:
                    ((RPRegistrationActivity) getActivity()).setLinkedInUserInfo(null);
                    ((RPRegistrationActivity) getActivity()).setGoogleUserInfoModel(null);
                    ((RPRegistrationActivity) getActivity()).addRegistrationImageFragment(keyString, hashKey);
                break;
        }
    }
}
