/*
 * Wires the deposit, withdraw, close-positions and convert buttons of the portfolio page
 * configuration menu to actions that need the hosting fragment's activity. Each click handler goes
 * through runWithActivity, so its action runs only while the fragment is attached to an activity.
 * The withdraw and close-positions paths run permission checks first and show a long toast instead
 * of navigating when a check fails. Most paths close the configuration dialog once the action has
 * started.
 */
package atws.activity.portfolio

import android.app.Activity
import android.view.View
import android.widget.Toast
import app.alerts.SsoAuthenticator
import app.resources.AndroidResources
import atws.activity.base.BaseActivity
import atws.activity.closeallpositions.CloseAllPositionsActivity
import atws.activity.deposit.DepositBottomSheetFragment
import atws.activity.fxconversion.ConvertOrCloseCurrencyBottomSheetFragment
import atws.app.R
import atws.shared.activity.configmenu.ConfigMenuHost
import atws.shared.activity.configmenu.PageConfigContext
import atws.shared.util.ResultCallback
import utils.FinancialPermissions

/**
 * Binds action items of Portfolio page configuration menu.
 */
class PortfolioConfigActions(private val fragment: BasePortfolioFragment<*>) : PageConfigContext.ItemBinder {

    /**
     * Buttons missing from the inflated page are skipped by the safe calls, so one binder can
     * serve layouts that show only some of these actions.
     */
    override fun bind(page: View, host: ConfigMenuHost) {
        page.findViewById<View>(R.id.depositButton)?.setOnClickListener { target -> onDepositClicked(host, target) }
        page.findViewById<View>(R.id.withdrawButton)?.setOnClickListener { target -> onWithdrawClicked(host, target) }
        page.findViewById<View>(R.id.closePositionsButton)?.setOnClickListener { target -> onClosePositionsClicked(host, target) }
        page.findViewById<View>(R.id.convertButton)?.setOnClickListener { target -> onConvertClicked(host, target) }
    }

    private fun onDepositClicked(host: ConfigMenuHost, clicked: View) {
        runWithActivity { activity -> openDepositSheet(host, activity) }
    }

    private fun onWithdrawClicked(host: ConfigMenuHost, clicked: View) {
        runWithActivity { activity -> startWithdrawAccount(activity) }
        // Dismissal sits outside runWithActivity, so the dialog closes even when the fragment has
        // no activity and the withdraw flow never starts.
        host.dismissPageConfigurationDialog()
    }

    private fun onClosePositionsClicked(host: ConfigMenuHost, clicked: View) {
        runWithActivity { activity -> closeAllPositions(host, activity) }
    }

    private fun onConvertClicked(host: ConfigMenuHost, clicked: View) {
        runWithActivity { activity -> openConvertDialog(host, activity) }
    }

    private fun openDepositSheet(host: ConfigMenuHost, activity: Activity) {
        DepositBottomSheetFragment.depositOrShowDialog(activity)
        host.dismissPageConfigurationDialog()
    }

    private fun startWithdrawAccount(activity: Activity) {
        // Outbound financial permission decides between requesting the withdraw link through
        // SsoAuthenticator and a toast saying the withdraw feature is unavailable for the account.
        if (FinancialPermissions.canUseFinancialOutbound()) {
            SsoAuthenticator.requestUrlViaLinksAndProcess(activity, "account_withdraw")
        } else {
            Toast.makeText(
                activity,
                AndroidResources.getFormattedString(
                    R.string.FEATURE_IS_UNAVAILABLE_FOR_ACCOUNT,
                    AndroidResources.getString(R.string.WITHDRAW)
                ),
                Toast.LENGTH_LONG
            ).show()
        }
    }

    /**
     * The checks run in order. A session that is not ready shows the unavailable toast. Otherwise
     * an accessible account opens the close-all screen, and any other case shows a toast asking to
     * select an account. The dialog is dismissed in all three cases.
     */
    private fun closeAllPositions(host: ConfigMenuHost, activity: Activity) {
        if (!FinancialPermissions.isSessionReady()) {
            Toast.makeText(
                activity,
                AndroidResources.getFormattedString(
                    R.string.FEATURE_IS_UNAVAILABLE_FOR_ACCOUNT,
                    AndroidResources.getString(R.string.CLOSE_POSITIONS)
                ),
                Toast.LENGTH_LONG
            ).show()
        } else if (FinancialPermissions.isAccountAccessible()) {
            // The cast requires the host activity to be a BaseActivity and throws
            // ClassCastException otherwise.
            CloseAllPositionsActivity.startActivity(activity as BaseActivity<*>)
        } else {
            Toast.makeText(activity, R.string.CLOSE_POSITIONS_PLEASE_SELECT_ACCOUNT_WARNING, Toast.LENGTH_LONG).show()
        }
        host.dismissPageConfigurationDialog()
    }

    private fun openConvertDialog(host: ConfigMenuHost, activity: Activity) {
        // The sheet is hosted by the portfolio fragment's child fragment manager, not the
        // activity's.
        ConvertOrCloseCurrencyBottomSheetFragment.convertCurrencyOrShowDialog(
            fragment.childFragmentManager,
            activity,
            "clspcsh"
        )
        host.dismissPageConfigurationDialog()
    }

    /**
     * Delivers the fragment's current activity to the callback. When the fragment is detached and
     * activity is null, the callback is not invoked.
     */
    fun runWithActivity(callback: ResultCallback<Activity>) {
        fragment.activity?.let { activity -> callback.deliver(activity) }
    }
}
