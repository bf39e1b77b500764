/*
 * Selection row for one watchlist, adding filled and total counts that start null and are set
 * separately; the adapter shows counts in the label only when the filled count is non-null.
 */
package app.watchlist.sync;

import atws.shared.persistent.QuotePagePersistentItem;

/**
 * Extension of {@link CheckBoxSelectionList.SelectionItem} for watchlist data,
 * holding optional filled and total counts.
 */
public class WatchlistSelectionItem extends CheckBoxSelectionList.SelectionItem<QuotePagePersistentItem> {

        public Integer filledCount;
        public Integer totalCount;

        public WatchlistSelectionItem(QuotePagePersistentItem item, boolean checked, boolean disabled) {
            super(item, checked, disabled);
        }

        public Integer getFilledCount() {
            return filledCount;
        }

        public void setFilledCount(Integer filledCount) {
            this.filledCount = filledCount;
        }

        public Integer getTotalCount() {
            return totalCount;
        }

        public void setTotalCount(Integer totalCount) {
            this.totalCount = totalCount;
        }
    }
