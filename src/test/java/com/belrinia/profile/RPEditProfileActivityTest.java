package com.belrinia.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ImageView;

import com.belrinia.AppLauncher;
import com.belrinia.R;
import com.belrinia.RPTabActivity;
import com.belrinia.RPUploadImageActivityCopy;
import com.belrinia.TestUser;
import com.belrinia.controllers.RPDatabaseHelper;
import com.belrinia.model.RPRippleUser;
import com.belrinia.utility.RPUtility;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class RPEditProfileActivityTest {

    /**
     * Changed fields are sent, saved and shown on my card. A changed field left empty asks for
     * it and sends nothing; with nothing changed nothing is sent.
     */
    @Test
    public void editedFieldsAreSavedAndShownOnMyCard() throws Exception {
        RPTabActivity tabs = ProfileSteps.openProfile("Edsger", "Dijkstra");
        tabs.findViewById(R.id.ib_edit_profile).performClick();
        RPEditProfileActivity edit = ProfileSteps.next(tabs, RPEditProfileActivity.class);
        EditText firstName = edit.findViewById(R.id.et_registration_first_name);
        assertEquals("Edsger", firstName.getText().toString());

        edit.findViewById(R.id.tv_save_changes).performClick();
        ProfileSteps.settle();
        assertFalse("nothing changed, nothing to save", edit.isFinishing());

        firstName.setText("");
        edit.findViewById(R.id.tv_save_changes).performClick();
        AppLauncher.idle(Duration.ofMillis(300));
        assertTrue(AppLauncher.textsOf(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains(edit.getString(R.string.enter_first_name)));
        ProfileSteps.settle();
        assertFalse(edit.isFinishing());

        firstName.setText("Edsger");
        ((EditText) edit.findViewById(R.id.et_reg_my_job)).setText("Professor");
        ((EditText) edit.findViewById(R.id.et_registration_company)).setText("UT Austin");
        ((EditText) edit.findViewById(R.id.et_registration_email)).setText("ewd@example.edu");
        edit.findViewById(R.id.tv_save_changes).performClick();
        ProfileSteps.returnResult(tabs, edit);

        List<String> texts = AppLauncher.visibleTexts(tabs);
        assertTrue(texts.toString(), texts.contains("Professor, UT Austin"));
        assertTrue(texts.toString(), texts.contains("ewd@example.edu"));
        RPRippleUser saved = RPDatabaseHelper.getInstance(tabs).getUserDetails();
        assertEquals("Professor", saved.getJob());
        assertEquals("UT Austin", saved.getCompany());
        assertEquals("Professor", tabs.getRippleUser().getJob());
    }

    /**
     * A picture picked from the gallery in the edit-profile screen is cropped,
     * uploaded to S3 with its thumbnail, its address saved on the app's server, and my card loads
     * it from there.
     */
    @Test
    public void pickedPictureIsUploadedAndShownOnMyCard() throws Exception {
        RPTabActivity tabs = ProfileSteps.openProfile("Barbara", "Liskov");
        String before = tabs.getRippleUser().getProfilePicUrl();
        tabs.findViewById(R.id.ib_edit_profile).performClick();
        RPEditProfileActivity edit = ProfileSteps.next(tabs, RPEditProfileActivity.class);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        edit.findViewById(R.id.ib_profile_pic).performClick();
        AppLauncher.idle(Duration.ofMillis(300));
        Dialog choice = ShadowDialog.getLatestDialog();
        choice.findViewById(R.id.tv_gallery).performClick();
        AppLauncher.idle(Duration.ofMillis(300));

        RPUploadImageActivityCopy upload = ProfileSteps.next(edit, RPUploadImageActivityCopy.class);
        Intent gallery = shadowOf(upload).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        shadowOf(upload).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(TestUser.picture())));
        upload.findViewById(R.id.bt_upload_activity_positive).performClick();
        ProfileSteps.returnResult(edit, upload);

        ProfileSteps.runStartedServices();
        ProfileSteps.returnResult(tabs, edit);

        RPRippleUser saved = RPDatabaseHelper.getInstance(tabs).getUserDetails();
        String address = saved.getProfilePicUrl();
        assertTrue(address, address.startsWith("https://s3-ap-northeast-1.amazonaws.com/ripplecard-public/barbara_"));
        assertNotEquals(before, address);
        assertEquals(address.replace(".jpg", "_th.jpg"), saved.getThumbnail());
        assertTrue("the picture is on S3", get(address, null).length() > 0);
        JSONObject me = new JSONObject(get("https://www.cardservice.example/services/userservice/userdetails",
                RPUtility.getHeader(tabs))).getJSONObject("model").getJSONObject("rippleUser");
        assertEquals(address, me.getString("profilePictureURL"));
        assertEquals(address.replace(".jpg", "_th.jpg"), me.getString("thumbnailUrl"));
        ImageView picture = tabs.findViewById(R.id.contact_profile_pic);
        AppLauncher.waitUntil(() -> picture.getDrawable() != null
                && picture.getDrawable().getClass().getSimpleName().equals("PicassoDrawable"), 15000, "the new picture from S3");
    }

    /** A picture picked while the device was turned is still uploaded and saved. */
    @Test
    public void pictureIsSavedAfterRotationDuringPicking() throws Exception {
        RPTabActivity tabs = ProfileSteps.openProfile("Donald", "Knuth");
        String before = tabs.getRippleUser().getProfilePicUrl();
        tabs.findViewById(R.id.ib_edit_profile).performClick();
        ActivityController<RPEditProfileActivity> controller = Robolectric.buildActivity(RPEditProfileActivity.class,
                AppLauncher.waitForNextActivity(tabs, 2000)).setup();
        AppLauncher.idle(Duration.ofSeconds(2));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        controller.get().findViewById(R.id.ib_profile_pic).performClick();
        AppLauncher.idle(Duration.ofMillis(300));
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_gallery).performClick();
        AppLauncher.idle(Duration.ofMillis(300));
        Intent upload = AppLauncher.waitForNextActivity(controller.get(), 2000);
        assertEquals(RPUploadImageActivityCopy.class.getName(), upload.getComponent().getClassName());

        controller.recreate();
        AppLauncher.idle(Duration.ofMillis(500));
        RPEditProfileActivity edit = controller.get();
        shadowOf(edit).receiveResult(upload, Activity.RESULT_OK,
                new Intent().putExtra("upload_image_path_intent_key", TestUser.picture().getPath()));
        AppLauncher.idle(Duration.ofMillis(500));
        ProfileSteps.runStartedServices();
        AppLauncher.waitUntil(edit::isFinishing, 15000, "the picture to be saved");

        String address = RPDatabaseHelper.getInstance(tabs).getUserDetails().getProfilePicUrl();
        assertTrue(address, address.startsWith("https://s3-ap-northeast-1.amazonaws.com/ripplecard-public/donald_"));
        assertNotEquals(before, address);
    }

    /**
     * Adjusting the thumbnail crops the current picture, uploads the crop to S3 and saves its
     * address as the thumbnail on the app's server and in the local user.
     */
    @Test
    public void adjustedThumbnailIsUploadedAndSaved() throws Exception {
        RPTabActivity tabs = ProfileSteps.openProfile("Frances", "Allen");
        String picture = tabs.getRippleUser().getProfilePicUrl();
        tabs.findViewById(R.id.ib_edit_profile).performClick();
        RPEditProfileActivity edit = ProfileSteps.next(tabs, RPEditProfileActivity.class);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        edit.findViewById(R.id.ib_profile_pic).performClick();
        AppLauncher.idle(Duration.ofMillis(300));
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_adjust_thumbnail).performClick();
        AppLauncher.idle(Duration.ofMillis(300));

        RPAdjustThumbnailActivity adjust = ProfileSteps.next(edit, RPAdjustThumbnailActivity.class);
        ImageView crop = adjust.findViewById(R.id.cv_crop);
        AppLauncher.waitUntil(() -> crop.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) crop.getDrawable()).getBitmap() != null, 15000, "the current picture");
        adjust.findViewById(R.id.bt_ok).performClick();
        ProfileSteps.runStartedServices();
        AppLauncher.waitUntil(adjust::isFinishing, 15000, "the thumbnail to be saved");

        RPRippleUser saved = RPDatabaseHelper.getInstance(tabs).getUserDetails();
        assertEquals(picture, saved.getProfilePicUrl());
        assertTrue(saved.getThumbnail(), saved.getThumbnail().matches("https://s3-ap-northeast-1.amazonaws.com/sample-media-bucket/frances_\\d+_th.jpg"));
        assertTrue("the thumbnail is on S3", get(saved.getThumbnail(), null).length() > 0);
        JSONObject me = new JSONObject(get("https://www.cardservice.example/services/userservice/userdetails",
                RPUtility.getHeader(tabs))).getJSONObject("model").getJSONObject("rippleUser");
        assertEquals(saved.getThumbnail(), me.getString("thumbnailUrl"));
        assertEquals(picture, me.getString("profilePictureURL"));
    }

    private static String get(String address, Map<String, String> headers) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        assertEquals(address, 200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            in.transferTo(bytes);
            return new String(bytes.toByteArray(), StandardCharsets.ISO_8859_1);
        }
    }
}
