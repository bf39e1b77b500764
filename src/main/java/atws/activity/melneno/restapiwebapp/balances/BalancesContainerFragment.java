/*
 * Hosts the Balances web app inside the account-chooser container and hands the container's own
 * arguments to the child it creates.
 */
package atws.activity.melneno.restapiwebapp.balances;

import atws.activity.melneno.restapiwebapp.common.ContainerForWebAppWithAccountSelector;

public class BalancesContainerFragment extends ContainerForWebAppWithAccountSelector<BalancesWebAppFragment> {

  @Override
  public BalancesWebAppFragment createChildWebAppFragment() {
    return BalancesWebAppFragment.getInstance(getArguments());
  }

  @Override
  public long accountChooserAllocations() {
    // Neither bit 0x80 nor bit 2 is set, so initialAccountValue never substitutes a default
    // account for this page.
    return 4L;
  }
}
