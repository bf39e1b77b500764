/*
 * Container fragment with an account selector whose child is a SolvaLix web app fragment built
 * from the container's own arguments Bundle.
 */
package atws.activity.melneno.restapiwebapp.lens.fin;

import atws.activity.melneno.restapiwebapp.common.ContainerForWebAppWithAccountSelector;

public final class SolvaLixContainerFragment extends ContainerForWebAppWithAccountSelector<SolvaLixWebAppFragment> {
  @Override
  public SolvaLixWebAppFragment createChildWebAppFragment() {
    return SolvaLixWebAppFragment.getSolvaLixFragmentInstance(getArguments());
  }
}
