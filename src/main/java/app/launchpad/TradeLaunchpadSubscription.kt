/*
 * Backs the trade launchpad bottom sheet with portfolio data and adds the TRADE_LAUNCHPAD column
 * to the requested set. Table updates refresh the sheet's adapter. Between onSubscribe and
 * onUnsubscribe it watches one account value through an ExcessLiquidityMonitor. When that value is
 * near zero, the sheet is told to update its funding state. It can also open
 * ContractDetailsLauncher for a record's symbol and security type with a caller-supplied callback.
 */
package app.launchpad

import account.AccountConstants
import account.AccountNotice
import androidx.fragment.app.FragmentActivity
import app.contract3.ComboContract
import app.contract3.ContractDetailsLauncher
import app.columnids.FlagSet
import app.columnids.MarketField
import atws.activity.portfolio.PortfolioDataSubscription
import atws.impact.dialogs.tradelaunchpad.ImpactTradeLaunchpadBottomSheet
import atws.shared.activity.base.BaseSubscription
import atws.shared.activity.base.StateDialogSubscription
import control.Record
import utils.NumberUtils

class TradeLaunchpadSubscription(key: BaseSubscription.SubscriptionKey) : PortfolioDataSubscription(key), AccountConstants.AccountRecordListener {

    /**
     * The monitor watches only fieldMinus33 and reports through onNotice on this object.
     */
    private val fundAccountWatcher: AccountConstants.ExcessLiquidityMonitor =
            AccountConstants.ExcessLiquidityMonitor(arrayOf<ComboContract>(AccountConstants.fieldMinus33), this::onNotice)

    override fun updateTable() {
        // Only an ImpactTradeLaunchpadBottomSheet is refreshed; a null or different fragment fails
        // the is-check and nothing happens.
        getFragment().let {
            if (it is ImpactTradeLaunchpadBottomSheet) {
                it.updateAdapter()
            }
        }
    }

    override fun onSubscribe() {
        super.onSubscribe()
        // The watcher registers after the base subscription starts and unregisters before it
        // stops, mirroring the order.
        fundAccountWatcher.register()
    }

    override fun onUnsubscribe() {
        fundAccountWatcher.unregister()
        super.onUnsubscribe()
    }

    fun openCashDepositFlow(record: Record, openCDCallback: Runnable) {
        // With no activity nothing is opened; a non-FragmentActivity would fail the cast with
        // ClassCastException.
        activity()?.apply {
            ContractDetailsLauncher().openWithCallback(
                    this@TradeLaunchpadSubscription.ActionProgressState(), this as FragmentActivity, record.symbol,
                    record.secType, openCDCallback)
        }
    }

    override fun onNotice(contract: ComboContract?, tag: String?, value: String?, currency: String?, account: AccountNotice?) {
        // Both checks must pass: notices for other contracts, or values not near zero, are
        // ignored.
        if (AccountConstants.fieldMinus33 == contract && NumberUtils.isNearZero(value)) {
            getFragment().let {
                if (it is ImpactTradeLaunchpadBottomSheet) {
                    it.updateOnFundAccount()
                }
            }
        }
    }

    override fun createColumnSet(): FlagSet {
        // The parent's column set is extended, not replaced.
        val flags = super.createColumnSet()
        flags.add(MarketField.TRADE_LAUNCHPAD)
        return flags
    }
}
