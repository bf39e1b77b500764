/*
 * A quote list fragment whose title is the current page's name and whose tabs are hidden on each
 * resume. Its data comes from a QuoteItem set up from the fragment arguments. Clicks on selected
 * rows are ignored while row selection is enabled.
 */
package atws.activity.quotes;

import android.os.Bundle;

import androidx.recyclerview.widget.RecyclerView;

import atws.shared.activity.base.BaseSubscription;
import control.Control;
import app.quotes.QuotesTableRow;
import app.quotes2.QuoteItem;
import app.quotes2.QuotesAdapter;

public class QuotesSearchFragment extends BaseRegularQuotesFragment<QuoteItem> {
    @Override
    public String getTitle() {
        return pageTracker().getPageName(pageTracker().getCurrentPage());
    }

    @Override
    public void onListItemClick(int position, RecyclerView.Adapter adapter) {
        QuotesTableRow extraRow = (QuotesTableRow) ((QuotesAdapter) adapter).getRowAt(position);
        if (!Control.getInstance().getAllowedFeatures().rowSelectionEnabled() || !extraRow.isSelected()) {
            super.onListItemClick(position, adapter);
        }
    }

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();
        // Tabs are hidden only after the base resume work has run.
        hideTabs();
    }

    @Override
    public QuoteItem createSubscription(BaseSubscription.SubscriptionKey subscriptionKey, Object... params) {
        // The passed key and params are ignored; the key comes from createSubscriptionKey.
        QuoteItem subscription = new QuoteItem(createSubscriptionKey(), layoutType());
        Bundle bundle = getArguments();
        subscription.applyArguments(bundle);
        return subscription;
    }
}
