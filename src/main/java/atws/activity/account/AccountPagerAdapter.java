/*
 * Drives a ViewPager2 of account pages, one page per entry of AccountDataType.ALL_TYPES, each
 * backed by its own AccountAdapter that shares one AccountModel. Each page view holder puts its
 * page adapter into a ListView and registers a data observer, so every data change redraws that
 * page's footer and title through updateFooter. The page change callback deselects the old page
 * adapter, asks AccountSubscription for the row index and selected type, and only then selects the
 * new adapter. bindPager must be called once the pages exist, because it attaches this adapter and
 * resets the selected index to 0.
 */
package atws.activity.account;

import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import account.AccountGroupInfo.AccountEntry;

import app.accountdata.AccountDataType;

import atws.app.R;

import compliance.AccountAdapter;
import compliance.AccountModel;
import compliance.AccountRowDelegate;

import app.dialog.NoticeRegistry;

import java.util.Arrays;
import java.util.List;

import app.store.BaseItem;


import utils.CommonUtils2;

/**
 * {@link RecyclerView.Adapter} for the account {@link ViewPager2}, which creates and binds pages (instances of {@link AccountAdapter}).
 * For each {@link AccountDataType} an instance of {@link AccountAdapter} is created and held inside of this adapter.
 *
 * @see AccountAdapter
 */
public class AccountPagerAdapter extends RecyclerView.Adapter {

    // page adapters, one page adapter for each page/AccountDataType
    private AccountAdapter[] pageAdapters;

    // pointer to the parent fragment
    private final AccountFragment fragment;

    // Single AccountModel instance is shared between all AccountAdapter instances
    private AccountModel model;

    /**
     * Builds one page adapter per entry of AccountDataType.ALL_TYPES, so page index and type index
     * always match.
     */
    public AccountPagerAdapter(AccountFragment fragment, View root, AccountModel model) {
        this.fragment = fragment;
        this.model = model;
        pageAdapters = new AccountAdapter[AccountDataType.ALL_TYPES.length];
        for (int i = 0; i < pageAdapters.length; i++) {
            pageAdapters[i] = new AccountAdapter(fragment, root, this.model, new AccountRowDelegate(), R.layout.account_row_new);
            // When no model is passed in, the model held by the first page adapter is adopted and
            // passed to every later adapter, so all pages still share one model.
            if (this.model == null) {
                this.model = pageAdapters[i].getAccountModel();
            }
        }
    }

    /**
     * Position must be a valid index into AccountDataType.ALL_TYPES; out-of-range values throw.
     */
    protected AccountDataType getPageType(int position) {
        return AccountDataType.ALL_TYPES[position];
    }

    public void refreshAllPages() {
        for (int i = 0; i < pageAdapters.length; ++i) {
            pageAdapters[i].refresh();
        }
    }

    /**
     * Index of the page treated as selected, used by PageChangeListener to deselect the previous
     * page; bindPager resets it to 0 because ViewPager2 starts on the first page.
     */
    private int m_selectedIndex;

    public AccountAdapter getPageAdapter(int position) {
        return pageAdapters[position];
    }

    /**
     * Linear search over page types by code; the returned index is also the page position, and -1
     * means no type matched.
     */
    public int indexOfType(String type) {
        for (int i = 0; i < AccountDataType.ALL_TYPES.length; i++) {
            if (CommonUtils2.equalStrings(AccountDataType.ALL_TYPES[i].getCode(), type)) {
                return i;
            }
        }
        return -1;
    }

    public AccountModel getModel() {
        return model;
    }

    /**
     * Rebuilds the list footer and the title for one page; the model is shared, so only the page
     * whose type is the model's current type may write to its views.
     */
    private void updateFooter(AccountAdapter currentAdapter, final ListView listView, TextView subtitle) {
        if (currentAdapter == null || !fragment.isAdded()) {
            CommonUtils2.logErrorMessage("Account adapter is changed while fragment is not added.");
            return;
        }
        AccountModel model = currentAdapter.getAccountModel();
        AccountDataType modelType = model.getCurrentType();
        // currentAdapter always comes from pageAdapters here, because bind only takes it from that
        // array, so indexOf finds a valid position.
        if (modelType != null && !modelType.equals(getPageType(Arrays.asList(pageAdapters).indexOf(currentAdapter)))) {
            return;
        }
        List<AccountEntry> footerEntries = model.getFooterEntries();
        // The footer is a ListView footer view: it is inflated and added on the first call, then
        // reused and shown again on later calls.
        ViewGroup footerContainer = listView.findViewById(R.id.account_data_footer_container);

        if (!CommonUtils2.isEmptyCollection(footerEntries)) {
            if (footerContainer == null) {
                footerContainer = (ViewGroup) fragment.getLayoutInflater().inflate(R.layout.account_data_footer, null);
                listView.addFooterView(footerContainer);
            } else {
                footerContainer.setVisibility(View.VISIBLE);
            }
            // Old footer items are removed first, so repeated observer calls do not pile up
            // duplicate rows.
            footerContainer.removeAllViews();

            for (AccountEntry entry : footerEntries) {
                TextView footerText = (TextView) fragment.getLayoutInflater().inflate(R.layout.account_data_footer_item, null);
                final String noticeId = entry.getCode();
                final String label;
                // An entry code is looked up in NoticeRegistry; when the code is empty or no
                // notice is found, the entry's own label is shown.
                if (CommonUtils2.isNotEmpty(noticeId)) {
                    BaseItem notice = NoticeRegistry.find(noticeId);
                    label = notice != null ? notice.getValue() : entry.getLabel();
                } else {
                    label = entry.getLabel();
                }
                footerText.setText(label);
                footerContainer.addView(footerText);
            }
        } else if (footerContainer != null) {
            // With no footer entries, an existing container is hidden rather than removed, so a
            // later call can show it again.
            footerContainer.setVisibility(View.GONE);
        }
        AccountDataType currentType = model.getCurrentType();
        if (currentType != null) {
            // Replaces the plain uppercase label set in bind; for example, label "Balances" with
            // subtitle "USD" gives "BALANCES USD", and an empty subtitle leaves "BALANCES".
            String uppercaseType = currentType.getLabel().toUpperCase();
            String subtitleText = model.getSubtitle();
            String subtitle1 = CommonUtils2.isNotEmpty(subtitleText)
                    ? uppercaseType + " " + subtitleText // set subtitle
                    : uppercaseType;
            subtitle.setText(subtitle1);
        }
    }

    public void bindPager(ViewPager2 viewPager) {
        viewPager.setAdapter(this);
        // Each call registers another callback, so this method is meant to run once per pager.
        viewPager.registerOnPageChangeCallback(new PageChangeListener());
        m_selectedIndex = 0;
    }

    class PageChangeListener extends ViewPager2.OnPageChangeCallback {
        @Override
        public void onPageSelected(int position) {
            // The previous page is deselected before the new one is set up, so at most one page
            // adapter is active at a time.
            pageAdapters[m_selectedIndex].onDeselected();
            AccountAdapter adapter = pageAdapters[position];
            AccountDataType selectedType = AccountDataType.ALL_TYPES[position];
            AccountSubscription subscription = fragment.getOrCreateSubscription();
            // The page index comes from the subscription's row lookup for this type's stored
            // label, and falls back to 0 when no row matches.
            adapter.setPageIndex(subscription.indexOfPageType(selectedType));
            // This switches the shared model's current type before onSelected runs, so the new
            // adapter sees its own type as current.
            subscription.setSelectedPageType(selectedType);
            adapter.onSelected();
            m_selectedIndex = position;
        }
    }

    /**
     * Returns paging labels.
     */
    public CharSequence getPageTitle(int position) {
        return getPageType(position).getLabel();
    }

    @Override
    public int getItemCount() {
        // One page per data type, matching the array built in the constructor.
        return pageAdapters.length;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        pageAdapters[position].prepareData(); // check if prepareData() should be part of onBindViewHolder()
        ((AccountPageViewHolder) holder).bind(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Every page uses the same layout, so a single view type is enough.
        View view = inflater.inflate(R.layout.account_page, parent, false);
        return new AccountPageViewHolder(view);
    }

    /**
     * Holds the views of one pager page; when the pager reuses it for another position, bind moves
     * the data observer from the old page adapter to the new one.
     */
    private class AccountPageViewHolder extends RecyclerView.ViewHolder {
        private AccountAdapter boundAdapter;
        private final ListView columnList;
        private final TextView titleView;
        private DataSetObserver dataObserver;
        private final LinearLayout multiColumnContainer;
        private final View singleColumn;
        private final ViewSwitcher viewSwitcher;

        AccountPageViewHolder(View view) {
            super(view);
            columnList = view.findViewById(R.id.account_list);
            titleView = view.findViewById(R.id.column_0);
            multiColumnContainer = view.findViewById(R.id.column_1_multiple);
            singleColumn = view.findViewById(R.id.column_1);
            viewSwitcher = view.findViewById(R.id.viewSwitcher);
            // Both callbacks redraw footer and title, whether the adapter's data changed or was
            // invalidated.
            dataObserver = new DataSetObserver() {
                @Override
                public void onChanged() {
                    updateFooter(boundAdapter, columnList, titleView);
                }

                @Override
                public void onInvalidated() {
                    updateFooter(boundAdapter, columnList, titleView);
                }
            };
        }

        void bind(int position) {
                BaseAdapter previousAdapter = boundAdapter;
                // The observer is removed from the previous adapter, so changes on a page no
                // longer shown cannot rewrite this reused view.
                if (previousAdapter != null) {
                    try {
                        previousAdapter.unregisterDataSetObserver(dataObserver);
                    } catch (IllegalStateException ignore) {
                        // observer was not registered
                    }
            }
            boundAdapter = pageAdapters[position];
            final String pageSpecialLabel = AccountDataType.ALL_TYPES[position].getLabel();
            titleView.setText(pageSpecialLabel.toUpperCase());
            columnList.setAdapter(boundAdapter);
            // The observer is invoked right away, so the footer and subtitle appear for the new
            // page without waiting for its first data change.
            boundAdapter.registerDataSetObserver(dataObserver);
            dataObserver.onInvalidated();
            multiColumnContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position captured when the view was bound picks which page adapter
                    // switches columns; the fragment is then told the column changed.
                    pageAdapters[position].onColumnClick();
                    fragment.notifyColumnChange();
                }
            });
            boundAdapter.attachViews(viewSwitcher, multiColumnContainer, singleColumn);
        }
    }
}
