/*
 * A page adapter for scanner results that matches the regular page adapter, except that the hidden
 * scanner column is removed from its column list.
 */
package atws.activity.quotes;

import atws.activity.base.BaseActivityDelegate;

import app.columnids.MarketField;
import app.quotes.QuotePage;
import app.quotes.RowListener;
import app.quotes2.QuoteItem;
import app.quotes2.QuotesSubscription;

import java.util.List;

public class ScannerQuotesAdapter extends BaseRegularQuotesFragment<QuoteItem>.PageQuotesAdapter {

    public ScannerQuotesAdapter(QuotesFromScannerFragment fragment, BaseActivityDelegate activityDelegate, QuotePage page, boolean registerAsMdsSubscriber, RowListener tableRowListener,
                                QuotesSubscription quotesSubscription, String layoutType) {
        // The base adapter is an inner class, so the fragment is supplied as its enclosing
        // instance through a qualified super call.
        fragment.super(activityDelegate, page, registerAsMdsSubscriber, tableRowListener, quotesSubscription, layoutType);
    }

    @Override
    public List<Integer> getColumnIds() {
        List<Integer> visibleColumns = super.getColumnIds();
        // Integer.valueOf selects remove(Object), which deletes the column id by value rather than
        // treating it as an index; if the id is absent, the list is left unchanged.
        visibleColumns.remove(Integer.valueOf(MarketField.SCANNER_HIDDEN_COLUMN.intValue()));
        return visibleColumns;
    }
}
