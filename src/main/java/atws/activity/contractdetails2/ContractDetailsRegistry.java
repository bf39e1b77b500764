package atws.activity.contractdetails2;

import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.ChartSubscription;

import app.platform.SubscriptionManager;

/**
 * Finds the subscriptions of open contract details screens by their details id.
 */
public final class ContractDetailsRegistry {

    private ContractDetailsRegistry() {
    }

    /**
     * The chart of the open ContractDetailsActivity2 whose subscription key carries this id; null
     * when there is none.
     */
    public static ChartSubscription findChartSubscription(int detailsId) {
        BaseSubscription.SubscriptionKey key = new BaseSubscription.SubscriptionKey(ContractDetailsActivity2.class.getName(), detailsId);
        BaseSubscription subscription = SubscriptionManager.getSubscription(key);
        return subscription instanceof ContractDetailsSubscription ? ((ContractDetailsSubscription) subscription).getChartSubscription() : null;
    }
}
