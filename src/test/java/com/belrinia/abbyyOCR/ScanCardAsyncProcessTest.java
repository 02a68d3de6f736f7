package com.belrinia.abbyyOCR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.TextView;

import com.belrinia.AppLauncher;
import com.belrinia.R;
import com.belrinia.TestUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ScanCardAsyncProcessTest {

    /** The database helper is a process-wide singleton; each test's app gets its own database. */
    @Before
    public void freshDatabase() throws Exception {
        AppLauncher.freshInstall();
    }

    /**
     * A picture that reaches the card design step before its picture dialog was opened (the step
     * was re-created meanwhile) is scanned as a paper card: offline it says so; an unreadable
     * picture leaves the form as typed; a picture is sent to the OCR service and the card it reads
     * is put in the form (the stand-in reads no text, so the fields come back empty).
     */
    @Test
    public void aPictureIsScannedIntoTheCardForm() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(application.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        String number = TestUser.newNumber();
        Fragment design = TestUser.enterCode(TestUser.openCodeStep(number), number);
        EditText company = design.getView().findViewById(R.id.et_registration_company);
        company.setText("Typed Ltd");
        String picture = TestUser.picture().getPath();

        ConnectivityManager connectivity = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        design.onActivityResult(10, Activity.RESULT_OK, new Intent().putExtra("upload_image_path_intent_key", picture));
        AppLauncher.idle(Duration.ofMillis(100));
        assertEquals(application.getString(R.string.internet_disabled_error_message),
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tv_toast_dialog_message)).getText().toString());
        shadowOf(connectivity).setActiveNetworkInfo(network);

        design.onActivityResult(10, Activity.RESULT_OK, new Intent().putExtra("upload_image_path_intent_key", picture + ".gone"));
        waitUntilProcessed();
        assertEquals("Typed Ltd", company.getText().toString());

        design.onActivityResult(10, Activity.RESULT_OK, new Intent().putExtra("upload_image_path_intent_key", picture));
        waitUntilProcessed();
        assertTrue(new String(Files.readAllBytes(new File(application.getFilesDir(), "result.xml").toPath())).contains("<businessCard"));
        assertEquals("", company.getText().toString());
        assertTrue(!PreferenceManager.getDefaultSharedPreferences(application).getString("installationId", "").isEmpty());
    }

    /** Waits (in real time: the task polls the service) until the processing dialog has closed. */
    private static void waitUntilProcessed() throws InterruptedException {
        Dialog progress = ShadowDialog.getLatestDialog();
        AppLauncher.waitUntil(() -> !progress.isShowing(), 20000, "the processing dialog to close");
    }
}
