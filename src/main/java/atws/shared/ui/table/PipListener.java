/*
 * A callback that receives an int through its single pips method.
 */
package atws.shared.ui.table;

public interface PipListener {
    void pips(int i);
}
