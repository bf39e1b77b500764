/*
 * Presenter that publishes the portfolio orders screen state through a MutableStateFlow. Each
 * change builds a new state with copy(), so collectors receive a new value. One-shot events are
 * fresh marker objects set by the request/set methods. The matching consume methods null the field
 * on the current object in place, which emits nothing. While subscribed, a listener on the table
 * model republishes whether orders are loaded. The show-cancelled and show-filled flags come from
 * UserPersistentStorage and default to true when it has no instance.
 */
package atws.activity.portfolio

import androidx.fragment.app.FragmentActivity

import atws.activity.base.BaseActivityDelegate
import atws.shared.activity.base.BaseSubscription
import atws.shared.persistent.UserPersistentStorage

import app.contract3.ComboContract

import app.jaltavio.columns.JaltaVioSubscription

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class PortfolioOrdersPresenter<T: FragmentActivity>(contract: ComboContract?, key: BaseSubscription.SubscriptionKey): JaltaVioSubscription<T>(contract, key) {

    /**
     * The nullable values passed by position fill the four event fields; each starts with no
     * pending event.
     */
    private val viewState: MutableStateFlow<PortfolioOrdersViewState> = MutableStateFlow(
        PortfolioOrdersViewState(
            localSearchMode = false,
            ordersReceived = false,
            null,
            null,
            null,
            null,
            showCancelledOrders = getStoredShowCancelledOrders(),
            showFilledOrders = getStoredShowFilledOrders()
        )
    )

    // Republishes the loaded state whenever the table model notifies its listeners
    val updateRunnable = Runnable { this.refreshLocalSearchMode() }

    private fun refreshLocalSearchMode() {
        with(viewState.value) {
            // ordersReceived is true when the model is loaded;
            // each call sets a fresh event object so observers see a new, unequal value.
            viewState.value = copy(
                ordersReceived = tableModel.isLoaded,
                extraListenerEmitEvent = PortfolioStub()
            )
        }
    }

    fun consumeLocalSearchModeSetEvent() {
        // Mutates the current object instead of emitting, so observers are not notified again, and
        // later copy() calls carry the null forward.
        viewState.value.localSearchModeSetEvent = null
    }

    fun setLocalSearchMode(mode: Boolean) {
        with(viewState.value) {
            viewState.value = copy(
                localSearchMode = mode,
                localSearchModeSetEvent = PortfolioPlaceholder()
            )
        }
    }

    fun toggleShowCancelledOrders() {
        val sps = UserPersistentStorage.getInstance()
        // When no storage instance exists, neither the stored flag nor the view state changes.
        sps?.let {
            val allow = !it.isShowCancelledOrders
            // The inverted value is written to storage before the state is published, so
            // reloadShowOrderFlags later reads the same value.
            it.isShowCancelledOrders = allow
            with(viewState.value) {
                viewState.value = copy(showCancelledOrders = allow)
            }
        }
    }

    fun toggleShowFilledOrders() {
        val sps = UserPersistentStorage.getInstance()
        sps?.let {
            val allow = !it.isShowFilledOrders
            it.isShowFilledOrders = allow
            with(viewState.value) {
                viewState.value = copy(showFilledOrders = allow)
            }
        }
    }

    fun requestSortUpdate() {
        with(viewState.value) {
            // A new marker instance each time makes every request a distinct, unequal state, even
            // when an identical event is already pending.
            viewState.value = copy(updateSortEvent = PortfolioPlaceholder2())
        }
    }

    fun consumeUpdateSortEvent() {
        viewState.value.updateSortEvent = null
    }

    fun reloadShowOrderFlags() {
        with(viewState.value) {
            viewState.value = copy(
                showCancelledOrders = getStoredShowCancelledOrders(),
                showFilledOrders = getStoredShowFilledOrders()
            )
        }
    }

    override fun onSubscribe() {
        super.onSubscribe()
        // Paired with removeListener in onUnsubscribe, so repeated subscribe/unsubscribe cycles do
        // not build up duplicate listeners.
        tableModel.addListener(updateRunnable)
    }

    override fun onUnsubscribe() {
        super.onUnsubscribe()
        tableModel.removeListener(updateRunnable)
    }

    fun consumeExtraListenerEmitEvent() {
        viewState.value.extraListenerEmitEvent = null
    }

    fun requestFilterTextChange() {
        with(viewState.value) {
            viewState.value = copy(filterTextChangedEvent = PortfolioMarker())
        }
    }

    fun consumeFilterTextChangedEvent() {
        viewState.value.filterTextChangedEvent = null
    }

    fun getViewState(): PortfolioOrdersViewState {
        return viewState.value
    }

    fun getViewStateHolder(): StateFlow<PortfolioOrdersViewState> {
        return viewState
    }

    override fun onFragmentDestroyed(delegate: BaseActivityDelegate<*>?) {
        // Also removed when the fragment is destroyed, so the table model no longer holds this
        // runnable afterwards, whether or not onUnsubscribe ran first.
        tableModel.removeListener(updateRunnable)
        super.onFragmentDestroyed(delegate)
    }

    fun getStoredShowCancelledOrders(): Boolean {
        // Defaults to true when no storage instance exists, so cancelled orders stay visible.
        return UserPersistentStorage.getInstance()?.isShowCancelledOrders ?: true
    }

    fun getStoredShowFilledOrders(): Boolean {
        return UserPersistentStorage.getInstance()?.isShowFilledOrders ?: true
    }
}
