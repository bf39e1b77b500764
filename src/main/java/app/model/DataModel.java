package app.model;

/**
 * A source of table rows; the list models that show it share its row list.
 */
public abstract class DataModel {

    public abstract RowList getRows();
}
