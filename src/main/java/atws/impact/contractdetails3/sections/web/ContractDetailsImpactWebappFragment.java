/*
 * Web-app section backed by an UnsupportedContractDetailsSubscription, with the same
 * reload-on-account-change behaviour as the other web sections.
 */
package atws.impact.contractdetails3.sections.web;

import account.AllocationAccount;

import atws.shared.activity.base.BaseSubscription;
import atws.shared.web.WebRequestParams;

import app.contractDetails.UnsupportedContractDetailsSubscription;

public class ContractDetailsImpactWebappFragment extends ContractDetailsWebappFragment<UnsupportedContractDetailsSubscription> {
    @Override
    public String loggerName() {
        return "ContractDetailsImpactWebappFragment";
    }

    @Override
    public void onAccountChanged(AllocationAccount account) {
        // The cast holds because newSubscriptionInstance below is what creates this fragment's
        // subscription.
        UnsupportedContractDetailsSubscription subscription = (UnsupportedContractDetailsSubscription) getSubscription();
        if (subscription != null) {
            subscription.reloadData();
        } else {
            // With no subscription nothing can be reloaded, so the account change only produces an
            // error log entry.
            logger().err(".onAccountChanged can't resubscribe. Subscription was not found");
        }
    }

    @Override
    public UnsupportedContractDetailsSubscription newSubscriptionInstance(BaseSubscription.SubscriptionKey key, WebRequestParams params) {
        return new UnsupportedContractDetailsSubscription(key, params);
    }
}
