/*
 * Callbacks a portfolio rows host provides: table access, clearing, refresh, UI-thread posting,
 * column text, expanded and selected state, and messages.
 */
package app.portfolio.rows;

import atws.shared.ui.table.RowSelection;

public interface PortfolioRowsHost {
    RowSelection getTable();

    void onClear();

    void refresh();

    void runOnUiThread(Runnable runnable);

    void setColumnText(String textValues, int i);

    void setExpanded(boolean z);

    void setSelected(boolean z);

    void showMessage(String str);
}
