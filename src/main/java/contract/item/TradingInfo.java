package contract.item;

/**
 * What a contract allows in trading, as its record last reported it.
 */
public class TradingInfo {
    public final boolean m_overnightEnabled;

    public TradingInfo(boolean overnightEnabled) {
        m_overnightEnabled = overnightEnabled;
    }

    public boolean isOvernightEnabled() {
        return m_overnightEnabled;
    }
}
