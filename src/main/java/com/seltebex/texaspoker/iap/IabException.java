package com.seltebex.texaspoker.iap;

/**
 * Exception thrown when something goes wrong with in-app billing.
 */
public class IabException extends Exception {
    IabResult mResult;

    /**
     * @param r
     *            The result from the failed billing operation.
     */
    public IabException(IabResult r) {
        this(r, null);
    }

    /**
     * @param response
     *            The response code of the failed billing operation.
     * @param message
     *            The message describing the failure.
     */
    public IabException(int response, String message) {
        this(new IabResult(response, message));
    }

    /**
     * @param r
     *            The result from the failed billing operation.
     * @param cause
     *            The cause of the exception.
     */
    public IabException(IabResult r, Exception cause) {
        super(r.getMessage(), cause);
        mResult = r;
    }

    /**
     * @param response
     *            The response code of the failed billing operation.
     * @param message
     *            The message describing the failure.
     * @param cause
     *            The cause of the exception.
     */
    public IabException(int response, String message, Exception cause) {
        this(new IabResult(response, message), cause);
    }

    /** Returns the result from the failed billing operation. */
    public IabResult getResult() {
        return mResult;
    }
}
