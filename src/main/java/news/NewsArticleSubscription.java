/*
 * A web app subscription for a news article that keeps a current article id plus ordered lists of
 * ids and links, so the user can step to the previous or next article. The navigation methods move
 * articleId by its position in articleIds, and getCurrentUrl reads the link at the same position.
 * The inner ArticleUrlLogic reads articleId when the URL is built, so the page follows the latest
 * move.
 */
package news;

import atws.activity.base.BaseActivity;
import atws.activity.melneno.WebDrivenSubscription;
import atws.activity.melneno.restapiwebapp.RestWebAppSubscription;
import atws.activity.melneno.restapiwebapp.RestWebAppUrlLogic;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.web.WebRequestParams;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;


import utils.BaseUrlBuilder;
import utils.CommonUtils2;

public class NewsArticleSubscription extends RestWebAppSubscription {

  public String articleId;
  public List<String> articleIds = new ArrayList<>();
  public List<String> articleLinks = new ArrayList<>();

  public NewsArticleSubscription(BaseSubscription.SubscriptionKey key, WebRequestParams urlBuilder) {
    super(key, urlBuilder);
  }

  public String getCurrentUrl() {
    if (!hasNavigation() || CommonUtils2.isEmptyCollection(articleLinks)) {
      return null;
    }

    // articleLinks is read at the index found in articleIds, so the two lists must stay in the
    // same order. An id that is not in the list, or a position past the end of the links, gives
    // null.
    int curIndx = articleIds.indexOf(articleId);
    return (curIndx > -1) && (curIndx < articleLinks.size()) ? articleLinks.get(curIndx) : null;
  }

  // navigation needs a current article id and a list of article ids
  public final boolean hasNavigation() {
    return CommonUtils2.isNotEmpty(articleId) && !CommonUtils2.isEmptyCollection(articleIds);
  }

  public String moveToNext() {
    if (hasNext()) {
      // Example: with ids [a, b, c] and articleId b, the index is 1, so articleId becomes c. At c,
      // hasNext is false and the id is returned unchanged.
      articleId = articleIds.get(articleIds.indexOf(articleId) + 1);
    }

    return articleId;
  }

  public boolean hasNext() {
    if (!hasNavigation()) {
      return false;
    }

    int curIndx = articleIds.indexOf(articleId);
    // indexOf finds the first match, so with duplicate ids navigation starts from the first copy.
    return (curIndx > -1) && (curIndx < (articleIds.size() - 1));
  }

  public String moveToPrevious() {
    if (hasPrevious()) {
      articleId = articleIds.get(articleIds.indexOf(articleId) - 1);
    }

    return articleId;
  }

  public boolean hasPrevious() {
    return hasNavigation() && (articleIds.indexOf(articleId) > 0);
  }

  public void setArticleIds(List<String> articleIds) {
    this.articleIds = articleIds;
  }

  public void setArticleLinks(List<String> articleLinks) {
    this.articleLinks = articleLinks;
  }

  @Override
  public WebDrivenSubscription<BaseActivity>.UrlTask createUrlTask() {
    return new WebDrivenSubscription.ExternalBrowserUrlTask();
  }

  @Override
  public RestWebAppUrlLogic createUrlLogic() {
    return new ArticleUrlLogic(urlBuilder, this);
  }

  public void setArticleId(String articleId) {
    this.articleId = articleId;
  }

  public class ArticleUrlLogic extends RestWebAppUrlLogic {
    public ArticleUrlLogic(WebRequestParams urlBuilder, RestWebAppUrlLogic.WebAppContainer container) {
      super(urlBuilder, container);
    }

    @Override
    public String getNewsId() {
      // A null or empty id gives an empty news id without any encoding.
      String encodedArticleId = "";
      try {
        if (!CommonUtils2.isEmptyText(articleId)) {
          // URL-encoded as UTF-8 so that characters such as spaces or slashes in the id cannot
          // break the URL.
          encodedArticleId = URLEncoder.encode(articleId, StandardCharsets.UTF_8.name());
        }

      } catch (UnsupportedEncodingException e) {
        CommonUtils2.logErrorMessage("Can't encode article id. Cause " + e.getMessage());
        return "";
      }
      return encodedArticleId;
    }

    @Override
    public void injectNewsId(StringBuilder urlBuilder) {
      // Puts the encoded id in place of the {newsId} placeholder in the URL being built.
      BaseUrlBuilder.replaceParam(urlBuilder, "{newsId}", getNewsId());
    }

    @Override
    public String getFromValue() {
      return NewsArticleSubscription.this.urlBuilder.getFrom();
    }

    @Override
    public String getContext() {
      return NewsArticleSubscription.this.urlBuilder.getContext();
    }

    @Override
    public boolean injectsNewsId() {
      return true;
    }

    @Override
    public boolean isReadOnlyPage() {
      return true;
    }

    @Override
    public boolean isStandalonePage() {
      return true;
    }
  }
}
