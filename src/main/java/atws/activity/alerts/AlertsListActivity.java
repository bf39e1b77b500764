/*
 * Hosts AlertsListFragment as a single-fragment activity and passes the intent's extras on as the
 * fragment's arguments. Whether it opens as the navigation root decides both the title layout and
 * what the navigation button does. Config menu items come from the fragment, or are an empty list
 * when there is no fragment.
 */
package atws.activity.alerts;

import android.view.View;

import atws.activity.base.BaseSingleFragmentActivity;
import atws.activity.base.NavigationRootable;
import atws.app.R;
import atws.shared.activity.configmenu.PageConfigContext;

import java.util.ArrayList;
import java.util.List;

public class AlertsListActivity extends BaseSingleFragmentActivity<AlertsListFragment> implements NavigationRootable {

  @Override
  public boolean isNavigationRoot() {
    return openInRoot();
  }

  @Override
  public int customTitleLayoutId() {
    return isNavigationRoot() ? R.layout.window_title_privacy_3dot : R.layout.window_title_privacy_back_3dot;
  }

  @Override
  public void onNavMenuClick(View anchor) {
    // As the root, the base class handles the nav menu; otherwise the button acts as back.
    if (openInRoot()) {
      super.onNavMenuClick(anchor);
    } else {
      onBackPressed();
    }
  }

  @Override
  public boolean supportsTheming() {
    return true;
  }

  @Override
  public AlertsListFragment createFragment() {
    AlertsListFragment alertsListFragment = new AlertsListFragment();
    alertsListFragment.setArguments(getIntent().getExtras());
    return alertsListFragment;
  }

  @Override
  public List<PageConfigContext<?>> configItemsList() {
    // Returns an empty list instead of null, whether the fragment is missing or returns null.
    List<PageConfigContext<?>> res = fragment() != null ? ((AlertsListFragment) fragment()).configItemsList() : null;
    return (res == null) ? new ArrayList<PageConfigContext<?>>() : res;
  }
}
