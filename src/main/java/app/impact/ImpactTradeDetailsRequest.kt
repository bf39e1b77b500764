/*
 * A trade details presenter for the trade details activity that differs from its base only in the
 * fixed set of market data fields that getContract returns.
 */
package app.impact

import app.columnids.FlagSet
import app.columnids.MarketField
import app.trades.TradeDetailsPresenter
import atws.impact.transactionhistory.ImpactTradeDetailsActivity
import atws.shared.activity.base.BaseSubscription

class ImpactTradeDetailsRequest(execId: String, tradeTime: String, key: BaseSubscription.SubscriptionKey) : TradeDetailsPresenter<ImpactTradeDetailsActivity?>(execId, tradeTime, key) {

  // Market data fields requested for the trade details screen
  private val mColumns: FlagSet = FlagSet(MarketField.FIELD_3, MarketField.FIELD_4, MarketField.ID_0, MarketField.ID_1, MarketField.ID_2, MarketField.FIELD_5, MarketField.FIELD_6, MarketField.FIELD_7, MarketField.FIELD_8, MarketField.FIELD_9, MarketField.FIELD_10, MarketField.FIELD_11, MarketField.FIELD_12, MarketField.FIELD_13, MarketField.FIELD_14)

  /**
   * Returns the same FlagSet instance on every call.
   */
  override fun getContract(): FlagSet {
    return mColumns
  }

}
