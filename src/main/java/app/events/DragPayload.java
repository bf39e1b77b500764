package app.events;

import control.Record;

/**
 * What a draggable option chain view carries: the adapter that shows a chain page and requests
 * its rows as the list moves.
 */
public interface DragPayload {
    void scheduleRowRequest();

    void startScrollListening();

    void subscribeDisplayedRowsDelayed();

    void setMarkerVisible(boolean visible);

    void onShown();

    void onStrikesLoaded();

    void notifyDataSetChanged();

    void updateFromRecord(Record record);

    void clear();
}
