package app.settings

/**
 * One titled section of the changelog. title is a string resource id and items are the rows
 * beneath it.
 */
data class ChangelogGroup(
    val title: Int,
    val items: List<CellBase>,
){
    // one row per item plus the group header row
    val rowCount: Int get() = if (items.isNotEmpty()) items.size + 1 else 0
}
