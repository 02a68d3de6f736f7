package com.belrinia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferService;
import com.belrinia.fragments.OtherUser;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Steps the drop bowl tests share: a device that knows where it is, the create screen opened from
 * the home slide, the S3 transfers the system would run, and waiting for the stand-in servers.
 */
public final class DropBowlSteps {

    /**
     * Where the device is. Each test's user gets a point of its own (the stand-in counts bowls
     * within 25 km as around me, and its bowls last for the whole run).
     */
    public static double latitude;
    public static double longitude;

    private static ServiceController<TransferService> transferService;
    private static int startId;

    private DropBowlSteps() {
    }

    /**
     * A fresh install (AppLauncher.freshInstall) with location on, permissions granted and a last
     * known fix, before the app starts.
     */
    public static void deviceAt(double atLatitude, double atLongitude) throws Exception {
        latitude = atLatitude;
        longitude = atLongitude;
        AppLauncher.freshInstall();
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA);
        LocationManager manager = (LocationManager) application.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        transferService = null;
    }

    /** A latitude from -60 to 60. */
    public static double somewhere() {
        return -60 + 120 * new java.util.Random().nextDouble();
    }

    /** A registered user at a point of its own, on the tabs. */
    public static RPTabActivity registeredUser(String firstName) throws Exception {
        deviceAt(somewhere(), 2.5 * somewhere());
        return (RPTabActivity) TestUser.register(TestUser.newNumber(), firstName, "Tester");
    }

    /** Home's "create a drop bowl" slide (id 5) opens the create screen. */
    public static RPCreateNewDropBowlActivity openCreateFromHome(RPTabActivity tabs) throws Exception {
        AppLauncher.clickHomeSlide(tabs, 3);
        return startForResult(tabs, RPCreateNewDropBowlActivity.class);
    }

    /** Starts the activity the given one asked for (for a result), as the system would. */
    public static <T extends Activity> T startForResult(Activity from, Class<T> type) {
        ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        assertNotNull("nothing started", started);
        assertEquals(type.getName(), started.intent.getComponent().getClassName());
        lastRequest = started;
        return AppLauncher.start(type, started.intent);
    }

    private static ShadowActivity.IntentForResult lastRequest;

    /** Hands a finished activity's result back to the one that started it. */
    public static void returnResult(Activity from, Activity finished) {
        assertTrue(finished.isFinishing());
        ShadowActivity shadow = shadowOf(finished);
        shadowOf(from).receiveResult(lastRequest.intent, shadow.getResultCode(), shadow.getResultIntent());
        AppLauncher.idle(Duration.ofMillis(500));
    }

    /** Name, description and a picture, as a user fills the form; the picture comes back from the picker. */
    public static void fillForm(RPCreateNewDropBowlActivity create, String name, String description) throws Exception {
        ((EditText) create.findViewById(R.id.et_dropbowl_name)).setText(name);
        ((EditText) create.findViewById(R.id.et_dropbowl_desc)).setText(description);
        choosePicture(create);
    }

    /** Picture button, "take photo" in the dialog, and the picker's answer. */
    public static void choosePicture(RPCreateNewDropBowlActivity create) throws Exception {
        create.findViewById(R.id.ib_edit_drop_bowl_pic).performClick();
        AppLauncher.idle(Duration.ofMillis(100));
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.bt_three_dialog_positive_one).performClick();
        AppLauncher.idle(Duration.ofMillis(100));
        ShadowActivity.IntentForResult picker = shadowOf(create).getNextStartedActivityForResult();
        assertEquals(RPUploadRoundedImageActivity.class.getName(), picker.intent.getComponent().getClassName());
        shadowOf(create).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra("upload_image_path_intent_key", TestUser.picture().getPath()));
    }

    /**
     * TransferUtility.upload only asks for the TransferService to be started: start it, as the
     * system would, for each such request (other started services are left alone).
     */
    public static void runTransfers() {
        Application application = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(application).getNextStartedService()) != null) {
            if (intent.getComponent() == null
                    || !TransferService.class.getName().equals(intent.getComponent().getClassName())) {
                continue;
            }
            if (transferService == null) {
                transferService = Robolectric.buildService(TransferService.class, intent).create();
            }
            transferService.withIntent(intent).startCommand(0, ++startId);
        }
    }

    /** Polls (main looper, transfers, real time for the stand-in servers) until the condition holds. */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        AppLauncher.waitUntil(() -> {
            runTransfers();
            return condition.getAsBoolean();
        }, 60000, what);
    }

    /** Creates a bowl through the home slide and the create screen, and hands the result back to the tabs. */
    public static void createBowl(RPTabActivity tabs, String name, String description) throws Exception {
        RPCreateNewDropBowlActivity create = openCreateFromHome(tabs);
        fillForm(create, name, description);
        create.findViewById(R.id.tv_save_changes).performClick();
        waitFor("the bowl to be requested", create::isFinishing);
        returnResult(tabs, create);
    }

    /** Texts of the dialog shown last, or an empty list. */
    public static List<String> latestDialogTexts() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null ? List.of() : AppLauncher.textsOf(dialog.getWindow().getDecorView());
    }

    /** Texts of the toast shown last (the app's toasts carry their own view), or an empty list. */
    public static List<String> latestToastTexts() {
        android.widget.Toast toast = ShadowToast.getLatestToast();
        if (toast == null) {
            return List.of();
        }
        List<String> texts = new java.util.ArrayList<>();
        if (toast.getView() == null) {
            texts.add(ShadowToast.getTextOfLatestToast());
        }
        collect(toast.getView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view instanceof android.widget.TextView) {
            texts.add(((android.widget.TextView) view).getText().toString());
        } else if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /** A public bowl the other person makes where the device is; its id. */
    public static String createBowl(OtherUser owner, String name) throws Exception {
        JSONObject reply = owner.call("dropbowlservice/requestdropbowl", new JSONObject().put("dropBowlName", name)
                .put("dropBowlDescription", name + " for everyone").put("dropBowlTypeId", 2)
                .put("latitude", latitude).put("longitude", longitude).put("canExpire", false)
                .put("duration", "1").put("location", "Marunouchi")
                .put("dropBowlImageUrl", "https://s3-ap-northeast-1.amazonaws.com/example-public-bucket/" + owner.id + ".jpg")
                .put("dropBowlThumbnailUrl", "https://s3-ap-northeast-1.amazonaws.com/example-public-bucket/" + owner.id + "_th.jpg"));
        return reply.getJSONObject("model").getJSONObject("dropBowl").getString("dropBowlId");
    }
}
