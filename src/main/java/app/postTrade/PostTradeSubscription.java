/*
 * A REST web app subscription for the post-trade web app. It builds InitialDataRestWebAppUrlLogic
 * of type POST_TRADE from the raw URL builder, takes the conid from those request parameters, and
 * asks to be unsubscribed when the connection drops.
 */
package app.postTrade;

import atws.activity.melneno.restapiwebapp.InitialDataRestWebAppUrlLogic;
import atws.activity.melneno.restapiwebapp.RestWebAppSubscription;
import atws.activity.melneno.restapiwebapp.RestWebAppUrlLogic;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.web.WebRequestParams;

import melneno.RestWebAppType;

public class PostTradeSubscription extends RestWebAppSubscription {

    public PostTradeSubscription(BaseSubscription.SubscriptionKey key, WebRequestParams requestParams) {
        super(key, requestParams);
    }

    @Override
    public RestWebAppUrlLogic createUrlLogic() {
        return new PostTradeUrlLogic(getRawUrlBuilder());
    }

    /**
     * The subscription is dropped on disconnect rather than kept alive to reconnect.
     */
    @Override
    public SurvivalLevel getSurvivalLevel() {
        return SurvivalLevel.UNSUBSCRIBE_ON_DISCONNECT;
    }

    public class PostTradeUrlLogic extends InitialDataRestWebAppUrlLogic {
        public PostTradeUrlLogic(WebRequestParams urlData) {
            super(PostTradeSubscription.this, RestWebAppType.POST_TRADE, urlData);
        }

        @Override
        public Integer getConid() {
            // Gives null when there are no web app data, so no conid reaches the URL in that case.
            return webAppData != null ? webAppData.getConid() : null;
        }
    }
}
