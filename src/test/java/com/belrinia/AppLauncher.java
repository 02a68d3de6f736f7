package com.belrinia;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.belrinia.controllers.RPDatabaseHelper;

import io.branch.referral.Branch;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Starts an activity the way the system would under Robolectric and follows the activities it
 * starts in turn, so a test sees the screen a user ends up on.
 */
public final class AppLauncher {

    private AppLauncher() {
    }

    /** The application Branch was last started afresh for (see freshInstall). */
    private static Application branchApplication;

    /**
     * A device as after a fresh install: the app keeps its database helper in a static field,
     * which would otherwise outlive the test that made it (Robolectric reuses the app's classes);
     * INTERNET is granted, as the manifest has it granted on a phone (Branch checks it before each
     * request); and, once for each test's application, the app starts in a new process (newProcess).
     */
    public static void freshInstall() {
        setStatic(RPDatabaseHelper.class, "sInstance", null);
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.INTERNET);
        if (branchApplication != application) {
            newProcess();
        }
    }

    /**
     * The app starts in a new process: Branch, a process-wide singleton whose activity callbacks
     * stay on the application it first saw, starts afresh and watches this test's application
     * (else its session never starts and the launcher stays on the splash screen).
     */
    public static void newProcess() {
        setStatic(Branch.class, "branchReferral_", null);
        setStatic(Branch.class, "isActivityLifeCycleCallbackRegistered_", false);
        branchApplication = RuntimeEnvironment.getApplication();
        Branch.getAutoInstance(branchApplication);
    }

    private static void setStatic(Class<?> type, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Launches the launcher activity (RPSplashScreenActivity) with the given intent data, if any. */
    public static Activity launch(Intent intent) {
        standin.Servers.start();
        Activity current = start(RPSplashScreenActivity.class, intent);
        return follow(current);
    }

    /** Starts each activity the current one asks for, until one starts none. */
    public static Activity follow(Activity current) {
        for (int hops = 0; hops < 5; hops++) {
            Intent next = waitForNextActivity(current, current instanceof RPSplashScreenActivity ? 60000 : 1000);
            if (next == null) {
                return current;
            }
            try {
                current = start(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        return current;
    }

    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle(Duration.ofSeconds(2));
        return activity;
    }

    /** Runs the main looper's due tasks, then lets the fake clock run on by the given time. */
    public static void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /** Polls, in real time, for the next activity the given one starts; null when none comes. */
    public static Intent waitForNextActivity(Activity activity, long timeoutMillis) {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < deadline) {
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            if (activity.isFinishing() && timeoutMillis > 0) {
                return null;
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return null;
            }
        }
        return null;
    }

    /** waitUntil for up to 15 s. */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        waitUntil(condition, 15000, "the condition");
    }

    /**
     * Polls, in real time (the stand-in servers answer on other threads), running the main looper
     * first each time, until the condition holds.
     */
    public static void waitUntil(BooleanSupplier condition, long timeoutMillis, String what) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            idle(Duration.ofMillis(100));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }

    /** The texts a user sees on the activity's window: shown text views and empty fields' hints. */
    public static List<String> visibleTexts(Activity activity) {
        return textsOf(activity.getWindow().getDecorView());
    }

    public static List<String> textsOf(View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    /** Taps the home tab's onboarding slide at the given position, scrolled into view first. */
    public static void clickHomeSlide(Activity tabs, int position) {
        RecyclerView slides = tabs.findViewById(R.id.rv_onboarding_slides);
        slides.scrollToPosition(position);
        idle(Duration.ofMillis(300));
        RecyclerView.ViewHolder holder = slides.findViewHolderForAdapterPosition(position);
        if (holder == null) {
            throw new AssertionError("slide " + position + " not laid out");
        }
        holder.itemView.findViewById(R.id.rl_container).performClick();
    }

    /** The first shown view with the given id below root, or null. */
    public static View findShown(View root, int id) {
        if (!root.isShown()) {
            return null;
        }
        if (root.getId() == id) {
            return root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findShown(group.getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            CharSequence text = textView.getText();
            if (text.length() == 0 && view instanceof EditText && textView.getHint() != null) {
                text = textView.getHint();
            }
            if (text.length() > 0) {
                texts.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }
}
