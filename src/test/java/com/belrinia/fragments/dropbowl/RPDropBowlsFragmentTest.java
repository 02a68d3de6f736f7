package com.belrinia.fragments.dropbowl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belrinia.AppLauncher;
import com.belrinia.DropBowlSteps;
import com.belrinia.R;
import com.belrinia.RPTabActivity;
import com.belrinia.fragments.OtherUser;
import com.belrinia.fragments.dropbowl.explore.RPDropBowlExploreActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RPDropBowlsFragmentTest {

    /** The tab lists bowls near me (more as I scroll), those I joined and those I run; search filters; a row opens Explore. */
    @Test
    public void tabListsNearbyJoinedAndAdminBowlsAndOpensOne() throws Exception {
        RPTabActivity tabs = DropBowlSteps.registeredUser("Nia");
        OtherUser omar = OtherUser.register("Omar", "Other");
        String stall = "Stall " + System.nanoTime() + " #";
        for (int i = 1; i <= 6; i++) {
            DropBowlSteps.createBowl(omar, stall + i);
        }
        String picnic = "Picnic " + System.nanoTime();
        DropBowlSteps.createBowl(omar, picnic);
        String desk = "Desk " + System.nanoTime();
        DropBowlSteps.createBowl(tabs, desk, "Nia's own bowl");

        tabs.findViewById(R.id.rl_dropbowls_tab).performClick();
        AppLauncher.idle(Duration.ofMillis(500));
        RPDropBowlsFragment tab = (RPDropBowlsFragment) tabs.getSupportFragmentManager()
                .findFragmentByTag(RPDropBowlsFragment.class.getSimpleName());
        Fragment nearby = page(tab, NearbyDropBowlsFragment.class);
        Fragment joined = page(tab, JoinedDropBowlsFragement.class);
        Fragment admin = page(tab, MineDropBowlsFragment.class);
        DropBowlSteps.waitFor("the three lists", () -> rows(nearby).contains(picnic) && rows(nearby).contains(desk)
                && rows(joined).contains(desk) && rows(admin).contains(desk));
        assertFalse(rows(joined).contains(picnic));
        assertFalse(rows(admin).contains(picnic));

        ListView nearbyList = (ListView) nearby.getView().findViewById(R.id.drop_bowl_listview);
        DropBowlSteps.waitFor("the next page, scrolling to the end", () -> {
            nearbyList.setSelection(nearbyList.getCount() - 1);
            return rows(nearby).contains(stall + 1);
        });

        ((EditText) tabs.findViewById(R.id.et_search)).setText(picnic);
        DropBowlSteps.waitFor("the search", () -> rows(nearby).equals(List.of(picnic)));

        row(nearby, picnic).performClick();
        RPDropBowlExploreActivity explore = DropBowlSteps.startForResult(tabs, RPDropBowlExploreActivity.class);
        assertEquals(picnic, ((TextView) explore.findViewById(R.id.tv_dropbowl_name)).getText().toString());
    }

    /** After the tab screen is made again (as on rotation), search still filters Nearby. */
    @Test
    public void searchFiltersNearbyAfterTheScreenIsRecreated() throws Exception {
        DropBowlSteps.registeredUser("Rita");
        OtherUser omar = OtherUser.register("Omar", "Other");
        String picnic = "Picnic " + System.nanoTime();
        DropBowlSteps.createBowl(omar, picnic);
        DropBowlSteps.createBowl(omar, "Fair " + System.nanoTime());
        ActivityController<RPTabActivity> controller = Robolectric.buildActivity(RPTabActivity.class, new Intent()).setup();
        controller.get().findViewById(R.id.rl_dropbowls_tab).performClick();
        AppLauncher.idle(Duration.ofMillis(500));
        DropBowlSteps.waitFor("the bowl nearby", () -> rows(nearby(controller.get())).contains(picnic));

        controller.recreate();
        RPTabActivity tabs = controller.get();
        Fragment nearby = nearby(tabs);
        ((EditText) tabs.findViewById(R.id.et_search)).setText(picnic);
        DropBowlSteps.waitFor("the search", () -> rows(nearby).equals(List.of(picnic)));
    }

    /** Errors: with location off Nearby says so and tries again; offline it shows the last page it saw. */
    @Test
    public void nearbyAsksForLocationAndOfflineShowsTheLastPage() throws Exception {
        RPTabActivity tabs = DropBowlSteps.registeredUser("Pia");
        String swap = "Swap " + System.nanoTime();
        DropBowlSteps.createBowl(OtherUser.register("Omar", "Other"), swap);
        tabs.findViewById(R.id.rl_dropbowls_tab).performClick();
        AppLauncher.idle(Duration.ofMillis(500));
        RPDropBowlsFragment tab = (RPDropBowlsFragment) tabs.getSupportFragmentManager()
                .findFragmentByTag(RPDropBowlsFragment.class.getSimpleName());
        Fragment nearby = page(tab, NearbyDropBowlsFragment.class);
        DropBowlSteps.waitFor("the bowl nearby", () -> rows(nearby).contains(swap));

        LocationManager locations = (LocationManager) tabs.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        EditText search = (EditText) tabs.findViewById(R.id.et_search);
        search.setText(swap);
        DropBowlSteps.waitFor("the location message", () -> AppLauncher.findShown(nearby.getView(), R.id.rl_location_msg) != null);
        assertFalse(rows(nearby).contains(swap));
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        DropBowlSteps.waitFor("the bowl again", () -> rows(nearby).equals(List.of(swap))
                && AppLauncher.findShown(nearby.getView(), R.id.rl_location_msg) == null);

        ConnectivityManager connectivity = (ConnectivityManager) tabs.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        search.setText("nothing matches this");
        DropBowlSteps.waitFor("the cached page", () -> rows(nearby).contains(swap));
    }

    static Fragment nearby(RPTabActivity tabs) {
        return page((RPDropBowlsFragment) tabs.getSupportFragmentManager()
                .findFragmentByTag(RPDropBowlsFragment.class.getSimpleName()), NearbyDropBowlsFragment.class);
    }

    static Fragment page(RPDropBowlsFragment tab, Class<? extends Fragment> type) {
        for (Fragment fragment : tab.getChildFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return fragment;
            }
        }
        throw new AssertionError("no page " + type.getSimpleName());
    }

    /** Names of the rows the page's list shows. */
    static List<String> rows(Fragment page) {
        List<String> names = new ArrayList<>();
        ListView list = (ListView) page.getView().findViewById(R.id.drop_bowl_listview);
        if (!list.isShown()) {
            return names;
        }
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = (TextView) list.getChildAt(i).findViewById(R.id.tv_drop_bowl_name);
            if (name != null) {
                names.add(name.getText().toString());
            }
        }
        return names;
    }

    /** The tappable part of the row with the given name. */
    static View row(Fragment page, String name) {
        ListView list = (ListView) page.getView().findViewById(R.id.drop_bowl_listview);
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            TextView text = (TextView) child.findViewById(R.id.tv_drop_bowl_name);
            if (text != null && name.equals(text.getText().toString())) {
                return child.findViewById(R.id.parent_layout);
            }
        }
        throw new AssertionError("no row " + name + " in " + rows(page));
    }
}
