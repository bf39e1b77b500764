/*
 * Keeps, per field id, a set of RecordSource listeners, plus an ordered list of ids that have
 * listeners and a list of portfolio listeners. register files a source under each id its contract
 * lists, and notifyFieldListeners fans a record change out to those sets, calling each listener at
 * most once per call. unregister removes a source from every set and drops an id from fieldIds
 * once its set empties. The collections are concurrent or copy-on-write, so iterating them during
 * notification does not fail while sources register or unregister.
 */
package app.columnids;

import control.Control;
import control.MktDataChangeSet;
import control.MessageHandler;
import control.PortfolioRecordSource;
import control.Record;
import control.RecordSource;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

import app.text.Logger;
import portfolio.TagSet;
import utils.LogDispatcher;

public class ListenerRegistry {
    public final Map<Integer, Set<RecordSource>> listenersByField = new ConcurrentHashMap<>();
    public final List<PortfolioRecordSource> partitionListeners = new CopyOnWriteArrayList<>();
    public final List<Integer> fieldIds = new CopyOnWriteArrayList<Integer>();
    public final Logger log = new utils.Logger("MktDataListeners");

    public List<Integer> register(RecordSource ms) {
        for (Integer fieldId : ms.getContract().getItems()) {
            // An id enters fieldIds only while listenersFor finds no listener for it and the list
            // lacks it, which also keeps duplicates out; the list returned at the end is this live
            // field, not a copy.
            if (listenersFor(MarketField.forId(fieldId).getValue()).isEmpty() && !fieldIds.contains(fieldId)) {
                fieldIds.add(fieldId);
            }
            addListener(fieldId, ms);
        }

        if (ms instanceof PortfolioRecordSource) {
            PortfolioRecordSource partitionListener = (PortfolioRecordSource) ms;
            if (!partitionListeners.contains(partitionListener)) {
                partitionListeners.add(partitionListener);
            }
        }

        return fieldIds;
    }

    public final void addListener(int tagId, RecordSource listener) {
        Set<RecordSource> listeners = listenersByField.get(tagId);
        if (listeners == null) {
            // The map is checked again under the lock, so two threads creating the first set for
            // one id share a single set and neither listener is lost.
            synchronized (listenersByField) {
                listeners = listenersByField.get(tagId);
                if (listeners == null) {
                    listeners = new CopyOnWriteArraySet<>();
                    listenersByField.put(tagId, listeners);
                }
            }
        }
        listeners.add(listener);
    }

    public List<Integer> getFieldIds() {
        return fieldIds;
    }

    /**
     * Returns the live set from the map, or an immutable empty set when none exists, so adding to
     * the result either changes registrations or throws.
     */
    public final Set<RecordSource> listenersFor(int tagId) {
        Set<RecordSource> listeners = listenersByField.get(tagId);
        if (listeners == null) {
            synchronized (listenersByField) {
                listeners = listenersByField.get(tagId);
            }
        }
        return listeners == null ? Collections.<RecordSource>emptySet() : listeners;
    }

    public void notifyFieldListeners(Record ct, MktDataChangeSet wrapper) {
        notifyIds(fieldIds, ct, wrapper);
    }

    public void notifyIds(Collection<Integer> ids, Record ct, MktDataChangeSet wrapper) {
        final MessageHandler messageHandler = control.Control.getInstance().getMessageHandler();
        Set<RecordSource> notifiedListeners = null;
        for (Integer id : ids) {
            Set<RecordSource> listeners = listenersFor(MarketField.forId(id).getValue());
            if (listeners.isEmpty()) continue;
            for (RecordSource listener : listeners) {
                if (notifiedListeners == null) {
                    notifiedListeners = new HashSet<>();
                }
                try {
                    // The listener is recorded before onUpdate runs, so one registered under
                    // several ids is called once per call, and one that throws is not retried for
                    // the remaining ids.
                    boolean added = notifiedListeners.add((RecordSource) listener);
                    if (!added) {
                        continue;
                    }
                    listener.onUpdate(ct, wrapper);
                    // The handler is fetched once per call; when present it receives the record's
                    // conidEx after each onUpdate that returns normally, once per notified
                    // listener.
                    if (messageHandler != null) {
                        messageHandler.handle(ct.getConidEx());
                    }
                } catch (Exception e) {
                    // The failure is logged with its listener and record, and the loop moves on to
                    // the next listener.
                    log.err("notify error: " + LogDispatcher.describeThrowable(e) + ", listener: " + listener + ", record: " + ct, e);
                }
            }

        }
    }

    /**
     * Each portfolio listener is called in list order; an exception from one is logged and does
     * not stop the rest.
     */
    public void notifyPartitionListeners(Record record) {
        if (partitionListeners.isEmpty()) return;
        for (PortfolioRecordSource listener : partitionListeners) {
            try {
                listener.onRecordChanged(record);
            } catch (Exception e) {
                log.err("notifyPartitionListener error: " + LogDispatcher.describeThrowable(e) + ", partitionListener: " + listener + ", record: " + record, e);
            }
        }
    }

    /**
     * Merges every portfolio listener's tags into one TagSet and serializes it; returns null when
     * there are no portfolio listeners.
     */
    public String partitionKey() {
        if (!partitionListeners.isEmpty()) {
            TagSet tags = new TagSet();
            for (PortfolioRecordSource listener : partitionListeners) {
                tags.addAll(listener.getPortfolio());
            }
            return tags.serialize();
        }
        return null;
    }

    /**
     * Gathers listeners from every field id, not only those tied to rec, into one set so each is
     * logged once at debug level.
     */
    public void logRecordListeners(Record rec) {
        Set<RecordSource> listeners = new HashSet<>();
        listenersByField.values().forEach(ls -> {
            addAllTo(listeners, ls);
        });
        log.debug(new StringBuilder().append("Listeners for record: ").append(rec)
                .append(listeners.isEmpty() ? " are absent" : " are present")
                .toString());
        listeners.forEach(l -> logListener(l));
    }

    public static void addAllTo(Set<RecordSource> listeners, Set<RecordSource> set) {
        listeners.addAll(set);
    }

    private void logListener(RecordSource l) {
        log.debug("\tListener: " + l);
    }

    /**
     * removeAndCheckEmpty runs for every entry and removes ms as a side effect; only the entries
     * it leaves empty lose their id from fieldIds. An emptied set stays in the map under its key.
     */
    public void unregister(RecordSource ms) {
        listenersByField.entrySet().stream()
                .filter(e -> removeAndCheckEmpty(ms, e))
                .forEach(e -> removeFieldKey(e));

        if (ms instanceof PortfolioRecordSource) {
            partitionListeners.remove(ms);
        }
    }

    public static boolean removeAndCheckEmpty(RecordSource ms, Map.Entry<Integer, Set<RecordSource>> e) {
        Set<RecordSource> listeners = e.getValue();
        return listeners.remove(ms) && listeners.isEmpty();
    }

    private void removeFieldKey(Map.Entry<Integer, Set<RecordSource>> e) {
        fieldIds.remove(e.getKey());
    }

}
