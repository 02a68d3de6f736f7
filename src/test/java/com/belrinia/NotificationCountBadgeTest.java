package com.belrinia;

import static com.belrinia.AppLauncher.waitUntil;
import static com.belrinia.notifications.NotificationSteps.openCentreAndWaitForRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.belrinia.controllers.RPDatabaseHelper;
import com.belrinia.notifications.OtherPhone;
import com.belrinia.notifications.service.RippleCardMessagingService;
import com.belrinia.views.RPNotificationCountView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class NotificationCountBadgeTest {

    @Before
    public void freshInstall() throws Exception {
        AppLauncher.freshInstall();
    }

    /** A push raises the toolbar badge on its bell; the centre clears it, counts the unread request on its tab, and reading it lowers that count. */
    @Test
    public void pushRaisesBadgeAndTheCentreCountsAndClearsIt() throws Exception {
        OtherPhone bob = OtherPhone.register("Bob", "Builder");
        RPTabActivity tabs = (RPTabActivity) TestUser.register(TestUser.newNumber(), "Ada", "Lovelace");
        bob.sendExchangeRequest(RPDatabaseHelper.getInstance(tabs).getCurrentUser().getRippleUserId());
        TextView badge = tabs.rlNotification.findViewById(R.id.tv_notification_count);
        assertEquals(View.GONE, badge.getVisibility());

        Intent push = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("actionType", "11")
                .putExtra("rippleTypeId", "11").putExtra("message", "SEND_REQUEST").putExtra("userId", bob.id)
                .putExtra("firstName", "Bob").putExtra("lastName", "Builder");
        Robolectric.buildService(RippleCardMessagingService.class, push).create().startCommand(0, 1);
        waitUntil(() -> badge.getVisibility() == View.VISIBLE);
        assertEquals("1", badge.getText().toString());
        // On its bell, leaving the title its room.
        AppLauncher.idle(Duration.ofMillis(100));
        View bell = tabs.findViewById(R.id.iv_notification_action);
        assertTrue(badge.getLeft() >= bell.getLeft() && badge.getRight() <= bell.getRight());
        assertTrue(tabs.findViewById(R.id.toolbar_title).getWidth() > 0);

        View row = openCentreAndWaitForRow(tabs);
        RPNotificationCountView requests = tabs.findViewById(R.id.exchange_notification_count);
        assertEquals("1", requests.getText());
        assertEquals(View.VISIBLE, requests.getVisibility());
        assertEquals(View.GONE, badge.getVisibility());

        row.findViewById(R.id.rl_notification).performClick();
        assertEquals("0", requests.getText());
        assertEquals(View.INVISIBLE, requests.getVisibility());
    }
}
