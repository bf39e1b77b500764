/*
 * One changelog row holding optional old and new titles, change flags (all false by default), a
 * description and a link.
 */
package app.settings

data class SettingsChangelogItem(
    val oldTitle: TradeCategory? = null,
    val newTitle: TradeCategory? = null,
    val isAdded: Boolean = false,
    val isRenamed: Boolean = false,
    val isMoved: Boolean = false,
    val isRemoved: Boolean = false,
    val descriptionResId: Int? = null,
    val descLinkInfo: AlertHost? = null
): CellBase()
