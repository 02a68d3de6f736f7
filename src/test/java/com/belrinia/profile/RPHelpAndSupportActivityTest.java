package com.belrinia.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.belrinia.AppLauncher;
import com.belrinia.R;
import com.belrinia.RPTabActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RPHelpAndSupportActivityTest {

    /** Help opens the FAQ page under its title; feedback opens a mail to support. */
    @Test
    public void helpShowsTheFaqAndFeedbackWritesToSupport() throws Exception {
        RPTabActivity tabs = ProfileSteps.openProfile("Sophie", "Wilson");
        tabs.findViewById(R.id.rl_help_and_support).performClick();
        RPHelpAndSupportActivity help = ProfileSteps.next(tabs, RPHelpAndSupportActivity.class);
        assertEquals("https://www.cardapp.example/faq.html",
                shadowOf((WebView) help.findViewById(R.id.wv_web_view)).getLastLoadedUrl());
        assertTrue(AppLauncher.visibleTexts(help).contains(help.getString(R.string.help_and_support)));

        tabs.findViewById(R.id.rl_feedback).performClick();
        Intent chooser = shadowOf(tabs).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:" + tabs.getString(R.string.support_email_id), mail.getData().toString());
        assertEquals(tabs.getString(R.string.feedback), mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }
}
