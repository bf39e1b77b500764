/*
 * Wraps an Android SharedPreferences store with typed getters and setters and a listener list that
 * is told about every write or removal made through this wrapper. Each setter commits
 * synchronously and then notifies listeners. Listeners that report isAsync are handed to
 * AppSession.runLater; the rest are called inline on the caller's thread. Reads go straight to the
 * preferences with fixed defaults, and copyFrom moves typed entries from another wrapper into this
 * one.
 */
package atws.shared.persistent;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import control.ValueListener;
import utils.AppSession;
import utils.CommonUtils2;

public class PreferenceWrapper {

    public final SharedPreferences prefs;
    public final Context context;

    /**
     * Copy-on-write, so listeners may add or remove themselves while a fire loop is running.
     */
    public final List<ValueListener> listeners = new CopyOnWriteArrayList<ValueListener>();

    public PreferenceWrapper(Context context) {
        this(null, context);
    }

    public PreferenceWrapper(String fName, Context context) {
        this.context = context;
        // No file name means the context's default preferences; otherwise the named preferences
        // file is opened.
        prefs = fName == null ? PreferenceManager.getDefaultSharedPreferences(context) : context.getSharedPreferences(fName, 32768);
    }

    public boolean containsKey(String key) {
        return prefs.contains(key);
    }

    public boolean isEmpty2() {
        return prefs.getAll().isEmpty();
    }

    /**
     * Static helper called by the deferred lambda in fireRemoved; notifyChanged plays the same
     * role for fireChanged.
     */
    public static void notifyRemoved(ValueListener vc, String key) {
        vc.onValueRemoved(key);
    }

    public final void fireRemoved(final String key) {
        for (final ValueListener vc : listeners) {
            if (vc.isAsync()) {
                AppSession.runLater(() -> notifyRemoved(vc, key));
            } else {
                vc.onValueRemoved(key);
            }
        }
    }

    public static void notifyChanged(ValueListener vc, String key, Object value) {
        vc.onValueChanged(key, value);
    }

    public final void fireChanged(final String key, final Object value) {
        for (final ValueListener vc : listeners) {
            if (vc.isAsync()) {
                AppSession.runLater(() -> notifyChanged(vc, key, value));
            } else {
                vc.onValueChanged(key, value);
            }
        }
    }

    public void setFloat(final String key, final float value) {
        final SharedPreferences.Editor ed = edit();
        ed.putFloat(key, value);
        // The write is committed before listeners fire, so a synchronous listener that reads the
        // key sees the new value.
        ed.commit();
        fireChanged(key, value);
    }

    public float getFloat(final String key, final float defValue) {
        return prefs.getFloat(key, defValue);
    }


    public void setInt(final String key, final int value) {
        final SharedPreferences.Editor ed = edit();
        ed.putInt(key, value);
        ed.commit();
        fireChanged(key, value);
    }

    /**
     * A missing key reads as 0, the same as a stored 0; use containsKey or getIntOrDefault to tell
     * them apart.
     */
    public int getInt(final String key) {
        return getIntOrDefault(key, 0);
    }

    public int getIntOrDefault(final String key, final int defValue) {
        return prefs.getInt(key, defValue);
    }

    public void setLong(final String key, final long value) {
        final SharedPreferences.Editor ed = edit();
        ed.putLong(key, value);
        ed.commit();
        fireChanged(key, value);
    }

    public long getLong(final String key) {
        return getLongOrDefault(key, 0L);
    }

    public long getLongOrDefault(final String key, final long defValue) {
        return prefs.getLong(key, defValue);
    }

    public void setString(final String key, final String value) {
        final SharedPreferences.Editor ed = edit();
        ed.putString(key, value);
        ed.commit();
        fireChanged(key, value);
    }

    public String getString(final String key) {
        return prefs.getString(key, null);
    }

    public String getStringOrDefault(final String key, final String defValue) {
        return prefs.getString(key, defValue);
    }

    public void setBoolean(final String key, final boolean value) {
        final SharedPreferences.Editor ed = edit();
        ed.putBoolean(key, value);
        ed.commit();
        fireChanged(key, value);
    }

    public boolean getBooleanOrDefault(final String key, final boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }

    public boolean getBoolean(final String key) {
        return getBooleanOrDefault(key, false);
    }

    public void remove(String key) {
        // Listeners are told before the entry is removed, so a synchronous listener can still read
        // the old value.
        fireRemoved(key);
        final SharedPreferences.Editor ed = edit();
        ed.remove(key);
        ed.commit();
    }

    public void removeListener(final ValueListener lsnr) {
        listeners.remove(lsnr);
    }

    public void addListener(final ValueListener lsnr) {
        // Duplicates are ignored, so each listener is called at most once per change.
        if (!listeners.contains(lsnr)) {
            listeners.add(lsnr);
        }
    }

    public List<String> getKeys() {
        // A new list is built on each call, so callers may change it without touching the store.
        return !CommonUtils2.isEmptyMap(prefs.getAll()) ? new ArrayList<String>(prefs.getAll().keySet()) : new ArrayList<String>();
    }

    public Map<String, ?> getAll() {
        // An empty store yields a new empty HashMap instead of the preferences' own map.
        return !CommonUtils2.isEmptyMap(prefs.getAll()) ? prefs.getAll() : new HashMap<String, Object>();
    }

    /**
     * Every stored value as text; a null value stays null.
     */
    public Map<String, String> getAllStrings() {
        Map<String, String> result = new HashMap<String, String>();
        for (Map.Entry<String, ?> entry : getAll().entrySet()) {
            // Values become text through String.valueOf; for example, an int 5 becomes "5" and a
            // string set becomes its toString form.
            result.put(entry.getKey(), entry.getValue() == null ? null : String.valueOf(entry.getValue()));
        }
        return result;
    }


    public boolean hasKey(String key) {
        return prefs.contains(key);
    }

    /**
     * A null keys set copies every entry; otherwise only the keys in it are copied. For example,
     * source {a=1, b=true} with keys {a} writes only a, as an int. Each value is written with the
     * matching typed put, unsupported types are logged and skipped, and a commit follows every
     * entry.
     */
    public void copyFrom(PreferenceWrapper fromPreferences, Set<String> keys) {
        SharedPreferences.Editor editor = prefs.edit();
        for (Map.Entry<String, ?> entry : fromPreferences.prefs.getAll().entrySet()) {
            final String key = entry.getKey();
            if (keys != null && !keys.contains(key)) {
                continue;
            }

            final Object value = entry.getValue();
            if (value instanceof Boolean) {
                editor.putBoolean(key, (Boolean) value);
            } else if (value instanceof Float) {
                editor.putFloat(key, (Float) value);
            } else if (value instanceof Integer) {
                editor.putInt(key, (Integer) value);
            } else if (value instanceof Long) {
                editor.putLong(key, (Long) value);
            } else if (value instanceof String) {
                editor.putString(key, (String) value);
            } else if (value instanceof Set) {
                editor.putStringSet(key, (Set<String>) value);
            } else {
                CommonUtils2.logErrorMessage(String.format("PreferencesWrapper copy: failed to copy key=%s with value=%s", key, value));
            }
            editor.commit();
        }
    }

    public final SharedPreferences.Editor edit() {
        return prefs.edit();
    }
}
