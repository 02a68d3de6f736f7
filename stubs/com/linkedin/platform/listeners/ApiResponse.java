// Stand-in for the LinkedIn Mobile SDK's com.linkedin.platform.listeners.ApiResponse (the SDK is not
// served by any registry): the successful answer of an APIHelper request.
package com.linkedin.platform.listeners;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiResponse {

    private final int statusCode;
    private final String responseData;

    public ApiResponse(int statusCode, String responseData) {
        this.statusCode = statusCode;
        this.responseData = responseData;
    }

    /**
     * The answer's body as JSON, or null when the body is not a JSON object.
     */
    public JSONObject getResponseDataAsJson() {
        try {
            return new JSONObject(responseData);
        } catch (JSONException e) {
            return null;
        }
    }
}
