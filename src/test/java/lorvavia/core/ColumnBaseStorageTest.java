package lorvavia.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import AlvoVik.IPlatformAccessor;
import AlvoVik.PlatformAccessorDelegate;

/** Preferences and the key file kept in maps, through the accessor calls the stores make. */
public class ColumnBaseStorageTest {
    private final Map<String, String> prefs = new HashMap<>();
    private final Map<String, String> files = new HashMap<>();
    private final List<String> warnings = new ArrayList<>();

    private final IPlatformAccessor accessor = (IPlatformAccessor) Proxy.newProxyInstance(
            IPlatformAccessor.class.getClassLoader(), new Class<?>[] {IPlatformAccessor.class}, (proxy, method, args) -> {
                switch (method.getName()) {
                    case "hashValue": return prefs.get(args[0]);          // PreferenceStore.getString
                    case "matches": prefs.put((String) args[0], (String) args[1]); return true; // putString
                    case "exists": return prefs.remove(args[0]) != null;  // PreferenceStore.remove
                    case "delete": return files.remove(args[0]) != null;
                    case "log2": if ((Integer) args[1] >= 3) warnings.add((String) args[2]); return null;
                    default: return method.getReturnType() == boolean.class ? (Object) false : null;
                }
            });

    private PreferenceStore store() {
        PreferenceStore store = new PreferenceStore();
        store.setAccessor(accessor);
        return store;
    }

    @Test
    public void aDifferentUuidThanTheSavedHashIsAChangeAndDropsTheEncryptionMethod() {
        PreferenceStore store = store();
        store.putString("encryptionMethod", "AES");
        assertFalse(ColumnBase.isUuidChanged(false, "uuid-a", store, accessor));   // nothing saved yet
        assertEquals(1, warnings.size());

        ColumnBase.saveHashedUuid(false, "uuid-a", store, accessor);
        assertEquals(KeyUtils.hashWithAlgorithm("SHA-1", "uuid-a"), store.getString("HASHED_1_UUID"));
        assertFalse(ColumnBase.isUuidChanged(false, "uuid-a", store, accessor));
        assertEquals("AES", store.getString("encryptionMethod"));

        assertTrue(ColumnBase.isUuidChanged(false, "uuid-b", store, accessor));
        assertEquals(null, store.getString("encryptionMethod"));
    }

    @Test
    public void aResetSucceedsOnlyWhenTheKeyFileAndTheCorePreferencesWereThere() {
        PlatformAccessorDelegate delegate = new PlatformAccessorDelegate();
        delegate.setAccessor(accessor);
        PreferenceStore store = store();
        String[] core = {"PROD_BACKUP_URL", "encryptionMethod", "IBK_APP_ACTIVATED"};
        for (String key : core) store.putString(key, "x");
        store.putString("DEBIT_CARDS", "[]");
        store.putString("HASHED_1_UUID", "h");
        files.put("encryptedTestStorage", "keys");

        // cached banking data may be missing: it is removed when there, and only logged otherwise
        assertTrue(ColumnBase.resetStorage(false, store, delegate, accessor));
        assertTrue(files.isEmpty());
        assertEquals(1, prefs.size());              // the saved UUID hash survives a reset
        assertFalse(warnings.isEmpty());

        for (String key : core) store.putString(key, "x");
        assertFalse(ColumnBase.resetStorage(false, store, delegate, accessor)); // no key file
        assertEquals(1, prefs.size());

        files.put("encryptedTestStorage", "keys");
        store.putString("PROD_BACKUP_URL", "x");
        store.putString("IBK_APP_ACTIVATED", "1");
        assertFalse(ColumnBase.resetStorage(false, store, delegate, accessor)); // no encryption method
        assertTrue(files.isEmpty());
        assertEquals(1, prefs.size());
    }
}
