/*
 * Tracks live market data subscriptions as Record objects held in two concurrent maps, one by
 * contract key and one by request id; getOrCreateRecord fills both together. The request builders
 * turn records into MarketRequest lists, falling back to a request with an empty field set when a
 * record builds none. processMarketData routes each incoming message group to its record,
 * searching this manager first, then the underlying and snapshot managers. It then either wipes
 * the record or applies the update, and forwards any subscription command to the Control
 * singleton.
 */
package control;

import app.columnids.FieldBitSet;
import app.columnids.MarketDataRequest;
import app.message.FixMessage;
import app.message.FixParser;
import mktdata.MarketRequest;
import app.contract3.ComboContract;
import app.text.tags.FixTags;
import utils.CommonUtils2;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This class cares about live market data subscriptions.
 * Which is symbol is subscribed to what list of market data fields etc.
 */
public class MarketDataManager {
    /**
     * Serializes record creation in getOrCreateRecord, so two threads asking for the same key
     * cannot each create a record.
     */
    public final Object lock = new Object();

    /**
     * Records by contract key.
     */
    public final Map<String, Record> recordsByKey;
    /**
     * Records by server id.
     */
    public final Map<String, Record> recordsByServerId;

    public MarketDataManager() {
        recordsByKey = new ConcurrentHashMap<>();
        recordsByServerId = new ConcurrentHashMap<>();
    }

    // Format: serverId:field/value,field/value,...
    public static void parseAndSubscribe(String key) {
        // Example: "42:7/1.5,8/,9" gives server id "42" and items {7 = 1.5}. "8/" splits into one
        // token and "9" has no slash, so both are dropped. Text after a second colon is ignored,
        // and input without a colon does nothing.
        if (CommonUtils2.isNotEmpty(key)) {
            String[] tokens = key.split(":");
            if (tokens.length > 1) {
                String serverId = tokens[0];
                String allItemsString = tokens[1];
                Map<String,String> itemsData = new LinkedHashMap<>();
                String[] allItemsSplitted = allItemsString.split(",");
                for (String itemString: allItemsSplitted) {
                    String[] pairSplitted = itemString.split("/");
                    if (pairSplitted.length > 1) {
                        String fieldName = pairSplitted[0];
                        String fieldValue = pairSplitted[1];
                        if (CommonUtils2.isNotEmpty(fieldName) && CommonUtils2.isNotEmpty(fieldValue)) {
                            // The LinkedHashMap keeps the string's field order; a repeated name
                            // keeps its last value but its first position.
                            itemsData.put(fieldName, fieldValue);
                        }
                    }
                }
                // Called even when every pair was dropped, in which case the map is empty.
                Control.getInstance().addSubscription(serverId, itemsData);
            }
        }
    }

    public void setSnapshotMode(boolean snapshot) {
        for (Record c : recordsByKey.values()) {
            c.clearRecord(snapshot);
        }
    }

    /** Records keep their contracts across an account change, but their account data is cleared. */
    public void onAccountChanged() {
        resetAll();
    }

    /**
     * Only clears each record's subscription fields; the records stay in both maps under their
     * keys.
     */
    public void resetAll() {
        for (Record c : recordsByKey.values()) {
            c.clearSubscriptionFields();
        }
    }

    /**
     * Create a request.
     * 
     * @param serverId
     *            Request fields are build based on the record attached to that serverId.
     */
    public List<MarketRequest> buildRequestFor(String serverId) {
        List<MarketRequest> result = new ArrayList<>();
        Record record = recordsByServerId.get(serverId);
        if (record != null) {
            MarketRequest fillRequest = record.buildMarketRequest();
            if (fillRequest != null) {
                result.add(fillRequest);
            } else {
                if (CommonUtils2.isNotEmpty(record.getConidEx())) {
                    MarketRequest directRequest = new MarketRequest(serverId, record.getConidEx(), FieldBitSet.EMPTY, null, null, record.getDataSource());

                    directRequest.setDelayed(record.isDelayed());

                    result.add(directRequest);
                }
            }
        } else {
            CommonUtils2.logErrorMessage("Unable to find record serverId for add mkt data:" + serverId);
        }
        return result;
    }

    /**
     * Builds one market data request per record, tagged with the contract key.
     */
    public List<MarketRequest> buildRequests(List<Record> records, ComboContract contract) {
        // Unlike collectRequests, a record that builds no request still yields one, with an empty
        // field set. Every request's id is then replaced by the contract's unique key, or null
        // with no contract, so all requests in the list carry the same id.
        List<MarketRequest> mktDataRequests = new ArrayList<>();
        for (Record record : records) {
            MarketRequest req = record.buildMarketRequest();
            if (req == null) {
                req = new MarketRequest(record.getRequestId(), record.getConidEx(), FieldBitSet.EMPTY, null, null, record.getDataSource());
            }
            String reqId = contract != null ? contract.getUniqueKey() : null;
            req.setRequestId(reqId);
            mktDataRequests.add(req);
        }
        return mktDataRequests;
    }

    /**
     * Collect subscriptions from all live Records.
     */
    public List<MarketRequest> collectRequests() {
        // Records that build no request are skipped, so the list can be shorter than recordsByKey.
        List<MarketRequest> mktDataRequests = new ArrayList<>();
        for (Record c : recordsByKey.values()) {
            MarketRequest mktDataRequest = c.buildMarketRequest();
            if (mktDataRequest != null) {
                mktDataRequests.add(mktDataRequest);
            }
        }
        return mktDataRequests;
    }

    public Record createRecord(ComboContract contract) {
        return new Record(contract);
    }

    /** The key a record is kept under: legs of the parent combo by conId and the parent's key. */
    public static String keyOf(ComboContract contract, ComboContract parent, String sourceName) {
        String key;
        // Example: a contract with conId 123 that is a leg of a parent keyed "P", with source
        // "src", gets "123|P:src". Without that parent it gets its own unique key plus ":src".
        // Keying by parent gives a leg one record per parent combo.
        if (parent != null && parent.hasLegWithConId(contract)) {
            key = Integer.toString(contract.getConId()) + "|" + parent.getUniqueKey();
        } else {
            key = contract.getUniqueKey();
        }
        if (CommonUtils2.isNotEmpty(sourceName)) {
            key += ":" + sourceName;
        }
        return key;
    }

    /**
     * Double-checked lookup: the unlocked get serves the common case, and the second get under the
     * lock stops a racing thread from adding a second record. The new record goes into both maps,
     * keyed in recordsByServerId by its request id.
     */
    public Record getOrCreateRecord(ComboContract contract, ComboContract parent, String sourceName) {
        String key = keyOf(contract, parent, sourceName);

        Record r = recordsByKey.get(key);
        if (r == null) {
            synchronized (lock) {
                r = recordsByKey.get(key);
                if (r == null) {
                    r = createRecord(contract);
                    r.setDataSource(sourceName);
                    r.setParentContract(parent);
                    recordsByKey.put(key, r);
                    recordsByServerId.put(r.getRequestId(), r);
                }
            }
        }
        return r;
    }

    public Record findByServerId(String serverId) {
        return recordsByServerId.get(serverId);
    }

    /**
     * Processes market data messages and updates the matching records.
     */
    public void processMarketData(MarketDataRequest marketDataRequest) {
        // Messages are grouped by SERVER_ID, so each group updates one record.
        List<FixMessage> messagesGrouped = FixParser.groupByTag(FixTags.SERVER_ID.getId(), marketDataRequest);
        for (int i = 0, len = messagesGrouped.size(); i < len; i++) {
            FixMessage message = messagesGrouped.get(i);
            String serverId = FixTags.SERVER_ID.getFrom(message);

            if (CommonUtils2.isNotEmpty(serverId)) {
                String subscribeCommand = FixTags.FIELD_VALUES.getFrom(message);
                // The subscription command is forwarded before the record lookup, so it takes
                // effect even when no record matches.
                parseAndSubscribe(subscribeCommand);
                Record c = recordsByServerId.get(serverId);

                // Falls back to the underlying market data manager, then to the snapshot request
                // manager.
                if (c == null) {
                    Control control = Control.getInstance();
                    c = control.getUnderlyingMarketData().findByServerId(serverId);
                    if (c == null) {
                        c = control.getSnapshotRequestManager().findByServerId(serverId);
                    }
                }
                if (c != null) {
                    Boolean wipeBoolean = FixTags.WIPE.getFrom(message);
                    if ((wipeBoolean != null && wipeBoolean)) {
                        // A wipe for a record owned by the snapshot manager is only logged, not
                        // applied.
                        if (c != Control.getInstance().getSnapshotRequestManager().findByServerId(serverId)) {
                            CommonUtils2.logMessage("wipe market data requested for (serverId=" + c.getRequestId() + ") " + c);
                            c.clearRecord(false);
                        } else {
                            CommonUtils2.logWarning("wipe market data ignored for snapshot(serverId=" + c.getRequestId() + ") for " + c);
                        }
                    } else {
                        // A fresh change set per message collects the changes onMarketData
                        // records.
                        MktDataChangeSet options = new MktDataChangeSet();
                        c.onMarketData(message, options);
                    }
                }
            }
        }
    }
}
