/*
 * Streams the view model's watchlist item lists into the fragment's adapter. Invoking this lambda
 * collects watchlistItems with a ListSubmitter, which submits each emitted list and then tells the
 * fragment whether the list is empty.
 */
package atws.fragment.addtowatchlists

import atws.shared.ui.SelectableItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

class ItemsCollectorLambda(private val fragment: AddToWatchlistsBottomSheetDialogFragment) :
    suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        fragment.viewModel.watchlistItems.collect(ListSubmitter(fragment))
    }

    class ListSubmitter(private val fragment: AddToWatchlistsBottomSheetDialogFragment) :
        FlowCollector<List<SelectableItem>> {

        private fun updateEmptyState(list: List<SelectableItem>) {
            fragment.updateViewByListItemPresence(list.isEmpty())
        }

        suspend fun submitItems(list: List<SelectableItem>) {
            // The empty-state update runs in the submit callback rather than straight after
            // submitList.
            fragment.adapter.submitList(list) {
                updateEmptyState(list)
            }
        }

        override suspend fun emit(value: List<SelectableItem>) {
            submitItems(value)
        }
    }
}
