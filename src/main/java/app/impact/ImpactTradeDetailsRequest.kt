package app.impact

import app.columnids.FlagSet
import app.columnids.MarketField
import app.trades.TradeDetailsPresenter
import atws.impact.transactionhistory.ImpactTradeDetailsActivity
import atws.shared.activity.base.BaseSubscription

/**
 * Presenter for the trade details screen. It only fixes which market data fields are subscribed,
 * and the execution id, trade time and subscription key pass straight to the base presenter.
 */
class ImpactTradeDetailsRequest(execId: String, tradeTime: String, key: BaseSubscription.SubscriptionKey) : TradeDetailsPresenter<ImpactTradeDetailsActivity?>(execId, tradeTime, key) {

  // Market data fields requested for the trade details screen
  private val mColumns: FlagSet = FlagSet(MarketField.ID_3, MarketField.ID_4, MarketField.ID_0, MarketField.ID_1, MarketField.ID_2, MarketField.ID_5, MarketField.ID_6, MarketField.ID_7, MarketField.ID_8, MarketField.ID_9, MarketField.ID_10, MarketField.ID_11, MarketField.ID_12, MarketField.ID_13, MarketField.ID_14)

  /**
   * Returns the same set instance on every call instead of building a new one.
   */
  override fun marketDataFields(): FlagSet {
    return mColumns
  }

}
