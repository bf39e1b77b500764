package orders;

/**
 * Receives the account messages of an order entry subscription.
 */
public interface OrderAccountListener {

    void onInfo(String msg);

    /**
     * @param requestAllocationId the account the message was requested for; null when not known
     */
    void onError(String errorMsg, String error2, String requestAllocationId);
}
