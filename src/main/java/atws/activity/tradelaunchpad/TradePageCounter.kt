/*
 * One clickable counter cell; its fixed column id makes the adapter build a counter view.
 */
package atws.activity.tradelaunchpad

data class TradePageCounter(
    val countStr: String,
    val name: String,
    val tradePageCounterType: TradePageCounterType,
    val isInline: Boolean,
) : TradePageCounterColumn {

    override fun getColumnId(): Int = TradePageCounterColumn.Type.TradePageCounter.id
}
