/*
 * Draws the market data section for options contracts: bid, ask, today's volume, IV percentile and
 * a high/low band for the day. updateUiFromRecordImpl writes each non-empty string to its view,
 * leaving earlier text in place otherwise. It parses high, low, open and last into doubles for the
 * HighLowTodayBand, using Double.MAX_VALUE where the high or low is missing.
 */
package atws.impact.contractdetails3.sections;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import atws.app.R;
import atws.impact.contractdetails3.components.HighLowTodayBand;

import app.columnids.FlagSet;
import app.columnids.MarketField;

import app.contract3.SecType;

import control.Record;

import app.resources.AndroidResources;

import app.text.CommonUtils2;

import org.json.JSONException;

public class MarketOptDataFragment extends BaseMarketDataFragment {
    private final static String TODAY = AndroidResources.getString(R.string.TODAY);

    /**
     * Only these fields are requested for the options section, a smaller set than the stock market
     * data section uses.
     */
    private final static FlagSet MARKET_DATA_SECTION_FLAGS = new FlagSet(MarketField.VOLUME, MarketField.ASK, MarketField.BID,
            MarketField.HIGH, MarketField.OPEN, MarketField.LOW, MarketField.LAST_PRICE, MarketField.IV_PERCENTILE);

    private HighLowTodayBand m_highLowToday;
    private TextView m_high;
    private TextView m_low;
    private TextView m_ivPercentile;
    private TextView m_volumeToday;
    private TextView m_ask;
    private TextView m_bid;

    @Override
    public boolean isSectionHidden() {
        // Shown only for SecType.OPTIONS; every other security type hides it.
        return secType() != SecType.OPTIONS;
    }

    @Override
    public FlagSet mktDataFlags() {
        return MARKET_DATA_SECTION_FLAGS;
    }

    @Override
    public void onViewCreatedGuarded(View view, Bundle savedInstanceState) throws JSONException {
        super.onViewCreatedGuarded(view, savedInstanceState);
        m_low = (TextView) view.findViewById(R.id.low);
        m_high = (TextView) view.findViewById(R.id.high);
        m_ivPercentile = (TextView) view.findViewById(R.id.iv_percentile_value);
        m_volumeToday = (TextView) view.findViewById(R.id.volume_today_value);
        m_ask = (TextView) view.findViewById(R.id.ask_value);
        m_bid = (TextView) view.findViewById(R.id.bid_value);

        m_highLowToday = (HighLowTodayBand) view.findViewById(R.id.highLow_today);
    }

    @Override
    public void updateUiFromRecordImpl(Record record) {
        String ask = record.getAsk();
        if (CommonUtils2.isNotEmpty(ask)) {
            m_ask.setText(ask);
        }

        String bid = record.getBid();
        if (CommonUtils2.isNotEmpty(bid)) {
            m_bid.setText(bid);
        }
        // Stays at Double.MAX_VALUE when the record has no high or low, and the band receives that
        // value.
        double dayLow = Double.MAX_VALUE;
        double dayHigh = Double.MAX_VALUE;
        String dayHighPrice = record.getHigh();
        if (CommonUtils2.isNotEmpty(dayHighPrice)) {
            m_high.setText(dayHighPrice);
            dayHigh = parsePrice(dayHighPrice);
        }

        String dayLowPrice = record.getLow();
        if (CommonUtils2.isNotEmpty(dayLowPrice)) {
            m_low.setText(dayLowPrice);
            dayLow = parsePrice(dayLowPrice);
        }

        String openPrice = record.getOpen();

        String currentLastPrice = record.getLastPrice();
        double openPriceSafe = parsePrice(openPrice);
        double currentLastPriceSafe = parsePrice(currentLastPrice);

        String lastLabel = CommonUtils2.isNotEmpty(currentLastPrice) ? AndroidResources.getFormattedString(R.string.IMPACT_LAST_0, currentLastPrice) : null;
        String openLabel = CommonUtils2.isNotEmpty(openPrice) ? AndroidResources.getFormattedString(R.string.IMPACT_OPEN_0, openPrice) : null;
        // Same argument order as the stock section's daily band: the last price twice and the open
        // price twice, with their labels.
        m_highLowToday.setValues(dayLow, dayHigh, openPriceSafe, currentLastPriceSafe, currentLastPriceSafe, lastLabel, openPriceSafe, openLabel, false, TODAY);

        String volume = record.getVolume();
        if (CommonUtils2.isNotEmpty(volume)) {
            m_volumeToday.setText(volume);
        }

        // Read through impliedVolPercentile and, like the other fields, written only when not
        // empty.
        String ivPercentile = record.impliedVolPercentile();
        if (CommonUtils2.isNotEmpty(ivPercentile)) {
            m_ivPercentile.setText(ivPercentile);
        }
    }

    @Override
    public int getLayoutResId() {
        return R.layout.contract_details_3_mkt_data_option;
    }

    @Override
    public String loggerName() {
        return "MarketOptDataFragment";
    }
}
