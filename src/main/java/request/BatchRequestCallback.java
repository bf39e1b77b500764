package request;

/**
 * Marks a request callback whose replies come in several messages, one batch each: it stays
 * registered for the batches that follow the first.
 */
public interface BatchRequestCallback extends command.PersistentCallback {
}
