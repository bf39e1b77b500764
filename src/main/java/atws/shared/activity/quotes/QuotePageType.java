/*
 * Maps the watchlist and scanner page kinds to the code strings that represent them, and back
 * again.
 */
package atws.shared.activity.quotes;

import utils.CommonUtils2;

public enum QuotePageType {

    WATCHLIST("watchlist"),
    SCANNER("scanner");

    private final String m_pageTypeCode;

    QuotePageType(final String pageTypeCode) {
        m_pageTypeCode = pageTypeCode;
    }

    /**
     * Returns the constant whose code equals the given one, or null for an empty or unknown code;
     * "scanner" gives SCANNER.
     */
    public static QuotePageType findByCode(final String pageTypeCode) {
        if (CommonUtils2.isEmptyText(pageTypeCode)) {
            return null;
        }

        for (QuotePageType item : QuotePageType.values()) {
            if (CommonUtils2.equalStrings(item.m_pageTypeCode, pageTypeCode)) {
                return item;
            }
        }

        return null;
    }

    public String toStream() {
        return m_pageTypeCode;
    }

    @Override
    public String toString() {
        return toStream();
    }
}
