package com.belrinia.fragments.dropbowl.explore;

/**
 * Callback for hiding and showing the image layout.
 */
public interface RPDropbowlExploreListener {
    /**
     * Called when the message field is touched, to hide the host's image layout.
     */
    void hideImageLayout();
    void showImageLayout();
}
