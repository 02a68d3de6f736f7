/*
 * Lets the user crop the profile picture of the user passed in the intent, turns the crop into a
 * thumbnail, uploads it to an S3 bucket and then reports the new thumbnail URL to the backend.
 * onCreate shows a loading dialog and, after a delay, downloadImage loads the current picture into
 * the crop view. The OK button runs uploadThumbnail, which writes a JPEG to the external cache and
 * starts a TransferUtility upload. On COMPLETED, updateThumbnail posts both URLs through
 * VolleyHelper under API id 5, and onAPIResponse stores the returned picture fields, hands the
 * user back as the result and finishes. One ProgressDialog is shared by every stage, each showing
 * or dismissing it in turn.
 */
package com.belrinia.profile;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.lyft.android.scissors.CropView;
import com.belrinia.R;
import com.belrinia.RPApplication;
import com.belrinia.controllers.RPDatabaseHelper;
import com.belrinia.controllers.RPImageDownloader;
import com.belrinia.model.RPRippleUser;
import com.belrinia.network.APIObserver;
import com.belrinia.network.VolleyHelper;
import com.belrinia.utility.RPUtility;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RPAdjustThumbnailActivity extends AppCompatActivity implements RPImageDownloader.ImageDownloadCompleteListener, APIObserver {
    private CropView cv_crop;
    private Button bt_ok;
    private Button bt_cancel;
    private TextView tv_toolbarHeading;
    private Toolbar toolbar;
    private RPRippleUser rpRippleUser;
    /**
     * Reports back to this activity through onImageDownloadCompleteCallback, which puts the bitmap
     * into cv_crop.
     */
    private RPImageDownloader imageDownloader = null;
    /**
     * Single dialog reused for loading and updating. showProgressDialog rewrites its message each
     * time instead of creating a new one.
     */
    private ProgressDialog progressBar;
    private RPApplication application;
    /**
     * Set by uploadThumbnail before the upload starts. It is both the S3 key and the last part of
     * the URL built in updateThumbnail, so it must not change between the two.
     */
    private String thumbnailFileName;
    /**
     * Kept so onDestroy can remove the transfer listener, which holds a reference to this
     * activity.
     */
    private TransferObserver transferObserver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_adjust_thumbnail);
        // The same "rippleUser" key is used to hand the updated user back with RESULT_OK in
        // onAPIResponse.
        rpRippleUser = getIntent().getParcelableExtra("rippleUser");
        initUI();
        setUpListeners();
        // The loading dialog stays up until onImageDownloadCompleteCallback dismisses it, or until
        // downloadImage skips the download. The download starts 1000 ms after this.
        showProgressDialog(getString(R.string.loading_picture), false);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                downloadImage();
            }
        }, 1000);
    }

    @Override
    protected void onDestroy() {
        // Only non-null once an upload has started. Clearing the listener stops S3 callbacks from
        // reaching a destroyed activity.
        if (transferObserver != null) {
            transferObserver.cleanTransferListener();
            transferObserver = null;
        }
        super.onDestroy();
    }

    private void initUI() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        tv_toolbarHeading = (TextView) toolbar.findViewById(R.id.tv_title);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        tv_toolbarHeading.setText("");
        cv_crop = (CropView) findViewById(R.id.cv_crop);
        bt_ok = (Button) findViewById(R.id.bt_ok);
        bt_cancel = (Button) findViewById(R.id.bt_cancel);
        // Built on the image loader shared through the VolleyHelper singleton.
        imageDownloader = new RPImageDownloader(VolleyHelper.getInstance(getApplicationContext()).getImageLoader());
        imageDownloader.setImageDownloadCompleteListener(this);
        progressBar = new ProgressDialog(this);
        application = (RPApplication) getApplication();
    }

    private void setUpListeners() {
        bt_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                uploadThumbnail();
            }
        });

        bt_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancel();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up button leaves the same way as cancel(), with the same transition, and still
        // passes the item to super.
        if (item.getItemId() == android.R.id.home) {
            finish();
            overridePendingTransition(R.anim.activity_no_animation, R.anim.right_slide_in);
        }
        return super.onOptionsItemSelected(item);
    }

    private void uploadThumbnail() {
        try {
            // The name is the lowercased first name plus the current time in milliseconds, so for
            // "Ana" at 12345 ms the file becomes "ana_12345_th.jpg". The timestamp keeps repeated
            // uploads by the same user from sharing a key.
            String fileNamePrefix = rpRippleUser.getFirstName().toLowerCase() + "_" + Calendar.getInstance().getTimeInMillis();
            thumbnailFileName = fileNamePrefix+"_th.jpg";
            // crop() returns the region currently framed in the crop view, and RPUtility reduces
            // it to the thumbnail that is saved and uploaded.
            Bitmap largePic = cv_crop.crop();
            Bitmap smallPic = RPUtility.getCroppedThumbnailPic(largePic);
            // saveBitmap returns null on failure. new File(null) below then throws
            // NullPointerException, which the Throwable catch turns into the alert.
            String thumnailPath = saveBitmap(smallPic, thumbnailFileName);
            if (application.isOnline()) {
                showProgressDialog(getString(R.string.updating), false);
                AmazonS3 amazon_s3 = new AmazonS3Client(application.getAWSCredentialProvider());
                TransferUtility transferUtility = new TransferUtility(amazon_s3, getApplicationContext());
                // PublicRead lets the plain HTTPS URL built in updateThumbnail be fetched without
                // credentials. The key equals thumbnailFileName.
                TransferObserver observer = transferUtility.upload("sample-media-bucket", thumbnailFileName, new File(thumnailPath), CannedAccessControlList.PublicRead);
                observer.setTransferListener(new TransferListener() {
                    @Override
                    public void onStateChanged(int i, TransferState transferState) {
                        // Only COMPLETED moves on to the backend update. Other states are ignored,
                        // and onError dismisses the dialog and shows an alert.
                        if (transferState == TransferState.COMPLETED) {
                            dismissProgressDialog();
                            updateThumbnail();
                        }
                    }

                    @Override
                    public void onProgressChanged(int i, long l, long l1) {

                    }

                    @Override
                    public void onError(int i, Exception e) {
                        dismissProgressDialog();
                        RPUtility.showAlertDialog(RPAdjustThumbnailActivity.this, getResources().getString(R.string.could_not_update_picture));
                    }
                });
                // Assigned after the listener is set, so onDestroy always clears a configured
                // observer.
                transferObserver = observer;
            }
        } catch (Throwable th) {
            th.printStackTrace();
            dismissProgressDialog();
            RPUtility.showAlertDialog(this, getResources().getString(R.string.could_not_update_picture));
        }
    }

    private void updateThumbnail() {
        // Shown again because the transfer listener dismissed the dialog just before calling this
        // method.
        showProgressDialog(getString(R.string.updating), false);
        JSONObject jsonObject = new JSONObject();
        if (application.isOnline()) {
            try {
                jsonObject.put("profilePictureURL", rpRippleUser.getProfilePicUrl());
                // The thumbnail URL is the fixed bucket prefix plus the key uploaded above. The
                // existing profilePictureURL is sent unchanged.
                jsonObject.put("thumbnailUrl", "https://s3-ap-northeast-1.amazonaws.com/sample-media-bucket/" + thumbnailFileName);
                Map<String, String> header = RPUtility.getHeader(this);
                // 5 is the request id that comes back as API_ID in onAPIResponse. The switch there
                // only handles this value.
                VolleyHelper.getInstance(this).updateProfilePicture(5, jsonObject, header, this);
            } catch (JSONException e) {
                e.printStackTrace();
                dismissProgressDialog();
            }
        } else {
            RPUtility.showAlertDialog(this, this.getResources().getString(R.string.internet_disabled_error_message));
            dismissProgressDialog();
        }
    }

    @Override
    public void onAPIResponse(boolean isSuccess, String responseString, int responseCode, int API_ID) {
        // The dialog is dismissed for every response. An unsuccessful response shows an alert.
        dismissProgressDialog();
        if (isSuccess) {
            switch (API_ID) {
                case 5:
                    try {
                        JSONObject jObj = new JSONObject(responseString);
                        // optBoolean returns false when the field is missing, so a reply without
                        // "hasError" counts as success. getJSONObject throws when "model" is
                        // absent, and the catch below then shows the alert.
                        final boolean hasError = jObj.optBoolean("hasError");
                        final String message = jObj.optString("message");
                        if (!hasError) {
                            final JSONObject model = jObj.getJSONObject("model");
                            final JSONObject rippleUserJson = model.optJSONObject("rippleUser");
                            // Without a rippleUser object nothing further happens: the dialog is
                            // already gone and the activity stays open.
                            if (rippleUserJson != null) {
                                RPRippleUser rippleUser = new RPRippleUser(rippleUserJson);
                                // Only the picture URL and thumbnail are copied from the response.
                                // All other fields of the incoming user are kept before it is
                                // saved and returned.
                                rpRippleUser.setProfilePicUrl(rippleUser.getProfilePicUrl());
                                rpRippleUser.setThumbnail(rippleUser.getThumbnail());
                                RPDatabaseHelper databaseHelper = RPDatabaseHelper.getInstance(this);
                                databaseHelper.updateProfilePic(rpRippleUser);
                                setResult(RESULT_OK, new Intent().putExtra("rippleUser", rpRippleUser));
                                finish();
                                overridePendingTransition(R.anim.activity_no_animation, R.anim.right_slide_in);
                            }
                        } else {
                            RPUtility.showAlertDialog(this, getResources().getString(R.string.could_not_update_picture));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        RPUtility.showAlertDialog(this, getResources().getString(R.string.could_not_update_picture));
                    }
                    break;
            }
        } else if (API_ID == 5) {
            RPUtility.showAlertDialog(this, getResources().getString(R.string.could_not_update_picture));
        }
    }

    /**
     * Compresses the bitmap to JPEG at quality 100 in memory, then writes the bytes to the
     * external cache dir. It returns the absolute path, or null if any step throws.
     */
    private String saveBitmap(Bitmap bitmap, String filename) {
        FileOutputStream fileOutputStream = null;
        File file = null;
        try {
            try {
                file = new File(getExternalCacheDir(), filename);
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                byte[] bitmapdata = bos.toByteArray();
                fileOutputStream = new FileOutputStream(file);
                fileOutputStream.write(bitmapdata);
            } catch (Exception ex) {
                ex.printStackTrace();
                return null;
            }
        } finally {
            // The finally block flushes and closes the stream on both the success path and the
            // early return null.
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.flush();
                    fileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // file is non-null here whenever the write succeeded, because every exception path already
        // returned.
        return file!=null?file.getAbsolutePath():null;
    }

    private void cancel() {
        finish();
        overridePendingTransition(R.anim.activity_no_animation, R.anim.right_slide_in);
    }

    private void downloadImage() {
        // With no user or an empty URL, nothing is downloaded, the dialog is closed and the crop
        // view stays empty.
        if (rpRippleUser != null && !rpRippleUser.getProfilePicUrl().isEmpty()) {
            HashMap<String, String> headerHash = new HashMap<>();
            // An empty header map is passed, so the request carries no extra headers.
            imageDownloader.downloadImage(rpRippleUser.getProfilePicUrl(), headerHash, "image", true);
        } else {
            dismissProgressDialog();
        }
    }

    @Override
    public void onImageDownloadCompleteCallback(Bitmap bitmap, Object _imageUrl) {
        // The loading dialog opened in onCreate is closed here once the picture arrives.
        dismissProgressDialog();
        cv_crop.setImageBitmap(bitmap);
    }

    private void showProgressDialog(String message, boolean cancelable) {
        // Both callers pass false, so the user cannot dismiss the dialog while a load or update is
        // running.
        progressBar.setCancelable(cancelable);
        progressBar.setMessage(message);
        progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressBar.setProgress(0);
        progressBar.setMax(100);
        progressBar.show();
    }

    private void dismissProgressDialog() {
        progressBar.dismiss();
    }
}
