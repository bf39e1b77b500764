/*
 * Editor row for one portfolio page that keys the row by the page symbol and tracks its expanded
 * state through an inverted collapsed flag.
 */
package app.portfolio.pages

import atws.activity.portfolio.PortfolioPages
import app.model.SimpleRow
import app.tablekeys.KeyedRow

class PortfolioPageItem(val page: PortfolioPages, var collapsed: Boolean): SimpleRow(), KeyedRow {

    init {
        // the row's title (BaseRow.title), which the editor's row shows
        title = page.title()
    }

    fun title(): String = page.title()
    fun canChangePosition() = page.positionCanBeChanged()
    fun canChangeVisibility() = page.visibilityCanBeChanged()

    /**
     * A page whose visibility can't change always reports as not expanded, whatever collapsed
     * holds.
     */
    override fun isExpanded(): Boolean = canChangeVisibility() && !collapsed
    override fun getKey(): String = page.symbol()

    override fun setExpanded(expanded: Boolean) {
        collapsed = !expanded
    }
}
