/*
 * Draws the market data section of a contract detail screen for non-fund contracts. It shows
 * today's range, the 52-week range and a volume band, along with market cap, volatilities, EPS,
 * P/E and, for stocks, dividends. updateUiFromRecordImpl reads each value as a string, writes it
 * only when it is not empty, and parses prices into doubles for three HighLowTodayBand views. A
 * missing number is passed to the bands as Double.MAX_VALUE. A dividend history button opens
 * DividendsActivity with the contract taken from the fragment arguments.
 */
package atws.impact.contractdetails3.sections;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.Group;

import atws.app.R;
import atws.impact.contractdetails3.components.HighLowTodayBand;
import atws.impact.dividends.DividendsActivity;
import atws.shared.util.BaseUIUtil;

import app.columnids.FlagSet;
import app.columnids.MarketField;

import app.orders.Contract;

import app.contract3.SecType;

import control.AllowedFeatures;
import control.Record;

import app.resources.AndroidResources;

import app.text.CommonUtils2;

import utils.NumberUtils;

import org.json.JSONException;

public class MarketDataFragment extends BaseMarketDataFragment {
    /**
     * Resolved once, when the class loads, and shared by every instance.
     */
    private final static String TODAY = AndroidResources.getString(R.string.TODAY);
    private final static String WEEKS_52 = AndroidResources.getString(R.string.IMPACT_WEEKS_52);
    private final static FlagSet MARKET_DATA_SECTION_FLAGS = new FlagSet(MarketField.HIGH, MarketField.LOW, MarketField.OPEN,
            MarketField.LAST_PRICE, MarketField.CLOSE, MarketField.WEEK_52_HIGH, MarketField.WEEK_52_LOW, MarketField.VOLUME,
            MarketField.AVG_VOLUME, MarketField.EPS, MarketField.IMPLIED_VOLATILITY, MarketField.PE_RATIO,
            MarketField.DIVIDEND_AMOUNT, MarketField.DIVIDEND_YIELD, MarketField.MARKET_CAP, MarketField.HISTORICAL_VOLATILITY);

    private HighLowTodayBand m_highLowToday;
    private HighLowTodayBand m_highLow52weeks;
    private HighLowTodayBand m_volume;
    private TextView m_high;
    private TextView m_low;
    private TextView m_high52;
    private TextView m_low52;
    private TextView m_max;
    private TextView m_eps;
    private TextView m_iv;
    private TextView m_pe;
    private TextView m_marketCapValue;
    private TextView m_histVolat;
    private TextView m_divYield;
    private Group m_dividendGroup;
    private Group m_dividendHistoryGroup;
    private View m_dividendHistoryButton;

    @Override
    public boolean isSectionHidden() {
        // Funds never show this section; every other security type does.
        return secType() == SecType.FUND;
    }

    @Override
    public FlagSet mktDataFlags() {
        return MARKET_DATA_SECTION_FLAGS;
    }

    @Override
    public void onViewCreatedGuarded(final View view, Bundle savedInstanceState) throws JSONException {
        super.onViewCreatedGuarded(view, savedInstanceState);
        m_low = view.findViewById(R.id.low);
        m_high = view.findViewById(R.id.high);
        m_low52 = view.findViewById(R.id.low2);
        m_high52 = view.findViewById(R.id.high2);
        m_max = view.findViewById(R.id.max);
        m_marketCapValue = view.findViewById(R.id.marketCap_value);
        m_histVolat = view.findViewById(R.id.histVolat);
        m_eps = view.findViewById(R.id.eps);
        m_iv = view.findViewById(R.id.iv);
        m_pe = view.findViewById(R.id.pe);
        m_dividendGroup = view.findViewById(R.id.dividend_group);
        m_divYield = view.findViewById(R.id.div_yield);
        m_dividendHistoryGroup = view.findViewById(R.id.dividend_history_group);
        m_dividendHistoryButton = view.findViewById(R.id.dividend_history);
        m_dividendHistoryButton.setOnClickListener(v -> {
            // requireArguments throws if the fragment has no arguments. The two values are
            // forwarded under the same keys they were read from.
            String conidExchange = requireArguments().getString("atws.activity.conidExchange");
            Contract contract = requireArguments().getParcelable("atws.contractdetails.data");
            Intent intent = new Intent(view.getContext(), DividendsActivity.class)
                    .putExtra("atws.activity.conidExchange", conidExchange)
                    .putExtra("atws.contractdetails.data", contract);
            Activity activity = getActivity();
            // getActivity returns null once the fragment is detached, so a late tap does nothing.
            if (activity != null) {
                activity.startActivity(intent);
            }
        });

        m_highLowToday = view.findViewById(R.id.highLow_today);
        m_highLow52weeks = view.findViewById(R.id.highLow_52weeks);
        m_volume = view.findViewById(R.id.volume);
    }

    @Override
    public void updateUiFromRecordImpl(Record record) {
        String marketCap = record.marketCap;
        // An empty value leaves the previous text in place rather than blanking the field; every
        // text field below follows the same rule.
        if (CommonUtils2.isNotEmpty(marketCap)) {
            m_marketCapValue.setText(marketCap);
        }

        String historicalVolatility = record.getHistoricalVolatility();
        if (CommonUtils2.isNotEmpty(historicalVolatility)) {
            m_histVolat.setText(historicalVolatility);
        }

        // Double.MAX_VALUE is passed to the band when the high or low is empty.
        double dayLowSafe = Double.MAX_VALUE;
        double dayHighSafe = Double.MAX_VALUE;

        String dayHigh = record.getHigh();
        if (CommonUtils2.isNotEmpty(dayHigh)) {
            m_high.setText(dayHigh);
            dayHighSafe = parsePrice(dayHigh);
        }

        String dayLow = record.getLow();
        if (CommonUtils2.isNotEmpty(dayLow)) {
            m_low.setText(dayLow);
            dayLowSafe = parsePrice(dayLow);
        }

        String openPrice = record.getOpen();
        String currentLastPrice = record.getLastPrice();
        double openPriceSafe = parsePrice(openPrice);
        double currentLastPriceSafe = parsePrice(currentLastPrice);

        // Labels are null when the price is empty, so the band receives no text for that marker.
        String lastLabel = CommonUtils2.isNotEmpty(currentLastPrice) ? AndroidResources.getFormattedString(R.string.IMPACT_LAST_0, currentLastPrice) : null;
        String openLabel = CommonUtils2.isNotEmpty(openPrice) ? AndroidResources.getFormattedString(R.string.IMPACT_OPEN_0, openPrice) : null;

        // The last price is passed twice and the open price twice, followed by their labels.
        m_highLowToday.setValues(dayLowSafe, dayHighSafe, openPriceSafe, currentLastPriceSafe, currentLastPriceSafe, lastLabel, openPriceSafe, openLabel, false, TODAY);

        // The 52-week band is anchored on the previous close and runs to the last price.
        double closePriceSafe = parsePrice(record.close());
        // As with the daily values, an empty 52-week bound stays at Double.MAX_VALUE.
        double high52WeekSafe = Double.MAX_VALUE;
        String high52Week = record.getWeek52High();
        if (CommonUtils2.isNotEmpty(high52Week)) {
            m_high52.setText(high52Week);
            high52WeekSafe = parsePrice(high52Week);
        }

        double low52WeekSafe = Double.MAX_VALUE;
        String low52Week = record.getWeek52Low();
        if (CommonUtils2.isNotEmpty(low52Week)) {
            m_low52.setText(low52Week);
            low52WeekSafe = parsePrice(low52Week);
        }

        // No labels here, and Double.MAX_VALUE with a null label is given in place of a second
        // marker.
        m_highLow52weeks.setValues(low52WeekSafe, high52WeekSafe, closePriceSafe, currentLastPriceSafe, currentLastPriceSafe, null, Double.MAX_VALUE, null, false, WEEKS_52);

        // Starts as an empty string, so the band receives "" rather than null when volume is
        // missing.
        String lastVolumeLabel = "";

        // volume
        Double currentVolumeSafe = null;
        Double doubledAverageVolume = null;
        String volume = record.getVolume();
        if (CommonUtils2.isNotEmpty(volume)) {
            lastVolumeLabel = AndroidResources.getFormattedString(R.string.IMPACT_VOLUME_0, volume);
            // parseAmount can return null, and the null checks below rely on that.
            currentVolumeSafe = NumberUtils.parseAmount(volume);
        }
        String averageVolume = record.getAvgVolume();
        if (CommonUtils2.isNotEmpty(averageVolume)) {
            Double averageVolumeSafe = NumberUtils.parseAmount(averageVolume);
            if (averageVolumeSafe != null) {
                // Example: an average of 1.5M gives 3M.
                doubledAverageVolume = averageVolumeSafe * 2;
            }
        }
        // When either volume is missing or unparsable, neither m_max nor the volume band is
        // updated, and both keep their earlier values.
        if (currentVolumeSafe != null && doubledAverageVolume != null) {
            // the band's maximum is the larger of the current volume and twice the average volume
            double maxVolume;
            // Example: volume 1M against a doubled average of 3M gives a maximum of 3M, and m_max
            // shows that value formatted. With volume 4M, the maximum is 4M and m_max shows the
            // volume string unchanged.
            if (currentVolumeSafe < doubledAverageVolume) {
                maxVolume = doubledAverageVolume;
                volume = NumberUtils.formatOrAbbreviate(doubledAverageVolume, null);
            } else {
                maxVolume = currentVolumeSafe;
            }

            m_max.setText(volume);
            // The band runs from 0 to the maximum with the current volume as its marker.
            m_volume.setValues(0, maxVolume, 0, currentVolumeSafe, Double.MAX_VALUE, null, Double.MAX_VALUE, null, true, lastVolumeLabel);
        }

        String eps = record.getEarningsPerShare();
        if (CommonUtils2.isNotEmpty(eps)) {
            m_eps.setText(eps);
        }

        String impliedVolatility = record.getImpliedVolatility();
        if (CommonUtils2.isNotEmpty(impliedVolatility)) {
            m_iv.setText(impliedVolatility);
        }

        String peRatio = record.getPeRatio();
        if (CommonUtils2.isNotEmpty(peRatio)) {
            m_pe.setText(peRatio);
        }

        String dividendYield = record.getDividendYield();
        String dividendAmount = record.getDividendAmount();
        // Dividends are shown only for stocks with both yield and amount. The history link also
        // needs AllowedFeatures.isDividendHistory.
        if (SecType.isStock(secType()) && CommonUtils2.isNotEmpty(dividendYield) && CommonUtils2.isNotEmpty(dividendAmount)) {
            m_divYield.setText(dividendAmount + " / " + dividendYield);
            m_dividendGroup.setVisibility(View.VISIBLE);
            BaseUIUtil.setVisible(m_dividendHistoryGroup, AllowedFeatures.isDividendHistory());
        } else {
            // Both groups are hidden together, so the history link never shows without the
            // dividend line.
            m_dividendHistoryGroup.setVisibility(View.GONE);
            m_dividendGroup.setVisibility(View.GONE);
        }
    }

    @Override
    public int getLayoutResId() {
        return R.layout.contract_details_3_mkt_data;
    }

    @Override
    public String loggerName() {
        return "MarketDataFragment";
    }
}
