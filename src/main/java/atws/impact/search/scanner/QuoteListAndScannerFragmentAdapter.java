package atws.impact.search.scanner;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import atws.activity.selectcontract.BaseQueryContractActivity;
import atws.app.R;
import atws.impact.search.MostActiveFragment;
import app.contract3.SecType;
import app.resources.AndroidResources;

/**
 * Tabs under the search field: the quote list first, then either the most active list of the
 * required derivative or one scanner page per ScannerType.
 */
public class QuoteListAndScannerFragmentAdapter extends FragmentStateAdapter {

    private final BaseQueryContractActivity m_activity;
    private final boolean m_forResult;
    private final SecType m_requiredDerivativeSecType;
    private final boolean m_hasRecents;

    public QuoteListAndScannerFragmentAdapter(BaseQueryContractActivity activity, boolean forResult, SecType requiredDerivativeSecType, boolean hasRecents) {
        super(activity);
        m_activity = activity;
        m_forResult = forResult;
        m_requiredDerivativeSecType = requiredDerivativeSecType;
        m_hasRecents = hasRecents;
    }

    private boolean hasScanners() {
        // scanners list stocks and ETFs, so they are offered only when no derivative is required
        return m_requiredDerivativeSecType == null;
    }

    @Override
    public int getItemCount() {
        return 1 + (hasScanners() ? ScannerType.values().length : 1);
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        if (position == 0) {
            return m_activity.quoteListContainerFragment();
        }
        if (hasScanners()) {
            return ScannerFiltersFragment.Companion.newInstance(ScannerType.values()[position - 1], false, false);
        }
        return MostActiveFragment.createFragment(m_forResult, m_requiredDerivativeSecType == SecType.OPTIONS);
    }

    public String getPageTitle(int position) {
        if (position == 0) {
            return AndroidResources.getString(m_hasRecents ? R.string.IMPACT_RECENTLY_SEARCHED : R.string.POPULAR_LISTS);
        }
        if (hasScanners()) {
            return AndroidResources.getString(ScannerType.values()[position - 1].getM_titleStringId());
        }
        return AndroidResources.getString(R.string.MOST_ACTIVE);
    }

    /**
     * The page of the given scanner; the quote list page for null or when scanners are not shown.
     */
    public int getPositionForScanner(ScannerType scannerType) {
        return (scannerType != null && hasScanners()) ? scannerType.ordinal() + 1 : 0;
    }
}
