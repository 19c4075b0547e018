/*
 * Pairs a response code with a message that has the code appended, so new IabResult(1, "Unable to
 * buy x") reads "Unable to buy x (response 1)"; a result counts as success only for code 0.
 */
package com.game.google_in_billing_helper;

/** A response code (from Google Play's billing service, or negative from IabHelper) and its message. */
public class IabResult {
    private int mResponse;
    private String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message + " (response " + response + ")";
    }

    public String getMessage() {
        return mMessage;
    }

    public boolean isSuccess() {
        return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + mMessage;
    }
}
