package app.platform;

import atws.shared.fenlemex.WatchlistToCcpStorageMgr;

/**
 * The session's sync of the watchlists and scanners with the CCP cloud. It starts once the user is
 * logged in, from clean session flags, so that the sync calls that follow run; it stops on logout,
 * dropping what the session's sync held (its flags and subscribed watchlist ids).
 */
public class SyncManager {
    private volatile boolean m_syncing;

    public void startSync() {
        WatchlistToCcpStorageMgr.resetState();
        m_syncing = true;
    }

    public void stopSync() {
        m_syncing = false;
        WatchlistToCcpStorageMgr.resetState();
    }
}
