/*
 * Configures the shared REST web app fragment for option analysis. It selects the SSO JSI web app
 * type and creates an OptionAnalysisSubscription for each subscription key and its request params.
 * It turns off global search, feedback and toolbar notifications. getInstance is the factory the
 * activity calls, and it takes the activity's intent extras as arguments.
 */
package atws.activity.melneno.restapiwebapp.optanalysis;

import android.annotation.SuppressLint;
import android.os.Bundle;

import atws.activity.melneno.restapiwebapp.RestWebAppFragment;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.web.WebRequestParams;

import app.options2.OptionAnalysisSubscription;

import melneno.WebAppType;

public class OptAnalysisFragment extends RestWebAppFragment<OptionAnalysisSubscription> {

    public static OptAnalysisFragment getInstance(Bundle args) {
        OptAnalysisFragment f = new OptAnalysisFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    public boolean allowGlobalSearch() {
        return false;
    }

    @Override
    public String loggerName() {
        return "OptAnalysisFragment";
    }

    @Override
    public WebAppType webappType() {
        return WebAppType.RestApi_SSO_JSI;
    }

    @Override
    public OptionAnalysisSubscription newSubscriptionInstance(BaseSubscription.SubscriptionKey key, WebRequestParams data) {
        return new OptionAnalysisSubscription(key, data);
    }

    /**
     * The lint warning about a missing super call is suppressed because this override returns
     * false without calling the base method.
     */
    @SuppressLint("MissingSuperCall")
    @Override
    public boolean allowFeedback() {
        return false;
    }

    @Override
    public boolean allowNotificationsOnToolbar() {
        return false;
    }
}
