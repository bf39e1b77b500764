package quotesdata;

import app.quotes.QuotesActivity2;
import app.quotes.QuotesTableRow;
import app.quotes.RowListener;
import app.quotes2.QuotesAdapter;

/**
 * Hands row changes of the quote rows to the quotes screen that is currently bound; the
 * subscription keeps it across re-creation of the screen and swaps the screen in and out.
 */
public class FragmentHolder implements RowListener {
    private volatile QuotesActivity2 m_fragment;

    public FragmentHolder(QuotesActivity2 fragment) {
        m_fragment = fragment;
    }

    /** Null while no screen is bound; changes then reach nobody. */
    public void setFragment(QuotesActivity2 fragment) {
        m_fragment = fragment;
    }

    @Override
    public void onRowChanged(QuotesTableRow row) {
        QuotesActivity2 fragment = m_fragment;
        QuotesAdapter adapter = fragment != null ? fragment.getIQuotesAdapter() : null;
        if (adapter != null) {
            adapter.refreshVisibleRows();
        }
    }
}
