/*
 * Offers two settings actions: deleting the profile on the server and showing the tutorials again.
 * Deleting needs a yes in a confirmation dialog, after which deleteProfile sends the request under
 * API index 10 behind a non-cancelable spinner. On a successful response onAPIResponse removes the
 * stored user, the notification count and the shared preferences, closes this screen and opens the
 * splash screen. Showing the tutorial clears the "spotlight_view_preferences" file and sets
 * skip-tutorial to false, without leaving the screen.
 */
package com.belrinia.profile;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrinia.R;
import com.belrinia.RPSplashScreenActivity;
import com.belrinia.controllers.RPDatabaseHelper;
import com.belrinia.network.APIObserver;
import com.belrinia.network.VolleyHelper;
import com.belrinia.utility.RPUtility;

import java.util.Map;

import org.json.JSONObject;

public class RPSettingsActivity extends AppCompatActivity implements View.OnClickListener, APIObserver {

    private Toolbar toolbar;
    private TextView tv_toolbar_heading;
    private ProgressDialog progressBar;
    private RelativeLayout rl_show_tutorial;
    /**
     * Opened in onCreate with mode 0, which is private to the app; only the show-tutorial click
     * uses it.
     */
    private SharedPreferences tutorialReference;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_settings);
        initUI();
        setUpListeners();
        tutorialReference = getSharedPreferences("spotlight_view_preferences", 0);

    }

    private void initUI() {

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        tv_toolbar_heading = (TextView) toolbar.findViewById(R.id.tv_title);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        tv_toolbar_heading.setText("");
        rl_show_tutorial = (RelativeLayout) findViewById(R.id.rl_show_tutorial);
        progressBar = new ProgressDialog(this);

    }

    private void setUpListeners() {

        findViewById(R.id.rl_delete_profile).setOnClickListener(this);
        rl_show_tutorial.setOnClickListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {

            finish();
            overridePendingTransition(R.anim.activity_no_animation, R.anim.right_slide_in);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.rl_delete_profile:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getResources().getString(R.string.delete_profile_prompt));
                // The dialog can be dismissed with back or an outside tap, which leaves the
                // profile untouched.
                builder.setCancelable(true);
                builder.setPositiveButton(getResources().getString(R.string.yes),new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        deleteProfile();
                    }
                });

                builder.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Choosing no only closes the dialog; no request is sent.
                        dialog.cancel();
                    }
                });

                AlertDialog alert = builder.create();
                alert.show();

                break;

            case R.id.rl_show_tutorial:

                // clear removes every key in that preferences file, and apply writes the change in
                // the background without blocking the click.
                tutorialReference.edit().clear().apply();

                RPUtility.setSkipTutorial(getApplicationContext(), false);

                break;
        }
    }

    private void deleteProfile() {

        // The spinner stays until onAPIResponse dismisses it.
        showProgressDialog(getString(R.string.deleting_profile), false);

        Map<String, String> header = RPUtility.getHeader(this);
        // Index 10 is returned as apiIndex in onAPIResponse, which is how the response and its
        // failure are recognised.
        VolleyHelper.getInstance(this).deleteProfile(10, header, this);
    }

    private void showProgressDialog(String message, boolean isCancelable) {

        progressBar.setCancelable(isCancelable);
        progressBar.setMessage(message);
        progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressBar.setProgress(0);
        progressBar.setMax(100);
        progressBar.show();
    }

    private void dismissProgressDialog() {

        progressBar.dismiss();
    }

    @Override
    public void onAPIResponse(boolean success, String response, int responseCode, int apiIndex) {
        // Dismissed before any branch, so the spinner closes for success, server error and network
        // failure alike.
        dismissProgressDialog();

        if (success) {
            switch (apiIndex) {

                case 10:
                    try {
                        JSONObject json = new JSONObject(response);
                        // optBoolean gives false when "hasError" is missing, so such a response
                        // counts as a successful delete.
                        boolean error = json.optBoolean("hasError");
                        String message = json.optString("message");
                        if (!error) {

                            //Delete from database as well
                            RPDatabaseHelper databaseHelper = RPDatabaseHelper.getInstance(this);
                            // Local data is removed only after the server confirms, so a failed
                            // request leaves the stored user and preferences intact.
                            databaseHelper.deleteRippleUser();

                            //Remove push notification count
                            RPUtility.clearNotificationCount(this);

                            //Clear shared preference
                            RPUtility.clearSharedPreference(this);

                            // finish only schedules closing, so the splash screen started next
                            // still opens from this activity.
                            finish();

                            //Navigating to Splash screen
                            Intent intent = new Intent(this, RPSplashScreenActivity.class);
                            startActivity(intent);
                        }
                        else {

                            RPUtility.showAlertDialog(this, getResources().getString(R.string.delete_profile_failed));
                        }

                    }
                    catch (Exception e) {
                        // A response that is not valid JSON shows the same failure alert as a
                        // server-reported error.
                        RPUtility.showAlertDialog(this, getResources().getString(R.string.delete_profile_failed));

                    }
                    break;


            }
        }
        else if (apiIndex == 10) {
            // A request that failed at the network level for index 10 also gets the delete failure
            // alert.
            RPUtility.showAlertDialog(this, getResources().getString(R.string.delete_profile_failed));
        }
    }
}
