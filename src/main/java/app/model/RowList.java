/*
 * Row vector list; itemAt casts elements to BaseRow, failing on other types.
 */
package app.model;

import utils.VectorList;

@Deprecated
public class RowList extends VectorList {
    public RowList(int initialCapacity) {
        super(initialCapacity);
    }

    public BaseRow itemAt(int index) { return (BaseRow) elementAt(index); }

    public RowList() { this(0); }
}
