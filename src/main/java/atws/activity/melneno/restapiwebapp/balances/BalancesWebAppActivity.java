/*
 * Opens the balances page: it builds a BalancesContainerFragment whose arguments are the launching
 * intent's extras and supplies the balances title layout.
 */
package atws.activity.melneno.restapiwebapp.balances;

import atws.activity.melneno.restapiwebapp.BaseLeafWebActivityAccountSelectorAware;
import atws.app.R;

public class BalancesWebAppActivity extends BaseLeafWebActivityAccountSelectorAware<BalancesContainerFragment> {

  @Override
  public BalancesContainerFragment createFragment() {
    BalancesContainerFragment activity = new BalancesContainerFragment();
    // The extras also reach the web app child, because the container's createChildWebAppFragment
    // passes getArguments() on.
    activity.setArguments(getIntent().getExtras());
    return activity;
  }

  @Override
  public int customTitleLayoutId() {
    return R.layout.window_title_balances;
  }
}
