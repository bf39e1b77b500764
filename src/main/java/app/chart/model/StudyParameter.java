/*
 * Models one named input of a chart study and turns its current string value into an "id=value"
 * pair for a given security type. Default values live in a map keyed by security type, with "*" as
 * the fallback entry. resolveValue copies the looked-up default into value, while setValue stores
 * a caller's value as given. The choice, mapped, double and integer subclasses check the current
 * value in toParamStringFor and, when it is not accepted, log the reason and emit the
 * security-type default instead. A static list shared by all instances records which unsupported
 * choice combinations have already been warned about.
 */
package app.chart.model;

import java.util.Map;

import utils.CommonUtils2;
import utils.NumberFormatter;
import utils.StringList;
import utils.VectorList;

public class StudyParameter {

    /**
     * Shared by every choice parameter in the process and filled with warnKey strings so each
     * unsupported combination is logged once; this class only ever adds to it.
     */
    public final static VectorList warnedChoices;

    static {
        warnedChoices = new VectorList();
    }

    public String getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public int getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    public final int type;
    public final String id;
    public final String label;
    /**
     * Default values keyed by security type, read by lookupValue with "*" as the catch-all key.
     */
    public Map<String, String> values;
    /**
     * Current value; it stays null until resolveValue or setValue is called, and toParamString
     * then prints "id=null".
     */
    public String value;


    /**
     * Accepts only values that appear in the choice list returned by getChoicesFor for the
     * security type.
     */
    public static class StudyParameterChoice extends StudyParameter {

        public final StringList m_choices;

        public StudyParameterChoice(String id, String label, Map<String, String> values,
                StringList choices) {
            this(1, id, label, values, choices);
        }

        @Override
        public StudyParameter copy() {
            // The copy shares the values map and the choice list with this instance and starts
            // with no current value.
            return new StudyParameterChoice(this.getId(), this.getLabel(), this.getValues(), this.getChoices());
        }

        @Override
        public String toParamStringFor(String secType) {
            String paramId = getId();
            String value = getValue();

            // Example: with choices [A, B], value "C" and values {"*": "A"}, this returns "id=A"
            // and logs once, while the value field itself stays "C".
            StringList supportedChoices = getChoicesFor(secType);
            boolean isInList = supportedChoices.contains(value);

            if (!isInList) {
                String defValue = lookupValue(secType);
                // The default is part of the key, so the same bad value warns again if the default
                // it falls back to changes.
                String warnKey = paramId + ";" + value + ";" + secType + ";" + defValue;

                // each unsupported combination is logged only once
                if (!warnedChoices.contains(warnKey)) {
                    CommonUtils2.logMessageWithFlag("StudyParameterChoice(" + paramId + ") value '" + value + "' not supported for secType=" + secType + ", defaulting to '" + defValue, true);
                    warnedChoices.add(warnKey);
                }
                value = defValue;
            }

            return paramId + "=" + value;
        }

        public StringList getChoices() {
            return m_choices;
        }

        public StringList getChoicesFor(String secType) {
            // The base choice class ignores secType; StudyParameterMapped overrides this to pick a
            // list per key.
            return getChoices();
        }

        /**
         * Gives the position of the current value in the list for secType, or -1 when absent; for
         * example value "B" in [A, B] gives 1.
         */
        public int indexOfValue(String secType) {
            String value = getValue();
            StringList secTypeChoices = getChoicesFor(secType);
            int len = secTypeChoices.size();
            for (int i = 0; i < len; i++) {
                if (secTypeChoices.get(i).equals(value)) {
                    return i;
                }
            }
            return -1;
        }

        /**
         * Lets subclasses pass their own type code while reusing the choice handling.
         */
        public StudyParameterChoice(int type, String id, String label, Map<String, String> values, StringList choices) {
            super(type, id, label, values);
            this.m_choices = choices;
        }

    }

    public static final class StudyParameterMapped extends StudyParameterChoice {

        /**
         * Only stored and returned by getDefaultValue; toParamStringFor still falls back through
         * lookupValue.
         */
        public String defaultValue;
        public Map<String, StringList> choicesByKey;

        public StudyParameterMapped(String id, String label, Map<String, String> values, String defaultValue) {
            this(id, label, values, defaultValue, null);
        }

        public StudyParameterMapped(String id, String label, Map<String, String> values, String defaultValue, Map<String, StringList> choicesByKey) {
            // Passes no fixed list, so getChoices returns null here and choices come only from
            // choicesByKey via getChoicesFor.
            super(4, id, label, values, null);

            this.defaultValue = defaultValue;
            this.choicesByKey = choicesByKey;
        }

        @Override
        public StudyParameter copy() {
            return new StudyParameterMapped(this.getId(), this.getLabel(), this.getValues(), this.defaultValue, this.choicesByKey);
        }

        @Override
        public StringList getChoicesFor(String key) {
            // With no map or no key the list is empty, so every value counts as unsupported and
            // toParamStringFor uses lookupValue.
            if (choicesByKey == null || key == null)
                return new StringList();

            StringList chList = choicesByKey.get(key);
            if (chList != null)
                return chList;
            // Returns an empty list when neither the key nor "*" is mapped, so
            // toParamStringFor falls back to the default.
            StringList wildList = choicesByKey.get("*");
            return (wildList != null) ? wildList : new StringList();
        }

        public String getDefaultValue() {
            return defaultValue;
        }

        /**
         * Replaces the map reference; copies made earlier keep the map they were built with.
         */
        public void setChoicesByKey(Map<String, StringList> map) {
            choicesByKey = map;
        }
    }

    public static final class StudyParameterDouble extends StudyParameter {

        public final double min, max, defaultValue;
        public final String format;

        public StudyParameterDouble(String id, String label, Map<String, String> values, double min, double max, String format, double defaultValue) {
            super(3, id, label, values);
            this.min = min;
            this.max = max;
            this.format = format;
            this.defaultValue = defaultValue;

        }

        @Override
        public StudyParameter copy() {
            return new StudyParameterDouble(this.getId(), this.getLabel(), this.getValues(), this.min, this.max, this.format, this.defaultValue);
        }

        @Override
        public String toParamStringFor(String secType) {
            String paramId = getId();
            String value = getValue();
            String paramValue;
            try {
                NumberFormatter formatter = NumberFormatter.getInstance();
                double valueRaw = formatter.parse(format, value);
                // Bounds are inclusive: with min 1.0 and max 5.0, a parsed 5.0 is reformatted and
                // kept, while 5.5 is replaced by lookupValue(secType).
                if (valueRaw < this.min || this.max < valueRaw) {
                    paramValue = lookupValue(secType);
                    CommonUtils2.logMessageWithFlag("StudyParameterDouble(" + paramId + ") value '" + value + "' is out of range [" + min + " ... " + max + "], defaulting to '" + paramValue + "'", true);
                } else {
                    paramValue = formatter.format(format, valueRaw);
                }
            } catch (Exception e1) {
                // Any exception from the formatter, including a null or unparsable value, ends up
                // here and falls back to the security-type default.
                paramValue = lookupValue(secType);
                CommonUtils2.logMessageWithFlag("StudyParameterDouble(" + paramId + ") value '" + value + "' has invalid format, defaulting to '" + paramValue + "'", true);
            }

            return paramId + "=" + paramValue;
        }

        public double getMax() {
            return max;
        }

        public double getMin() {
            return min;
        }

        public double getDefaultValue() {
            return defaultValue;
        }
    }

    public static final class StudyParameterInteger extends StudyParameter {

        public final int min;
        public final int max;

        public StudyParameterInteger(String id, String label, Map<String, String> values, int min, int max) {
            super(2, id, label, values);
            this.min = min;
            this.max = max;
        }

        @Override
        public StudyParameter copy() {
            return new StudyParameterInteger(this.getId(), this.getLabel(), this.getValues(), this.min, this.max);
        }

        @Override
        public String toParamStringFor(String secType) {
            String paramId = getId();
            String value = getValue();
            int valueRaw = Integer.parseInt(value);
            // Bounds are inclusive: with min 1 and max 50, "50" passes unchanged and "51" is
            // replaced by lookupValue(secType).
            if (valueRaw < this.min || this.max < valueRaw) {
                String defValue = lookupValue(secType);
                CommonUtils2.logMessageWithFlag("StudyParameterInteger(" + paramId + ") value '" + value + "' is out of range [" + min + " ... " + max + "], defaulting to '" + defValue, true);
                value = defValue;
            }

            return paramId + "=" + value;
        }

        public int getMax() {
            return max;
        }

        public int getMin() {
            return min;
        }
    }

    public StudyParameter(int type, String id, String label, Map<String, String> values) {
        this.type = type;
        this.id = id;
        this.label = label;
        this.values = values;
    }

    /**
     * The copy shares the values map and starts with no current value.
     */
    public StudyParameter copy() {
        return new StudyParameter(type, id, label, values);
    }

    /**
     * The base class does no validation, so the security type is ignored and the stored value is
     * emitted as is.
     */
    public String toParamStringFor(String secType) {
        return toParamString();
    }

    public String toParamString() {
        return id + "=" + value;
    }

    public void resolveValue(String secType) {
        // The value becomes null when neither secType nor "*" has an entry.
        this.value = lookupValue(secType);
    }

    // falls back to the "*" entry when the security type has no own value
    public String lookupValue(String secType) {
        // Example: with values {"STK": "14", "*": "20"}, "STK" gives "14" and any other key gives
        // "20".
        String result = values.get(secType);
        return (result == null) ? values.get("*") : result;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public Map<String, String> getValues() {
        return values;
    }

    public static VectorList getWarnedChoices() {
        return warnedChoices;
    }

    @Override
    public String toString() {
        return "StudyParameter[type=" + this.type + ", id=" + this.id + "]";
    }
}
