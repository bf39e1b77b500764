/*
 * Holds one labelled value with an enabled flag. getDisplayName adds rawValue after the label only
 * when the entry is enabled and rawValue is non-empty.
 */
package atws.shared.persistent;

import utils.CommonUtils2;

public class AuthEntry {

    public String value;
    public String rawValue;
    public String label;
    public boolean enabled;

    public AuthEntry(String value, String label, boolean enabled) {
        this.value = value;
        this.label = label;
        this.enabled = enabled;
        // A disabled entry starts with rawValue equal to value. An enabled entry leaves rawValue
        // null until setRawValue is called, so until then its display name is just the label.
        if (!enabled) {
            rawValue = value;
        }
    }

    public String getValue() {
        return value;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getDisplayName() {
        if (enabled && CommonUtils2.isNotEmpty(rawValue)) {
            return label + ": " + rawValue;
        }
        return label;
    }

    public String getRawValue() {
        return rawValue;
    }

    public void setRawValue(String rawValue) {
        this.rawValue = rawValue;
    }
}
