/*
 * Leaf menu entry of type EXCESS_LIQUIDITY that holds an account notice. It reports zero children
 * and returns an empty list.
 */
package atws.activity.navmenu

import account.AccountNotice

class ExcessLiquidityItem(val annotateData: AccountNotice) : NavMenuItem {

    override fun getType(): NavMenuItem.Type = NavMenuItem.Type.EXCESS_LIQUIDITY

    override fun getChildCount() = 0

    override fun getChildren(): MutableList<NavMenuItem>? = emptyList<NavMenuItem>().toMutableList()
}
