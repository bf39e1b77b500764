package orders;

import java.util.ArrayList;
import java.util.List;

import app.message.FixFieldMap;
import app.text.tags.FixTags;

/**
 * The bonds comparable to the one of an order, each with its description fields, its last trade
 * and the quote of the side the user trades against.
 */
public class ComparableBonds {
    private final List<ComparableBond> m_bonds;

    public ComparableBonds(List<ComparableBond> bonds) {
        m_bonds = bonds != null ? bonds : new ArrayList<ComparableBond>();
    }

    public List<ComparableBond> getBonds() {
        return m_bonds;
    }

    /**
     * One comparable bond: its fields as received, read by tag.
     */
    public static class ComparableBond {
        private final FixFieldMap m_fields;
        private String m_lastPrice;
        private String m_lastDetail;
        private String m_lastSuffix;
        private String m_quoteSize;
        private String m_quotePrice;
        private String m_quoteDetail;

        public ComparableBond(FixFieldMap fields) {
            m_fields = fields;
        }

        public String getValue(FixTags.StringTag tag) {
            return m_fields != null ? tag.readFrom2(m_fields) : null;
        }

        /** The contract key (conidEx) of the bond. */
        public String getContractKey() {
            return getValue(FixTags.CONIDEX);
        }

        public String getLastPrice() {
            return m_lastPrice;
        }

        public String getLastDetail() {
            return m_lastDetail;
        }

        public String getLastSuffix() {
            return m_lastSuffix;
        }

        public String getQuoteSize() {
            return m_quoteSize;
        }

        public String getQuotePrice() {
            return m_quotePrice;
        }

        public String getQuoteDetail() {
            return m_quoteDetail;
        }
    }
}
