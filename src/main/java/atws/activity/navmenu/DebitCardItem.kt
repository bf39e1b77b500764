/*
 * Turns a card account into a leaf menu entry by passing it to the CardAccount constructor. It
 * reports DEBIT_CARD unless another type is given, and has null children and a count of zero.
 */
package atws.activity.navmenu

import app.payment.CardAccount

/**
 *
 * Used as part of top-level [ExpandableDebitCardItem]
 *
 */
class DebitCardItem(card: CardAccount, private val type: NavMenuItem.Type = NavMenuItem.Type.DEBIT_CARD) :
        CardAccount(card), NavMenuItem {

    override fun getType(): NavMenuItem.Type = type

    override fun getChildren(): List<NavMenuItem>? = null

    override fun getChildCount(): Int = 0
}
