/*
 * Decides how a deposit starts: either a standard deposit through an SSO link or a check deposit
 * activity. depositOrShowDialog evaluates both permissions once and then acts. If both are allowed
 * it shows this sheet; if one is allowed it starts that action directly; if neither is allowed it
 * shows a toast. The sheet lists both actions and rebuilds the list on creation and after each
 * login broadcast. Its theme follows the current dark-mode setting.
 */
package atws.activity.deposit

import AlvoVik.AlvoVikClient
import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import atws.activity.base.BaseActivity
import atws.activity.lorvavia.depositcheck.LorvaViaCheckActivity
import atws.app.R
import atws.shared.ui.TwsBottomSheetDialogFragment
import atws.shared.util.ThemeUtils
import app.platform.ClientController
import app.resources.AndroidResources
import app.melneto.LorvaViaPlatformAccessor
import app.navigation.AppPlatformHolder
import app.alerts.SsoAuthenticator
import lorvavia.model.LorvaViaModel
import control.Control
import utils.FinancialPermissions
import utils.LinkUtils
import utils.TwsLocalBroadcastObserver

/** Bottom sheet fragment that lets the user choose a deposit action. */
class DepositBottomSheetFragment : TwsBottomSheetDialogFragment() {

    companion object {
        const val TAG = "DepositBottomSheetFragment"

        @JvmStatic
        fun newInstance(): DepositBottomSheetFragment {
            return DepositBottomSheetFragment()
        }

        /**
         * Needs all three checks, each given the same test-environment flag and accessor. It stops
         * at the first check that fails.
         */
        private fun canDeposit(): Boolean {
            if (!ClientController.getInstance().isDepositCheckAvailable()) {
                return false
            }
            val testEnvironment = LorvaViaModel.isTestEnvironment()
            val accessor = LorvaViaPlatformAccessor(AppPlatformHolder.getApplicationHolder().application)
            return AlvoVikClient.isDepositCheckAllowed(testEnvironment, accessor) &&
                Control.getInstance().allowedFeatures.isDepositCheckAllowed(testEnvironment, accessor)
        }

        @JvmStatic
        fun allowDepositOrShowDialog(): Boolean {
            // True exactly when depositOrShowDialog would show the sheet instead of starting a
            // single action.
            return FinancialPermissions.canUseFinancialInbound() && canDeposit()
        }

        /**
         * Shows the deposit bottom sheet when both deposit actions are available, otherwise starts the
         * only available one. If no action is available the user will be notified with a toast.
         */
        @JvmStatic
        fun depositOrShowDialog(activity: Activity) {
            val canInitiateFundsTransfer = FinancialPermissions.canUseFinancialInbound()
            val canDeposit = canDeposit()
            // For example, if funds transfer is allowed and check deposit is not, the second
            // branch opens the standard page and no sheet appears.
            if (canInitiateFundsTransfer && canDeposit) {
                val dialog = newInstance()
                // The cast throws if the activity is not a BaseActivity.
                dialog.show((activity as BaseActivity<*>).supportFragmentManager, TAG)
            } else if (canInitiateFundsTransfer) {
                openStandardDeposit(activity)
            } else if (canDeposit) {
                startDepositCheck(activity)
            } else {
                // Names the deposit action in the unavailable-feature message.
                val message = AndroidResources.getFormattedString(
                    R.string.FEATURE_IS_UNAVAILABLE_FOR_ACCOUNT,
                    AndroidResources.getString(R.string.IMPACT_NAVMENU_ACCOUNT_ACTION_DEPOSIT))
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
            }
        }

        /**
         * Opens the standard deposit page.
         */
        private fun openStandardDeposit(activity: Activity) {
            // The link key "account_deposit" is handed to the SSO authenticator, which opens the
            // page.
            SsoAuthenticator.requestUrlViaLinksAndProcess(activity, "account_deposit")
        }

        /**
         * Starts the deposit check activity.
         */
        private fun startDepositCheck(activity: Activity) {
            LorvaViaCheckActivity.startDepositCheckActivity(activity)
        }
    }

    /**
     * Set in onCreateViewGuarded; while it is null, updateUI does nothing.
     */
    private var itemContainer: ViewGroup? = null

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val dialogView = inflater.inflate(R.layout.deposit_bottom_sheet_dialog, container, false)
        itemContainer = dialogView.findViewById(R.id.container)
        // Bound to the view lifecycle, not the fragment's. The list is rebuilt on each
        // atws.LOGGED_IN broadcast while the view lives.
        viewLifecycleOwner.lifecycle.addObserver(TwsLocalBroadcastObserver(listOf("atws.LOGGED_IN")) { _, _ ->
            updateUI()
        })
        updateUI()
        return dialogView
    }

    /**
     * Clears the container and re-adds both rows, so repeated calls never duplicate them. Both
     * rows are always added, and each gets its current availability flag.
     */
    private fun updateUI() {
        // Returns early when the fragment is detached.
        val activity = activity ?: return
        itemContainer?.run {
            removeAllViews()
            val helper = LinkUtils

            val standardTitle = AndroidResources.getString(R.string.STANDARD_DEPOSIT)
            val standardDescription = AndroidResources.getString(R.string.STANDARD_DEPOSIT_DESCRIPTION)
            val canFundsTransfer = FinancialPermissions.canUseFinancialInbound()
            val standardView =
                helper.createActionView(activity, R.drawable.ic_deposit, standardTitle, standardDescription, canFundsTransfer) {
                    openStandardDeposit(activity)
                    // Each action starts first and then dismisses the sheet with a
                    // state-loss-tolerant call.
                    dismissAllowingStateLoss()
                }
            addView(standardView)


            val depositCheckTitle = AndroidResources.getString(R.string.DEPOSIT_CHECK)
            val depositCheckDescription = AndroidResources.getString(R.string.DEPOSIT_CHECK_DESCRIPTION)
            val canDeposit = canDeposit()
            val depositCheckView = helper.createActionView(activity, R.drawable.ic_deposit_check, depositCheckTitle, depositCheckDescription, canDeposit) {
                // Resolves the activity at click time and throws if the fragment is detached by
                // then.
                startDepositCheck(requireActivity())
                dismissAllowingStateLoss()
            }
            addView(depositCheckView)
        }
    }

    /**
     * Chosen from the dark-mode setting at the time getTheme is called.
     */
    override fun getTheme(): Int {
        val context = requireContext()
        return if (ThemeUtils.isDarkMode(context)) {
            R.style.TwsConvertDepositDialogDark
        } else {
            R.style.TwsConvertDepositDialog
        }
    }
}
