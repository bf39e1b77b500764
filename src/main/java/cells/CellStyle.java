package cells;

/**
 * The look of a table column's cells.
 */
public enum CellStyle {
    DEFAULT
}
