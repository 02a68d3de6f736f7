/*
 * Shows the terms and the privacy policy as two swipeable tabs. Both tabs are the same fragment
 * class, given a different string resource each, and are placed in a pager adapter along with
 * their titles. The toolbar heading is blanked, and the home button closes the screen with a slide
 * animation.
 */
package com.belrinia.profile;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import com.belrinia.R;
import com.belrinia.dropbowl.adapter.RPPagerAdapter;
import com.belrinia.profile.fragment.RPTermsAndPrivacyFragment;

public class RPTermsAndConditionActivity extends AppCompatActivity {
    private Toolbar toolbar;
    private TextView tv_toolbar_heading;
    private ViewPager vp_pager;
    private TabLayout tl_tabLayout;
    private RPPagerAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_terms_and_conditions);
        initUI();
        setUpListeners();
        setUpTabs(vp_pager);
    }

    private void initUI() {
        toolbar = findViewById(R.id.toolbar);
        tv_toolbar_heading = toolbar.findViewById(R.id.tv_title);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        tv_toolbar_heading.setText("");
        vp_pager = findViewById(R.id.vp_pager);
        setUpTabs(vp_pager);
        tl_tabLayout = findViewById(R.id.tl_tabs);
        // Posting delays linking the tabs until the tab layout has been laid out. By then the
        // pager already has its adapter, from which TabLayout builds its tabs.
        tl_tabLayout.post(new Runnable() {
            @Override public void run() {
                tl_tabLayout.setupWithViewPager(vp_pager);
            }
        });
    }

    private void setUpListeners() {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Closes the screen without setting any result.
            finish();
            overridePendingTransition(R.anim.activity_no_animation, R.anim.right_slide_in);
        }
        return super.onOptionsItemSelected(item);
    }

    private void setUpTabs(ViewPager vp_pager) {
        adapter = new RPPagerAdapter(getSupportFragmentManager(), 2);
        RPTermsAndPrivacyFragment termsFragment = new RPTermsAndPrivacyFragment();
        // The two fragments differ only in the string resource id passed to setMessageId.
        termsFragment.setMessageId(R.string.terms_details);
        RPTermsAndPrivacyFragment privacyFragment = new RPTermsAndPrivacyFragment();
        privacyFragment.setMessageId(R.string.privacy_policy_details);
        // The order of addFragment calls sets the tab order: terms first, privacy policy second.
        adapter.addFragment(termsFragment, getResources().getString(R.string.terms_and_conditions));
        adapter.addFragment(privacyFragment, getResources().getString(R.string.privacy_policy));
        vp_pager.setAdapter(adapter);
    }
}
