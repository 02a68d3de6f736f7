package com.belrinia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LocationActivityTest {

    /** Error path: without Google Play services the map screen says so and closes. */
    @Test
    public void withoutPlayServicesTheMapScreenSaysSoAndCloses() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LocationActivity.class)
                .putExtra("Latitude", 48.85).putExtra("Longitude", 2.35).putExtra("CanEdit", false);
        LocationActivity activity = Robolectric.buildActivity(LocationActivity.class, intent).setup().get();
        assertTrue(activity.isFinishing());
        assertEquals("GooglePlayServicesAvailable not available", ShadowToast.getTextOfLatestToast());
    }
}
