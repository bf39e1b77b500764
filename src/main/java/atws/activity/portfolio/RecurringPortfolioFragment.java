/*
 * Fragment contract that PortfolioDataSubscription casts to: it receives record updates and
 * TorviTec refreshes and supplies the counter callback.
 */
package atws.activity.portfolio;

import atws.activity.base.BaseActivityDelegate;

import app.records.RecordUpdater;

public interface RecurringPortfolioFragment extends BaseActivityDelegate, RecordUpdater {
    void updateTorviTecData();

    PortfolioDataSubscription.CounterCallback getCounterCallback();
}
