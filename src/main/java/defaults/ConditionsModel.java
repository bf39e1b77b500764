package defaults;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The default conditions of a new market alert, one state per condition section: whether the
 * section starts switched on, its starting values and, for the sections with a slider or stepper,
 * the range the value may take.
 */
public class ConditionsModel {

    /**
     * The range of a slider or stepper value.
     */
    public interface SeekRange {
        float getMin();

        float getMax();

        float getStep();
    }

    /**
     * The defaults of one condition section.
     */
    public interface ConditionDefaults {
        boolean isEnabled();
    }

    public static class OtherState implements ConditionDefaults {
        public final boolean m_enabled;

        public OtherState(boolean enabled) {
            m_enabled = enabled;
        }

        @Override
        public boolean isEnabled() {
            return m_enabled;
        }
    }

    public static class RangeState extends OtherState {
        public final float m_lowValue;
        public final float m_highValue;

        public RangeState(boolean enabled, float lowValue, float highValue) {
            super(enabled);
            m_lowValue = lowValue;
            m_highValue = highValue;
        }

        public float getLowValue() {
            return m_lowValue;
        }

        public float getHighValue() {
            return m_highValue;
        }
    }

    public static class PriceState extends RangeState implements SeekRange {
        public final float m_min;
        public final float m_max;
        public final float m_step;

        public PriceState(boolean enabled, float lowValue, float highValue, float min, float max, float step) {
            super(enabled, lowValue, highValue);
            m_min = min;
            m_max = max;
            m_step = step;
        }

        @Override
        public float getMin() {
            return m_min;
        }

        @Override
        public float getMax() {
            return m_max;
        }

        @Override
        public float getStep() {
            return m_step;
        }
    }

    public static class PercentState extends OtherState implements SeekRange {
        public final float m_value;
        public final float m_min;
        public final float m_max;
        public final float m_step;

        public PercentState(boolean enabled, float value, float min, float max, float step) {
            super(enabled);
            m_value = value;
            m_min = min;
            m_max = max;
            m_step = step;
        }

        public float getValue() {
            return m_value;
        }

        @Override
        public float getMin() {
            return m_min;
        }

        @Override
        public float getMax() {
            return m_max;
        }

        @Override
        public float getStep() {
            return m_step;
        }
    }

    /**
     * Contract conditions: the symbols and their currencies are paired by index.
     */
    public static class ContractState extends PriceState {
        public final List<String> m_symbols;
        public final List<String> m_currencies;

        public ContractState(boolean enabled, List<String> symbols, List<String> currencies, float lowValue, float highValue, float min, float max, float step) {
            super(enabled, lowValue, highValue, min, max, step);
            m_symbols = symbols == null ? new ArrayList<String>() : symbols;
            m_currencies = currencies == null ? new ArrayList<String>() : currencies;
        }

        public List<String> getSymbols() {
            return m_symbols;
        }

        public List<String> getCurrencies() {
            return m_currencies;
        }
    }

    public final PercentState m_percent;
    public final PriceState m_price;
    public final ContractState m_contract;
    public final PriceState m_range;
    public final OtherState m_other;

    public ConditionsModel(PercentState percent, PriceState price, ContractState contract, PriceState range, OtherState other) {
        m_percent = percent;
        m_price = price;
        m_contract = contract;
        m_range = range;
        m_other = other;
    }

    /**
     * The defaults as the MTA alert carries them (AlertInfo.getMtaDefaults, 20331): a JSON object
     * with a record per section ("percent", "price", "contract", "range", "other") of its
     * "enabled", "value", "low", "high", "min", "max", "step" and, for the contract section, its
     * "symbols" (conidEx) and "currencies" (descriptions) lists. The layout is a placeholder until
     * the server's is known; null for none or one that does not parse.
     */
    public static ConditionsModel parse(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(text);
            JSONObject p = json.getJSONObject("percent");
            JSONObject c = json.getJSONObject("contract");
            return new ConditionsModel(
                    new PercentState(p.optBoolean("enabled"), (float) p.optDouble("value"), (float) p.optDouble("min"), (float) p.optDouble("max"), (float) p.optDouble("step")),
                    priceState(json.getJSONObject("price")),
                    new ContractState(c.optBoolean("enabled"), strings(c.optJSONArray("symbols")), strings(c.optJSONArray("currencies")),
                            (float) c.optDouble("low"), (float) c.optDouble("high"), (float) c.optDouble("min"), (float) c.optDouble("max"), (float) c.optDouble("step")),
                    priceState(json.getJSONObject("range")),
                    new OtherState(json.getJSONObject("other").optBoolean("enabled")));
        } catch (JSONException e) {
            return null;
        }
    }

    private static PriceState priceState(JSONObject s) {
        return new PriceState(s.optBoolean("enabled"), (float) s.optDouble("low"), (float) s.optDouble("high"), (float) s.optDouble("min"), (float) s.optDouble("max"), (float) s.optDouble("step"));
    }

    private static List<String> strings(JSONArray array) {
        List<String> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(array.optString(i));
        }
        return list;
    }

    public PercentState getPercent() {
        return m_percent;
    }

    public PriceState getPrice() {
        return m_price;
    }

    public ContractState getContract() {
        return m_contract;
    }

    public PriceState getRange() {
        return m_range;
    }

    public OtherState getOther() {
        return m_other;
    }
}
