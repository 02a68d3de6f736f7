package com.belrinia;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.belrinia.contacts.fragment.RPCardActivityFragment;
import com.belrinia.contacts.fragment.RPCardBackGroundFragment;
import com.belrinia.contacts.fragment.RPCardSkillsFragment;
import com.belrinia.dropbowl.adapter.RPPagerAdapter;
import com.belrinia.model.RPRippleUser;
import com.belrinia.uicontrols.CircleTransform;
import com.belrinia.utility.RPUtility;

import java.io.File;

/**
 * Details of one card: a header with the card's picture, name, job and contact rows, and three
 * tabs for its background, skills and activities. Started with the "rippleUser" extra; the
 * "showSkillTab" extra opens it on the skills tab.
 */
public class RPRippleCardDetailsActivity extends AppCompatActivity {

    private static final int BACKGROUND_TAB_INDEX = 0;
    private static final int SKILL_TAB_INDEX = 1;

    private Toolbar toolbar;
    private ImageView iv_profilePicture;
    private TextView tv_name, tv_jobDesignation, tv_phoneNumber, tv_email, tv_website;
    private ViewPager vp_pager;
    private TabLayout tl_tabLayout;
    private RPPagerAdapter adapter;
    private RPRippleUser rippleUser;
    private boolean showSkill;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ripple_card_details);
        rippleUser = getIntent().getParcelableExtra("rippleUser");
        showSkill = getIntent().getBooleanExtra("showSkillTab", false);
        initUI();
        setUpListeners();
        setRippleCardValues();
        setUpTabs();
    }

    private void initUI() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle("");
        iv_profilePicture = (ImageView) findViewById(R.id.iv_profile_picture);
        tv_name = (TextView) findViewById(R.id.tv_name);
        tv_jobDesignation = (TextView) findViewById(R.id.tv_job);
        tv_phoneNumber = (TextView) findViewById(R.id.tv_phone_number);
        tv_email = (TextView) findViewById(R.id.tv_email);
        tv_website = (TextView) findViewById(R.id.tv_website);
        vp_pager = (ViewPager) findViewById(R.id.vp_pager);
        tl_tabLayout = (TabLayout) findViewById(R.id.tl_tabs);
    }

    private void setUpListeners() {
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.activity_no_animation, R.anim.right_slide_in);
    }

    private void setRippleCardValues() {
        if (rippleUser == null) {
            return;
        }
        tv_name.setText(RPUtility.upperCaseFirst(rippleUser.getFirstName()) + " " + RPUtility.upperCaseFirst(rippleUser.getLastName()));
        tv_jobDesignation.setText(rippleUser.getJob() + "," + rippleUser.getCompany());
        if (rippleUser.getContactNumbers() != null && rippleUser.getContactNumbers().size() > 0) {
            tv_phoneNumber.setText(rippleUser.getContactNumbers().get(0).getPhoneNumber());
            tv_phoneNumber.setVisibility(View.VISIBLE);
        } else {
            tv_phoneNumber.setVisibility(View.GONE);
        }
        if (rippleUser.getContactEmails() != null && rippleUser.getContactEmails().size() > 0) {
            tv_email.setText(rippleUser.getContactEmails().get(0).getEmail());
            tv_email.setVisibility(View.VISIBLE);
        } else {
            tv_email.setVisibility(View.GONE);
        }
        // The literal text "null" counts as no website, as on the notification details screen.
        if (rippleUser.getWebsite() != null && !rippleUser.getWebsite().isEmpty() && !rippleUser.getWebsite().equals("null")) {
            tv_website.setText(rippleUser.getWebsite());
            tv_website.setVisibility(View.VISIBLE);
        } else {
            tv_website.setVisibility(View.GONE);
        }
        // The saved copy of the picture is used when the contacts list has stored one. Picasso
        // rejects an empty path, so a card without a picture keeps the placeholder.
        String localPicture = rippleUser.getProfilePicLocalUrl();
        String pictureUrl = rippleUser.getProfilePicUrl();
        RequestCreator picture = null;
        if (localPicture != null && !localPicture.trim().equals("")) {
            picture = Picasso.with(getApplicationContext()).load(new File(localPicture));
        } else if (pictureUrl != null && !pictureUrl.trim().equals("")) {
            picture = Picasso.with(getApplicationContext()).load(pictureUrl);
        }
        if (picture != null) {
            picture.transform(new CircleTransform(2, ContextCompat.getColor(this, R.color.CCWhite)))
                    .placeholder(R.drawable.profile_pic_placeholder)
                    .error(R.drawable.profile_pic_placeholder)
                    .into(iv_profilePicture);
        } else {
            iv_profilePicture.setImageResource(R.drawable.profile_pic_placeholder);
        }
    }

    private void setUpTabs() {
        // The fragments read the card when their views are made, so each gets it before the
        // pager adds them. The order of addFragment fixes the tab indexes above.
        RPCardBackGroundFragment backGroundFragment = new RPCardBackGroundFragment();
        RPCardSkillsFragment skillsFragment = new RPCardSkillsFragment();
        RPCardActivityFragment activityFragment = new RPCardActivityFragment();
        adapter = new RPPagerAdapter(getSupportFragmentManager(), 3);
        adapter.addFragment(backGroundFragment, getString(R.string.card_details_tab_background));
        adapter.addFragment(skillsFragment, getString(R.string.card_details_tab_skills));
        adapter.addFragment(activityFragment, getString(R.string.card_details_tab_activity));
        // Fragments the manager restored (after a configuration change) are the ones the pager
        // shows, so they get the card as well.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            setRippleCard(fragment);
        }
        setRippleCard(backGroundFragment);
        setRippleCard(skillsFragment);
        setRippleCard(activityFragment);
        vp_pager.setAdapter(adapter);
        tl_tabLayout.setupWithViewPager(vp_pager);
        vp_pager.setCurrentItem(showSkill ? SKILL_TAB_INDEX : BACKGROUND_TAB_INDEX);
    }

    private void setRippleCard(Fragment fragment) {
        if (fragment instanceof RPCardBackGroundFragment) {
            ((RPCardBackGroundFragment) fragment).setRippleCard(rippleUser);
        } else if (fragment instanceof RPCardSkillsFragment) {
            ((RPCardSkillsFragment) fragment).setRippleCard(rippleUser);
        } else if (fragment instanceof RPCardActivityFragment) {
            ((RPCardActivityFragment) fragment).setRippleCard(rippleUser);
        }
    }
}
