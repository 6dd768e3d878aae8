package com.meldelia.googlePay;

/**
 * The outcome of a billing request: a response code and its message.
 */
public class IabResult {
    int mResponse;
    String mMessage;

    /**
     * The message is kept as given, null included.
     */
    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message;
    }

    public String getMessage() {
        return mMessage;
    }
}
