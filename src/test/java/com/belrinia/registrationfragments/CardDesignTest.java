package com.belrinia.registrationfragments;

import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

import com.belrinia.AppLauncher;
import com.belrinia.R;
import com.belrinia.TestUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The card design step checks the form before it registers. */
@RunWith(RobolectricTestRunner.class)
public class CardDesignTest {

    @Before
    public void freshInstall() throws Exception {
        AppLauncher.freshInstall();
    }

    /** Create card names the first thing missing, in the form's order, down to the picture. */
    @Test
    public void createCardAsksForWhatIsMissingInOrder() throws Exception {
        String number = TestUser.newNumber();
        AppCompatActivity registration = TestUser.openCodeStep(number);
        ((EditText) TestUser.current(registration).getView().findViewById(R.id.et_OTPCode)).setText(TestUser.smsCode(number));
        Fragment design = TestUser.waitForStep(registration, RPRippleCardDesignFragment.class);
        View form = design.getView();
        View create = form.findViewById(R.id.tv_create_card);

        create.performClick();
        RegistrationSteps.waitForDialog(registration.getString(R.string.enter_first_name));
        ((EditText) form.findViewById(R.id.et_registration_first_name)).setText("Ada");
        create.performClick();
        RegistrationSteps.waitForDialog(registration.getString(R.string.enter_last_name));
        ((EditText) form.findViewById(R.id.et_registration_last_name)).setText("Lovelace");
        create.performClick();
        RegistrationSteps.waitForDialog(registration.getString(R.string.enter_job));
        ((EditText) form.findViewById(R.id.et_reg_my_job)).setText("Engineer");
        create.performClick();
        RegistrationSteps.waitForDialog(registration.getString(R.string.enter_company_name));
        ((EditText) form.findViewById(R.id.et_registration_company)).setText("  ");
        create.performClick();
        RegistrationSteps.waitForDialog(registration.getString(R.string.enter_company_name));
        ((EditText) form.findViewById(R.id.et_registration_company)).setText("Acme");
        create.performClick();
        RegistrationSteps.waitForDialog(registration.getString(R.string.enter_email_id));
        ((EditText) form.findViewById(R.id.et_registration_email)).setText("ada@example");
        create.performClick();
        RegistrationSteps.waitForDialog(registration.getString(R.string.enter_valid_email_id));
        ((EditText) form.findViewById(R.id.et_registration_email)).setText("ada@example.com");
        create.performClick();
        RegistrationSteps.waitForDialog(registration.getString(R.string.select_a_pic));
    }
}
