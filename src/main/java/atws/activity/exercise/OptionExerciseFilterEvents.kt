package atws.activity.exercise

/**
 * One-shot events of the option exercise filter: every instance is a new event for the observers.
 */
class ApplyOptionFilterEvent

class CloseFilterBottomSheetEvent
