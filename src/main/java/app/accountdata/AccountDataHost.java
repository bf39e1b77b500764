/*
 * Host hooks for account loading: UI-thread posting, store, view, error display.
 */
package app.accountdata;

import app.model.DataModel;
import app.model.ListModel;

public interface AccountDataHost {
    void runOnUiThread(Runnable r);
    DataModel getStore();
    ListModel getView();
    void showError(String msg);
}
