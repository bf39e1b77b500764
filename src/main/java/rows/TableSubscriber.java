/*
 * Table access, UI-thread posting, unsubscription and removal of update listeners.
 */
package rows;

import atws.shared.ui.table.RowSelection;

public interface TableSubscriber {
    void runOnUiThread(Runnable runnable);

    RowSelection getTable();

    void unsubscribe();

    void removeUpdateListener(Runnable runnable);
}
