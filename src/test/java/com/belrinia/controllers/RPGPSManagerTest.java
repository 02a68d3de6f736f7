package com.belrinia.controllers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import androidx.test.platform.app.InstrumentationRegistry;

import com.belrinia.AppLauncher;
import com.belrinia.RPApplication;
import com.belrinia.TestUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class RPGPSManagerTest {

    /** Each test is a fresh install: the database helper is a process-wide singleton. */
    @Before
    public void freshInstall() throws Exception {
        AppLauncher.freshInstall();
    }

    /**
     * The tabs start from the providers' last known fix, take a newer live fix from the GPS
     * and ignore one that is minutes older than the fix they have.
     */
    @Test
    public void theTabsKeepTheBestFixOfTheLocationProviders() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        long now = System.currentTimeMillis();
        shadowOf(locationManager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER,
                fix(LocationManager.NETWORK_PROVIDER, 48.85, now - 60_000));

        Activity tabs = TestUser.register(TestUser.newNumber(), "Gil", "Located");
        RPApplication application = (RPApplication) tabs.getApplication();
        assertEquals(48.85, application.getLocation().getLatitude(), 1e-9);

        shadowOf(locationManager).simulateLocation(fix(LocationManager.GPS_PROVIDER, 48.86, now));
        AppLauncher.idle(Duration.ofSeconds(30));
        assertEquals(48.86, application.getLocation().getLatitude(), 1e-9);

        shadowOf(locationManager).simulateLocation(fix(LocationManager.GPS_PROVIDER, 40.0, now - 10 * 60_000));
        AppLauncher.idle(Duration.ofSeconds(1));
        assertEquals(48.86, application.getLocation().getLatitude(), 1e-9);
    }

    /** The tabs take no fixes while the user has left them, and take them again on coming back. */
    @Test
    public void theTabsTakeNoFixesWhileLeft() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        long now = System.currentTimeMillis();
        Activity tabs = TestUser.register(TestUser.newNumber(), "Lee", "Away");
        RPApplication application = (RPApplication) tabs.getApplication();
        shadowOf(locationManager).simulateLocation(fix(LocationManager.GPS_PROVIDER, 48.85, now));
        AppLauncher.idle(Duration.ofSeconds(30));

        InstrumentationRegistry.getInstrumentation().callActivityOnPause(tabs);
        shadowOf(locationManager).simulateLocation(fix(LocationManager.GPS_PROVIDER, 48.86, now + 30_000));
        AppLauncher.idle(Duration.ofSeconds(30));
        assertEquals(48.85, application.getLocation().getLatitude(), 1e-9);

        InstrumentationRegistry.getInstrumentation().callActivityOnResume(tabs);
        shadowOf(locationManager).simulateLocation(fix(LocationManager.GPS_PROVIDER, 48.87, now + 60_000));
        AppLauncher.idle(Duration.ofSeconds(30));
        assertEquals(48.87, application.getLocation().getLatitude(), 1e-9);
    }

    private static Location fix(String provider, double latitude, long time) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(2.35);
        location.setAccuracy(20);
        location.setTime(time);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }
}
