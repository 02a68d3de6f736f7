package com.belrinia.rpinterface;

import com.belrinia.model.RPRippleUser;

import java.util.ArrayList;

/***
 * Interface to notify UI when contacts have been saved to database.
 *
 */
public interface RPContactListener {
    /***
     * callback method to be invoked when contacts are saved to database.
     *
     * @param listContacts  Contacts saved to database.
     * @param isSaved       isSaved if true then contacts are saved successfully else not.
     */
    void onContactCallBack(final ArrayList<RPRippleUser> listContacts, boolean isSaved);
}
