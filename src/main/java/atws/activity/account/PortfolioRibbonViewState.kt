/*
 * Snapshot of ribbon UI state: the drop-down open flag, element lists for the portrait drop-down
 * and the landscape tablet layout, static portrait elements keyed by string, and a mutable
 * orientation flag with nullable pending events.
 */
package atws.activity.account

data class PortfolioRibbonViewState(
    val isDropDownListOpened: Boolean,
    val portraitDropDownList: List<IRibbonElement>,
    val staticPortraitElementMap: Map<String, RegularRibbonElement>,
    val landScapeTabletList: List<IRibbonElement>,
    //don't make vals here because fields are overridden after creation
    var isPortraitAndNotTablet: Boolean,
    var toggleDropDownEvent: ToggleDropDownEvent?,
    var ribbonVisibilityChangedEvent: RibbonVisibilityChangedEvent?,
    var ribbonElementsReorderedEvent: RibbonElementsReorderedEvent?
)
