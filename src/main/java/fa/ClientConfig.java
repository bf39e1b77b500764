package fa;

/**
 * A request callback that stays registered with the client for the replies of its request.
 */
public interface ClientConfig {

    /**
     * A callback that tells when it wants no more replies.
     */
    interface Completable extends ClientConfig {
        boolean isDone();
    }
}
