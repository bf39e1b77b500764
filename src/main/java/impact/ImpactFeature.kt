/*
 * Shared activity logic for the Impact screens. It shows the first-run prompt on activity start
 * and supplies the Impact nav menu. The companion helpers put a chooser panel into a toolbar,
 * tagged so the same panel is not added twice. The account and exchange choosers use the same
 * width and differ only in layout, tag and end margin.
 */
package impact

import android.app.Activity
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import app.navmenu.impact.ImpactNavMenuSection
import app.resources.AndroidResources
import atws.activity.base.BaseActivity
import atws.activity.base.BaseActivityLogic
import atws.activity.base.BaseActivityLogic.ActivityHost
import atws.activity.base.ToolbarHost
import atws.activity.navmenu.NavMenuBase
import atws.app.R
import atws.impact.dialogs.openaccount.ImpactCompleteApplicationBottomSheetDialog
import alerts.AlertDialogs.FeatureIntroHost

/**
 * Common Impact feature.
 */
open class ImpactFeature(activityInterface: ActivityHost) : BaseActivityLogic(activityInterface) {
    override fun showFeatureIntro(activity: Activity) {
        // The complete-application sheet takes priority over the feature intro. If it should show
        // but the activity is not a FragmentActivity, nothing is shown, because the intro branch
        // is an else.
        if (ImpactCompleteApplicationBottomSheetDialog.shouldShow()) {
            if (activity is FragmentActivity) {
                ImpactCompleteApplicationBottomSheetDialog.showIfNeeded(
                    activity.supportFragmentManager,
                    R.string.IMPACT_COMPLETEAPP_HEADLINE_1
                )
            }
        } else if (activity is FeatureIntroHost) {
            (activity as FeatureIntroHost).checkFeatureIntro()
        }
    }

    override fun createNavMenu(menuParent: View?, activity: BaseActivity<*>): NavMenuBase? {
        // A new section object is created on each call, built from the given parent view.
        return ImpactNavMenuSection(menuParent, activity)
    }

    companion object {
        /**
         * Add Account Chooser button to the Toolbar
         */
        fun showAccountChooser(accessor: ToolbarHost?) {
            if (accessor != null) {
                // Both margins are 0.
                addChooserToolbarPanel(accessor, "acc_chooser", R.layout.impact_account_chooser_panel, AndroidResources.getDimensionPixels(R.dimen.impact_account_chooser_width), 0, 0)
            }
        }

        /**
         * Add Exchange Chooser button to the Toolbar
         */
        fun showExchangeChooser(accessor: ToolbarHost?) {
            if (accessor != null) {
                // Same width as the account chooser, with an end margin of impact_s.
                addChooserToolbarPanel(accessor, "exchange_chooser", R.layout.impact_exchange_chooser_panel, AndroidResources.getDimensionPixels(R.dimen.impact_account_chooser_width), 0, AndroidResources.getDimensionPixels(R.dimen.impact_s))
            }
        }

        /**
         * Adds the panel only if no view with toolTag is found in the toolbar. This makes repeated
         * calls harmless.
         */
        fun addChooserToolbarPanel(accessor: ToolbarHost, toolTag: String, layoutId: Int, width: Int, startMargin: Int, endMargin: Int) {
            val accChooserViews = accessor.findViewInToolbar(toolTag)
            if (accChooserViews.isEmpty()) {
                // Runs only on the add path. It clears the existing tool views first, and the
                // toolbar is refreshed after the new view is added.
                accessor.clearToolbarToolViews()
                accessor.addToolbarCustomToolView(layoutId, width, ViewGroup.LayoutParams.WRAP_CONTENT, startMargin, endMargin, Gravity.END, toolTag)
                accessor.refreshToolbar()
            }
        }
    }
}
