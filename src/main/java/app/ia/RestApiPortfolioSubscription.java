package app.ia;

import app.web.RestApiWebAppSubscription;

import atws.shared.activity.base.BaseSubscription;
import atws.shared.web.WebRequestParams;

/**
 * Subscription of the invest portfolio web app; it is opened from the portfolio and dropped when
 * the connection is lost.
 */
public class RestApiPortfolioSubscription extends RestApiWebAppSubscription {

    public RestApiPortfolioSubscription(BaseSubscription.SubscriptionKey key, WebRequestParams requestParams) {
        super(key, requestParams);
    }

    @Override
    public String loggerName() {
        return "RestApiPortfolioSubscription";
    }

    @Override
    public SurvivalLevel getSurvivalLevel() {
        return SurvivalLevel.UNSUBSCRIBE_ON_DISCONNECT;
    }
}
