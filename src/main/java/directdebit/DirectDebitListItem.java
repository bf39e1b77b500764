package directdebit;

import atws.shared.ui.TreeAdapter;

/**
 * A row of the direct debit tree (an account, a transaction or a transaction's state); the view
 * type tells the list which row layout it takes.
 */
public interface DirectDebitListItem<D extends TreeAdapter.TreeNode> extends TreeAdapter.TreeNode<D> {
    int getViewType();
}
