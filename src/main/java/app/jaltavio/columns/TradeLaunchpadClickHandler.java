/*
 * Declares a callback that handles a launchpad click for one orders or trades page type.
 */
package app.jaltavio.columns;

import atws.shared.orderstrades.OrdersTradesPageType;

public interface TradeLaunchpadClickHandler {
    boolean processTradeLaunchpadClick(OrdersTradesPageType pageType);
}
