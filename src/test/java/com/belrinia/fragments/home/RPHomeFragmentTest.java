package com.belrinia.fragments.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.belrinia.AppLauncher;
import com.belrinia.R;
import com.belrinia.RPCountryChooserActivity;
import com.belrinia.RPCreateNewDropBowlActivity;
import com.belrinia.RPExchangeCardActivity;
import com.belrinia.RPInviteActivity;
import com.belrinia.RPTabActivity;
import com.belrinia.TestUser;
import com.belrinia.contacts.activity.RPSelectPhoneContactActivity;
import com.belrinia.contacts.activity.RPShareCardActivity;
import com.belrinia.controllers.RPDatabaseHelper;
import com.belrinia.fragments.OtherUser;
import com.belrinia.fragments.dropbowl.explore.RPDropBowlExploreActivity;
import com.belrinia.model.RPCardShareRequest;
import com.belrinia.model.RPDropBowl;
import com.belrinia.model.RPRippleUser;
import com.belrinia.notifications.NotificationTabFragment;
import com.belrinia.notifications.details.RPExchangeNotificationDetailActivity;
import com.belrinia.profile.RPAddSkillsActivity;
import com.belrinia.utility.RPUtility;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

/** Home tab jobs, from a freshly registered user on RPTabActivity. */
@RunWith(RobolectricTestRunner.class)
public class RPHomeFragmentTest {

    private PhoneBook phoneBook;

    @Before
    public void setUp() throws Exception {
        AppLauncher.freshInstall();
        phoneBook = PhoneBook.install();
    }

    /** Each onboarding slide and each "see all" link leads to its screen or tab. */
    @Test
    public void dashboardLeadsToEachJob() throws Exception {
        grant(Manifest.permission.READ_CONTACTS);
        RPTabActivity tabs = register();
        View home = homeView(tabs);
        assertTrue(AppLauncher.textsOf(home).contains(tabs.getString(R.string.onboarding_shout_out_loud_heading)));

        clickSlide(tabs, 0);
        assertEquals(RPInviteActivity.class.getName(), nextStarted(tabs).getComponent().getClassName());
        clickSlide(tabs, 1);
        Intent skills = nextStarted(tabs);
        assertEquals(RPAddSkillsActivity.class.getName(), skills.getComponent().getClassName());
        assertTrue(skills.hasExtra("skills"));
        clickSlide(tabs, 2);
        assertEquals(RPExchangeCardActivity.class.getName(), nextStarted(tabs).getComponent().getClassName());
        clickSlide(tabs, 3);
        assertEquals(RPCreateNewDropBowlActivity.class.getName(), nextStarted(tabs).getComponent().getClassName());

        home.findViewById(R.id.tv_exchange_see_all).performClick();
        idle();
        assertNotNull(tabs.getSupportFragmentManager().findFragmentByTag(NotificationTabFragment.class.getSimpleName()));
        tabs.onBackPressed();
        idle();
        assertTrue(tabs.iamTheCurrentTab(3));

        home.findViewById(R.id.tv_drop_bowls_see_all).performClick();
        idle();
        assertTrue(tabs.iamTheCurrentTab(2));
        tabs.findViewById(R.id.rl_home_tab).performClick();
        idle();

        clickSlide(tabs, 4);
        assertTrue(tabs.iamTheCurrentTab(1));
    }

    /**
     * A number from the phone book gets the SMS composer with the card link; a new number
     * (country chosen) opens "create phone contact", which saves it and hands the result back.
     */
    @Test
    public void quickShareSendsTheCardLinkBySms() throws Exception {
        grant(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        phoneBook.add("Grace Hopper", "+1 202-555-0143");
        RPTabActivity tabs = register();
        View home = homeView(tabs);

        home.findViewById(R.id.ib_get_contacts).performClick();
        Intent pick = nextStarted(tabs);
        assertEquals(RPSelectPhoneContactActivity.class.getName(), pick.getComponent().getClassName());
        Activity picker = AppLauncher.start(RPSelectPhoneContactActivity.class, pick);
        RecyclerView contacts = picker.findViewById(R.id.rv_contact_list);
        waitUntil("phone book listed", () -> contacts.getChildCount() > 0);
        contacts.getChildAt(0).findViewById(R.id.rl_container).performClick();
        assertTrue(picker.isFinishing());
        shadowOf(tabs).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals("2025550143", text(home, R.id.et_phone_number));
        assertEquals("+1", text(home, R.id.tv_country_code));

        home.findViewById(R.id.tv_quick_share).performClick();
        Intent sms = nextStarted(tabs);
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:2025550143", sms.getDataString());
        String message = sms.getStringExtra("sms_body");
        assertTrue(message, message.contains("Ada Lovelace") && message.contains("https://cardapp.app.link/"));

        home.findViewById(R.id.tv_country_code).performClick();
        Intent chooser = nextStarted(tabs);
        assertEquals(RPCountryChooserActivity.class.getName(), chooser.getComponent().getClassName());
        shadowOf(tabs).receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra("phoneCode", "44"));
        ((EditText) home.findViewById(R.id.et_phone_number)).setText("7700900123");
        home.findViewById(R.id.tv_quick_share).performClick();
        Intent create = nextStarted(tabs);
        assertEquals(RPShareCardActivity.class.getName(), create.getComponent().getClassName());
        assertEquals("+44 7700900123", create.getStringExtra("number"));
        assertTrue(create.getBooleanExtra("showSMSIntent", false));
        assertEquals(message, create.getStringExtra("message"));

        Activity createContact = AppLauncher.start(RPShareCardActivity.class, create);
        Intent composer = nextStarted(createContact);
        assertEquals("smsto:+44 7700900123", composer.getDataString());
        assertTrue(dialogAfterClick(createContact.findViewById(R.id.tv_save)).contains(tabs.getString(R.string.enter_name_for_contact)));
        ((EditText) createContact.findViewById(R.id.et_first_name)).setText("Alan Turing");
        createContact.findViewById(R.id.tv_save).performClick();
        assertTrue(createContact.isFinishing());
        assertEquals("Alan Turing", phoneBook.phones.get(1)[0]);
        assertEquals("+44 7700900123", phoneBook.phones.get(1)[1]);
        shadowOf(tabs).receiveResult(create, shadowOf(createContact).getResultCode(), shadowOf(createContact).getResultIntent());
        assertEquals("", text(home, R.id.et_phone_number));
    }

    /** Error paths: an empty number does nothing; a short Indian or an unparsable number is refused. */
    @Test
    public void quickShareRefusesInvalidNumbers() throws Exception {
        grant(Manifest.permission.READ_CONTACTS);
        RPTabActivity tabs = register();
        View home = homeView(tabs);

        assertEquals(List.of(), dialogAfterClick(home.findViewById(R.id.tv_quick_share)));
        assertNull(AppLauncher.waitForNextActivity(tabs, 1000));

        assertEquals("+91", text(home, R.id.tv_country_code));
        ((EditText) home.findViewById(R.id.et_phone_number)).setText("987654321");
        assertTrue(dialogAfterClick(home.findViewById(R.id.tv_quick_share)).contains(tabs.getString(R.string.enter_valid_ph_number)));

        home.findViewById(R.id.tv_country_code).performClick();
        shadowOf(tabs).receiveResult(nextStarted(tabs), Activity.RESULT_OK, new Intent().putExtra("phoneCode", "1"));
        ((EditText) home.findViewById(R.id.et_phone_number)).setText("x");
        assertTrue(dialogAfterClick(home.findViewById(R.id.tv_quick_share)).contains(tabs.getString(R.string.enter_valid_ph_number)));
        assertNull(AppLauncher.waitForNextActivity(tabs, 1000));
    }

    /**
     * The invite screen lists the phone book once per number, all selected; sharing queues one
     * request per parsable number, and the next start of the tabs sends the queue.
     */
    @Test
    public void inviteQueuesOneRequestPerContactAndTheTabsSendThem() throws Exception {
        grant(Manifest.permission.READ_CONTACTS);
        phoneBook.add("Grace Hopper", "+1 202-555-0143").add("Grace H.", "1202555 0143")
                .add("Alan Turing", "+44 20 7946 0000").add("No Number", "none");
        RPTabActivity tabs = register();
        homeView(tabs).findViewById(R.id.rl_invite).performClick();
        Intent open = nextStarted(tabs);
        assertEquals(RPInviteActivity.class.getName(), open.getComponent().getClassName());

        Activity invite = AppLauncher.start(RPInviteActivity.class, open);
        waitUntil("contacts loaded", () -> text(invite.getWindow().getDecorView(), R.id.tv_contact_count).equals("3 contacts"));
        assertTrue(((CheckBox) invite.findViewById(R.id.cb_select_all)).isChecked());

        ((CheckBox) invite.findViewById(R.id.cb_select_all)).setChecked(false);
        invite.findViewById(R.id.tv_share).performClick();
        waitUntil("link made", () -> RPUtility.getValue(invite, "card_share_link") != null);
        idle();
        assertFalse(invite.isFinishing());

        ((CheckBox) invite.findViewById(R.id.cb_select_all)).setChecked(true);
        invite.findViewById(R.id.tv_share).performClick();
        waitUntil("invite finished", invite::isFinishing);
        assertEquals(tabs.getString(R.string.card_shared), ShadowToast.getTextOfLatestToast());

        RPDatabaseHelper db = RPDatabaseHelper.getInstance(tabs);
        List<RPCardShareRequest> queued = db.getQueuedShareRequests();
        assertEquals(2, queued.size());
        for (RPCardShareRequest request : queued) {
            assertTrue(request.getMessage(), request.getMessage().contains("https://cardapp.app.link/"));
            assertTrue(request.getCountryCode() + request.getPhoneNumber(),
                    (request.getCountryCode() + request.getPhoneNumber()).matches("12025550143|442079460000"));
        }

        Robolectric.buildActivity(RPTabActivity.class).setup();
        waitUntil("queue sent", () -> db.getQueuedShareRequests().isEmpty());
    }

    /**
     * A received exchange request shows on home; exchanging saves the sender's card, clears
     * the row and counts the card in the invite text; the card opens the request's details;
     * the Cards tab lists the card when it is shown again.
     */
    @Test
    public void exchangeRequestOnHomeIsExchanged() throws Exception {
        RPTabActivity tabs = register();
        tabs.findViewById(R.id.rl_contacts_tab).performClick();
        tabs.findViewById(R.id.rl_home_tab).performClick();
        String me = RPDatabaseHelper.getInstance(tabs).getCurrentUser().getRippleUserId();
        OtherUser bob = OtherUser.register("Bob", "Builder");
        bob.call("accountservice/sendexchangerequest", new JSONObject().put("rippleUserId", me));
        RecyclerView requests = reopen(tabs).findViewById(R.id.rv_exchange_requests);
        waitUntil("request shown", () -> requests.getChildCount() == 1);
        View row = requests.getChildAt(0);
        assertEquals("Bob Builder", text(row, R.id.firstLine));
        assertEquals(View.VISIBLE, homeView(tabs).findViewById(R.id.rl_exchange_requests_header).getVisibility());

        row.findViewById(R.id.rl_card_detail_container).performClick();
        Intent details = nextStarted(tabs);
        assertEquals(RPExchangeNotificationDetailActivity.class.getName(), details.getComponent().getClassName());
        assertTrue(details.getBooleanExtra("isExchange", false));
        assertEquals(bob.id, ((RPRippleUser) details.getParcelableExtra("rippleUser")).getRippleUserId());

        row.findViewById(R.id.rl_exchange).performClick();
        waitUntil("request gone", () -> requests.getAdapter().getItemCount() == 0);
        assertEquals(View.GONE, homeView(tabs).findViewById(R.id.rl_exchange_requests_header).getVisibility());
        assertTrue(RPDatabaseHelper.getInstance(tabs).checkContactRippleUser(Integer.parseInt(bob.id)));
        assertEquals(0, bob.call("accountservice/getexchangerequestscount", new JSONObject())
                .getJSONObject("model").getInt("count"));
        assertEquals(tabs.getString(R.string.invite_message).replace(":cardCount", "1"),
                text(reopen(tabs), R.id.tv_invite_msg));
        tabs.findViewById(R.id.rl_contacts_tab).performClick();
        waitUntil("card listed", () -> AppLauncher.textsOf(tabs.findViewById(R.id.rv_ripple_cards)).contains("Bob Builder"));
    }

    /** Accepting offline only shows the offline banner; online it saves the card and keeps the exchange offer. */
    @Test
    public void exchangeRequestAcceptedOnlineNotOffline() throws Exception {
        RPTabActivity tabs = register();
        String me = RPDatabaseHelper.getInstance(tabs).getCurrentUser().getRippleUserId();
        OtherUser eve = OtherUser.register("Eve", "Adams");
        eve.call("accountservice/sendexchangerequest", new JSONObject().put("rippleUserId", me));
        RecyclerView requests = reopen(tabs).findViewById(R.id.rv_exchange_requests);
        waitUntil("request shown", () -> requests.getChildCount() == 1);

        setOnline(false);
        requests.getChildAt(0).findViewById(R.id.rl_accept).performClick();
        idle();
        assertEquals(View.VISIBLE, tabs.findViewById(R.id.offline_view).getVisibility());
        assertFalse(RPDatabaseHelper.getInstance(tabs).checkContactRippleUser(Integer.parseInt(eve.id)));

        setOnline(true);
        requests.getChildAt(0).findViewById(R.id.rl_accept).performClick();
        waitUntil("card saved", () -> RPDatabaseHelper.getInstance(tabs).checkContactRippleUser(Integer.parseInt(eve.id)));
        idle();
        assertEquals(1, requests.getAdapter().getItemCount());
        View row = requests.getChildAt(0);
        assertEquals(View.GONE, row.findViewById(R.id.rl_accept).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.rl_exchange).getVisibility());
    }

    /**
     * Once the tabs get a location fix, home lists the drop bowls around it; a row opens the
     * bowl; offline, the last list is shown again.
     */
    @Test
    public void nearbyDropBowlsFollowTheLocation() throws Exception {
        grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        standin.Servers.start();
        Random random = new Random();
        double latitude = -60 + random.nextInt(120) + random.nextDouble();
        double longitude = -170 + random.nextInt(340) + random.nextDouble();
        OtherUser carol = OtherUser.register("Carol", "Shaw");
        String bowlId = carol.call("dropbowlservice/requestdropbowl", new JSONObject().put("dropBowlName", "Tea Bowl")
                .put("dropBowlDescription", "Tea lovers").put("dropBowlTypeId", 2).put("canExpire", false)
                .put("latitude", latitude).put("longitude", longitude + 0.01)
                .put("dropBowlImageUrl", "https://ripplecard-public.s3.amazonaws.com/tea.jpg"))
                .getJSONObject("model").getJSONObject("dropBowl").getString("dropBowlId");
        RPTabActivity tabs = register();
        ViewGroup bowls = homeView(tabs).findViewById(R.id.ll_drop_bowl_container);
        AppLauncher.idle(Duration.ofSeconds(3));
        assertEquals(0, bowls.getChildCount());

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) tabs.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        waitUntil("bowl listed", () -> bowls.getChildCount() == 1);
        View row = bowls.getChildAt(0);
        assertEquals("Tea Bowl", text(row, R.id.tv_drop_bowl_name));
        assertEquals(tabs.getString(R.string.public_drop_bowl) + " | 1 " + tabs.getString(R.string.member),
                text(row, R.id.tv_drop_bowl_description));

        row.findViewById(R.id.parent_layout).performClick();
        Intent explore = nextStarted(tabs);
        assertEquals(RPDropBowlExploreActivity.class.getName(), explore.getComponent().getClassName());
        assertEquals(bowlId, ((RPDropBowl) explore.getParcelableExtra("dropBowl")).getDropBowlId());

        setOnline(false);
        bowls.removeAllViews();
        tabs.refreshDropbowlScreens();
        idle();
        assertEquals(1, bowls.getChildCount());
        assertEquals("Tea Bowl", text(bowls.getChildAt(0), R.id.tv_drop_bowl_name));
    }

    // ------------------------------------------------------------------ helpers

    private static RPTabActivity register() throws Exception {
        Activity activity = TestUser.register(TestUser.newNumber(), "Ada", "Lovelace");
        assertEquals(RPTabActivity.class, activity.getClass());
        return (RPTabActivity) activity;
    }

    private static View homeView(AppCompatActivity tabs) {
        Fragment home = tabs.getSupportFragmentManager().findFragmentByTag(RPHomeFragment.class.getSimpleName());
        return home.getView();
    }

    /** The user leaves the tabs for another app and comes back. */
    private static View reopen(Activity tabs) {
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnPause(tabs);
        instrumentation.callActivityOnResume(tabs);
        idle();
        return homeView((AppCompatActivity) tabs);
    }

    private static void clickSlide(RPTabActivity tabs, int position) {
        AppLauncher.clickHomeSlide(tabs, position);
        idle();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Clicks the view; the texts of the dialog the click shows, none when it shows none. */
    private static List<String> dialogAfterClick(View view) {
        ShadowDialog.reset();
        view.performClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null ? List.of() : AppLauncher.textsOf(dialog.getWindow().getDecorView());
    }

    private static void grant(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    private static void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /** The next activity the given one starts, waiting (in real and fake time) for replies and links. */
    private static Intent nextStarted(Activity activity) throws InterruptedException {
        Intent[] next = new Intent[1];
        waitUntil("an activity started", () -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    private static void idle() {
        AppLauncher.idle(Duration.ofMillis(300));
    }

    private static void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
        AppLauncher.waitUntil(condition, 15000, what);
    }
}
