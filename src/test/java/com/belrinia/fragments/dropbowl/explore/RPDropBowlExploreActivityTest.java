package com.belrinia.fragments.dropbowl.explore;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belrinia.AppLauncher;
import com.belrinia.DropBowlSteps;
import com.belrinia.R;
import com.belrinia.RPTabActivity;
import com.belrinia.controllers.RPDatabaseHelper;
import com.belrinia.fragments.OtherUser;
import com.belrinia.fragments.dropbowl.NearbyDropBowlsFragment;
import com.belrinia.fragments.dropbowl.RPDropBowlsFragment;
import com.belrinia.utility.RPSelectRippleCardActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RPDropBowlExploreActivityTest {

    /** A visitor joins someone's bowl, asks a member to exchange cards, searches the members, reads the owner's messages and the info, then leaves. */
    @Test
    public void visitorJoinsSeesMembersMessagesAndInfoThenLeaves() throws Exception {
        RPTabActivity tabs = DropBowlSteps.registeredUser("Ivy");
        OtherUser omar = OtherUser.register("Omar", "Other");
        String name = "Book club " + System.nanoTime();
        String bowlId = DropBowlSteps.createBowl(omar, name);
        omar.call("dropbowlservice/postdropbowlmessage", new JSONObject().put("dropBowlId", bowlId).put("message", "Welcome all"));

        RPDropBowlExploreActivity explore = openFromNearby(tabs, name);
        DropBowlSteps.waitFor("the join button", () -> shown(explore, R.id.rl_join_drop_bowl));
        assertTrue(texts(explore).toString(), texts(explore).contains("1 " + explore.getString(R.string.member)));
        assertFalse(menuItemVisible(explore, R.id.action_leave));

        explore.findViewById(R.id.rl_join_drop_bowl).performClick();
        DropBowlSteps.waitFor("the members tab", () -> shown(explore, R.id.rv_ripple_cards) && AppLauncher.textsOf(
                explore.findViewById(R.id.rv_ripple_cards)).contains("Omar Other"));
        assertTrue(menuItemVisible(explore, R.id.action_leave));
        AppLauncher.findShown(explore.findViewById(R.id.rv_ripple_cards), R.id.iv_exchange).performClick();
        DropBowlSteps.waitFor("the exchange request", () -> DropBowlSteps.latestDialogTexts()
                .contains(explore.getString(R.string.exchange_request_sent)));

        shadowOf(explore).clickMenuItem(R.id.action_search);
        ((EditText) explore.findViewById(R.id.et_search)).setText("nobody");
        DropBowlSteps.waitFor("no member matching", () -> AppLauncher.textsOf(explore.findViewById(R.id.rv_ripple_cards)).isEmpty());

        pager(explore).setCurrentItem(1);
        DropBowlSteps.waitFor("the messages", () -> texts(explore).contains("Welcome all"));
        assertFalse(shown(explore, R.id.ll_send_container));

        pager(explore).setCurrentItem(2);
        DropBowlSteps.waitFor("the info", () -> texts(explore).contains(name + " for everyone"));

        shadowOf(explore).clickMenuItem(R.id.action_leave);
        DropBowlSteps.waitFor("the join button again", () -> shown(explore, R.id.rl_join_drop_bowl));

        explore.onBackPressed();
        assertTrue(shadowOf(explore).getResultIntent().getBooleanExtra("refresh", false));
    }

    /** Members: once a search finds nobody, a swipe on the members list leaves the screen up. */
    @Test
    public void memberSwipesTheMembersListAfterASearchFindsNobody() throws Exception {
        RPTabActivity tabs = DropBowlSteps.registeredUser("Gwen");
        String name = "Chess club " + System.nanoTime();
        DropBowlSteps.createBowl(OtherUser.register("Omar", "Other"), name);
        RPDropBowlExploreActivity explore = openFromNearby(tabs, name);
        DropBowlSteps.waitFor("the join button", () -> shown(explore, R.id.rl_join_drop_bowl));
        explore.findViewById(R.id.rl_join_drop_bowl).performClick();
        DropBowlSteps.waitFor("the members tab", () -> shown(explore, R.id.rv_ripple_cards) && AppLauncher.textsOf(
                explore.findViewById(R.id.rv_ripple_cards)).contains("Omar Other"));
        RecyclerView members = (RecyclerView) explore.findViewById(R.id.rv_ripple_cards);
        shadowOf(explore).clickMenuItem(R.id.action_search);
        ((EditText) explore.findViewById(R.id.et_search)).setText("nobody");
        DropBowlSteps.waitFor("no member matching", () -> AppLauncher.textsOf(members).isEmpty());

        members.smoothScrollBy(0, 300);
        AppLauncher.idle(Duration.ofMillis(500));
        assertTrue(shown(explore, R.id.rv_ripple_cards));
    }

    /** Owner: messages can be posted (only the bowl's admins have the send bar); delete asks first, then the lists refresh without it. */
    @Test
    public void ownerPostsAMessageAndDeletesTheBowl() throws Exception {
        RPTabActivity tabs = DropBowlSteps.registeredUser("Olga");
        String name = "Garden " + System.nanoTime();
        DropBowlSteps.createBowl(tabs, name, "Weeding on Sundays");
        RPDropBowlExploreActivity explore = openFromNearby(tabs, name);
        DropBowlSteps.waitFor("the tabs", () -> shown(explore, R.id.vp_explore_pager) && menuItemVisible(explore, R.id.action_delete));
        assertFalse(menuItemVisible(explore, R.id.action_report));

        pager(explore).setCurrentItem(1);
        DropBowlSteps.waitFor("the send bar", () -> shown(explore, R.id.iv_send));
        ((EditText) AppLauncher.findShown(explore.getWindow().getDecorView(), R.id.et_message)).setText("Bring gloves");
        AppLauncher.findShown(explore.getWindow().getDecorView(), R.id.iv_send).performClick();
        DropBowlSteps.waitFor("the posted message", () -> DropBowlSteps.latestDialogTexts().contains(explore.getString(R.string.message_posted)));
        ShadowDialog.getLatestDialog().dismiss();
        DropBowlSteps.waitFor("the message in the list", () -> texts(explore).contains("Bring gloves"));

        shadowOf(explore).clickMenuItem(R.id.action_delete);
        AppLauncher.idle(Duration.ofMillis(100));
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(AppLauncher.textsOf(prompt.getWindow().getDecorView()).contains(explore.getString(R.string.delete_drop_bowl_prompt)));
        ((AlertDialog) prompt).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        DropBowlSteps.waitFor("the screen to close", explore::isFinishing);
        DropBowlSteps.returnResult(tabs, explore);
        DropBowlSteps.waitFor("the bowl gone from Nearby", () -> !AppLauncher.textsOf(nearbyList(tabs)).contains(name));
    }

    /** Owner, offline: delete says the internet is off and keeps the bowl, so the delete goes through once online. */
    @Test
    public void ownerDeletingOfflineIsToldSoAndDeletesOnceOnline() throws Exception {
        RPTabActivity tabs = DropBowlSteps.registeredUser("Owen");
        String name = "Attic " + System.nanoTime();
        DropBowlSteps.createBowl(tabs, name, "Old books");
        RPDropBowlExploreActivity explore = openFromNearby(tabs, name);
        DropBowlSteps.waitFor("the delete item", () -> menuItemVisible(explore, R.id.action_delete));
        ConnectivityManager connectivity = (ConnectivityManager) explore.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        confirmDelete(explore);
        assertTrue(DropBowlSteps.latestDialogTexts().contains(explore.getString(R.string.internet_disabled_error_message)));
        ShadowDialog.getLatestDialog().dismiss();

        shadowOf(connectivity).setActiveNetworkInfo(network);
        confirmDelete(explore);
        DropBowlSteps.waitFor("the screen to close", explore::isFinishing);
    }

    /** Info: the owner makes a saved card an admin through the card picker (33345, index 77), then removes it. */
    @Test
    public void ownerAddsASavedCardAsAdminAndRemovesIt() throws Exception {
        RPTabActivity tabs = DropBowlSteps.registeredUser("Abe");
        String name = "Band " + System.nanoTime();
        DropBowlSteps.createBowl(tabs, name, "Rehearsals on Fridays");
        OtherUser omar = OtherUser.register("Omar", "Other");
        omar.call("accountservice/exchangecard", new JSONObject().put("senderUserId", RPTabActivity.userID));
        tabs.findViewById(R.id.rl_contacts_tab).performClick();
        DropBowlSteps.waitFor("Omar's card in my cards", () -> RPDatabaseHelper.getInstance(tabs)
                .checkContactRippleUser(Integer.parseInt(omar.id)));

        RPDropBowlExploreActivity explore = openFromNearby(tabs, name);
        DropBowlSteps.waitFor("the tabs", () -> shown(explore, R.id.vp_explore_pager));
        pager(explore).setCurrentItem(2);
        DropBowlSteps.waitFor("the add admin button", () -> shown(explore, R.id.iv_add_admin));
        AppLauncher.findShown(explore.getWindow().getDecorView(), R.id.iv_add_admin).performClick();
        RPSelectRippleCardActivity picker = DropBowlSteps.startForResult(explore, RPSelectRippleCardActivity.class);
        picker.findViewById(R.id.tv_select_all).performClick();
        picker.findViewById(R.id.tv_share).performClick();
        DropBowlSteps.returnResult(explore, picker);
        View admins = explore.findViewById(R.id.ll_admins_container);
        DropBowlSteps.waitFor("Omar as admin", () -> AppLauncher.textsOf(admins).contains("Omar Other"));

        AppLauncher.findShown(admins, R.id.rl_remove_admin).performClick();
        DropBowlSteps.waitFor("no admin", () -> !AppLauncher.textsOf(admins).contains("Omar Other"));
    }

    /** Visitor: the share panel copies a Branch link; report is offered and sent; offline, joining says the internet is off. */
    @Test
    public void visitorCopiesTheLinkReportsAndCannotJoinOffline() throws Exception {
        RPTabActivity tabs = DropBowlSteps.registeredUser("Vera");
        String name = "Flea market " + System.nanoTime();
        DropBowlSteps.createBowl(OtherUser.register("Omar", "Other"), name);
        RPDropBowlExploreActivity explore = openFromNearby(tabs, name);
        DropBowlSteps.waitFor("the join button", () -> shown(explore, R.id.rl_join_drop_bowl));
        assertFalse(menuItemVisible(explore, R.id.action_delete));

        ((Toolbar) explore.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_share).getActionView().performClick();
        AppLauncher.idle(Duration.ofMillis(100));
        AppLauncher.findShown(explore.getWindow().getDecorView(), R.id.iv_copy_to_clipboard).performClick();
        ClipboardManager clipboard = (ClipboardManager) explore.getSystemService(Context.CLIPBOARD_SERVICE);
        DropBowlSteps.waitFor("the link", clipboard::hasPrimaryClip);
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().startsWith("https://"));
        assertTrue(DropBowlSteps.latestDialogTexts().contains(explore.getString(R.string.link_copied_to_clipboard)));

        assertTrue(menuItemVisible(explore, R.id.action_report));
        shadowOf(explore).clickMenuItem(R.id.action_report);
        DropBowlSteps.waitFor("the report", () -> DropBowlSteps.latestDialogTexts().contains(explore.getString(R.string.drop_bowl_reported)));

        ConnectivityManager connectivity = (ConnectivityManager) explore.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        explore.findViewById(R.id.rl_join_drop_bowl).performClick();
        AppLauncher.idle(Duration.ofMillis(100));
        assertTrue(DropBowlSteps.latestDialogTexts().contains(explore.getString(R.string.internet_disabled_error_message)));
    }

    /** Share: a bowl whose name has a dollar sign in it still gets its link copied. */
    @Test
    public void visitorCopiesTheLinkOfABowlWithADollarInItsName() throws Exception {
        RPTabActivity tabs = DropBowlSteps.registeredUser("Dora");
        String name = "Sale $1 " + System.nanoTime();
        DropBowlSteps.createBowl(OtherUser.register("Omar", "Other"), name);
        RPDropBowlExploreActivity explore = openFromNearby(tabs, name);
        DropBowlSteps.waitFor("the join button", () -> shown(explore, R.id.rl_join_drop_bowl));

        ((Toolbar) explore.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_share).getActionView().performClick();
        AppLauncher.idle(Duration.ofMillis(100));
        AppLauncher.findShown(explore.getWindow().getDecorView(), R.id.iv_copy_to_clipboard).performClick();
        ClipboardManager clipboard = (ClipboardManager) explore.getSystemService(Context.CLIPBOARD_SERVICE);
        DropBowlSteps.waitFor("the link", clipboard::hasPrimaryClip);
    }

    /** Opens the Drop Bowls tab and taps the named bowl in Nearby. */
    static RPDropBowlExploreActivity openFromNearby(RPTabActivity tabs, String name) throws Exception {
        tabs.findViewById(R.id.rl_dropbowls_tab).performClick();
        AppLauncher.idle(Duration.ofMillis(500));
        ListView list = nearbyList(tabs);
        DropBowlSteps.waitFor("the bowl in Nearby", () -> AppLauncher.textsOf(list).contains(name));
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = (TextView) list.getChildAt(i).findViewById(R.id.tv_drop_bowl_name);
            if (text != null && name.contentEquals(text.getText())) {
                list.getChildAt(i).findViewById(R.id.parent_layout).performClick();
            }
        }
        return DropBowlSteps.startForResult(tabs, RPDropBowlExploreActivity.class);
    }

    static ListView nearbyList(RPTabActivity tabs) {
        RPDropBowlsFragment tab = (RPDropBowlsFragment) tabs.getSupportFragmentManager()
                .findFragmentByTag(RPDropBowlsFragment.class.getSimpleName());
        for (Fragment page : tab.getChildFragmentManager().getFragments()) {
            if (page instanceof NearbyDropBowlsFragment) {
                return (ListView) page.getView().findViewById(R.id.drop_bowl_listview);
            }
        }
        throw new AssertionError("no Nearby page");
    }

    static List<String> texts(RPDropBowlExploreActivity explore) {
        return AppLauncher.visibleTexts(explore);
    }

    static boolean shown(RPDropBowlExploreActivity explore, int id) {
        return AppLauncher.findShown(explore.getWindow().getDecorView(), id) != null;
    }

    static boolean menuItemVisible(RPDropBowlExploreActivity explore, int id) {
        return ((Toolbar) explore.findViewById(R.id.toolbar)).getMenu().findItem(id).isVisible();
    }

    /** Delete in the menu, then Yes in its prompt. */
    static void confirmDelete(RPDropBowlExploreActivity explore) {
        shadowOf(explore).clickMenuItem(R.id.action_delete);
        AppLauncher.idle(Duration.ofMillis(100));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppLauncher.idle(Duration.ofMillis(100));
    }

    static ViewPager pager(RPDropBowlExploreActivity explore) {
        ViewPager pager = (ViewPager) explore.findViewById(R.id.vp_explore_pager);
        assertNotNull(pager);
        return pager;
    }
}
