package atws.activity.account

/**
 * One-shot events of the portfolio ribbon state: every instance is a new event for the observers.
 */
class ToggleDropDownEvent

class RibbonVisibilityChangedEvent

class RibbonElementsReorderedEvent
