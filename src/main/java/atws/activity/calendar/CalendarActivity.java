/*
 * Activity hosting the calendar web app in a CalendarContainerFragment, which receives the
 * activity's intent extras as its arguments. The static starters wrap an optional relative URL in
 * WebRequestParams under the web app URL extra. The toolbar search button goes to the container's
 * startSearch, and the toolbar is refreshed after every fragment resume.
 */
package atws.activity.calendar;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import atws.activity.base.BaseActivity;
import atws.activity.base.BaseActivityDelegate;
import atws.activity.melneno.restapiwebapp.BaseLeafWebActivityAccountSelectorAware;
import atws.app.R;
import atws.shared.web.WebRequestParams;

public class CalendarActivity extends BaseLeafWebActivityAccountSelectorAware<CalendarContainerFragment> {

    public static void startCalendarActivity(Context context) {
        startCalendarActivity(context, null);
    }

    /**
     * A null relUrl is stored as is in the WebRequestParams.
     */
    public static void startCalendarActivity(Context context, String relUrl) {
        final Intent intent = new Intent(context, CalendarActivity.class);
        intent.putExtra("atws.activity.webapp.url.data", new WebRequestParams().setRelUrl(relUrl));
        context.startActivity(intent);
    }

    @Override
    public View.OnClickListener getSearchClickListener() {
        return v -> fragment().startSearch(this);
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        // The container type is set before super.onCreateGuarded so it is already in effect while
        // the base class creates the activity.
        setRootContainerType(BaseActivity.ContainerType.COORDINATOR_LAYOUT);
        super.onCreateGuarded(savedInstanceState);
    }

    @Override
    public void onFragmentResumed(BaseActivityDelegate fragment) {
        super.onFragmentResumed(fragment);
        // Refreshing here lets the title and navigation icon follow the state of the fragment just
        // resumed.
        refreshToolbar();
    }

    @Override
    public CalendarContainerFragment createFragment() {
        CalendarContainerFragment fragment = new CalendarContainerFragment();
        // The fragment receives the intent extras unchanged, including the WebRequestParams put
        // there by the starters.
        fragment.setArguments(getIntent().getExtras());
        return fragment;
    }

    @Override
    public int customTitleLayoutId() {
        return R.layout.window_title_default_back_search_3dot;
    }

    @Override
    public boolean isTransparent() {
        return true;
    }

    @Override
    public boolean isFeatureBottomNavMenu() {
        return false;
    }
}
