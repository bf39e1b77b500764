package chaindata;

import app.message.FixMessage;
import app.text.tags.FixTags;

import utils.NumberUtils;

/**
 * The market values of one option chain quote, read from its message; each is null when the
 * quote did not carry it.
 */
public class QuoteFields {
    private final FixMessage m_message;

    public QuoteFields(FixMessage message) {
        m_message = message;
    }

    public String getImpliedVol() {
        return FixTags.IMPLIED_VOLATILITY.getFrom(m_message);
    }

    public String getDelta() {
        return FixTags.DELTA_GREEK.getFrom(m_message);
    }

    public String getVega() {
        return FixTags.VEGA_GREEK.getFrom(m_message);
    }

    public Double getTheta() {
        return NumberUtils.parseDoubleSafe(FixTags.THETA_GREEK.getFrom(m_message));
    }

    public String getChange() {
        return FixTags.CHANGE.getFrom(m_message);
    }

    public String getPercentChange() {
        return FixTags.CHANGE_PERCENT.getFrom(m_message);
    }

    public String getNetChange() {
        return FixTags.NET_CHANGE.getFrom(m_message);
    }

    public String getOpenInterest() {
        return FixTags.OPEN_INTEREST.getFrom(m_message);
    }

    public String getAsk() {
        return FixTags.ASK.getFrom(m_message);
    }

    public String getBid() {
        return FixTags.BID.getFrom(m_message);
    }

    public String getLast() {
        return FixTags.LAST.getFrom(m_message);
    }

    public String getVolume() {
        return FixTags.VOLUME.getFrom(m_message);
    }

    public String getClose() {
        return FixTags.CLOSE.getFrom(m_message);
    }

    public String getHigh() {
        return FixTags.HIGH.getFrom(m_message);
    }

    public String getLow() {
        return FixTags.LOW.getFrom(m_message);
    }
}
