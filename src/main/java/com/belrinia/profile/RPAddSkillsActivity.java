/*
 * Lets the user pick skills from a paged, searchable list on the server and then sends the chosen
 * set back to the server. Skills passed in the starting intent seed a map keyed by display text.
 * That map is the selection state: tile taps add to it and remove from it, and it decides how each
 * tile is drawn. Search requests go out on launch, on every text change and when a scroll nears
 * the bottom, and one shared response callback rebuilds or extends the tile container while
 * tracking the page number, loading flag and end-of-list flag. Saving posts every selected skill,
 * stores the returned list on the local user record and finishes with that user as the result.
 */
package com.belrinia.profile;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.flexbox.FlexboxLayout;
import com.belrinia.R;
import com.belrinia.RPApplication;
import com.belrinia.components.ScrollViewListener;
import com.belrinia.components.ScrollViewWithListener;
import com.belrinia.controllers.RPDatabaseHelper;
import com.belrinia.model.RPRippleUser;
import com.belrinia.model.RPSkill;
import com.belrinia.network.APIObserver;
import com.belrinia.network.VolleyHelper;
import com.belrinia.utility.RPConstants;
import com.belrinia.utility.RPUtility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity acts as its own API observer, skill-list listener and scroll listener, and tells
 * responses apart by the request index it passes to VolleyHelper: 66 for search and 67 for save.
 */
public class RPAddSkillsActivity extends AppCompatActivity implements View.OnClickListener,APIObserver,RPSkillListListener,ScrollViewListener {

    private Toolbar toolbar;
    private ProgressDialog progressBar;
    private RPApplication application;
    private FlexboxLayout fl_skillContainer;
    private EditText et_search;
    /**
     * Replaced in onCreate by the intent's "skills" list, which is null when that extra is absent;
     * after a successful save it is cleared and refilled with the server's list.
     */
    private ArrayList<RPSkill> skills = new ArrayList<>();
    private ProgressBar pb_progress;
    /**
     * True from the moment a search request is sent until any search response arrives; it stops
     * scroll events from firing a second request.
     */
    private boolean isLoading = false;
    /**
     * Set when a later page returns no skills, and cleared only when a page-1 request is sent.
     */
    private boolean isEndOfList;
    private ScrollViewWithListener sv_skillContainer;
    /**
     * The current selection keyed by display text, so two skills with the same text count as one
     * and a later put replaces the earlier entry.
     */
    private HashMap<String, RPSkill> skillHashMap = new HashMap<>();
    /**
     * Page last requested or reported: reset to 1 on each text change, overwritten by the
     * response's "pageNo", and incremented by scrolling.
     */
    private Integer currentPage = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_search_skills);
        // Each skill passed in is entered into the selection map, so it is drawn as selected and
        // is included in a save even if no search ever shows it.
        skills = getIntent().getParcelableArrayListExtra("skills");
        if (skills != null) {
            for (RPSkill rpSkill : skills) {
                skillHashMap.put(rpSkill.getDisplayText(), rpSkill);
            }
        }
        // initUI must run first, because the listeners and the first search use the views and the
        // application object it looks up.
        initUI();
        setUpListeners();
        // The first search is for page 1 with whatever text the search box holds at this point.
        getSkillsAsync(et_search.getText().toString(), currentPage);
    }

    private void initUI() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        et_search = (EditText) findViewById(R.id.search_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        fl_skillContainer = (FlexboxLayout) findViewById(R.id.fl_skills_container);
        sv_skillContainer = (ScrollViewWithListener) findViewById(R.id.sv_skill_container);
        pb_progress = (ProgressBar) findViewById(R.id.marker_progress);
        et_search.setHint(getResources().getString(R.string.search_skill));
        application = (RPApplication) getApplication();
        // This dialog is shown only while saving; first-page searches use the inline pb_progress
        // bar instead.
        progressBar = new ProgressDialog(this);
    }

    private void setUpListeners() {
        et_search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each edit restarts from page 1, and a page-1 response clears the container, so
                // new results replace the old tiles instead of being appended.
                currentPage = 1;
                getSkillsAsync(s.toString(),1);

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        findViewById(R.id.tv_save_changes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveSkills();
            }
        });
        // Tapping the container background, rather than a tile, only hides the soft keyboard.
        fl_skillContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RPUtility.hideSoftKeyboard(getApplicationContext(), getCurrentFocus());
            }
        });
        sv_skillContainer.setScrollViewListener(this);
    }

    /**
     * Builds {"skills":[...]} from the selection map values, each via getJsonObject. An empty
     * selection still sends the request with an empty array, only without showing the saving
     * dialog. When offline it shows an alert and sends nothing.
     */
    private void saveSkills() {
        JSONObject jsonObject = new JSONObject();
        if (application.isOnline()) {
            try {
                JSONArray skillsJsonArray=new JSONArray();
                if (skillHashMap.values().size() > 0) {
                    showProgressDialog(getResources().getString(R.string.saving_skills), false);
                    for(RPSkill rpSkill : skillHashMap.values())
                    {
                        skillsJsonArray.put(rpSkill.getJsonObject());
                    }
                }
                jsonObject.put("skills",skillsJsonArray);
                Map<String, String> header = RPUtility.getHeader(this);
                // Index 67 routes the reply to the save branch of onAPIResponse.
                VolleyHelper.getInstance(this).saveSkills(67, jsonObject, header, this);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            RPUtility.showAlertDialog(this, getResources().getString(R.string.internet_disabled_error_message));
            dismissProgressDialog();
        }

    }

    /**
     * Sends one search for the given text and page with the body {"searchString":...,
     * "pageNo":...}. A page-1 request shows the inline bar and clears the end-of-list flag so
     * scrolling can page again. isLoading is set only after the body has been built, so a
     * JSONException leaves it unchanged.
     */
    private void getSkills(String searchString, Integer pageNo) {

        JSONObject jsonObject = new JSONObject();
        if (application.isOnline()) {
            try {
                if (pageNo == 1) {
                    showProgressDialog();
                    isEndOfList=false;
                }
                jsonObject.put("searchString", searchString);
                jsonObject.put("pageNo", pageNo);

                Map<String, String> header = RPUtility.getHeader(this);
                isLoading = true;
                // Index 66 routes the reply to the search branch of onAPIResponse.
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
        // Both indicators are hidden on every response, whether search or save and whether it
        // succeeded or failed.
        dismissProgressDialog();
        // Only search replies clear isLoading; a save reply leaves it as it was.
        if (apiIndex == 66) {
            isLoading = false;
        }

        switch (apiIndex) {
            // On success with hasError false, the returned skills replace the user's stored skills
            // and the activity finishes with RESULT_OK. Any other outcome shows the update error
            // and keeps the screen open, so the user can retry.
            case 67:
                if (success) {
                    try {

                        JSONObject json = new JSONObject(response);
                        // optBoolean returns false when "hasError" is missing, so a reply without
                        // that key is treated as success.
                        boolean error = json.optBoolean("hasError");
                        if (error == false) {
                            RPDatabaseHelper databaseHelper=RPDatabaseHelper.getInstance(this);
                            RPRippleUser rpRippleUser=databaseHelper.getUserDetails();
                            JSONArray skillsJsonArray = json.getJSONObject("model").optJSONArray("skills");
                            skills.clear();
                            if (skillsJsonArray != null) {
                                for (int i = 0; i < skillsJsonArray.length(); i++) {
                                    JSONObject skillJsonObj = skillsJsonArray.getJSONObject(i);
                                    RPSkill skill = new RPSkill(skillJsonObj);
                                    // The user id is held as a string on the user record and
                                    // parsed here; each returned skill is stamped with that id
                                    // before it is stored.
                                    skill.setRippleUserId(Integer.parseInt(rpRippleUser.getRippleUserId()));
                                    skills.add(skill);
                                }
                            }
                            rpRippleUser.setUserSkills(skills);
                            databaseHelper.updateUserDetails(rpRippleUser);
                            Intent intent = new Intent();
                            // The updated user is handed back to the caller in the result intent
                            // under "rpRippleUser".
                            intent.putExtra("rpRippleUser",rpRippleUser);
                            setResult(RESULT_OK,intent);
                            finish();
                            overridePendingTransition(R.anim.activity_no_animation, R.anim.right_slide_in);
                        } else {
                            RPUtility.showAlertDialog(this, getResources().getString(R.string.error_updating));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        RPUtility.showAlertDialog(this, getResources().getString(R.string.error_updating));
                    }
                } else {
                    RPUtility.showAlertDialog(this, getResources().getString(R.string.error_updating));
                }
                break;
            case 66:
                if (success) {
                    try {

                        JSONObject json = new JSONObject(response);
                        boolean error = json.optBoolean("hasError");
                        if (error == false) {
                            JSONArray skillsJsonArray = json.getJSONObject("model").optJSONArray("skills");
                            // The server's page number overrides the local counter; optInt gives 0
                            // when "pageNo" is absent.
                            currentPage=json.getJSONObject("model").optInt("pageNo");
                            String searchString=json.getJSONObject("model").optString("searchString");
                            // This local list shadows the field of the same name, so search
                            // results never touch the skills passed in or saved.
                            ArrayList<RPSkill> skills = new ArrayList<>();
                            // With no search text, skills with id -1 from the selection are listed
                            // first on page 1, so they stay visible and can be deselected.
                            if(searchString.isEmpty() && currentPage==1)
                            {
                                for(RPSkill rpSkill : skillHashMap.values())
                                {
                                    if(rpSkill.getSkillId()==-1)
                                    {
                                        skills.add(rpSkill);
                                    }
                                }
                            }
                            if (skillsJsonArray != null) {
                                for (int i = 0; i < skillsJsonArray.length(); i++) {
                                    JSONObject skillJsonObj = skillsJsonArray.getJSONObject(i);
                                    RPSkill skill = new RPSkill(skillJsonObj);
                                    skills.add(skill);
                                }
                            }
                            if(currentPage==1) {

                                // When page 1 comes back empty for non-empty text, one private
                                // skill named after the typed text is offered, so the user can add
                                // a skill the server does not list. For example, typing "Kotlin"
                                // with no match leaves a single "Kotlin" tile. The text is read
                                // from the search box, not from the reply.
                                if(skills.size()==0 && !et_search.getText().toString().isEmpty())
                                {
                                    RPSkill rpSkill=new RPSkill();
                                    rpSkill.setVisbilityType(RPConstants.SKILL_VISIBILITY_PRIVATE);
                                    rpSkill.setDisplayText(et_search.getText().toString());
                                    skills.add(rpSkill);
                                }

                                // Only page 1 clears old tiles; later pages are appended below the
                                // existing ones.
                                fl_skillContainer.removeAllViews();
                            }
                            else if (skillsJsonArray == null || skillsJsonArray.length() == 0)
                            {
                                // A later page that brings no skills marks the end of the list,
                                // so scrolling requests no more pages until a new first-page
                                // request clears the flag.
                                isEndOfList=true;
                            }
                            // Each tile shows the skill text padded with two spaces on each side.
                            // It is drawn as selected (white text, grey background, tick visible)
                            // when its display text is in the selection map, and otherwise as
                            // unselected (grey text, plain background, add icon). For example, a
                            // seeded "Java" appears already ticked when a search returns "Java".
                            LayoutInflater liInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            for (final RPSkill rpSkill : skills) {
                                RelativeLayout skillLayout = (RelativeLayout) liInflater.inflate(R.layout.layout_skill_item, null);
                                final TextView skillTextView = (TextView) skillLayout.findViewById(R.id.tv_skill_text);
                                final ImageView iv_selected=(ImageView) skillLayout.findViewById(R.id.iv_selected);
                                final ImageView iv_add=(ImageView) skillLayout.findViewById(R.id.iv_add);
                                final View rl_divider=skillLayout.findViewById(R.id.rl_divider);
                                skillTextView.setText("  " + rpSkill.getDisplayText() + "  ");
                                rl_divider.setVisibility(View.VISIBLE);
                                if (skillHashMap.get(rpSkill.getDisplayText())!=null) {
                                    TextView tv_skill = (TextView) skillLayout.findViewById(R.id.tv_skill_text);
                                    tv_skill.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.CCWhite));
                                    RelativeLayout rl_container = (RelativeLayout) skillLayout.findViewById(R.id.rl_skill_container);
                                    rl_container.setBackgroundResource(R.drawable.skill_rounded_background_grey);
                                    iv_selected.setVisibility(View.VISIBLE);
                                    iv_add.setVisibility(View.GONE);
                                } else {
                                    TextView tv_skill = (TextView) skillLayout.findViewById(R.id.tv_skill_text);
                                    tv_skill.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.reg_linkedin_text_grey));
                                    RelativeLayout rl_container = (RelativeLayout) skillLayout.findViewById(R.id.rl_skill_container);
                                    rl_container.setBackgroundResource(R.drawable.skill_rounded_background);
                                    iv_selected.setVisibility(View.GONE);
                                    iv_add.setVisibility(View.VISIBLE);

                                }

                                fl_skillContainer.addView(skillLayout);
                                // The listener is on rl_skill_container, so v is that layout and
                                // findViewById on v also matches v itself. The direction of the
                                // toggle is decided by the tick's visibility in the view, not by
                                // the map, so the drawn state and the map must change together.
                                skillLayout.findViewById(R.id.rl_skill_container).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {

                                        ImageView iv_selected=(ImageView) v.findViewById(R.id.iv_selected);
                                        ImageView iv_add=(ImageView) v.findViewById(R.id.iv_add);
                                        if(iv_selected!=null)
                                        {
                                            if(iv_selected.getVisibility()==View.GONE)
                                            {
                                                TextView tv_skill = (TextView) v.findViewById(R.id.tv_skill_text);
                                                tv_skill.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.CCWhite));
                                                RelativeLayout rl_container = (RelativeLayout) v.findViewById(R.id.rl_skill_container);
                                                rl_container.setBackgroundResource(R.drawable.skill_rounded_background_grey);
                                                iv_selected.setVisibility(View.VISIBLE);
                                                iv_add.setVisibility(View.GONE);
                                                selectedSkill(rpSkill);
                                                // Selecting a skill with id -1 clears the search
                                                // box. That triggers a page-1 search with empty
                                                // text, which lists the selected id -1 skills first.
                                                if(rpSkill.getSkillId()==-1)
                                                {
                                                    et_search.setText("");
                                                }
                                            }
                                            else
                                            {
                                                TextView tv_skill = (TextView) v.findViewById(R.id.tv_skill_text);
                                                tv_skill.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.reg_linkedin_text_grey));
                                                RelativeLayout rl_container=(RelativeLayout) v.findViewById(R.id.rl_skill_container);
                                                rl_container.setBackgroundResource(R.drawable.skill_rounded_background);
                                                iv_selected.setVisibility(View.GONE);
                                                iv_add.setVisibility(View.VISIBLE);
                                                // Deselecting removes by display text, so it also
                                                // drops a seeded skill with the same text.
                                                removeSkill(rpSkill);
                                            }
                                        }
                                    }
                                });
                            }

                        } else {
                            RPUtility.showAlertDialog(this, getResources().getString(R.string.error_updating));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        RPUtility.showAlertDialog(this, getResources().getString(R.string.error_updating));
                    }
                }
                break;
        }

    }

    @Override
    public void onClick(View v) {

    }
    /**
     * Posts the request to a Handler created on the calling thread, here the main thread, so the
     * request runs after the current callback returns. From onCreate, that is after onCreate has
     * finished.
     */
    private void getSkillsAsync(final String searchString, final Integer currentPage)
    {
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                getSkills(searchString,currentPage);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The Up button leaves the screen only when the search box is empty, with no result set.
        // Otherwise it just clears the text, which starts a fresh page-1 search, so a second press
        // is needed to leave.
        if(id==android.R.id.home)
        {
            if(et_search.getText().toString().isEmpty()) {
                RPUtility.hideSoftKeyboard(this, getCurrentFocus());
                finish();
                overridePendingTransition(R.anim.activity_no_animation, R.anim.right_slide_in);
            }
            else
            {
                et_search.setText("");
            }
        }
        return super.onOptionsItemSelected(item);

    }
    /**
     * Shows only the inline bar used for first-page searches.
     */
    private void showProgressDialog() {

        pb_progress.setVisibility(View.VISIBLE);

    }

    /**
     * Hides both indicators together. Dismissing a dialog that is not showing has no effect, so
     * this is called on every response and error path.
     */
    private void dismissProgressDialog() {
        pb_progress.setVisibility(View.INVISIBLE);
        progressBar.dismiss();
    }
    /**
     * The saving dialog is a spinner and, as called from saveSkills, cannot be cancelled, so the
     * user waits for the reply.
     */
    private void showProgressDialog(String string, boolean isCancelable) {
        progressBar.setCancelable(isCancelable);
        progressBar.setMessage(string);
        progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressBar.setProgress(0);
        progressBar.setMax(100);
        progressBar.show();
    }

    @Override
    public void selectedSkill(RPSkill rpSkill) {
        // Keyed by display text, so selecting a skill whose text is already selected replaces the
        // stored object.
        skillHashMap.put(rpSkill.getDisplayText(),rpSkill);
    }

    public void removeSkill(RPSkill rpSkill) {
        skillHashMap.remove(rpSkill.getDisplayText());
    }

    @Override
    public void deleteSkill(RPSkill rpSkill) {

    }

    // Requests the next page once the bottom of the list is close to the visible area
    @Override
    public void onScrollChanged(ScrollViewWithListener scrollView, int x, int y, int oldx, int oldy) {
        // diff is the gap between the bottom of the scroll view's last child and the bottom of the
        // visible area. For example, a child bottom of 3000 px, a height of 1000 px and scrollY of
        // 1700 px give 3000 - 2700 = 300 px, which is compared with the pixel value RPUtility
        // returns for 400. Math.abs also counts overscroll past the end.
        View view = (View) scrollView.getChildAt(scrollView.getChildCount() - 1);
        int diff = (view.getBottom() - (scrollView.getHeight() + scrollView
                .getScrollY()));
        if ((Math.abs(diff)) < RPUtility.convertDpTpPixels(getApplicationContext(), 400) && isEndOfList==false && !isLoading) {
            // Every scroll event inside that range with no search pending adds one to the page
            // until the end-of-list flag is set.
            currentPage++;
            // Called directly, not posted through getSkillsAsync. getSkills sets isLoading before
            // sending, which blocks the next scroll events until the reply arrives.
            getSkills(et_search.getText().toString(),currentPage);
        }
    }
}
