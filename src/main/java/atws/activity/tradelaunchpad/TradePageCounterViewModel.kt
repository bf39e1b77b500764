/*
 * Keeps the trade page counter texts in a StateFlow, fed by TradeLaunchpadManager counter events
 * and by TorviTecManager investment and account callbacks. Each callback posts its work through
 * BaseTwsPlatform.post and copies the current state, changing only its own fields. onCleared
 * removes all three registrations.
 */
package atws.activity.tradelaunchpad

import utils.CommonUtils2
import account.AccountRefreshListener
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import atws.shared.app.BaseTwsPlatform
import atws.shared.torvitec.RecurringInvListener
import atws.shared.torvitec.TorviTecManager
import atws.shared.persistent.UserPersistentStorage
import atws.shared.util.BaseUIUtil
import control.AllowedFeatures
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import app.navigation.DialogFactory
import portfolio.PortfolioListener
import portfolio.RecentQuotesCounters
import portfolio.TradeLaunchpadManager

class TradePageCounterViewModel(
    savedStateHandle: SavedStateHandle
) : ViewModel(), PortfolioListener, RecurringInvListener, AccountRefreshListener {

    /**
     * The TorviTec count starts as an empty string when recurring investments are enabled and as
     * null otherwise.
     */
    private val state: MutableStateFlow<TradePageCounterFragmentViewState> = MutableStateFlow(
        TradePageCounterFragmentViewState("", "", null, if (isRecurringEnabled) "" else null)
    )

    init {
        TradeLaunchpadManager.getInstance().addListener(this)
        // Fills the count at once when investments are already loaded, then registers for later
        // loads and posts an account reload.
        if (!TorviTecManager.getInstance().isEmptyOrLoading && isRecurringEnabled) {
            onInvestmentsLoaded()
        }
        TorviTecManager.getInstance().addListener(this)
        BaseTwsPlatform.post { refreshTorviTec() }
        TorviTecManager.getInstance().addAccountListener(this)
    }

    fun getState(): StateFlow<TradePageCounterFragmentViewState> = state

    override fun onCleared() {
        super.onCleared()
        TradeLaunchpadManager.getInstance().removeListener(this)
        TorviTecManager.getInstance().removeListener(this)
        TorviTecManager.getInstance().removeAccountListener(this)
    }

    override fun onUpdate(errMsg: String?) {
        BaseTwsPlatform.post {
            CommonUtils2.logErrorMessage("Failed to get counter values. Reason: $errMsg")
        }
    }

    /**
     * Eligibility is checked again at each load, so losing it turns the count back to null.
     */
    override fun onInvestmentsLoaded() {
        BaseTwsPlatform.post {
            state.value = state.value.copy(
                torviTecCountStr = if (isRecurringEnabled) {
                    TorviTecManager.getInstance().investmentCount.toString()
                } else null
            )
        }
    }

    override fun onRefresh() {
        BaseTwsPlatform.post { refreshTorviTec() }
    }

    /**
     * A null event changes nothing. Missing values become "0", and the ITM option count is set
     * only when the event has a period and order confirmation is on; a null period, for example,
     * gives null.
     */
    override fun onEvent(counter: RecentQuotesCounters.CounterValues?) {
        BaseTwsPlatform.post {
            if (counter != null) {
                val itmOptionsCount = if (counter.period != null && UserPersistentStorage.getInstance()?.isOrderConfirm() == true) {
                    counter.currency ?: "0"
                } else null
                state.value = state.value.copy(
                    orderCountStr = counter.symbol ?: "0",
                    tradeCountStr = counter.exchange ?: "0",
                    itmOptionCountStr = itmOptionsCount
                )
            }
        }
    }

    /**
     * Computed on every read with no stored value, so each use sees the current feature flag and
     * account eligibility.
     */
    private val isRecurringEnabled: Boolean
        get() = AllowedFeatures.isRecurringInvestments() && TorviTecManager.getInstance().isCurrentAccountEligible

    private companion object {
        /**
         * Does nothing when DialogFactory has no current activity.
         */
        private fun refreshTorviTec() {
            DialogFactory.currentActivity?.let { activity ->
                TorviTecManager.getInstance().reloadAccounts(activity)
            }
        }
    }
}
