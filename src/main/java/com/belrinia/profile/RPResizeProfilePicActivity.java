/*
 * Lets the user crop the profile picture of the user passed in the intent and publish the crop as
 * a new thumbnail. onCreate shows a spinner and, one second later, downloads the current picture
 * into the crop view. The OK button crops it, shrinks it through RPUtility, writes it as a JPEG in
 * the external cache and uploads it with public-read access through the AWS TransferUtility. Only
 * when that transfer reports COMPLETED does updateThumbnail send the existing picture URL plus the
 * new thumbnail URL to the server under API index 5, and onAPIResponse copies the returned URLs
 * into the user, saves it in the database and hands it back as the activity result. One
 * ProgressDialog is shared by every stage.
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

public class RPResizeProfilePicActivity extends AppCompatActivity implements RPImageDownloader.ImageDownloadCompleteListener, APIObserver {

    private Toolbar toolbar;
    private TextView tv_toolbarHeading;
    /**
     * Registered with this activity as its listener in initUI, so a finished download arrives in
     * onImageDownloadCompleteCallback.
     */
    private RPImageDownloader imageDownloader = null;
    private Button bt_cancel;
    private Button bt_ok;
    private CropView cv_crop;
    /**
     * The single spinner reused by every stage; each show call rewrites its message and cancelable
     * flag before showing it again.
     */
    private ProgressDialog progressBar;
    /**
     * Read from the intent's "rippleUser" extra in onCreate; the same object is updated in place
     * and returned under that key when the server accepts the new thumbnail.
     */
    private RPRippleUser rpRippleUser;
    /**
     * Set by uploadThumbnail and read later by updateThumbnail to build the thumbnail URL, so an
     * upload must run before any update request is sent.
     */
    private String thumbnailFileName;
    private RPApplication application;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_resize_profile_pic);
        // The result intent uses this same "rippleUser" key, so the caller reads the updated user
        // back the way it passed it in.
        rpRippleUser = getIntent().getParcelableExtra("rippleUser");
        initUI();
        setUpListeners();
        // Not cancelable; it stays up until onImageDownloadCompleteCallback dismisses it.
        showProgressDialog(getString(R.string.loading_picture), false);

        // The Handler is created on the main thread, so downloadImage runs there 1000 ms after
        // onCreate, while the loading spinner is already showing.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                downloadImage();
            }
        }, 1000);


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
        // Builds the downloader on the shared Volley image loader of the application context.
        imageDownloader = new RPImageDownloader(VolleyHelper.getInstance(getApplicationContext()).getImageLoader());
        imageDownloader.setImageDownloadCompleteListener(this);

        progressBar = new ProgressDialog(this);
        application = (RPApplication) getApplication();


    }

    private void setUpListeners() {

        bt_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                uploadThumbnail();
            }
        });

        bt_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {

            finish();
            // Called right after finish so this exit animation replaces the default one; cancel
            // and a successful update use the same pair.
            overridePendingTransition(R.anim.activity_no_animation, R.anim.right_slide_in);
        }
        return super.onOptionsItemSelected(item);
    }


    private void uploadThumbnail() {


        try {
            // The first name is lowercased and joined to the current time in milliseconds, so a
            // user named "Ana" at time 123456 gets "ana_123456_th.jpg", and each upload gets its
            // own key.
            String fileNamePrefix = rpRippleUser.getFirstName().toLowerCase() + "_" + Calendar.getInstance().getTimeInMillis();
            thumbnailFileName = fileNamePrefix + "_th.jpg";

            // Takes the region currently framed in the crop view as a new bitmap.
            Bitmap bitmap = cv_crop.crop();

            Bitmap thumbBitmap = RPUtility.getCroppedThumbnailPic(bitmap);

            //Storing thumbnail image
            String thumbnailPath = saveBitmap(thumbBitmap, thumbnailFileName);

            // When offline the thumbnail is only written to the cache and the method ends without
            // uploading or showing a message.
            if (application.isOnline()) {

                // This spinner covers the upload; it is dismissed on completion and
                // updateThumbnail then shows it again for the server request.
                showProgressDialog(getString(R.string.updating), false);
                AmazonS3 s3 = new AmazonS3Client(application.getAWSCredentialProvider());

                TransferUtility transferUtility = new TransferUtility(s3, getApplicationContext());

                // The object key is thumbnailFileName, the same name updateThumbnail appends to
                // the public URL, so the two must stay equal; PublicRead lets that URL be fetched
                // without credentials.
                TransferObserver observer = transferUtility.upload("ripplecard-public",     /* The bucket to upload to */
                        thumbnailFileName,    /* The key for the uploaded object */
                        new File(thumbnailPath),        /* The file where the data to upload exists */
                        CannedAccessControlList.PublicRead);     /* Access control for the uploaded object */

                observer.setTransferListener(new TransferListener() {
                    @Override
                    public void onStateChanged(int id, TransferState state) {
                        // Every other state, such as in-progress or waiting, is ignored; only a
                        // finished transfer moves on to the server update.
                        if (state == TransferState.COMPLETED) {
                            dismissProgressDialog();
                            updateThumbnail();
                        }
                    }

                    @Override
                    public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {

                    }

                    @Override
                    public void onError(int id, Exception ex) {
                        // A failed transfer just closes the spinner; the user sees no message and
                        // can press OK again.
                        dismissProgressDialog();
                    }
                });
            }
        }
        catch (Throwable e) {
            // Any throwable from cropping, scaling, saving or setting up the client lands here and
            // shows the generic picture-update failure alert.
            e.printStackTrace();
            dismissProgressDialog();
            RPUtility.showAlertDialog(this, getResources().getString(R.string.could_not_update_picture));
        }
    }

    private void updateThumbnail() {

        showProgressDialog(getString(R.string.updating), false);

        JSONObject jsonObject = new JSONObject();
        if (application.isOnline()) {
            try {
                // The current profile picture URL is sent unchanged; only the thumbnail URL is
                // new.
                jsonObject.put("profilePictureURL", rpRippleUser.getProfilePicUrl());
                jsonObject.put("thumbnailUrl", "https://s3-ap-northeast-1.amazonaws.com/ripplecard-public/" + thumbnailFileName);
                Map<String, String> header = RPUtility.getHeader(this);
                // Index 5 comes back as apiIndex in onAPIResponse, which is how that callback
                // recognises this request.
                VolleyHelper.getInstance(this).updateProfilePicture(5, jsonObject, header, this);

            }
            catch (JSONException e) {
                e.printStackTrace();
                dismissProgressDialog();
            }
        }
        else {

            // Offline, the request is not sent and the alert explains why.
            RPUtility.showAlertDialog(this, getResources().getString(R.string.internet_disabled_error_message));
            dismissProgressDialog();
        }
    }

    @Override
    public void onAPIResponse(boolean success, String response, int responseCode, int apiIndex) {
        // Dismissed first for every response, success or failure.
        dismissProgressDialog();
        if (success) {
            switch (apiIndex) {

                case 5:
                    try {
                        JSONObject json = new JSONObject(response);
                        // optBoolean yields false when "hasError" is absent, so a response without
                        // the flag is treated as success.
                        boolean error = json.optBoolean("hasError");
                        String message = json.optString("message");
                        if (!error) {
                            // getJSONObject throws when "model" is missing, which the catch below
                            // turns into the failure alert.
                            JSONObject jsonModel = json.getJSONObject("model");
                            JSONObject jsonUser = jsonModel.optJSONObject("rippleUser");
                            // Without a "rippleUser" object nothing further happens: no alert, no
                            // result and the activity stays open.
                            if(jsonUser != null) {
                                RPRippleUser rippleUser = new RPRippleUser(jsonUser);
                                // Only the picture and thumbnail URLs are copied from the server's
                                // user; every other field of the existing user is kept.
                                rpRippleUser.setProfilePicUrl(rippleUser.getProfilePicUrl());
                                rpRippleUser.setThumbnail(rippleUser.getThumbnail());

                                //saving in database
                                RPDatabaseHelper databaseHelper = RPDatabaseHelper.getInstance(this);
                                // The local database row is updated before the result is set, so
                                // the caller and the stored copy agree.
                                databaseHelper.updateUserDetails(rpRippleUser);

                                setResult(RESULT_OK, new Intent().putExtra("rippleUser", rpRippleUser));
                                finish();
                                overridePendingTransition(R.anim.activity_no_animation, R.anim.right_slide_in);
                            }
                        }
                        else {

                            RPUtility.showAlertDialog(this, getResources().getString(R.string.could_not_update_picture));
                        }

                    }
                    catch (Exception e) {
                        e.printStackTrace();
                        RPUtility.showAlertDialog(this, getResources().getString(R.string.could_not_update_picture));
                    }


                    break;

            }
        }


    }

    //Saving bitmap; returns null if writing fails
    private String saveBitmap(Bitmap bitmap, String fileName) {
        // Compresses the bitmap to JPEG in memory, writes those bytes to fileName in the external
        // cache and returns the absolute path, or null when an exception occurs.
        String path = null;
        FileOutputStream fileOutputStream = null;
        File file = null;
        try {
            ByteArrayOutputStream bos = null;
            file = new File(getExternalCacheDir(), fileName);
            bos = new ByteArrayOutputStream();
            // Quality 100 is the highest JPEG quality setting.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            byte[] bitmapData = bos.toByteArray();
            fileOutputStream = new FileOutputStream(file);
            fileOutputStream.write(bitmapData);
        }
        catch (Exception e) {
            e.printStackTrace();
            // The finally block still runs before this return, so the stream is flushed and closed
            // on failure too.
            return null;
        }
        finally {

            // The stream is null when the exception came before it was opened, so there is nothing
            // to close.
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.flush();
                    fileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // file is set before any step that can fail after it, so on the normal path it is never
        // null here.
        if (file != null) {
            path = file.getAbsolutePath();
        }
        return path;
    }

    private void cancel() {

        finish();
        overridePendingTransition(R.anim.activity_no_animation, R.anim.right_slide_in);
    }

    private void downloadImage() {

        // Without a user or with an empty URL no download starts and
        // onImageDownloadCompleteCallback is not reached by this method.
        if (rpRippleUser != null && !rpRippleUser.getProfilePicUrl().isEmpty()) {

            Map<String, String> header = new HashMap<>();

            // Sent with an empty header map and the tag "image"; the tag is passed back to
            // onImageDownloadCompleteCallback.
            imageDownloader.downloadImage(rpRippleUser.getProfilePicUrl(), header, "image", true);
        }
    }

    @Override
    public void onImageDownloadCompleteCallback(Bitmap bitmap, Object tag) {
        dismissProgressDialog();
        // Loads the downloaded picture into the crop view so the user can frame it before pressing
        // OK.
        cv_crop.setImageBitmap(bitmap);
    }

    private void showProgressDialog(String message, boolean isCancelable) {

        progressBar.setCancelable(isCancelable);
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
