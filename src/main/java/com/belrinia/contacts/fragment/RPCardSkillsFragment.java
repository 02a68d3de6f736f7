/*
 * Renders a contact's skills as a wrapping row of items in a FlexboxLayout. The user is set
 * through setRippleCard before the view is created. setUpSkillView then inflates one skill item
 * per RPSkill and adds it to the container, or hides the container when the user has a null or
 * empty skill list.
 */
package com.belrinia.contacts.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.flexbox.FlexboxLayout;
import com.belrinia.R;
import com.belrinia.model.RPRippleUser;
import com.belrinia.model.RPSkill;

public class RPCardSkillsFragment extends Fragment {

    private View rootView;
    private RPRippleUser rippleUser;
    private FlexboxLayout fl_skillContainer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_card_skills, null);
        initUI();
        initializeListerners();
        setUpSkillView();
        return rootView;
    }

    private void initUI() {
        fl_skillContainer = (FlexboxLayout) rootView.findViewById(R.id.rl_skills_container);
    }

    private void initializeListerners() {
    }

    private void setUpSkillView() {
        // With no user set, the container keeps whatever visibility the layout XML gives it.
        if (rippleUser != null) {
            LayoutInflater liInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if (rippleUser.getUserSkills() != null && !(rippleUser.getUserSkills().size() == 0)) {
                fl_skillContainer.setVisibility(View.VISIBLE);
                for (RPSkill rpSkill : rippleUser.getUserSkills()) {
                    // Inflated with a null parent, so the item's root layout parameters from its
                    // XML are not applied before addView.
                    RelativeLayout skillLayout = (RelativeLayout) liInflater.inflate(R.layout.layout_skill_item, null);
                    TextView skillTextView = (TextView) skillLayout.findViewById(R.id.tv_skill_text);
                    // Two spaces on each side pad the label inside its item.
                    skillTextView.setText("  " + rpSkill.getDisplayText() + "  ");
                    // Items are appended in the order the skill list returns them.
                    fl_skillContainer.addView(skillLayout);
                }
            } else {
                fl_skillContainer.setVisibility(View.GONE);
            }
        }
    }

    public void setRippleCard(RPRippleUser rippleUser) {
        this.rippleUser = rippleUser;
    }
}
