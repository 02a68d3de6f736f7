package com.belrinia;

import static com.belrinia.AppLauncher.waitUntil;
import static com.belrinia.notifications.NotificationSteps.lastToast;
import static com.belrinia.notifications.NotificationSteps.openCentreAndWaitForRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.belrinia.controllers.RPDatabaseHelper;
import com.belrinia.notifications.NotificationSteps;
import com.belrinia.notifications.OtherPhone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class RPNotificationDetailsActivityTest {

    @Before
    public void freshInstall() throws Exception {
        AppLauncher.freshInstall();
    }

    /** Tapping B's request opens its details with B's card; accepting saves the card and hands the row back; Back closes it. */
    @Test
    public void requestDetailsShowTheSenderAndAcceptSavesTheCard() throws Exception {
        OtherPhone bob = OtherPhone.register("Bob", "Builder");
        RPTabActivity tabs = (RPTabActivity) TestUser.register(TestUser.newNumber(), "Ada", "Lovelace");
        bob.sendExchangeRequest(RPDatabaseHelper.getInstance(tabs).getCurrentUser().getRippleUserId());

        openCentreAndWaitForRow(tabs).findViewById(R.id.rl_notification).performClick();
        Intent opened = shadowOf(tabs).getNextStartedActivity();
        assertEquals(RPNotificationDetailsActivity.class.getName(), opened.getComponent().getClassName());
        RPNotificationDetailsActivity details = AppLauncher.start(RPNotificationDetailsActivity.class, opened);
        waitUntil(() -> AppLauncher.visibleTexts(details).contains("Bob Builder"));
        assertTrue(AppLauncher.visibleTexts(details).contains("Bob Builder wants to exchange cards"));

        details.findViewById(R.id.ib_add_card).performClick();
        waitUntil(() -> RPDatabaseHelper.getInstance(details).checkContactRippleUser(Integer.parseInt(bob.id)));
        assertTrue(lastToast().contains(details.getString(R.string.ripple_card_saved)));
        assertEquals(Activity.RESULT_OK, shadowOf(details).getResultCode());
        assertNotNull(shadowOf(details).getResultIntent().getParcelableExtra("NOTIFICATION"));
        assertBackClosesTheScreen(details);
    }

    /** Drop bowl: B's invite opens the bowl's details; dropping my card there flips the row in the centre too. */
    @Test
    public void inviteDetailsDropMyCardAndHandTheRowBack() throws Exception {
        OtherPhone bob = OtherPhone.register("Bob", "Builder");
        RPTabActivity tabs = (RPTabActivity) TestUser.register(TestUser.newNumber(), "Ada", "Lovelace");
        bob.inviteToNewDropBowl("Front desk", RPDatabaseHelper.getInstance(tabs).getCurrentUser().getRippleUserId());

        tabs.rlNotification.performClick();
        AppLauncher.idle(Duration.ofMillis(500));
        tabs.findViewById(R.id.rb_drop_bowl_tab).performClick();
        NotificationSteps.waitForRow(tabs).findViewById(R.id.rl_notification).performClick();
        Intent opened = shadowOf(tabs).getNextStartedActivity();
        RPNotificationDetailsActivity details = AppLauncher.start(RPNotificationDetailsActivity.class, opened);
        waitUntil(() -> AppLauncher.visibleTexts(details).contains("Front desk"));
        assertTrue(AppLauncher.visibleTexts(details).contains("Bob Builder"));
        assertTrue(AppLauncher.visibleTexts(details).contains(details.getString(R.string.drop_your_ripple_card)));

        details.findViewById(R.id.rl_add_remove_ripple_card).performClick();
        waitUntil(() -> AppLauncher.visibleTexts(details).contains(details.getString(R.string.remove_your_ripple_card)));
        shadowOf(tabs).receiveResult(opened, shadowOf(details).getResultCode(), shadowOf(details).getResultIntent());
        waitUntil(() -> shadowOf(NotificationSteps.firstRow(tabs).findViewById(R.id.ib_add_remove_drop_bowl)
                .getBackground()).getCreatedFromResId() == R.drawable.selector_button_notification_remove_drop_bowl);
    }

    /** Card group: B exchanged cards with A; the row in the card tab opens B's card, whose number can be texted and called; Back closes it. */
    @Test
    public void cardActivityRowOpensTheSendersCard() throws Exception {
        OtherPhone bob = OtherPhone.register("Bob", "Builder");
        RPTabActivity tabs = (RPTabActivity) TestUser.register(TestUser.newNumber(), "Ada", "Lovelace");
        bob.exchangeCards(RPDatabaseHelper.getInstance(tabs).getCurrentUser().getRippleUserId());

        tabs.rlNotification.performClick();
        AppLauncher.idle(Duration.ofMillis(500));
        tabs.findViewById(R.id.rb_card_tab).performClick();
        View row = com.belrinia.notifications.NotificationSteps.waitForRow(tabs);
        assertTrue(AppLauncher.textsOf(row).contains("Bob Builder exchanged cards with you"));
        row.findViewById(R.id.rl_notification).performClick();
        Intent opened = shadowOf(tabs).getNextStartedActivity();
        assertEquals(RPCardNotificationActivity.class.getName(), opened.getComponent().getClassName());
        RPCardNotificationActivity card = AppLauncher.start(RPCardNotificationActivity.class, opened);
        waitUntil(() -> AppLauncher.visibleTexts(card).contains("Bob Builder"));

        // Beside B's number: Text opens the SMS composer with it, and its label dials it.
        String number = ((TextView) AppLauncher.findShown(card.getWindow().getDecorView(), R.id.contact_phone_text_view)).getText().toString();
        assertTrue(number, number.matches("\\+1\\d+"));
        AppLauncher.findShown(card.getWindow().getDecorView(), R.id.contact_sms_icon).performClick();
        Intent sms = shadowOf(card).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:" + Uri.encode(number), sms.getDataString());
        shadowOf(card.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        AppLauncher.findShown(card.getWindow().getDecorView(), R.id.contact_phone_label_view).performClick();
        Intent call = shadowOf(card).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:" + number, call.getDataString());
        assertBackClosesTheScreen(card);
    }

    /** The word Back is the back arrow's own: a touch on it closes the screen. */
    private static void assertBackClosesTheScreen(Activity screen) {
        TextView back = screen.findViewById(R.id.iv_back);
        assertEquals(screen.getString(R.string.notifications_back), back.getText().toString());
        back.performClick();
        assertTrue(screen.isFinishing());
    }
}
