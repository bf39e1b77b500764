package model;

import app.model.RowList;

/**
 * Makes the row lists that the tables hold.
 */
public final class RowListFactory {

    public interface Creator {
        RowList create();
    }
}
