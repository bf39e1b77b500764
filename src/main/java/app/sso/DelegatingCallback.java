/*
 * Forwards onError and onSuccess to a wrapped callback until clearDelegate sets it to null, after
 * which both calls are dropped without effect.
 */
package app.sso;

import utils.Callback;

public class DelegatingCallback<T> implements Callback<T> {
    public Callback<T> delegate;

    public DelegatingCallback(Callback<T> delegate) {
        this.delegate = delegate;
    }

    @Override
    public void onError(String errorString) {
        if (delegate != null) {
            delegate.onError(errorString);
        }
    }

    @Override
    public void onSuccess(T data) {
        if (delegate != null) {
            delegate.onSuccess(data);
        }
    }

    /**
     * Called by SsoRequest.cancel, so results that arrive after cancellation reach no one.
     */
    public void clearDelegate() {
        this.delegate = null;
    }
}
