package com.belrinia.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.belrinia.AppLauncher;
import com.belrinia.R;
import com.belrinia.RPRegistrationActivity;
import com.belrinia.RPTabActivity;
import com.belrinia.controllers.RPDatabaseHelper;
import com.belrinia.utility.RPUtility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class RPSettingsActivityTest {

    /**
     * "show tutorials" forgets the tutorials seen and skipped; deleting the profile, once
     * confirmed, removes it on the server and on the device and starts over at registration.
     */
    @Test
    public void showTutorialsAgainThenDeleteProfile() throws Exception {
        RPTabActivity tabs = ProfileSteps.openProfile("Margaret", "Hamilton");
        tabs.findViewById(R.id.rl_settings).performClick();
        RPSettingsActivity settings = ProfileSteps.next(tabs, RPSettingsActivity.class);

        SharedPreferences seen = settings.getSharedPreferences("spotlight_view_preferences", 0);
        seen.edit().putBoolean("profile_1", true).apply();
        RPUtility.setSkipTutorial(settings, true);
        settings.findViewById(R.id.rl_show_tutorial).performClick();
        assertTrue(seen.getAll().isEmpty());
        assertFalse(RPUtility.getSkipTutorial(settings));

        Map<String, String> header = RPUtility.getHeader(settings);
        settings.findViewById(R.id.rl_delete_profile).performClick();
        AppLauncher.idle(Duration.ofMillis(300));
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(settings.getString(R.string.delete_profile_prompt),
                ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppLauncher.waitUntil(settings::isFinishing, 15000, "the profile to be deleted");

        Activity next = AppLauncher.follow(settings);
        assertEquals(RPRegistrationActivity.class, next.getClass());
        assertNull(RPDatabaseHelper.getInstance(next).getCurrentUser());
        HttpURLConnection me = (HttpURLConnection) new URL("https://www.cardservice.example/services/userservice/userdetails").openConnection();
        me.setRequestProperty("Authorization", header.get("Authorization"));
        assertEquals("the server no longer knows the user", 401, me.getResponseCode());
    }
}
