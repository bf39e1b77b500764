/*
 * Shows a tree as a flat list in which selecting a row expands it and deselecting collapses it.
 * items holds the visible rows in display order, each expanded node's children following it
 * directly, and selected positions always index this flat list. setItems rebuilds items from
 * top-level nodes and an ascending selection by recursive flattening, then applies the selection
 * with updating set so onSelectionChanged ignores it. Later selection changes are applied from the
 * highest position down, so each edit leaves the positions still waiting unshifted.
 */
package atws.shared.ui;

import com.google.android.gms.common.util.CollectionUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public abstract class TreeAdapter<VH extends ViewHolderAdapter.ViewHolder<D>, D extends TreeAdapter.TreeNode> extends ViewHolderAdapter<VH, D> {

    /**
     * Plain node holding an optional child list; a null list counts as no children.
     */
    public static class DefaultTreeNode<D extends DefaultTreeNode> implements TreeNode<D> {
        public final List<D> children;

        public DefaultTreeNode() {
            this(null);
        }

        public DefaultTreeNode(List<D> children) {
            this.children = children;
        }

        @Override
        public List<D> getChildren() {
            return children;
        }

        @Override
        public int getChildCount() {
            return children == null ? 0 : children.size();
        }
    }

    public List<D> items = Collections.emptyList();
    public boolean updating;

    public TreeAdapter() {
        super(0, Integer.MAX_VALUE);
    }

    public TreeAdapter(boolean flag) {
        super(0, Integer.MAX_VALUE, flag);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public D getItem(int position) {
        return items.get(position);
    }

    @Override
    public void onSelectionChanged(int[] selectedPositions, int[] deselectedPositions) {
        // Both arrays are sorted and walked from their ends, always taking the larger pending
        // position first: for selected [2, 7] and deselected [4] the order is expand 7, collapse
        // 4, expand 2.
        if (!updating) {
            int selectPos = selectedPositions == null ? -1 : selectedPositions.length - 1;
            int deselectPos = deselectedPositions == null ? -1 : deselectedPositions.length - 1;
            if (selectedPositions != null) {
                Arrays.sort(selectedPositions);
            }
            if (deselectedPositions != null) {
                Arrays.sort(deselectedPositions);
            }
            while (selectPos >= 0 && deselectPos >= 0) {
                int selectedPosition = selectedPositions[selectPos];
                int deselectedPosition = deselectedPositions[deselectPos];
                if (selectedPosition > deselectedPosition) {
                    selectPos--;
                    expandAt(selectedPosition);
                } else {
                    deselectPos--;
                    // The current selection is passed so rows of expanded descendants are removed
                    // along with the direct children.
                    collapseAt(deselectedPosition, getSelectedPositionsArray());
                }
            }
            // Whatever remains in one array after the other is used up is handled from its highest
            // index down.
            expandAll(selectedPositions, selectPos);
            collapseAll(deselectedPositions, deselectPos);
        }
    }

    @Override
    public int indexOfItem(D item) {
        return items.indexOf(item);
    }

    public void setItemsArray(D[] itemsArray, int... selection) {
        setItems(Arrays.asList(itemsArray), selection);
    }

    @SuppressWarnings("unchecked")
    public void setItems(List<? extends D> newItems, int... selection) {
        // Without a selection the nodes are shown as given, all collapsed.
        if (selection == null || selection.length <= 0) {
            items = new ArrayList<>(newItems);
        } else {
            items = new ArrayList<>();
            // The list passed as the target is items itself, so getItem inside flattenInto reads
            // rows just appended.
            flattenInto(-1, newItems, 0, selection, items);
        }
        notifyDataSetChanged();

        updating = true; //Suppress onSelectionChanged during update.
        setSelectedPositions(selection);
        updating = false;
    }

    public void removeAt2(int position) {
        if (isSelected(position)) {
            toggleSelections(position);
        }
        items.remove(position);
        notifyItemRemoved(position);
    }

    public final void expandAt(int selectedPosition) {
        D expandItem = getItem(selectedPosition);
        List children = expandItem.getChildren();
        if (!CollectionUtils.isEmpty(children)) {
            // Children are inserted right after their parent; an empty child list inserts nothing.
            items.addAll((selectedPosition + 1), children);
            notifyItemRangeInserted(selectedPosition + 1, children.size());
        }
    }

    public final void expandAll(int[] selectedPositions, int startPos) {
        while (startPos >= 0) {
            expandAt(selectedPositions[startPos--]);
        }
    }

    public final void collapseAll(int[] deselectedPositions, int startPos) {
        while (startPos >= 0) {
            collapseAt(deselectedPositions[startPos--], getSelectedPositionsArray());
        }
    }

    public final void collapseAt(int selectedPosition, int[] selectedPositions) {
        // Starts from the node's direct child count and, given a selection, adds the rows of
        // expanded descendants.
        int childCount = getItem(selectedPosition).getChildCount();
        if (selectedPositions != null) {
            int binarySearch = Arrays.binarySearch(selectedPositions, selectedPosition + 1);
            // binarySearch returns minus the insertion point minus one when the key is absent, so
            // ~ recovers it: searching 5 in [2, 7] gives -2, and ~(-2) is 1, the first selected
            // position after the row.
            int keyIndex = binarySearch < 0 ? ~binarySearch : binarySearch;
            childCount = countCollapsed(selectedPosition, childCount, keyIndex, selectedPositions);
        }
        if (childCount >= 0) {
            items.subList((selectedPosition + 1), (selectedPosition + 1) + childCount).clear();
            notifyItemRangeRemoved(selectedPosition + 1, childCount);
        }
    }

    /**
     * Counts the flat rows after position taken by its currentCount direct children plus expanded
     * descendants. If the next selected position lies among those children, that node's own rows
     * are counted recursively and the remaining siblings after them are counted next. Example: row
     * 0 has 3 children and row 2 is selected with 2 children; count is 2, the inner call gives 2,
     * afterKeyIndex is 4, the one remaining sibling adds 1, so 5 rows (1 to 5) go.
     */
    public final int countCollapsed(int position, int currentCount, int searchIndex, int[] selectedPositions) {
        if (currentCount > 0 && searchIndex < selectedPositions.length) {
            int selectedPosition = selectedPositions[searchIndex];
            int count = selectedPosition - position;
            if (count <= currentCount) {
                D item = getItem(selectedPosition);
                int childCount = item.getChildCount();
                int countBefore = countCollapsed(selectedPosition, childCount, searchIndex + 1, selectedPositions);
                int afterKeyIndex = selectedPosition + countBefore;
                // Finds the first selected position past the selected node's expanded block, where
                // counting of the remaining siblings resumes.
                int binarySearch = Arrays.binarySearch(selectedPositions, searchIndex + 1, selectedPositions.length, afterKeyIndex + 1);
                int startIndexAfter = binarySearch < 0 ? ~binarySearch : binarySearch;
                countBefore += count + countCollapsed(afterKeyIndex, currentCount - count, startIndexAfter, selectedPositions);
                return countBefore;
            }
        }
        return currentCount;
    }

    /**
     * Appends list to flattenList, placing the children of each selected node right after it.
     * position is the flat index just before list's first element, so element i lands at position
     * + 1 + i; the next selected position decides how many leading siblings go in before recursing
     * into that node, and the remaining siblings continue from the new end of flattenList.
     */
    public final void flattenInto(int position, List<? extends D> list, int searchIndex, int[] selectedPositions, List<D> flattenList) {
        int size = list == null ? 0 : list.size();
        boolean flattened = false;
        if (size > 0) {
            if (searchIndex < selectedPositions.length) {
                int selectedPosition = selectedPositions[searchIndex];
                int count = selectedPosition - position;
                // A selected position beyond this list belongs to a later row, so the whole list
                // is appended unchanged.
                if (count <= size) {
                    flattened = true;
                    flattenList.addAll(list.subList(0, count));
                    D item = getItem(selectedPosition);
                    flattenInto(selectedPosition, item.getChildren(), searchIndex + 1, selectedPositions, flattenList);
                    int countBefore = flattenList.size();
                    // Looks for the first remaining selected position at or after the next free
                    // flat index, for the remaining siblings.
                    int binarySearch = Arrays.binarySearch(selectedPositions, searchIndex + 1, selectedPositions.length, countBefore);
                    int afterKeyIndex = binarySearch < 0 ? ~binarySearch : binarySearch;
                    flattenInto(flattenList.size() - 1, list.subList(count, list.size()), afterKeyIndex, selectedPositions, flattenList);
                }
            }
            if (!flattened) {
                flattenList.addAll(list);
            }
        }
    }

    /**
     * getChildCount has to match the size of getChildren, since expansion inserts the list while
     * collapsing removes getChildCount rows.
     */
    public interface TreeNode<D extends TreeNode> {
        List<D> getChildren();

        int getChildCount();
    }
}
