package com.belrinia.tutorial;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belrinia.R;
import com.belrinia.registrationfragments.RPPhoneNumberFragment;

import java.util.ArrayList;

/**
 * The one-time sign-up demo: a pager of RPTutImageFragment pages with one dot per page. The button
 * of a page moves to the next page; on the last demo page it reports onRegistrationDemoFinished,
 * after which the host shows the phone number entry.
 * With argument "GotoEnd" (coming back from the OTP step) the pager opens at its end, which is
 * then an RPPhoneNumberFragment page prefilled with "PhoneNumber" (arguments "PhoneNumber" and
 * "SelectedCountry" are handed on to it).
 */
public class RPRegistrationDemoViewPager extends Fragment implements View.OnClickListener {

    private ArrayList<Fragment> demoPages = null;
    private DemoPagerAdapter demoPagerAdapter = null;
    private ViewPager demoViewPager = null;
    private OnRegistrationDemoFinished onRegistrationDemoFinished = null;

    public void setOnRegistrationDemoFinishedListener(OnRegistrationDemoFinished onRegistrationDemoFinished) {
        this.onRegistrationDemoFinished = onRegistrationDemoFinished;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A demo the framework re-created has lost its listener; the activity implementing the
        // interface takes its place.
        if (onRegistrationDemoFinished == null && context instanceof OnRegistrationDemoFinished) {
            onRegistrationDemoFinished = (OnRegistrationDemoFinished) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.rp_registration_demo_layout, container, false);

        Bundle bundle = getArguments();
        boolean gotoEnd = bundle != null && bundle.getBoolean("GotoEnd");

        demoPages = new ArrayList<>();
        addDemoPage(R.drawable.logo, R.string.reg_demo_card_title, R.string.reg_demo_card_text,
                R.string.tutorial_next);
        addDemoPage(R.drawable.rp_tut_image_2, R.string.reg_demo_exchange_title,
                R.string.reg_demo_exchange_text, R.string.tutorial_next);
        addDemoPage(R.drawable.rp_tut_image_1, R.string.reg_demo_sign_up_title,
                R.string.reg_demo_sign_up_text, R.string.sign_up);

        // Back from the OTP step the demo ends in the number entry, showing the number just sent.
        if (gotoEnd) {
            RPPhoneNumberFragment phoneNumberFragment = new RPPhoneNumberFragment();
            Bundle phoneBundle = new Bundle();
            if (bundle.containsKey("PhoneNumber")) {
                phoneBundle.putString("PhoneNumber", bundle.getString("PhoneNumber"));
                phoneBundle.putParcelable("SelectedCountry", bundle.getParcelable("SelectedCountry"));
            }
            phoneNumberFragment.setArguments(phoneBundle);
            demoPages.add(phoneNumberFragment);
        }

        demoViewPager = rootView.findViewById(R.id.vp_registration_demo);
        // The pages are nested in this fragment, so they belong to its child fragment manager.
        demoPagerAdapter = new DemoPagerAdapter(getChildFragmentManager());
        demoViewPager.setAdapter(demoPagerAdapter);
        if (gotoEnd) {
            demoViewPager.setCurrentItem(demoPagerAdapter.getCount() - 1, false);
        }

        CirclePageIndicator indicator = rootView.findViewById(R.id.circle_view_pager_indicator);
        indicator.setViewPager(demoViewPager);
        return rootView;
    }

    private void addDemoPage(int imageId, int titleId, int textId, int buttonTextId) {
        RPTutImageFragment page = RPTutImageFragment.create(
                BitmapFactory.decodeResource(getResources(), imageId),
                getString(titleId), -1, getString(textId), -1, null, getString(buttonTextId));
        page.setButtonClickListener(this);
        demoPages.add(page);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_tut_button:
                if (demoViewPager.getCurrentItem() < demoPagerAdapter.getCount() - 1) {
                    demoViewPager.setCurrentItem(demoViewPager.getCurrentItem() + 1, true);
                } else if (onRegistrationDemoFinished != null) {
                    onRegistrationDemoFinished.onRegistrationDemoFinished();
                }
                break;
        }
    }

    /**
     * The host hands over the country chooser's result (request 9999), which the number entry page
     * started through the activity.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        for (Fragment page : getChildFragmentManager().getFragments()) {
            if (page instanceof RPPhoneNumberFragment) {
                page.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    private class DemoPagerAdapter extends FragmentStatePagerAdapter {

        DemoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return demoPages.get(position);
        }

        @Override
        public int getCount() {
            return demoPages.size();
        }
    }

    /**
     * Told when the user has gone through the demo.
     */
    public interface OnRegistrationDemoFinished {
        void onRegistrationDemoFinished();
    }
}
