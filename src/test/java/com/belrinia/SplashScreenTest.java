package com.belrinia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.test.platform.app.InstrumentationRegistry;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferService;
import com.belrinia.controllers.RPDatabaseHelper;
import com.belrinia.notifications.details.RPExchangeNotificationDetailActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import io.branch.referral.PrefHelper;

/** What the launcher opens for a registered user, and for a registered user opening a shared card's link. */
@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {

    @Before
    public void freshInstall() throws Exception {
        AppLauncher.freshInstall();
    }

    @After
    public void forgetTheLink() {
        // Branch keeps its session in a singleton; later tests must not start as if opened by this link.
        PrefHelper.getInstance(RuntimeEnvironment.getApplication()).setSessionParams("bnc_no_value");
    }

    /** Launched again, a registered user goes straight to the tabs. */
    @Test
    public void registeredUserLaunchedAgainLandsOnTheTabs() throws Exception {
        TestUser.register(TestUser.newNumber(), "Ada", "Lovelace");
        Activity again = AppLauncher.launch(new Intent(Intent.ACTION_MAIN));
        assertEquals(RPTabActivity.class, again.getClass());
    }

    /** Grace copies her card's link (a short link from Branch); Alan, on his own phone, opens it and sees Grace's card. */
    @Test
    public void openingASharedCardLinkShowsTheCard() throws Exception {
        Activity grace = TestUser.register(TestUser.newNumber(), "Grace", "Hopper");
        String link = copyMyCardLink(grace);
        assertTrue(link, link.startsWith("https://cardapp.app.link/"));
        TestUser.wipe(grace);
        TestUser.register(TestUser.newNumber(), "Alan", "Turing");

        AppLauncher.newProcess();
        Activity splash = AppLauncher.start(RPSplashScreenActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        Intent next = AppLauncher.waitForNextActivity(splash, 20000);
        assertEquals(RPTabActivity.class.getName(), next.getComponent().getClassName());
        Activity tabs = AppLauncher.start(RPTabActivity.class, next);
        Intent shown = nextScreen(tabs);
        assertEquals(RPExchangeNotificationDetailActivity.class.getName(), shown.getComponent().getClassName());
        Activity card = AppLauncher.start(RPExchangeNotificationDetailActivity.class, shown);
        assertTrue(AppLauncher.visibleTexts(card).toString(), AppLauncher.visibleTexts(card).contains("Grace Hopper"));

        // Saved, the card is listed on the Cards tab below as soon as the user is back on it.
        card.findViewById(R.id.rl_accept).performClick();
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(tabs);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(tabs);
        AppLauncher.waitUntil(() -> AppLauncher.textsOf(tabs.findViewById(R.id.rv_ripple_cards)).contains("Grace Hopper"));
    }

    /** Profile tab, share, copy link: once the sign-up picture is up, as the profile shows it. */
    private static String copyMyCardLink(Activity tabs) throws Exception {
        Intent service;
        while ((service = shadowOf(tabs.getApplication()).getNextStartedService()) != null) {
            if (service.getComponent() != null && service.getComponent().getClassName().equals(TransferService.class.getName())) {
                Robolectric.buildService(TransferService.class, service).create().startCommand(0, 1);
            }
        }
        long deadline = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < deadline) {
            AppLauncher.idle(Duration.ofMillis(100));
            String picture = RPDatabaseHelper.getInstance(tabs).getCurrentUser().getProfilePicUrl();
            if (picture != null && picture.startsWith("https://")) {
                break;
            }
            Thread.sleep(50);
        }
        tabs.findViewById(R.id.rl_profile_tab).performClick();
        AppLauncher.idle(Duration.ofMillis(500));
        AppLauncher.findShown(tabs.getWindow().getDecorView(), R.id.iv_share).performClick();
        AppLauncher.idle(Duration.ofMillis(500));
        AppLauncher.findShown(tabs.getWindow().getDecorView(), R.id.iv_copy_to_clipboard).performClick();
        ClipboardManager clipboard = (ClipboardManager) tabs.getSystemService(Context.CLIPBOARD_SERVICE);
        deadline = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < deadline) {
            AppLauncher.idle(Duration.ofMillis(100));
            if (clipboard.hasPrimaryClip()) {
                return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no link was copied");
    }

    /** The next screen the activity opens, past the permission requests. */
    private static Intent nextScreen(Activity tabs) {
        long deadline = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < deadline) {
            Intent next = AppLauncher.waitForNextActivity(tabs, 1000);
            if (next != null && next.getComponent() != null) {
                return next;
            }
        }
        throw new AssertionError("the tabs opened no screen");
    }
}
