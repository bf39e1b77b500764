/*
 * An immutable selected filter plus two mutable one-shot event slots, null once consumed.
 */
package atws.activity.exercise

data class OptionExerciseFilterViewState(
        val selectedOptionFilter: OptionFilter,
        var applyOptionFilterEvent: ApplyOptionFilterEvent?,
        var closeFilterBottomSheetEvent: CloseFilterBottomSheetEvent?
)
