package com.belrinia.dropbowl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.belrinia.AppLauncher;
import com.belrinia.DropBowlSteps;
import com.belrinia.R;
import com.belrinia.RPTabActivity;
import com.belrinia.fragments.OtherUser;
import com.belrinia.pulltorefresh.PullToRefreshListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class RPDropBowlMessageNewTest {

    /** A drop bowl message notification opens the thread: the newest page, then older ones from the header. */
    @Test
    public void messageNotificationOpensTheThreadAndLoadsOlderMessages() throws Exception {
        RPTabActivity tabs = DropBowlSteps.registeredUser("Lena");
        OtherUser omar = OtherUser.register("Omar", "Other");
        String name = "Choir " + System.nanoTime();
        String bowlId = DropBowlSteps.createBowl(omar, name);
        omar.call("dropbowlservice/adddropbowladmins", new JSONObject().put("dropBowlId", bowlId)
                .put("admins", new JSONArray().put(RPTabActivity.userID)));
        for (int i = 1; i <= 7; i++) {
            omar.call("dropbowlservice/postdropbowlmessage", new JSONObject().put("dropBowlId", bowlId).put("message", "Note " + i));
        }

        tabs.rlNotification.performClick();
        AppLauncher.idle(Duration.ofMillis(500));
        AppLauncher.findShown(tabs.getWindow().getDecorView(), R.id.rb_message_tab).performClick();
        DropBowlSteps.waitFor("the message notification", () -> notificationRow(tabs) != null);
        notificationRow(tabs).performClick();
        Intent started = shadowOf(tabs).getNextStartedActivity();
        assertEquals(RPDropBowlMessageNew.class.getName(), started.getComponent().getClassName());
        RPDropBowlMessageNew thread = AppLauncher.start(RPDropBowlMessageNew.class, started);

        DropBowlSteps.waitFor("the newest page", () -> AppLauncher.visibleTexts(thread).contains("Note 7")
                && AppLauncher.visibleTexts(thread).contains(name));
        assertFalse(AppLauncher.visibleTexts(thread).contains("Note 1"));
        ListView list = ((PullToRefreshListView) thread.findViewById(R.id.lv_message_list)).getRefreshableView();
        View header = list.findViewById(R.id.rl_message_load_header);
        header.performClick();
        DropBowlSteps.waitFor("the older message", () -> AppLauncher.textsOf(list).contains("Note 1"));
    }

    /** An admin of the bowl who opens a message notification gets the send bar. */
    @Test
    public void messageNotificationLetsAnAdminPost() throws Exception {
        RPTabActivity tabs = DropBowlSteps.registeredUser("Lena");
        OtherUser omar = OtherUser.register("Omar", "Other");
        String bowlId = DropBowlSteps.createBowl(omar, "Choir " + System.nanoTime());
        omar.call("dropbowlservice/adddropbowladmins", new JSONObject().put("dropBowlId", bowlId)
                .put("admins", new JSONArray().put(RPTabActivity.userID)));
        omar.call("dropbowlservice/postdropbowlmessage", new JSONObject().put("dropBowlId", bowlId).put("message", "Note 1"));

        tabs.rlNotification.performClick();
        AppLauncher.idle(Duration.ofMillis(500));
        AppLauncher.findShown(tabs.getWindow().getDecorView(), R.id.rb_message_tab).performClick();
        DropBowlSteps.waitFor("the message notification", () -> notificationRow(tabs) != null);
        notificationRow(tabs).performClick();
        RPDropBowlMessageNew thread = AppLauncher.start(RPDropBowlMessageNew.class, shadowOf(tabs).getNextStartedActivity());

        DropBowlSteps.waitFor("the message", () -> AppLauncher.visibleTexts(thread).contains("Note 1"));
        assertEquals(View.VISIBLE, thread.findViewById(R.id.rl_send_container).getVisibility());
    }

    private static View notificationRow(RPTabActivity tabs) {
        View list = AppLauncher.findShown(tabs.getWindow().getDecorView(), R.id.list_notification);
        if (list == null) {
            return null;
        }
        ListView rows = ((PullToRefreshListView) list).getRefreshableView();
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i).findViewById(R.id.rl_notification);
            if (row != null) {
                return row;
            }
        }
        return null;
    }
}
