// Stand-in for the LinkedIn Mobile SDK's com.linkedin.platform.listeners.ApiListener (the SDK is not
// served by any registry): hears the answer to an APIHelper request.
package com.linkedin.platform.listeners;

import com.linkedin.platform.errors.LIApiError;

public interface ApiListener {

    void onApiSuccess(ApiResponse apiResponse);

    void onApiError(LIApiError liApiError);
}
