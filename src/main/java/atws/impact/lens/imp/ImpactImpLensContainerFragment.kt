/*
 * Container with an account selector whose child web app fragment comes from
 * ImpLensWebAppFragment.getImpDashFragmentInstance, built from this container's own arguments so
 * the launch extras reach the child.
 */
package atws.impact.lens.imp

import atws.activity.melneno.restapiwebapp.lens.impact.ImpLensWebAppFragment
import atws.impact.lens.ImpactContainerForWebAppWithAccountSelector
import r2.ImpLensSubscription

open class ImpactImpLensContainerFragment : ImpactContainerForWebAppWithAccountSelector<ImpLensWebAppFragment<ImpLensSubscription>>() {

    override fun createChildWebAppFragment(): ImpLensWebAppFragment<ImpLensSubscription> = ImpLensWebAppFragment.getImpDashFragmentInstance(arguments)

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
