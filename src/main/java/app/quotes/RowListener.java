package app.quotes;

/**
 * Told when the data of a quote row has changed, so that its view can be redrawn.
 */
public interface RowListener {

    void onRowChanged(QuotesTableRow row);
}
