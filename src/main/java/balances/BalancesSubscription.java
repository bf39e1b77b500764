package balances;

import atws.activity.melneno.restapiwebapp.InitialDataRestWebAppUrlLogic;
import atws.activity.melneno.restapiwebapp.RestWebAppSubscription;
import atws.activity.melneno.restapiwebapp.RestWebAppUrlLogic;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.web.WebRequestParams;

import melneno.RestWebAppType;

/**
 * Subscription of the account balances web app; the page is loaded from the balances REST web app
 * link with the params the screen was opened with.
 */
public class BalancesSubscription extends RestWebAppSubscription {

    public BalancesSubscription(BaseSubscription.SubscriptionKey key, WebRequestParams params) {
        super(key, params);
    }

    @Override
    public RestWebAppUrlLogic createUrlLogic() {
        return new InitialDataRestWebAppUrlLogic(this, RestWebAppType.BALANCES, getRawUrlBuilder());
    }
}
