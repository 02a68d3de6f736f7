package com.belrinia.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.os.Parcel;

import com.belrinia.controllers.RPDatabaseHelper;
import com.belrinia.utility.RPUtility;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules of the models and helpers that every job rests on. */
@RunWith(RobolectricTestRunner.class)
public class ModelRulesTest {

    /** A user object from the server survives a Parcel (between screens) and the saved-cards table. */
    @Test
    public void userFromJsonThroughParcelAndDatabase() throws Exception {
        JSONObject json = new JSONObject("{\"rippleUserId\":\"42\",\"userName\":\"hash42\",\"firstName\":\"Grace\","
                + "\"lastName\":\"Hopper\",\"company\":\"Navy\",\"job\":\"Admiral\","
                + "\"emailIds\":[{\"emailId\":\"grace@example.com\",\"label\":\"Primary\"}],"
                + "\"phoneNumbers\":[{\"phoneNumber\":\"+12015550100\",\"label\":\"Mobile\",\"primary\":true}]}");
        RPRippleUser user = new RPRippleUser(json);

        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(user, 0);
        parcel.setDataPosition(0);
        RPRippleUser copy = parcel.readParcelable(RPRippleUser.class.getClassLoader());
        parcel.recycle();
        assertEquals("Hopper", copy.getLastName());
        assertEquals("grace@example.com", copy.getContactEmails().get(0).getEmail());

        RPDatabaseHelper database = RPDatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
        database.addContactRippleUser(copy);
        RPRippleUser saved = database.getRippleUser("42");
        assertEquals("Grace", saved.getFirstName());
        assertEquals("Admiral", saved.getJob());
        assertEquals("hash42", database.getRippleUserWithUsername("hash42").getUserName());
    }

    /** Every API call sends the token saved at login; before login there is none. */
    @Test
    public void headerCarriesTheSavedToken() {
        Context context = RuntimeEnvironment.getApplication();
        assertFalse(RPUtility.getHeader(context).containsKey("Authorization"));
        RPUtility.saveToken(context, "bearer", "t0ken");
        assertEquals("bearer t0ken", RPUtility.getHeader(context).get("Authorization"));
    }

    /** The country catalogue answers by calling code and by ISO code, and nothing for an unknown code. */
    @Test
    public void countryLookups() {
        assertEquals("us", RPCountry.getCountryForCountryCode("1").getNameCode());
        assertEquals("91", RPCountry.getCountryForNameCode("IN").getPhoneCode());
        assertNull(RPCountry.getCountryForNameCode("zz"));
    }
}
