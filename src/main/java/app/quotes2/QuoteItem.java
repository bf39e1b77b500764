package app.quotes2;

import android.os.Bundle;
import android.os.Parcelable;
import atws.shared.activity.base.BaseSubscription;
import app.orders.Contract;
import app.quotes.PageTracker;
import app.quotes.QuotePage;
import java.util.List;

/**
 * Quotes subscription whose single page is given by the fragment arguments (the contracts and the
 * page name) instead of the user's saved watchlists.
 */
public class QuoteItem extends QuotesSubscription {

  public QuoteItem(BaseSubscription.SubscriptionKey key, String id) {
    super(key, id);
  }

  /**
   * Replaces the pages with one page holding the argument contracts. The tracker is paused so
   * this page is never saved over the user's watchlists. Without contracts nothing changes.
   */
  public void applyArguments(Bundle args) {
    Parcelable[] contracts = args != null ? args.getParcelableArray("atws.quotes.contracts") : null;
    if (contracts == null) {
      return;
    }
    QuotePage page = new QuotePage(args.getString("atws.quotes.pageName"), false, false, args.getString("atws.layout_id"));
    for (Parcelable contract : contracts) {
      page.addItem(((Contract) contract).getQuoteItem());
    }
    PageTracker tracker = pageTracker();
    tracker.setPaused(true);
    List<QuotePage> pages = tracker.getPages();
    pages.clear();
    pages.add(page);
    tracker.setCurrentPageIndex(0);
  }
}
