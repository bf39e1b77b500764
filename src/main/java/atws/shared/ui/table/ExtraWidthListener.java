/*
 * Lets a holder accept extra width; RecordCellHolder forwards it to FixedColumnTextView.
 */
package atws.shared.ui.table;

public interface ExtraWidthListener {
    void setExtraWidth(int width);
}
