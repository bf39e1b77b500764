/*
 * Header row for a saved quote page in the watchlist list, keyed by the page's conid or, failing
 * that, its symbol. It shows the page's symbol or a default name, and a caption that counts
 * filtered entries for watchlist pages or uses the scanner label for other pages.
 */
package app.watchlist;

import atws.app.R;
import atws.shared.activity.quotes.QuotePageType;
import atws.shared.persistent.QuotePagePersistentItem;
import atws.shared.util.BaseUIUtil;

import app.model.SimpleRow;
import app.quotes2.QuotesAdapter;
import app.resources.AndroidResources;
import app.tablekeys.KeyedRow;
import utils.CommonUtils2;
import java.util.List;

public class WatchlistSection extends SimpleRow implements KeyedRow {
   /**
    * Labels are read from resources once, when the class loads.
    */
   public static final String contractsLabel = AndroidResources.getString(R.string.CONTRACTS);
   public static final String defaultName = AndroidResources.getString(R.string.NONAME);
   public static final String scannerLabel = AndroidResources.getString(R.string.SCANNER);
   public static final String watchlistLabel = AndroidResources.getString(R.string.WATCHLIST);
   public QuotePagePersistentItem pageData;
   public boolean selected3;

   public WatchlistSection(QuotePagePersistentItem pageData, boolean selected) {
      this.pageData = pageData;
      this.selected3 = selected;
   }

   public String getDisplayName() {
      if (this.pageData.getPageType() == QuotePageType.WATCHLIST) {
         // Only entries passing QuotesAdapter.ROW_FILTER are counted; e.g. three passing entries
         // give the watchlist label, then " (3 ", the contracts label and ")".
         List list = BaseUIUtil.filterList(this.pageData.getEntries(), QuotesAdapter.ROW_FILTER);
         return watchlistLabel + " (" + list.size() + " " + contractsLabel + ")";
      } else {
         return scannerLabel;
      }
   }

   @Override
   public String getKey() {
      // An empty conid falls back to the symbol, which may itself be empty.
      return CommonUtils2.isNotEmpty(this.pageData.getConid()) ? this.pageData.getConid() : this.pageData.getSymbol();
   }

   public QuotePagePersistentItem getPageData() {
      return this.pageData;
   }

   public String getRowName() {
      return CommonUtils2.isNotEmpty(this.pageData.getSymbol()) ? this.pageData.getSymbol() : defaultName;
   }

   @Override
   public boolean isSelected() {
      return this.selected3;
   }

   /**
    * The expanded state of the row is its flag.
    */
   @Override
   public boolean isExpanded() {
      return isFlagged();
   }

   @Override
   public void setExpanded(boolean value) {
      setFlagged(value);
   }

   @Override
   public void setSelected(boolean selected) {
      this.selected3 = selected;
   }
}
