package com.belrinia.profile;

import com.belrinia.model.RPSkill;

/**
 * Implemented by the screen hosting a skill list to handle selection and deletion.
 */
public interface RPSkillListListener {

    /**
     * It is called when a skill is selected
     *
     * @param skill the selected skill
     */
    public void selectedSkill(RPSkill skill);

    /**
     * It is called when a skill is to be deleted
     *
     * @param skill the skill to delete
     */
    public void deleteSkill(RPSkill skill);
}
