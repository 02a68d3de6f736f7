/*
 * Lets the user edit the skills of the profile passed in under "rippleUser". Skills appear as
 * removable chips in a flexbox, more can be picked on a separate add-skills screen or from search
 * results, and saving posts the list to the server. The `skills` list is the working copy: chip
 * click handlers, selectedSkill, deleteSkill and the save response all change it, and the chip
 * container is kept in step by hand. Server replies arrive through onAPIResponse, which tells them
 * apart by the request index given to VolleyHelper (66 for search, 67 for save). Leaving through
 * the home button hands the user object back as the result.
 */
package com.belrinia.profile;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.flexbox.FlexboxLayout;
import com.belrinia.R;
import com.belrinia.RPApplication;
import com.belrinia.controllers.RPDatabaseHelper;
import com.belrinia.model.RPRippleUser;
import com.belrinia.model.RPSkill;
import com.belrinia.network.APIObserver;
import com.belrinia.network.VolleyHelper;
import com.belrinia.utility.RPConstants;
import com.belrinia.utility.RPUtility;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RPSkillsActivity extends AppCompatActivity implements View.OnClickListener, APIObserver, RPSkillListListener {
    RPApplication application;
    private Toolbar toolbar;
    private RPRippleUser rpRippleUser;
    private FlexboxLayout fl_skillContainer;
    private EditText et_search;
    private FlexboxLayout fl_searchSkillContainer;
    private RelativeLayout rl_skillSearch;
    private RelativeLayout rl_searchLoader;
    /**
     * Working copy of the user's skills. It is declared as an ArrayList because
     * putParcelableArrayListExtra in openAddSkillsView needs that type.
     */
    private ArrayList<RPSkill> skills = new ArrayList<>();
    /**
     * Results of the latest search, shown as add-chips. An entry leaves this list when tapped and
     * is offered to `skills` through selectedSkill.
     */
    private List<RPSkill> searchSkills = new ArrayList<>();
    private ProgressDialog progressBar;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_add_skills);
        rpRippleUser = getIntent().getParcelableExtra("rippleUser");
        initUI();
        setUpListeners();
        // showSkills fills `skills` only when the user already has at least one skill, so a user
        // with none lands straight on the add-skills screen.
        showSkills(rpRippleUser);
        if (skills == null || skills.size() == 0) {
            // Posting to the main-thread handler runs openAddSkillsView after onCreate has
            // returned rather than in the middle of it.
            new Handler().post(new Runnable() {
                @Override public void run() {
                    openAddSkillsView();
                }
            });
        }
    }

    private void initUI() {
        toolbar = findViewById(R.id.toolbar);
        et_search = findViewById(R.id.search_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        fl_skillContainer = findViewById(R.id.fl_skills_container);
        fl_searchSkillContainer = findViewById(R.id.fl_search_skills_container);
        rl_skillSearch = findViewById(R.id.rl_skill_search);
        rl_searchLoader = findViewById(R.id.rl_search_loader);
        application = (RPApplication) getApplication();
        // A single dialog is created here and reused by every showProgressDialog and
        // dismissProgressDialog call.
        progressBar = new ProgressDialog(this);
    }

    private void setUpListeners() {
        findViewById(R.id.tv_save_changes).setOnClickListener(this);
        findViewById(R.id.rl_skill_search).setOnClickListener(this);
        findViewById(R.id.rl_container).setOnClickListener(this);
        findViewById(R.id.tv_add_skill).setOnClickListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Returns the user object to the caller under the same key it arrived with. Its skills
            // are whatever setUserSkills last stored in the save response.
            setResult(RESULT_OK, new Intent().putExtra("rippleUser", rpRippleUser));
            finish();
            overridePendingTransition(R.anim.activity_no_animation, R.anim.right_slide_in);
        }
        return super.onOptionsItemSelected(item);
    }

    private void showSkills(RPRippleUser rpRippleUser) {
        // A null user, or a null or empty skill list, leaves both the container and `skills`
        // untouched, so any chips already shown stay.
        if (rpRippleUser != null && rpRippleUser.getUserSkills() != null && rpRippleUser.getUserSkills().size() > 0) {
            // Clearing first means a repeated call, such as the one from onActivityResult,
            // replaces the chips instead of appending duplicates.
            fl_skillContainer.removeAllViews();
            skills.clear();
            skills.addAll(rpRippleUser.getUserSkills());
            LayoutInflater liInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            for (final RPSkill rpSkill : skills) {
                // Each chip's click handler captures its own skill and view, so a tap removes
                // exactly that pair. The list removal matches by RPSkill equality.
                final RelativeLayout skillLayout = (RelativeLayout) liInflater.inflate(R.layout.layout_skill_remove_item, null);
                TextView skillTextView = skillLayout.findViewById(R.id.tv_skill_text);
                // The text is padded with two spaces on each side inside the chip.
                skillTextView.setText("  " + rpSkill.getDisplayText() + "  ");
                fl_skillContainer.addView(skillLayout);
                skillLayout.findViewById(R.id.rl_skill_container).setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        skills.remove(rpSkill);
                        fl_skillContainer.removeView(skillLayout);
                    }
                });

            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.tv_save_changes:
            saveSkills();
            break;
        case R.id.tv_add_skill:
            openAddSkillsView();
            break;
        case R.id.rl_skill_search:
            // A tap on the search overlay clears its results, hides the overlay and the keyboard,
            // and empties the search box.
            fl_searchSkillContainer.removeAllViews();
            rl_skillSearch.setVisibility(View.GONE);
            RPUtility.hideSoftKeyboard(this, getCurrentFocus());
            et_search.setText("");
            break;
        }

    }

    private void openAddSkillsView() {
        Intent intent = new Intent(this, RPAddSkillsActivity.class);
        intent.putParcelableArrayListExtra("skills", skills);
        // Request code 9999 is the one onActivityResult checks for.
        startActivityForResult(intent, 9999);
        overridePendingTransition(R.anim.right_slide_out, R.anim.activity_no_animation);
    }

    private void saveSkills() {
        JSONObject jsonObject = new JSONObject();
        if (application.isOnline()) {
            try {
                // An empty list sends no request and shows no dialog.
                if (skills.size() > 0) {
                    showProgressDialog(getResources().getString(R.string.saving_skills), false);
                    JSONArray skillsJsonArray = new JSONArray();
                    for (RPSkill rpSkill : skills) {
                        // Builds a body of the form {"skills":[...]}, with one object from
                        // getJsonObject per skill, in list order.
                        skillsJsonArray.put(rpSkill.getJsonObject());
                    }
                    jsonObject.put("skills", skillsJsonArray);
                    Map<String, String> header = RPUtility.getHeader(this);
                    // Index 67 is how onAPIResponse recognises the save reply. This activity is
                    // the observer.
                    VolleyHelper.getInstance(this).saveSkills(67, jsonObject, header, this);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            RPUtility.showAlertDialog(this, getResources().getString(R.string.internet_disabled_error_message));
            dismissProgressDialog();
        }
    }

    /**
     * Clears the old results, shows the search overlay with its loader, and requests page 1 of
     * matches for searchString. The reply arrives under index 66.
     */
    private void getSkills(String searchString) {
        JSONObject jsonObject = new JSONObject();
        if (application.isOnline()) {
            try {
                fl_searchSkillContainer.removeAllViews();
                rl_searchLoader.setVisibility(View.VISIBLE);
                rl_skillSearch.setVisibility(View.VISIBLE);
                jsonObject.put("searchString", searchString);
                jsonObject.put("pageNo", 1);
                Map<String, String> header = RPUtility.getHeader(this);
                VolleyHelper.getInstance(this).searchSkills(66, jsonObject, header, this);
            } catch (JSONException e) {
                e.printStackTrace();
                dismissProgressDialog();
            }
        } else {
            RPUtility.showAlertDialog(this, getResources().getString(R.string.internet_disabled_error_message));
            dismissProgressDialog();
        }
    }

    @Override
    public void onAPIResponse(boolean success, String response, int responseCode, int apiIndex) {
        // The dialog and the search loader are hidden on every callback, whether it succeeded or
        // failed. When success is false, nothing else happens and no alert is shown.
        dismissProgressDialog();
        rl_searchLoader.setVisibility(View.GONE);
        if (success) {
            switch (apiIndex) {
            // skill search
            case 66:
                try {
                    JSONObject json = new JSONObject(response);
                    // optBoolean yields false when "hasError" is absent, so a reply without that
                    // key is treated as a success.
                    boolean error = json.optBoolean("hasError");
                    if (!error) {
                        // getJSONObject throws when "model" is missing, and the catch below turns
                        // that into the error alert. optJSONArray yields null when "skills" is
                        // absent, which leaves the results empty.
                        JSONArray skillsJsonArray = json.getJSONObject("model").optJSONArray("skills");
                        searchSkills.clear();
                        if (skillsJsonArray != null) {
                            for (int i = 0; i < skillsJsonArray.length(); i++) {
                                JSONObject skillJsonObj = skillsJsonArray.getJSONObject(i);
                                RPSkill skill = new RPSkill(skillJsonObj);
                                searchSkills.add(skill);
                            }
                        }
                        // When the server found nothing but the box holds text, the typed text is
                        // offered as a single private skill built locally, so the user can still
                        // add it.
                        if (searchSkills.size() == 0 && !et_search.getText().toString().isEmpty()) {
                            RPSkill rpSkill = new RPSkill();
                            rpSkill.setVisbilityType(RPConstants.SKILL_VISIBILITY_PRIVATE);
                            rpSkill.setDisplayText(et_search.getText().toString());
                            searchSkills.add(rpSkill);
                        }
                        LayoutInflater liInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        fl_searchSkillContainer.removeAllViews();
                        for (final RPSkill rpSkill : searchSkills) {
                            final RelativeLayout skillLayout = (RelativeLayout) liInflater.inflate(R.layout.layout_skill_add_item, null);
                            TextView skillTextView = skillLayout.findViewById(R.id.tv_skill_text);
                            skillTextView.setText("  " + rpSkill.getDisplayText() + "  ");
                            fl_searchSkillContainer.addView(skillLayout);
                            // A tap moves the result: it is dropped from searchSkills, handed to
                            // selectedSkill (which may skip it as a duplicate), and its chip is
                            // removed.
                            skillLayout.findViewById(R.id.rl_skill_container).setOnClickListener(new View.OnClickListener() {
                                @Override public void onClick(View v) {
                                    searchSkills.remove(rpSkill);
                                    selectedSkill(rpSkill);
                                    fl_searchSkillContainer.removeView(skillLayout);
                                }
                            });

                        }

                        if (skills.size() > 0) {
                            fl_searchSkillContainer.setVisibility(View.VISIBLE);
                        }

                    } else {
                        RPUtility.showAlertDialog(this, getResources().getString(R.string.error_updating));
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    RPUtility.showAlertDialog(this, getResources().getString(R.string.error_updating));
                }
                break;
            // save skills
            case 67:
                try {
                    JSONObject json = new JSONObject(response);
                    boolean error = json.optBoolean("hasError");
                    if (!error) {
                        JSONArray skillsJsonArray = json.getJSONObject("model").optJSONArray("skills");
                        // The server's reply replaces the local list. Each skill is stamped with
                        // the user's id parsed as an int; a non-numeric id throws, which the catch
                        // below reports as an error.
                        skills.clear();
                        if (skillsJsonArray != null) {
                            for (int i = 0; i < skillsJsonArray.length(); i++) {
                                JSONObject skillJsonObj = skillsJsonArray.getJSONObject(i);
                                RPSkill skill = new RPSkill(skillJsonObj);
                                skill.setRippleUserId(Integer.parseInt(rpRippleUser.getRippleUserId()));
                                skills.add(skill);
                            }
                        }
                        // Storing the saved list on the user and in the local database means the
                        // result returned from the home button reflects the saved state.
                        rpRippleUser.setUserSkills(skills);
                        RPDatabaseHelper databaseHelper = RPDatabaseHelper.getInstance(this);
                        databaseHelper.updateUserDetails(rpRippleUser);
                    } else {
                        RPUtility.showAlertDialog(this, getResources().getString(R.string.error_updating));
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    RPUtility.showAlertDialog(this, getResources().getString(R.string.error_updating));
                }
                break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only an OK result for request 9999 that carries data is handled. The user is read from
        // the "rpRippleUser" extra, and a missing one is ignored.
        if (resultCode == RESULT_OK && requestCode == 9999 && data != null) {
            RPRippleUser rpRippleUser = data.getParcelableExtra("rpRippleUser");
            if (rpRippleUser != null) {
                showSkills(rpRippleUser);
            }
        }

    }

    @Override
    public void selectedSkill(final RPSkill rpSkill) {
        if (rpSkill != null) {
            boolean isFound = false;
            for (RPSkill skill : skills) {
                // Duplicates are detected by skill id, and id -1 never counts as a match. Example:
                // with existing ids 5 and 7, picking 7 adds nothing, picking 9 appends a chip, and
                // a skill with id -1 is always appended.
                if (rpSkill.getSkillId().intValue() != -1 && skill.getSkillId().intValue() == rpSkill.getSkillId().intValue()) {
                    isFound = true;
                    break;
                }
            }
            if (!isFound) {
                skills.add(rpSkill);
                LayoutInflater liInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Builds the same removable chip as showSkills, with its own click handler.
                final RelativeLayout skillLayout = (RelativeLayout) liInflater.inflate(R.layout.layout_skill_remove_item, null);
                TextView skillTextView = skillLayout.findViewById(R.id.tv_skill_text);
                skillTextView.setText("  " + rpSkill.getDisplayText() + "  ");
                fl_skillContainer.addView(skillLayout);
                skillLayout.findViewById(R.id.rl_skill_container).setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        skills.remove(rpSkill);
                        fl_skillContainer.removeView(skillLayout);
                    }
                });
            }
        }
    }

    @Override
    public void deleteSkill(RPSkill rpSkill) {
        // Only removes the skill from the list. Any chip showing it stays in the container.
        skills.remove(rpSkill);
    }

    private void showProgressDialog(String string, boolean isCancelable) {
        // Save passes false, so the user cannot dismiss the dialog while the request is running.
        progressBar.setCancelable(isCancelable);
        progressBar.setMessage(string);
        progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressBar.setProgress(0);
        progressBar.setMax(100);
        progressBar.show();
    }

    private void dismissProgressDialog() {
        progressBar.dismiss();
    }
}
