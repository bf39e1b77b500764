/*
 * Foreground color span whose equality and hash code depend only on its color, so two spans of the
 * same color compare equal in collections and span comparisons.
 */
package atws.shared.ui;

import android.text.style.ForegroundColorSpan;

public class ComparableForegroundColorSpan extends ForegroundColorSpan {
    public ComparableForegroundColorSpan(int color) {
        super(color);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ComparableForegroundColorSpan)) {
            return false;
        }
        return ((ComparableForegroundColorSpan) obj).getForegroundColor() == getForegroundColor();
    }

    @Override
    public int hashCode() {
        return getForegroundColor();
    }
}
