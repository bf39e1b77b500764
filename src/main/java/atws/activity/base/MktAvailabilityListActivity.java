package atws.activity.base;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.DataAvailabilityCallback;
import atws.shared.activity.base.PendingChanges;
import atws.ui.table.TableListActivity;

import app.store.BaseItem;

/**
 * A {@link atws.ui.table.TableListActivity} with integrated support for pending market data availability permission dialog
 *
 * @param <T> type of subscription used by the Activity
 */
public abstract class MktAvailabilityListActivity<T extends BaseSubscription<?>> extends TableListActivity<T, BaseActivityDelegate> implements DataAvailabilityCallback {
    private PendingChanges m_dataAvailabilityStorage;
    private AlertDialog m_mktDataDialog;

    /**
     * Returns no fragment delegate, so m_fragment stays null unless registered by other means.
     */
    @Override
    public BaseActivityDelegate createFragment() {
        return null;
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            m_dataAvailabilityStorage = savedInstanceState.getParcelable("atws.form.quotes.mktDataAvailability");
        } else {
            m_dataAvailabilityStorage = new PendingChanges();
        }
    }

    @Override
    public Dialog onCreateDialog(int id) {
        // Id 6 is the market data availability dialog; all other ids go to the superclass.
        if (id != 6) {
            return super.onCreateDialog(id);
        }
        m_mktDataDialog = PendingChanges.createDataDialog(this, this);
        return m_mktDataDialog;
    }

    @Override
    public void clearStorage() {
        m_dataAvailabilityStorage.clearPending();
        m_mktDataDialog = null;
        // The dialog is removed, not just dismissed, so the next request builds a new one with
        // fresh content.
        removeDialog(6);
        notifyDataSetChanged();
    }

    public abstract void notifyDataSetChanged();

    @Override
    public void onSaveInstanceStateGuarded(Bundle out) {
        super.onSaveInstanceStateGuarded(out);
        out.putParcelable("atws.form.quotes.mktDataAvailability", m_dataAvailabilityStorage);
    }

    /**
     * Shows or updates the dialog that asks if market data availability dialog should be shown
     *
     * @param sourceObject item for which the dialog is displayed
     * @param listRow      {@link BaseItem} for additional information
     */
    public void onShowMarketDataAvailabilityDialog(String sourceObject, BaseItem listRow) {
        m_dataAvailabilityStorage.addPending(sourceObject, listRow);
        // A missing dialog is created; an open one just gets its message refreshed with all
        // pending items.
        if (m_mktDataDialog == null) {
            showDialog(6);
        } else {
            m_mktDataDialog.setMessage(m_dataAvailabilityStorage.describePending());
        }
    }

    @Override
    public String getMdDialogMessage() {
        return m_dataAvailabilityStorage.describePending().toString();
    }

    @Override
    public boolean supportsTheming() {
        return true;
    }

    @Override
    public void onDataAvailabilitySelected(boolean allow) {
        // The choice applies to every pending item at once, then the pending list and dialog are
        // reset.
        m_dataAvailabilityStorage.applyPending(allow);
        clearStorage();
    }
}
