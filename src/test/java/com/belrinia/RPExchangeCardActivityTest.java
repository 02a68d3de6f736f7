package com.belrinia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.belrinia.contacts.activity.RPShareCardActivity;
import com.belrinia.controllers.RPDatabaseHelper;
import com.belrinia.notifications.service.RippleCardMessagingService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class RPExchangeCardActivityTest {

    /** Each test is a fresh install: the database helper is a process-wide singleton. */
    @Before
    public void freshInstall() throws Exception {
        AppLauncher.freshInstall();
    }

    /**
     * Bob, alone, finds nobody and is offered to share his card; Ann, 100 m away, opens the
     * screen from the toolbar, finds Bob and sends him a request; Bob's own request arrives by push,
     * Ann exchanges from the stack and keeps his card.
     */
    @Test
    public void nearbyUsersFindEachOtherAndExchangeCards() throws Exception {
        Random random = new Random();
        double latitude = -60 + random.nextDouble() * 120;
        double longitude = -170 + random.nextDouble() * 340;

        Activity bobTabs = TestUser.register(TestUser.newNumber(), "Bob", "Nearby");
        ActivityController<RPExchangeCardActivity> bob = openExchange(bobTabs, fix(latitude, longitude));
        RPExchangeCardActivity bobScreen = bob.get();
        waitUntil(() -> bobScreen.findViewById(R.id.rl_bottom_content).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, bobScreen.findViewById(R.id.rl_no_cards_found_view).getVisibility());
        bobScreen.findViewById(R.id.cv_share_card_big).performClick();
        assertEquals(RPShareCardActivity.class.getName(),
                shadowOf(bobScreen).getNextStartedActivity().getComponent().getClassName());
        String bobId = RPDatabaseHelper.getInstance(bobScreen).getCurrentUser().getRippleUserId();
        // Bob's phone goes away; this one becomes Ann's.
        bob.pause().stop().destroy();
        TestUser.wipe(bobTabs);

        RPExchangeCardActivity ann = openExchange(
                TestUser.register(TestUser.newNumber(), "Ann", "Nearby"), fix(latitude + 0.001, longitude)).get();
        waitUntil(() -> row(ann, "Bob Nearby") != null);
        row(ann, "Bob Nearby").findViewById(R.id.iv_exchange_requests).performClick();
        waitUntil(() -> rowTexts(ann, "Bob Nearby").contains(ann.getString(R.string.card_sent)));

        push(new Intent().putExtra("actionType", "11").putExtra("userId", bobId).putExtra("firstName", "Bob")
                .putExtra("lastName", "Nearby").putExtra("job", "Engineer").putExtra("company", "Acme"));
        ViewGroup stack = ann.findViewById(R.id.cs_container);
        waitUntil(() -> stack.isShown() && AppLauncher.textsOf(stack).contains("Bob Nearby"));
        stack.getChildAt(stack.getChildCount() - 1).findViewById(R.id.rl_exchange).performClick();
        waitUntil(() -> RPDatabaseHelper.getInstance(ann).checkContactRippleUser(Integer.parseInt(bobId)));
        assertFalse(stack.isShown());
        View bobRow = row(ann, "Bob Nearby");
        assertEquals(View.INVISIBLE, bobRow.findViewById(R.id.iv_exchange_requests).getVisibility());
        assertEquals(View.GONE, bobRow.findViewById(R.id.rl_request_sent_container).getVisibility());
    }

    /** The card shared from the exchange screen goes to the whole number, here an 11-digit Chinese mobile. */
    @Test
    public void sharingTheCardKeepsAnElevenDigitNumber() throws Exception {
        Activity tabs = TestUser.register(TestUser.newNumber(), "Bea", "Share");
        Activity share = AppLauncher.start(RPShareCardActivity.class, new Intent(tabs, RPShareCardActivity.class));
        share.findViewById(R.id.tv_country_code).performClick();
        Intent chooser = AppLauncher.waitForNextActivity(share, 1000);
        shadowOf(share).receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra("phoneCode", "86"));
        ((EditText) share.findViewById(R.id.et_phone_number)).setText("13812345678");
        share.findViewById(R.id.tv_share).performClick();
        Intent sms = AppLauncher.waitForNextActivity(share, 15000);
        assertNotNull(sms);
        assertEquals("smsto:+86 13812345678", sms.getDataString());
    }

    /**
     * Error paths: without the location permission the screen asks for it and says location is
     * needed; with location services off it says so until they are on; offline, accepting a pushed
     * request says to try again later.
     */
    @Test
    public void withoutLocationOrNetworkTheScreenSaysSo() throws Exception {
        Activity tabs = TestUser.register(TestUser.newNumber(), "Cy", "Nowhere");
        ((RPApplication) tabs.getApplication()).setLocation(fix(1, 1));
        ((RPTabActivity) tabs).ivExchangeCards.performClick();
        ActivityController<RPExchangeCardActivity> first = start(tabs);
        assertEquals(View.VISIBLE, first.get().findViewById(R.id.rl_location_msg).getVisibility());
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(first.get()).getLastRequestedPermission().requestedPermissions[0]);
        first.pause().stop().destroy();

        LocationManager locationManager = (LocationManager) tabs.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        RPExchangeCardActivity screen = openExchange(tabs, fix(1, 1)).get();
        View locationMessage = screen.findViewById(R.id.rl_location_msg);
        AppLauncher.idle(Duration.ofSeconds(4));
        assertEquals(View.VISIBLE, locationMessage.getVisibility());
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        AppLauncher.idle(Duration.ofSeconds(4));
        assertEquals(View.GONE, locationMessage.getVisibility());

        push(new Intent().putExtra("actionType", "11").putExtra("userId", "987654321").putExtra("firstName", "Dee")
                .putExtra("lastName", "Far").putExtra("job", "Chef").putExtra("company", "Inn"));
        ViewGroup stack = screen.findViewById(R.id.cs_container);
        waitUntil(() -> stack.isShown() && AppLauncher.textsOf(stack).contains("Dee Far"));
        setOnline(screen, false);
        stack.getChildAt(stack.getChildCount() - 1).findViewById(R.id.rl_accept).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        setOnline(screen, true);
        assertNotNull(dialog);
        assertTrue(AppLauncher.textsOf(dialog.getWindow().getDecorView())
                .contains(screen.getString(R.string.connectivity_error_try_again_later)));
    }

    /** Once the user grants location at the prompt, the screen stops saying location is needed. */
    @Test
    public void grantingLocationAtThePromptStartsDetection() throws Exception {
        Activity tabs = TestUser.register(TestUser.newNumber(), "Gil", "Granted");
        ((RPApplication) tabs.getApplication()).setLocation(fix(1, 1));
        LocationManager locationManager = (LocationManager) tabs.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ((RPTabActivity) tabs).ivExchangeCards.performClick();
        RPExchangeCardActivity screen = start(tabs).get();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.rl_location_msg).getVisibility());

        shadowOf(tabs.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        screen.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(View.GONE, screen.findViewById(R.id.rl_location_msg).getVisibility());
    }

    private static Location fix(double latitude, double longitude) {
        Location location = new Location("fused");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(20);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /** Grants location, hands the screen the fix the fused provider gave, opens it from the toolbar. */
    private static ActivityController<RPExchangeCardActivity> openExchange(Activity tabs, Location location) {
        shadowOf(tabs.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ((RPApplication) tabs.getApplication()).setLocation(location);
        ((RPTabActivity) tabs).ivExchangeCards.performClick();
        return start(tabs);
    }

    private static ActivityController<RPExchangeCardActivity> start(Activity tabs) {
        Intent next = AppLauncher.waitForNextActivity(tabs, 1000);
        assertEquals(RPExchangeCardActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<RPExchangeCardActivity> controller = Robolectric.buildActivity(RPExchangeCardActivity.class, next).setup();
        AppLauncher.idle(Duration.ofMillis(500));
        current = controller.get();
        return controller;
    }

    /** The shown row of the users-around-me list with that name, or null. */
    private static View row(Activity screen, String name) {
        RecyclerView list = screen.findViewById(R.id.rv_ripple_cards);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.firstLine)).getText().toString())) {
                return row;
            }
        }
        return null;
    }

    /** The texts the user sees on that row; none while it is not shown. */
    private static List<String> rowTexts(Activity screen, String name) {
        View row = row(screen, name);
        return row == null ? List.of() : AppLauncher.textsOf(row);
    }

    /** An FCM data message as the messaging service receives it. */
    private static void push(Intent data) {
        data.setAction("com.google.firebase.MESSAGING_EVENT");
        Robolectric.buildService(RippleCardMessagingService.class, data).create().startCommand(0, 1);
    }

    private static void setOnline(Context context, boolean online) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                online ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                online ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    /** The exchange screen last opened, whose texts a timeout reports. */
    private static Activity current;

    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        try {
            AppLauncher.waitUntil(condition, 30000, "the exchange screen");
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + "; it shows " + AppLauncher.visibleTexts(current));
        }
    }
}
