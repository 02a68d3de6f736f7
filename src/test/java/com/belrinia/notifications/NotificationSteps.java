package com.belrinia.notifications;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ListView;
import android.widget.Toast;

import com.belrinia.AppLauncher;
import com.belrinia.R;
import com.belrinia.RPTabActivity;
import com.belrinia.pulltorefresh.PullToRefreshListView;
import com.belrinia.services.GcmBroadcastReceiver;
import com.belrinia.services.GcmIntentService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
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

    /** Delivers the push as GCM does and returns what its system notification opens when tapped (of the given type). */
    public static Intent tap(Intent push, Context context, Class<? extends Activity> opens) throws InterruptedException {
        Application application = RuntimeEnvironment.getApplication();
        new GcmBroadcastReceiver().onReceive(application, push);
        Intent started = shadowOf(application).getNextStartedService();
        while (started.getComponent() == null || !GcmIntentService.class.getName().equals(started.getComponent().getClassName())) {
            started = shadowOf(application).getNextStartedService();
        }
        Robolectric.buildService(GcmIntentService.class, started).create().startCommand(0, 1);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        AppLauncher.waitUntil(() -> manager.getActiveNotifications().length > 0);
        Notification posted = manager.getActiveNotifications()[0].getNotification();
        Intent intent = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(opens.getName(), intent.getComponent().getClassName());
        return intent;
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
