package control;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import app.contract3.ComboContract;

/**
 * Records that are asked for one snapshot instead of a stream, and the callbacks waiting for each.
 */
public class SnapshotRequestManager extends MarketDataManager {
    private final Map<Record, List<SnapshotCallback>> m_callbacks = new ConcurrentHashMap<>();

    public Record findRecord(String conidEx) {
        return getOrCreateRecord(new ComboContract(conidEx), null, null);
    }

    /**
     * Queues the callback for the record's snapshot; true when a request must be sent, false when
     * one is already in flight.
     */
    public boolean register(Record record, SnapshotCallback callback, SnapshotType type) {
        if (callback != null) {
            List<SnapshotCallback> callbacks = m_callbacks.computeIfAbsent(record, r -> new CopyOnWriteArrayList<>());
            callbacks.add(callback);
        }
        return !record.getSnapshotRequestSent().getAndSet(true);
    }

    /** Queues the callback for a snapshot already requested; sends nothing. */
    public void attach(Record record, SnapshotCallback callback) {
        m_callbacks.computeIfAbsent(record, r -> new CopyOnWriteArrayList<>()).add(callback);
    }

    /** Tells the given callback, and every callback queued for the record, that the snapshot is in. */
    public void notifySnapshot(Record record, SnapshotCallback callback) {
        List<SnapshotCallback> callbacks = m_callbacks.remove(record);
        if (callbacks != null) {
            for (SnapshotCallback queued : callbacks) {
                if (queued != callback) {
                    queued.onSnapshot(record);
                }
            }
        }
        if (callback != null) {
            callback.onSnapshot(record);
        }
    }

    /** Forgets the record's waiting callbacks and its pending snapshot. */
    public void cancel(Record record) {
        m_callbacks.remove(record);
        record.resetSnapshotState();
    }
}
