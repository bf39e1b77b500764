/*
 * Gives a menu entry for debit cards, holding the card accounts; the full and short titles become
 * the descriptor's key and label.
 */
package atws.activity.navmenu

import atws.app.R
import app.payment.CardAccount
import app.resources.AndroidResources

class DebitCardMenuItem(val cards: Array<CardAccount>) : NavMenuItemDescriptor(
    AndroidResources.getString(R.string.LORVAVIA_DEBITCARD_BANKING_CARDLIST_TITLE),
    AndroidResources.getString(R.string.LORVAVIA_DEBITCARD_BANKING_CARDLIST_TITLE_SHORT)
)
