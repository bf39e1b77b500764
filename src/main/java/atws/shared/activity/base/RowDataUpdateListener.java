package atws.shared.activity.base;

import portfoliodata.Descriptor;

/**
 * Basic expansion data change listener.
 */
public interface RowDataUpdateListener<T extends Descriptor> {
    /**
     * Receives a copy of the row data after each change.
     */
    void onExpandedRowDataUpdate(T descriptor);
}
