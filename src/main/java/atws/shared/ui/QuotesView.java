/*
 * Declares what a quotes view supplies: its host activity, index resolution for a page, and
 * factories for a page's adapter and view holder.
 */
package atws.shared.ui;

import android.app.Activity;

import app.quotes.QuoteAdapter;
import app.quotes.QuotePage;
import app.quotes.QuotesActivity2;

public interface QuotesView<T extends QuoteAdapter> extends QuotesActivity2 {

  Activity activity();

  int resolveIndex(PageSwiper.PageIndex pageIndex);

  T createQuotesAdapter(QuotePage quotePage, boolean readOnly);

  PageSwiper.PageViewHolder<T> createPageViewHolder(T quotesAdapter);
}
