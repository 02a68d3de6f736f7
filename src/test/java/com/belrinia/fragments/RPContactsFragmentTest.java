package com.belrinia.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.belrinia.AppLauncher;
import com.belrinia.R;
import com.belrinia.RPRippleCardDetailsActivity;
import com.belrinia.RPTabActivity;
import com.belrinia.TestUser;
import com.belrinia.contacts.PhoneBook;
import com.belrinia.contacts.activity.RPSelectPhoneContactActivity;
import com.belrinia.controllers.RPDatabaseHelper;
import com.belrinia.model.RPRippleUser;
import com.belrinia.model.RPStatistics;
import com.belrinia.notifications.NotificationTabFragment;
import com.belrinia.services.AddContactsToDatabaseIntentService;
import com.belrinia.services.UploadToDatabaseIntentService;
import com.belrinia.utility.RPSelectRippleCardActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The Cards tab (RPContactsFragment in RPTabActivity): a new user's saved cards, their search,
 * the phone book, a card's details and sharing a card, with the cards other users of the stand-in
 * server exchanged with her.
 */
@RunWith(RobolectricTestRunner.class)
public class RPContactsFragmentTest {

    /** Each test is a fresh install: the database helper is a process-wide singleton. */
    @Before
    public void freshInstall() throws Exception {
        AppLauncher.freshInstall();
    }

    /** The first visit fetches the saved cards from the server and lists them; search narrows the list. */
    @Test
    public void firstVisitListsTheSavedCardsAndSearchNarrowsThem() throws Exception {
        AppCompatActivity tabs = signUp();
        OtherUser.register("Bob", "Builder").exchangeWith(myId(tabs));
        OtherUser.register("Cleo", "Carter").exchangeWith(myId(tabs));

        openCardsTab(tabs);
        waitUntil("the saved cards are listed", () -> shownCards(tabs).equals(List.of("Bob Builder", "Cleo Carter")));
        assertEquals(tabs.getString(R.string.ripple_user), ((TextView) tabs.findViewById(R.id.toolbar_title)).getText().toString());

        shadowOf(tabs).clickMenuItem(R.id.action_search);
        EditText search = tabs.findViewById(R.id.et_search);
        search.setText("cle");
        waitUntil("only the matching card is listed", () -> shownCards(tabs).equals(List.of("Cleo Carter")));
        search.setText("zzz");
        waitUntil("no card is listed", () -> shownCards(tabs).isEmpty());
    }

    /** A swipe on the cards list while it is empty leaves the tab up. */
    @Test
    public void aSwipeOnTheEmptyCardsListLeavesTheTabUp() throws Exception {
        AppCompatActivity tabs = signUp();
        openCardsTab(tabs);
        RecyclerView cards = tabs.findViewById(R.id.rv_ripple_cards);
        waitUntil("the empty list is shown", () -> cards.isShown() && shownCards(tabs).isEmpty());

        cards.smoothScrollBy(0, 300);
        AppLauncher.idle(Duration.ofMillis(500));
        assertTrue(cards.isShown());
    }

    /**
     * With the contacts readable, the phone book goes into the local database; a later visit
     * lists the saved cards from the phone, uploads the unsynced numbers and shows the received
     * cards in a banner that opens the notifications.
     */
    @Test
    public void phoneBookIsImportedAndALaterVisitUploadsItAndShowsReceivedCards() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        PhoneBook.install("Dora Phone", "+1 650 555 0101", "dora@example.com", "Eli Phone", "650-555-0102", null);
        AppCompatActivity tabs = signUp();
        OtherUser.register("Bob", "Builder").exchangeWith(myId(tabs));
        openCardsTab(tabs);
        waitUntil("the saved card is listed", () -> shownCards(tabs).equals(List.of("Bob Builder")));
        runStartedService(AddContactsToDatabaseIntentService.class);
        RPDatabaseHelper db = RPDatabaseHelper.getInstance(tabs);
        assertEquals(2, db.getLocalContactCount());
        assertEquals(2, db.getContactsToSync().size());

        OtherUser.register("Dan", "Dealer").call("accountservice/sendexchangerequest", new JSONObject().put("rippleUserId", myId(tabs)));
        AppCompatActivity later = AppLauncher.start(RPTabActivity.class, new Intent());
        openCardsTab(later);
        waitUntil("the saved card is listed", () -> shownCards(later).equals(List.of("Bob Builder")));
        View banner = later.findViewById(R.id.rl_cards_received);
        waitUntil("the received card is announced", () -> banner.isShown());
        assertEquals(later.getString(R.string.card_received_message).replace(":cardCount", "1 RippleCard"),
                ((TextView) later.findViewById(R.id.tv_card_received_msg)).getText().toString());

        runStartedService(UploadToDatabaseIntentService.class);
        assertEquals(0, db.getContactsToSync().size());

        banner.performClick();
        AppLauncher.idle(Duration.ofSeconds(1));
        assertNotNull(later.getSupportFragmentManager().findFragmentByTag(NotificationTabFragment.class.getSimpleName()));
    }

    /** A phone-book contact without a usable number leaves the next contact its numbers for the upload. */
    @Test
    public void aContactWithoutANumberLeavesTheNextOneItsNumbers() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        PhoneBook.install("Ann Empty", "none", null, "Eli Phone", "650-555-0102", null);
        AppCompatActivity tabs = signUp();
        OtherUser.register("Bob", "Builder").exchangeWith(myId(tabs));
        openCardsTab(tabs);
        waitUntil("the saved card is listed", () -> shownCards(tabs).equals(List.of("Bob Builder")));
        runStartedService(AddContactsToDatabaseIntentService.class);
        List<RPRippleUser> toSync = RPDatabaseHelper.getInstance(tabs).getContactsToSync();
        assertEquals(1, toSync.size());
        assertEquals("Eli Phone", toSync.get(0).getFirstName());
        assertEquals(1, toSync.get(0).getContactNumbers().size());
    }

    /** Error path: the tab asks for the contacts; refused, the phone book is not read and the saved cards stay. */
    @Test
    public void refusedContactsLeaveThePhoneBookUnread() throws Exception {
        PhoneBook.install("Dora Phone", "+1 650 555 0101", null);
        AppCompatActivity tabs = signUp();
        OtherUser.register("Bob", "Builder").exchangeWith(myId(tabs));
        openCardsTab(tabs);
        waitUntil("the saved card is listed", () -> shownCards(tabs).equals(List.of("Bob Builder")));
        ShadowActivity.PermissionsRequest request = shadowOf(tabs).getLastRequestedPermission();
        assertNotNull(request);
        assertEquals(Manifest.permission.READ_CONTACTS, request.requestedPermissions[0]);

        tabs.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        AppLauncher.idle(Duration.ofSeconds(20));
        assertTrue(startedServices(AddContactsToDatabaseIntentService.class).isEmpty());
        assertEquals(0, RPDatabaseHelper.getInstance(tabs).getLocalContactCount());
        assertEquals(List.of("Bob Builder"), shownCards(tabs));
    }

    /** Tapping a card opens its details: name, job, phone, email, status, the LinkedIn button and the skills. */
    @Test
    public void tappingACardOpensItsDetails() throws Exception {
        AppCompatActivity tabs = signUp();
        OtherUser bob = OtherUser.register("Bob", "Builder");
        bob.call("userservice/updatestatus", new JSONObject().put("status", "Building bridges"));
        bob.call("userservice/updateportfolio", new JSONObject().put("portfolioLink", "https://www.linkedin.com/in/bob"));
        bob.call("userservice/updateuser", new JSONObject().put("emailIds", new JSONArray().put(new JSONObject().put("emailId", "bob@example.com"))));
        bob.call("userskillservice/saveskills", new JSONObject().put("skills", new JSONArray()
                .put(new JSONObject().put("skillDisplayText", "Welding").put("visibilityType", 2))
                .put(new JSONObject().put("skillDisplayText", "Carpentry").put("visibilityType", 2))));
        bob.exchangeWith(myId(tabs));
        openCardsTab(tabs);
        waitUntil("the saved card is listed", () -> shownCards(tabs).equals(List.of("Bob Builder")));

        cardRow(tabs, "Bob Builder").findViewById(R.id.rl_container).performClick();
        Intent next = shadowOf(tabs).getNextStartedActivity();
        assertEquals(RPRippleCardDetailsActivity.class.getName(), next.getComponent().getClassName());
        AppCompatActivity details = AppLauncher.start(RPRippleCardDetailsActivity.class, next);
        List<String> texts = AppLauncher.visibleTexts(details);
        assertTrue(texts.toString(), texts.contains("Bob Builder"));
        assertTrue(texts.toString(), texts.contains("Designer,Globex"));
        assertTrue(texts.toString(), texts.contains("+1" + bob.number));
        assertTrue(texts.toString(), texts.contains("bob@example.com"));
        assertTrue(texts.toString(), texts.contains("Building bridges"));

        AppLauncher.findShown(details.getWindow().getDecorView(), R.id.bt_linkedIn).performClick();
        Intent browser = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.linkedin.com/in/bob", browser.getDataString());

        ((TabLayout) details.findViewById(R.id.tl_tabs)).getTabAt(1).select();
        AppLauncher.idle(Duration.ofSeconds(1));
        List<String> skills = new ArrayList<>();
        ViewGroup chips = (ViewGroup) AppLauncher.findShown(details.getWindow().getDecorView(), R.id.rl_skills_container);
        for (int i = 0; i < chips.getChildCount(); i++) {
            skills.add(((TextView) chips.getChildAt(i).findViewById(R.id.tv_skill_text)).getText().toString().trim());
        }
        assertEquals(List.of("Welding", "Carpentry"), skills);
    }

    /**
     * A card's share button opens the share panel over the tab bar; "copy link" makes a
     * Branch link for the card, copies it and records the share; Back closes the panel; LinkedIn
     * posts it; Messenger and WhatsApp missing are told; "phone contacts" opens the contact picker with the link in the message.
     */
    @Test
    public void aCardIsSharedByLink() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        AppCompatActivity tabs = signUp();
        OtherUser bob = OtherUser.register("Bob", "Builder").exchangeWith(myId(tabs));
        openCardsTab(tabs);
        waitUntil("the saved card is listed", () -> shownCards(tabs).equals(List.of("Bob Builder")));

        share(tabs, "Bob Builder", R.id.iv_copy_to_clipboard);
        ClipboardManager clipboard = (ClipboardManager) tabs.getSystemService(Context.CLIPBOARD_SERVICE);
        waitUntil("the link is copied", () -> clipboard.hasPrimaryClip());
        String link = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(link, link.startsWith("https://cardapp.app.link/"));
        assertTrue(dialogTexts().contains(tabs.getString(R.string.link_copied_to_clipboard)));
        List<RPStatistics> shares = RPDatabaseHelper.getInstance(tabs).getStatistics();
        assertEquals(1, shares.size());
        assertEquals(RPStatistics.CARD_SHARE, shares.get(0).getFunctionalityID());
        assertEquals(bob.id, shares.get(0).getTargetUerID());
        assertFalse(tabs.findViewById(R.id.share_panel).isShown());
        assertTrue(tabs.findViewById(R.id.rg_tab_container).isShown());

        cardRow(tabs, "Bob Builder").findViewById(R.id.iv_share).performClick();
        tabs.onBackPressed();
        AppLauncher.idle(Duration.ofSeconds(1));
        assertFalse(tabs.findViewById(R.id.share_panel).isShown());

        share(tabs, "Bob Builder", R.id.iv_share_linkedin);
        waitUntil("the card is posted on LinkedIn", () -> tabs.getString(R.string.card_shared).equals(latestToast()));
        assertEquals("LinkedIn", RPDatabaseHelper.getInstance(tabs).getStatistics().get(1).getTargetPlatform());

        share(tabs, "Bob Builder", R.id.iv_share_messenger);
        waitUntil("Messenger is missing", () -> tabs.getString(R.string.card_not_shared).equals(latestToast()));

        share(tabs, "Bob Builder", R.id.iv_share_whatsApp);
        waitUntil("WhatsApp is missing", () -> tabs.getString(R.string.whatsapp_not_installed).equals(latestToast()));

        share(tabs, "Bob Builder", R.id.iv_share_contact);
        Intent picker = waitForStarted(tabs);
        assertEquals(RPSelectPhoneContactActivity.class.getName(), picker.getComponent().getClassName());
        assertTrue(picker.getStringExtra("share_contact_message").contains("https://cardapp.app.link/"));
    }

    /** Error path: LinkedIn refuses the post; the card is told not shared and the sharing dialog goes away. */
    @Test
    public void aCardLinkedInRefusesIsToldNotSharedAndTheScreenIsFree() throws Exception {
        AppCompatActivity tabs = signUp();
        OtherUser.register("Bob", "Builder").exchangeWith(myId(tabs));
        openCardsTab(tabs);
        waitUntil("the saved card is listed", () -> shownCards(tabs).equals(List.of("Bob Builder")));

        System.setProperty("standin.linkedin", "target/no-linkedin-account.json");
        try {
            share(tabs, "Bob Builder", R.id.iv_share_linkedin);
            waitUntil("the card is told not shared", () -> tabs.getString(R.string.card_not_shared).equals(latestToast()));
        } finally {
            System.clearProperty("standin.linkedin");
        }
        Dialog sharing = ShadowDialog.getLatestDialog();
        assertTrue(sharing instanceof ProgressDialog);
        assertFalse(sharing.isShowing());
    }

    /**
     * "on Ripple" opens the card picker for the shared card; with none picked it asks for
     * one; a card found by search and picked, the tabs send the share and that user is notified;
     * sharing a deleted card is told to have failed.
     */
    @Test
    public void aCardIsSharedWithAnotherUser() throws Exception {
        AppCompatActivity tabs = signUp();
        OtherUser bob = OtherUser.register("Bob", "Builder").exchangeWith(myId(tabs));
        OtherUser cleo = OtherUser.register("Cleo", "Carter").exchangeWith(myId(tabs));
        openCardsTab(tabs);
        waitUntil("the saved cards are listed", () -> shownCards(tabs).size() == 2);

        ShadowActivity.IntentForResult started = pickOnRipple(tabs, "Bob Builder");
        assertEquals(bob.id, started.intent.getStringExtra("sharedObjectId"));
        AppCompatActivity picker = AppLauncher.start(RPSelectRippleCardActivity.class, started.intent);

        picker.findViewById(R.id.tv_share).performClick();
        assertTrue(dialogTexts().contains(picker.getString(R.string.select_one_or_more_cards)));
        assertFalse(picker.isFinishing());

        ((EditText) picker.findViewById(R.id.search_bar)).setText("cle");
        AppCompatActivity searched = picker;
        waitUntil("the picker finds the card", () -> shownCards(searched).equals(List.of("Cleo Carter")));
        cardRow(picker, "Cleo Carter").findViewById(R.id.rl_container).performClick();
        picker.findViewById(R.id.tv_share).performClick();
        assertTrue(picker.isFinishing());
        shadowOf(tabs).receiveResult(started.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        waitUntil("the card is shared", () -> tabs.getString(R.string.card_shared).equals(latestToast()));

        JSONArray notes = cleo.call("notificationservice/getnotificationsbygroup", new JSONObject().put("notificationGroupId", 0))
                .getJSONObject("model").getJSONArray("notifications");
        boolean told = false;
        for (int i = 0; i < notes.length(); i++) {
            JSONObject note = notes.getJSONObject(i);
            told |= note.getInt("rippleTypeId") == 15 && note.getJSONArray("notificationParameters").toString().contains("\"" + bob.id + "\"");
        }
        assertTrue(notes.toString(), told);

        // error path: a card its owner has since deleted can't be shared
        bob.call("userservice/deleteprofile", new JSONObject());
        started = pickOnRipple(tabs, "Bob Builder");
        picker = AppLauncher.start(RPSelectRippleCardActivity.class, started.intent);
        cardRow(picker, "Cleo Carter").findViewById(R.id.rl_container).performClick();
        picker.findViewById(R.id.tv_share).performClick();
        shadowOf(tabs).receiveResult(started.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        waitUntil("sharing is told to have failed", () -> dialogTexts().contains(tabs.getString(R.string.sharing_card_failed)));
    }

    // ------------------------------------------------------------------ helpers

    /**
     * Leaving the tab screen just after the Cards tab is shown again (twice), or at once after
     * it opens on a later launch, throws nothing, also in the seconds after.
     */
    @Test
    public void leavingJustAfterTheCardsTabShowsIsQuiet() throws Exception {
        AppCompatActivity first = signUp();
        OtherUser.register("Bob", "Builder").exchangeWith(myId(first));
        ActivityController<RPTabActivity> controller = Robolectric.buildActivity(RPTabActivity.class, new Intent()).setup();
        RPTabActivity tabs = controller.get();
        openCardsTab(tabs);
        waitUntil("the saved card is listed", () -> shownCards(tabs).equals(List.of("Bob Builder")));
        for (int again = 0; again < 2; again++) {
            tabs.findViewById(R.id.rl_home_tab).performClick();
            openCardsTab(tabs);
        }
        leave(controller);

        ActivityController<RPTabActivity> later = Robolectric.buildActivity(RPTabActivity.class, new Intent()).setup();
        openCardsTab(later.get());
        leave(later);
    }

    /**
     * Error path: offline on a later visit, the Cards tab asks for the received cards' count
     * again each second, the main thread resting in between; online again, the count reaches the
     * server and the received card is announced.
     */
    @Test
    public void offlineTheReceivedCardsCountIsAskedForAgainEachSecond() throws Exception {
        AppCompatActivity first = signUp();
        OtherUser.register("Bob", "Builder").exchangeWith(myId(first));
        openCardsTab(first);
        waitUntil("the saved card is listed", () -> shownCards(first).equals(List.of("Bob Builder")));
        OtherUser.register("Dan", "Dealer").call("accountservice/sendexchangerequest", new JSONObject().put("rippleUserId", myId(first)));
        ConnectivityManager connectivity = (ConnectivityManager) first.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        RPTabActivity later = Robolectric.buildActivity(RPTabActivity.class, new Intent()).setup().get();
        later.findViewById(R.id.rl_contacts_tab).performClick();
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        for (int task = 0; task < 1000 && !main.isIdle(); task++) {
            main.runOneTask();
        }
        assertTrue("the main thread rests between the tries", main.isIdle());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        View banner = later.findViewById(R.id.rl_cards_received);
        waitUntil("the received card is announced", () -> banner.isShown());
    }

    /** Back on the tab screen, which the system then destroys; its posted work runs on for 5 s. */
    private static void leave(ActivityController<RPTabActivity> controller) {
        controller.get().onBackPressed();
        controller.pause().stop().destroy();
        AppLauncher.idle(Duration.ofSeconds(5));
    }

    private static AppCompatActivity signUp() throws Exception {
        return (AppCompatActivity) TestUser.register(TestUser.newNumber(), "Ada", "Lovelace");
    }

    private static String myId(Activity activity) {
        return RPDatabaseHelper.getInstance(activity).getCurrentUser().getRippleUserId();
    }

    private static void openCardsTab(Activity tabs) {
        tabs.findViewById(R.id.rl_contacts_tab).performClick();
        AppLauncher.idle(Duration.ofMillis(100));
    }

    /** The names on the card rows the list shows. */
    private static List<String> shownCards(Activity activity) {
        List<String> names = new ArrayList<>();
        RecyclerView list = activity.findViewById(R.id.rv_ripple_cards);
        for (int i = 0; i < list.getChildCount(); i++) {
            String name = ((TextView) list.getChildAt(i).findViewById(R.id.firstLine)).getText().toString();
            if (!name.isEmpty()) {
                names.add(name);
            }
        }
        return names;
    }

    /** The card's row, scrolling the list down to it as a user would. */
    private static View cardRow(Activity activity, String name) {
        RecyclerView list = activity.findViewById(R.id.rv_ripple_cards);
        list.scrollToPosition(0);
        AppLauncher.idle(Duration.ofMillis(100));
        for (int page = 0; page < 10; page++) {
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                if (name.equals(((TextView) row.findViewById(R.id.firstLine)).getText().toString())) {
                    return row;
                }
            }
            list.scrollBy(0, list.getHeight() / 2);
            AppLauncher.idle(Duration.ofMillis(100));
        }
        throw new AssertionError("no row for " + name + " in " + shownCards(activity));
    }

    /** Opens the share panel of the card's row and taps the given channel. */
    private static void share(Activity tabs, String name, int channel) {
        cardRow(tabs, name).findViewById(R.id.iv_share).performClick();
        AppLauncher.idle(Duration.ofMillis(100));
        assertTrue(tabs.findViewById(R.id.share_panel).isShown());
        assertFalse(tabs.findViewById(R.id.rg_tab_container).isShown());
        tabs.findViewById(channel).performClick();
        AppLauncher.idle(Duration.ofSeconds(1));
    }

    /** "On Ripple" in the card's share panel: the card picker the tabs start for their result. */
    private static ShadowActivity.IntentForResult pickOnRipple(Activity tabs, String name) {
        share(tabs, name, R.id.iv_share_ripple);
        ShadowActivity.IntentForResult started = shadowOf(tabs).getNextStartedActivityForResult();
        assertEquals(RPSelectRippleCardActivity.class.getName(), started.intent.getComponent().getClassName());
        return started;
    }

    private static Intent waitForStarted(Activity activity) throws InterruptedException {
        Intent next = AppLauncher.waitForNextActivity(activity, 15000);
        assertNotNull("no activity was started", next);
        return next;
    }

    private static List<String> dialogTexts() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null ? List.of() : AppLauncher.textsOf(dialog.getWindow().getDecorView());
    }

    /** The message of the last toast (the app's toasts carry their own view). */
    private static String latestToast() {
        Toast toast = ShadowToast.getLatestToast();
        if (toast == null) {
            return null;
        }
        if (toast.getView() == null) {
            return ShadowToast.getTextOfLatestToast();
        }
        TextView message = toast.getView().findViewById(R.id.tv_toast_dialog_message);
        return message.getText().toString();
    }

    /** The services of the given kind started since the last look (the others are passed over). */
    private static List<Intent> startedServices(Class<?> type) {
        Application app = RuntimeEnvironment.getApplication();
        List<Intent> found = new ArrayList<>();
        Intent next;
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            if (next.getComponent() != null && type.getName().equals(next.getComponent().getClassName())) {
                found.add(next);
            }
        }
        return found;
    }

    /** Waits until the app starts the service, then runs it as the system would. */
    private static <T extends IntentService> void runStartedService(Class<T> type) throws InterruptedException {
        List<Intent> started = new ArrayList<>();
        waitUntil(type.getSimpleName() + " is started", () -> {
            started.addAll(startedServices(type));
            return !started.isEmpty();
        });
        Robolectric.buildIntentService(type, started.get(started.size() - 1)).create().handleIntent();
    }

    /** Polls (the stand-in answers on other threads) with the main looper running, for up to 20 s. */
    private static void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
        AppLauncher.waitUntil(condition, 20000, what);
    }
}
