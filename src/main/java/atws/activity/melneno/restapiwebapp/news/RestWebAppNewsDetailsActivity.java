/*
 * Builds the launch intent for a news-article details screen and hosts its fragment, adding next
 * and previous buttons and a toolbar title that follow the article the fragment's subscription
 * currently points at. createNewsDetailsIntent packs the request parameters and the optional id
 * and header lists into extras. createFragment hands those extras unchanged to the fragment, which
 * reads them when it builds its subscription. Each button click first moves the fragment and then
 * calls updateUI, so button visibility and the title are recomputed after every move.
 */
package atws.activity.melneno.restapiwebapp.news;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import atws.activity.melneno.restapiwebapp.RestWebAppActivity;
import atws.app.R;
import atws.shared.util.BaseUIUtil;
import atws.shared.web.WebRequestParams;

import utils.CommonUtils2;

import java.util.ArrayList;
import java.util.List;

import app.resources.AndroidResources;


/**
 * Activity to show Rest News Details as a web driven page.
 */
public class RestWebAppNewsDetailsActivity extends RestWebAppActivity<RestWebAppNewsDetailsFragment> {

    private View m_nextButton;
    private View m_prevButton;


    public static Intent createNewsDetailsIntent(Context context, WebRequestParams webAppRequestParamsData, List<String> newsArticleIds, 
            List<String> newsArticelHeaders) {
        Intent intent = new Intent(context, RestWebAppNewsDetailsActivity.class);
        // With FLAG_ACTIVITY_SINGLE_TOP, an instance already on top of the task receives this
        // intent instead of a new instance being started.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        intent.putExtra("atws.activity.webapp.url.data", webAppRequestParamsData);
        intent.putExtra("atws.activity.transparent", true);
        // When the id list counts as empty, neither list is stored, so headers passed alongside
        // are dropped too and the fragment's subscription receives null for both.
        if (CommonUtils2.isEmptyCollection(newsArticleIds)) {
            return intent;
        }
        if (newsArticleIds != null) {
            // Intent extras need an ArrayList, so an existing ArrayList is passed as is and any
            // other List is copied into one.
            intent.putStringArrayListExtra("atws.activity.news.artclies.ids", newsArticleIds instanceof ArrayList<?> ? (ArrayList<String>) newsArticleIds : new ArrayList<String>(newsArticleIds));
        }
        if (newsArticelHeaders != null) {
            intent.putStringArrayListExtra("atws.activity.news.artclies.headers", newsArticelHeaders instanceof ArrayList<?> ? (ArrayList<String>) newsArticelHeaders : new ArrayList<String>(newsArticelHeaders));
        }
        return intent;
    }

    /**
     * A non-empty header is rendered as HTML; otherwise the title falls back to the NEWS_DETAILS
     * string.
     */
    private void updateTitle() {
        String header = fragment().headerForCurrentArticle();
        TextView titleView = (TextView) getTwsToolbar().getTitleView();
        titleView.setText(CommonUtils2.isNotEmpty(header) ? Html.fromHtml(header)
                : AndroidResources.getString(R.string.NEWS_DETAILS));
    }


    private void updateUI() {
        BaseUIUtil.setVisible(m_nextButton, fragment().hasNextArticle());
        BaseUIUtil.setVisible(m_prevButton, fragment().hasPrevArticle());
        updateTitle();
    }

    @Override public void onCreateGuarded(Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);
        // With no fragment, no listeners are attached and the initial UI update is skipped.
        if (fragment() != null) {
            final RestWebAppNewsDetailsFragment fmt = fragment();
            m_nextButton = findViewById(R.id.next_news_Button);
            if (m_nextButton != null) {
                m_nextButton.setOnClickListener(view -> {
                    fmt.onNextNewsArticle();
                    updateUI();
                });
            }
            m_prevButton = findViewById(R.id.prev_news_Button);
            if (m_prevButton != null) {
                m_prevButton.setOnClickListener(view -> {
                    fmt.onPrevNewsArticle();
                    updateUI();
                });
            }
            // Sets button visibility and title for the starting article before any click.
            updateUI();
        }
    }

    @Override public void onResumeGuarded() {
        super.onResumeGuarded();
        refreshToolbar();
    }

    @Override public RestWebAppNewsDetailsFragment createFragment() {
        RestWebAppNewsDetailsFragment fmt = new RestWebAppNewsDetailsFragment();
        fmt.setArguments(getIntent().getExtras());
        return fmt;
    }

    @Override public boolean enableImpactTradeLaunchpad() {
        return false;
    }

    @Override public int customTitleLayoutId() {
        return R.layout.window_title_rest_news_details;
    }

}
