package atws.activity.melneno.restapiwebapp.news2;

import app.news.web.NewsSubscription;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.web.WebRequestParams;

/**
 * The news web app of the standard build.
 */
public class NewsFragment extends BaseNewsFragment<NewsSubscription> {

    @Override
    public NewsSubscription newSubscriptionInstance(BaseSubscription.SubscriptionKey key, WebRequestParams webappInitData) {
        return new NewsSubscription(key, webappInitData);
    }

    @Override
    public int defaultTitleId() {
        return R.string.NEWS;
    }
}
