package mktdata;

/**
 * The kind of fund a swap or exchange order trades, as the server codes it in the primary
 * description of the contract.
 */
public enum FundExchangeType {
    NATIVE_US_FUND("US_FUND");

    private final String m_code;

    FundExchangeType(String code) {
        m_code = code;
    }

    public String code() {
        return m_code;
    }
}
