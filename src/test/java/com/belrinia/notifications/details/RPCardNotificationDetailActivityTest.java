package com.belrinia.notifications.details;

import static com.belrinia.AppLauncher.waitUntil;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;

import androidx.test.platform.app.InstrumentationRegistry;

import com.belrinia.AppLauncher;
import com.belrinia.R;
import com.belrinia.RPTabActivity;
import com.belrinia.TestUser;
import com.belrinia.controllers.RPDatabaseHelper;
import com.belrinia.model.RPNotification;
import com.belrinia.notifications.NotificationSteps;
import com.belrinia.notifications.OtherPhone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class RPCardNotificationDetailActivityTest {

    @Before
    public void freshInstall() throws Exception {
        AppLauncher.freshInstall();
    }

    /** The push for "B exchanged cards with you", tapped while the app is away, opens B's card. */
    @Test
    public void exchangePushOpensTheSendersCard() throws Exception {
        OtherPhone bob = OtherPhone.register("Bob", "Builder");
        RPTabActivity tabs = (RPTabActivity) TestUser.register(TestUser.newNumber(), "Ada", "Lovelace");
        bob.exchangeCards(RPDatabaseHelper.getInstance(tabs).getCurrentUser().getRippleUserId());
        // The id the server's push would carry: that of the notification the centre lists.
        tabs.rlNotification.performClick();
        AppLauncher.idle(Duration.ofMillis(500));
        tabs.findViewById(R.id.rb_card_tab).performClick();
        RPNotification exchanged = (RPNotification) NotificationSteps.waitForRow(tabs)
                .findViewById(R.id.rl_notification).getTag();
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(tabs);

        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "EXCHANGE_CARD")
                .putExtra("rippleTypeId", "9").putExtra("notificationId", String.valueOf(exchanged.getRippleNotificationId()))
                .putExtra("userId", bob.id).putExtra("firstName", "Bob").putExtra("lastName", "Builder");
        RPCardNotificationDetailActivity card = AppLauncher.start(RPCardNotificationDetailActivity.class, NotificationSteps.tap(push, tabs, RPCardNotificationDetailActivity.class));
        waitUntil(() -> AppLauncher.visibleTexts(card).contains("Bob Builder"));
    }

    /** Error path: a notification the server no longer has: the card screen says it could not fetch it. */
    @Test
    public void unknownNotificationCouldNotBeFetched() throws Exception {
        RPTabActivity tabs = (RPTabActivity) TestUser.register(TestUser.newNumber(), "Ada", "Lovelace");
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(tabs);
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "USER_UPDATION")
                .putExtra("rippleTypeId", "5").putExtra("notificationId", "999999999")
                .putExtra("userId", "1").putExtra("firstName", "Bob").putExtra("lastName", "Builder");
        RPCardNotificationDetailActivity card = AppLauncher.start(RPCardNotificationDetailActivity.class, NotificationSteps.tap(push, tabs, RPCardNotificationDetailActivity.class));
        waitUntil(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog != null && dialog.isShowing() && AppLauncher.textsOf(dialog.getWindow().getDecorView())
                    .contains(card.getString(R.string.could_not_fetch_notification_details));
        });
    }
}
