package fa;

/**
 * Replies that arrive under a subscription id.
 */
public interface ResponseHandler {

    /**
     * Receives the replies of one subscription.
     */
    interface ResponseListener {
        String getSubscriptionId();
    }
}
