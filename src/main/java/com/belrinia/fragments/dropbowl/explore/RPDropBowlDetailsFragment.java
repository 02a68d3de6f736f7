/*
 * Shows one drop bowl's name, description, picture, member count and admin list, and lets the user
 * add or remove admins, open an admin's card details or view the drop bowl's location in a maps
 * app. The host sets the drop bowl and member count through setDropBowl and setUserCount before
 * the view is built; onCreateView then fills the views from that shared dropBowl field. Adding and
 * removing admins both send a request under id 77, and onAPIResponse replaces dropBowl's admin
 * list with the one returned and redraws the rows. A Handler repeatedly shows this tab's tutorial;
 * checkVisibility and onDestroyView stop or restart it.
 */
package com.belrinia.fragments.dropbowl.explore;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.belrinia.R;
import com.belrinia.RPApplication;
import com.belrinia.RPRippleCardDetailsActivity;
import com.belrinia.controllers.RPDatabaseHelper;
import com.belrinia.model.RPDropBowl;
import com.belrinia.model.RPRippleUser;
import com.belrinia.model.RPTutorialModel;
import com.belrinia.network.APIObserver;
import com.belrinia.network.VolleyHelper;
import com.belrinia.rpinterface.RPTutorialDismissListener;
import com.belrinia.tutorial.RPTutorial;
import com.belrinia.uicontrols.CircleTransform;
import com.belrinia.utility.RPSelectRippleCardActivity;
import com.belrinia.utility.RPUtility;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class RPDropBowlDetailsFragment extends Fragment implements APIObserver, RPTutorialDismissListener {
    private RPDropBowlExploreActivity rpDropBowlExploreActivity;

    private View rootView;
    private TextView tv_dropBowlDesc, tv_dropBowlName, tv_dropBowlUserCount;
    private ImageView iv_dropBowlImage;
    private ProgressDialog progressBar;
    private RPApplication application;
    private RPDatabaseHelper databaseHelper;
    private View iv_addAdmin;
    /**
     * Supplied by the host through setUserCount, not read from dropBowl; it only feeds the
     * member-count label.
     */
    private int userCount;

    private LinearLayout ll_adminContainer;
    private RelativeLayout rl_dropBowlLocation;

    /**
     * Set to true the first time the tutorial runnable fires and never set back here, so
     * checkVisibility(true) only reposts the runnable before that first tick.
     */
    private boolean isRunning = false;
    public RPTutorial rpTutorial;
    private Handler tutorialHandler;

    // Shows the tutorial and reschedules itself every 3 seconds
    private Runnable tutorialRunnable = new Runnable() {
        @Override
        public void run() {

            rpTutorial.showTutorial();
            isRunning = true;
            tutorialHandler.postDelayed(tutorialRunnable, 3 * 1000);

            Log.e("DropBowlInfo Status", "running ");

        }
    };
    /**
     * Null until setDropBowl is called; the click handlers and setDropBowlValues check for null,
     * but the admin request builders and onAPIResponse read it directly.
     */
    private RPDropBowl dropBowl;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_drop_bowl_details, null);
        initUI();
        initializeListerners();
        // When hosted by RPDropBowlExploreActivity, that activity's own tutorial is hidden while
        // this tab runs its own.
        if (getActivity() instanceof RPDropBowlExploreActivity) {
            rpDropBowlExploreActivity = (RPDropBowlExploreActivity) getActivity();
            rpDropBowlExploreActivity.rpTutorial.screenVisible(false);
        }
        rpTutorial = new RPTutorial(getActivity(), this);
        rpTutorial.scrollToPosition(null);
        tutorialHandler = new Handler();
        // This needs rpTutorial, so it must run after it is assigned above.
        detailTabTutorial();
        // The first tutorial run comes 3 seconds after the view is built, then the runnable keeps
        // rescheduling itself.
        tutorialHandler.postDelayed(tutorialRunnable, 3 * 1000);
        setDropBowlValues();
        // Admin rows are drawn only here and after a successful admin response; refresh() does not
        // redraw them.
        if (dropBowl != null && dropBowl.getAdmins() != null) {
            showDropBowlAdmins(dropBowl.getAdmins());
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Removing the pending runnable stops the self-rescheduling loop, which would otherwise
        // keep calling showTutorial after this view is torn down.
        if (tutorialHandler != null) {
            tutorialHandler.removeCallbacks(tutorialRunnable);
        }
        super.onDestroyView();
    }

    private void initUI() {
        tv_dropBowlDesc = (TextView) rootView.findViewById(R.id.tv_drop_bowl_description);
        iv_dropBowlImage = (ImageView) rootView.findViewById(R.id.iv_drop_bowl_picture);
        tv_dropBowlName = (TextView) rootView.findViewById(R.id.tv_drop_bowl_name);
        tv_dropBowlUserCount = (TextView) rootView.findViewById(R.id.tv_drop_bowl_user_count);
        ll_adminContainer = (LinearLayout) rootView.findViewById(R.id.ll_admins_container);
        rl_dropBowlLocation = (RelativeLayout) rootView.findViewById(R.id.rl_drop_bowl_location);
        iv_addAdmin = rootView.findViewById(R.id.iv_add_admin);
        application = ((RPApplication) getActivity().getApplication());
        databaseHelper = RPDatabaseHelper.getInstance(getContext());
        progressBar = new ProgressDialog(getContext());
    }

    private void initializeListerners() {
        iv_addAdmin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startRippleCardSelectActivity();
            }
        });
        rl_dropBowlLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dropBowl != null) {
                    locateOnMap(dropBowl);
                }
            }
        });
    }

    /**
     * Expects a JSON array of rippleUserId strings. For example ["5","9"] is sent as
     * {"dropBowlId": id, "admins": [{"rippleUserId":"5"},{"rippleUserId":"9"}]}. When offline
     * nothing is sent and no dialog appears.
     */
    public void addAdmins(JSONArray selectedAdmins) {
        if (application.isOnline()) {
            try {
                showProgressDialog(getString(R.string.adding_admins), false);
                JSONArray admins = new JSONArray();
                for (int i = 0; i < selectedAdmins.length(); i++) {
                    String rippleUserId = selectedAdmins.getString(i);
                    JSONObject admin = new JSONObject();
                    admin.put("rippleUserId", rippleUserId);
                    admins.put(admin);
                }
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("dropBowlId", dropBowl.getDropBowlId());
                jsonObject.put("admins", admins);
                Map<String, String> header = RPUtility.getHeader(getContext());
                VolleyHelper volleyHelper = VolleyHelper.getInstance(getContext());
                // Request id 77 is shared with removeAdmin, so both replies go through the same
                // branch of onAPIResponse.
                volleyHelper.addDropBowlAdmin(77, jsonObject, header, this);
            } catch (Exception e) {
                e.printStackTrace();
                dismissProgressDialog();
            }
        }
    }

    /**
     * Sends the same body shape as addAdmins but with a single admin entry, under the same request
     * id 77.
     */
    private void removeAdmin(RPRippleUser rpRippleUser) {
        if (application.isOnline()) {
            try {
                showProgressDialog(getString(R.string.removing_admin), false);
                JSONArray admins = new JSONArray();
                String rippleUserId = rpRippleUser.getRippleUserId();
                JSONObject admin = new JSONObject();
                admin.put("rippleUserId", rippleUserId);
                admins.put(admin);
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("dropBowlId", dropBowl.getDropBowlId());
                jsonObject.put("admins", admins);
                Map<String, String> header = RPUtility.getHeader(getContext());
                VolleyHelper volleyHelper = VolleyHelper.getInstance(getContext());
                volleyHelper.removeDropBowlAdmin(77, jsonObject, header, this);
            } catch (Exception e) {
                e.printStackTrace();
                dismissProgressDialog();
            }
        }
    }

    @Override
    public void onAPIResponse(boolean status, String response, int error, int requestId) {
        // The dialog is dismissed before the request id is checked, so every reply closes it,
        // whatever its status.
        dismissProgressDialog();
        switch (requestId) {
            case 77:
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // A missing "hasError" reads as false, so a reply without it is handled as a
                    // success.
                    boolean error1 = jsonObject.optBoolean("hasError");
                    if (!error1) {
                        JSONObject modelObject = jsonObject.optJSONObject("model");
                        if (modelObject != null) {
                            JSONArray jsonArray = modelObject.optJSONArray("admins");
                            // If "model" or its "admins" array is absent, the current admins and
                            // rows are left unchanged.
                            if (jsonArray != null) {
                                List<RPRippleUser> rpRippleUsers = new ArrayList<>();
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject dropBowlAdmin = jsonArray.getJSONObject(i);
                                    // getJSONObject throws when an entry has no "rippleUser"; the
                                    // catch below then drops the whole reply, because setAdmins
                                    // runs only after the loop finishes.
                                    RPRippleUser rpRippleUser = new RPRippleUser(dropBowlAdmin.getJSONObject("rippleUser"));
                                    rpRippleUsers.add(rpRippleUser);
                                }
                                // The reply's list replaces the stored admins outright, so the
                                // rows always show what the last successful add or remove
                                // returned.
                                dropBowl.setAdmins(rpRippleUsers);
                                showDropBowlAdmins(rpRippleUsers);
                                if (rpDropBowlExploreActivity != null) {
                                    // Tells the hosting explore activity that the drop bowl
                                    // changed, only when this fragment is hosted by it.
                                    rpDropBowlExploreActivity.setRefresh(true);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    private void showAdminDetails(RPRippleUser rpRippleUser) {
        Intent cardDetailIntent = new Intent(getActivity(), RPRippleCardDetailsActivity.class);
        cardDetailIntent.putExtra("rippleUser", rpRippleUser);
        startActivity(cardDetailIntent);
        getActivity().overridePendingTransition(R.anim.right_slide_out, R.anim.activity_no_animation);
    }

    private void startRippleCardSelectActivity() {
        Intent intent = new Intent(getActivity(), RPSelectRippleCardActivity.class);
        intent.putExtra("sharedObjectId", "");
        // Started from the activity rather than the fragment, so the selection result goes to the
        // hosting activity's onActivityResult under request code 33345, not to this fragment.
        getActivity().startActivityForResult(intent, 33345);
        getActivity().overridePendingTransition(R.anim.right_slide_out, R.anim.activity_no_animation);
    }

    private void setDropBowlValues() {
        if (dropBowl != null) {
            tv_dropBowlName.setText(dropBowl.getDropBowlName());
            tv_dropBowlDesc.setText(dropBowl.getDropBowlDescription());
            Picasso.with(getActivity())
                    .load(dropBowl.getDropBowlImageURL())
                    .placeholder(R.drawable.profile_pic_placeholder)
                    .error(R.drawable.profile_pic_placeholder)
                    .into(iv_dropBowlImage);
            // Plural choice: a userCount of 0 or 1 uses R.string.member, and 2 or more uses
            // R.string.members, for example "2 " plus the members string.
            if (userCount > 1) {
                tv_dropBowlUserCount.setText(userCount + " " + getResources().getString(R.string.members));
            } else {
                tv_dropBowlUserCount.setText(userCount + " " + getResources().getString(R.string.member));
            }
            // Only the exact string "true" shows the add-admin button; any other value, including
            // "false", makes it invisible while it still takes up its space.
            if (dropBowl.getEditable().equals("true")) {
                iv_addAdmin.setVisibility(View.VISIBLE);
            } else {
                iv_addAdmin.setVisibility(View.INVISIBLE);
            }
        }
    }

    private void showDropBowlAdmins(List<RPRippleUser> rpRippleUsers) {
        if (rpRippleUsers != null) {
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Clearing first means repeated calls, such as after each admin response, rebuild the
            // list instead of appending duplicate rows.
            ll_adminContainer.removeAllViews();
            for (final RPRippleUser rpRippleUser : rpRippleUsers) {
                // Assumes a numeric rippleUserId, since parseInt throws NumberFormatException
                // otherwise. The local-contact flag is stored on the user object as well as used
                // for the row's indicator below.
                Boolean contactPresentLocal = databaseHelper.checkContactRippleUser(Integer.parseInt(rpRippleUser.getRippleUserId()));
                rpRippleUser.setIsContactPresentLocally(contactPresentLocal);
                View view = inflater.inflate(R.layout.layout_drop_bowl_admin_row, null);
                ImageView icon = (ImageView) view.findViewById(R.id.thumbnail_icon);
                TextView firstLine = (TextView) view.findViewById(R.id.firstLine);
                TextView secondLine = (TextView) view.findViewById(R.id.secondLine);
                RelativeLayout rl_container = (RelativeLayout) view.findViewById(R.id.rl_container);
                View rl_statusContainer = view.findViewById(R.id.rl_status_container);
                TextView view1 = (TextView) view.findViewById(R.id.tv_status);
                View rl_present = view.findViewById(R.id.rl_present);
                icon.setVisibility(View.VISIBLE);
                firstLine.setText(RPUtility.upperCaseFirst(rpRippleUser.getFirstName()) + " "
                        + RPUtility.upperCaseFirst(rpRippleUser.getLastName()));
                secondLine.setText(rpRippleUser.getJob() + "," + rpRippleUser.getCompany());

                // A null or empty status hides its container completely (GONE), so the row does
                // not keep a blank gap.
                if (rpRippleUser.getStatus() == null || rpRippleUser.getStatus().isEmpty()) {
                    rl_statusContainer.setVisibility(View.GONE);
                } else {
                    view1.setText(rpRippleUser.getStatus());
                    rl_statusContainer.setVisibility(View.VISIBLE);
                }
                Picasso.with(getContext())
                        .load(rpRippleUser.getThumbnail())
                        .transform(new CircleTransform(2, ContextCompat.getColor(getContext(), R.color.CCWhite)))
                        .placeholder(R.drawable.thumb_image_place_holder)
                        .error(R.drawable.thumb_image_place_holder)
                        .into(icon);

                rl_container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showAdminDetails(rpRippleUser);
                    }
                });
                // The owner's row never gets a remove button, and neither does any row when
                // editable is exactly "false". Otherwise the button is shown and bound to this
                // row's user, which the anonymous listener captures through the final loop
                // variable.
                if (dropBowl.getOwner().getRippleUserId().equals(rpRippleUser.getRippleUserId())
                        || dropBowl.getEditable().equals("false")) {
                    view.findViewById(R.id.rl_remove_admin).setVisibility(View.INVISIBLE);
                } else {
                    view.findViewById(R.id.rl_remove_admin).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.rl_remove_admin).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            removeAdmin(rpRippleUser);
                        }
                    });
                }
                // Shows the indicator only when the database check above found this user among the
                // local contacts.
                if (rpRippleUser.isContactPresentLocally()) {
                    rl_present.setVisibility(View.VISIBLE);
                } else {
                    rl_present.setVisibility(View.GONE);
                }
                ll_adminContainer.addView(view);
            }
        }
    }

    /**
     * Non-cancelable in both callers, so the spinner stays until dismissProgressDialog runs from
     * the response handler or from an exception path.
     */
    private void showProgressDialog(String msg, boolean cancelable) {
        progressBar.setCancelable(cancelable);
        progressBar.setMessage(msg);
        progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressBar.setProgress(0);
        progressBar.setMax(100);
        progressBar.show();
    }

    private void dismissProgressDialog() {
        progressBar.dismiss();
    }

    public void setDropBowl(RPDropBowl dropBowl) {
        this.dropBowl = dropBowl;
    }

    public int getUserCount() {
        return userCount;
    }

    public void setUserCount(int userCount) {
        this.userCount = userCount;
    }

    /**
     * Re-applies name, description, picture, count and add-button visibility from the current
     * dropBowl and userCount; the admin rows are left as they are.
     */
    public void refresh() {
        setDropBowlValues();
    }

    /**
     * Called with false when this tab is hidden, to cancel the pending tutorial run; with true it
     * starts a fresh Handler and schedules the runnable again after 3 seconds, but only when
     * isRunning is still false.
     */
    public void checkVisibility(boolean b) {
        if (!b) {
            if (tutorialHandler != null && tutorialRunnable != null) {
                tutorialHandler.removeCallbacks(tutorialRunnable);
                Log.e("DropBowlInfo Status", "Stopped ");
            }
        } else {
            if (!isRunning) {
                tutorialHandler = new Handler();
                tutorialHandler.postDelayed(tutorialRunnable, 3 * 1000);
            }
        }
    }

    /**
     * Registers one tutorial step for the info tab, with order 1 and the key "drop_bowl_detail_4",
     * marked as not yet shown. Its target view is looked up in the activity's layout rather than
     * in this fragment's rootView.
     */
    public void detailTabTutorial() {
        RPTutorialModel rpTutorialModel = new RPTutorialModel();
        rpTutorialModel.setHeading(getResources().getString(R.string.DROP_BOWL_INFO_HEADING));
        rpTutorialModel.setSubHeading(getResources().getString(R.string.INFO_TAB_SUB_HEAD));
        rpTutorialModel.setPadding(20);
        rpTutorialModel.setOnScreen(getResources().getString(R.string.DROP_BOWLS));
        rpTutorialModel.setShown(false);
        rpTutorialModel.setOrder(1);
        rpTutorialModel.setConstant("drop_bowl_detail_4");
        rpTutorialModel.setView(getActivity().findViewById(R.id.ll_info));
        rpTutorial.addTutorials(rpTutorialModel);
    }

    /**
     * Required by RPTutorialDismissListener; this fragment takes no action when a tutorial is
     * dismissed or shown.
     */
    @Override
    public void onDismiss() {

    }

    @Override
    public void onShow() {

    }

    /**
     * The URI puts the coordinates in both the geo: part and the query, with the drop bowl's name
     * in parentheses as the pin's label, for example "geo:12.5,77.1?q=12.5,77.1(Name)".
     */
    private void locateOnMap(RPDropBowl dropBowl) {
        // Create a Uri from an intent string. Use the result to create an Intent.
        Uri gmmIntentUri = Uri.parse("geo:" + dropBowl.getLatitude() + "," + dropBowl.getLongitude() + "?q=" + dropBowl.getLatitude() + "," + dropBowl.getLongitude() + "(" + dropBowl.getDropBowlName() + ")");
// Create an Intent from gmmIntentUri. Set the action to ACTION_VIEW
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
// Make the Intent explicit by setting the Google Maps package
        mapIntent.setPackage("com.google.android.apps.maps");
// Attempt to start an activity that can handle the Intent
        if (mapIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            // Starts the maps app only if resolveActivity finds an activity for the intent; when
            // none is installed the click does nothing.
            startActivity(mapIntent);
        }
    }
}
