package com.belrinia.notifications.service;

import static com.belrinia.AppLauncher.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.belrinia.AppLauncher;
import com.belrinia.controllers.RPDatabaseHelper;
import com.belrinia.utility.RPUtility;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class RippleCardMessagingServiceTest {

    @Before
    public void freshInstall() throws Exception {
        AppLauncher.freshInstall();
    }

    /** FCM: "B exchanged cards with you" stores B's card, tells the exchange screen, and counts one unread. */
    @Test
    public void exchangedCardPushSavesTheCardAndCountsIt() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        Intent push = new Intent("com.google.firebase.MESSAGING_EVENT")
                .putExtra("from", "YOUR_FCM_SENDER_ID")
                .putExtra("actionType", "9")
                .putExtra("rippleTypeId", "9")
                .putExtra("message", "EXCHANGE_CARD")
                .putExtra("rippleUser", "{\"rippleUserId\":\"4711\",\"firstName\":\"Bob\",\"lastName\":\"Builder\","
                        + "\"job\":\"Builder\",\"company\":\"Globex\"}");
        Robolectric.buildService(RippleCardMessagingService.class, push).create().startCommand(0, 1);

        waitUntil(() -> sent(application).contains("RIPPLE_NOTIFICATION_BROADCAST"));
        assertTrue(sent(application).contains("RIPPLE_EXCHANGE_CARD_BROADCAST"));
        assertEquals(1, RPUtility.getNotificationCount(application));
        assertTrue(RPDatabaseHelper.getInstance(application).checkContactRippleUser(4711));
        assertEquals("Bob", RPDatabaseHelper.getInstance(application).getRippleUser("4711").getFirstName());
    }

    private static List<String> sent(Application application) {
        return shadowOf(application).getBroadcastIntents().stream().map(Intent::getAction).collect(Collectors.toList());
    }
}
