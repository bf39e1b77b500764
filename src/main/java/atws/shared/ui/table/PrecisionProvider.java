/*
 * Supplies the decimal precision used to count pip digits.
 */
package atws.shared.ui.table;

public interface PrecisionProvider {
    int getPrecision();
}
