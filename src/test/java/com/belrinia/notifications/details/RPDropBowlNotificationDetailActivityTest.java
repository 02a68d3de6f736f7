package com.belrinia.notifications.details;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.belrinia.AppLauncher;
import com.belrinia.DropBowlSteps;
import com.belrinia.R;
import com.belrinia.RPApplication;
import com.belrinia.RPTabActivity;
import com.belrinia.fragments.OtherUser;
import com.belrinia.model.RPNotification;
import com.belrinia.notifications.NotificationSteps;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class RPDropBowlNotificationDetailActivityTest {

    /** B's drop bowl invite, tapped in the system tray, lets a visitor join and read the bowl's pages; as a member, B's next invite opens on them. */
    @Test
    public void invitePushJoinsAndShowsMembersMessagesAndInfo() throws Exception {
        RPTabActivity tabs = DropBowlSteps.registeredUser("Ada");
        OtherUser bob = OtherUser.register("Bob", "Builder");
        String name = "Front desk " + System.nanoTime();
        String bowlId = DropBowlSteps.createBowl(bob, name);
        bob.call("dropbowlservice/postdropbowlmessage", new JSONObject().put("dropBowlId", bowlId).put("message", "Welcome all"));
        JSONObject invite = new JSONObject().put("dropBowlId", bowlId).put("invitees", new JSONArray()
                .put(new JSONObject().put("identifier", RPTabActivity.userID).put("userPresent", true)));
        bob.call("dropbowlservice/inviteusers", invite);
        bob.call("dropbowlservice/inviteusers", invite);
        // The ids the server's pushes would carry: those of the two invites the centre lists, newest first.
        tabs.rlNotification.performClick();
        AppLauncher.idle(Duration.ofMillis(500));
        tabs.findViewById(R.id.rb_drop_bowl_tab).performClick();
        NotificationSteps.waitForRow(tabs);
        ListView list = NotificationSteps.list(tabs);
        AppLauncher.waitUntil(() -> list.getChildCount() > list.getHeaderViewsCount() + 1);
        RPNotification later = (RPNotification) list.getChildAt(list.getHeaderViewsCount()).findViewById(R.id.rl_notification).getTag();
        RPNotification first = (RPNotification) list.getChildAt(list.getHeaderViewsCount() + 1).findViewById(R.id.rl_notification).getTag();
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(tabs);

        ActivityController<RPDropBowlNotificationDetailActivity> visitor = open(first, bob, name, tabs);
        RPDropBowlNotificationDetailActivity screen = visitor.get();
        DropBowlSteps.waitFor("the join button", () -> AppLauncher.findShown(screen.getWindow().getDecorView(), R.id.rl_join_drop_bowl) != null);
        assertTrue(AppLauncher.visibleTexts(screen).contains("1 " + screen.getString(R.string.member)));
        screen.findViewById(R.id.rl_join_drop_bowl).performClick();
        readPagesAndClose(visitor, name);

        readPagesAndClose(open(later, bob, name, tabs), name);
    }

    /** Tapped while the app holds no location: the first fix loads the bowl; after Back a later fix opens no dialog. */
    @Test
    public void laterFixAfterBackOpensNoDialog() throws Exception {
        RPTabActivity tabs = DropBowlSteps.registeredUser("Ivy");
        OtherUser bob = OtherUser.register("Bob", "Builder");
        String name = "Lobby " + System.nanoTime();
        String bowlId = DropBowlSteps.createBowl(bob, name);
        ((RPApplication) tabs.getApplication()).setLocation(null);
        ActivityController<RPDropBowlNotificationDetailActivity> controller = openInvite(tabs, bob, bowlId, name);
        LocationManager locations = (LocationManager) tabs.getSystemService(Context.LOCATION_SERVICE);
        // The fix is given again until the screen, which asks for updates once its details are in, takes it.
        DropBowlSteps.waitFor("the join button", () -> {
            shadowOf(locations).simulateLocation(fix(DropBowlSteps.latitude));
            return AppLauncher.findShown(controller.get().getWindow().getDecorView(), R.id.rl_join_drop_bowl) != null;
        });
        controller.get().onBackPressed();
        controller.pause().stop().destroy();
        AppLauncher.idle(Duration.ofSeconds(30));
        Dialog shown = ShadowDialog.getLatestDialog();
        shadowOf(locations).simulateLocation(fix(DropBowlSteps.latitude + 0.01));
        AppLauncher.idle(Duration.ofSeconds(1));
        assertSame(shown, ShadowDialog.getLatestDialog());
    }

    /** An admin of Bob's bowl who confirms Delete while offline is told there is no connection. */
    @Test
    public void offlineDeleteSaysSo() throws Exception {
        RPTabActivity tabs = DropBowlSteps.registeredUser("Ola");
        OtherUser bob = OtherUser.register("Bob", "Builder");
        String name = "Office " + System.nanoTime();
        String bowlId = DropBowlSteps.createBowl(bob, name);
        bob.call("dropbowlservice/adddropbowladmins", new JSONObject().put("dropBowlId", bowlId)
                .put("admins", new JSONArray().put(new JSONObject().put("rippleUserId", RPTabActivity.userID))));
        RPDropBowlNotificationDetailActivity screen = openInvite(tabs, bob, bowlId, name).get();
        DropBowlSteps.waitFor("the delete item", () -> ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_delete).isVisible());
        shadowOf((ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        shadowOf(screen).clickMenuItem(R.id.action_delete);
        AppLauncher.idle(Duration.ofMillis(100));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppLauncher.idle(Duration.ofMillis(100));
        assertTrue(DropBowlSteps.latestDialogTexts().contains(screen.getString(R.string.internet_disabled_error_message)));
    }

    /** Bob invites the user to his bowl; the invite's row in the centre's drop bowl tab gives the id the push opens. */
    private static ActivityController<RPDropBowlNotificationDetailActivity> openInvite(RPTabActivity tabs, OtherUser bob,
            String bowlId, String name) throws Exception {
        bob.call("dropbowlservice/inviteusers", new JSONObject().put("dropBowlId", bowlId).put("invitees",
                new JSONArray().put(new JSONObject().put("identifier", RPTabActivity.userID).put("userPresent", true))));
        tabs.rlNotification.performClick();
        AppLauncher.idle(Duration.ofMillis(500));
        tabs.findViewById(R.id.rb_drop_bowl_tab).performClick();
        RPNotification invite = (RPNotification) NotificationSteps.waitForRow(tabs).findViewById(R.id.rl_notification).getTag();
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(tabs);
        return open(invite, bob, name, tabs);
    }

    private static Location fix(double latitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(DropBowlSteps.longitude);
        location.setAccuracy(10);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    private static ActivityController<RPDropBowlNotificationDetailActivity> open(RPNotification invite, OtherUser from,
            String name, RPTabActivity tabs) throws Exception {
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "DROP_BOWL_INVITE_SENT")
                .putExtra("rippleTypeId", "14").putExtra("notificationId", String.valueOf(invite.getRippleNotificationId()))
                .putExtra("userId", from.id).putExtra("firstName", "Bob").putExtra("lastName", "Builder").putExtra("dropBowlName", name);
        Intent opens = NotificationSteps.tap(push, tabs, RPDropBowlNotificationDetailActivity.class);
        ActivityController<RPDropBowlNotificationDetailActivity> controller = Robolectric.buildActivity(RPDropBowlNotificationDetailActivity.class, opens).setup();
        AppLauncher.idle(Duration.ofSeconds(2));
        return controller;
    }

    /** Members, Messages and Info, each tapped in the tab bar; then Back, and the screen is gone. */
    private static void readPagesAndClose(ActivityController<RPDropBowlNotificationDetailActivity> controller, String name) throws Exception {
        RPDropBowlNotificationDetailActivity screen = controller.get();
        DropBowlSteps.waitFor("the members", () -> AppLauncher.findShown(screen.getWindow().getDecorView(), R.id.rv_ripple_cards) != null
                && AppLauncher.textsOf(screen.findViewById(R.id.rv_ripple_cards)).contains("Bob Builder"));
        TabLayout tabs = (TabLayout) screen.findViewById(R.id.tl_explore_tabs);
        assertTrue(tabs.getTabAt(1).getText().toString().equalsIgnoreCase(screen.getString(R.string.MESSAGES)));
        tabs.getTabAt(1).select();
        DropBowlSteps.waitFor("the messages", () -> AppLauncher.visibleTexts(screen).contains("Welcome all"));
        tabs.getTabAt(2).select();
        DropBowlSteps.waitFor("the info", () -> AppLauncher.visibleTexts(screen).contains(name + " for everyone"));
        assertFalse(DropBowlSteps.latestDialogTexts().contains(screen.getString(R.string.could_not_fetch_drop_bowl_details)));

        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        controller.pause().stop().destroy();
        AppLauncher.idle(Duration.ofSeconds(1));
    }
}
