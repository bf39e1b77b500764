/*
 * A contract-details web app subscription that keeps all the behaviour of its parent and changes
 * only its URL logic, which here appends the contract-details page to the request parameters' URL.
 */
package app.contractDetails;

import atws.activity.contractdetails.AppendUrlContractDetailsPage;
import atws.activity.melneno.restapiwebapp.RestWebAppUrlLogic;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.web.WebRequestParams;

public class ContractDetailsSubscription extends ContractDetailsWebappSubscription {

    public ContractDetailsSubscription(BaseSubscription.SubscriptionKey key, WebRequestParams request) {
        super(key, request);
    }

    @Override
    public RestWebAppUrlLogic createUrlLogic() {
        return new AppendUrlContractDetailsPage(urlBuilder, this);
    }
}
