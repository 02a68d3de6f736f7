package com.belrinia.listener;

import com.belrinia.model.RPRippleUser;

/**
 * Callback contract with four actions, each receiving the RPRippleUser it concerns.
 */
public interface RPExchangeRequestListener {
    void dismissRequest(RPRippleUser user);
    void acceptCard(RPRippleUser user);
    void exchangeCard(RPRippleUser user);
    void showRippleCard(RPRippleUser user);
}
