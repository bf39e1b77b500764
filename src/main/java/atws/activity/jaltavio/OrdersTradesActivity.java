/*
 * Hosts one orders-and-trades fragment and passes activity-level events on to it. For back presses
 * and nav-menu clicks, the base activity takes over when the fragment is missing or declines the
 * event. The fragment gets the launching intent's extras as its arguments, and search mode is
 * judged from those same extras. Whether the page was opened in root drives navigation: outside
 * root, the nav button is a back arrow, the search view is hidden and a nav-menu click acts as
 * back.
 */
package atws.activity.jaltavio;

import android.view.View;

import androidx.fragment.app.Fragment;

import atws.activity.base.BaseSingleFragmentActivity;
import atws.activity.base.NavigationRootable;
import atws.app.R;
import atws.shared.activity.configmenu.PageConfigContext;
import atws.shared.orderstrades.OrdersTradesPageType;
import atws.shared.ui.TwsToolbar;

import java.util.ArrayList;
import java.util.List;

import app.jaltavio.columns.OrdersBundleUtils;
import app.jaltavio.columns.TradeLaunchpadClickHandler;

public class OrdersTradesActivity extends BaseSingleFragmentActivity<OrdersTradesFragment> implements NavigationRootable, TradeLaunchpadClickHandler {

    /**
     * A navigation root only when opened in root and, if a fragment is present, the fragment agrees.
     */
    @Override
    public boolean isNavigationRoot() {
        if (fragment() != null) {
            return fragment().isNavigationRoot() && openInRoot();
        }
        return openInRoot();
    }

    @Override
    public OrdersTradesFragment createFragment() {
        OrdersTradesFragment fragment = new OrdersTradesFragment();
        // Passes the intent extras unchanged, so the fragment sees the same extras that
        // isInSearchMode checks.
        fragment.setArguments(getIntent().getExtras());
        return fragment;
    }

    public boolean isInSearchMode() {
        // True when the extras carry either a conid exchange or local search text, as judged by
        // OrdersBundleUtils.
        return OrdersBundleUtils.hasConidExchange(getIntent().getExtras()) || OrdersBundleUtils.hasLocalSearchText(getIntent().getExtras());
    }

    @Override
    public int customTitleLayoutId() {
        return R.layout.window_title_orders_and_trades_3dot;
    }

    @Override
    public List<PageConfigContext<?>> configItemsList() {
        List<PageConfigContext<?>> map = null;
        if (fragment() != null) {
            map = fragment().configItemsList();
        }
        // Covers both a missing fragment and a fragment that returns null, so callers always get a
        // list, possibly empty.
        if (map == null) {
            map = new ArrayList<>();
        }
        return map;
    }

    @Override
    public boolean supportsWideScreen() {
        return true;
    }

    @Override
    public boolean supportsTooltips() {
        return true;
    }

    @Override
    public void onBackPressed() {
        OrdersTradesFragment fragment = fragment();
        // The fragment handles back first; default back handling runs only when it returns false
        // or there is no fragment.
        if (fragment == null || !fragment.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onNavMenuClick(View v) {
        OrdersTradesFragment fragment = fragment();
        if (fragment == null || !fragment.onNavMenuClick(v)) {
            // Outside root the nav button is drawn as back (see setNavigationType), so the click
            // performs back instead of opening the menu.
            if (!openInRoot()) {
                super.onBackPressed();
            } else {
                super.onNavMenuClick(v);
            }
        }
    }

    @Override
    public void startSearch() {
        OrdersTradesFragment fragment = fragment();
        if (fragment != null) {
            fragment.startSearch(this);
        }
    }

    @Override
    public void setSearchVisibility(int visibility) {
        TwsToolbar twsToolbar = getTwsToolbar();
        if (twsToolbar != null) {
            View searchView = twsToolbar.getSearchView();
            if (searchView != null) {
                // Outside root the search view stays GONE whatever visibility is requested.
                searchView.setVisibility(openInRoot() ? visibility : View.GONE);
            }
        }
    }

    @Override
    public boolean supportsTheming() {
        return true;
    }

    @Override
    public void setNavigationType(TwsToolbar.NavDefaultDrawable navDefaultDrawable) {
        super.setNavigationType(openInRoot() ? navDefaultDrawable : TwsToolbar.NavDefaultDrawable.BACK);
    }

    @Override
    public void orderSubmitSnackbarAction() {
        if (fragment() != null) {
            fragment().orderSubmitSnackbarAction();
        }
    }

    @Override
    public void registerFragment(Fragment f) {
        super.registerFragment(f);
        // Early subscription init follows the base registration and is skipped when fragment() is
        // still null.
        if (fragment() != null) {
            fragment().earlySubscriptionInit();
        }
    }

    @Override
    public boolean processTradeLaunchpadClick(OrdersTradesPageType pageType) {
        OrdersTradesFragment fragment = fragment();
        if (fragment != null) {
            fragment.processTradeLaunchpadClick(pageType);
        }
        // Always reports the click as handled, even when there is no fragment to process it.
        return true;
    }
}
