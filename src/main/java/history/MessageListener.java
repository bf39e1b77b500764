/*
 * Callback contract for server replies: one method for a failed request and one for incoming alert
 * data.
 */
package history;

public interface MessageListener {
    void onFailure(String body, String reqId, String serverId, Integer parentOrderId);

    void onIncoming(AlertData data);
}
