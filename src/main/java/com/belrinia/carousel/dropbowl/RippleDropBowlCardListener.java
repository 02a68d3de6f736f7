/*
 * Declares three callbacks, each taking the RPRippleUser of a card: exchange request, skills and
 * more.
 */
package com.belrinia.carousel.dropbowl;

import com.belrinia.model.RPRippleUser;

public interface RippleDropBowlCardListener {
    public void sendExchangeRequest(RPRippleUser user);

    public void showSkills(RPRippleUser user);

    public void showMore(RPRippleUser user);

}
