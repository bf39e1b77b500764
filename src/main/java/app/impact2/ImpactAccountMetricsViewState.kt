/*
 * Holds the display-ready account metric strings and the net liquidation notice shown for an
 * account.
 */
package app.impact2

import account.AccountNotice

data class ImpactAccountMetricsViewState(
    val netLiqValue: String,
    val netLiqAnnotateData: AccountNotice?,
    val dailyPnlValue: String,
    val dailyPnlPercentValue: String,
    val unrealizedPnlValue: String,
    val unrealizedPnlPercent: String
)
