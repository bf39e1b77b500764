package atws.activity.tradelaunchpad

/**
 * Counter texts for the trade page; null marks an unavailable counter.
 */
data class TradePageCounterFragmentViewState(
    val orderCountStr: String,
    val tradeCountStr: String,
    val itmOptionCountStr: String?,
    val torviTecCountStr: String?
)
