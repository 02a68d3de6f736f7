package com.belrinia.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.belrinia.AppLauncher;
import com.belrinia.R;
import com.belrinia.TestUser;
import com.belrinia.controllers.RPDatabaseHelper;
import com.belrinia.model.RPStatistics;
import com.belrinia.utility.RPUtility;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


@RunWith(RobolectricTestRunner.class)
public class SyncStatisticsIntentServiceTest {

    /** The database helper is a process-wide singleton; each test's app gets its own database. */
    @Before
    public void freshDatabase() throws Exception {
        AppLauncher.freshInstall();
    }

    /**
     * A share of my card recorded on the phone (as the share panel records one) is kept while the
     * server refuses the upload the app starts on its next start, sent once the server takes it,
     * and then counted in my statistics.
     */
    @Test
    public void sharesRecordedOnThePhoneAreUploadedWhenTheAppStarts() throws Exception {
        Activity tabs = TestUser.register(TestUser.newNumber(), "Ada", "Sharer");
        RPDatabaseHelper database = RPDatabaseHelper.getInstance(tabs);
        database.addStatistics(new RPStatistics(database.getCurrentUser(), "whatsApp"));

        String authorization = RPUtility.getHeader(tabs).get("Authorization");
        RPUtility.saveToken(tabs, "Bearer", "revoked");
        runUploadStartedBy(AppLauncher.launch(new Intent(Intent.ACTION_MAIN)));
        assertEquals(1, database.getStatistics().size());

        RPUtility.saveToken(tabs, authorization.split(" ")[0], authorization.split(" ")[1]);
        Activity restarted = AppLauncher.launch(new Intent(Intent.ACTION_MAIN));
        runUploadStartedBy(restarted);
        assertEquals(0, database.getStatistics().size());

        restarted.findViewById(R.id.rl_statistics_tab).performClick();
        AppLauncher.waitUntil(() -> {
            TextView shared = (TextView) AppLauncher.findShown(restarted.getWindow().getDecorView(), R.id.tv_shared);
            return shared != null && shared.getText().toString().equals("1");
        });
    }

    /** Runs the upload the given screen started, as the system would, until it has finished. */
    private static void runUploadStartedBy(Activity activity) throws InterruptedException {
        Intent started = null;
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (next.getComponent() != null
                    && next.getComponent().getClassName().equals(SyncStatisticsIntentService.class.getName())) {
                started = next;
            }
        }
        assertEquals(activity.getPackageName(), started.getComponent().getPackageName());
        SyncStatisticsIntentService service = Robolectric.buildService(SyncStatisticsIntentService.class, started)
                .create().get();
        service.onHandleIntent(started);
    }
}
