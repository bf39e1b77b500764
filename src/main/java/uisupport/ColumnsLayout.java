package uisupport;

/**
 * The layout of a table's columns that the subscription manager hands out (none while it keeps
 * no layout).
 */
public interface ColumnsLayout {
}
