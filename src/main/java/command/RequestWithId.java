package command;

/**
 * A command for a request that keeps its own request id across resends; registering it again
 * replaces the command kept for its previous message id.
 */
public interface RequestWithId {
    String getRequestId();
}
