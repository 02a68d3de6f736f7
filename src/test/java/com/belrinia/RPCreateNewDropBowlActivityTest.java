package com.belrinia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belrinia.fragments.dropbowl.MineDropBowlsFragment;
import com.belrinia.fragments.dropbowl.RPDropBowlsFragment;
import com.belrinia.fragments.dropbowl.explore.RPDropBowlExploreActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class RPCreateNewDropBowlActivityTest {

    /** Home slide 5 opens the form; an event needs days; save uploads the picture to S3, requests the bowl (79) and returns refresh. */
    @Test
    public void createFromHomeSlideRequestsTheBowl() throws Exception {
        RPTabActivity tabs = DropBowlSteps.registeredUser("Cora");
        RPCreateNewDropBowlActivity create = DropBowlSteps.openCreateFromHome(tabs);
        DropBowlSteps.fillForm(create, "Cora's meetup", "Coffee and cards");
        create.findViewById(R.id.cb_is_event).performClick();
        create.onSliderMoved(0);
        assertSaveSays(create, R.string.enter_valid_drop_bowl_duration);
        create.findViewById(R.id.cb_is_event).performClick();
        create.findViewById(R.id.tv_save_changes).performClick();

        DropBowlSteps.waitFor("the bowl to be requested", create::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());
        assertTrue(shadowOf(create).getResultIntent().getBooleanExtra("refresh", false));
        assertTrue(DropBowlSteps.latestToastTexts().contains(create.getString(R.string.drop_bowl_requested)));
    }

    /** A second pick that comes back without a picture keeps the first one, and save still requests the bowl. */
    @Test
    public void emptySecondPickKeepsThePictureAndRequestsTheBowl() throws Exception {
        RPTabActivity tabs = DropBowlSteps.registeredUser("Dora");
        RPCreateNewDropBowlActivity create = DropBowlSteps.openCreateFromHome(tabs);
        DropBowlSteps.fillForm(create, "Dora's stall", "Cards and cake");
        create.findViewById(R.id.ib_edit_drop_bowl_pic).performClick();
        AppLauncher.idle(Duration.ofMillis(100));
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_three_dialog_positive_one).performClick();
        AppLauncher.idle(Duration.ofMillis(100));
        Intent picker = shadowOf(create).getNextStartedActivityForResult().intent;
        shadowOf(create).receiveResult(picker, Activity.RESULT_OK, new Intent());
        create.findViewById(R.id.tv_save_changes).performClick();

        DropBowlSteps.waitFor("the bowl to be requested", create::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());
        assertTrue(DropBowlSteps.latestToastTexts().contains(create.getString(R.string.drop_bowl_requested)));
    }

    /** Errors: with location off the form says so; save asks in turn for a name, a description, a picture and a location. */
    @Test
    public void formAsksForWhatIsMissing() throws Exception {
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        RPTabActivity tabs = (RPTabActivity) TestUser.register(TestUser.newNumber(), "Lou", "Tester");
        RPCreateNewDropBowlActivity create = DropBowlSteps.openCreateFromHome(tabs);
        assertTrue(DropBowlSteps.latestToastTexts().contains(create.getString(R.string.error_location_service_message)));

        assertSaveSays(create, R.string.please_name_the_drop_bowl);
        ((EditText) create.findViewById(R.id.et_dropbowl_name)).setText("Quiz night");
        assertSaveSays(create, R.string.please_describe_your_drop_bowl);
        ((EditText) create.findViewById(R.id.et_dropbowl_desc)).setText("Teams of four");
        assertSaveSays(create, R.string.select_drop_bowl_picture);
        DropBowlSteps.choosePicture(create);
        assertSaveSays(create, R.string.location_not_detected);
    }

    /** The owner edits from Explore: an event can't be shortened, offline nothing is sent, a new name is saved and shown. */
    @Test
    public void ownerEditsTheBowlFromExplore() throws Exception {
        String name = "Fair " + System.nanoTime();
        RPDropBowlExploreActivity explore = eventOpenedFromAdmin("Edna", name, "Three days of stalls", 3);
        RPCreateNewDropBowlActivity edit = openEdit(explore);
        assertEquals(name, ((EditText) edit.findViewById(R.id.et_dropbowl_name)).getText().toString());
        assertTrue(((CheckBox) edit.findViewById(R.id.cb_is_event)).isChecked());

        edit.onSliderMoved(1);
        assertSaveSays(edit, R.string.duration_cant_be_reduced_from_original_value);
        assertEquals("3", ((TextView) edit.findViewById(R.id.tv_duration_days)).getText().toString());

        ((EditText) edit.findViewById(R.id.et_dropbowl_name)).setText(name + " renamed");
        setOnline(false);
        assertSaveSays(edit, R.string.internet_disabled_error_message);
        setOnline(true);
        edit.findViewById(R.id.tv_save_changes).performClick();
        DropBowlSteps.waitFor("the update", edit::isFinishing);
        assertTrue(DropBowlSteps.latestToastTexts().contains(edit.getString(R.string.drop_bowl_updated)));
        DropBowlSteps.returnResult(explore, edit);
        ViewPager pager = (ViewPager) explore.findViewById(R.id.vp_explore_pager);
        pager.setCurrentItem(2);
        DropBowlSteps.waitFor("the new name", () -> AppLauncher.visibleTexts(explore).contains(name + " renamed"));
    }

    /** Editing a 20-day event, the owner's press on the slider's thumb keeps the 20 days. */
    @Test
    public void pressOnTheThumbKeepsALongEventsDuration() throws Exception {
        RPDropBowlExploreActivity explore = eventOpenedFromAdmin("Ezra", "Expo " + System.nanoTime(), "Three weeks of stands", 20);
        RPCreateNewDropBowlActivity edit = openEdit(explore);
        edit.findViewById(R.id.ib_edit_duration).performClick();
        AppLauncher.idle(Duration.ofMillis(100));
        View slider = edit.findViewById(R.id.cs_duration_selector);
        slider.draw(new Canvas(Bitmap.createBitmap(slider.getWidth(), slider.getHeight(), Bitmap.Config.ARGB_8888)));

        // 20 of 30 steps is 240 degrees clockwise from 12 o'clock; the ring's stroke is 20 px.
        double radius = slider.getWidth() / 2 - 10;
        float x = (float) (slider.getWidth() / 2 - radius * Math.cos(Math.PI / 6));
        float y = (float) (slider.getHeight() / 2 + radius * Math.sin(Math.PI / 6));
        slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        assertEquals("20", ((TextView) edit.findViewById(R.id.tv_duration_days)).getText().toString());
    }

    /** A new user creates an event of the given days from home and opens it from the Admin list. */
    private static RPDropBowlExploreActivity eventOpenedFromAdmin(String user, String name, String description, int days) throws Exception {
        RPTabActivity tabs = DropBowlSteps.registeredUser(user);
        RPCreateNewDropBowlActivity create = DropBowlSteps.openCreateFromHome(tabs);
        DropBowlSteps.fillForm(create, name, description);
        create.findViewById(R.id.cb_is_event).performClick();
        create.onSliderMoved(days);
        create.findViewById(R.id.tv_save_changes).performClick();
        DropBowlSteps.waitFor("the bowl to be requested", create::isFinishing);
        DropBowlSteps.returnResult(tabs, create);
        return openFromAdmin(tabs, name);
    }

    /** The owner's Edit in the Explore menu opens the form. */
    private static RPCreateNewDropBowlActivity openEdit(RPDropBowlExploreActivity explore) throws Exception {
        DropBowlSteps.waitFor("the owner's menu", () -> ((Toolbar) explore.findViewById(R.id.toolbar)).getMenu()
                .findItem(R.id.action_edit).isVisible());
        shadowOf(explore).clickMenuItem(R.id.action_edit);
        return DropBowlSteps.startForResult(explore, RPCreateNewDropBowlActivity.class);
    }

    private static void assertSaveSays(RPCreateNewDropBowlActivity create, int message) {
        create.findViewById(R.id.tv_save_changes).performClick();
        AppLauncher.idle(Duration.ofMillis(100));
        assertTrue(create.getString(message) + " not in " + DropBowlSteps.latestDialogTexts(),
                DropBowlSteps.latestDialogTexts().contains(create.getString(message)));
        ShadowDialog.getLatestDialog().dismiss();
    }

    private static void setOnline(boolean online) {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.CONNECTED) : null);
    }

    /** Drop Bowls tab, Admin page, the named row. */
    static RPDropBowlExploreActivity openFromAdmin(RPTabActivity tabs, String name) throws Exception {
        tabs.findViewById(R.id.rl_dropbowls_tab).performClick();
        AppLauncher.idle(Duration.ofMillis(500));
        RPDropBowlsFragment tab = (RPDropBowlsFragment) tabs.getSupportFragmentManager()
                .findFragmentByTag(RPDropBowlsFragment.class.getSimpleName());
        Fragment admin = null;
        for (Fragment page : tab.getChildFragmentManager().getFragments()) {
            if (page instanceof MineDropBowlsFragment) {
                admin = page;
            }
        }
        ListView list = (ListView) admin.getView().findViewById(R.id.drop_bowl_listview);
        DropBowlSteps.waitFor("the bowl under Admin", () -> AppLauncher.textsOf(list).contains(name));
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = (TextView) list.getChildAt(i).findViewById(R.id.tv_drop_bowl_name);
            if (text != null && name.contentEquals(text.getText())) {
                list.getChildAt(i).findViewById(R.id.parent_layout).performClick();
            }
        }
        return DropBowlSteps.startForResult(tabs, RPDropBowlExploreActivity.class);
    }
}
