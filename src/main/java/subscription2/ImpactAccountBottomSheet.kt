/*
 * Account selector button for order-placement screens. It never reports an invalid account and can
 * open its account dialog as soon as it is set up. The companion builds dialog data that dismisses
 * on selection, includes both the all-accounts and self entries, and preselects the current
 * account only when that account is valid.
 */
package subscription2

import account.AllocationAccount
import account.sheet.AccountSelectorButton
import android.view.View
import androidx.fragment.app.FragmentActivity
import atws.shared.account.ExpandableAllocationDisplayMode
import atws.shared.account.oe2.Oe2AccountBottomSheetDialogFragment
import control.Control
import utils.Optional2

class ImpactAccountBottomSheet(
    activity: FragmentActivity,
    container: View,
    dialogData: Oe2AccountBottomSheetDialogFragment.BundleBuilder,
    private val autoOpen: Boolean
) :
    AccountSelectorButton(activity, container, dialogData, null) {

    override fun setup() {
        super.setup()
        // Auto-open runs after super.setup(), so the dialog opens only once the base setup has
        // finished.
        openIfAutoOpen()
    }

    override val selectedAccount: AllocationAccount
        get() {
            var account = super.selectedAccount
            // An invalid selection falls back to the all-accounts entry. The !! below assumes
            // allAccount itself is non-null.
            if (!AllocationAccount.isValidAccount(account)) account = AllocationAccount.allAccount
            return account!!
        }

    fun openIfAutoOpen() {
        if (autoOpen) {
            openAccountDialog()
        }
    }

    companion object DialogDataFactory {
        fun createDefaultDialogData(): Oe2AccountBottomSheetDialogFragment.BundleBuilder {
            val currentAccount = Control.getInstance().account
            val builder = Oe2AccountBottomSheetDialogFragment.BundleBuilder()
            builder.setDismissOnSelect(true)
            builder.setIncludeAll(true)
            builder.setIncludeSelf(true)
            builder.setDisplayMode(ExpandableAllocationDisplayMode.PRIMARY_CHOOSER_FOR_ORDER_PLACE_CONTEXT)
            builder.setPrimaryAccount(if (AllocationAccount.isValidAccount(currentAccount)) Optional2.of(currentAccount) else Optional2.empty())
            return builder
        }
    }
}
