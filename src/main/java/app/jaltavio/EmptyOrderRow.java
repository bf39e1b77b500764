/*
 * Row with no order record or parent that reports itself selected.
 */
package app.jaltavio;

public class EmptyOrderRow extends LiveOrderRow {

    public EmptyOrderRow() {
        super(null, null);
    }

    @Override
    public boolean isSelected() {
        return true;
    }
}
