/*
 * Host contract the portfolio table needs: viewport size and sync, creation of a subscription key,
 * position click handling and access to the portfolio subscription. PortfolioAdapter routes row
 * clicks to onPositionClickAction.
 */
package atws.activity.portfolio;

import atws.shared.activity.base.BaseSubscription;
import atws.shared.ui.table.ActivityHost;

import app.model.BaseRow;

import portfolio.Position;

public interface PortfolioTableContext extends ActivityHost {

    int getViewportRowsCount();

    void viewportSynch(boolean focus);

    BaseSubscription.SubscriptionKey createSubscriptionKey();

    void onPositionClickAction(Position position);

    void onPositionItemClick(int position, BaseRow row, Position pos);

    PortfolioSubscription getBasePortfolioSubscription();
}
