package atws.shared.persistent;

import atws.shared.app.MiscUrlChecker;
import atws.shared.ui.ScrollablePricePanel;

import java.util.Map;

/**
 * PersistentSettings
 *
 */
public interface PersistentSettings extends PersistentStorage {

    /**
     * Persists pending setting changes.
     */
    public void commit();

    public void setConfigValue(String key, String encodedData);

    public void clearSession();

    /**
     * Sets a value together with a flag, which resetFlags clears.
     */
    public void setFlaggedValue(String name, String value, boolean flag);

    /**
     * Looks up the data availability entry for a sectype and exchange pair. It may return null
     * when no entry exists.
     */
    public DataAvailabilityItem findAvailabilityItem(String secType, String exchange);

    public ConfigStore getConfigStore();

    public Order getOrder();

    public void setCounter(int i);

    public String getLastKey();

    public ScrollablePricePanel.ScrollState getScrollState();

    public void clearCache();

    public void setPreferredName(String preferredName);

    public boolean hasValue(String historykey);

    public void removeValue(String key);

    public Order getPendingOrder();

    public void resetFlags();

    public void setScrollState(ScrollablePricePanel.ScrollState scrollState);

    public String getSavedSymbol();

    public void setSavedSymbol(String symbol);

    public void replaceValues(Map keyValues);

    public void clearPending();

    public int getCounter();

    /**
     * Records the latest SSL status for a host together with its time.
     */
    public void updateSslStatus(long time, String host, MiscUrlChecker.NoSslStatus noSslStatus);

    public boolean isReady();

    public Order getDefaultOrder();

    public Map getAllValues();

    /**
     * Returns the stored status entry for the host, or null when there is none.
     */
    public SslStatusStore.SslStatusEntry findSslEntry(String host);

    public void clearAll();

    public boolean containsKey(String key);

    public String getValue(String key);

    public boolean  matchesValue(String key, String value);
}
