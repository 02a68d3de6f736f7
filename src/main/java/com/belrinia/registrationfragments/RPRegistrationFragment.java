package com.belrinia.registrationfragments;

/**
 * This Interface to provide implementation of flow movement in each fragment
 */
public interface RPRegistrationFragment {
    /**
     * Called to move forward or back through the registration flow.
     */
    void next();
    void previous();
}
