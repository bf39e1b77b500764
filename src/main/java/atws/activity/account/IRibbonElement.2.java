package atws.activity.account;

/**
 * Marks a ribbon entry with one of a fixed set of kinds; each kind carries a numeric id separate
 * from its ordinal.
 */
public interface IRibbonElement {

    RibbonElementType getElementType();

    enum RibbonElementType {
        REGULAR(0),
        NLV_AND_PNL_METRICS(1),
        FUNDS_ON_HOLD(2);

        private final int m_id;

        RibbonElementType(int id) {
            m_id = id;
        }

        /**
         * Returns the id given in the constant's declaration, not its ordinal position.
         */
        public final int getId() {
            return m_id;
        }
    }
}
