package com.belrinia.notifications;

import static com.belrinia.AppLauncher.waitUntil;
import static com.belrinia.notifications.NotificationSteps.lastToast;
import static com.belrinia.notifications.NotificationSteps.openCentreAndWaitForRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.belrinia.AppLauncher;
import com.belrinia.R;
import com.belrinia.RPTabActivity;
import com.belrinia.TestUser;
import com.belrinia.controllers.RPDatabaseHelper;
import com.belrinia.model.RPNotification;
import com.belrinia.pulltorefresh.PullToRefreshListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class NotificationTabFragmentTest {

    @Before
    public void freshInstall() throws Exception {
        AppLauncher.freshInstall();
    }

    /** B asks A to exchange cards; A opens the notifications over the Cards tab, sees the request, exchanges from the row and finds B's card listed when back. */
    @Test
    public void exchangeRequestShowsInTheCentreAndIsExchangedFromTheRow() throws Exception {
        OtherPhone bob = OtherPhone.register("Bob", "Builder");
        RPTabActivity tabs = (RPTabActivity) TestUser.register(TestUser.newNumber(), "Ada", "Lovelace");
        bob.sendExchangeRequest(RPDatabaseHelper.getInstance(tabs).getCurrentUser().getRippleUserId());
        tabs.findViewById(R.id.rl_contacts_tab).performClick();

        View row = openCentreAndWaitForRow(tabs);
        assertTrue(AppLauncher.textsOf(row).contains("Bob Builder wants to exchange cards"));

        row.findViewById(R.id.rl_exchange_card).performClick();
        waitUntil(() -> RPDatabaseHelper.getInstance(tabs).checkContactRippleUser(Integer.parseInt(bob.id)));
        assertEquals(View.GONE, row.findViewById(R.id.rl_exchange_card).getVisibility());
        // Back on the Cards tab, the card is listed.
        tabs.onBackPressed();
        waitUntil(() -> AppLauncher.textsOf(tabs.findViewById(R.id.rv_ripple_cards)).contains("Bob Builder"));
    }

    /** Invites tab: B invites A to a drop bowl; A drops the card from the row, and the row then offers to remove it. */
    @Test
    public void dropBowlInviteRowAddsMyCardToTheBowl() throws Exception {
        OtherPhone bob = OtherPhone.register("Bob", "Builder");
        RPTabActivity tabs = (RPTabActivity) TestUser.register(TestUser.newNumber(), "Ada", "Lovelace");
        String me = RPDatabaseHelper.getInstance(tabs).getCurrentUser().getRippleUserId();
        bob.inviteToNewDropBowl("Front desk", me);

        tabs.rlNotification.performClick();
        AppLauncher.idle(Duration.ofMillis(500));
        tabs.findViewById(R.id.rb_drop_bowl_tab).performClick();
        View row = NotificationSteps.waitForRow(tabs);
        assertTrue(AppLauncher.textsOf(row).contains("Bob Builder invited you to Front desk"));
        assertEquals(R.drawable.selector_button_notification_add_drop_bowl, dropBowlButtonLook(row));
        row.findViewById(R.id.ib_add_remove_drop_bowl).performClick();
        waitUntil(() -> dropBowlButtonLook(NotificationSteps.firstRow(tabs))
                == R.drawable.selector_button_notification_remove_drop_bowl);
    }

    /** Messages tab: B writes in the bowl A joined; the row counts the unread message, and back on the Cards tab its row shows no such count. */
    @Test
    public void unreadCountStaysOnTheMessagesTab() throws Exception {
        OtherPhone bob = OtherPhone.register("Bob", "Builder");
        RPTabActivity tabs = (RPTabActivity) TestUser.register(TestUser.newNumber(), "Ada", "Lovelace");
        String me = RPDatabaseHelper.getInstance(tabs).getCurrentUser().getRippleUserId();
        bob.exchangeCards(me);
        String bowl = bob.inviteToNewDropBowl("Front desk", me);

        tabs.rlNotification.performClick();
        AppLauncher.idle(Duration.ofMillis(500));
        tabs.findViewById(R.id.rb_drop_bowl_tab).performClick();
        NotificationSteps.waitForRow(tabs).findViewById(R.id.ib_add_remove_drop_bowl).performClick();
        waitUntil(() -> dropBowlButtonLook(NotificationSteps.firstRow(tabs))
                == R.drawable.selector_button_notification_remove_drop_bowl);
        bob.postMessage(bowl, "Doors open at nine");
        tabs.findViewById(R.id.rb_card_tab).performClick();
        waitUntil(() -> firstRowSays(tabs, "Bob Builder exchanged cards with you"));

        tabs.findViewById(R.id.rb_message_tab).performClick();
        waitUntil(() -> firstRowSays(tabs, "Front desk"));
        assertEquals(View.VISIBLE, NotificationSteps.firstRow(tabs).findViewById(R.id.tv_notification_sub_text).getVisibility());
        tabs.findViewById(R.id.rb_card_tab).performClick();
        waitUntil(() -> firstRowSays(tabs, "Bob Builder exchanged cards with you"));
        assertEquals(View.GONE, NotificationSteps.firstRow(tabs).findViewById(R.id.tv_notification_sub_text).getVisibility());
    }

    /** Paging: seven notifications come six to a page; "load more" fetches the seventh and then goes. */
    @Test
    public void loadMoreFetchesTheNextPage() throws Exception {
        OtherPhone bob = OtherPhone.register("Bob", "Builder");
        RPTabActivity tabs = (RPTabActivity) TestUser.register(TestUser.newNumber(), "Ada", "Lovelace");
        String me = RPDatabaseHelper.getInstance(tabs).getCurrentUser().getRippleUserId();
        for (int i = 0; i < 7; i++) {
            bob.exchangeCards(me);
        }

        tabs.rlNotification.performClick();
        AppLauncher.idle(Duration.ofMillis(500));
        tabs.findViewById(R.id.rb_card_tab).performClick();
        waitUntil(() -> rows(tabs) == 6 && shown(tabs, R.id.tv_load_more));
        tabs.findViewById(R.id.tv_load_more).performClick();
        waitUntil(() -> rows(tabs) == 7);
        assertFalse(shown(tabs, R.id.tv_load_more));
    }

    /** Paging: a page asked for on the Cards tab and answered after a switch to the loaded Requests tab stays out of that tab. */
    @Test
    public void loadMoreAnsweredAfterATabSwitchStaysOnItsTab() throws Exception {
        OtherPhone bob = OtherPhone.register("Bob", "Builder");
        RPTabActivity tabs = (RPTabActivity) TestUser.register(TestUser.newNumber(), "Ada", "Lovelace");
        String me = RPDatabaseHelper.getInstance(tabs).getCurrentUser().getRippleUserId();
        for (int i = 0; i < 7; i++) {
            bob.exchangeCards(me);
        }
        bob.sendExchangeRequest(me);

        openCentreAndWaitForRow(tabs);
        int requests = rows(tabs);
        tabs.findViewById(R.id.rb_card_tab).performClick();
        waitUntil(() -> rows(tabs) == 6 && shown(tabs, R.id.tv_load_more));
        tabs.findViewById(R.id.tv_load_more).performClick();
        tabs.findViewById(R.id.rb_exchange_tab).performClick();
        Thread.sleep(2000);
        AppLauncher.idle(Duration.ofMillis(500));
        assertEquals(requests, rows(tabs));
    }

    /** Pictures: a picture looked up on the Cards tab and answered after a switch to the Requests tab stays off that tab's row. */
    @Test
    public void pictureAnsweredAfterATabSwitchStaysOnItsTab() throws Exception {
        OtherPhone bob = OtherPhone.register("Bob", "Builder");
        OtherPhone cleo = OtherPhone.register("Cleo", "Carter");
        cleo.setPicture("https://s3-ap-northeast-1.amazonaws.com/example-public-bucket/cleo_1.jpg");
        RPTabActivity tabs = (RPTabActivity) TestUser.register(TestUser.newNumber(), "Ada", "Lovelace");
        String me = RPDatabaseHelper.getInstance(tabs).getCurrentUser().getRippleUserId();
        cleo.exchangeCards(me);
        bob.sendExchangeRequest(me);

        openCentreAndWaitForRow(tabs);
        Thread.sleep(1000);
        AppLauncher.idle(Duration.ofMillis(500));
        tabs.findViewById(R.id.rb_card_tab).performClick();
        NotificationSteps.waitForRow(tabs);
        tabs.findViewById(R.id.rb_exchange_tab).performClick();
        Thread.sleep(1000);
        AppLauncher.idle(Duration.ofMillis(500));
        ListView list = NotificationSteps.list(tabs);
        RPNotification request = (RPNotification) list.getItemAtPosition(list.getHeaderViewsCount());
        assertFalse(String.valueOf(request.getNotificationPicUrl()).contains("cleo"));
    }

    private static int rows(RPTabActivity tabs) {
        ListView list = NotificationSteps.list(tabs);
        return list.getAdapter() == null ? 0
                : list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    private static boolean shown(RPTabActivity tabs, int id) {
        return AppLauncher.findShown(tabs.getWindow().getDecorView(), id) != null;
    }

    private static boolean firstRowSays(RPTabActivity tabs, String text) {
        View row = NotificationSteps.firstRow(tabs);
        return row != null && AppLauncher.textsOf(row).contains(text);
    }

    private static int dropBowlButtonLook(View row) {
        return shadowOf(row.findViewById(R.id.ib_add_remove_drop_bowl).getBackground()).getCreatedFromResId();
    }

    /** Errors: with nothing to show the centre says so; offline it says the internet is off. */
    @Test
    public void emptyCentreSaysNoNotificationsAndOfflineSaysInternetIsOff() throws Exception {
        RPTabActivity tabs = (RPTabActivity) TestUser.register(TestUser.newNumber(), "Ada", "Lovelace");
        tabs.rlNotification.performClick();
        waitUntil(() -> AppLauncher.findShown(tabs.getWindow().getDecorView(), R.id.rl_no_notifications_found) != null);
        assertTrue(AppLauncher.visibleTexts(tabs).contains(tabs.getString(R.string.no_notifications)));

        tabs.onBackPressed();
        AppLauncher.idle(Duration.ofMillis(500));
        ConnectivityManager connectivity = (ConnectivityManager) tabs.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        tabs.rlNotification.performClick();
        AppLauncher.idle(Duration.ofMillis(500));
        assertTrue(lastToast().contains(tabs.getString(R.string.internet_disabled_error_message)));
    }

    /** Offline: pulling the list down while offline says the internet is off and lets the header go again. */
    @Test
    public void pullDownWhileOfflineLetsTheHeaderGo() throws Exception {
        OtherPhone bob = OtherPhone.register("Bob", "Builder");
        RPTabActivity tabs = (RPTabActivity) TestUser.register(TestUser.newNumber(), "Ada", "Lovelace");
        bob.sendExchangeRequest(RPDatabaseHelper.getInstance(tabs).getCurrentUser().getRippleUserId());
        openCentreAndWaitForRow(tabs);

        ConnectivityManager connectivity = (ConnectivityManager) tabs.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        PullToRefreshListView list = tabs.findViewById(R.id.list_notification);
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 10, 60, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, 10, 610, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 150, MotionEvent.ACTION_UP, 10, 610, 0));
        AppLauncher.idle(Duration.ofMillis(500));
        assertTrue(lastToast().contains(tabs.getString(R.string.internet_disabled_error_message)));
        assertEquals(0, list.getLoadingHeaderHeight());
    }
}
