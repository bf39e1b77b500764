/*
 * Three-step tour over the bottom navigation, the trade launchpad button and the account icon,
 * built on BaseTooltipWindow. Each step's action calls nextIntro and its dismiss action calls
 * dismiss; the last step is highlighted, uses the got-it label and sets dismissOnTap.
 */
package atws.shared.ui

import android.app.Activity
import android.os.Bundle
import android.view.Gravity
import android.view.View
import app.ids.StringIds
import app.ids.ViewIds
import app.resources.AndroidResources

class QuickTourWindow(
    activity: Activity, contentView: View
) : BaseTooltipWindow(activity, contentView) {


    private var currentIntro2 = 0

    /**
     * Declared before intros because property initializers run in order; placed after it, these
     * would still be null when the list is built.
     */
    private val dismissRef = ::dismiss
    private val nextIntroRef = ::nextIntro

    /**
     * Each step passes the two bound references as its showAction and dismissAction.
     */
    override val intros = listOf(
        ToolTipData(
            ViewIds.bottom_navigation,
            AndroidResources.getString(StringIds.MESSIAGE_QUICK_TOUR_ITEM_1_TITLE),
            AndroidResources.getString(StringIds.MESSIAGE_QUICK_TOUR_ITEM_1_DESC),
            AndroidResources.getString(StringIds.NEXT),
            Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL,
            false,
            nextIntroRef,
            dismissRef,
            "Bottom Navigation"
        ),
        ToolTipData(
            ViewIds.trade_launchpad_fab,
            AndroidResources.getString(StringIds.MESSIAGE_QUICK_TOUR_ITEM_2_TITLE),
            AndroidResources.getString(StringIds.MESSIAGE_QUICK_TOUR_ITEM_2_DESC),
            AndroidResources.getString(StringIds.NEXT),
            Gravity.BOTTOM or Gravity.RIGHT,
            false,
            nextIntroRef,
            dismissRef,
            "Trade Launchpad Fab"
        ),
        ToolTipData(
            ViewIds.account_icon,
            AndroidResources.getString(StringIds.MESSIAGE_QUICK_TOUR_ITEM_3_TITLE),
            AndroidResources.getString(StringIds.MESSIAGE_QUICK_TOUR_ITEM_3_DESC),
            AndroidResources.getString(StringIds.MESSIAGE_GOT_IT),
            Gravity.TOP,
            true,
            nextIntroRef,
            dismissRef,
            "Account icon",
            dismissOnTap = true
        )
    )

    /**
     * currentIntro2 is not changed in this class, so the saved id is 0, matching the id
     * isShownInBundle checks.
     */
    override val savedId: Int
        get() = currentIntro2

    companion object {
        @JvmStatic
        fun isQuickTourShown(savedInstanceState: Bundle): Boolean =
            isShownInBundle(savedInstanceState)

        /**
         * True only for a Bundle saved while a window with saved id 0 was showing.
         */
        private fun isShownInBundle(savedInstanceState: Bundle): Boolean {
            return BaseTooltipWindow.isShowingForId(savedInstanceState, 0)
        }
    }
}
