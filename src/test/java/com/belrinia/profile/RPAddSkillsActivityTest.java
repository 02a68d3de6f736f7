package com.belrinia.profile;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.belrinia.AppLauncher;
import com.belrinia.R;
import com.belrinia.RPTabActivity;
import com.belrinia.TestUser;
import com.belrinia.controllers.RPDatabaseHelper;
import com.belrinia.fragments.OtherUser;
import com.belrinia.model.RPSkill;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class RPAddSkillsActivityTest {

    /**
     * A skill nobody has yet is offered from the search text, chosen, saved on the server and
     * shown on my card.
     */
    @Test
    public void newSkillIsSavedAndShownOnMyCard() throws Exception {
        RPTabActivity tabs = ProfileSteps.openProfile("Katherine", "Johnson");
        tabs.findViewById(R.id.rl_skills).performClick();
        String skill = addNewSkill(tabs);

        List<RPSkill> saved = RPDatabaseHelper.getInstance(tabs).getUserDetails().getUserSkills();
        assertEquals(1, saved.size());
        assertEquals(skill, saved.get(0).getDisplayText());
        ViewGroup shown = tabs.findViewById(R.id.fl_skills_container);
        assertEquals(1, shown.getChildCount());
        assertEquals(skill, chipText(shown.getChildAt(0)));
    }

    /** From the home slide: the skill saved there is on the profile opened next. */
    @Test
    public void skillAddedFromHomeShowsOnTheProfile() throws Exception {
        ProfileSteps.freshInstall();
        RPTabActivity tabs = (RPTabActivity) TestUser.register(TestUser.newNumber(), "Mary", "Jackson");
        AppLauncher.clickHomeSlide(tabs, 1);
        String skill = addNewSkill(tabs);

        tabs.findViewById(R.id.rl_profile_tab).performClick();
        AppLauncher.idle(Duration.ofMillis(500));
        ViewGroup shown = tabs.findViewById(R.id.fl_skills_container);
        assertEquals(1, shown.getChildCount());
        assertEquals(skill, chipText(shown.getChildAt(0)));
    }

    /** A search with three pages of skills, on a small phone: scrolling down brings every page, the third too. */
    @Test
    @Config(qualifiers = "w240dp-h320dp")
    public void scrollingLoadsEveryPageOfASearch() throws Exception {
        RPTabActivity tabs = ProfileSteps.openProfile("Dorothy", "Vaughan");
        String prefix = "Tide " + UUID.randomUUID().toString().substring(0, 8);
        JSONArray many = new JSONArray();
        for (int i = 10; i < 35; i++) {
            many.put(new JSONObject().put("skillDisplayText", prefix + " forecasting of coastal waters " + i).put("visibilityType", 2));
        }
        OtherUser.register("Grace", "Hopper").call("userskillservice/saveskills", new JSONObject().put("skills", many));
        tabs.findViewById(R.id.rl_skills).performClick();
        RPAddSkillsActivity skills = ProfileSteps.next(tabs, RPAddSkillsActivity.class);
        ScrollView list = skills.findViewById(R.id.sv_skill_container);
        ViewGroup chips = skills.findViewById(R.id.fl_skills_container);
        ((EditText) skills.findViewById(R.id.search_bar)).setText(prefix);
        AppLauncher.waitUntil(() -> {
            list.fullScroll(View.FOCUS_DOWN);
            return chips.getChildCount() == 25;
        }, 15000, "all three pages of the search");
    }

    /** On the skills screen the tabs opened: a new skill typed, chosen and saved; the result handed back. */
    private static String addNewSkill(RPTabActivity tabs) throws Exception {
        RPAddSkillsActivity skills = ProfileSteps.next(tabs, RPAddSkillsActivity.class);
        ViewGroup chips = skills.findViewById(R.id.fl_skills_container);
        String skill = "Orbit " + UUID.randomUUID().toString().substring(0, 8);
        ((EditText) skills.findViewById(R.id.search_bar)).setText(skill);
        AppLauncher.waitUntil(() -> chips.getChildCount() == 1
                && chipText(chips.getChildAt(0)).equals(skill), 15000, "the typed skill to be offered");
        chips.getChildAt(0).findViewById(R.id.rl_skill_container).performClick();
        AppLauncher.waitUntil(() -> ((EditText) skills.findViewById(R.id.search_bar)).getText().length() == 0, 5000, "the search to clear");

        skills.findViewById(R.id.tv_save_changes).performClick();
        ProfileSteps.returnResult(tabs, skills);
        return skill;
    }

    private static String chipText(View chip) {
        return ((TextView) chip.findViewById(R.id.tv_skill_text)).getText().toString().trim();
    }
}
