// Stand-in for the LinkedIn Mobile SDK's com.linkedin.platform.errors.LIAuthError (the SDK is not served
// by any registry): a failed LinkedIn sign-in.
package com.linkedin.platform.errors;

public class LIAuthError {

    private final String message;

    public LIAuthError(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return "LIAuthError{" + message + "}";
    }
}
