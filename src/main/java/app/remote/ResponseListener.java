package app.remote;

import java.io.InputStream;

/**
 * Receives the outcome of a request run by {@link HttpRequester}.
 */
public interface ResponseListener {

    /**
     * Called with the response of a request that succeeded.
     */
    void applySsoParameters(ResponseData response);

    /**
     * Called with the reason of a request that failed.
     */
    void report(String error);

    /**
     * Called when the server answered 401 for the given URL; false if no further authentication is
     * to be tried.
     */
    boolean onAuthRequired(String url);

    /**
     * True if the response is binary and is read by {@link #readStream(InputStream)} rather than as
     * text.
     */
    boolean isBinaryResponse();

    /**
     * Reads a binary response into the string passed on as the response data.
     */
    String readStream(InputStream in);

    /**
     * True if the request is sent with the session (SSO) credentials.
     */
    boolean isSsoRequired();
}
