package app.store;

import app.contract3.ComboContract;
import app.message.FixMessage;
import control.Control;
import control.MktDataChangeSet;
import store.StoreRecord;
import utils.SerialTaskRunner;

/**
 * One contract found by a scanner: its market data record, plus the label shown in place of the
 * symbol and the listener told of each update.
 */
public class ScanResult extends StoreRecord {
    public ScanResultListener resultListener;
    /** The alternative label of the row; no scanner message carries it yet. */
    public String altLabel;

    public ScanResult(ComboContract contract) {
        super(contract, null);
    }

    public void setResultListener(ScanResultListener listener) {
        resultListener = listener;
    }

    public String getAltLabel() {
        return altLabel;
    }

    /**
     * The listener is told after the update is applied: when the record applies it on the task
     * runner, the notification is posted there after it.
     */
    @Override
    public void onMarketData(FixMessage msg, MktDataChangeSet buffer) {
        super.onMarketData(msg, buffer);
        SerialTaskRunner runner = Control.getInstance().getTaskRunner();
        if (runner != null) {
            runner.post(this::notifyResultChanged);
        } else {
            notifyResultChanged();
        }
    }

    public final void notifyResultChanged() {
        ScanResultListener listener = resultListener;
        if (listener != null) {
            listener.onResultChanged(this);
        }
    }
}
