/*
 * Binds the table model's rows into book_trader_row views through TableAdapter2. It also relays
 * change notifications to the one observer it remembers. The view registers its data observer
 * here, and refreshRowsOnUiThread later hands partial row updates to that observer on the
 * activity's UI thread. isActive compares the model's callbacks with this adapter, and callers
 * skip their work while it is false.
 */
package app.alrafen;

import android.database.DataSetObserver;

import app.ids.LayoutIds2;

import atws.shared.activity.alrafen.AlraFenTableModel;
import atws.shared.ui.table.RowSelection;
import atws.shared.ui.table.TableAdapter2;

public class AlraFenAdapter extends TableAdapter2 {

    /**
     * Set by the latest register call and cleared by any unregister call, whichever observer that
     * call passes.
     */
    public AlraFenView.AlraFenDataObserver registeredObserver;

    public AlraFenAdapter(
            OrderScreenHost host,
            AlraFenTableModel model) {

        super(host.getActivity(), model, LayoutIds2.book_trader_row, new BidAskRowAdapter());
    }

    public AlraFenTableModel getAlraFenModel() {
        return (AlraFenTableModel) getModel();
    }

    /** Active while this adapter is the owner of its model (bound and not yet unbound). */
    public boolean isActive() {
        return getModel().getCallbacks() == this;
    }

    public void clear() {
        getModel().clearRows();
        notifyDataSetChanged();
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        // Only a AlraFenDataObserver can be registered; any other observer type fails this
        // cast.
        registeredObserver = (AlraFenView.AlraFenDataObserver) observer;
        super.registerDataSetObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        registeredObserver = null;
        super.unregisterDataSetObserver(observer);
    }

    public void refreshRowsOnUiThread(final int[] rowsToBind) {
        Runnable command =
                new Runnable() {
                    @Override
                    public void run() {
                        // Checked when the task runs, not when it is posted, so an observer
                        // unregistered in between gets no refresh.
                        if (registeredObserver != null) {
                            registeredObserver.refreshRows(rowsToBind);
                        }
                    }
                };
        activity().runOnUiThread(command);
    }

    @Override
    public RowSelection createRowSelection(TableAdapter2 listAdapter) {
        return new RowSelection(listAdapter);
    }
}
