/*
 * Partial LoginCallback that logs access errors and unrecognized messages and reports a timestamp
 * of -1; subclasses implement the remaining callbacks.
 */
package login;

import utils.CommonUtils2;

public abstract class AsyncRoAccessAdapter implements LoginCallback {
    /** {@inheritDoc} */
    @Override
    public void onAccessError(String message) {
        CommonUtils2.logErrorMessage("Async RO Access error:" + message);
    }

    /** {@inheritDoc} */
    @Override
    public void onUnrecognizedMessage(String message) {
        // The message text itself is not logged.
        CommonUtils2.logErrorMessage("Async RO Access error: message not recoginzed");
    }

    /** {@inheritDoc} */
    @Override
    public long getTimestamp() {
        return -1;
    }
}
