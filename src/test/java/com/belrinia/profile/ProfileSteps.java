package com.belrinia.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;

import com.belrinia.AppLauncher;
import com.belrinia.R;
import com.belrinia.RPTabActivity;
import com.belrinia.TestUser;
import com.belrinia.fragments.RPProfileViewFragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Steps the profile tests share: a registered user on the Profile tab, the services the system
 * would start (under Robolectric startService only records the intent; TransferService does the S3
 * uploads), and screens opened for a result and closed back into their caller.
 */
public final class ProfileSteps {

    private ProfileSteps() {
    }

    /**
     * A device as after a fresh install (AppLauncher.freshInstall), where image decoding refuses
     * what is not an image, as a device does (the app tells a Base64 picture from an address that way).
     */
    public static void freshInstall() {
        AppLauncher.freshInstall();
        ShadowBitmapFactory.setAllowInvalidImageData(false);
    }

    /** Registers a new user, lets the registration picture upload run, and opens the Profile tab. */
    public static RPTabActivity openProfile(String firstName, String lastName) throws Exception {
        freshInstall();
        RPTabActivity tabs = (RPTabActivity) TestUser.register(TestUser.newNumber(), firstName, lastName);
        runStartedServices();
        AppLauncher.waitUntil(() -> tabs.getRippleUser().getProfilePicUrl().startsWith("https://"), 15000, "the registration picture's address");
        tabs.findViewById(R.id.rl_profile_tab).performClick();
        AppLauncher.idle(Duration.ofMillis(500));
        return tabs;
    }

    public static RPProfileViewFragment profile(AppCompatActivity tabs) {
        return (RPProfileViewFragment) tabs.getSupportFragmentManager()
                .findFragmentByTag(RPProfileViewFragment.class.getSimpleName());
    }

    /** Starts, as the system would, the S3 TransferService the app asked for since the last call. */
    public static void runStartedServices() throws Exception {
        List<Intent> intents = new ArrayList<>();
        Intent started;
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (started.getComponent() != null && started.getComponent().getClassName().endsWith("TransferService")) {
                intents.add(started);
            }
        }
        if (intents.isEmpty()) {
            return;
        }
        Class<? extends Service> type = Class.forName(intents.get(0).getComponent().getClassName()).asSubclass(Service.class);
        ServiceController<? extends Service> service = Robolectric.buildService(type, intents.get(0)).create();
        for (int i = 0; i < intents.size(); i++) {
            service.withIntent(intents.get(i)).startCommand(0, i + 1);
        }
    }

    /** Starts the activity the given one asked for last; it must be of the given type. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = AppLauncher.waitForNextActivity(from, 2000);
        assertNotNull("no screen was opened", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return AppLauncher.start(type, intent);
    }

    /** Waits for the screen to finish and hands its result to the one that opened it. */
    public static void returnResult(Activity caller, Activity screen) throws InterruptedException {
        AppLauncher.waitUntil(screen::isFinishing, 15000, screen.getClass().getSimpleName() + " to finish");
        shadowOf(caller).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        AppLauncher.idle(Duration.ofMillis(500));
    }

    /** Gives the stand-in servers time to answer a request that should not have been sent. */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            AppLauncher.idle(Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }
}
