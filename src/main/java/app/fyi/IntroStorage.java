/*
 * Keeps intro state as JSON records keyed by their "ID" string. load parses a serialized string
 * into the map, and restoreDescriptors then applies the matching record to each descriptor.
 * saveDescriptors replaces the map with each descriptor's JSON, and encode writes the map back out
 * as a root object that holds a RECORDS array. Writers lock the map, so encode never sees a clear
 * and refill half done.
 */
package app.fyi;

import utils.CommonUtils2;
import atws.shared.intro.IntroDescriptor;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.keyvalue.StringEncoder;
import app.keyvalue.StringLoader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.Logger;

/**
 * Stores the state of {@link IntroDescriptor}s as JSON records.
 */
public class IntroStorage<I extends IntroDescriptor> implements StringLoader, StringEncoder {
    public static final Logger LOG = new Logger("IntroStorage");

    public final Map<String, JSONObject> records = new ConcurrentHashMap<>();

    public IntroStorage() {
    }

    @Override public String encode() {
        // A null argument yields an empty root holding an empty RECORDS array, and nothing is
        // logged.
        JSONObject root = parseStorage(null);

        synchronized (records) {
            JSONArray recordsArr = root.optJSONArray("RECORDS");
            for (JSONObject record : records.values()) {
                recordsArr.put(record);
            }
        }

        return root.toString();
    }

    /**
     * Whatever the input, the returned root holds a RECORDS array, so callers can use optJSONArray
     * on it without a null check.
     */
    public final JSONObject parseStorage(String serialized) {
        final boolean emptyText = CommonUtils2.isEmptyText(serialized);
        JSONObject root;
        try {
            root = emptyText ? new JSONObject() : new JSONObject(serialized);
        } catch (JSONException e) {
            // Empty or null input is expected, so only failures on real text are logged.
            if (!emptyText) {
                LOG.err("Failed to parse JSON!", e);
            }
            root = new JSONObject();
        }
        try {
            root.getJSONArray("RECORDS");
        } catch (JSONException e) {
            if (!emptyText) {
                LOG.err("Failed to parse JSON RECORDS!", e);
            }
            JSONArray recordsArr = new JSONArray();
            try {
                root.put("RECORDS", recordsArr);
            } catch (JSONException ignore) { //ignore impossible exception
            }
        }
        return root;
    }

    @Override public void load(String serialized) {
        synchronized (records) {
            // Cleared first, so an empty string, or one whose parse fails, leaves no records.
            records.clear();
            if (CommonUtils2.isEmptyText(serialized)) {
                return;
            }

            JSONObject root = parseStorage(serialized);
            JSONArray recordsArr = root.optJSONArray("RECORDS");

            for (int i=0; i<recordsArr.length(); ++i) {
                try {
                    JSONObject record = recordsArr.getJSONObject(i);
                    // A record that is not an object, or that lacks an ID, is logged and skipped.
                    // A repeated ID keeps the later record.
                    records.put(record.getString("ID"), record);
                } catch (JSONException e) {
                    LOG.err("Record decode failed!", e);
                }
            }
        }
    }

    public void restoreDescriptors(List<I> descriptors) {
        for (I d : descriptors) {
            JSONObject record = records.get(d.getIntroId());
            // A descriptor with no stored record keeps its current state.
            if (record != null) {
                try {
                    d.readJson(record);
                } catch (JSONException e) {
                    LOG.err("Failed to load descriptor JSON!", e);
                }
            }
        }
    }

    public void saveDescriptors(List<I> descriptors) {
        synchronized (records) { // acquire a lock before multithreaded modification on records.
            records.clear();
            for (I d : descriptors) {
                try {
                    JSONObject json = d.toJson();
                    // A null JSON is skipped. A JSON without an ID throws in getString, and the
                    // exception is printed and that descriptor skipped.
                    if (json != null) {
                        records.put(json.getString("ID"), json);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
