/*
 * Keeps the symbol from the latest counter values reported by the trade launchpad manager in
 * LiveData for UI observers. The model registers as a listener when built and unregisters in
 * onCleared. Both callbacks defer their write through BaseTwsPlatform.post instead of writing on
 * the calling thread, and an error report clears the value to null.
 */
package app.jaltavio.columns

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import atws.shared.app.BaseTwsPlatform
import portfolio.PortfolioListener
import portfolio.RecentQuotesCounters
import portfolio.TradeLaunchpadManager
import utils.CommonUtils2

class CounterViewModel : ViewModel(), PortfolioListener {

    /**
     * Holds only the symbol of the last counter values; it becomes null after an error or a null
     * update.
     */
    private val counterValues = MutableLiveData<String>()

    init {
        TradeLaunchpadManager.getInstance().addListener(this)
    }

    private fun applyCounterError(errorDetails: String?, viewModel: CounterViewModel) {
        CommonUtils2.logErrorMessage("Failed to get counter values. Reason: $errorDetails")
        // A null value tells observers that no counter symbol is available, rather than leaving a
        // stale one.
        viewModel.counterValues.value = null
    }

    private fun applyCounterValues(viewModel: CounterViewModel, counterValues: RecentQuotesCounters.CounterValues?) {
        viewModel.counterValues.value = counterValues?.symbol
    }

    fun observeCounterValues(owner: LifecycleOwner, observer: Observer<String>) {
        this.counterValues.observe(owner, observer)
    }

    fun getCounterValues(): String? {
        return this.counterValues.value
    }

    override fun onUpdate(errorDetails: String?) {
        BaseTwsPlatform.post { applyCounterError(errorDetails, this) }
    }

    override fun onEvent(counterValues: RecentQuotesCounters.CounterValues?) {
        BaseTwsPlatform.post { applyCounterValues(this, counterValues) }
    }

    override fun onCleared() {
        super.onCleared()
        // This pairs with the registration in init, so the manager stops calling back into a
        // cleared model.
        TradeLaunchpadManager.getInstance().removeListener(this)
    }
}
