/*
 * Web app fragment of the RestApi type that creates a RestApiPortfolioSubscription from the
 * subscription key and the web request parameters.
 */
package atws.impact.portfolio.ia;

import android.view.View;

import atws.activity.base.PageMode;
import atws.activity.melneno.restapiwebapp.RestWebAppFragment;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.web.WebRequestParams;

import melneno.WebAppType;

import app.ia.RestApiPortfolioSubscription;

public class OpenIAFragment extends RestWebAppFragment<RestApiPortfolioSubscription> {
    @Override
    public String loggerName() {
        return "OpenIAFragment";
    }

    @Override public Boolean onNavMenuClick(View view) {
        // A navigation menu click behaves as back: it returns null when onBackPressed returns true
        // and Boolean.TRUE when it returns false.
        return onBackPressed() ? null : Boolean.TRUE;
    }

    @Override public PageMode backPressActionForLoadedWebApp() {
        // Back press on a loaded web app uses PageMode.ALTERNATE_FULL.
        return PageMode.ALTERNATE_FULL;
    }

    @Override public WebAppType webappType() {
        return WebAppType.RestApi;
    }

    @Override
    public RestApiPortfolioSubscription newSubscriptionInstance(BaseSubscription.SubscriptionKey key, WebRequestParams requestParams) {
        return new RestApiPortfolioSubscription(key, requestParams);
    }
}
