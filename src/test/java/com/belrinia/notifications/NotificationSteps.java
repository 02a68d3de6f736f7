package com.belrinia.notifications;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ListView;
import android.widget.Toast;

import com.belrinia.AppLauncher;
import com.belrinia.R;
import com.belrinia.RPTabActivity;
import com.belrinia.pulltorefresh.PullToRefreshListView;

import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** What a user does on the notification screens, waiting (in real time) for the stand-in server. */
public final class NotificationSteps {

    private NotificationSteps() {
    }

    /** Taps the toolbar's notification action and waits for the first row of the shown tab. */
    public static View openCentreAndWaitForRow(RPTabActivity tabs) throws InterruptedException {
        tabs.rlNotification.performClick();
        return waitForRow(tabs);
    }

    public static View waitForRow(Activity activity) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < deadline) {
            AppLauncher.idle(Duration.ofMillis(100));
            ListView list = list(activity);
            if (list != null && list.getChildCount() > list.getHeaderViewsCount()) {
                View row = list.getChildAt(list.getHeaderViewsCount());
                if (row.findViewById(R.id.rl_notification) != null) {
                    return row;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no notification rows; texts: " + AppLauncher.visibleTexts(activity));
    }

    public static View firstRow(Activity activity) {
        ListView list = list(activity);
        return list.getChildAt(list.getHeaderViewsCount());
    }

    public static ListView list(Activity activity) {
        View list = activity.findViewById(R.id.list_notification);
        return list == null ? null : ((PullToRefreshListView) list).getRefreshableView();
    }

    /** The texts of the last toast shown (the app's toasts are custom views). */
    public static List<String> lastToast() {
        Toast toast = ShadowToast.getLatestToast();
        if (toast == null) {
            return Collections.emptyList();
        }
        List<String> texts = new ArrayList<>();
        if (toast.getView() != null) {
            collect(toast.getView(), texts);
        } else {
            texts.add(ShadowToast.getTextOfLatestToast());
        }
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
