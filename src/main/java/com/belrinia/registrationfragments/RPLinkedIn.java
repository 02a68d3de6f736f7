package com.belrinia.registrationfragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.linkedin.platform.APIHelper;
import com.linkedin.platform.LISessionManager;
import com.linkedin.platform.errors.LIApiError;
import com.linkedin.platform.errors.LIAuthError;
import com.linkedin.platform.listeners.ApiListener;
import com.linkedin.platform.listeners.ApiResponse;
import com.linkedin.platform.listeners.AuthListener;
import com.linkedin.platform.utils.Scope;
import com.belrinia.R;
import com.belrinia.RPRegistrationActivity;
import com.belrinia.controllers.RPImageDownloader;
import com.belrinia.model.RPLinkedInUserInfo;
import com.belrinia.model.RPLinkedInUserInfoMobile;
import com.belrinia.network.VolleyHelper;
import com.belrinia.profile.RPLinkedinActivity;
import com.belrinia.rpinterface.RpLinkedInResponseListener;
import com.belrinia.utility.RPUtility;

import java.util.HashMap;

/**
 * Signs in to LinkedIn, reads the member's profile and picture and hands them to the host:
 * RPLinkedinActivity (opened from the profile, linkedInfromUserProfile(true)) gets the public
 * profile URL; RPRegistrationActivity gets the whole RPLinkedInUserInfo, which the card design
 * reads when it resumes; any other host is told through RpLinkedInResponseListener. Except for
 * RPLinkedinActivity, which finishes, this fragment then pops itself off the back stack.
 */
public class RPLinkedIn extends Fragment implements AuthListener, ApiListener,
        RPImageDownloader.ImageDownloadCompleteListener {

    private static final String PROFILE_URL = "https://api.linkedin.com/v1/people/~:(first-name,last-name,industry,specialties,positions,public-profile-url,email-address,headline,picture-urls::(original),summary)?format=json";

    private boolean isFromUserProfile = false;
    private RPLinkedInUserInfo linkedInUserInfo = null;
    private RPImageDownloader imageDownloader = null;

    public void linkedInfromUserProfile(boolean isFromUserProfile) {
        this.isFromUserProfile = isFromUserProfile;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LISessionManager.getInstance(getActivity().getApplicationContext()).init(getActivity(),
                Scope.build(Scope.R_BASICPROFILE, Scope.R_EMAILADDRESS), this, true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_rp_linkedin, container, false);
    }

    @Override
    public void onAuthSuccess() {
        // The user may have left this step while signing in.
        if (getActivity() == null) {
            return;
        }
        APIHelper.getInstance(getActivity().getApplicationContext())
                .getRequest(getActivity(), PROFILE_URL, this);
    }

    @Override
    public void onAuthError(LIAuthError error) {
        RPUtility.CCDisplayLogError("LinkedIn sign-in failed " + error);
        linkedInFailed();
    }

    @Override
    public void onApiSuccess(ApiResponse apiResponse) {
        if (getActivity() == null) {
            return;
        }
        // The SDK answers in camelCase JSON (positions and pictureUrls as {_total, values}).
        try {
            linkedInUserInfo = new RPLinkedInUserInfoMobile(apiResponse.getResponseDataAsJson());
        } catch (Exception e) {
            e.printStackTrace();
            linkedInFailed();
            return;
        }
        String pictureUrl = linkedInUserInfo.getProfilePictureUrl();
        if (pictureUrl != null && !pictureUrl.trim().equals("")) {
            imageDownloader = new RPImageDownloader(VolleyHelper.getInstance(
                    getActivity().getApplicationContext()).getImageLoader());
            imageDownloader.setImageDownloadCompleteListener(this);
            // A cached picture is returned at once and not reported to the listener.
            Bitmap cached = imageDownloader.downloadImage(pictureUrl, new HashMap<String, String>(), null, false);
            if (cached != null) {
                onImageDownloadCompleteCallback(cached, null);
            }
        } else {
            sendLinkedInResponse();
        }
    }

    @Override
    public void onApiError(LIApiError liApiError) {
        RPUtility.CCDisplayLogError("LinkedIn profile not fetched " + liApiError);
        linkedInFailed();
    }

    /**
     * A picture that could not be downloaded (null) leaves the profile without one.
     */
    @Override
    public void onImageDownloadCompleteCallback(Bitmap bitmap, Object tag) {
        imageDownloader.removeDownloadCompleteListener();
        if (getActivity() == null) {
            return;
        }
        if (bitmap != null) {
            linkedInUserInfo.setBase64(RPUtility.drawableToBase64String(bitmap));
            Bitmap thumbBitmap = RPUtility.getCroppedThumbnailPic(bitmap);
            if (thumbBitmap != null) {
                linkedInUserInfo.setThumbBase64(RPUtility.drawableToBase64String(thumbBitmap));
            }
        }
        sendLinkedInResponse();
    }

    private void sendLinkedInResponse() {
        FragmentActivity activity = getActivity();
        if (isFromUserProfile && activity instanceof RPLinkedinActivity) {
            ((RPLinkedinActivity) activity).setLinkedInProfileUrl(linkedInUserInfo.getProfileURL());
            return;
        }
        if (activity instanceof RPRegistrationActivity) {
            ((RPRegistrationActivity) activity).setLinkedInUserInfo(linkedInUserInfo);
        } else {
            for (Fragment fragment : getFragmentManager().getFragments()) {
                if (fragment instanceof RpLinkedInResponseListener) {
                    ((RpLinkedInResponseListener) fragment).getLinkedInResponse();
                }
            }
        }
        getFragmentManager().popBackStack();
    }

    private void linkedInFailed() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        RPUtility.DisplayRippleToastMessage(activity.getApplicationContext(),
                getString(R.string.linkedin_profile_not_fetched));
        if (isFromUserProfile && activity instanceof RPLinkedinActivity) {
            activity.finish();
        } else {
            getFragmentManager().popBackStack();
        }
    }
}
