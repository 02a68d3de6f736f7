package com.belrinia.registrationfragments;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

import com.belrinia.AppLauncher;
import com.belrinia.R;
import com.belrinia.TestUser;
import com.belrinia.profile.ProfileSteps;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class RPLinkedInTest {

    /** In the card design step, the LinkedIn import fills the form from the LinkedIn account. */
    @Test
    public void linkedInImportFillsTheCardDesign() throws Exception {
        ProfileSteps.freshInstall();
        String number = TestUser.newNumber();
        AppCompatActivity registration = TestUser.openCodeStep(number);
        Fragment design = TestUser.enterCode(registration, number);

        design.getView().findViewById(R.id.bt_linkedIn).performClick();
        AppLauncher.waitUntil(() -> {
            Fragment shown = TestUser.current(registration);
            return shown instanceof RPRippleCardDesignFragment && shown.getView() != null
                    && text(shown.getView(), R.id.et_registration_first_name).equals("Jane");
        }, 15000, "the card design filled from LinkedIn");

        View form = TestUser.current(registration).getView();
        assertEquals("Example", text(form, R.id.et_registration_last_name));
        assertEquals("Product Designer", text(form, R.id.et_reg_my_job));
        assertEquals("Example Works", text(form, R.id.et_registration_company));
        assertEquals("jane@example.com", text(form, R.id.et_registration_email));
    }

    /** A LinkedIn member with no profile picture: the import fills the card design all the same. */
    @Test
    public void linkedInMemberWithoutPictureFillsTheCardDesign() throws Exception {
        JSONObject account = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/standin/linkedin-account.json")), StandardCharsets.UTF_8));
        account.remove("picture-urls");
        Path file = Files.createTempFile("linkedin-account", ".json");
        Files.write(file, account.toString().getBytes(StandardCharsets.UTF_8));
        String before = System.setProperty("standin.linkedin", file.toString());
        try {
            linkedInImportFillsTheCardDesign();
        } finally {
            if (before == null) System.clearProperty("standin.linkedin");
            else System.setProperty("standin.linkedin", before);
            Files.delete(file);
        }
    }

    private static String text(View view, int id) {
        return ((EditText) view.findViewById(id)).getText().toString();
    }
}
