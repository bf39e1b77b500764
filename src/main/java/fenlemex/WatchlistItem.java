/*
 * Describes a watchlist entry as the storage messages read it: identity (conid, exchange, symbol),
 * stored rows and entries, a saved hash, page type and checked state.
 */
package fenlemex;

import java.util.List;

import app.contract3.ComboContract;
import utils.CommonUtils2;
import atws.shared.activity.quotes.QuotePageType;
import contract.item.QuotePersistentItem;

public abstract interface WatchlistItem {
  public abstract void setSymbol(String symbol);

  public abstract List<ComboContract> getRows();

  public abstract String getSavedHash();

  public abstract QuotePageType getPageType();

  public abstract boolean isChecked();

  public abstract List<QuotePersistentItem> getEntries();

  public abstract String getConid();

  public abstract String getExchange();

  public abstract void setAccount(String account);

  public abstract String getSymbol();

  // Falls back to the symbol when the conid is empty
  public default String getDisplayName() {
    // A non-empty conid wins even when a symbol is set. Otherwise the symbol is returned as is,
    // which may be null.
    String conid = getConid();
    return !CommonUtils2.isNotEmpty(conid) ? getSymbol() : conid;
  }
}
