/*
 * Shows each emitted snackbar model over the fragment's content view. When the fragment has no
 * context, for example because it is no longer attached, it logs an error instead.
 */
package atws.fragment.addtowatchlists

import atws.shared.util.BaseUIUtil
import kotlinx.coroutines.flow.FlowCollector
import watchlist.WatchlistEditViewModel

internal class SnackbarCollector(private val fragment: AddToWatchlistsBottomSheetDialogFragment) :
    FlowCollector<WatchlistEditViewModel.SnackBarModel> {

    private suspend fun showSnackbar(snackBar: WatchlistEditViewModel.SnackBarModel) {
        fragment.context?.let {
            BaseUIUtil.showSnackbar(it, fragment.content, snackBar.text, snackBar.isSuccess, -1)
        } ?: fragment.logger().err(".collectFlows Can't show snackbar. Context is absent")
    }

    override suspend fun emit(value: WatchlistEditViewModel.SnackBarModel) {
        showSnackbar(value)
    }
}
