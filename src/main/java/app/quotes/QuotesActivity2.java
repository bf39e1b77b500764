package app.quotes;

import app.quotes2.QuotesAdapter;
import app.quotes2.QuotesSubscription;

/**
 * A screen that shows quote pages.
 */
public interface QuotesActivity2 {

    /** The adapter of the page on screen, or null. */
    QuotesAdapter getIQuotesAdapter();

    PageTracker pageTracker();

    QuotesSubscription quotesSubscription();

    /** Whether the screen has its quotes to show, so that changes of its pages can go through it. */
    default boolean canProvideQuotes() {
        return quotesSubscription() != null;
    }
}
