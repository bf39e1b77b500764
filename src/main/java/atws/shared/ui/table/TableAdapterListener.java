package atws.shared.ui.table;

/**
 * A column that needs market data fields: the table subscribes the fields it lists.
 */
public interface TableAdapterListener {

    Integer[] getFieldIds();
}
