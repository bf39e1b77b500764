/*
 * Null-object WatchlistItem: each getter returns null or false and both setters do nothing.
 * Callers can hold an item without a null check on the item itself. Results from getRows,
 * getEntries and the string getters still need null checks.
 */
package fenlemex;

import java.util.List;

import app.contract3.ComboContract;
import atws.shared.activity.quotes.QuotePageType;
import contract.item.QuotePersistentItem;

public class NullWatchlistItem implements WatchlistItem {

  @Override
  public void setSymbol(String symbol) {    
  }

  @Override
  public List<ComboContract> getRows() {
    return null;
  }

  @Override
  public String getSavedHash() {
    return null;
  }

  @Override
  public QuotePageType getPageType() {
    return null;
  }

  @Override
  public boolean isChecked() {
    return false;
  }

  @Override
  public List<QuotePersistentItem> getEntries() {
    return null;
  }

  @Override
  public String getConid() {
    return null;
  }

  @Override
  public String getExchange() {
    return null;
  }

  @Override
  public void setAccount(String account) {
  }

  /**
   * Because getConid and getSymbol both return null, getDisplayName on this item also returns
   * null.
   */
  @Override
  public String getSymbol() {
    return null;
  }
}
