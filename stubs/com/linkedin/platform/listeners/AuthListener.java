// Stand-in for the LinkedIn Mobile SDK's com.linkedin.platform.listeners.AuthListener (the SDK is not
// served by any registry): hears how a LinkedIn sign-in ended.
package com.linkedin.platform.listeners;

import com.linkedin.platform.errors.LIAuthError;

public interface AuthListener {

    void onAuthSuccess();

    void onAuthError(LIAuthError error);
}
