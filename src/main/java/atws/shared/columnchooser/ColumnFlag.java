/*
 * Holds a mutable boolean flag; the setter returns the same instance, so calls can be chained.
 */
package atws.shared.columnchooser;

public class ColumnFlag {
    public boolean enabled;

    public ColumnFlag setEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
