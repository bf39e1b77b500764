/*
 * Holds four encoded string maps for the chain settings: defaults, data, custom values and
 * per-underlying settings. Each map is loaded from and written back to its own PreferenceWrapper
 * key. restoreSettings fills them from storage, but only when the feature is allowed; on the first
 * run it also creates and saves the defaults. Each save method replaces its map from a plain Map
 * and writes the encoding back at once. Per-underlying settings are kept as one nested encoded
 * string per contract description.
 */
package atws.shared.persistent;

import utils.CommonUtils2;
import atws.shared.app.BaseTwsPlatform;
import control.Control;

import app.keyvalue.DefaultKeyValueMap;

import java.util.HashMap;
import java.util.Map;

/**
 * Stores option chain settings: defaults, data, per-underlying settings and custom values.
 */
public class DalbeDexStore {

    public final PersistentStringMap defaults = new PersistentStringMap();
    public final PersistentStringMap data = new PersistentStringMap();
    public final PersistentStringMap customValues = new PersistentStringMap();
    public final PersistentStringMap byUnderlying = new PersistentStringMap();

    /**
     * Decodes the nested string stored for this contract, treating a missing entry as empty, with
     * a second map that uses the default separator. If that yields no keys, the defaults are
     * copied in, so a contract with no entry or an empty entry gets the default settings.
     */
    public Map<String, String> getUnderlyingSettings(String contractDesc) {
        Map<String, String> byUnderlyingMap = byUnderlying.toMap();
        PersistentStringMap map = new PersistentStringMap(DefaultKeyValueMap.defaultSeparator);
        map.load(CommonUtils2.nullToEmpty(byUnderlyingMap.get(contractDesc)));
        Map<String, String> settingsData =  map.toMap();
        if (settingsData.isEmpty()) {
            settingsData.putAll( defaults.toMap() );
        }
        return settingsData;
    }

    public Map<String, String> getCustomValues() {
        return customValues.toMap();
    }

    public Map<String, String> getDalbeDexData() {
        return data.toMap();
    }

    public void restoreSettings(PreferenceWrapper storage) {
        if (Control.getInstance().getAllowedFeatures().isDalbeDexAllowed()) {
            String defaultsString = storage.getString("chain_settings_defaults");
            if (defaultsString == null) {
                // Runs only when no defaults were ever saved; the stored upgrade state then
                // selects which strike and period defaults apply.
                BaseTwsPlatform.UpgradeState currentUpgradeState = BaseTwsPlatform.UpgradeState.getByCodeName(TwsPersistentSettings.instance.getLastUpgradeState());
                Map<String,String> map = new HashMap<String,String>();
                if (BaseTwsPlatform.UpgradeState.NEW_USER == currentUpgradeState) {
                    // New users start with 8 strikes and 3 months; everyone else gets all strikes
                    // and the max period.
                    fillDefaults(storage, map, DalbeDexRowData.STRIKES_8.id(), DalbeDexRowData.MONTHS_3.id());
                } else {
                    fillDefaults(storage, map, DalbeDexRowData.STRIKES_ALL.id(), DalbeDexRowData.MAX.id());
                }
                defaults.fromMap(map);
                // Persisting the freshly built defaults makes later restores take the else branch
                // and just load them.
                storage.setString("chain_settings_defaults", defaults.encode() );
            } else {
                defaults.load(defaultsString);
            }
            // Missing keys load as an empty string rather than null.
            String dalbeDexDataString = storage.getStringOrDefault("chain_settings_data", "");
            data.load(dalbeDexDataString);
            String dalbeDexByUnderlyingString = storage.getStringOrDefault("chain_settings_by_underlying", "");
            byUnderlying.load(dalbeDexByUnderlyingString);
            String customValuesString = storage.getStringOrDefault("chain_settings_custom_values", "");
            customValues.load(customValuesString);
        }
    }

    /**
     * Writes STRIKES and DISPLAY=true through saveData, which persists them as the data map at
     * once. It then clears the same map and refills it with TIME_PERIOD and TRADING_CLASS, so the
     * caller's map ends up holding only those two, which restoreSettings stores as the defaults.
     */
    public final void fillDefaults(PreferenceWrapper storage, Map<String,String> map, String strikes, String timePeriod) {
        map.put("STRIKES", strikes);
        map.put("DISPLAY", String.valueOf(true));
        saveData(storage,map);
        map.clear();
        map.put("TIME_PERIOD", timePeriod);
        map.put("TRADING_CLASS", DalbeDexRowData.ALL_CLASSES.id());
    }

    /**
     * Encodes the given map into one string, puts it under this contract in the map read from
     * byUnderlying, rebuilds byUnderlying from that and persists it. Entries of other contracts
     * are carried over, and an existing entry for the same contract is replaced.
     */
    public void saveUnderlyingSettings(PreferenceWrapper storage, String contract, Map<String, String> map) {
        Map<String, String> byUnderlyingMap = byUnderlying.toMap();
        PersistentStringMap map1 = new PersistentStringMap(DefaultKeyValueMap.defaultSeparator);
        map1.fromMap(map);
        byUnderlyingMap.put(contract,map1.encode());
        byUnderlying.fromMap(byUnderlyingMap);
        storage.setString("chain_settings_by_underlying", byUnderlying.encode() );
    }

    /**
     * Replaces all custom values with the given map and persists them immediately.
     */
    public void saveCustomValues(PreferenceWrapper storage, Map<String, String> customValues) {
        this.customValues.fromMap(customValues);
        storage.setString("chain_settings_custom_values", this.customValues.encode());
    }

    /**
     * Replaces all chain data with the given map and persists it under its own key.
     */
    public void saveData(PreferenceWrapper storage, Map<String, String> dalbeDexData) {
        data.fromMap(dalbeDexData);
        storage.setString("chain_settings_data", data.encode());
    }
}
