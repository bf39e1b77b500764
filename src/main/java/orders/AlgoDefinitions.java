package orders;

import java.util.List;

/**
 * How the server describes the parameters of an algo strategy: one definition per parameter,
 * each with the conditions under which the order type changes it.
 */
public class AlgoDefinitions {

    /**
     * One parameter of an algo: its key in the order's algo params, its type ("Boolean", "Double",
     * "Integer", "String", ...), label, the options of a string parameter, the keys of its limits,
     * its default value, whether it may stay empty, its conditions and its help text.
     */
    public static class AlgoParamDefinition {
        public final String m_key;
        public final String m_type;
        public final String m_label;
        public final List<String> m_options;
        public final String m_minKey;
        public final String m_maxKey;
        public final String m_defaultValue;
        public final boolean m_optional;
        public final List<AlgoCondition> m_conditions;
        public final String m_infoText;

        public AlgoParamDefinition(String key, String type, String label, List<String> options, String minKey, String maxKey,
                String defaultValue, boolean optional, List<AlgoCondition> conditions, String infoText) {
            m_key = key;
            m_type = type;
            m_label = label;
            m_options = options;
            m_minKey = minKey;
            m_maxKey = maxKey;
            m_defaultValue = defaultValue;
            m_optional = optional;
            m_conditions = conditions;
            m_infoText = infoText;
        }

        public String getKey() {
            return m_key;
        }

        public String getType() {
            return m_type;
        }

        public String getLabel() {
            return m_label;
        }

        public List<String> getOptions() {
            return m_options;
        }

        public String getMinKey() {
            return m_minKey;
        }

        public String getMaxKey() {
            return m_maxKey;
        }

        public String getDefaultValue() {
            return m_defaultValue;
        }

        public boolean isOptional() {
            return m_optional;
        }

        public List<AlgoCondition> getConditions() {
            return m_conditions;
        }

        public String getInfoText() {
            return m_infoText;
        }

        @Override
        public String toString() {
            return "AlgoParamDefinition[" + m_key + ", " + m_type + "]";
        }
    }

    /**
     * What one order type does to a parameter: whether it switches the parameter (active) and the
     * value it sets.
     */
    public static class AlgoCondition {
        public final OrderTypeToken m_orderType;
        public final boolean m_active;
        public final String m_value;

        public AlgoCondition(OrderTypeToken orderType, boolean active, String value) {
            m_orderType = orderType;
            m_active = active;
            m_value = value;
        }

        public OrderTypeToken getOrderType() {
            return m_orderType;
        }

        public boolean isActive() {
            return m_active;
        }

        public String getValue() {
            return m_value;
        }

        @Override
        public String toString() {
            return "AlgoCondition[" + m_orderType + ", active=" + m_active + ", value=" + m_value + "]";
        }
    }
}
