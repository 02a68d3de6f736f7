package com.belrinia;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.belrinia.controllers.RPDatabaseHelper;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

import org.json.JSONObject;

/**
 * The launcher. A user with a saved profile (the UserInfo row written at login) goes to the tabs,
 * anyone else to registration. A Branch link the app was opened with is handed to RPApplication,
 * where the contacts and drop bowl tabs pick it up.
 */
public class RPSplashScreenActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Branch.getInstance().initSession(new Branch.BranchReferralInitListener() {
            @Override
            public void onInitFinished(JSONObject referringParams, BranchError error) {
                if (error == null && referringParams != null && referringParams.optBoolean("+clicked_branch_link")) {
                    RPApplication application = (RPApplication) getApplication();
                    application.setBranchLinkParameters(referringParams);
                    application.setIsOpenedByBranchLink(true);
                }
                openNextScreen();
            }
        }, getIntent().getData(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    private void openNextScreen() {
        if (isFinishing()) {
            return;
        }
        boolean registered = RPDatabaseHelper.getInstance(getApplicationContext()).getCurrentUser() != null;
        startActivity(new Intent(this, registered ? RPTabActivity.class : RPRegistrationActivity.class));
        finish();
    }
}
