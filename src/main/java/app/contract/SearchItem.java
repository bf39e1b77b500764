/*
 * Tree node for the contract search list whose view type picks the row holder.
 */
package app.contract;

import atws.shared.ui.TreeAdapter;

public interface SearchItem<D extends TreeAdapter.TreeNode> extends TreeAdapter.TreeNode<D> {
	int getViewType();
}
