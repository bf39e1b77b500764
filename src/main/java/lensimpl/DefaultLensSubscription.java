package lensimpl;

import atws.activity.melneno.restapiwebapp.RestWebAppUrlLogic;
import atws.activity.melneno.restapiwebapp.lens.LensWebAppSubscription;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.web.WebRequestParams;

import urllogic.BaseUrlLogic;

/**
 * Lens page of any lens without its own logic: the page is loaded from the request parameters the
 * screen was opened with.
 */
public class DefaultLensSubscription extends LensWebAppSubscription {

    public DefaultLensSubscription(BaseSubscription.SubscriptionKey key, WebRequestParams params) {
        super(key, params);
    }

    @Override
    public RestWebAppUrlLogic createUrlLogic() {
        return new BaseUrlLogic(this, webAppParams());
    }
}
