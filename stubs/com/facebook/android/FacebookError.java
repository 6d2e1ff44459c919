/* Stand-in for the Facebook Android SDK's FacebookError: an error answer of the Graph API. */
package com.facebook.android;

public class FacebookError extends RuntimeException {
    private final String errorType;
    private final int errorCode;

    public FacebookError(String message, String type, int code) {
        super(message);
        errorType = type;
        errorCode = code;
    }

    public String getErrorType() {
        return errorType;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
