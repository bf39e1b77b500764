package pdf;

/**
 * Whose forecast the strategies are scanned against: the market's or the user's own.
 */
public enum PdfProbabilityBasis {
    Market("0"), MyForecast("1");

    private final String m_id;

    PdfProbabilityBasis(String id) {
        m_id = id;
    }

    /** The code sent in the request. */
    public String id() {
        return m_id;
    }
}
