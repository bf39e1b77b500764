package performance;

import atws.activity.melneno.restapiwebapp.InitialDataRestWebAppUrlLogic;
import atws.activity.melneno.restapiwebapp.RestWebAppSubscription;
import atws.activity.melneno.restapiwebapp.RestWebAppUrlLogic;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.web.WebRequestParams;

import melneno.RestWebAppType;

/**
 * The performance details web app of one contract; in scrolling mode the page lays itself out for
 * a sheet of fixed height.
 */
public class PerformanceDetailsSubscription extends RestWebAppSubscription {
    public final String conidEx;
    public final boolean scrolling;

    public PerformanceDetailsSubscription(BaseSubscription.SubscriptionKey key, WebRequestParams params, String conidEx, boolean scrolling) {
        super(key, params);
        this.conidEx = conidEx;
        this.scrolling = scrolling;
    }

    @Override
    public RestWebAppUrlLogic createUrlLogic() {
        return new PerformanceDetailsUrlLogic(getRawUrlBuilder());
    }

    /**
     * Adds the contract, and the scrolling flag, to the parameters of the web app's URL.
     */
    public class PerformanceDetailsUrlLogic extends InitialDataRestWebAppUrlLogic {
        public PerformanceDetailsUrlLogic(WebRequestParams data) {
            super(PerformanceDetailsSubscription.this, RestWebAppType.PERFORMANCE_DETAILS, data);
        }

        @Override
        public boolean injectsCustomParams() {
            return true;
        }

        @Override
        public void injectCustomParams(StringBuilder url) {
            super.injectCustomParams(url);
            appendParam2(url, "conidex", conidEx);
            if (scrolling) {
                appendParam2(url, "scrolling", "true");
            }
        }
    }
}
