/*
 * Maps three contract detail fields to a label string resource and to the provider value a Record
 * holds under a fixed key. Only APPROXIMATION_MULTIPLIER supplies a tooltip resource; the others
 * inherit -1, which means no tooltip.
 */
package atws.activity.contractdetails2;

import atws.app.R;

import control.Record;

public enum AsxDataField {
    ECONOMIC_VALUE_RULE_NAME(R.string.ECONOMIC_VALUE_RULE) {
        @Override
        public String value(Record rec) {
            return rec.getProviderValue(ECONOMIC_VALUE_RULE_NAME_ID);
        }
    },
    APPROXIMATION_MULTIPLIER(R.string.APPROXIMATION) {
        @Override
        public String value(Record rec) {
            return rec.getProviderValue(APPROXIMATION_MULTIPLIER_ID);
        }

        @Override
        public int getTooltip() {
            return R.string.ASX_MULTIPLIER_TOOLTIP;
        }
    },
    SETTLEMENT_METHOD(R.string.SETTLEMENT_METHOD) {
        @Override
        public String value(Record rec) {
            return rec.getProviderValue(SETTLEMENT_METHOD_ID);
        }
    };

    private final int m_labelResourceId;

    public int labelResourceId() {
        return m_labelResourceId;
    }

    AsxDataField(int labelResourceId) {
        m_labelResourceId = labelResourceId;
    }

    public abstract String value(Record rec);

    public int getTooltip() {
        return -1;
    }

    /**
     * These are the keys each constant body passes to Record.getProviderValue; the constant bodies
     * can use them because they run only when value is called.
     */
    public static final String ECONOMIC_VALUE_RULE_NAME_ID = "economic_value_rule_name";
    public static final String APPROXIMATION_MULTIPLIER_ID = "approximation_multiplier";
    public static final String SETTLEMENT_METHOD_ID = "settlement_method";
}
