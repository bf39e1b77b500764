/*
 * Holds a funds-on-hold ribbon entry: ribbon data, display text and an optional account notice,
 * typed FUNDS_ON_HOLD.
 */
package atws.activity.account

import account.AccountNotice

data class FundsOnHoldRibbonElement(
    val portfolioRibbonData: PortfolioRibbonData,
    val value: String,
    val accountAnnotateData: AccountNotice?
) : IRibbonElement {
    override fun getElementType(): IRibbonElement.RibbonElementType = IRibbonElement.RibbonElementType.FUNDS_ON_HOLD
}
