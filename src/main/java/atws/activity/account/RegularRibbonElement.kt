/*
 * Holds a regular ribbon entry: ribbon data, display text, an optional account notice and a
 * placeholder flag, typed REGULAR.
 */
package atws.activity.account

import account.AccountNotice

data class RegularRibbonElement(
    val portfolioRibbonData: PortfolioRibbonData,
    val value: String,
    val accountAnnotateData: AccountNotice?,
    val isPlaceHolder: Boolean
) : IRibbonElement {
    override fun getElementType(): IRibbonElement.RibbonElementType = IRibbonElement.RibbonElementType.REGULAR
}
