package com.belrinia.contacts.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.belrinia.AppLauncher;
import com.belrinia.R;
import com.belrinia.contacts.PhoneBook;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Picking people from the phone's contacts, to text them a card's link or to quick-share. */
@RunWith(RobolectricTestRunner.class)
public class RPSelectPhoneContactActivityTest {

    /** The app is opened once (its launcher starts the link and session services) before the picker is started directly. */
    @Before
    public void openTheApp() {
        AppLauncher.launch(new Intent(Intent.ACTION_MAIN));
    }

    /** With a message, the screen counts the contacts; the picked ones get it in one SMS to all of them, and the screen closes. */
    @Test
    public void pickedContactsAreTextedTheMessage() {
        PhoneBook.install("Dora Phone", "+1 650 555 0101", null, "Eli Phone", "+1 650 555 0102", null,
                "Finn Phone", "+1 650 555 0103", null);
        RPSelectPhoneContactActivity picker = open(new Intent().putExtra("share_contact_message", "See my card\nhttps://cardapp.app.link/x"));
        assertEquals(List.of("Dora Phone", "Eli Phone", "Finn Phone"), names(picker));
        assertEquals("3 contacts", ((TextView) picker.findViewById(R.id.tv_contact_count)).getText().toString());

        row(picker, "Dora Phone").performClick();
        row(picker, "Finn Phone").performClick();
        picker.findViewById(R.id.tv_share).performClick();

        Intent sms = shadowOf(picker).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:+1 650 555 0101;+1 650 555 0103", sms.getData().toString());
        assertEquals("See my card\nhttps://cardapp.app.link/x", sms.getStringExtra("sms_body"));
        assertTrue(picker.isFinishing());
    }

    /** A contact picked before a search stays picked: the contact found shows unpicked, and both get the SMS. */
    @Test
    public void pickStaysWithItsContactThroughASearch() {
        PhoneBook.install("Dora Phone", "+1 650 555 0101", null, "Finn Phone", "+1 650 555 0103", null);
        RPSelectPhoneContactActivity picker = open(new Intent().putExtra("share_contact_message", "See my card"));
        row(picker, "Dora Phone").performClick();

        shadowOf(picker).clickMenuItem(R.id.action_search);
        ((EditText) picker.findViewById(R.id.et_search)).setText("Finn");
        for (int i = 0; i < 20 && !names(picker).equals(List.of("Finn Phone")); i++) {
            AppLauncher.idle(Duration.ofMillis(100));
        }
        View finn = row(picker, "Finn Phone");
        assertFalse(((CheckBox) finn.findViewById(R.id.cb_selected)).isChecked());
        finn.performClick();
        picker.findViewById(R.id.tv_share).performClick();

        assertEquals("smsto:+1 650 555 0101;+1 650 555 0103", shadowOf(picker).getNextStartedActivity().getData().toString());
    }

    /** Without a message (quick share), there is no share button and a tap returns that contact's number (result 2). */
    @Test
    public void quickShareReturnsTheTappedNumber() {
        PhoneBook.install("Dora Phone", "+1 650 555 0101", null, "Eli Phone", "+44 20 7946 0000", null);
        RPSelectPhoneContactActivity picker = open(new Intent());
        assertFalse(picker.findViewById(R.id.tv_share).isShown());

        row(picker, "Eli Phone").performClick();
        assertTrue(picker.isFinishing());
        assertEquals(2, shadowOf(picker).getResultCode());
        Intent result = shadowOf(picker).getResultIntent();
        assertEquals("2079460000", result.getStringExtra("contact_number"));
        assertEquals("44", result.getStringExtra("contact_code"));
    }

    private static RPSelectPhoneContactActivity open(Intent intent) {
        intent.setClass(RuntimeEnvironment.getApplication(), RPSelectPhoneContactActivity.class);
        RPSelectPhoneContactActivity picker = Robolectric.buildActivity(RPSelectPhoneContactActivity.class, intent).setup().get();
        for (int i = 0; i < 20 && names(picker).isEmpty(); i++) {
            AppLauncher.idle(Duration.ofMillis(100));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return picker;
    }

    private static List<String> names(RPSelectPhoneContactActivity picker) {
        List<String> names = new ArrayList<>();
        RecyclerView list = picker.findViewById(R.id.rv_contact_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.firstLine)).getText().toString());
        }
        return names;
    }

    private static View row(RPSelectPhoneContactActivity picker, String name) {
        RecyclerView list = picker.findViewById(R.id.rv_contact_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.firstLine)).getText().toString())) {
                return row.findViewById(R.id.rl_container);
            }
        }
        throw new AssertionError("no row for " + name + " in " + names(picker));
    }
}
