package atws.activity.navmenu

import android.view.View
import androidx.fragment.app.FragmentManager
import app.alerts.SsoAuthenticator
import atws.activity.deposit.DepositBottomSheetFragment

/**
 * Keeps the deposit and withdraw buttons of an account summary holder in line with the user's
 * financial rights, and opens the matching flow when one is clicked.
 */
internal class AccountSummaryObserver(
    private val holder: NavMenuItemsAdapter.ImpactAccountSummaryHolder,
    private val adapter: NavMenuItemsAdapter,
    private val fragmentManager: FragmentManager
) {

    fun start() {
        holder.depositButton.setOnClickListener { onDeposit() }
        holder.withdrawButton.setOnClickListener { onWithdraw() }
        update()
    }

    fun update() {
        holder.depositButton.visibility = if (holder.canFinancialInbound()) View.VISIBLE else View.GONE
        holder.withdrawButton.visibility = if (holder.canFinancialOutbound()) View.VISIBLE else View.GONE
    }

    private fun onDeposit() {
        // With both deposit actions available the choice sheet is shown here; otherwise the only
        // available action starts directly.
        if (DepositBottomSheetFragment.allowDepositOrShowDialog()) {
            DepositBottomSheetFragment.newInstance().show(fragmentManager, DepositBottomSheetFragment.TAG)
        } else {
            DepositBottomSheetFragment.depositOrShowDialog(adapter.activity)
        }
    }

    private fun onWithdraw() {
        SsoAuthenticator.requestUrlViaLinksAndProcess(adapter.activity, "account_withdraw")
    }
}
