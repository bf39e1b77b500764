/*
 * Lens web app subscription that differs only in its URL logic. Each createUrlLogic call builds a
 * new SolvaLixUrlLogic from this subscription as container and its current web app params.
 */
package app.solvalix;

import atws.activity.melneno.restapiwebapp.lens.LensWebAppSubscription;

import atws.activity.melneno.restapiwebapp.RestWebAppUrlLogic;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.web.WebRequestParams;

/**
 * Lens subscription whose URL logic is the SolvaLix variant.
 */
public class SolvaLixWebAppLogic extends LensWebAppSubscription {

    public SolvaLixWebAppLogic(BaseSubscription.SubscriptionKey subscriptionKey, WebRequestParams params) {
        super(subscriptionKey, params);
    }

    @Override
    public RestWebAppUrlLogic createUrlLogic() {
        return new SolvaLixUrlLogic(this, webAppParams());
    }
}
