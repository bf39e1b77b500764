/*
 * Lets the hosting activity step through a list of news articles by delegating to a
 * NewsArticleSubscription, and builds that subscription from the fragment arguments. Each accessor
 * first checks the current subscription's type, so before one exists hasNextArticle and
 * hasPrevArticle return false, the header is null and the moves do nothing.
 * newSubscriptionInstance reads the id and header lists that the activity copied into the
 * arguments, plus the starting article id from the request parameters.
 */
package atws.activity.melneno.restapiwebapp.news;

import android.os.Bundle;

import atws.activity.base.PageMode;
import atws.activity.melneno.restapiwebapp.RestWebAppFragment;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.web.WebRequestParams;

import news.NewsArticleSubscription;

import melneno.WebAppType;

/**
 * Fragment to show Rest News Details as a web driven page.
 */
public class RestWebAppNewsDetailsFragment extends RestWebAppFragment<NewsArticleSubscription> {

    public boolean hasNextArticle() {
        BaseSubscription sub = getSubscription();
        if (sub instanceof NewsArticleSubscription) {
            return ((NewsArticleSubscription) sub).hasNext();
        }
        return false;
    }


    public boolean hasPrevArticle() {
        BaseSubscription sub = getSubscription();
        if (sub instanceof NewsArticleSubscription) {
            return ((NewsArticleSubscription) sub).hasPrevious();
        }
        return false;
    }


    /**
     * Returns the subscription's getCurrentUrl value, which the activity shows as the HTML title
     * text.
     */
    public String headerForCurrentArticle() {
        BaseSubscription sub = getSubscription();
        if (sub instanceof NewsArticleSubscription) {
            return ((NewsArticleSubscription) sub).getCurrentUrl();
        }
        return null;
    }


    /**
     * The position changes before reloadData is called, so the reload runs at the new position.
     */
    public void onNextNewsArticle() {
        BaseSubscription sub = getSubscription();
        if (sub instanceof NewsArticleSubscription) {
            ((NewsArticleSubscription) sub).moveToNext();
            ((NewsArticleSubscription) sub).reloadData();
        }
    }


    public void onPrevNewsArticle() {
        BaseSubscription sub = getSubscription();
        if (sub instanceof NewsArticleSubscription) {
            ((NewsArticleSubscription) sub).moveToPrevious();
            ((NewsArticleSubscription) sub).reloadData();
        }
    }

    @Override
    public boolean closeOnNavMenuClick() {
        return true;
    }

    @Override public WebAppType webappType() {
        return WebAppType.RestApi_SSO;
    }

    /**
     * Keys must match those written by createNewsDetailsIntent; missing arguments or parameters
     * leave the matching values null.
     */
    @Override public NewsArticleSubscription newSubscriptionInstance(BaseSubscription.SubscriptionKey key, WebRequestParams webAppRequestParamsData) {
        NewsArticleSubscription subscription = new NewsArticleSubscription(key, webAppRequestParamsData);
        Bundle extras = getArguments();
        subscription.setArticleIds(extras != null ? extras.getStringArrayList("atws.activity.news.artclies.ids") : null);
        subscription.setArticleLinks(extras != null ? extras.getStringArrayList("atws.activity.news.artclies.headers") : null);
        subscription.setArticleId(webAppRequestParamsData != null ? webAppRequestParamsData.getNewsArticleId() : null);
        return subscription;
    }

    /**
     * A back press while the web app is loaded switches to ALTERNATE_FULL.
     */
    @Override
    public PageMode backPressActionForLoadedWebApp() {
        return PageMode.ALTERNATE_FULL;
    }

    @Override public boolean isWebViewZoomAllowed() {
        return true;
    }

    @Override public String loggerName() {
        return "RestWebAppNewsDetailsFragment";
    }
}
