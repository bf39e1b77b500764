package app.clarification;

/**
 * Callback used for notification of clarification result.
 */
public interface ClarificationCallback {

    /**
     * Called with the request's token when clarification fails.
     */
    void onFailure(String token);

    void onSuccess(ClarificationPayload payload);
}
