package atws.activity.melneno.restapiwebapp.markets;

import atws.activity.melneno.restapiwebapp.common.ContainerForWebAppWithAccountSelector;

/**
 * Markets page is wrapped into this Container Fragment
 * which passes its arguments to MarketsWebApp
 */
public final class MarketsWebAppContainerFragment extends ContainerForWebAppWithAccountSelector<MarketsWebAppFragment> {

    /**
     * The child gets the container's own arguments, so whatever the container was started with
     * reaches the Markets web app unchanged.
     */
    @Override public MarketsWebAppFragment createChildWebAppFragment() {
        MarketsWebAppFragment fmt = new MarketsWebAppFragment();
        fmt.setArguments(getArguments());
        return fmt;
    }

    @Override public void onDestroyView() {
        super.onDestroyView();
    }

}
