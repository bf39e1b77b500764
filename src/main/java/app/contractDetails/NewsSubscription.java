/*
 * Subscription for the contract-details news web app. The constructor points the relative URL at
 * the "news/{conid}" template, and NewsUrlLogic fills the {conid} placeholder by replacing it.
 * When a news id has been set, it is used in place of the contract's conid. The static accessors
 * let the inner URL logic read the news id and the request parameters of its enclosing
 * subscription.
 */
package app.contractDetails;

import atws.activity.melneno.restapiwebapp.RestWebAppUrlLogic;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.web.WebRequestParams;

import app.contract3.ComboContract;

import urllogic.BaseUrlLogic;

public class NewsSubscription extends ContractDetailsWebappSubscription {

    /**
     * Null until setNewsId is called. While it is null, the URL falls back to the contract's
     * conid.
     */
    public Integer newsId;

    public NewsSubscription(final BaseSubscription.SubscriptionKey p, WebRequestParams p2) {
        // The relative URL is set on the request parameters before they reach the superclass, so
        // the URL logic built later sees the news template.
        super(p, p2.setRelUrl("news/{conid}"));
    }

    @Override
    public String loggerName() {
        return "ContractDetailsNewsWebappSubscription";
    }

    @Override
    public RestWebAppUrlLogic createUrlLogic() {
        return new NewsUrlLogic(this, getUrlBuilder());
    }

    public void setNewsId(final int id) {
        newsId = id;
    }

    public Integer getNewsIdValue() {
        return newsId;
    }

    public class NewsUrlLogic extends BaseUrlLogic {
        public NewsUrlLogic(final RestWebAppUrlLogic.WebAppContainer webappContainer, final WebRequestParams webAppData) {
            super(webappContainer, webAppData);
        }

        @Override
        public RestWebAppUrlLogic.UrlParamInjectMethod getConidInjectMethod() {
            return RestWebAppUrlLogic.UrlParamInjectMethod.REPLACE;
        }

        @Override
        public boolean injectsSolvaLix() {
            return false;
        }

        @Override
        public String getFromValue() {
            return "CD";
        }

        @Override
        public boolean injectsFrom() {
            return true;
        }

        /**
         * A set news id takes precedence. For example, with newsId 42 and a contract conid of
         * 8314, the template becomes "news/42". Without a news id it becomes "news/8314".
         */
        @Override
        public Integer getConid() {
            Integer newsId = NewsSubscription.getNewsId(NewsSubscription.this);
            if (newsId != null) {
                return newsId;
            }
            // Gives null when there are no request parameters, leaving the placeholder without a
            // value.
            WebRequestParams requestData = getRequestData(NewsSubscription.this);
            return requestData != null ? new ComboContract(requestData.getConidExStr()).getConId() : null;
        }
    }

    public static Integer getNewsId(NewsSubscription news) {
        return news.newsId;
    }

    public static WebRequestParams getRequestData(NewsSubscription news) {
        return news.urlBuilder;
    }
}
