/*
 * A contract-details web app subscription for contracts the app does not support. Its URL logic
 * keeps the standard contract-details behaviour with two differences: injectsSolvaLix returns
 * true, and every account is identified by the fixed value "unsupported".
 */
package app.contractDetails;

import account.AllocationAccount;

import atws.activity.contractdetails.ContractDetailsUrlLogic;
import atws.activity.melneno.restapiwebapp.RestWebAppUrlLogic;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.web.WebRequestParams;

public class UnsupportedContractDetailsSubscription extends ContractDetailsWebappSubscription {
    public UnsupportedContractDetailsSubscription(BaseSubscription.SubscriptionKey key, WebRequestParams request) {
        super(key, request);
    }

    @Override
    public RestWebAppUrlLogic createUrlLogic() {
        return new UnsupportedUrlLogic(urlBuilder, this);
    }

    public static class UnsupportedUrlLogic extends ContractDetailsUrlLogic {
        public UnsupportedUrlLogic(WebRequestParams params, RestWebAppUrlLogic.WebAppContainer webAppContainer) {
            super(params, webAppContainer);
        }

        @Override
        public boolean injectsSolvaLix() {
            return true;
        }

        /**
         * The account argument is ignored, so no real account identifier ever reaches the URL
         * built here.
         */
        @Override
        public String getAccountIdentifier(AllocationAccount account) {
            return "unsupported";
        }
    }
}
