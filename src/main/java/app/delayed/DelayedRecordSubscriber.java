/*
 * Takes one snapshot of a record's data for a RecordUpdater. subscribeDelayed marks the record
 * snapshot-only and attaches a RecordRouter. The first update carrying data is applied and the
 * router detached. A timer posted on an Android Handler detaches the router later either way.
 */
package app.delayed;

import android.os.Handler;

import control.Control;
import control.Record;
import control.RecordSource;

import app.contract3.ContractDetailsLauncher;

import app.records.RecordRouter;
import app.records.RecordUpdater;

import app.columnids.FlagSet;

public class DelayedRecordSubscriber {

    public final FlagSet client=new FlagSet(ContractDetailsLauncher.buildAttributes());
    public RecordSource subscription;

    public DelayedRecordSubscriber(FlagSet flagSet) {
        // The caller's flags are added to the base attribute set from ContractDetailsLauncher.
        client.merge(flagSet);
    }


    public void subscribe(String uiId, RecordUpdater recordUpdater) {
        subscribeDelayed(Control.getInstance().getRecordByConidEx(uiId), recordUpdater);
    }

    public final void subscribeDelayed(Record record, RecordUpdater recordUpdater) {
        // new Handler() binds to the calling thread's Looper, so this must run on a thread that
        // has one.
        Handler handler = new Handler();
        // drop the subscription again after two seconds
        handler.postDelayed(new Runnable() {
            public void run() {
                handler.removeCallbacks(this);
                // The field is read when the timer fires. If subscribeDelayed is called again on
                // this instance in the meantime, the later router is the one removed.
                record.unsubscribeListener(DelayedRecordSubscriber.subscriptionOf(DelayedRecordSubscriber.this));
            }
        }, 2000);
        subscription = new RecordRouter(record1 -> updateAndSubscribe(recordUpdater, record1), client);
        record.setSnapshotOnly(true);
        record.subscribeRecordListener(subscription);
    }

    public static RecordSource subscriptionOf(DelayedRecordSubscriber instance) {
        return instance.subscription;
    }

    private void updateAndSubscribe(RecordUpdater recordUpdater, Record record) {
        if (record.getData() != null) {
            recordUpdater.updateFromRecord(record);
            record.unsubscribeListener(subscription);
        }
    }

}
