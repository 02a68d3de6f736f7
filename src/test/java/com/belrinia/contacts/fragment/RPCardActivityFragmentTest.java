package com.belrinia.contacts.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.belrinia.AppLauncher;
import com.belrinia.R;
import com.belrinia.RPApplication;
import com.belrinia.RPRippleCardDetailsActivity;
import com.belrinia.controllers.RPDatabaseHelper;
import com.belrinia.fragments.OtherUser;
import com.belrinia.model.RPActivity;
import com.belrinia.model.RPRippleUser;
import com.belrinia.services.FetchAddressIntentService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** The activity log (notes) of a saved card, on the Activity tab of its details. */
@RunWith(RobolectricTestRunner.class)
public class RPCardActivityFragmentTest {

    private RPRippleUser card;

    @Before
    public void aSavedCard() throws Exception {
        AppLauncher.freshInstall();
        // The app is opened once (its launcher starts the link and session services) before the
        // screen is started directly.
        AppLauncher.launch(new Intent(Intent.ACTION_MAIN));
        card = new RPRippleUser(OtherUser.register("Bob", "Builder").card);
    }

    /**
     * A note is saved with the time and the place where it was written (the address of the
     * location is looked up) and listed newest first; a blank note is not saved.
     */
    @Test
    public void notesAreSavedWithTimeAndPlaceButBlankOnesAreNot() throws Exception {
        Location here = new Location("gps");
        here.setLatitude(37.7936);
        here.setLongitude(-122.3958);
        ((RPApplication) RuntimeEnvironment.getApplication()).setLocation(here);

        AppCompatActivity details = openActivityTab();
        Intent lookUp;
        do {
            lookUp = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (lookUp.getComponent() == null || !FetchAddressIntentService.class.getName().equals(lookUp.getComponent().getClassName()));
        assertEquals(37.7936, lookUp.getDoubleExtra("com.belrinia.LOCATION_LATITUDE_DATA_EXTRA", 0), 1e-6);
        assertEquals(-122.3958, lookUp.getDoubleExtra("com.belrinia.LOCATION_LONGITUDE_DATA_EXTRA", 0), 1e-6);
        // Robolectric's geocoder knows no addresses, so the look-up fails and the note has none.
        Robolectric.buildIntentService(FetchAddressIntentService.class, lookUp).create().handleIntent();
        AppLauncher.idle(Duration.ofMillis(500));

        addNote(details, "   ");
        assertTrue(notes(details).isEmpty());

        addNote(details, "Met at the fair");
        addNote(details, "Sent the quote");
        assertEquals(List.of("Sent the quote", "Met at the fair"), notes(details));
        View row = log(details).getChildAt(0);
        assertTrue(((TextView) row.findViewById(R.id.tv_timestamp)).getText().toString()
                .startsWith(new SimpleDateFormat("MMM, dd, yyyy").format(new Date())));
        RPActivity saved = RPDatabaseHelper.getInstance(details).getContactActivities(Integer.parseInt(card.getRippleUserId())).get(1);
        assertEquals("Met at the fair", saved.getActivityText());
        assertEquals(37.7936, Double.parseDouble(saved.getLatitude()), 1e-3);
        assertEquals(-122.3958, Double.parseDouble(saved.getLongitude()), 1e-3);
    }

    /** Error path: with no location known, a note is saved without a place. */
    @Test
    public void withoutALocationANoteHasNoPlace() throws Exception {
        AppCompatActivity details = openActivityTab();
        addNote(details, "Called about the bridge");
        assertEquals(List.of("Called about the bridge"), notes(details));
        RPActivity saved = RPDatabaseHelper.getInstance(details).getContactActivities(Integer.parseInt(card.getRippleUserId())).get(0);
        assertNull(saved.getAddress());
        assertEquals(0, Double.parseDouble(saved.getLatitude()), 0);
        assertEquals(0, Double.parseDouble(saved.getLongitude()), 0);
    }

    private AppCompatActivity openActivityTab() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RPRippleCardDetailsActivity.class)
                .putExtra("rippleUser", card);
        AppCompatActivity details = Robolectric.buildActivity(RPRippleCardDetailsActivity.class, intent).setup().get();
        ((TabLayout) details.findViewById(R.id.tl_tabs)).getTabAt(2).select();
        AppLauncher.idle(Duration.ofMillis(500));
        return details;
    }

    private static RecyclerView log(AppCompatActivity details) {
        return (RecyclerView) AppLauncher.findShown(details.getWindow().getDecorView(), R.id.rv_activity_list);
    }

    /** Taps the add card at the end of the log, writes the note and taps Add. */
    private static void addNote(AppCompatActivity details, String text) {
        RecyclerView log = log(details);
        log.getChildAt(log.getChildCount() - 1).findViewById(R.id.cv_add_activity).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_activity_text)).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppLauncher.idle(Duration.ofMillis(500));
    }

    /** The texts of the notes the log shows, in order. */
    private static List<String> notes(AppCompatActivity details) {
        List<String> texts = new ArrayList<>();
        RecyclerView log = log(details);
        for (int i = 0; i < log.getChildCount(); i++) {
            View note = log.getChildAt(i).findViewById(R.id.rl_activity_container);
            if (note.getVisibility() == View.VISIBLE) {
                texts.add(((TextView) note.findViewById(R.id.tv_activity_text)).getText().toString());
            }
        }
        return texts;
    }
}
