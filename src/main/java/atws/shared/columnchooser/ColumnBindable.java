/*
 * Injects a row filter flag and a color resolver into cell holders.
 */
package atws.shared.columnchooser;

import app.events.ColorResolver;

public interface ColumnBindable {

    void setRowFilter(ColumnFlag rowFilter);

    void setColorProvider(ColorResolver colorProvider);
}
