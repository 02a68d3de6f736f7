package com.belrinia.utility;

import com.belrinia.R;

/**
 * Tutorial step tables and spinner labels. Each tutorial's ID array holds the view of every step;
 * its info array holds the step texts at the same index, so both must keep the same length.
 */
public class RPConstants {

    /**
     * Visibility of a skill the user typed in, rather than picked from the server's list. Skills
     * from the server default to 2.
     */
    public static final int SKILL_VISIBILITY_PRIVATE = 1;

    public static final String[] emailTypes = {"Home", "Work", "Other", "Custom"};
    public static final String[] phoneTypes = {"mobile", "home", "work", "other"};

    /* Saved cards (RPContactsFragment). Steps 0 and 1 are views of the tab activity. */
    public static final int[] rpRippleCardTutorialIDArray = {
            R.id.rl_contacts_tab,
            R.id.rl_profile_tab,
            R.id.rv_ripple_cards,
            R.id.share_panel
    };
    public static final String[] rpRippleCardTutorialInfoArray = {
            "All the cards you have saved are kept here.",
            "Your own card is under Profile.",
            "Swipe through your saved cards. Tap a card to see its details.",
            "Share a card with other people from here."
    };

    /* Own profile (RPProfileViewFragment), from the top of the screen down. */
    public static final int[] rpMyProfileTutorialIDArray = {
            R.id.ib_edit_profile,
            R.id.iv_share,
            R.id.iv_edit_status,
            R.id.iv_edit_website,
            R.id.iv_edit_skills,
            R.id.rl_linkedIn,
            R.id.rl_settings
    };
    public static final String[] rpMyProfileTutorialInfoArray = {
            "Edit your name, job, company and email here.",
            "Share your card through the apps you use.",
            "Tell people what you are up to with a status.",
            "Add a link to your website or portfolio.",
            "Add the skills people can find you by.",
            "Link your LinkedIn profile to fill in your card.",
            "Tutorials and your profile settings are here."
    };

    /* Drop bowls around me (RPDropBowlsAroundMeFragment). */
    public static final int[] rpDropBowlsTutorialIDArray = {
            R.id.tv_create_new_drop_bowl,
            R.id.tv_drop_bowl_explore,
            R.id.lv_drop_bowl_around_me,
            R.id.et_search_box
    };
    public static final String[] rpDropBowlsTutorialInfoArray = {
            "Create a new drop bowl here.",
            "Explore the drop bowls around you.",
            "Drop bowls near you are listed here. Tap one to open it.",
            "Search drop bowls by name."
    };

    /* Card statistics (RPRippleCardStatistics). */
    public static final int[] rpStatisticsTutorialIDArray = {
            R.id.tv_users_in_your_network,
            R.id.tv_viewed,
            R.id.tv_shared,
            R.id.lv_stats
    };
    public static final String[] rpStaticsTutorialInfoArray = {
            "The number of people in your network.",
            "How many times your card was viewed.",
            "How many times your card was shared.",
            "How your card did in each drop bowl."
    };

    /* Exchange card pages (RPTutViewPagerDialogFragment): texts and the icons shown beside them. */
    public static final String[] rpTutViewPagerInfoArray = {
            "People around you who are open to exchanging cards appear here.",
            "Tap a card to send an exchange request.",
            "Requests you receive show up as a stack of cards.",
            "Once both of you agree, each card is saved in the other's network."
    };
    public static final int[] rpTutViewPagerImageIdArray = {
            R.drawable.layer_exchange_card_normal,
            R.drawable.layer_exchange_card_green
    };
}
