package com.belrinia.controllers;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import com.belrinia.AppLauncher;
import com.belrinia.R;
import com.belrinia.TestUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class NetworkChangeReceiverTest {

    /** Each test is a fresh install: the database helper is a process-wide singleton. */
    @Before
    public void freshInstall() throws Exception {
        AppLauncher.freshInstall();
    }

    /** When the connection drops the tabs show the offline banner, and hide it when it is back. */
    @Test
    public void theTabsShowTheOfflineBannerWhileTheNetworkIsDown() throws Exception {
        Activity tabs = TestUser.register(TestUser.newNumber(), "Flo", "Offline");
        View banner = tabs.findViewById(R.id.offline_view);
        assertFalse(banner.isShown());

        connectivityChanges(tabs, false);
        assertTrue(banner.isShown());

        connectivityChanges(tabs, true);
        assertFalse(banner.isShown());
    }

    /** The system's connectivity broadcast after the active network went up or down. */
    private static void connectivityChanges(Context context, boolean online) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                online ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                online ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppLauncher.idle(Duration.ofMillis(500));
    }
}
