/*
 * Callbacks a carousel card makes for share, front-face taps and the skill-count item.
 */
package com.belrinia.carousel;

import com.belrinia.model.RPRippleUser;

public interface RippleCardListener {
    public void shareCard(RPRippleUser contact);
    public void showMore(RPRippleUser contact);
    public void showSkills(RPRippleUser contact);
}
