/*
 * Shows an account selector button inside a container view and puts the selected account's alias
 * into a subtitle view. Construction registers an account listener with the Control singleton and
 * refreshes at once. Each account-list change or selection calls refresh, which runs refreshViews
 * on the UI thread. refreshViews looks up the views, sets their visibility and click listener, and
 * rewrites the subtitle. A click opens either the system account chooser or the bottom sheet
 * prepared from dialogData. The listener stays registered until unregisterListener is called.
 */
package account.sheet

import account.AccountSelectionAdapter
import account.AllocationAccount
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import app.ids.StringIds
import app.ids.ViewIds
import app.resources.AndroidResources
import app.text.CommonUtils2
import atws.shared.account.AllocationListener
import atws.shared.account.oe2.Oe2AccountBottomSheetDialogFragment
import atws.shared.account.oe2.Oe2AccountBottomSheetDialogFragment.BundleBuilder
import atws.shared.app.BaseClient
import atws.shared.ui.component.PrivacyDisplayMode
import atws.shared.ui.component.PrivacyModeTextView
import atws.shared.util.BaseUIUtil
import control.AllowedFeatures
import control.Control
import utils.Optional2

/**
 * When dialogData is null, a click opens the system chooser; otherwise the bottom sheet is built
 * from dialogData and reports to allocation.
 */
open class AccountSelectorButton(
        private val activity: FragmentActivity,
        private val container: View,
        private val dialogData: BundleBuilder?,
        private val allocation: AllocationListener?
) {
    constructor(activity: FragmentActivity, container: View) : this(activity, container, null, null)

    /**
     * Both callbacks simply refresh, so the subtitle and visibility follow the Control state
     * whatever the change was.
     */
    private val accountListener: AccountSelectionAdapter = object : AccountSelectionAdapter() {
        override fun onAccountsChanged() {
            refresh()
        }

        override fun accountSelected(account: AllocationAccount?) {
            refresh()
        }
    }

    private val clickListener = View.OnClickListener { v ->
        onContainerClick(this, v)
    }

    private var accountButton: View? = null
    private var subtitleView: TextView? = null
    private var forceHidden = false

    /**
     * setup runs during construction, so subclass overrides of setup, refresh, canShowButton or
     * selectedAccount execute before the subclass's own properties are initialized.
     */
    init {
        setup()
    }

    open val selectedAccount: AllocationAccount?
        get() = Control.getInstance().account

    /**
     * Takes effect only at the next refresh or updateButtonState call.
     */
    fun setForceHidden(g: Boolean) {
        forceHidden = g
    }

    open fun setup() {
        registerListener()
        refresh()
    }

    open fun canShowButton(): Boolean {
        return !Control.getInstance().allocationDataHolder.isSingleAccount() && !forceHidden
    }

    /**
     * Before the sheet is shown, the current Control account is written into dialogData as its
     * primary account, so the sheet opens with it preselected.
     */
    fun openAccountDialog() {
        if (!activity.isFinishing) {
            if (dialogData == null) {
                Oe2AccountBottomSheetDialogFragment.showSystemAccountChooser(activity.supportFragmentManager, false)
            } else {
                selectedAccount?.let { account ->
                    dialogData.setPrimaryAccount(Optional2.of(account))
                }
                Oe2AccountBottomSheetDialogFragment.showIfNeeded(activity.supportFragmentManager, dialogData, allocation)
            }
        }
    }

    fun registerListener() {
        Control.getInstance().addAccountListener(accountListener)
    }

    fun unregisterListener() {
        Control.getInstance().removeAccountListener(accountListener)
    }

    /**
     * Listener callbacks may arrive off the main thread, so the view work is handed to
     * runOnUiThread.
     */
    open fun refresh() {
        activity.runOnUiThread { refreshViews(this) }
    }

    /**
     * Works on the cached button only, so it does nothing before refreshViews has found the view;
     * the click listener is removed while hidden.
     */
    fun updateButtonState() {
        val canShow = canShowButton()
        BaseUIUtil.setVisible(accountButton, canShow)
        accountButton?.setOnClickListener(if (canShow) clickListener else null)
    }

    companion object AccountTextBinder {

        /**
         * The title falls back to the generic account title when alias and code are equal (alias
         * "X" and code "X" gives the generic title), when the account is a group or "all", or in
         * restricted mode. When the client shows an environment label, a mode label is appended.
         * With a null account only the subtitle is cleared and the title is left untouched.
         * privacyDisabled true turns privacy masking off; null or false applies the account's own
         * privacy mode.
         */
        @JvmOverloads
        fun applyAccountTexts(
                titleView: TextView?,
                subtitleView: TextView?,
                account: AllocationAccount?,
                privacyDisabled: Boolean? = null,
                compact: Boolean = false
        ) {
            if (account != null) {
                val displayName: String = account.displayAlias
                var title: String = account.displayCode
                if (CommonUtils2.equalStrings(displayName, title) || account.isGroupOrAll || AllowedFeatures.isRestrictedMode()) {
                    title = AndroidResources.getString(StringIds.accountTitle)
                }
                titleView?.text = if (BaseClient.instance().showsEnvironmentLabel())
                    title + " - " + AndroidResources.getString(
                            if (AllowedFeatures.useSecondaryLabel()) StringIds.secondaryModeLabel else StringIds.primaryModeLabel)
                else title
                subtitleView?.text = displayName
                if (subtitleView is PrivacyModeTextView) {
                    if (privacyDisabled == true) {
                        PrivacyModeTextView.adjustPrivacyModeDisable(subtitleView)
                    } else {
                        PrivacyModeTextView.adjustPrivacyModeForAccount(subtitleView, account)
                    }
                }
            } else {
                subtitleView?.text = null
            }
        }

        /**
         * Views are looked up only while the cached reference is null, so a failed lookup is
         * retried on the next refresh. A null title view is passed, so only the subtitle text
         * changes here.
         */
        private fun refreshViews(r: AccountSelectorButton) {
            if (!r.activity.isFinishing) {
                r.accountButton = r.accountButton ?: r.container.findViewById<View>(ViewIds.accountButton)
                r.subtitleView = r.subtitleView ?: r.container.findViewById<TextView>(ViewIds.accountSubtitle)
                // With dismissOnSelect the subtitle is forced to normal display, and
                // applyAccountTexts then also disables privacy masking for it.
                r.dialogData?.let {
                    if (it.dismissOnSelect) {
                        (r.subtitleView as? PrivacyModeTextView)?.initPrivacyDisplayMode(PrivacyDisplayMode.NORMAL)
                    }
                }
                val canShow = r.canShowButton()
                BaseUIUtil.setVisible(r.accountButton, canShow)
                applyAccountTexts(null, r.subtitleView, r.selectedAccount, r.dialogData?.dismissOnSelect)
                r.accountButton?.setOnClickListener(if (canShow) r.clickListener else null)
            }
        }

        private fun onContainerClick(r: AccountSelectorButton, view: View) {
            r.openAccountDialog()
        }
    }
}
