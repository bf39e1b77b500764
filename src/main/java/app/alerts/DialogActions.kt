/*
 * Routes account states to dialogs on the supplied FragmentManager: the alternate state turns off
 * the account prompt and opens the complete-application sheet, the logged-in state shows a
 * not-production-account alert, and the logged-out state reuses whatever onUnverified does.
 */
package app.alerts

import androidx.fragment.app.FragmentManager
import atws.impact.dialogs.openaccount.ImpactCompleteApplicationBottomSheetDialog
import atws.shared.ui.AlertBottomSheetDialog
import control.Control
import app.ids.StringIds
import utils.AccountStateRouter

abstract class DialogActions(val fragmentManager: FragmentManager) : AccountStateRouter() {
    override fun onAlternate() {
        Control.getInstance().setAccountPromptEnabled(false)
        ImpactCompleteApplicationBottomSheetDialog.showDialog(fragmentManager, StringIds.COMPLETE_APPLICATION_MESSAGE)
    }
    override fun onLoggedOut() {
        onUnverified()
    }
    override fun onLoggedIn() {
        AlertBottomSheetDialog.createFragment(StringIds.NOT_PROD_ACCOUNT_MESSAGE).show(fragmentManager, "Alert-NotProdAccount")
    }
}
