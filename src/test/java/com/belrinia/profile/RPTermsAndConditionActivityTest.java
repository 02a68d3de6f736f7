package com.belrinia.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;

import com.belrinia.AppLauncher;
import com.belrinia.R;
import com.belrinia.RPTabActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class RPTermsAndConditionActivityTest {

    /** Terms and privacy policy open from the profile as two tabs, each showing its text. */
    @Test
    public void termsAndPrivacyShowAsTwoTabs() throws Exception {
        RPTabActivity tabs = ProfileSteps.openProfile("Radia", "Perlman");
        tabs.findViewById(R.id.rl_terms_and_condition).performClick();
        RPTermsAndConditionActivity terms = ProfileSteps.next(tabs, RPTermsAndConditionActivity.class);

        TabLayout tabLayout = terms.findViewById(R.id.tl_tabs);
        assertEquals(2, tabLayout.getTabCount());
        assertEquals(terms.getString(R.string.terms_and_conditions), tabLayout.getTabAt(0).getText().toString());
        assertEquals(terms.getString(R.string.privacy_policy), tabLayout.getTabAt(1).getText().toString());
        assertTrue(AppLauncher.visibleTexts(terms).contains(terms.getString(R.string.terms_details)));

        tabLayout.getTabAt(1).select();
        AppLauncher.idle(Duration.ofMillis(500));
        assertEquals(1, ((ViewPager) terms.findViewById(R.id.vp_pager)).getCurrentItem());
        assertTrue(AppLauncher.visibleTexts(terms).contains(terms.getString(R.string.privacy_policy_details)));
    }

    /** Turning the device keeps the terms on screen. */
    @Test
    public void termsStayShownAfterRotation() throws Exception {
        ActivityController<RPTermsAndConditionActivity> controller = Robolectric.buildActivity(RPTermsAndConditionActivity.class).setup();
        AppLauncher.idle(Duration.ofMillis(500));

        controller.recreate();
        AppLauncher.idle(Duration.ofMillis(500));
        RPTermsAndConditionActivity terms = controller.get();
        assertTrue(AppLauncher.visibleTexts(terms).contains(terms.getString(R.string.terms_details)));
    }
}
