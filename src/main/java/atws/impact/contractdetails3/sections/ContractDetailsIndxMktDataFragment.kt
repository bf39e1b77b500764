/*
 * Shows the market-data section for index contracts. It stays hidden for any other security type
 * and subscribes to the volatility, high/low, open, close and 52-week fields, which it writes into
 * text views and two range bands. The base fragment inflates the layout and then calls
 * onViewCreatedGuarded, which caches the views. Each incoming Record then reaches
 * updateUiFromRecordImpl, which fills the text views and rebuilds both bands from parsed prices.
 * An empty value leaves its text view showing the previous text, and an empty high or low reaches
 * the band as Double.MAX_VALUE.
 */
package atws.impact.contractdetails3.sections

import android.os.Bundle
import android.view.View
import android.widget.TextView
import app.columnids.FlagSet
import app.columnids.MarketField
import app.contract3.SecType
import app.resources.AndroidResources
import utils.CommonUtils2
import atws.app.R
import atws.impact.contractdetails3.components.HighLowTodayBand
import atws.shared.activity.base.BaseSubscription
import control.Record

class ContractDetailsIndxMktDataFragment : BaseMarketDataFragment<BaseSubscription<*>>() {
    /**
     * The view fields stay null until onViewCreatedGuarded runs, so every update writes to them
     * through safe calls.
     */
    var lowField: TextView? = null
    var highField: TextView? = null
    var high52WeekField: TextView? = null
    var low52WeekField: TextView? = null
    var impVolField: TextView? = null
    var histVolField: TextView? = null
    var highLowBand52Weeks: HighLowTodayBand? = null
    var highLowBandToday: HighLowTodayBand? = null

    /**
     * The section is hidden for every security type except INDEX.
     */
    override fun isSectionHidden(): Boolean {
        return secType() != SecType.INDEX
    }

    override fun mktDataFlags(): FlagSet {
        return SECTION_FLAGS
    }

    override fun getLayoutResId(): Int = R.layout.contract_details_3_mkt_data_ind

    /**
     * The ids low2 and high2 hold the 52-week values, while low and high hold today's range.
     */
    override fun onViewCreatedGuarded(view: View, savedInstanceState: Bundle?) {
        super.onViewCreatedGuarded(view, savedInstanceState)
        lowField = view.findViewById(R.id.low)
        highField = view.findViewById(R.id.high)
        low52WeekField = view.findViewById(R.id.low2)
        high52WeekField = view.findViewById(R.id.high2)
        impVolField = view.findViewById(R.id.iv)
        histVolField = view.findViewById(R.id.histVolat)
        highLowBandToday = view.findViewById(R.id.highLow_today)
        highLowBand52Weeks = view.findViewById(R.id.highLow_52weeks)
    }

    override fun loggerName(): String = "ContractDetailsIndxMktDataFragment"

    override fun updateUiFromRecordImpl(record: Record) {
        val hVol = record.historicalVolatility
        // An empty value skips setText, so the view keeps whatever it showed for the previous
        // record instead of being cleared.
        if (CommonUtils2.isNotEmpty(hVol)) {
            histVolField?.let {
                it.setText(hVol)
            }
        }
        val iVol = record.impliedVolatility
        if (CommonUtils2.isNotEmpty(iVol)) {
            impVolField?.let {
                it.setText(iVol)
            }
        }
        // Double.MAX_VALUE is the value passed to the today band when the record has no high; the
        // low below follows the same rule.
        var dHigh = Double.MAX_VALUE
        val high = record.high
        if (CommonUtils2.isNotEmpty(high)) {
            highField?.let {
                it.setText(high)
            }
            dHigh = parsePrice(high)
        }
        var dLow = Double.MAX_VALUE
        val low = record.low
        if (CommonUtils2.isNotEmpty(low)) {
            lowField?.let {
                it.setText(low)
            }
            dLow = parsePrice(low)
        }
        val open = record.open
        val last = record.lastPrice
        // Unlike high and low, open and last are parsed even when empty, so whatever parsePrice
        // returns for an empty string goes to the band.
        val dOpen = parsePrice(open)
        val dLast = parsePrice(last)
        // Each label is built only when its price text is present; otherwise the band receives
        // null for it.
        val lastText = if (CommonUtils2.isNotEmpty(last)) AndroidResources.getFormattedString(R.string.IMPACT_LAST_0, last) else null
        val openText = if (CommonUtils2.isNotEmpty(open)) AndroidResources.getFormattedString(R.string.IMPACT_OPEN_0, open) else null
        // The last price is passed twice, and the open price is passed again together with its
        // label.
        highLowBandToday?.setValues(dLow, dHigh, dOpen, dLast, dLast, lastText, dOpen, openText, false, AndroidResources.getString(R.string.TODAY))
        // The previous close is read from record.close() and is used only by the 52-week band.
        val pricePrev = parsePrice(record.close())
        var dHigh52Week = Double.MAX_VALUE
        val high52Week = record.week52High
        if (CommonUtils2.isNotEmpty(high52Week)) {
            high52WeekField?.let {
                it.setText(high52Week)
            }
            dHigh52Week = parsePrice(high52Week)
        }
        var dLow52Week = Double.MAX_VALUE
        val low52Week = record.week52Low
        if (CommonUtils2.isNotEmpty(low52Week)) {
            low52WeekField?.let {
                it.setText(low52Week)
            }
            dLow52Week = parsePrice(low52Week)
        }
        // The 52-week band runs from the previous close to the last price and passes
        // Double.MAX_VALUE with no text where the today band passes open, so the band gets no open
        // marker.
        highLowBand52Weeks?.setValues(dLow52Week, dHigh52Week, pricePrev, dLast, dLast, null, Double.MAX_VALUE, null, false, AndroidResources.getString(R.string.IMPACT_WEEKS_52))
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }


    companion object {

        /**
         * These are the fields requested for this section's market-data subscription, matching the
         * values read in updateUiFromRecordImpl apart from lastPrice.
         */
        private val SECTION_FLAGS = FlagSet(
            MarketField.HISTORICAL_VOLATILITY,
            MarketField.IMPLIED_VOLATILITY,
            MarketField.HIGH,
            MarketField.LOW,
            MarketField.OPEN,
            MarketField.CLOSE,
            MarketField.WEEK_52_HIGH,
            MarketField.WEEK_52_LOW
        )

    }
}
