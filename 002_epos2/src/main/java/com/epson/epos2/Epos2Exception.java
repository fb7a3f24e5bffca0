package com.epson.epos2;

/**
 * Thrown by the library's calls with the status that the call or the native layer reported.
 */
public class Epos2Exception extends Exception {
    private int mErrorStatus = 0;

    public Epos2Exception(int errorStatus) {
        super("status " + errorStatus);
        mErrorStatus = errorStatus;
    }

    /**
     * Get error status
     *
     * @return error status
     */
    public int getErrorStatus() {
        return mErrorStatus;
    }
}
