package com.belrinia.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;

import com.belrinia.AppLauncher;
import com.belrinia.R;
import com.belrinia.TestUser;
import com.belrinia.contacts.PhoneBook;
import com.belrinia.fragments.OtherUser;
import com.belrinia.model.RPRippleUser;
import com.belrinia.rpinterface.RPContactListener;
import com.belrinia.services.AddContactsToDatabaseIntentService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The loaders of local data behind the card lists. */
@RunWith(RobolectricTestRunner.class)
public class LocalDataLoadersTest {

    @Before
    public void freshInstall() throws Exception {
        AppLauncher.freshInstall();
    }

    /**
     * A saved card's thumbnail is downloaded (RPImageDownloader) and kept on the phone; the saved
     * cards and the phone-book contacts load off the main thread and arrive on it
     * (FetchContactsAsyncTask).
     */
    @Test
    public void thumbnailsAreKeptOnThePhoneAndInviteesLoadFromTheDatabase() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        PhoneBook.install("Dora Phone", "+1 650 555 0101", null);
        Activity tabs = TestUser.register(TestUser.newNumber(), "Ada", "Lovelace");
        RPDatabaseHelper db = RPDatabaseHelper.getInstance(tabs);
        OtherUser bob = OtherUser.register("Bob", "Builder");
        String picture = "https://s3-ap-northeast-1.amazonaws.com/ripplecard-public/thumb_" + bob.id + ".jpg";
        OtherUser.upload(picture, jpeg());
        bob.call("userservice/updatepictureurls", new JSONObject().put("thumbnailUrl", picture).put("profilePictureURL", picture));
        bob.exchangeWith(db.getCurrentUser().getRippleUserId());

        tabs.findViewById(R.id.rl_contacts_tab).performClick();
        waitUntil("the thumbnail is kept on the phone", () -> {
            String local = db.getRippleUser(bob.id).getThumbnailPicLocalUrl();
            return local != null && new File(local).length() > 0;
        });
        Bitmap kept = BitmapFactory.decodeFile(db.getRippleUser(bob.id).getThumbnailPicLocalUrl());
        assertTrue(kept.getWidth() > 0);

        List<Intent> imports = new ArrayList<>();
        waitUntil("the phone book is read", () -> {
            Intent next;
            while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                if (next.getComponent() != null && next.getComponent().getClassName().equals(AddContactsToDatabaseIntentService.class.getName())) {
                    imports.add(next);
                }
            }
            return !imports.isEmpty();
        });
        Robolectric.buildIntentService(AddContactsToDatabaseIntentService.class, imports.get(0)).create().handleIntent();

        // as the invitee pickers (RPAddInvitees, RPSelectInviteesFragment) load their people
        List<String> names = new ArrayList<>();
        boolean[] onMainThread = new boolean[1];
        RPContactListener picker = (users, isBackup) -> {
            onMainThread[0] = Looper.myLooper() == Looper.getMainLooper();
            for (RPRippleUser user : users) {
                names.add(user.getFirstName());
            }
        };
        new FetchContactsAsyncTask(picker).execute(tabs.getApplicationContext(), false);
        waitUntil("the saved cards and phone contacts are loaded", () -> !names.isEmpty());
        assertEquals(List.of("Bob", "Dora Phone"), names);
        assertTrue(onMainThread[0]);
    }

    private static byte[] jpeg() {
        Bitmap bitmap = Bitmap.createBitmap(80, 80, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xffcc6633);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    private static void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
        AppLauncher.waitUntil(condition, 20000, what);
    }
}
