package com.belrinia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.belrinia.registrationfragments.RPOTPVerificationFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

/** The country picked in the chooser is the one the phone step sends the number with. */
@RunWith(RobolectricTestRunner.class)
public class CountryChooserTest {

    @Before
    public void freshInstall() throws Exception {
        AppLauncher.freshInstall();
    }

    @Test
    public void pickedCountryReachesThePhoneStep() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECEIVE_SMS);
        AppCompatActivity registration = (AppCompatActivity) AppLauncher.launch(new Intent(Intent.ACTION_MAIN));
        Fragment phone = TestUser.finishDemo(registration);

        phone.getView().findViewById(R.id.relative_countryCodeHolder).performClick();
        ShadowActivity.IntentForResult asked = shadowOf(registration).getNextStartedActivityForResult();
        assertEquals(RPCountryChooserActivity.class.getName(), asked.intent.getComponent().getClassName());
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnPause(registration);
        instrumentation.callActivityOnStop(registration);
        RPCountryChooserActivity chooser = AppLauncher.start(RPCountryChooserActivity.class, asked.intent);
        ((EditText) chooser.findViewById(R.id.search_bar)).setText("united k");
        RecyclerView list = chooser.findViewById(R.id.recycler_countryDialog);
        AppLauncher.idle(Duration.ofMillis(200));
        assertEquals(1, list.getAdapter().getItemCount());
        list.getChildAt(0).performClick();
        assertTrue(chooser.isFinishing());
        shadowOf(registration).receiveResult(asked.intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        instrumentation.callActivityOnRestart(registration);
        instrumentation.callActivityOnStart(registration);
        instrumentation.callActivityOnResume(registration);
        AppLauncher.idle(Duration.ofMillis(200));

        assertEquals("United Kingdom (+44)", ((TextView) phone.getView().findViewById(R.id.textView_selectedCountry)).getText().toString());
        String number = "7" + TestUser.newNumber().substring(1);
        ((EditText) phone.getView().findViewById(R.id.phone_no_edittext)).setText(number);
        phone.getView().findViewById(R.id.tv_verify_number).performClick();
        TestUser.waitForStep(registration, RPOTPVerificationFragment.class);
        assertTrue(AppLauncher.visibleTexts(registration).toString(),
                AppLauncher.visibleTexts(registration).stream().anyMatch(t -> t.replace(" ", "").contains("+44" + number)));
    }
}
