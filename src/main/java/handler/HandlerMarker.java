package handler;

/**
 * Marks a response handler subtype; it adds no members.
 */
public interface HandlerMarker {
}
