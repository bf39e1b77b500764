package quotelist;

/**
 * Told when the quotes adapter of the screen has changed, so that the visible rows are updated.
 */
public interface QuotesListener {
    void onQuotesAdapterChanged();
}
