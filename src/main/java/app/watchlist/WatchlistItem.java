/*
 * Quote table row for a watchlist that is keyed by its source's generated id and keeps its own
 * selected flag, while expansion is stored in the row's flag.
 */
package app.watchlist;

import fenlemex.WatchlistStorageMessage;

import app.contract3.SecType;
import contract.item.QuotePersistentItem;
import app.quotes.QuotesTableRow;
import app.tablekeys.KeyedRow;

public class WatchlistItem extends QuotesTableRow implements KeyedRow {
   public boolean selected2;

   public WatchlistItem(QuotePersistentItem item, boolean selected) {
      super(item);
      this.selected2 = selected;
   }

   @Override
   public String getFullName(boolean extended) {
      QuotePersistentItem item = this.getSource();
      WatchlistStorageMessage.WatchlistRowType type = item.getRowType();
      // Hidden row types show a description built from the storage key instead of the usual name.
      return type.isHidden() ? type.createDescription(item.getStorageKey()) : super.getFullName(extended);
   }

   @Override
   public String getKey() {
      return this.getSource().getGeneratedId();
   }

   public boolean isHiddenOrEmpty() {
      boolean hidden = this.getSource().getRowType().isHidden();
      // True for any hidden row; otherwise the answer comes from whether the row's security type
      // permits cash.
      return !hidden ? SecType.isCashPermitted(SecType.fromCode(this.getSource().getSecType())) : hidden;
   }

   @Override
   public boolean isSelected() {
      return this.selected2;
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
      this.selected2 = selected;
   }
}
