package com.belrinia.services;

import static com.belrinia.AppLauncher.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import android.app.Instrumentation;
import android.view.View;

import androidx.test.platform.app.InstrumentationRegistry;

import com.belrinia.AppLauncher;
import com.belrinia.R;
import com.belrinia.RPCardNotificationActivity;
import com.belrinia.RPTabActivity;
import com.belrinia.TestUser;
import com.belrinia.controllers.RPDatabaseHelper;
import com.belrinia.model.RPNotification;
import com.belrinia.notifications.NotificationSteps;
import com.belrinia.notifications.OtherPhone;
import com.belrinia.notifications.details.RPExchangeNotificationDetailActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotification;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class GcmIntentServiceTest {

    @Before
    public void freshInstall() throws Exception {
        AppLauncher.freshInstall();
    }

    /** App in the background: a GCM request push becomes a system notification that opens the request. */
    @Test
    public void backgroundPushPostsNotificationOpeningTheRequest() {
        GcmIntentService.isAppActive = false;
        deliver(push("SEND_REQUEST", "11"));

        Notification posted = notifications().getActiveNotifications()[0].getNotification();
        assertEquals("Bob Builder wants to exchange cards", shadowOf(posted).getContentText());
        Intent opens = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(RPExchangeNotificationDetailActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals("42", opens.getStringExtra("notificationId"));
        assertEquals(0, opens.getIntExtra("TAB_ID", -1));
        assertTrue(opens.hasExtra(GcmIntentService.RIPPLE_NOTIFICATION));
    }

    /** Tapping the system notification of an accepted card brings the tabs to the centre's card tab and opens that card. */
    @Test
    public void tappingAcceptedCardNotificationOpensTheCardTab() throws Exception {
        RPTabActivity tabs = (RPTabActivity) TestUser.register(TestUser.newNumber(), "Ada", "Lovelace");
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnPause(tabs);
        deliver(push("ACCEPT_CARD", "10"));

        Notification posted = notifications().getActiveNotifications()[0].getNotification();
        assertEquals("Bob Builder accepted your card", shadowOf(posted).getContentText());
        Intent opens = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(RPTabActivity.class.getName(), opens.getComponent().getClassName());
        instrumentation.callActivityOnNewIntent(tabs, opens);
        instrumentation.callActivityOnResume(tabs);
        AppLauncher.idle(Duration.ofMillis(500));

        assertTrue(AppLauncher.visibleTexts(tabs).contains(tabs.getString(R.string.ripple_card_activity)));
        Intent card = shadowOf(tabs).getNextStartedActivity();
        assertEquals(RPCardNotificationActivity.class.getName(), card.getComponent().getClassName());
        RPNotification notification = card.getParcelableExtra("NOTIFICATIONS");
        assertEquals(42, notification.getRippleNotificationId());
        assertEquals(10, notification.getRippleTypeId());
    }

    /** Error path: a push naming no known message, or without a type, is dropped. */
    @Test
    public void unknownMessageOrMissingTypeIsDropped() {
        GcmIntentService.isAppActive = false;
        deliver(push("NO_SUCH_MESSAGE", "11"));
        deliver(push("SEND_REQUEST", null));
        assertEquals(0, notifications().getActiveNotifications().length);
    }

    /** App open: B's request push goes to the open notification centre, which reloads and shows it. */
    @Test
    public void foregroundPushRefreshesTheOpenCentre() throws Exception {
        OtherPhone bob = OtherPhone.register("Bob", "Builder");
        RPTabActivity tabs = (RPTabActivity) TestUser.register(TestUser.newNumber(), "Ada", "Lovelace");
        tabs.rlNotification.performClick();
        waitUntil(() -> AppLauncher.findShown(tabs.getWindow().getDecorView(), R.id.rl_no_notifications_found) != null);

        bob.sendExchangeRequest(RPDatabaseHelper.getInstance(tabs).getCurrentUser().getRippleUserId());
        deliver(push("SEND_REQUEST", "11"));
        View row = NotificationSteps.waitForRow(tabs);
        assertTrue(AppLauncher.textsOf(row).contains("Bob Builder wants to exchange cards"));
        assertEquals(0, notifications().getActiveNotifications().length);
    }

    private static Intent push(String message, String rippleTypeId) {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
        intent.putExtra("message", message);
        if (rippleTypeId != null) {
            intent.putExtra("rippleTypeId", rippleTypeId);
        }
        intent.putExtra("notificationId", "42");
        intent.putExtra("userId", "7");
        intent.putExtra("firstName", "Bob");
        intent.putExtra("lastName", "Builder");
        return intent;
    }

    /** As the system does: the receiver takes the push and starts the service, which handles it. */
    private static void deliver(Intent push) {
        Application application = RuntimeEnvironment.getApplication();
        new GcmBroadcastReceiver().onReceive(application, push);
        Intent started = shadowOf(application).getNextStartedService();
        while (started.getComponent() == null || !GcmIntentService.class.getName().equals(started.getComponent().getClassName())) {
            started = shadowOf(application).getNextStartedService();
        }
        Robolectric.buildService(GcmIntentService.class, started).create().get().onHandleIntent(started);
    }

    private static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
