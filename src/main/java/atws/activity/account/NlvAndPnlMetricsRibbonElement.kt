/*
 * Holds one ribbon entry that bundles the NLV text, its optional account notice, and the daily,
 * realized and unrealized PnL strings, typed NLV_AND_PNL_METRICS.
 */
package atws.activity.account

import account.AccountNotice

data class NlvAndPnlMetricsRibbonElement(
    val nlvValue: String,
    val nlvAccountAnnotateData: AccountNotice?,
    val dailyPnlValue: String,
    val dailyPnlPercValue: String,
    val realizedPnlPercValue: String,
    val unrealizedPnlPercValue: String
) : IRibbonElement {
    override fun getElementType(): IRibbonElement.RibbonElementType = IRibbonElement.RibbonElementType.NLV_AND_PNL_METRICS
}
