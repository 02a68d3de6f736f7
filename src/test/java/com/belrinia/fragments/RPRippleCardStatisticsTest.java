package com.belrinia.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belrinia.AppLauncher;
import com.belrinia.R;
import com.belrinia.RPTabActivity;
import com.belrinia.TestUser;
import com.belrinia.controllers.RPDatabaseHelper;
import com.belrinia.model.RPDropBowlStatistics;
import com.belrinia.utility.RPUtility;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RPRippleCardStatisticsTest {
    /** The database helper is a process-wide singleton; each test's app gets its own database. */
    @Before
    public void freshDatabase() throws Exception {
        AppLauncher.freshInstall();
    }

    /**
     * The statistics tab shows how many people hold my card and, six at a time, the drop bowls it
     * is in; "load more" fetches the next page, and removing my card from a bowl reloads the list.
     */
    @Test
    public void statisticsTabPagesMyBowlsAndRemovesMyCardFromOne() throws Exception {
        Activity tabs = TestUser.register(TestUser.newNumber(), "Ada", "Stats");
        String me = RPDatabaseHelper.getInstance(tabs).getCurrentUser().getRippleUserId();
        OtherUser bob = OtherUser.register("Bob", "Host");
        bob.call("accountservice/addcardtonetwork", new JSONObject().put("senderUserId", me));
        for (int i = 1; i <= 7; i++) {
            dropMyCard(tabs, bob.call("dropbowlservice/requestdropbowl", new JSONObject().put("dropBowlName", "Bowl " + i)));
        }

        tabs.findViewById(R.id.rl_statistics_tab).performClick();
        ListView list = tabs.findViewById(R.id.lv_stats);
        AppLauncher.waitUntil(() -> bowls(list).size() == 6);
        assertEquals("1/0", text(tabs, R.id.tv_users_in_your_network));
        list.setSelection(list.getCount() - 1);
        AppLauncher.idle(Duration.ofMillis(100));
        assertTrue(AppLauncher.findShown(list, R.id.tv_load_more) != null);

        AppLauncher.findShown(list, R.id.tv_load_more).performClick();
        AppLauncher.waitUntil(() -> bowls(list).size() == 7);
        assertEquals(null, AppLauncher.findShown(list, R.id.tv_load_more));

        View row = rowOf(list, "Bowl 3");
        row.findViewById(R.id.ib_remove_card).performClick();
        AppLauncher.waitUntil(() -> bowls(list).size() == 6 && !bowls(list).contains("Bowl 3"));
        assertEquals(null, AppLauncher.findShown(list, R.id.tv_load_more));
    }

    /** "Load more" tapped offline fetches nothing; back online, "load more" fetches that page. */
    @Test
    public void loadMoreTappedOfflineFetchesThePageOnceOnline() throws Exception {
        Activity tabs = TestUser.register(TestUser.newNumber(), "Ada", "Paging");
        OtherUser bob = OtherUser.register("Bob", "Host");
        for (int i = 1; i <= 7; i++) {
            dropMyCard(tabs, bob.call("dropbowlservice/requestdropbowl", new JSONObject().put("dropBowlName", "Bowl " + i)));
        }
        tabs.findViewById(R.id.rl_statistics_tab).performClick();
        ListView list = tabs.findViewById(R.id.lv_stats);
        AppLauncher.waitUntil(() -> bowls(list).size() == 6);

        ConnectivityManager connectivity = (ConnectivityManager) tabs.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        list.setSelection(list.getCount() - 1);
        AppLauncher.idle(Duration.ofMillis(100));
        AppLauncher.findShown(list, R.id.tv_load_more).performClick();
        AppLauncher.idle(Duration.ofSeconds(1));
        assertEquals(6, bowls(list).size());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        list.setSelection(list.getCount() - 1);
        AppLauncher.idle(Duration.ofMillis(100));
        View loadMore = AppLauncher.findShown(list, R.id.tv_load_more);
        assertNotNull(loadMore);
        loadMore.performClick();
        AppLauncher.waitUntil(() -> bowls(list).contains("Bowl 7"));
    }

    /**
     * Offline, the tab shows what it loaded last time; removing my card from a bowl its owner has
     * deleted shows the server's message.
     */
    @Test
    public void offlineShowsStoredStatisticsAndServerErrorsAreShown() throws Exception {
        Activity tabs = TestUser.register(TestUser.newNumber(), "Ada", "Offline");
        OtherUser bob = OtherUser.register("Bob", "Gone");
        JSONObject bowl = bob.call("dropbowlservice/requestdropbowl", new JSONObject().put("dropBowlName", "Closing"));
        dropMyCard(tabs, bowl);
        tabs.findViewById(R.id.rl_statistics_tab).performClick();
        ListView list = tabs.findViewById(R.id.lv_stats);
        AppLauncher.waitUntil(() -> bowls(list).contains("Closing"));

        bob.call("dropbowlservice/deletedropbowl", new JSONObject().put("dropBowlId", idOf(bowl)));
        rowOf(list, "Closing").findViewById(R.id.ib_remove_card).performClick();
        AppLauncher.waitUntil(() -> ShadowToast.getLatestToast() != null && toastText().equals("This drop bowl is no longer available."));

        ConnectivityManager connectivity = (ConnectivityManager) tabs.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        RPTabActivity reopened = Robolectric.buildActivity(RPTabActivity.class).setup().get();
        reopened.findViewById(R.id.rl_statistics_tab).performClick();
        AppLauncher.idle(Duration.ofSeconds(1));
        ListView cached = reopened.findViewById(R.id.lv_stats);
        assertEquals(List.of("Closing"), bowls(cached));
        assertEquals("0/0", text(reopened, R.id.tv_users_in_your_network));
    }

    /** Drops the app user's card into a bowl, as the service takes it from the app. */
    private static void dropMyCard(Activity tabs, JSONObject createdBowl) throws Exception {
        URL url = new URL("https://www.cardservice.example/services/dropbowlservice/addorremoveripplecard?dropBowlId="
                + idOf(createdBowl) + "&addCard=1");
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Authorization", RPUtility.getHeader(tabs).get("Authorization"));
        connection.setDoOutput(true);
        connection.getOutputStream().close();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = connection.getInputStream()) {
            in.transferTo(body);
        }
        assertEquals(body.toString(), false, new JSONObject(body.toString()).getBoolean("hasError"));
    }

    private static String idOf(JSONObject createdBowl) throws Exception {
        return createdBowl.getJSONObject("model").getJSONObject("dropBowl").getString("dropBowlId");
    }

    private static String text(Activity activity, int id) {
        View view = AppLauncher.findShown(activity.getWindow().getDecorView(), id);
        assertNotNull("not shown: " + activity.getResources().getResourceEntryName(id), view);
        return ((TextView) view).getText().toString();
    }

    private static String toastText() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tv_toast_dialog_message)).getText().toString();
    }

    /** The names of the bowl rows the list shows. */
    private static List<String> bowls(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof RPDropBowlStatistics) {
                names.add(((RPDropBowlStatistics) item).getDropBowl().getDropBowlName());
            }
        }
        return names;
    }

    /** Scrolls the list to the bowl's row, as a user would, and returns it. */
    private static View rowOf(ListView list, String bowlName) {
        for (int position = 0; position < list.getAdapter().getCount(); position++) {
            Object item = list.getAdapter().getItem(position);
            if (item instanceof RPDropBowlStatistics
                    && bowlName.equals(((RPDropBowlStatistics) item).getDropBowl().getDropBowlName())) {
                list.setSelection(position);
                AppLauncher.idle(Duration.ofMillis(100));
                View row = list.getChildAt(position - list.getFirstVisiblePosition());
                assertEquals(View.VISIBLE, row.findViewById(R.id.ib_remove_card).getVisibility());
                return row;
            }
        }
        throw new AssertionError("no row for " + bowlName);
    }
}
