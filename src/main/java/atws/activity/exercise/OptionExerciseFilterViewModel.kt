/*
 * Keeps the option-exercise filter choice as LiveData state. The state is seeded from persistent
 * storage when the view model is built and written back on each change. The init block migrates an
 * older saved index into a filter id before it reads the id, so the migrated value is the one that
 * gets selected. Apply and save calls push a copied state that carries one-shot event objects. The
 * view consumes these events and calls the clear methods, which null the fields in place.
 */
package atws.activity.exercise

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import atws.shared.persistent.UserPersistentStorage
import control.Control

class OptionExerciseFilterViewModel : ViewModel() {
    private val state: MutableLiveData<OptionExerciseFilterViewState>

    init {
        migrateSavedFilter()
        var selectedOptionFilter = OptionFilter.getDefault()
        UserPersistentStorage.getInstance()?.let { storage ->
            selectedOptionFilter = OptionFilter.fromId(storage.getOptionExerciseFilterId())
        }
        state = MutableLiveData(OptionExerciseFilterViewState(selectedOptionFilter, null, null))
    }

    fun observeState(lifecycleOwner: LifecycleOwner, observer: Observer<OptionExerciseFilterViewState>) {
        state.observe(lifecycleOwner, observer)
    }

    /**
     * This mutates the current state object without setting a new value, so observers are not
     * notified again. A later redelivery of the same state sees the field as null.
     */
    fun clearApplyOptionFilterEvent() {
        state.value?.apply {
            applyOptionFilterEvent = null
        }
    }

    fun clearCloseFilterBottomSheetEvent() {
        state.value?.apply {
            closeFilterBottomSheetEvent = null
        }
    }

    fun applyOptionFilter(filter: OptionFilter) {
        // EXP_IN_DAYS keeps whatever close event is already pending (null once cleared) instead of
        // posting a new one. Every other filter posts a fresh close event.
        val closeFilterBottomSheetEvent = if (filter == OptionFilter.EXP_IN_DAYS) {
            state.value?.closeFilterBottomSheetEvent
        } else {
            CloseFilterBottomSheetEvent()
        }
        // With no storage instance, neither the saved id nor the state changes.
        UserPersistentStorage.getInstance()?.apply {
            setOptionExerciseFilterId(filter.id)
            state.value = state.value?.copy(
                    selectedOptionFilter = filter,
                    applyOptionFilterEvent = ApplyOptionFilterEvent(),
                    closeFilterBottomSheetEvent = closeFilterBottomSheetEvent
            )
        }
    }

    fun state() = state.value

    /**
     * Despite the parameter name, the value is the day count of the expiry filter, written through
     * setOptionExerciseExpiringInDays.
     */
    fun saveOptionFilterIndex(optionFilterId: Int) {
        UserPersistentStorage.getInstance()?.apply {
            setOptionExerciseExpiringInDays(optionFilterId)
            state.value = state.value?.copy(
                    applyOptionFilterEvent = ApplyOptionFilterEvent(),
                    closeFilterBottomSheetEvent = CloseFilterBottomSheetEvent()
            )
        }
    }

    // Maps the saved filter index to the selected filter id
    @Suppress("DEPRECATION")
    private fun migrateSavedFilter() {
        UserPersistentStorage.getInstance()?.apply {
            // Index 3 and any unlisted value leave the saved id untouched. Index 4 is migrated
            // only when the strategy feature is enabled.
            when (takeOptionExerciseFilterIndex()) {
                0 -> setOptionExerciseFilterId(OptionFilter.LONG_AND_SHORT.id)
                1 -> setOptionExerciseFilterId(OptionFilter.UPCOMING_EXP_AND_DIV.id)
                2 -> setOptionExerciseFilterId(OptionFilter.EXP_IN_DAYS.id)
                4 -> if (Control.getInstance().getAllowedFeatures().isStrategyEnabled) {
                    setOptionExerciseFilterId(OptionFilter.STRATEGY.id)
                }
            }
        }

    }
}
