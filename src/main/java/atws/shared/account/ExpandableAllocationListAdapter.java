package atws.shared.account;

import account.AllocationAccount;
import account.AllocationDataHolder;
import account.AllocationDetailsHolder;

import android.widget.Filter;

import androidx.recyclerview.widget.RecyclerView;

import control.Control;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import utils.CommonUtils2;

/**
 * Recycler adapter of the allocation tree: the rows are the top-level items and, under each
 * expanded item, its children. Subclasses make the row holders; this class keeps the tree, the
 * expanded groups, the search filter and the selected account.
 */
public abstract class ExpandableAllocationListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /** Above this many items the tree can't be seen at a glance: the search box is shown. */
    public static final int autoExpandLimit = 10;

    private static final String EXPANDED_SEPARATOR = ",";

    /** Told which account row the user picked. */
    public interface SelectionListener {
        void onItemSelected(ExpandableAccountItem item);
    }

    private final Runnable m_refreshCallback;
    private final List<String> m_accountFilter;
    private final boolean m_preserveExpansion;
    private final ItemFilter m_filter = new ItemFilter();
    private List<? extends ExpandableAllocationBaseItem> m_items;
    private List<ExpandableAllocationBaseItem> m_filteredItems;
    private ExpandableAccountItem m_selection;
    private SelectionListener m_listener;

    public ExpandableAllocationListAdapter(List<AllocationDetailsItem> items, AllocationAccount selection, Runnable refreshCallback,
                                           List<String> accountFilter, boolean preserveExpansion) {
        m_items = items;
        m_refreshCallback = refreshCallback;
        m_accountFilter = accountFilter;
        m_preserveExpansion = preserveExpansion;
        m_selection = findInitialSelection(selection);
    }

    /**
     * One group per allocation type (models, groups, profiles, accounts) that has an account
     * passing the filter; the search text is not applied here.
     */
    public static List<AllocationDetailsItem> createItemsUnfiltered(List<String> accountFilter, ExpandableAllocationDisplayMode displayMode) {
        List<AllocationDetailsItem> items = new ArrayList<>();
        AllocationDataHolder holder = Control.getInstance().getAllocationDataHolder();
        if (holder != null) {
            for (AllocationDetailsHolder details : holder.getAllocationDetails()) {
                AllocationDetailsHolder filtered = details.filterByNames(accountFilter);
                if (!CommonUtils2.isEmptyCollection(filtered.getAccounts())) {
                    items.add(new AllocationDetailsItem(filtered, displayMode, accountFilter));
                }
            }
        }
        return items;
    }

    public Runnable getRefreshCallback() {
        return m_refreshCallback;
    }

    public List<String> getAccountFilter() {
        return m_accountFilter;
    }

    public boolean isPreserveExpansion() {
        return m_preserveExpansion;
    }

    public void setListener(SelectionListener listener) {
        m_listener = listener;
    }

    public void setItems(List<AllocationDetailsItem> items) {
        AllocationAccount selected = m_selection != null ? m_selection.getAccount() : null;
        m_items = items;
        m_selection = findInitialSelection(selected);
        if (m_filter.hasFilterText()) {
            m_filteredItems = m_filter.match(m_filter.m_filterText);
        }
        notifyDataSetChanged();
    }

    /** The top-level items: all of them, or the ones matching the search text. */
    public List<? extends ExpandableAllocationBaseItem> getTopLevelItems() {
        return m_filteredItems != null ? m_filteredItems : m_items;
    }

    public int getTopLevelCount() {
        return getTopLevelItems().size();
    }

    public ExpandableAllocationBaseItem getVisibleItem(int index) {
        return getTopLevelItems().get(index);
    }

    private List<ExpandableAllocationBaseItem> visibleRows() {
        List<ExpandableAllocationBaseItem> rows = new ArrayList<>();
        addRows(getTopLevelItems(), rows);
        return rows;
    }

    private static void addRows(List<? extends ExpandableAllocationBaseItem> items, List<ExpandableAllocationBaseItem> rows) {
        for (ExpandableAllocationBaseItem item : items) {
            rows.add(item);
            if (item.isExpanded()) {
                addRows(item.getChildren(), rows);
            }
        }
    }

    public ExpandableAllocationBaseItem getItemAt(int position) {
        return visibleRows().get(position);
    }

    @Override
    public int getItemCount() {
        return visibleRows().size();
    }

    @Override
    public int getItemViewType(int position) {
        return getItemAt(position).getItemType().ordinal();
    }

    /** All items of the tree, expanded or not. */
    public int countAllItems() {
        return countItems(m_items);
    }

    private static int countItems(List<? extends ExpandableAllocationBaseItem> items) {
        int count = items.size();
        for (ExpandableAllocationBaseItem item : items) {
            count += countItems(item.getChildren());
        }
        return count;
    }

    public ExpandableAccountItem getSelection() {
        return m_selection;
    }

    public void setSelection(ExpandableAccountItem item) {
        m_selection = item;
        notifyDataSetChanged();
        notifySelected(item);
    }

    public void notifySelected(ExpandableAccountItem item) {
        if (m_listener != null) {
            m_listener.onItemSelected(item);
        }
    }

    public void onAccountClicked(ExpandableAccountItem item) {
        setSelection(item);
    }

    /** The row of the selected account, -1 when it is not shown. */
    public int getSelectedPosition() {
        return m_selection != null ? visibleRows().indexOf(m_selection) : -1;
    }

    /** The item of the account in the tree, null when the tree does not hold it. */
    public ExpandableAccountItem findInitialSelection(AllocationAccount account) {
        return account != null ? findAccountItem(m_items, account) : null;
    }

    private static ExpandableAccountItem findAccountItem(List<? extends ExpandableAllocationBaseItem> items, AllocationAccount account) {
        for (ExpandableAllocationBaseItem item : items) {
            if (item instanceof ExpandableAccountItem && account.equals(((ExpandableAccountItem) item).getAccount())) {
                return (ExpandableAccountItem) item;
            }
            ExpandableAccountItem found = findAccountItem(item.getChildren(), account);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The titles of the expanded items, to be saved and given back to restoreExpanded. */
    public String getExpandedIds() {
        List<String> ids = new ArrayList<>();
        collectExpanded(m_items, ids);
        return CommonUtils2.isEmptyCollection(ids) ? null : String.join(EXPANDED_SEPARATOR, ids);
    }

    private static void collectExpanded(List<? extends ExpandableAllocationBaseItem> items, List<String> ids) {
        for (ExpandableAllocationBaseItem item : items) {
            if (item.isExpanded()) {
                ids.add(item.getTitle());
                collectExpanded(item.getChildren(), ids);
            }
        }
    }

    /** Expands the items whose titles were saved; false when none of them is in the tree. */
    public boolean restoreExpanded(String savedState) {
        List<String> ids = Arrays.asList(savedState.split(EXPANDED_SEPARATOR));
        boolean restored = applyExpanded(m_items, ids);
        notifyDataSetChanged();
        return restored;
    }

    private static boolean applyExpanded(List<? extends ExpandableAllocationBaseItem> items, List<String> ids) {
        boolean any = false;
        for (ExpandableAllocationBaseItem item : items) {
            boolean expand = ids.contains(item.getTitle());
            item.setExpanded(expand);
            any |= expand;
            any |= applyExpanded(item.getChildren(), ids);
        }
        return any;
    }

    /** Expands the top-level items in turn while the shown rows stay within maxRows. */
    public void autoExpand(int maxRows) {
        int rows = getTopLevelCount();
        for (ExpandableAllocationBaseItem item : getTopLevelItems()) {
            int children = item.getChildren().size();
            if (!item.isExpandable() || rows + children > maxRows) {
                break;
            }
            item.setExpanded(true);
            rows += children;
        }
        notifyDataSetChanged();
    }

    public ItemFilter getFilter() {
        return m_filter;
    }

    /**
     * Keeps the top-level items that match the search text themselves or through one of their
     * children; no text shows all items again.
     */
    public class ItemFilter extends Filter {
        private String m_filterText;

        public boolean hasFilterText() {
            return !CommonUtils2.isEmptyText(m_filterText);
        }

        private List<ExpandableAllocationBaseItem> match(String text) {
            List<ExpandableAllocationBaseItem> result = new ArrayList<>();
            for (ExpandableAllocationBaseItem item : m_items) {
                if (matches(item, text)) {
                    result.add(item);
                }
            }
            return result;
        }

        private boolean matches(ExpandableAllocationBaseItem item, String text) {
            if (String.valueOf(item).toLowerCase(Locale.ROOT).contains(text) || item.getTitle().toLowerCase(Locale.ROOT).contains(text)) {
                return true;
            }
            for (ExpandableAllocationBaseItem child : item.getChildren()) {
                if (matches(child, text)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            String text = constraint == null ? "" : constraint.toString().toLowerCase(Locale.ROOT);
            List<ExpandableAllocationBaseItem> matched = text.isEmpty() ? null : match(text);
            results.values = matched;
            results.count = matched == null ? 0 : matched.size();
            return results;
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void publishResults(CharSequence constraint, FilterResults results) {
            m_filterText = constraint == null ? null : constraint.toString().toLowerCase(Locale.ROOT);
            m_filteredItems = (List<ExpandableAllocationBaseItem>) results.values;
            notifyDataSetChanged();
        }
    }
}
