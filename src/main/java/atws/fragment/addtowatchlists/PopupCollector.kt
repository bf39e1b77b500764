/*
 * Turns each watchlist update feedback into a confirmation popup and then dismisses the bottom
 * sheet. When exactly one watchlist changed, the popup names it and says whether it was added. Any
 * other total shows the added and removed counts. Dismissal waits first for the watchlist manager
 * and then for the UI, and sets the primary panel's loading flag before closing.
 */
package atws.fragment.addtowatchlists

import atws.shared.util.BaseUIUtil
import kotlinx.coroutines.flow.FlowCollector
import app.platform.SubscriptionManager
import app.watchlist.sync.WatchlistManager
import watchlist.WatchlistEditViewModel

internal class PopupCollector(private val fragment: AddToWatchlistsBottomSheetDialogFragment) :
    FlowCollector<WatchlistEditViewModel.WatchlistUpdateFeedbackModel> {

    private fun postDismiss(fragment: AddToWatchlistsBottomSheetDialogFragment) {
        BaseUIUtil.runWhenReady {
            resetAndDismiss(fragment)
        }
    }

    private fun resetAndDismiss(fragment: AddToWatchlistsBottomSheetDialogFragment) {
        SubscriptionManager.getPrimaryPanel()?.setLoadingFlag(true)
        fragment.dismiss()
    }

    private suspend fun showUpdatedPopup(feedback: WatchlistEditViewModel.WatchlistUpdateFeedbackModel) {
        // For example, added 1 and removed 0 takes this branch, while added 2 and removed 1 shows
        // counts.
        if (feedback.addedCnt + feedback.removedCnt == 1) {
            fragment.showUpdatedWatchlistPopup(
                isAdded = feedback.addedCnt > 0, watchlistName = feedback.lastUpdatedWatchlistTitle
            )
        } else {
            fragment.showUpdatedWatchlistsPopup(addedCount = feedback.addedCnt, removedCount = feedback.removedCnt)
        }
        WatchlistManager.getInstance().runWhenReady {
            postDismiss(fragment)
        }
    }

    override suspend fun emit(value: WatchlistEditViewModel.WatchlistUpdateFeedbackModel) {
        showUpdatedPopup(value)
    }
}
