/*
 * Keeps one ImpactAccountBottomSheet per toolbar supplied by an ActivityHost, creating them on
 * show and unregistering them on stop or destroy. Whether account selection is disabled is read
 * once at construction; when it is, every method that checks it returns without acting. freshStart
 * starts true and is changed only by updateFreshStart, so that call must come before
 * showToolbarSheets to suppress auto-open after a restore. On a fresh start, sheets auto-open when
 * the current account is a group or all-accounts.
 */
package subscription2

import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import atws.shared.account.oe2.Oe2AccountBottomSheetDialogFragment
import atws.shared.ui.TwsToolbar
import control.Control

class ToolbarSheetController(activity: ActivityHost) {
    private val host: ActivityHost
    private val disabled: Boolean
    private val sheets: MutableList<ImpactAccountBottomSheet>
    private val dialogData: Oe2AccountBottomSheetDialogFragment.BundleBuilder
    private var freshStart: Boolean

    init {
        this.host = activity
        this.disabled = Control.getInstance().allocationDataHolder.isAccountSelectionDisabled()
        this.sheets = ArrayList<ImpactAccountBottomSheet>()
        this.dialogData = ImpactAccountBottomSheet.createDefaultDialogData()
        this.freshStart = true
    }

    fun showToolbarSheets(dialogData: Oe2AccountBottomSheetDialogFragment.BundleBuilder) {
        if (this.disabled) {
            return
        }
        // Clearing does not unregister the old sheets; only dismissSheets calls
        // unregisterListener.
        this.sheets.clear()
        val activity = this.host.activity()
        var autoOpen = false
        // freshStart is not reset here, so repeated shows before another updateFreshStart
        // auto-open again.
        if (this.freshStart) {
            val account = Control.getInstance().account
            autoOpen = account != null && account.isGroupOrAll()
        }
        for (toolbar in host.getTwsToolbars()) {
            val accountSheet = ImpactAccountBottomSheet(activity, toolbar, dialogData, autoOpen)
            accountSheet.setup()
            this.sheets.add(accountSheet)
        }
    }

    fun dismissSheets() {
        if (this.disabled) {
            return
        }
        for (accountSheet in this.sheets) {
            accountSheet.unregisterListener()
        }
        this.sheets.clear()
    }

    fun refreshSheets() {
        if (this.disabled) {
            return
        }
        for (accountSheet in this.sheets) {
            accountSheet.setForceHidden(true)
            accountSheet.updateButtonState()
        }
    }

    fun updateFreshStart(savedInstanceState: Bundle?) {
        if (this.disabled) {
            return
        }
        // Any saved state, even an empty Bundle, counts as a restore and disables auto-open.
        this.freshStart = savedInstanceState == null
    }

    fun onStop() {
        dismissSheets()
    }

    fun onDestroy() {
        dismissSheets()
    }

    fun showDefault() {
        showToolbarSheets(this.dialogData)
    }

    interface ActivityHost {
        fun activity(): FragmentActivity
        fun getTwsToolbars(): List<TwsToolbar>
    }
}
