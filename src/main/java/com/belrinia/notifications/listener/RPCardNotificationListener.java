package com.belrinia.notifications.listener;

import com.belrinia.model.RPNotification;

/**
 * This listener is responsible to get some action related to action item in list item of card notifications.
 */

public interface RPCardNotificationListener {

    /**
     * this callback method will be called when any column its tap on listView
     *
     * @param rpNotification holds data related to tapped column item.
     */
    void openRequest(RPNotification rpNotification);
}
