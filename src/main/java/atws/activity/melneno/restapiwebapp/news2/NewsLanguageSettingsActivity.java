package atws.activity.melneno.restapiwebapp.news2;

import android.content.Context;
import android.content.Intent;

import atws.activity.melneno.restapiwebapp.RestWebAppActivity;

public class NewsLanguageSettingsActivity extends RestWebAppActivity<NewsLanguageSettingsFragment> {

    public static Intent getStartIntent(Context context) {
        return new Intent(context, NewsLanguageSettingsActivity.class);
    }

    @Override public NewsLanguageSettingsFragment createFragment() {
        NewsLanguageSettingsFragment fragment = new NewsLanguageSettingsFragment();
        fragment.setArguments(getIntent().getExtras());
        return fragment;
    }

    @Override public boolean showFeedbackButton() {
        return false;
    }
}
