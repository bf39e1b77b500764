package app.events;

/**
 * What a draggable option chain view carries: the adapter that requests rows as the list moves.
 */
public interface DragPayload {
    void scheduleRowRequest();

    void startScrollListening();
}
