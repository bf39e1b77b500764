/*
 * Container with an account selector whose child is an Impact Lens web app fragment created from
 * the container's own arguments.
 */
package atws.activity.melneno.restapiwebapp.lens.impact;

import atws.activity.melneno.restapiwebapp.common.ContainerForWebAppWithAccountSelector;

/**
 * The class hosts the Impact Lens web fragment.
 */
public final class ImpLensContainerFragment extends ContainerForWebAppWithAccountSelector<ImpLensWebAppFragment> {
  @Override
  public ImpLensWebAppFragment createChildWebAppFragment() {
    return ImpLensWebAppFragment.getImpDashFragmentInstance(getArguments());
  }
}
