/*
 * Callback contract for four actions on a user card, each receiving the RPRippleUser the action
 * targets.
 */
package com.belrinia.exchange.listener;

import com.belrinia.model.RPRippleUser;

public interface RPCardActionListener {

    void viewProfile(RPRippleUser rpDrop);
    void dismissRequest(RPRippleUser rpDrop);
    void acceptTopCard(RPRippleUser rpDrop);
    void exchangeTopCard(RPRippleUser rpDrop);
}
