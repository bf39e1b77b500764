package app.quotes2;

import atws.shared.fenlemex.WatchlistToCcpStorageMgr;

/**
 * The quotes screen a QuotesSubscription is bound to, as the subscription drives it.
 */
public interface QuotesListView {

    void refreshIfNeeded(boolean byInitTabs);

    void showProgressBar();

    void hideProgressBar();

    void openWatchlistLibrary(WatchlistToCcpStorageMgr.LibraryTab portfoliosTab);
}
