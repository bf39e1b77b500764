package app.store;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.text.tags.FixTags;

/**
 * What a market scanner asks for: the instrument, the location, the scan type and the filters, and
 * the name the user gave it.
 */
public class ScannerDetails {

    public String name;
    public String instrumentCode;
    public String scannerTypeCode;
    public String locationCode;
    public List<BaseItem> filters;

    public ScannerDetails(String instrumentCode) {
        this(null, instrumentCode, null, null, new CopyOnWriteArrayList<BaseItem>());
    }

    public ScannerDetails(String name, String instrumentCode, String scannerTypeCode, String locationCode, List<BaseItem> filters) {
        this.name = name;
        this.instrumentCode = instrumentCode;
        this.scannerTypeCode = scannerTypeCode;
        this.locationCode = locationCode;
        this.filters = filters != null ? filters : new CopyOnWriteArrayList<BaseItem>();
    }

    /**
     * Reads a scanner stored as JSON (see {@link #getDefinition()}); the filters are an object of
     * filter key to value.
     */
    public static ScannerDetails fromJson(String name, JSONObject json) {
        List<BaseItem> filters = new CopyOnWriteArrayList<>();
        JSONObject filtersJson = json.optJSONObject(FixTags.FILTERS.getName());
        if (filtersJson != null) {
            for (Iterator<String> keys = filtersJson.keys(); keys.hasNext(); ) {
                String key = keys.next();
                filters.add(new BaseItem(key, filtersJson.optString(key)));
            }
        }
        return new ScannerDetails(name,
                json.optString(FixTags.INSTRUMENT.getName(), null),
                json.optString(FixTags.SCAN_CODE.getName(), null),
                json.optString(FixTags.LOCATION_CODE.getName(), null),
                filters);
    }

    /** The scanner as JSON, as {@link #fromJson(String, JSONObject)} reads it; the name is not part of it. */
    public JSONObject getDefinition() {
        JSONObject json = new JSONObject();
        try {
            json.put(FixTags.INSTRUMENT.getName(), instrumentCode);
            json.put(FixTags.SCAN_CODE.getName(), scannerTypeCode);
            json.put(FixTags.LOCATION_CODE.getName(), locationCode);
            JSONObject filtersJson = new JSONObject();
            for (BaseItem filter : filters) {
                filtersJson.put(filter.getKey(), filter.getValue());
            }
            json.put(FixTags.FILTERS.getName(), filtersJson);
        } catch (JSONException e) {
            throw new IllegalStateException("ScannerDetails.getDefinition: " + e.getMessage(), e);
        }
        return json;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getInstrumentCode() {
        return instrumentCode;
    }

    public String getScannerTypeCode() {
        return scannerTypeCode;
    }

    public void setScannerTypeCode(String scannerTypeCode) {
        this.scannerTypeCode = scannerTypeCode;
    }

    public String getLocationCode() {
        return locationCode;
    }

    public void setLocationCode(String locationCode) {
        this.locationCode = locationCode;
    }

    public List<BaseItem> getFilters() {
        return filters;
    }

    public void setFilters(List<BaseItem> filters) {
        this.filters = filters;
    }

    @Override
    public String toString() {
        return "ScannerDetails[name=" + name + ", instrument=" + instrumentCode + ", type=" + scannerTypeCode + ", location=" + locationCode + ", filters=" + filters + "]";
    }
}
