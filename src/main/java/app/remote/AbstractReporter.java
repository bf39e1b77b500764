package app.remote;

import utils.Callback;

/**
 * A source of responses that passes a response to a delegate callback.
 *
 * @param <T> type of response.
 */
public abstract class AbstractReporter<T> {

    public final Callback<T> delegate;

    /**
     * The delegate is stored as given; report() passes every response to it without checking for
     * null.
     */
    public AbstractReporter(Callback<T> delegate) {
        this.delegate = delegate;
    }

    /**
     * The error text is forwarded unchanged to the delegate.
     */
    public void report(String response) {
        delegate.onError(response);
    }
}
