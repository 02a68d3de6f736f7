/*
 * Lets the user edit their own profile: first and last name, job, company, one email address and
 * the profile picture. The user object arrives in the launching intent; its values fill the
 * fields, and it is returned with RESULT_OK once the server accepts a change. Saving text sends
 * the whole form as one request (API index 6). A new picture goes through a dialog, then an image
 * activity, then an S3 upload of the full image and a thumbnail, then a request with the two
 * public URLs (index 5). Both requests answer in onAPIResponse, which saves the returned data to
 * the local database and finishes.
 */
package com.belrinia.profile;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.squareup.picasso.Picasso;
import com.belrinia.R;
import com.belrinia.RPApplication;
import com.belrinia.RPUploadImageActivityCopy;
import com.belrinia.controllers.RPDatabaseHelper;
import com.belrinia.controllers.RPImageDownloader;
import com.belrinia.model.RPEmail;
import com.belrinia.model.RPRippleUser;
import com.belrinia.network.APIObserver;
import com.belrinia.network.VolleyHelper;
import com.belrinia.profile.views.RPPictureDialog;
import com.belrinia.utility.RPUtility;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RPEditProfileActivity extends AppCompatActivity implements View.OnClickListener, DialogInterface.OnDismissListener, RPImageDownloader.ImageDownloadCompleteListener, APIObserver {
    private Toolbar toolbar;
    private ProgressDialog progressBar;
    private EditText et_designation, et_firstName, et_lastName, et_company, et_email;
    private TextView tv_phoneNo, tv_toolbar_heading;
    private RPApplication application;

    /**
     * Set from the intent extra "rippleUser" and read everywhere else, so the activity needs that
     * extra to start; it is replaced by the server's copy after a successful details update.
     */
    private RPRippleUser rpRippleUser;
    private ImageView iv_profilePic;
    /**
     * Set to null once the user picks a new image, so a late download cannot overwrite the chosen
     * picture.
     */
    private RPImageDownloader imageDownloader = null;
    /**
     * Which picture dialog is open, -1 until one is shown; it is kept in the saved state so that a
     * result that arrives after the activity is recreated still matches DIALOG_TYPE_PROFILE.
     */
    private int dialogSelectedType = -1;
    private static final int ADJUST_THUMBNAIL_INTENT = 33434;

    private static final int DIALOG_TYPE_PROFILE = 0;

    /**
     * currentEmailId holds the email shown at load time and is the baseline for detecting an email
     * change; base64 and thumbBase64 are filled only by the download callback.
     */
    private String base64 = null, thumbBase64, imagePath = null, currentEmailId;
    /**
     * Names of the two S3 objects for the latest picked image, set in onActivityResult and read
     * later by updateProfilePic to build the public URLs.
     */
    private String fileName, thumbnailFileName;
    /**
     * Only the full-size upload's observer is kept, so its listener can be detached in onDestroy.
     */
    private TransferObserver transferObserver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_profile_edit);

        rpRippleUser = getIntent().getParcelableExtra("rippleUser");
        // Only the dialog type is restored; the field values come back from the intent extra in
        // setRippleUserValues.
        if (savedInstanceState != null) {
            dialogSelectedType = savedInstanceState.getInt("dialogSelectedType", -1);
        }

        initUI();
        setUpListeners();
        setRippleUserValues();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("dialogSelectedType", dialogSelectedType);
    }

    @Override
    protected void onDestroy() {
        if (transferObserver != null) {
            // Detaching the listener stops upload callbacks from reaching this activity and its
            // dialogs after it is destroyed.
            transferObserver.cleanTransferListener();
            transferObserver = null;
        }
        super.onDestroy();
    }

    private void initUI() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        tv_toolbar_heading = (TextView) toolbar.findViewById(R.id.tv_title);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        tv_toolbar_heading.setText("");

        et_designation = (EditText) findViewById(R.id.et_reg_my_job);
        et_firstName = (EditText) findViewById(R.id.et_registration_first_name);
        et_lastName = (EditText) findViewById(R.id.et_registration_last_name);
        et_company = (EditText) findViewById(R.id.et_registration_company);
        et_email = (EditText) findViewById(R.id.et_registration_email);

        iv_profilePic = (ImageView) findViewById(R.id.iv_profile_pic);

        tv_phoneNo = (TextView) findViewById(R.id.et_registration_phone_no);

        // The downloader must exist before setUpListeners registers this activity as its
        // completion listener.
        imageDownloader = new RPImageDownloader(VolleyHelper.getInstance(this).getImageLoader());

        progressBar = new ProgressDialog(this);

        application = (RPApplication) getApplication();
    }

    private void setUpListeners() {
        findViewById(R.id.ib_profile_pic).setOnClickListener(this);

        findViewById(R.id.tv_save_changes).setOnClickListener(this);

        imageDownloader.setImageDownloadCompleteListener(this);
    }

    private void setRippleUserValues() {
        //Setting first name
        et_firstName.setText(rpRippleUser.getFirstName());
/*
Last name   */
        et_lastName.setText(rpRippleUser.getLastName());
/*
Company name        */
        et_company.setText(rpRippleUser.getCompany());
    /*
    designation     */
        et_designation.setText(rpRippleUser.getJob());
/*
phone number        */
        tv_phoneNo.setText(RPUtility.getValue(RPEditProfileActivity.this, "FORMATTED_VERIFIED_NUMBER"));

/*
email id            */
        for (RPEmail rpEmail : rpRippleUser.getContactEmails()) {
            // With several emails the loop leaves the last one in both the field and
            // currentEmailId, so only that address is edited.
            et_email.setText(rpEmail.getEmail());
            currentEmailId = rpEmail.getEmail();
        }

/*
Profile pic         */
        Bitmap bitmap = RPUtility.Base64StringToImage(rpRippleUser.getProfilePicUrl());
        if (bitmap != null) {
            iv_profilePic.setImageBitmap(bitmap);
        } else {
            // When it is not decodable, the same value is loaded as a URL, with the placeholder
            // shown while loading and on error.
            Picasso.with(RPEditProfileActivity.this).load(rpRippleUser.getProfilePicUrl()).placeholder(R.drawable.profile_pic_placeholder).error(R.drawable.profile_pic_placeholder).into(iv_profilePic);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            // Overriding the transition after finish gives the same slide animation as the back
            // button.
            overridePendingTransition(R.anim.activity_no_animation, R.anim.right_slide_in);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.activity_no_animation, R.anim.right_slide_in);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_save_changes:
                boolean hasChanged = false;

                // Each field is checked the same way: an unchanged value is skipped, a changed
                // non-empty value marks the form dirty, and a value cleared to empty shows an
                // alert and breaks out of the switch, so no request is sent.
                if (!et_firstName.getText().toString().equals(rpRippleUser.getFirstName())) {
                    if (!et_firstName.getText().toString().equals("")) {
                        hasChanged = true;
                    } else {
                        RPUtility.showAlertDialog(RPEditProfileActivity.this, getResources().getString(R.string.enter_first_name));
                        break;
                    }
                }
                if (!et_lastName.getText().toString().equals(rpRippleUser.getLastName())) {
                    if (!et_lastName.getText().toString().equals("")) {
                        hasChanged = true;
                    } else {
                        RPUtility.showAlertDialog(RPEditProfileActivity.this, getResources().getString(R.string.enter_last_name));
                        break;
                    }
                }
                if (!et_designation.getText().toString().equals(rpRippleUser.getJob())) {
                    if (!et_designation.getText().toString().equals("")) {
                        hasChanged = true;
                    } else {
                        RPUtility.showAlertDialog(RPEditProfileActivity.this, getResources().getString(R.string.enter_job));
                        break;
                    }
                }
                if (!et_company.getText().toString().equals(rpRippleUser.getCompany())) {
                    if (!et_company.getText().toString().equals("")) {
                        hasChanged = true;
                    } else {
                        RPUtility.showAlertDialog(RPEditProfileActivity.this, getResources().getString(R.string.enter_company_name));
                        break;
                    }
                }
                // If the user had no email, currentEmailId is null, so an empty field counts as
                // changed and shows the email alert.
                if (!et_email.getText().toString().equals(currentEmailId)) {
                    if (!et_email.getText().toString().equals("")) {
                        hasChanged = true;
                    } else {
                        RPUtility.showAlertDialog(RPEditProfileActivity.this, getResources().getString(R.string.enter_email_id));
                        break;
                    }
                }
                // With nothing changed the button does nothing. The body always carries every
                // field, not only the changed ones, plus the unchanged portfolio link.
                if (hasChanged) {
                    try {
                        showProgressDialog(getResources().getString(R.string.updating_profile), false);
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("firstName", et_firstName.getText().toString());
                        jsonObject.put("lastName", et_lastName.getText().toString());
                        jsonObject.put("myJob", et_designation.getText().toString());
                        jsonObject.put("company", et_company.getText().toString());
                        jsonObject.put("portfolioLink", rpRippleUser.getPortfolioLink());

                        // The server takes a list of emails, but only the one in the field is
                        // sent, with the localized label.
                        JSONArray jsonArray = new JSONArray();
                        JSONObject obj = new JSONObject();
                        obj.put("emailId", et_email.getText().toString());
                        obj.put("label", getResources().getString(R.string.email_id));
                        jsonArray.put(obj);

                        jsonObject.put("emailIds", jsonArray);

                        Map<String, String> header = RPUtility.getHeader(RPEditProfileActivity.this);
                        // Index 6 is the tag that onAPIResponse uses to tell this reply from the
                        // picture update.
                        VolleyHelper.getInstance(RPEditProfileActivity.this).updateUser(6, jsonObject, header, RPEditProfileActivity.this);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // The dialog is closed here because no response will arrive to close it.
                        RPEditProfileActivity.this.dismissProgressDialog();
                    }
                }
                break;
            case R.id.ib_profile_pic:
                if (ContextCompat.checkSelfPermission(RPEditProfileActivity.this, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    // Request code 1 is not checked; onRequestPermissionsResult reacts to any
                    // grant of CAMERA.
                    ActivityCompat.requestPermissions(RPEditProfileActivity.this, new String[]{android.Manifest.permission.CAMERA}, 1);
                } else {
                    RPEditProfileActivity.this.showImagePicDialog(DIALOG_TYPE_PROFILE, getString(R.string.profile_pic));
                }
                break;
        }
    }

    /**
     * Must run only after onActivityResult has set fileName and thumbnailFileName, since the URLs
     * are built from them; it is called from the upload listener once the full image is complete.
     */
    private void updateProfilePic() {
        showProgressDialog(getString(R.string.updating), false);
        JSONObject jsonObject = new JSONObject();

        if (application.isOnline()) {
            try {
                // The object name is appended to the bucket's public base URL, e.g. "sam_1000.jpg"
                // becomes that base plus "/sam_1000.jpg".
                jsonObject.put("profilePictureURL", "https://s3-ap-northeast-1.amazonaws.com/ripplecard-public/" + fileName);
                jsonObject.put("thumbnailUrl", "https://s3-ap-northeast-1.amazonaws.com/ripplecard-public/" + thumbnailFileName);

                Map<String, String> header = RPUtility.getHeader(RPEditProfileActivity.this);
                // Index 5 marks the picture update for onAPIResponse, which closes this progress
                // dialog.
                VolleyHelper.getInstance(RPEditProfileActivity.this).updateProfilePicture(5, jsonObject, header, RPEditProfileActivity.this);
            } catch (JSONException e) {
                e.printStackTrace();
                RPEditProfileActivity.this.dismissProgressDialog();
            }
        } else {
            // Offline, the dialog opened at the top is closed right away and no request is made.
            RPUtility.showAlertDialog(RPEditProfileActivity.this, getResources().getString(R.string.internet_disabled_error_message));
            RPEditProfileActivity.this.dismissProgressDialog();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        final int len = permissions.length;

        for (int i = 0; i < len; i++) {
            String permission = permissions[i];

            // Only a granted CAMERA permission opens the dialog; a denial does nothing.
            if (android.Manifest.permission.CAMERA.equals(permission) && results[i] == PackageManager.PERMISSION_GRANTED) {
                RPEditProfileActivity.this.showImagePicDialog(DIALOG_TYPE_PROFILE, getString(R.string.profile_pic));
            }
        }
    }

    private void showImagePicDialog(int dialogType, String title) {
        // The type is saved before the dialog opens so that onActivityResult knows which picture
        // the returned image is for.
        dialogSelectedType = dialogType;

        RPPictureDialog pictureDialog = new RPPictureDialog(RPEditProfileActivity.this, android.R.style.Theme_Translucent_NoTitleBar);
        pictureDialog.setOnDismissListener(RPEditProfileActivity.this);
        pictureDialog.show();
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        if (dialogInterface instanceof RPPictureDialog) {
            RPPictureDialog dialog = (RPPictureDialog) dialogInterface;
            // Action types 1 and 2 both open the image activity with request code 10 and differ
            // only in the extra passed (0 or 1); type 3 opens the thumbnail editor; any other
            // value, such as closing the dialog, starts nothing.
            if (dialog.getButtonActionType() == 2) {
                Intent rpUploadImageActivity = new Intent(RPEditProfileActivity.this, RPUploadImageActivityCopy.class);
                rpUploadImageActivity.putExtra("rpupload_image_request_code", 1);
                startActivityForResult(rpUploadImageActivity, 10);
            } else if (dialog.getButtonActionType() == 1) {
                Intent rpUploadImageActivity = new Intent(RPEditProfileActivity.this, RPUploadImageActivityCopy.class);
                rpUploadImageActivity.putExtra("rpupload_image_request_code", 0);
                startActivityForResult(rpUploadImageActivity, 10);
            } else if (dialog.getButtonActionType() == 3) {
                final Intent intent = new Intent(RPEditProfileActivity.this, RPAdjustThumbnailActivity.class);
                intent.putExtra("rippleUser", rpRippleUser);
                startActivityForResult(intent, ADJUST_THUMBNAIL_INTENT);
                overridePendingTransition(R.anim.right_slide_out, R.anim.activity_no_animation);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        RPUtility.CCDisplayLog("RPRippleCardDesignFragment onActivityResult");

        // Only request code 10 is handled here; results for ADJUST_THUMBNAIL_INTENT fall through.
        if (resultCode == RESULT_OK && requestCode == 10 && data != null) {
            // Remove image download complete listener for letting know that
            // any image has been selected or captured so no need to download
            // ripple card image.
            removeImageDownloadCompleteListener();

            // Obtaining path of the selected / captured image path
            imagePath = data.getStringExtra("upload_image_path_intent_key");

            // The bitmap is decoded at about the view's size, which keeps the preview and the
            // thumbnail small.
            Bitmap bitmap = RPUtility.decodeSampledBitmapFromFile(imagePath, RPUtility.getImageWidth(iv_profilePic), RPUtility.getImageHeight(iv_profilePic));

            if (dialogSelectedType == DIALOG_TYPE_PROFILE) {
                iv_profilePic.setImageBitmap(bitmap);

                try {
                    // Names are unique per upload, e.g. first name "Sam" at time 1000 gives
                    // "sam_1000.jpg" and "sam_1000_th.jpg"; a null first name throws here and the
                    // catch below swallows it.
                    String prefix = rpRippleUser.getFirstName().toLowerCase() + "_" + Calendar.getInstance().getTimeInMillis();

                    fileName = prefix + ".jpg";
                    thumbnailFileName = prefix + "_th.jpg";

                    Bitmap croppedBitmap = RPUtility.getCroppedThumbnailPic(bitmap);
                    // The thumbnail is written to a file first because the upload takes a File. A
                    // null path skips the uploads.
                    String thumbPath = saveBitmap(croppedBitmap, thumbnailFileName);

                    if (thumbPath != null && application.isOnline()) {
                        // The dialog stays open through both uploads and the following request,
                        // and is closed by onAPIResponse or by onError.
                        showProgressDialog(getString(R.string.updating), false);

                        AmazonS3 s3 = new AmazonS3Client(application.getAWSCredentialProvider());
                        TransferUtility transferUtility = new TransferUtility(s3, getApplicationContext());

                        // The full-size upload reads the original file at imagePath, not the
                        // downsampled bitmap.
                        TransferObserver observer = transferUtility.upload("ripplecard-public", fileName, new File(imagePath), CannedAccessControlList.PublicRead);

                        // The listener is attached to the full-size upload. Completion moves on to
                        // updateProfilePic, and an error closes the progress dialog and tells the
                        // user.
                        observer.setTransferListener(new TransferListener() {
                            @Override
                            public void onStateChanged(int id, TransferState state) {
                                if (state == TransferState.COMPLETED) {
                                    // COMPLETED is the only state acted on; other states, such as
                                    // a cancel, leave the progress dialog open.
                                    RPEditProfileActivity.this.updateProfilePic();
                                }
                            }

                            @Override
                            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {

                            }

                            @Override
                            public void onError(int id, Exception ex) {
                                RPEditProfileActivity.this.dismissProgressDialog();
                                RPUtility.showAlertDialog(RPEditProfileActivity.this, getResources().getString(R.string.could_not_update_picture));
                            }
                        });
                        transferObserver = observer;

                        // The thumbnail upload runs with no listener, so updateProfilePic can send
                        // the thumbnail URL before that upload has finished.
                        transferUtility.upload("ripplecard-public", thumbnailFileName, new File(thumbPath), CannedAccessControlList.PublicRead);
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Writes the bitmap as JPEG at quality 100 into the external cache directory under the given
     * name and returns its absolute path, or null if any step throws.
     */
    private String saveBitmap(Bitmap bitmap, String fileName) {
        File image = null;
        FileOutputStream fos = null;
        String path = null;

        try {
            image = new File(getExternalCacheDir(), fileName);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            byte[] bitmapData = bos.toByteArray();

            fos = new FileOutputStream(image);
            fos.write(bitmapData);
            // The path is set only after the write succeeds, so a failed write returns null.
            path = image.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (fos != null) {
                    // Flushing and closing run in finally, so the stream is closed even when the
                    // write fails.
                    fos.flush();
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return path;
    }

    private void removeImageDownloadCompleteListener() {
        if (imageDownloader != null) {
            // Nulling the field makes later calls a no-op.
            imageDownloader.removeDownloadCompleteListener();
            imageDownloader = null;
        }
    }

    @Override
    public void onImageDownloadCompleteCallback(Bitmap bitmap, Object tag) {
        RPUtility.CCDisplayLog("onImageDownloadCompleteCallback");
        if (bitmap != null) {
            try {
                // A square image is cut to its top 57 percent of height, e.g. 1000x1000 becomes
                // 1000x570; any other shape is kept as is.
                int wid = Math.round(0.57F * bitmap.getWidth());
                int height = bitmap.getHeight();
                int width = bitmap.getWidth();
                if (height == width) {
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), wid);
                }
                iv_profilePic.setImageBitmap(bitmap);
                // The image and its cropped thumbnail are kept as base64 strings; any failure is
                // caught and the view keeps whatever it was showing.
                base64 = RPUtility.drawableToBase64String(bitmap);
                Bitmap croppedBitmap = RPUtility.getCroppedThumbnailPic(bitmap);

                if (croppedBitmap != null)
                    thumbBase64 = RPUtility.drawableToBase64String(croppedBitmap);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onAPIResponse(boolean statusFlag, String response, int responseCode, int apiIndex) {
        // Closed for every response before parsing.
        dismissProgressDialog();

        if (statusFlag) {
            switch (apiIndex) {
                case 5:
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        // A missing "hasError" reads as false, so a reply without it counts as a
                        // success.
                        boolean hasError = jsonObject.optBoolean("hasError");
                        jsonObject.optString("message");
                        if (!hasError) {
                            // A missing "model" throws and shows the picture error; a model
                            // without "rippleUser" does nothing and leaves the activity open.
                            JSONObject userObj = jsonObject.getJSONObject("model").optJSONObject("rippleUser");
                            if (userObj != null) {
                                RPRippleUser user = new RPRippleUser(userObj);
                                // Only the picture URL and thumbnail are copied from the server,
                                // so the other values the user loaded are kept.
                                rpRippleUser.setProfilePicUrl(user.getProfilePicUrl());
                                rpRippleUser.setThumbnail(user.getThumbnail());

                                RPDatabaseHelper rpDb = RPDatabaseHelper.getInstance(RPEditProfileActivity.this);
                                rpDb.updateProfilePic(rpRippleUser);

                                // The updated user goes back to the caller in the result intent.
                                setResult(RESULT_OK, new Intent().putExtra("rippleUser", rpRippleUser));
                                finish();
                                overridePendingTransition(R.anim.activity_no_animation, R.anim.right_slide_in);
                            }
                        } else {
                            RPUtility.showAlertDialog(RPEditProfileActivity.this, getResources().getString(R.string.could_not_update_picture));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        RPUtility.showAlertDialog(RPEditProfileActivity.this, getResources().getString(R.string.could_not_update_picture));
                    }
                    break;
                case 6:
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        boolean hasError = jsonObject.optBoolean("hasError");
                        if (!hasError) {
                            JSONObject userObj = jsonObject.getJSONObject("model").optJSONObject("rippleUser");
                            if (userObj != null) {
                                RPRippleUser user = new RPRippleUser(userObj);

                                RPDatabaseHelper rpDb = RPDatabaseHelper.getInstance(RPEditProfileActivity.this);
                                // The server copy is saved with the current picture URL taken from
                                // the local user, so the picture shown before stays in place.
                                user.setProfilePicUrl(rpRippleUser.getProfilePicUrl());
                                rpDb.updateUserDetails(user);

                                rpRippleUser = user;
                                setResult(RESULT_OK, new Intent().putExtra("rippleUser", rpRippleUser));
                                finish();
                                overridePendingTransition(R.anim.activity_no_animation, R.anim.right_slide_in);
                            }
                        } else
                            RPUtility.showAlertDialog(RPEditProfileActivity.this, getResources().getString(R.string.error_updating));
                    } catch (Exception e) {
                        e.printStackTrace();
                        RPUtility.showAlertDialog(RPEditProfileActivity.this, getResources().getString(R.string.error_updating));
                    }
                    break;
            }
        } else if (apiIndex == 5) {
            RPUtility.showAlertDialog(RPEditProfileActivity.this, getResources().getString(R.string.could_not_update_picture));
        } else if (apiIndex == 6) {
            RPUtility.showAlertDialog(RPEditProfileActivity.this, getResources().getString(R.string.error_updating));
        }
    }

    /**
     * The same ProgressDialog is reused for every call, so calling this again while it is open
     * only changes its message.
     */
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
