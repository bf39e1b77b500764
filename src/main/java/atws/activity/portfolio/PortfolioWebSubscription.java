/*
 * Subscribes a REST web app page at the relative URL portfolio and keeps a refresh flag that
 * callers set and later consume; the URL is cleared before the parent unsubscribes.
 */
package atws.activity.portfolio;

import atws.activity.melneno.restapiwebapp.RestWebAppSubscription;
import atws.activity.melneno.restapiwebapp.RestWebAppUrlLogic;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.web.WebRequestParams;

import java.util.concurrent.atomic.AtomicBoolean;

import urllogic.BaseUrlLogic;

public class PortfolioWebSubscription extends RestWebAppSubscription {

    public final AtomicBoolean needsRefresh = new AtomicBoolean(false);

    public PortfolioWebSubscription(BaseSubscription.SubscriptionKey subscriptionKey, WebRequestParams webRequestParams) {
        super(subscriptionKey, webRequestParams.setRelUrl("portfolio"));
    }

    @Override
    public void onUnsubscribe() {
        setUrl(null);
        super.onUnsubscribe();
    }

    @Override
    public RestWebAppUrlLogic createUrlLogic() {
        return new BaseUrlLogic(this, getUrlBuilder());
    }

    public boolean consumeRefreshFlag() {
        // Atomic get-and-clear: after two requestRefresh calls, the first consume returns true and
        // the next returns false, and a set and a consume on different threads cannot lose or
        // double a refresh.
        return needsRefresh.getAndSet(false);
    }

    public void requestRefresh() {
        needsRefresh.set(true);
    }
}
