package com.belrinia.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrinia.AppLauncher;
import com.belrinia.R;
import com.belrinia.RPTabActivity;
import com.belrinia.TestUser;
import com.belrinia.controllers.RPDatabaseHelper;
import com.belrinia.profile.ProfileSteps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RPProfileViewFragmentTest {

    /** The Profile tab shows the registered card, with the picture loaded from its S3 address. */
    @Test
    public void profileTabShowsMyCard() throws Exception {
        RPTabActivity tabs = ProfileSteps.openProfile("Grace", "Hopper");
        List<String> texts = AppLauncher.visibleTexts(tabs);
        assertTrue(texts.toString(), texts.contains("Grace Hopper"));
        assertTrue(texts.toString(), texts.contains("Engineer, Acme"));
        assertTrue(texts.toString(), texts.contains("grace@example.com"));
        assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.startsWith("+1 ")));
        assertTrue(texts.toString(), texts.contains(tabs.getString(R.string.status_s)));
        assertEquals(View.VISIBLE, tabs.findViewById(R.id.rl_linkedIn).getVisibility());
        ImageView picture = tabs.findViewById(R.id.contact_profile_pic);
        AppLauncher.waitUntil(() -> picture.getDrawable() != null
                && picture.getDrawable().getClass().getSimpleName().equals("PicassoDrawable"), 15000, "the picture from S3");
    }

    /** Opened before the registration picture has reached S3 (upload under way, or offline), the card shows without it. */
    @Test
    public void profileTabOpensBeforeThePictureIsUploaded() throws Exception {
        ProfileSteps.freshInstall();
        Activity tabs = TestUser.register(TestUser.newNumber(), "Alan", "Turing");
        tabs.findViewById(R.id.rl_profile_tab).performClick();
        AppLauncher.idle(Duration.ofMillis(500));
        assertTrue(AppLauncher.visibleTexts(tabs).contains("Alan Turing"));
    }

    /** Status and website are sent from their dialogs, saved and shown; a blank status sends nothing. */
    @Test
    public void statusAndWebsiteAreSavedAndShown() throws Exception {
        RPTabActivity tabs = ProfileSteps.openProfile("Ada", "Byron");
        TextView status = tabs.findViewById(R.id.tv_status);
        TextView website = tabs.findViewById(R.id.tv_website);

        answerDialog(tabs, R.id.rl_status, "Hiring engineers");
        AppLauncher.waitUntil(() -> "Hiring engineers".equals(RPDatabaseHelper.getInstance(tabs).getUserDetails().getStatus()), 15000, "the status");
        assertEquals("Hiring engineers", status.getText().toString());

        answerDialog(tabs, R.id.rl_website, "https://ada.example.org");
        AppLauncher.waitUntil(() -> "https://ada.example.org".equals(RPDatabaseHelper.getInstance(tabs).getUserDetails().getWebsite()), 15000, "the website");
        assertEquals("https://ada.example.org", website.getText().toString());
        assertEquals("Hiring engineers", status.getText().toString());

        answerDialog(tabs, R.id.rl_status, "   ");
        ProfileSteps.settle();
        assertEquals("Hiring engineers", RPDatabaseHelper.getInstance(tabs).getUserDetails().getStatus());
        assertEquals("Hiring engineers", status.getText().toString());
    }

    /** From home: the status slide opens my card with the status window, also on the card's first visit. */
    @Test
    public void statusSlideOnHomeOpensTheStatusWindow() throws Exception {
        ProfileSteps.freshInstall();
        RPTabActivity tabs = (RPTabActivity) TestUser.register(TestUser.newNumber(), "Ida", "Rhodes");
        AppLauncher.clickHomeSlide(tabs, 4);
        AppLauncher.idle(Duration.ofMillis(500));

        assertTrue(tabs.iamTheCurrentTab(1));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
        assertNotNull(dialog.findViewById(R.id.et_website_text));
    }

    private static void answerDialog(Activity tabs, int row, String text) {
        tabs.findViewById(row).performClick();
        AppLauncher.idle(Duration.ofMillis(300));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_website_text)).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppLauncher.idle(Duration.ofMillis(300));
    }
}
