package com.belrinia.profile;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.belrinia.AppLauncher;
import com.belrinia.R;
import com.belrinia.RPTabActivity;
import com.belrinia.controllers.RPDatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RPLinkedinActivityTest {

    /**
     * Linking LinkedIn from the profile signs in, reads the public profile address from the
     * LinkedIn account, saves it as my portfolio link and stops asking for it.
     */
    @Test
    public void linkedInProfileIsLinkedToMyCard() throws Exception {
        RPTabActivity tabs = ProfileSteps.openProfile("Hedy", "Lamarr");
        tabs.findViewById(R.id.rl_linkedIn).performClick();
        RPLinkedinActivity linkedIn = ProfileSteps.next(tabs, RPLinkedinActivity.class);
        ProfileSteps.returnResult(tabs, linkedIn);

        AppLauncher.waitUntil(() -> "https://www.linkedin.com/in/jane-example".equals(
                RPDatabaseHelper.getInstance(tabs).getUserDetails().getPortfolioLink()), 15000, "the portfolio link");
        assertEquals(View.GONE, tabs.findViewById(R.id.rl_linkedIn).getVisibility());
    }
}
