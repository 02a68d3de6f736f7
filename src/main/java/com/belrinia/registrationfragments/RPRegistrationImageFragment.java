/*
 * Lets the user pick a profile picture from the camera or the gallery and, once an image path
 * comes back, moves registration on to the register-user screen. Both choices start
 * RPUploadImageActivityCopy for result with request code 10 and differ only in the
 * rpupload_image_request_code extra: the camera view sends 1 and the gallery view sends 0. The
 * KEY_STRING and HASH_STRING arguments read in onCreateView are passed on unchanged, together with
 * the returned path, to the activity's addRegisterUserFragment.
 */
package com.belrinia.registrationfragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belrinia.R;
import com.belrinia.RPRegistrationActivity;
import com.belrinia.RPUploadImageActivityCopy;
import com.belrinia.utility.GoogleAnalyticsHelper;
import com.belrinia.utility.RPUtility;

/**
 * This Class Hold code of Registration image fragment
 */
public class RPRegistrationImageFragment extends Fragment implements View.OnClickListener {
    /**
     * Copied from the arguments in onCreateView; they stay null when absent and are passed on as
     * they are.
     */
    private String keyString=null;
    private String hashKey=null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(savedInstanceState!=null){
            Log.i("Ripple",getClass().getName()+" onCreate savedInstanceState");
        }
        GoogleAnalyticsHelper.trackScreens(getActivity(), "Select picture screen");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView=inflater.inflate(R.layout.fragment_rp_registration_image,null);
        Bundle bundle = getArguments();
        if (bundle != null && bundle.containsKey("KEY_STRING")) {
            keyString = bundle.getString("KEY_STRING");
        }
        if (bundle != null && bundle.containsKey("HASH_STRING")) {
            hashKey = bundle.getString("HASH_STRING");
        }
        rootView.findViewById(R.id.ll_from_camera).setOnClickListener(this);
        rootView.findViewById(R.id.tv_from_gallery).setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        Log.i("Ripple",getClass().getName()+" onCreate savedInstanceState");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.ll_from_camera :
                Intent intent = new Intent(getActivity(), RPUploadImageActivityCopy.class);
                intent.putExtra("rpupload_image_request_code",1);
                // Request code 10 is the only one that onActivityResult acts on.
                startActivityForResult(intent, 10);
                break;
            case R.id.tv_from_gallery:
                Intent intentGallery = new Intent(getActivity(), RPUploadImageActivityCopy.class);
                intentGallery.putExtra("rpupload_image_request_code",0);
                startActivityForResult(intentGallery, 10);
                break;
        }
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        RPUtility.CCDisplayLog("RPRippleCardDesignFragment onActivityResult");
        // The hand-off needs RESULT_OK, request 10, non-null data and a non-null
        // 'upload_image_path_intent_key' extra; any other result leaves the user on this screen.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 10) {
                if (data != null) {
                    final String imagePath = data
                            .getStringExtra("upload_image_path_intent_key");
                    if (imagePath != null) {

                       ((RPRegistrationActivity) getActivity()).addRegisterUserFragment(keyString, hashKey, null, true, imagePath);

                    }
                }
            }
        }
    }
}
