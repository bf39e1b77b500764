/*
 * Declares the storage operations shared by the settings types: quote pages and items, bulk saving
 * and reading of values, a version number, flush, reload and clear, and runWhenReady for deferring
 * work. AppSettings extends it.
 */
package atws.shared.persistent;

import java.util.List;
import java.util.Map;

import contract.item.QuotePersistentItem;

/**
 * PersistentSettings or Storage interface
 *
 */
public interface PersistentStorage {

    // quotes
    public List<QuotePagePersistentItem> getQuotePages();

    public boolean hasPendingChanges();

    public void flush();

    public void saveValues(Map<String, String> values);

    public boolean isInitialized();

    /**
     * Takes a Runnable callback along with the pages.
     */
    public void savePages(List<QuotePagePersistentItem> items, Runnable callback);

    public void setVersion(int v);

    public int getVersion();

    public void reload();

    public QuotePersistentItem getQuoteItem(String key);

    public void clearData();

    public void runWhenReady(Runnable r);

    public Map<String, String> getStoredValues();
}
