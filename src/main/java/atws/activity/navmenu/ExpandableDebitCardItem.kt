/*
 * Expandable menu node built from a debit card holder. Each card becomes a DebitCardItem child
 * once, at construction, and that fixed list replaces the inherited itemList for both children and
 * count.
 */
package atws.activity.navmenu

/**
 *
 * Used for expandable debit card item in Side Menu.
 *
 */
class ExpandableDebitCardItem(menuItemDebitCardHolder: DebitCardMenuItem) :
        BaseNavMenuItem(NavMenuItem.Type.EXPANDABLE, menuItemDebitCardHolder) {

    private val children: List<DebitCardItem>

    init {
        children = menuItemDebitCardHolder.cards.map { DebitCardItem(it) }
    }

    override fun getChildren(): List<NavMenuItem> {
        return children
    }

    override fun getChildCount(): Int {
        return children.size
    }
}
