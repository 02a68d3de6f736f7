package com.belrinia.tutorial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.belrinia.AppLauncher;
import com.belrinia.R;
import com.belrinia.RPTabActivity;
import com.belrinia.TestUser;
import com.belrinia.controllers.RPDatabaseHelper;
import com.belrinia.fragments.OtherUser;
import com.belrinia.utility.RPConstants;
import com.belrinia.utility.RPUtility;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class RPTutorialTest {

    /** The database helper is a process-wide singleton; each test's app gets its own database. */
    @Before
    public void freshDatabase() throws Exception {
        AppLauncher.freshInstall();
    }

    /**
     * On the home tab spotlights light up its parts one at a time: tapping the lit part closes the
     * spotlight, the next one follows, and skip ends them for good. The
     * statistics tab walks through its step dialogs with next and back until skip ends them.
     */
    @Test
    public void spotlightsOnHomeAndStepDialogsOnStatistics() throws Exception {
        AppCompatActivity tabs = (AppCompatActivity) TestUser.register(TestUser.newNumber(), "Ada", "Learner");
        AppLauncher.idle(Duration.ofSeconds(4));
        RPSpotlightView first = spotlight(tabs);
        assertTrue(AppLauncher.textsOf(first).contains(tabs.getString(R.string.HOME_ENTER_NO)));
        View phoneField = tabs.findViewById(R.id.et_phone_number);
        tap(first, phoneField);
        assertNull(first.getParent());
        assertTrue(tabs.getSharedPreferences("spotlight_view_preferences", Context.MODE_PRIVATE)
                .getBoolean("home_step_1", false));

        AppLauncher.idle(Duration.ofSeconds(4));
        RPSpotlightView second = spotlight(tabs);
        assertTrue(AppLauncher.textsOf(second).contains(tabs.getString(R.string.HOME_DROP_BOWL)));
        clickText(second, tabs.getString(R.string.spotlight_skip));
        AppLauncher.idle(Duration.ofSeconds(7));
        assertNull(spotlight(tabs));
        assertTrue(RPUtility.getSkipTutorial(tabs));

        tabs.findViewById(R.id.rl_statistics_tab).performClick();
        long deadline = System.currentTimeMillis() + 15000;
        while (AppLauncher.findShown(tabs.getWindow().getDecorView(), R.id.tv_users_in_your_network) == null
                && System.currentTimeMillis() < deadline) {
            AppLauncher.idle(Duration.ofMillis(20));
            Thread.sleep(50);
        }
        AppLauncher.idle(Duration.ofSeconds(4));
        assertEquals("The number of people in your network.", stepText());
        stepButton(R.id.btNext);
        assertEquals("How many times your card was viewed.", stepText());
        stepButton(R.id.btBack);
        assertEquals("The number of people in your network.", stepText());
        stepButton(R.id.btSkip);
        assertNull(stepDialog());

        tabs.findViewById(R.id.rl_home_tab).performClick();
        tabs.findViewById(R.id.rl_statistics_tab).performClick();
        AppLauncher.idle(Duration.ofSeconds(4));
        assertNull(stepDialog());
    }

    /** The profile tab's first run shows its step dialogs in turn, each on a part of the profile; skip ends them. */
    @Test
    public void profileStepDialogsGoToTheirEndAndSkipEndsThem() throws Exception {
        AppCompatActivity tabs = (AppCompatActivity) TestUser.register(TestUser.newNumber(), "Alan", "Learner");
        tabs.findViewById(R.id.rl_profile_tab).performClick();
        AppLauncher.idle(Duration.ofSeconds(4));
        String[] steps = RPConstants.rpMyProfileTutorialInfoArray;
        for (int step = 0; step < steps.length - 1; step++) {
            assertEquals(steps[step], stepText());
            stepButton(R.id.btNext);
        }
        assertEquals(steps[steps.length - 1], stepText());
        stepButton(R.id.btSkip);
        assertNull(stepDialog());

        tabs.findViewById(R.id.rl_home_tab).performClick();
        tabs.findViewById(R.id.rl_profile_tab).performClick();
        AppLauncher.idle(Duration.ofSeconds(4));
        assertNull(stepDialog());
    }

    /**
     * The profile tour closed on its last step stays finished when the app is closed, opened
     * without the tour and closed again; the Cards tab's tour is left where it was.
     */
    @Test
    public void finishedProfileTourStaysFinishedAcrossLaunchesAndLeavesTheCardsTour() throws Exception {
        Activity registered = TestUser.register(TestUser.newNumber(), "Alan", "Learner");
        ActivityController<RPTabActivity> first = openProfileTab();
        String[] steps = RPConstants.rpMyProfileTutorialInfoArray;
        for (int step = 0; step < steps.length - 1; step++) {
            stepButton(R.id.btNext);
        }
        assertEquals(steps[steps.length - 1], stepText());
        stepDialog().cancel();
        AppLauncher.idle(Duration.ofMillis(500));
        first.pause().stop().destroy();
        assertEquals(0, RPUtility.getCurrentTutorialID(registered, "RPTUTO_RIPPLE_CARDS_TUT_ID"));

        openProfileTab().pause().stop().destroy();
        openProfileTab();
        assertNull(stepDialog());
    }

    /**
     * The Cards tab's tour lights the share button of a card on the list, also when the list has
     * just reloaded twice (the tab shown again, then the screen resumed as when a screen over it
     * closes); a touch there opens the card's share panel.
     */
    @Test
    public void cardsTourLightsACardOnTheListAfterItReloads() throws Exception {
        AppCompatActivity tabs = (AppCompatActivity) TestUser.register(TestUser.newNumber(), "Ada", "Learner");
        OtherUser.register("Bob", "Builder").exchangeWith(RPDatabaseHelper.getInstance(tabs).getCurrentUser().getRippleUserId());
        tabs.findViewById(R.id.rl_contacts_tab).performClick();
        RecyclerView cards = tabs.findViewById(R.id.rv_ripple_cards);
        AppLauncher.waitUntil(() -> cards.getChildCount() > 0);
        // The tour shows 3 s after the tab does; the reloads come first unless the server was slow.
        if (spotlight(tabs) == null) {
            tabs.findViewById(R.id.rl_home_tab).performClick();
            tabs.findViewById(R.id.rl_contacts_tab).performClick();
            AppLauncher.idle(Duration.ofMillis(1500));
            InstrumentationRegistry.getInstrumentation().callActivityOnPause(tabs);
            InstrumentationRegistry.getInstrumentation().callActivityOnResume(tabs);
        }
        AppLauncher.waitUntil(() -> spotlight(tabs) != null);
        AppLauncher.idle(Duration.ofSeconds(1));
        tap(spotlight(tabs), cards.getChildAt(0).findViewById(R.id.iv_share));
        assertTrue(tabs.findViewById(R.id.share_panel).isShown());
    }

    /**
     * The Cards tab's tour stays on the first card's Share while the list reloads under it (the
     * user leaves the app and comes back); a touch there opens the card's share panel.
     */
    @Test
    public void cardsTourStaysOnItsCardWhenTheListReloadsUnderIt() throws Exception {
        AppCompatActivity tabs = (AppCompatActivity) TestUser.register(TestUser.newNumber(), "Ada", "Learner");
        OtherUser.register("Bob", "Builder").exchangeWith(RPDatabaseHelper.getInstance(tabs).getCurrentUser().getRippleUserId());
        tabs.findViewById(R.id.rl_contacts_tab).performClick();
        AppLauncher.waitUntil(() -> spotlight(tabs) != null);
        AppLauncher.idle(Duration.ofSeconds(1));
        RecyclerView cards = tabs.findViewById(R.id.rv_ripple_cards);
        View litRow = cards.getChildAt(0);
        Instrumentation system = InstrumentationRegistry.getInstrumentation();
        system.callActivityOnPause(tabs);
        system.callActivityOnStop(tabs);
        system.callActivityOnRestart(tabs);
        system.callActivityOnStart(tabs);
        system.callActivityOnResume(tabs);
        AppLauncher.waitUntil(() -> cards.getChildCount() > 0 && cards.getChildAt(0) != litRow);
        tap(spotlight(tabs), cards.getChildAt(0).findViewById(R.id.iv_share));
        assertTrue(tabs.findViewById(R.id.share_panel).isShown());
    }

    /** A new launch of the tab screen, on the profile tab. */
    private static ActivityController<RPTabActivity> openProfileTab() {
        ActivityController<RPTabActivity> controller = Robolectric.buildActivity(RPTabActivity.class, new Intent()).setup();
        controller.get().findViewById(R.id.rl_profile_tab).performClick();
        AppLauncher.idle(Duration.ofSeconds(4));
        return controller;
    }

    private static RPSpotlightView spotlight(Activity activity) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        for (int i = 0; i < decor.getChildCount(); i++) {
            if (decor.getChildAt(i) instanceof RPSpotlightView) {
                return (RPSpotlightView) decor.getChildAt(i);
            }
        }
        return null;
    }

    /** Touches the overlay over the middle of the lit view. */
    private static void tap(RPSpotlightView spotlight, View target) {
        int[] at = new int[2];
        int[] origin = new int[2];
        target.getLocationInWindow(at);
        spotlight.getLocationInWindow(origin);
        float x = at[0] - origin[0] + target.getWidth() / 2f;
        float y = at[1] - origin[1] + target.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        spotlight.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        spotlight.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        AppLauncher.idle(Duration.ofMillis(100));
    }

    private static void clickText(ViewGroup root, String text) {
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            if (child instanceof TextView && text.equals(((TextView) child).getText().toString())) {
                child.performClick();
                return;
            }
        }
        throw new AssertionError("no " + text);
    }

    /** The step dialog on screen, if any. */
    private static Dialog stepDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.tvContent) != null ? dialog : null;
    }

    private static String stepText() {
        Dialog dialog = stepDialog();
        assertNotNull("no step dialog", dialog);
        return ((TextView) dialog.findViewById(R.id.tvContent)).getText().toString();
    }

    private static void stepButton(int id) {
        View button = stepDialog().findViewById(id);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        AppLauncher.idle(Duration.ofMillis(500));
    }
}
