/*
 * Hosts a DeliveryIntentFragment inside the shared web app container with an account selector,
 * creating the child from this fragment's own arguments. The account chooser is given the
 * allocation value 1, and every account is accepted.
 */
package atws.activity.futuredelivery

import account.AllocationAccount
import atws.activity.melneno.restapiwebapp.common.ContainerForWebAppWithAccountSelector

/**
 * Container fragment for DeliveryIntentFragment.
 */
class DeliveryIntentContainerFragment : ContainerForWebAppWithAccountSelector<DeliveryIntentFragment>() {

    override fun createChildWebAppFragment(): DeliveryIntentFragment {
        return DeliveryIntentFragment.createFragmentInstance(arguments)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun accountChooserAllocations(): Long {
        return 1L
    }

    override fun accountAcceptable(account: AllocationAccount): Boolean {
        return true
    }


}
