package cleanup;

import account.AccountConstants;

import atws.shared.activity.orders.PriceCapCalculator;

import orders.AlgoParamCache;

/**
 * Drops what the logged-out session leaves after Control.cleanUp: the algo parameters cached for
 * its contracts (the next session asks the server again), the contracts whose price-cap warning it
 * has shown (the next user sees them once again), and the excess-liquidity monitors of its
 * records, with their account listener.
 */
public class SessionCleaner {

    public static void clear() {
        AlgoParamCache.getInstance().clearAsync();
        PriceCapCalculator.clearShownWarnings();
        AccountConstants.ExcessLiquidityMonitor.resetMonitors();
    }
}
