package atws.shared.activity.orders;

import utils.CommonUtils2;

/**
 * The values of the primary price cap field of a preset: the cap, its extra value and the
 * modifier.
 */
public class PriceCapFields {
    public final String value;
    public final String extraValue;
    public final String modifier;

    public PriceCapFields(String value, String extraValue, String modifier) {
        this.value = value;
        this.extraValue = extraValue;
        this.modifier = modifier;
    }

    public String getValue() {
        return value;
    }

    public String getExtraValue() {
        return extraValue;
    }

    public String getModifier() {
        return modifier;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof PriceCapFields)) {
            return false;
        }
        PriceCapFields other = (PriceCapFields) o;
        return CommonUtils2.equalStrings(value, other.value) && CommonUtils2.equalStrings(extraValue, other.extraValue)
                && CommonUtils2.equalStrings(modifier, other.modifier);
    }

    @Override
    public int hashCode() {
        int result = value != null ? value.hashCode() : 0;
        result = 31 * result + (extraValue != null ? extraValue.hashCode() : 0);
        return 31 * result + (modifier != null ? modifier.hashCode() : 0);
    }

    @Override
    public String toString() {
        return "PriceCapFields[value=" + value + ", extraValue=" + extraValue + ", modifier=" + modifier + "]";
    }
}
