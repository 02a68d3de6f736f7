package com.belrinia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.TextView;

import com.belrinia.profile.ProfileSteps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

@RunWith(RobolectricTestRunner.class)
public class RPUploadImageActivityCopyTest {

    /** A photo taken with the camera is shown for cropping and the crop comes back as a file. */
    @Test
    public void cameraPhotoIsCroppedAndReturned() throws Exception {
        ProfileSteps.freshInstall();
        RPUploadImageActivityCopy upload = AppLauncher.start(RPUploadImageActivityCopy.class,
                new Intent().putExtra(RPUploadImageActivityCopy.PROFILE_REQUEST_CODE, RPUploadImageActivityCopy.IMAGE_REQUEST_FROM_CAMERA));
        Intent camera = shadowOf(upload).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Files.copy(TestUser.picture().toPath(), new File(output.getPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        shadowOf(upload).receiveResult(camera, Activity.RESULT_OK, null);

        upload.findViewById(R.id.bt_upload_activity_positive).performClick();
        assertTrue(upload.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(upload).getResultCode());
        String path = shadowOf(upload).getResultIntent().getStringExtra(RPUploadImageActivityCopy.UPLOAD_IMAGE_PATH);
        assertNotNull(BitmapFactory.decodeFile(path));
    }

    /** After a pick that brings no picture, Done asks again, and the next good pick is cropped and returned. */
    @Test
    public void goodPickAfterABadOneIsCroppedAndReturned() throws Exception {
        ProfileSteps.freshInstall();
        RPUploadImageActivityCopy upload = AppLauncher.start(RPUploadImageActivityCopy.class,
                new Intent().putExtra(RPUploadImageActivityCopy.PROFILE_REQUEST_CODE, RPUploadImageActivityCopy.IMAGE_REQUEST_FROM_GALLERY));
        Intent gallery = shadowOf(upload).getNextStartedActivityForResult().intent;
        shadowOf(upload).receiveResult(gallery, Activity.RESULT_OK, new Intent());

        upload.findViewById(R.id.bt_upload_activity_positive).performClick();
        gallery = shadowOf(upload).getNextStartedActivityForResult().intent;
        shadowOf(upload).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(TestUser.picture())));

        upload.findViewById(R.id.bt_upload_activity_positive).performClick();
        assertTrue(upload.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(upload).getResultCode());
        String path = shadowOf(upload).getResultIntent().getStringExtra(RPUploadImageActivityCopy.UPLOAD_IMAGE_PATH);
        assertNotNull(BitmapFactory.decodeFile(path));
    }

    /** With no gallery app the screen says so and closes; leaving the picker closes it with nothing. */
    @Test
    public void noGalleryAppOrNoPickClosesWithoutAPicture() throws Exception {
        ProfileSteps.freshInstall();
        Intent pick = new Intent().putExtra(RPUploadImageActivityCopy.PROFILE_REQUEST_CODE, RPUploadImageActivityCopy.IMAGE_REQUEST_FROM_GALLERY);
        RPUploadImageActivityCopy upload = AppLauncher.start(RPUploadImageActivityCopy.class, pick);
        Intent gallery = shadowOf(upload).getNextStartedActivityForResult().intent;
        shadowOf(upload).receiveResult(gallery, Activity.RESULT_CANCELED, null);
        assertTrue(upload.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(upload).getResultCode());

        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        RPUploadImageActivityCopy none = AppLauncher.start(RPUploadImageActivityCopy.class, pick);
        assertTrue(none.isFinishing());
        assertEquals("No Gallery app found", ((TextView) ShadowToast.getLatestToast().getView()
                .findViewById(R.id.tv_toast_dialog_message)).getText().toString());
    }
}
