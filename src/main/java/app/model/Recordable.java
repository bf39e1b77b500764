/*
 * Exposes a row's column data source through two separate accessors.
 */
package app.model;

import control.ColumnDataSource;

public interface Recordable {
    ColumnDataSource record();

    ColumnDataSource getRecordSnapshot();
}
