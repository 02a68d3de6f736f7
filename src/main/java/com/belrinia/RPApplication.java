/*
 * Holds process-wide state and UI helpers shared by the app's activities. onCreate initializes the
 * Facebook, Branch, Fabric Crashlytics and Firebase SDKs and builds a Cognito credentials provider
 * for AWS calls. Screens show and dismiss a single shared progress dialog, toast dialog and OTP
 * progress bar through this object, each built on the activity passed in; other dialogs are shown
 * once and not kept. A lazily built Volley image loader caches up to 50 bitmaps in memory and
 * reports lookups and new bitmaps to a weakly held listener. The remaining fields are plain
 * holders for the user list, location, a status-window flag, the registration activity and
 * deep-link parameters.
 */
package com.belrinia;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.multidex.MultiDexApplication;
import android.support.v4.util.LruCache;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Regions;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.crashlytics.android.Crashlytics;
import com.facebook.FacebookSdk;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.FirebaseApp;
import com.belrinia.ImageCache.ImageCacheManager;
import com.belrinia.model.RPRippleUser;
import com.belrinia.network.HeaderImageLoader;
import com.belrinia.utility.RPUtility;
import com.belrinia.views.RPRectangularProgressDialogue;
import com.belrinia.views.RPSquareProgressDialog;
import com.belrinia.views.RPSquareSingleButtonDialog;
import com.belrinia.views.RPSquareTwoButtonDialog;
import com.belrinia.views.RPThreeButtonDialog;
import com.belrinia.views.RPToastDialog;

import io.branch.referral.Branch;
import io.fabric.sdk.android.Fabric;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONObject;

public class RPApplication extends MultiDexApplication {

    /**
     * Disk-cache settings read by createImageCache: 1024 * 1024 * 10 = 10,485,760 bytes, stored as
     * PNG at quality 100.
     */
    private static int DISK_IMAGE_CACHE_SIZE = 1024 * 1024 * 10;
    private static Bitmap.CompressFormat DISK_IMAGE_CACHE_COMPRESS_FORMAT = Bitmap.CompressFormat.PNG;
    private static int DISK_IMAGE_CACHE_QUALITY = 100;

    /**
     * Null until getRpRippleUsersNotNull creates an empty list; setRpRippleUsers can put null
     * back.
     */
    private ArrayList<RPRippleUser> rpRippleUsers = null;
    /**
     * Single slot for the shared progress dialog; each showProgressDialog replaces it and
     * dismissProgressDialog clears it.
     */
    private RPSquareProgressDialog progressDialog = null;
    /**
     * Set by setUpOTPProgressBar and kept after dismissal, so publishOTPProgress still reaches the
     * last bar created.
     */
    private RPRectangularProgressDialogue OTPProgressBar = null;
    /**
     * Holds the latest toast dialog so the next setupToastDialog can dismiss it before showing a
     * new one.
     */
    private RPToastDialog toastDialog = null;
    private boolean shouldOpenStatusWindow = false;
    /**
     * Weakly held so this object does not keep the listener alive. The image cache callbacks read
     * this field on every call, so the setter changes the target even after the loader exists.
     */
    private WeakReference<VolleyImageDownloadListener> volleyImageDownloadListener;

    private CognitoCachingCredentialsProvider awsCredentialsProvider;


    public WeakReference<VolleyImageDownloadListener> getVolleyImageDownloadListener() {
        return volleyImageDownloadListener;
    }

    public void setVolleyImageDownloadListener(WeakReference<VolleyImageDownloadListener> volleyImageDownloadListener) {
        this.volleyImageDownloadListener = volleyImageDownloadListener;
    }

    /**
     * Returns the same list instance every time, so one caller's changes are seen by every other
     * caller.
     */
    public ArrayList<RPRippleUser> getRpRippleUsersNotNull() {
        if (rpRippleUsers == null) {
            rpRippleUsers = new ArrayList<>();
        }
        return rpRippleUsers;
    }

    public void setRpRippleUsers(ArrayList<RPRippleUser> rpRippleUsers) {
        this.rpRippleUsers = rpRippleUsers;
    }

    private Location location;

    public void setLocation(Location location) {
        this.location = location;
    }

    public Location getLocation() {
        return this.location;
    }

    /**
     * Sets the flag for later reading by getShouldOpenStatusWindow; only
     * setShouldOpenStatusWindow(false) clears it.
     */
    public void openStatusWindow() {
        shouldOpenStatusWindow = true;
    }

    public void setShouldOpenStatusWindow(boolean shouldOpenStatusWindow) {
        this.shouldOpenStatusWindow = shouldOpenStatusWindow;
    }

    public boolean getShouldOpenStatusWindow() {
        return shouldOpenStatusWindow;
    }

    private GoogleAnalytics analytics;
    private Tracker tracker;

    private Thread.UncaughtExceptionHandler defaultExceptionCatcher;

    @Override
    public void onCreate() {
        // The SDKs are set up here so they exist before any activity runs. The Cognito provider
        // uses the AP_NORTHEAST_1 region and is handed out by getAWSCredentialProvider.
        super.onCreate();
        FacebookSdk.sdkInitialize(getApplicationContext());
        Branch.getAutoInstance(this);
        Fabric.with(this, new Crashlytics());
        FirebaseApp.initializeApp(getApplicationContext());

        awsCredentialsProvider = new CognitoCachingCredentialsProvider(getApplicationContext(), "COGNITO_IDENTITY_POOL_ID", Regions.AP_NORTHEAST_1);
    }

    /**
     * Same result as isAppOnline.
     */
    public boolean isOnline() {
        return isAppOnline();
    }

    public boolean isAppOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo is null when no network is active, for example in airplane mode,
        // which yields false. A network that exists but is still connecting also yields false.
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected()) {
            return true;
        }
        return false;
    }

    /**
     * Builds a fresh full-screen translucent dialog on the given activity on each call. The
     * previous reference is replaced, and taking a dialog down is left to dismissProgressDialog. A
     * null isCancelable fails when unboxed and, like any other exception here, is only logged.
     */
    public void showProgressDialog(Activity activity, String message, Boolean isCancelable,
                                   DialogInterface.OnCancelListener cancelListener) {
        if (activity != null) {
            try {
                if (progressDialog != null) {
                    progressDialog = null;
                }
                progressDialog = new RPSquareProgressDialog(activity,
                        android.R.style.Theme_Translucent_NoTitleBar);
                progressDialog.setUIElement(message);
                progressDialog.setCancelable(isCancelable);
                progressDialog.setOnCancelListener(cancelListener);
                progressDialog.show();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void showProgressDialog(Activity activity, String message, Boolean isCancelable) {
        if (activity != null) {
            try {
                if (progressDialog != null) {
                    progressDialog = null;
                }
                progressDialog = new RPSquareProgressDialog(activity,
                        android.R.style.Theme_Translucent_NoTitleBar);
                progressDialog.setUIElement(message);
                progressDialog.setCancelable(isCancelable);
                progressDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same as the three-argument form, plus setUIBackground on the dialog.
     */
    public void showProgressDialog(Activity activity, String message, boolean background, Boolean isCancelable) {
        if (activity != null) {
            try {
                if (progressDialog != null) {
                    progressDialog = null;
                }
                progressDialog = new RPSquareProgressDialog(activity,
                        android.R.style.Theme_Translucent_NoTitleBar);
                progressDialog.setUIElement(message);
                progressDialog.setUIBackground();
                progressDialog.setCancelable(isCancelable);
                progressDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Changes the message of the current progress dialog, or does nothing when none exists.
     */
    public void setProgressText(String text) {
        if (progressDialog != null) {
            progressDialog.setUIElement(text);
        }
    }

    public void dismissProgressDialog() {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                // Dismissed only while showing; an IllegalArgumentException, thrown when the
                // dialog's window is no longer attached, is logged.
                progressDialog.dismiss();
            }

        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        // Cleared in every case, so isProgressDialog reports false afterwards and a later
        // setProgressText does nothing.
        progressDialog = null;
    }

    /**
     * Equivalent to isProgressDialogVisible.
     */
    public boolean isProgressDialog() {
        if (progressDialog != null) {
            return progressDialog.isShowing();
        }
        return false;
    }

    public boolean isProgressDialogVisible() {
        return progressDialog != null && progressDialog.isShowing();
    }

    public void displayInternetConnectionError(Activity activity, DialogInterface.OnDismissListener onDismissListener) {
        try {
            // Passes type 0 and the localized title, message and button strings to the toast
            // helper below.
            setupToastMessage(
                    activity,
                    getResources().getString(R.string.internet_disabled_error_title),
                    getResources().getString(R.string.internet_disabled_error_message),
                    getResources().getString(R.string.okay),
                    0, onDismissListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the message through RPUtility using the application context, so it does not depend on
     * the activity's window; a null activity shows nothing.
     */
    public void setupToastMessage(Activity activity, String title, String message,
                                  String buttonText, int type, DialogInterface.OnDismissListener onDismissListener) {
        if (activity != null) {
            try {
                RPUtility.DisplayRippleToastMessage(activity.getApplicationContext(), message);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * White-background counterpart of the method above.
     */
    public void setupToastMessage(Activity activity, String title, String message,
                                  int type, Boolean isBackground, DialogInterface.OnDismissListener onDismissListener) {
        if (activity != null) {
            try {
                RPUtility.DisplayRippleToastMessageWhiteBg(activity.getApplicationContext(), message);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The dialog is local and not stored, so nothing here can close it later. The dismiss listener
     * is attached before show so it fires however the dialog closes.
     */
    public void setupSingleButtonDialog(Activity activity, String title, String message,
                                        String buttonText, int type, DialogInterface.OnDismissListener onDismissListener) {
        if (activity != null) {
            try {
                RPSquareSingleButtonDialog singleButtonDialog = new RPSquareSingleButtonDialog(activity,
                        android.R.style.Theme_Translucent_NoTitleBar);
                singleButtonDialog.setOnDismissListener(onDismissListener);
                singleButtonDialog.setUIElements(message);
                singleButtonDialog.setDialogType(type);
                singleButtonDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shows a title and three button labels; like the two-button dialogs, it is not kept for later
     * dismissal.
     */
    public void setupThreeButtonDialog(Activity activity, String title, String positiveOneText,
                                       String positiveTwoText, String negativeText, int type, DialogInterface.OnDismissListener onDismissListener) {
        if (activity != null) {
            try {
                RPThreeButtonDialog threeButtonDialog = new RPThreeButtonDialog(activity,
                        android.R.style.Theme_Translucent_NoTitleBar);
                threeButtonDialog.setOnDismissListener(onDismissListener);
                threeButtonDialog.setUIElements(title, positiveOneText, positiveTwoText, negativeText);
                threeButtonDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void setupTWoButtonDialog(Activity activity, String title, String message,
                                     String positiveText, String negativeText, int type, DialogInterface.OnDismissListener onDismissListener) {
        if (activity != null) {
            try {
                RPSquareTwoButtonDialog twoButtonDialog = new RPSquareTwoButtonDialog(activity,
                        android.R.style.Theme_Translucent_NoTitleBar);
                twoButtonDialog.setOnDismissListener(onDismissListener);
                twoButtonDialog.setUIElements(message);
                twoButtonDialog.setDialogType(type);
                twoButtonDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same as the message-only two-button form, plus setBackground before the type is applied.
     */
    public void setupTWoButtonDialog(Activity activity, String title, String message, int type, boolean isBackground,
                                     DialogInterface.OnDismissListener onDismissListener) {
        if (activity != null) {
            try {
                RPSquareTwoButtonDialog twoButtonDialog = new RPSquareTwoButtonDialog(activity,
                        android.R.style.Theme_Translucent_NoTitleBar);
                twoButtonDialog.setOnDismissListener(onDismissListener);
                twoButtonDialog.setUIElements(message);
                twoButtonDialog.setBackground();
                twoButtonDialog.setDialogType(type);
                twoButtonDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void setupToastDialog(Activity activity, String title, String message, int type,
                                 DialogInterface.OnDismissListener onDismissListener) {
        if (activity != null) {
            try {
                // Taking down the current toast first keeps at most one toast dialog from these
                // methods on screen.
                dismissToastDialog();
                toastDialog = new RPToastDialog(activity,
                        android.R.style.Theme_Translucent_NoTitleBar);
                toastDialog.setOnDismissListener(onDismissListener);
                toastDialog.setUIElements(message, type);
                toastDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    public void setupToastDialog(Activity activity, String message, int type,
                                 DialogInterface.OnDismissListener onDismissListener) {
        if (activity != null) {
            try {
                dismissToastDialog();
                toastDialog = new RPToastDialog(activity,
                        android.R.style.Theme_Translucent_NoTitleBar);
                toastDialog.setOnDismissListener(onDismissListener);
                toastDialog.setUIElements(message, type);
                toastDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void setupToastDialog(Activity activity, String message,
                                 RPToastDialog.DURATION duration, int type, DialogInterface.OnDismissListener onDismissListener) {
        // Unlike the two forms above, this and the next two variants have no try/catch, so a
        // failure while building or showing the dialog reaches the caller.
        if (activity != null) {
            dismissToastDialog();
            toastDialog = new RPToastDialog(activity,
                    android.R.style.Theme_Translucent_NoTitleBar);
            toastDialog.setOnDismissListener(onDismissListener);
            toastDialog.setUIElements(message, duration, type);
            toastDialog.show();
        }
    }

    public void setupToastDialog(Activity activity, String message, boolean isWhiteBG, int type,
                                 DialogInterface.OnDismissListener onDismissListener) {
        if (activity != null) {
            dismissToastDialog();
            toastDialog = new RPToastDialog(activity,
                    android.R.style.Theme_Translucent_NoTitleBar);
            toastDialog.setOnDismissListener(onDismissListener);
            toastDialog.setUIElements(message, isWhiteBG, type);
            toastDialog.show();
        }
    }

    public void setupToastDialog(Activity activity, String message, boolean isWhiteBG,
                                 RPToastDialog.DURATION duration, int type, DialogInterface.OnDismissListener onDismissListener) {
        if (activity != null) {
            dismissToastDialog();
            toastDialog = new RPToastDialog(activity,
                    android.R.style.Theme_Translucent_NoTitleBar);
            toastDialog.setOnDismissListener(onDismissListener);
            toastDialog.setUIElements(message, isWhiteBG, duration, type);
            toastDialog.show();
        }
    }

    /**
     * Dismisses only a visible toast and logs any failure. The reference is kept, so a later call
     * checks the same dialog again.
     */
    private void dismissToastDialog() {
        try {
            if (toastDialog != null && toastDialog.isShowing()) {
                toastDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private ImageLoader imageLoader;

    /**
     * Built once, on the first call. The listener argument is stored only then and ignored on
     * later calls, so use setVolleyImageDownloadListener to change it. The LruCache counts entries
     * rather than bytes because sizeOf is not overridden, so it holds up to 50 bitmaps before
     * evicting the least recently used.
     */
    public ImageLoader getImageLoader(WeakReference<VolleyImageDownloadListener> listener) {
        if (imageLoader == null) {
            volleyImageDownloadListener = listener;
            imageLoader = new HeaderImageLoader(Volley.newRequestQueue(getApplicationContext()),
                    new ImageLoader.ImageCache() {
                        private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(
                                50);

                        @Override
                        public Bitmap getBitmap(String url) {
                            // The listener is told about every lookup, even a miss, in which case
                            // it receives null.
                            if (volleyImageDownloadListener != null && volleyImageDownloadListener.get() != null) {
                                volleyImageDownloadListener.get().fromCache(cache.get(url));
                            }
                            return cache.get(url);
                        }

                        @Override
                        public void putBitmap(String url, Bitmap bitmap) {
                            if (volleyImageDownloadListener != null && volleyImageDownloadListener.get() != null) {
                                // Notifies the listener of the new bitmap before caching it under
                                // its URL.
                                volleyImageDownloadListener.get().onDownLoad(bitmap);
                            }
                            cache.put(url, bitmap);
                        }
                    });
        }
        return imageLoader;
    }

    /**
     * fromCache receives the result of every cache lookup, null on a miss; onDownLoad receives
     * each bitmap put into the cache.
     */
    public interface VolleyImageDownloadListener {
        void fromCache(Bitmap bitmap);

        void onDownLoad(Bitmap bitmap);
    }

    private void createImageCache() {
        // Sets up ImageCacheManager with the package code path and the disk constants above, using
        // the MEMORY cache type.
        ImageCacheManager.getInstance().init(this, this.getPackageCodePath(),
                DISK_IMAGE_CACHE_SIZE, DISK_IMAGE_CACHE_COMPRESS_FORMAT,
                DISK_IMAGE_CACHE_QUALITY, ImageCacheManager.CacheType.MEMORY);
    }

    /*
     * On screen progress dialog for the OTP progress
     */
    public void setUpOTPProgressBar(Activity activity, String message, int maxSeconds,
                                    DialogInterface.OnDismissListener onDismissListener) {
        if (activity != null) {
            // Creates a new non-cancelable bar on the given activity on each call, with maxSeconds
            // as its maximum; progress then arrives through publishOTPProgress.
            OTPProgressBar = new RPRectangularProgressDialogue(activity, android.R.style.Theme_Translucent_NoTitleBar);
            OTPProgressBar.setOnDismissListener(onDismissListener);
            OTPProgressBar.setUIElement(message);
            OTPProgressBar.setMax(maxSeconds);
            OTPProgressBar.setCancelable(false);
            Drawable drawable = activity.getResources().getDrawable(R.drawable.custome_progressbar_drawable);
            OTPProgressBar.setProgressDrawable(drawable);
            OTPProgressBar.setMax(maxSeconds);
            OTPProgressBar.show();
        }
    }

    /**
     * Forwards the value to the last bar created; does nothing before setUpOTPProgressBar has run.
     */
    public void publishOTPProgress(int seconds) {
        if (OTPProgressBar != null) {
            OTPProgressBar.publishProgress(seconds);
        }
    }

    /**
     * Dismisses the bar only while it is showing and logs any failure.
     */
    public void dissmissOTPProgressBar() {
        try {
            if (OTPProgressBar != null && OTPProgressBar.isShowing()) {
                OTPProgressBar.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Activity getRegistrationActivity() {
        return mRegistrationActivity;
    }

    /**
     * Keeps a strong reference to the activity until it is replaced or set to null.
     */
    public void setRegistrationActivity(Activity mRegistrationActivity) {
        this.mRegistrationActivity = mRegistrationActivity;
    }

    private Activity mRegistrationActivity;
    /**
     * Deep-link state kept for later screens: whether the app was opened from a Branch link, and
     * that link's parameters. These stay false and null until set.
     */
    private boolean isOpenedByBranchLink;
    private JSONObject branchLinkParameters;

    public boolean isOpenedByBranchLink() {
        return isOpenedByBranchLink;
    }

    public void setIsOpenedByBranchLink(boolean isOpenedByBranchLink) {
        this.isOpenedByBranchLink = isOpenedByBranchLink;
    }

    public JSONObject getBranchLinkParameters() {
        return branchLinkParameters;
    }

    public void setBranchLinkParameters(JSONObject branchLinkParameters) {
        this.branchLinkParameters = branchLinkParameters;
    }

    /**
     * Returns the provider built in onCreate.
     */
    public CognitoCachingCredentialsProvider getAWSCredentialProvider() {
        return awsCredentialsProvider;
    }

}
