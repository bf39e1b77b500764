/*
 * Fragment running the calendar REST/SSO web app. Its CalendarSubscription holds WebRequestParams
 * whose contract (conidEx) and relative URL pick the screen, and reports whether the filter panel
 * or search results are showing. Back and navigation clicks unwind those states first: they close
 * the filters, then clear search results when opened as root, and only then use the default. A
 * contract search launches a local search screen, and the chosen conidEx rewrites the relative URL
 * and reloads the subscription.
 */
package atws.activity.calendar;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import atws.activity.base.ToolbarHost;
import atws.activity.selectcontract.LightweightSearcher;
import atws.activity.melneno.restapiwebapp.RestWebAppFragment;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.configmenu.PageConfigContext;
import atws.shared.ui.TwsToolbar;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.RequestCodes;
import atws.shared.util.SelectContractIntents;
import atws.shared.web.WebRequestParams;

import app.contract3.ComboContract;
import app.resources.AndroidResources;
import utils.CommonUtils2;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONException;

import utils.BaseUrlBuilder;
import utils.PrivacyModeSnackbar;

import melneno.WebAppType;

import calendar.CalendarExporter;
import calendar.CalendarListener;
import calendar.CalendarSubscription;

public class CalendarFragment extends RestWebAppFragment<CalendarSubscription> implements CalendarListener {

    /**
     * Read from the required "open_in_root" argument; requireArguments throws when the fragment
     * has no arguments.
     */
    private boolean m_openInRoot;

    public static CalendarFragment getCalendarFragmentInstance(Bundle args) {
        CalendarFragment fragment = new CalendarFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public WebAppType webappType() {
        return WebAppType.RestApi_SSO;
    }

    @Override
    public CalendarSubscription newSubscriptionInstance(BaseSubscription.SubscriptionKey key, WebRequestParams webRequestParams) {
        // Given params are rewritten by updateInitData to match their conidEx, and null is
        // replaced by empty params.
        return new CalendarSubscription(key, webRequestParams != null ? updateInitData(webRequestParams) : new WebRequestParams());
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);
        // Keeps the same fragment instance across configuration changes.
        setRetainInstance(true);
        m_openInRoot = requireArguments().getBoolean("open_in_root");
    }

    @Override
    public void onViewCreatedGuarded(View view, Bundle savedInstanceState) throws JSONException {
        super.onViewCreatedGuarded(view, savedInstanceState);
        updateTitle();
        PrivacyModeSnackbar snackbar = new PrivacyModeSnackbar();
        snackbar.showOnFragment(this, contentView());
    }

    @Override
    public String getTitle() {
        String title = getOrCreateSubscription().getSubscriptionTitle();
        // Falls back to the CALENDAR string when the subscription has no title.
        return !CommonUtils2.isNotEmpty(title) ? AndroidResources.getString(R.string.CALENDAR) : title;
    }

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();
        FragmentActivity activity = getActivity();
        // Open filters are toggled when resuming in landscape.
        if (activity != null && filtersInvoked() && !BaseUIUtil.isPortrait(activity)) {
            toggleFilters();
        }
    }

    @Override
    public void onActivityResultGuarded(int requestCode, int resultCode, Intent data) {
        // Only a successful CALENDAR_SEARCH result is handled, and its data intent is read without
        // a null check.
        if (resultCode == Activity.RESULT_OK && requestCode == RequestCodes.CALENDAR_SEARCH) {
            final String conidExStr = data.getStringExtra("atws.activity.conidExchange");
            if (CommonUtils2.isNotEmpty(conidExStr)) {
                changeConidEx(conidExStr);
            } else {
                logger().err(".onActivityResultGuarded can't change conidex. Conidex was not found");
            }
        }
    }

    @Override
    public boolean closeOnNavMenuClick() {
        return true;
    }

    @Override
    public boolean configItemsPresent() {
        return true;
    }

    @Override
    public List<PageConfigContext<?>> configItemsList() {
        List<PageConfigContext<?>> items = new ArrayList<>();
        FragmentActivity activity = getActivity();
        // Calendar Settings
        if (!searchResultMode() && !filtersInvoked() && activity != null && BaseUIUtil.isPortrait(activity)) {
            items.add(
                    new PageConfigContext<>(R.string.CALENDAR_SETTINGS, PageConfigContext.PageConfigType.ACTION, () -> {
                        toggleFilters();
                        dismissPageConfigurationDialog();
                    }, null, "CalendarSettings", R.drawable.config)
            );
        }
        // Feedback
        items.add(
                new PageConfigContext<>(null, PageConfigContext.PageConfigType.FEEDBACK, null, null, true, "Feedback", null)
        );

        return items;
    }

    @Override
    public void exportToCalendar(String title, String description, long time) {
        if (getActivity() != null) {
            CalendarExporter.export(title, description, time, getActivity());
        }
    }

    @Override
    public boolean isNavigationRoot() {
        // Counts as root only when opened in root and neither filters nor search results are
        // showing, which also decides the navigation icon.
        return m_openInRoot && !filtersInvoked() && !searchResultMode();
    }

    @Override
    public TwsToolbar.NavDefaultDrawable navigationType(TwsToolbar toolbar) {
        return isNavigationRoot() ? TwsToolbar.defaultNavigationDrawable() : TwsToolbar.NavDefaultDrawable.BACK;
    }

    @Override
    public String loggerName() {
        return "CalendarFragment";
    }

    @Override
    public boolean startSearch(Activity activity) {
        // The result comes back through onActivityResultGuarded with RequestCodes.CALENDAR_SEARCH.
        final Intent intent = SelectContractIntents.createLocalSearchIntent(activity, AndroidResources.getString(R.string.SHOW_SYMBOL_CALENDAR_EVENTS), LightweightSearcher.SearchMode.CALENDAR);
        intent.putExtra("atws.form.selectcontract.inlineSearchMode", true);
        intent.putExtra("atws.selectcontract.title", AndroidResources.getString(R.string.SEARCH_TITTLE_EVENT_CALENDAR));
        activity.startActivityForResult(intent, RequestCodes.CALENDAR_SEARCH);
        return true;
    }

    @Override
    public boolean allowThreeDotMenu() {
        return !searchResultMode();
    }

    @Override
    public boolean allowGlobalSearch() {
        return super.allowGlobalSearch() && !filtersInvoked();
    }

    @Override
    public boolean supportsAccountChange() {
        return true;
    }

    /**
     * Returns null when filters or search results were handled here, otherwise the base class's
     * result.
     */
    @Override
    public Boolean onNavMenuClick(View navigationArrow) {
        if (filtersInvoked()) {
            toggleFilters();
        } else if (m_openInRoot && searchResultMode()) {
            changeConidEx(null);
        } else {
            return super.onNavMenuClick(navigationArrow);
        }
        return null;
    }

    /**
     * Same unwinding order as onNavMenuClick: filters first, then root search results, then the
     * default.
     */
    @Override
    public boolean onBackPressed() {
        if (filtersInvoked()) {
            toggleFilters();
            return true;
        } else if (m_openInRoot && searchResultMode()) {
            changeConidEx(null);
            return true;
        }
        return super.onBackPressed();
    }

    public void toggleFilters() {
        // The filter panel is toggled by sending this JSON action to the web app.
        final String action = "{ \"action\": \"showFilters\" }";
        sendToWebApp(action);
    }

    public void updateTitle() {
        Activity activity = getActivity();
        if (activity != null) {
            // Posted to the UI thread so it can be called from any thread; skipped without an
            // activity or toolbar host.
            activity.runOnUiThread(() -> {
                ToolbarHost toolbarHost = twsToolbarAccessor();
                if (toolbarHost != null) {
                    toolbarHost.setTitle(getTitle(), getTitleView());
                }
            });
        }
    }

    /**
     * A null or empty conidEx also clears the relative URL, so the web app returns to its first
     * screen.
     */
    private void changeConidEx(String conidEx) {
        final CalendarSubscription subscription = getSubscription();
        if (subscription == null) {
            logger().err(".changeConidEx: can't change contract during inline search. Subscription is null");
            return;
        }

        WebRequestParams initData = subscription.getWebRequestParams();
        initData.setConidExStr(conidEx);

        if (CommonUtils2.isEmptyText(conidEx)) {
            // clear rel url to go back to the first screen
            initData.setRelUrl(null);
        }
        updateInitDataAndResubscribe(initData.setConidExStr(conidEx));
    }

    private boolean searchResultMode() {
        final CalendarSubscription subscription = getSubscription();
        return subscription != null && subscription.isSearchResultShown();
    }

    private boolean filtersInvoked() {
        final CalendarSubscription subscription = getSubscription();
        return subscription != null && subscription.isFiltersInvoked();
    }

    /**
     * With a conidEx and a relative URL, the URL is rebuilt from its path plus a conid for the new
     * contract, and other query parameters are dropped. For example "/events?conid=1&tab=x"
     * becomes "/events" with the new conid; without a conid parameter only the path remains.
     * Without a relative URL it becomes "simplified" or "search" plus the conid, and without a
     * conidEx the params are unchanged.
     */
    private WebRequestParams updateInitData(WebRequestParams initData) {
        final String conidEx = initData.getConidExStr();
        if (CommonUtils2.isNotEmpty(conidEx)) {
            String relUrl = initData.getRelUrl();
            if (CommonUtils2.isNotEmpty(relUrl)) {
                Uri parsedUrl = Uri.parse(relUrl);
                String path = parsedUrl.getPath();
                StringBuilder newUrl = new StringBuilder(path);
                Set<String> paramNames = parsedUrl.getQueryParameterNames();
                for (String paramName : paramNames) {
                    if ("conid".equals(paramName)) {
                        BaseUrlBuilder.appendIntParam(newUrl, paramName, new ComboContract(conidEx).getConId());
                        break;
                    }
                }
                initData.setRelUrl(newUrl.toString());
            } else {
                if (initData.isSimplifiedMode()) {
                    StringBuilder conidQuery = new StringBuilder("simplified");
                    BaseUrlBuilder.appendIntParam(conidQuery, "conid", (new ComboContract(conidEx)).getConId());
                    initData.setRelUrl(conidQuery.toString());
                } else {
                    StringBuilder conidQuery = new StringBuilder("search");
                    BaseUrlBuilder.appendIntParam(conidQuery, "conid", (new ComboContract(conidEx)).getConId());
                    initData.setRelUrl(conidQuery.toString());
                }
            }
        }
        return initData;
    }

    private void updateInitDataAndResubscribe(WebRequestParams initData) {
        updateInitData(initData);

        CalendarSubscription subscription = getSubscription();
        // The reload happens only while the subscription is subscribed.
        if (subscription != null && subscription.isSubscribed()) {
            subscription.reloadData();
        }
    }
}
