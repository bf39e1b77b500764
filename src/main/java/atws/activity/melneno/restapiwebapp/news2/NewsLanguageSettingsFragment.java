package atws.activity.melneno.restapiwebapp.news2;

import app.news.web.LanguageSettingsSubscription;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.web.WebRequestParams;

/**
 * The news web app opened on its language settings page.
 */
public class NewsLanguageSettingsFragment extends BaseNewsFragment<LanguageSettingsSubscription> {

    @Override
    public LanguageSettingsSubscription newSubscriptionInstance(BaseSubscription.SubscriptionKey key, WebRequestParams webappInitData) {
        return new LanguageSettingsSubscription(key, webappInitData != null ? webappInitData : new WebRequestParams());
    }

    @Override
    public int defaultTitleId() {
        return R.string.NEWS_LANGUAGE_SETTINGS;
    }
}
