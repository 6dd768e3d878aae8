package com.meldelia.googlePay;

public class IabException extends Exception{

    IabResult mResult;

    /**
     * 构造函数
     *
     * @param response  结果
     * @param message   信息
     */
    public IabException(int response, String message) {
        this(new IabResult(response, message));
    }

    /**
     * 构造函数
     *
     * @param result    结果
     */
    public IabException(IabResult result) {
        // The cast selects the (IabResult, Exception) constructor and leaves the cause empty.
        this(result, (Exception) null);
    }

    /**
     * 构造函数
     *
     * @param response  结果
     * @param message   信息
     * @param cause     原因
     */
    public IabException(int response, String message, Exception cause) {
        this(new IabResult(response, message), cause);
    }

    /**
     * 构造函数
     *
     * @param result    结果
     * @param cause     原因
     */
    public IabException(IabResult result, Exception cause) {
        // The message is taken from the result, so getMessage() always matches the result's
        // message; result must not be null.
        super(result.getMessage(), cause);
        mResult = result;
    }

    public IabResult getResult() {
        return mResult;
    }

}
