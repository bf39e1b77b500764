package pdf.strategy;

import app.message.FixFieldMap;
import app.text.tags.FixTags;

/**
 * The probability chart of the market, and of the user's forecast where the user changed it. A
 * reply may carry only part of it; merge adds such a part to what came before.
 */
public class ChartParams {

    public String m_symbol;
    public Integer m_count;
    public Double m_minValue;
    public Double m_maxValue;
    public Double m_mktPrice;
    public Double m_mktVol;
    public Double m_customPrice;
    public Double m_customVol;

    public ChartParams(FixFieldMap map) {
        m_symbol = FixTags.PDF_PROBABILITIES.readFrom2(map);
        m_count = FixTags.PDF_MULTIPLIER.readValue(map);
        m_minValue = FixTags.PDF_STRIKE_WIDTH.readValue(map);
        m_maxValue = FixTags.PDF_CUMULATIVE_PROBABILITY_START.readValue(map);
        m_mktPrice = FixTags.PDF_FORWARD_PRICE.readValue(map);
        m_mktVol = FixTags.PDF_VOLATILITY.readValue(map);
        m_customPrice = FixTags.PDF_CUSTOM_FORWARD_PRICE.readValue(map);
        m_customVol = FixTags.PDF_CUSTOM_VOLATILITY.readValue(map);
    }

    public ChartParams(ChartParams other) {
        m_symbol = other.m_symbol;
        m_count = other.m_count;
        m_minValue = other.m_minValue;
        m_maxValue = other.m_maxValue;
        m_mktPrice = other.m_mktPrice;
        m_mktVol = other.m_mktVol;
        m_customPrice = other.m_customPrice;
        m_customVol = other.m_customVol;
    }

    /** The values that the part carries replace the ones held; the others stay. */
    public void merge(ChartParams part) {
        m_symbol = part.m_symbol != null ? part.m_symbol : m_symbol;
        m_count = part.m_count != null ? part.m_count : m_count;
        m_minValue = part.m_minValue != null ? part.m_minValue : m_minValue;
        m_maxValue = part.m_maxValue != null ? part.m_maxValue : m_maxValue;
        m_mktPrice = part.m_mktPrice != null ? part.m_mktPrice : m_mktPrice;
        m_mktVol = part.m_mktVol != null ? part.m_mktVol : m_mktVol;
        m_customPrice = part.m_customPrice != null ? part.m_customPrice : m_customPrice;
        m_customVol = part.m_customVol != null ? part.m_customVol : m_customVol;
    }

    public void clear() {
        m_symbol = null;
        m_count = null;
        m_minValue = null;
        m_maxValue = null;
        m_mktPrice = null;
        m_mktVol = null;
        m_customPrice = null;
        m_customVol = null;
    }

    /** The chart's bars as the server sends them. */
    public String getSymbol() {
        return m_symbol;
    }

    public int getCount() {
        return m_count != null ? m_count : 0;
    }

    public double getMinValue() {
        return m_minValue != null ? m_minValue : 0;
    }

    public double getMaxValue() {
        return m_maxValue != null ? m_maxValue : 0;
    }

    public Double getMktPrice() {
        return m_mktPrice;
    }

    public Double getMktVol() {
        return m_mktVol;
    }

    public Double getCustomPrice() {
        return m_customPrice;
    }

    public Double getCustomVol() {
        return m_customVol;
    }

    @Override
    public String toString() {
        return "ChartParams [mktPrice=" + m_mktPrice + ", mktVol=" + m_mktVol + ", customPrice=" + m_customPrice + ", customVol=" + m_customVol + "]";
    }
}
