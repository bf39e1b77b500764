package request;

/**
 * Marks a request callback whose replies come in several messages, one batch each.
 */
public interface BatchRequestCallback {
}
