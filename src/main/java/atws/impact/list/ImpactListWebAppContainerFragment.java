/*
 * Container whose child web-app fragment is an ImpactListWebAppFragment, given the container's own
 * arguments so both fragments see the same launch data.
 */
package atws.impact.list;

import atws.activity.melneno.restapiwebapp.lens.impact.ImpLensWebAppFragment;
import atws.impact.lens.imp.ImpactImpLensContainerFragment;

import r2.ImpLensSubscription;

public final class ImpactListWebAppContainerFragment extends ImpactImpLensContainerFragment {

    @Override
    public ImpLensWebAppFragment<ImpLensSubscription> createChildWebAppFragment() {
        ImpactListWebAppFragment impactListWebAppFragment = new ImpactListWebAppFragment();
        impactListWebAppFragment.setArguments(getArguments());
        return impactListWebAppFragment;
    }
}
