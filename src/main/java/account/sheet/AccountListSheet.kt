/*
 * Account selector button that opens the account bottom sheet with self and "all" entries
 * included, dismissing on selection only when asked. It registers its listener and shows the
 * button only when the given account list has items.
 */
package account.sheet

import android.view.View
import androidx.fragment.app.FragmentActivity
import atws.shared.account.oe2.Oe2AccountBottomSheetDialogFragment
import atws.shared.web.FullscreenPolicy

class AccountListSheet(activity: FragmentActivity, container: View,
                       val accounts: List<String>?, isDismissOnSelect: Boolean) : AccountSelectorButton(activity, container,
        Oe2AccountBottomSheetDialogFragment.BundleBuilder().setDismissOnSelect(isDismissOnSelect).setIncludeSelf(true).setIncludeAll(true), null) {

    override fun setup() {}

    init {
        if (FullscreenPolicy.hasItems(accounts)) {
            registerListener()
        }

        // The refresh runs even when the list is empty, because canShowButton then returns false
        // and the button is not shown.
        refresh()
    }

    override fun canShowButton(): Boolean {
        return FullscreenPolicy.hasItems(accounts) && super.canShowButton()
    }
}
