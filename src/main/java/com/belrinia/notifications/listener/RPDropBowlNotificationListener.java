package com.belrinia.notifications.listener;

import com.belrinia.model.RPNotification;

/**
 * This listener is responsible to get some action from drop bowl list
 */

public interface RPDropBowlNotificationListener {

    /**
     * this callback method will be called when any column its tap on listView
     *
     * @param rpNotification holds data related to tapped column item.
     */
    void openNotification(RPNotification rpNotification);


    /**
     * This callback method will be called when any option apply on Drop Bowl
     *
     * @param rippleUserId has user id
     */
    void addOrRemoveCard(String rippleUserId);

}
