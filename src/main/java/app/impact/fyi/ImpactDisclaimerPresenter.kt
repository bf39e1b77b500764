/*
 * Handles disclaimer requests for the impact notification screen: a row click is handed back to
 * the adapter to expand the row, and any other origin shows the disclaimer text in a bottom sheet
 * dialog.
 */
package app.impact.fyi

import atws.impact.fyi.ImpactDisclaimerBottomSheetDialog
import atws.impact.fyi.ImpactNotificationActivity
import atws.shared.activity.base.BaseSubscription
import atws.shared.fyi.BaseFyiTableModelAdapter
import subscription.ActivitySubscription
import utils.CommonUtils2

class ImpactDisclaimerPresenter(key: BaseSubscription.SubscriptionKey) : ActivitySubscription<ImpactNotificationActivity>(key) {

    override fun requestDisclaimer(
        adapter: BaseFyiTableModelAdapter,
        disclaimerText: String,
        origin: BaseFyiTableModelAdapter.Origin,
        expandKey: String?
    ) {
        if (origin == BaseFyiTableModelAdapter.Origin.ROW_CLICK) {
            adapter.handleExpandRequest(origin, expandKey)
            return
        }

        // Without an attached activity there is no fragment manager, so only an error is logged.
        activity()?.let { activity ->
            ImpactDisclaimerBottomSheetDialog.createDialog(disclaimerText)
                .show(activity.supportFragmentManager, "")
        } ?: CommonUtils2.logErrorMessage("Disclaimer cannot be displayed due to missing activity.")
    }
}
