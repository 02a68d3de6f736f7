package com.belrinia.notifications.listener;

import com.belrinia.model.RPRippleUser;

/**
 * This listener is responsible to get some action related to action item in list item of exchange notification.
 */

public interface RPExchangeNotificationListener {

    /**
     * this callback method will be called when any column its tap on listView
     *
     * @param rpRippleUser holds data related to tapped column item.
     */
    void openRequest(RPRippleUser rpRippleUser);

    /**
     * this callback method will be called when any column exchange button its tap on listView to exchange
     * the single card
     *
     * @param rpRippleUser holds data related to tapped column item.
     */
    void exchangeCard(RPRippleUser rpRippleUser);

    /**
     * this callback method will be called when any column dismiss button its tap on listView to remove request from list
     *
     * @param rpRippleUser holds data related to tapped column item.
     */
    void dismissRequest(RPRippleUser rpRippleUser);

    /**
     * this callback method will be called when any column accept button its tap on listView to accept request
     *
     * @param rpRippleUser holds data related to tapped column item.
     */
    void acceptCard(RPRippleUser rpRippleUser);
}
