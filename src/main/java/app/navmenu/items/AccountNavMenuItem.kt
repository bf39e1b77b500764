package app.navmenu.items

import account.AccountNotice
import atws.activity.navmenu.NavMenuItem
import portfolio.Partition

class AccountNavMenuItem(private val type: NavMenuItem.Type = NavMenuItem.Type.ACCOUNT_SUMMARY) : NavMenuItem {

    override fun getType(): NavMenuItem.Type = type

    /**
     * A leaf item: it has no children and children() returns null.
     */
    override fun getChildCount(): Int = 0

    override fun getChildren(): List<NavMenuItem>? = null

    var accountId: String? = null
        private set
    var availableFunds: String? = null
        private set
    var buyingPower: String? = null
        private set
    var equityWithLoan: String? = null
        private set
    var currencyCode: String? = null
        private set
    /**
     * Holds the partition's account balances, keyed by the strings the getters below use. All
     * three getters return null until updateFromPartition has run.
     */
    private var values: Map<String, AccountNotice>? = null

    val totalCashValue: AccountNotice?
        get() = values?.get("TotalCashValue")

    val fohValue: AccountNotice?
        get() = values?.get("foh")

    val netLiquidation: AccountNotice?
        get() = values?.get("nl")

    fun updateFromPartition(partition: Partition) {
        // Each property takes the partition attribute named on its line, which is not always the
        // one its own name suggests. For example, accountId receives unformattedNetLiquidation.
        // Keep each pairing as written when editing. The attributes' getters are called by name:
        // their public fields of the same names hold other values, and accountId and buyingPower
        // are fields of the attributes too, so these two are this item's own.
        with(partition.attributes) {
            this@AccountNavMenuItem.accountId = getUnformattedNetLiquidation()
            availableFunds = getUnformattedBuyingPower()
            this@AccountNavMenuItem.buyingPower = unformattedCash
            equityWithLoan = unformattedDailyPnl
            currencyCode = fundsOnHoldValue
            values = accountBalances
        }
    }
}
