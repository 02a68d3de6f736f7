/*
 * Shows the details of one notification passed in the launching intent, picking a fragment layout
 * from its ripple type id and placing it in a single container. onCreate first removes any
 * fragments the manager restored, then adds the fresh fragment, so the container holds only one. A
 * receiver for the app's network change broadcast shows or hides an offline banner, and it starts
 * from the application's current online state. The receiver is registered in onCreate and
 * unregistered in onDestroy.
 */
package com.belrinia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.belrinia.model.RPNotification;
import com.belrinia.notifications.RPNotificationBroadcastMessage;
import com.belrinia.notifications.RPNotificationDetailsCardFragment;
import com.belrinia.notifications.RPNotificationDetailsDropBowlFragment;

public class RPNotificationDetailsActivity extends FragmentActivity implements View.OnClickListener {

    /**
     * Public, and set from the NOTIFICATIONS parcelable extra in onCreate; it stays null if the
     * intent lacks that extra.
     */
    public RPNotification notification;
    private BroadcastReceiver networkReceiver;
    private View              offlineLayout;


    public double mLatitude  = 0.0;
    public double mLongitude = 0.0;

    public Bitmap bitmapMarker = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acticity_notification_details);

        // This runs before initUI, which reads the ripple type id from this field.
        if(getIntent().hasExtra("NOTIFICATIONS")){
            notification = getIntent().getParcelableExtra("NOTIFICATIONS");
        }

        // After the activity is recreated, super.onCreate restores the old fragments. Clearing
        // them first keeps initUI from stacking a second fragment on top in the same container.
        clearFragments();
        initUI();

        IntentFilter intentFilter = new IntentFilter("com.ripple.NETWORK_CHANGE");
        if(networkReceiver == null){
            networkReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // If the broadcast has no IS_ONLINE extra, this stays false, so the offline
                    // banner is shown.
                    boolean onlineStatus=false;
                    if(intent.hasExtra("IS_ONLINE"))
                        onlineStatus=intent.getBooleanExtra("IS_ONLINE", onlineStatus);

                    showOfflineText(!onlineStatus);
                }
            };
        }

        registerReceiver(networkReceiver, intentFilter);

        // Sets the banner from the application's current state, so it is right before any
        // broadcast arrives. offlineLayout was already found in initUI.
        RPApplication app=(RPApplication)getApplication();
        showOfflineText(!app.isAppOnline());

    }

    private void initUI() {

        findViewById(R.id.iv_back).setOnClickListener(this);

        // Pick the details layout by ripple type
        switch (notification.getRippleTypeId()) {
            case 1:
                addCardNotificationFragment();
                break;
            case 2:
                addCardNotificationFragment();
                break;
            case 3:
                addDropBowlNotificationFragment();
                break;
            case 4:
                addCardNotificationFragment();
                break;
            case 5:
                addCardNotificationFragment();
                break;
            case 6:
                addDropBowlNotificationFragment();
                break;
            case 7:
                addDropBowlNotificationFragment();
                break;
            case 8:
                addDropBowlNotificationFragment();
                break;
            case 9:
                addCardNotificationFragment();
                break;
            case 10:
                addCardNotificationFragment();
                break;
            case 11:
                addCardNotificationFragment();
                break;
            case 12:
                addDropBowlNotificationFragment();
                break;
            case 13:
                addMessageNotificationFragment();
                break;
            case 15:
                addCardNotificationFragment();
                break;
            default:
                addDropBowlNotificationFragment();
                break;
        }

        // This is assigned last, and showOfflineText does nothing while it is null. onCreate only
        // calls showOfflineText after initUI has set it.
        offlineLayout = findViewById(R.id.offline_view);
    }


    private void addDropBowlNotificationFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Enter and exit slide to the left. The pop animations are the platform slide animations.
        fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        RPNotificationDetailsDropBowlFragment rpNotificationDetailsDropBowlFragment = new RPNotificationDetailsDropBowlFragment();
        // Uses add rather than replace, so the container depends on clearFragments having emptied
        // it first. The commit runs asynchronously.
        fragmentTransaction.add(R.id.fl_notification_details_container, rpNotificationDetailsDropBowlFragment).commit();
    }

    private void addCardNotificationFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        RPNotificationDetailsCardFragment rpNotificationDetailsCardFragment = new RPNotificationDetailsCardFragment();
        fragmentTransaction.add(R.id.fl_notification_details_container, rpNotificationDetailsCardFragment).commit();
    }


    private void addMessageNotificationFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        RPNotificationBroadcastMessage rpNotificationDetailsCardFragment = new RPNotificationBroadcastMessage();
        fragmentTransaction.add(R.id.fl_notification_details_container, rpNotificationDetailsCardFragment).commit();
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(networkReceiver);
    }

    private void clearFragments() {

        // A single transaction removes every fragment the manager knows about. An exception on one
        // fragment is printed, and the loop goes on with the rest.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (getSupportFragmentManager() != null
                && getSupportFragmentManager().getFragments() != null) {
            for (Fragment f : getSupportFragmentManager().getFragments()) {
                try {
                    ft.remove(f);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        ft.commit();
    }

    /**
     * A true value shows the offline banner and false removes it from layout.
     */
    private void showOfflineText(boolean show){
        if(offlineLayout!=null){
            if(show)
                offlineLayout.setVisibility(View.VISIBLE);
            else
                offlineLayout.setVisibility(View.GONE);
        }
    }
}
