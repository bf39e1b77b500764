/*
 * Declares a single no-argument callback, run2, for code that only needs something run.
 */
package atws.shared.util;

public interface Action {
    void run2();
}
