package com.belrinia.notifications.service;

import static com.belrinia.AppLauncher.waitUntil;

import android.content.Intent;

import com.belrinia.AppLauncher;
import com.belrinia.TestUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class RippleCardInstanceIDServiceTest {

    @Before
    public void freshInstall() throws Exception {
        AppLauncher.freshInstall();
    }

    /** FCM token: a new token is sent to the server with the user's sign-in, which takes it. */
    @Test
    public void refreshedTokenIsRegisteredWithTheServer() throws Exception {
        TestUser.register(TestUser.newNumber(), "Ada", "Lovelace");
        ShadowLog.clear();
        Robolectric.buildService(RippleCardInstanceIDService.class,
                new Intent("com.google.firebase.INSTANCE_ID_EVENT")).create().startCommand(0, 1);
        waitUntil(() -> ShadowLog.getLogs().stream().anyMatch(log -> "Device Registered".equals(log.msg)));
    }
}
