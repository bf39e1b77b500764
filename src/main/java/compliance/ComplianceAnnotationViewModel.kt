/*
 * Builds the bottom sheet's state from arguments in the SavedStateHandle and reports sheet events
 * to analytics. The state is created once, at construction, and exposed read-only as state.
 * onLearnMoreClicked sets the flag that onShown reads, so a sheet shown again after "learn more"
 * is not logged twice.
 */
package compliance

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import atws.shared.util.LinksUtils
import app.compliance.StructuredPropertyResponse
import control.Control
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

internal class ComplianceAnnotationViewModel(savedStateHandle: SavedStateHandle) : ViewModel() {

    /**
     * A missing response falls back to a default StructuredPropertyResponse; screen and property
     * stay null when absent.
     */
    private val mutableState: MutableStateFlow<ComplianceAnnotationBottomSheetDialogViewState> = MutableStateFlow(
        ComplianceAnnotationBottomSheetDialogViewState(
            false,
            savedStateHandle.get<StructuredPropertyResponse>("STRUCTURED_PROPERTY_RESPONSE_KEY")
                ?: StructuredPropertyResponse(),
            savedStateHandle.get<String>("SCREEN_KEY"),
            savedStateHandle.get<String>("STRUCTURED_PROPERTY_KEY"))
    )
    val state: StateFlow<ComplianceAnnotationBottomSheetDialogViewState> = mutableState

    fun onShown() {
        // Skips logging once "learn more" has been clicked.
        if (!mutableState.value.isLearnMoreClicked) {
            Control.getInstance().analytics.logShown(
                mutableState.value.screen,
                mutableState.value.structuredProperty
            )
        }
    }

    fun onLearnMoreClicked() {
        Control.getInstance().analytics.logLearnMoreClicked(
            mutableState.value.screen,
            mutableState.value.structuredProperty
        )
        // With no FAQ tag, neither the tag is logged nor a page opened, but the click is still
        // logged and recorded.
        mutableState.value.response.faqTag?.let {
            Control.getInstance().analytics.logFaqTag(it)
            LinksUtils.openFaqPage(it, mutableState.value.response.title)
        }
        // Changes the current state object in place rather than assigning a new value to the flow.
        mutableState.value.isLearnMoreClicked = true
    }
}
