package app.quotes;

import java.util.List;

import atws.shared.fenlemex.WatchlistToCcpStorageMgr;

/**
 * What a quotes screen's subscription offers: its pages, its rows and the listener of the
 * watchlists stored on the server.
 */
public interface IQuotesSubscription {

    PageTracker pageTracker();

    void setNeedsReload(boolean needsReload);

    List<QuotesTableRow> getAllRows();

    WatchlistToCcpStorageMgr.WatchlistListener getWatchlistListener();
}
