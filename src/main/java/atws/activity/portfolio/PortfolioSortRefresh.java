/*
 * Extends the table's pull-to-refresh helper with a sort banner: a pull only marks a sort refresh
 * as pending, and showSortRefreshed later ends the refresh. If the banner setting is on, it shows
 * a sort-refreshed message for 2000 ms. When the timer fires, the reset runs on the activity's UI
 * thread, turns the persisted banner setting off, refreshes the rows and restores the pull-down
 * text. The message therefore appears once, until the setting is turned on again.
 */
package atws.activity.portfolio;

import android.app.Activity;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import atws.app.R;
import atws.shared.persistent.TwsPersistentSettings;
import atws.shared.ui.table.OneWayScrollPaceableRecyclerView;

import app.layouts.TableRefreshHelper;

import app.resources.AndroidResources;

import utils.TimerThread;

public abstract class PortfolioSortRefresh extends TableRefreshHelper {

    public String bannerText = AndroidResources.getString(R.string.PULL_DOWN_TO_REFRESH_SORT);

    public boolean sortRefreshed;
    public boolean sortRefreshPending;

    public PortfolioSortRefresh(OneWayScrollPaceableRecyclerView listView, SwipeRefreshLayout swipeRefreshLayout) {
        super(listView, swipeRefreshLayout);
    }

    private void resetSortBanner() {
        // A null activity skips the reset entirely, leaving both the setting and the text
        // unchanged.
        if (getActivity4() != null) {
            clearSortState();
            bannerText = AndroidResources.getString(R.string.PULL_DOWN_TO_REFRESH_SORT);
        }
    }

    private void resetSortBannerOnUiThread() {
        if (getActivity4() != null) {
            getActivity4().runOnUiThread(this::resetSortBanner);
        }
    }

    @Override
    public void reloadData() {
        sortRefreshPending = true;
    }

    public String getBannerText() {
        return bannerText;
    }

    public void clearSortState() {
        TwsPersistentSettings.instance.setShowPortfolioPullDownBanner(false);
        refreshRows();
    }

    public void showSortRefreshed() {
        sortRefreshed = true;
        setRefreshEnabled(true);
        // The banner shows only after a pull has set sortRefreshPending; the flag is cleared at
        // the end whether or not the banner showed.
        if (isRefreshBannerNeeded() && sortRefreshPending) {
            bannerText = AndroidResources.getString(R.string.SORT_REFRESHED);
            refreshRows();
            TimerThread.startOneShot("hide banner", 2000, this::resetSortBannerOnUiThread);
        }
        stopRefreshing();
        sortRefreshPending = false;
    }

    public boolean isRefreshBannerNeeded() {
        return sortRefreshed && TwsPersistentSettings.instance.isShowPortfolioPullDownBanner();
    }

    public abstract Activity getActivity4();
}
