/*
 * Row-level callbacks for setting column text, clearing, refreshing and selection.
 */
package rows;

public interface RowActionHandler
        extends RowFactory {
    void setColumnText(String text, int column);

    void onClear();

    void refresh();

    void setSelected(boolean selected);
}
