/*
 * Starts and hosts the news web app, choosing ImpactNewsFragment or NewsFragment from
 * AllowedFeatures.isImpact. getStartIntent stores the request parameters, which onCreateGuarded
 * reads to decide fullscreen and createFragment forwards as fragment arguments.
 */
package atws.activity.melneno.restapiwebapp.news2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import atws.activity.melneno.restapiwebapp.RestWebAppActivity;
import atws.app.R;
import atws.impact.melneno.restapiwebapp.news2.ImpactNewsFragment;
import atws.shared.util.WebHtmlUtil;
import atws.shared.web.FullscreenPolicy;
import atws.shared.web.WebRequestParams;

import control.AllowedFeatures;

public class NewsActivity extends RestWebAppActivity<BaseNewsFragment> {


    public static Intent getStartIntent(Context context, WebRequestParams parameters) {
        Intent intent = new Intent(context, NewsActivity.class);
        intent.putExtra("atws.activity.webapp.url.data", parameters);
        return intent;
    }

    @Override public void onCreateGuarded(Bundle savedInstanceState) {
        WebRequestParams requestParams = WebHtmlUtil.getWebAppUrlData(getIntent().getExtras());
        // Checked before super.onCreateGuarded, so the fullscreen flag is in place before the base
        // creation runs.
        if (requestParams != null && FullscreenPolicy.matches(FullscreenPolicy.FULLSCREEN, requestParams.getDisplayRules())) {
            setFeatureFullscreen();
        }
        super.onCreateGuarded(savedInstanceState);
    }

    @Override public void onResumeGuarded() {
        super.onResumeGuarded();
        refreshToolbar();
    }

    @Override public BaseNewsFragment createFragment() {

        // Both fragment types share BaseNewsFragment and receive the intent extras unchanged.
        BaseNewsFragment fmt = AllowedFeatures.isImpact() ? new ImpactNewsFragment() : new NewsFragment();
        fmt.setArguments(getIntent().getExtras());
        return fmt;
    }

    @Override public boolean showFeedbackButton() {
        return false;
    }

    @Override public boolean enableImpactTradeLaunchpad() {
        return false;
    }

    @Override public int customTitleLayoutId() {
        // A root screen uses the default title layout; otherwise the layout with a back control is
        // used, matching isNavigationRoot.
        return openInRoot() ? R.layout.window_title_default : R.layout.window_title_default_back;
    }

    @Override public boolean isNavigationRoot() {
        return openInRoot();
    }
}
