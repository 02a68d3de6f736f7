/*
 * Callback through which the activity list's add card asks its host to start adding an activity.
 */
package com.belrinia.contacts.fragment;

public interface RPActivityListener {
    public void addActivity();
}
