package performance;

import atws.activity.melneno.WebDrivenHost;
import atws.activity.melneno.restapiwebapp.InitialDataRestWebAppUrlLogic;
import atws.activity.melneno.restapiwebapp.RestWebAppSubscription;
import atws.activity.melneno.restapiwebapp.RestWebAppUrlLogic;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.web.WebRequestParams;

import melneno.RestWebAppType;

import org.json.JSONException;
import org.json.JSONObject;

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

    /**
     * The order ticket's quantity, negative for a sell; 0 is "not set" and is not sent, as in the
     * performance handshake (PerformanceRequestParams).
     */
    public int quantity;

    /**
     * The ticket's quantity changed: a loaded page is sent the same "PRF" block with "QTY" that the
     * performance handshake carries; an unchanged quantity sends nothing.
     */
    public void setQuantity(int quantity) {
        if (quantity != this.quantity) {
            this.quantity = quantity;
            WebDrivenHost consumer = currentConsumer();
            if (consumer != null && consumer.pageLoaded() && quantity != 0) {
                try {
                    JSONObject prf = new JSONObject();
                    prf.put("QTY", quantity);
                    consumer.sendToWebApp(new JSONObject().put("PRF", prf).toString());
                } catch (JSONException e) {
                    getLogger().err(".setQuantity: can't build the quantity message", e);
                }
            }
        }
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
            appendParam(url, "conidex", conidEx);
            if (scrolling) {
                appendParam(url, "scrolling", "true");
            }
        }
    }
}
