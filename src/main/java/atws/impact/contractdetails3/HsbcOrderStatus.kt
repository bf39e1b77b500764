/*
 * Maps raw order status strings onto display statuses. Each status pairs an icon with a localized
 * title. The titles are looked up once, when the enum class is first initialized.
 */
package atws.impact.contractdetails3

import androidx.annotation.DrawableRes
import atws.app.R
import app.resources.AndroidResources

enum class HsbcOrderStatus(@DrawableRes val iconResId: Int, val title: String) {
    SUBMITTED(R.drawable.ic_status_submitted, AndroidResources.getString(R.string.STATUS_SUBMITTED)),
    EXECUTED(R.drawable.ic_status_executed, AndroidResources.getString(R.string.STATUS_EXECUTED)),
    PENDING(R.drawable.ic_status_pending, AndroidResources.getString(R.string.STATUS_PENDING)),
    CANCELLED(R.drawable.ic_status_cancelled, AndroidResources.getString(R.string.STATUS_CANCELLED)),
    UNKNOWN(R.drawable.ic_status_unknown, AndroidResources.getString(R.string.UNKNOWN));

    companion object {
        /**
         * Matching is exact and case-sensitive. Both pending variants collapse to PENDING, and
         * Submitted and PreSubmitted both give SUBMITTED. Null or any unlisted string gives
         * UNKNOWN.
         */
        fun fromStatusString(status: String?): HsbcOrderStatus = when (status) {
            "PendingSubmit", "PendingCancel" -> PENDING
            "Submitted", "PreSubmitted" -> SUBMITTED
            "Cancelled" -> CANCELLED
            "Filled" -> EXECUTED
            else -> UNKNOWN
        }
    }
}
