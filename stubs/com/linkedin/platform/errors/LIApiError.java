// Stand-in for the LinkedIn Mobile SDK's com.linkedin.platform.errors.LIApiError (the SDK is not served
// by any registry): a failed APIHelper request, an HTTP error status or a connection failure (status -1).
package com.linkedin.platform.errors;

public class LIApiError extends Exception {

    private final int httpStatusCode;

    public LIApiError(int httpStatusCode, String message, Throwable cause) {
        super(message, cause);
        this.httpStatusCode = httpStatusCode;
    }

    @Override
    public String toString() {
        return "LIApiError{httpStatusCode=" + httpStatusCode + ", message=" + getMessage() + "}";
    }
}
