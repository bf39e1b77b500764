package app.compliance;

/**
 * ResultListener notifies the interested callers about the result of a request.
 */
public interface ResultListener {

    /**
     * Fired when result is received.
     * @param response received result.
     */
    void onResult(StructuredPropertyResponse response);

    /**
     * Fired when an error occurred during the request.
     * @param errMsg error message describing an error.
     */
    void onError(String errMsg);

}
