// Stand-in for the Fast Android Networking library (not served here): a failed request.
package com.androidnetworking.error;

public class ANError extends Exception {
    private final String errorDetail;
    private final int errorCode;

    public ANError(String errorDetail, int errorCode, Throwable cause) {
        super(errorDetail, cause);
        this.errorDetail = errorDetail;
        this.errorCode = errorCode;
    }

    /** "connectionError" when no response came, "responseFromServerError" for a failed status. */
    public String getErrorDetail() {
        return errorDetail;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
