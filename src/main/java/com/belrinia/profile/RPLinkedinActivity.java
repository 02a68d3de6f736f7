package com.belrinia.profile;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrinia.R;
import com.belrinia.registrationfragments.RPLinkedIn;

/**
 * Hosts the RPLinkedIn fragment and hands the chosen profile URL back to the caller through
 * setResult.
 */
public class RPLinkedinActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private RelativeLayout rl_titleContainer;
    private LinearLayout ll_searchContainer;
    private EditText et_search;
    private TextView tv_toolbar_title;
    private FrameLayout fl_linkedin_container;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_linkedin);
        init();
        if (savedInstanceState == null) {
            // Both arguments are empty because addLinkedInFragment never reads them.
            addLinkedInFragment("","");
        } else {
            // The restored fragment is made anew, without the flag addFragments sets.
            ((RPLinkedIn) getSupportFragmentManager().findFragmentByTag(RPLinkedIn.class.getSimpleName())).linkedInfromUserProfile(true);
        }
    }

    private void init() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // Blanks the title that setSupportActionBar would otherwise show in the toolbar.
        toolbar.setTitle("");

        rl_titleContainer = (RelativeLayout)toolbar.findViewById(R.id.rl_title_container);
        ll_searchContainer = (LinearLayout)toolbar.findViewById(R.id.ll_search_container);
        et_search = (EditText)toolbar.findViewById(R.id.et_search);

        fl_linkedin_container = (FrameLayout)findViewById(R.id.fl_linkedin_container);

    }

    /**
     * Adds the LinkedIn fragment to the container.
     *
     * @param keyString key string (currently unused)
     * @param hashKey hash key (currently unused)
     */
    public void addLinkedInFragment(String keyString, String hashKey) {
        RPLinkedIn fragment = new RPLinkedIn();
        // Adds the fragment with no animation, off the back stack, under its class's simple name as
        // the tag.
        addFragments(fragment, false, false, true, RPLinkedIn.class.getSimpleName(), R.id.fl_linkedin_container);
    }

    /**
     * Common method used to replace or add fragment to activity
     *
     * @param fragment          RPLinkedIn fragment
     * @param isAnimate         boolean if animation is required
     * @param addToBackStack,   boolean if fragment should be added to back stack
     * @param isAdd,            boolean is fragment will be added or replaced
     * @param fragmentTag,      fragment tag
     * @param containerId,      container id
     */
    private void addFragments(RPLinkedIn fragment, boolean isAnimate, boolean addToBackStack, boolean isAdd, String fragmentTag, int containerId) {

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

        if (isAnimate) {
            fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        }
        if (isAdd) {
            fragmentTransaction.add(containerId, fragment, fragmentTag);
            // Only the add path sets this flag; the replace path never calls it.
            fragment.linkedInfromUserProfile(true);
        }
        else {
            fragmentTransaction.replace(containerId, fragment, fragmentTag);
        }
        if (addToBackStack) {
            // The back-stack entry is named after the tag, so it can be popped by that name.
            fragmentTransaction.addToBackStack(fragmentTag);
        }

        fragmentTransaction.commit();

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {


        switch (item.getItemId()) {


            case android.R.id.home:
                // Up closes without calling setResult, so the caller receives RESULT_CANCELED.
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Callers must check for result code 100, not RESULT_OK, and read the URL from the
     * "linkedIn_profile_url" extra.
     */
    public void setLinkedInProfileUrl(String url) {
       Intent intent = new Intent();
        intent.putExtra("linkedIn_profile_url", url);
        setResult(100, intent);
        finish();
    }
}
