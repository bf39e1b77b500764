/*
 * Extends the portfolio record adapter to show recent-item rows with symbol, exchange, last price,
 * a tinted change chip, a market-data icon and a company logo. Binding goes through the base
 * holder's bindRecord, which this holder extends, and through the formatChange and bindExtraFields
 * hooks it overrides; the base class decides when these run. The adapter can report fewer items
 * than its data holds, so only the first itemLimit records are ever bound.
 */
package atws.activity.tradelaunchpad

import android.content.Context
import android.graphics.Bitmap
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import atws.activity.portfolio.BaseTradeLaunchpadFragment
import atws.activity.portfolio.PortfolioDataSubscription
import atws.activity.portfolio.PortfolioRecordAdapter
import utils.inflate2
import atws.app.R
import atws.shared.logos.CompanyLogoLoader
import atws.shared.util.BaseUIUtil
import app.text.CommonUtils2
import control.MarketDataAvailability
import control.Record

// Binds recent-item rows and can cap how many of them are shown.
internal class RecentItemAdapter(sub: PortfolioDataSubscription, context: Context) :
    PortfolioRecordAdapter<RecentItemAdapter.RecentItemViewHolder>(sub, context) {
    // 1. Limit Logic — when set, no more than this many items are reported to the RecyclerView.
    var itemLimit: Int? = null

    /**
     * A null limit reports every item; otherwise the smaller value wins. For example, a limit of 5
     * with 12 records reports 5, and a limit of 5 with 3 records reports 3.
     */
    override fun getItemCount(): Int {
        val actual = super.getItemCount()
        return itemLimit?.let { minOf(it, actual) } ?: actual
    }

    // 2. Setup
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecentItemViewHolder {
        // The holder receives this adapter because the base RecordViewHolder constructor takes it.
        return RecentItemViewHolder(
            parent.inflate2(R.layout.tws_trade_launchpad_recent_item, false),
            this
        )
    }

    // 3. Data Binding / Updates
    internal class RecentItemViewHolder(contentView: View, adapter: RecentItemAdapter) :
        PortfolioRecordAdapter.RecordViewHolder(contentView, adapter) {

        /**
         * All four tints are resolved from the theme once, when the holder is created, and are
         * then reused on every bind.
         */
        private val positiveTint = BaseUIUtil.getColorStateListFromTheme(contentView.context, R.attr.positive_10)
        private val negativeTint = BaseUIUtil.getColorStateListFromTheme(contentView.context, R.attr.negative_10)
        private val frozenUpTint = BaseUIUtil.getColorStateListFromTheme(contentView.context, R.attr.frozen_up_10)
        private val frozenDownTint = BaseUIUtil.getColorStateListFromTheme(contentView.context, R.attr.frozen_down_10)
        private val exchangeView = contentView.findViewById<TextView>(R.id.exchange)
        private val lastPriceView = contentView.findViewById<TextView>(R.id.last_price)
        private val companyLogo = contentView.findViewById<ImageView>(R.id.company_logo)
        private val mktDataIndicator = contentView.findViewById<ImageView>(R.id.mkt_data_indicator)

        /**
         * Replaces the base change text with the launchpad status format, which QuotesAdapter also
         * uses.
         */
        override fun formatChange(record: Record): String =
            TradeLaunchpadFormatter.formatStatus(record)

        /**
         * Uses the same icon rule as the quotes cards: an id of 0 hides the indicator with GONE,
         * and any other id is shown.
         */
        override fun bindExtraFields(record: Record) {
            BaseUIUtil.getIconResForType(BaseUIUtil.getStatusColor(record, record.exchange, false)).also {
                if (it == 0) {
                    mktDataIndicator.visibility = View.GONE
                } else {
                    mktDataIndicator.visibility = View.VISIBLE
                    mktDataIndicator.setImageResource(it)
                }
            }
        }

        // 3a. Field Mapping
        override fun bindRecord(record: Record) {
            // The base binding runs first, so the underlying written to symbolView next replaces
            // anything the base put there.
            super.bindRecord(record)
            // Unlike QuotesAdapter, forex gets no symbol fallback here; a missing underlying shows
            // as an empty string.
            val description = record.contractDetails?.getUnderlying2() ?: ""
            symbolView.text = description
            val exchange = record.exchange
            exchangeView.text = exchange
            exchangeView.visibility = CommonUtils2.isNotEmpty(exchange).let { if (it) View.VISIBLE else View.GONE }
            lastPriceView.text = TradeLaunchpadFormatter.formatPipsPrice(record)
            updateBackgroundTint(record)
            loadCompanyLogo(record)
        }

        // 3b. Visual Logic
        private fun updateBackgroundTint(record: Record) {
            // Status color 5 short-circuits the rest. The chip is shown with the negative tint and
            // the negative text color, whatever the change value is.
            if (BaseUIUtil.getStatusColor(record, record.exchange, false) == 5) {
                changeView.visibility = View.VISIBLE
                changeView.backgroundTintList = negativeTint
                changeView.setTextColor(BaseUIUtil.getThemeColor(changeView.context, R.attr.negative))
                return
            }
            val change = record.getChange()
            // A non-numeric change hides the chip but keeps its space; the tint is left as it was.
            if (BaseUIUtil.isNonNumeric(change)) {
                changeView.visibility = View.INVISIBLE
                return
            }
            changeView.visibility = View.VISIBLE
            // Frozen data uses the frozen up/down pair and live data the positive/negative pair,
            // and the sign of the change picks within each pair.
            changeView.backgroundTintList = if (MarketDataAvailability.FROZEN.matches(record.marketDataAvailability)) {
                if (BaseUIUtil.isNegative(change)) frozenDownTint else frozenUpTint
            } else {
                if (BaseUIUtil.isNegative(change)) negativeTint else positiveTint
            }
        }

        // 3c. Asset Loading
        private fun loadCompanyLogo(record: Record) {
            // The logo is requested only when the record has a logo key; otherwise the
            // empty-company placeholder is set.
            if (CommonUtils2.isNotEmpty(record.companyLogoId())) {
                // The logo view's hashCode is passed with the request, and the callback hands this
                // holder and the result to applyLogo.
                CompanyLogoLoader.getInstance().requestLogo(
                    record,
                    BaseTradeLaunchpadFragment.RECENT_COMPANY_LOGO_TYPE,
                    companyLogo.hashCode()
                ) { bitmap -> applyLogo(this, bitmap) }
            } else {
                companyLogo.setImageResource(R.drawable.logo_empty_company)
            }
        }

        companion object {
            /**
             * A null bitmap falls back to the empty-company placeholder, the same image used when
             * the record has no logo key.
             */
            private fun applyLogo(holder: RecentItemViewHolder, bitmap: Bitmap?) {
                if (bitmap != null) {
                    holder.companyLogo.setImageBitmap(bitmap)
                } else {
                    holder.companyLogo.setImageResource(R.drawable.logo_empty_company)
                }
            }
        }
    }
}
