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
     * The raw response string is forwarded unchanged, so the delegate's Callback type must accept
     * a String.
     */
    public void report(String response) {
        delegate.onSuccess(response);
    }
}
