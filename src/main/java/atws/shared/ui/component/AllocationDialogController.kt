/*
 * Controls an allocation chooser dialog placed above a target view and passes the chosen account
 * to registered listeners. showDialog builds the dialog from the Bundle that saveState produces,
 * plus a private AllocationListener. That listener sends each choice to the listeners, records it
 * as selectedAccount, and supplies the account filter: getAccounts narrowed by the ids given to
 * setSelectedIds. Only one dialog exists at a time, because the reference is cleared on dismiss
 * and the next showDialog builds a fresh one. The companion applies a chosen allocation to Control
 * when its type is allowed, and logs a message otherwise.
 */
package atws.shared.ui.component

import account.AllocationDataHolder
import account.AllocationAccount
import account.AccountSelectionListener

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.Toast

import atws.shared.account.AllocationListener
import atws.shared.account.ExpandableAllocationAdapter
import atws.shared.account.ExpandableAllocationDialog
import atws.shared.account.ExpandableAllocationDisplayMode

import control.Control

import app.ids.StringIds

import utils.CommonUtils2

/**
 * Defines control to interact with Allocation Chooser dialog.
 * Allow to listen to account selection.
 */
open class AllocationDialogController(private val m_targetView: View) {

    /** Current selected account in the Chooser. */
    var selectedAccount: AllocationAccount? = null
    /**
     * Non-null only while a dialog is showing; onDialogDismissed resets it.
     */
    private var dialog: ExpandableAllocationDialog<ExpandableAllocationAdapter>? = null

    /**
     * Open so subclasses can supply another source; the default asks AllocationDataHolder using
     * the current flag value.
     */
    open fun getAccounts(): List<AllocationAccount> {
        return AllocationDataHolder.getAccountsByFlags(showAllocMode())
    }

    /** The list of listeners to account selection. */
    private val listeners: MutableList<AccountSelectionListener> = mutableListOf()

    /**
     * Null is ignored; a listener added twice is stored twice and notified twice.
     */
    fun addListener(listener: AccountSelectionListener?) {
        listener?.also { listeners.add(it) }
    }

    /**
     * Removes only one occurrence of the listener.
     */
    fun removeListener(listener: AccountSelectionListener?) {
        listener?.also { listeners.remove(it) }
    }

    var showAccountDetails: Boolean = true

    var showDisplayModes: Boolean = true

    /** Current display mode. */
    var displayMode: ExpandableAllocationDisplayMode = ExpandableAllocationDisplayMode.PRIMARY_CHOOSER

    /** Account ids the chooser is limited to; empty means all accounts. */
    private val selectedIds: MutableList<String> = ArrayList(1)

    /**
     * Replaces the filter rather than merging with it; an empty list lifts it.
     */
    fun setSelectedIds(ids: List<String>) {
        selectedIds.clear()
        selectedIds.addAll(ids)
    }

    var showAllocationSummary = true

    var isReadOnly: Boolean = false

    /** Flags passed to [AllocationDataHolder.generateAccountList]. */
    private var allocMode: Long = 65L

    fun showAllocMode(): Long = allocMode

    /**
     * Takes effect on the next getAccounts call.
     */
    fun setShowAllocMode(mode: Long) {
        allocMode = mode
    }

    private val chooserCallback = object : AllocationListener {

        // Listeners run before selectedAccount is updated, so during their callback the property
        // still holds the previous choice.
        override fun onAccountChosen(account: AllocationAccount?) {
            listeners.forEach { it.accountSelected(account) }
            selectedAccount = account
        }

        // Keeps the getAccounts order. Example: accounts A, B, C with selectedIds [B, Z] give [B];
        // with selectedIds empty they give [A, B, C].
        override fun getAccountFilter(): List<String> {
            val accounts: MutableList<String> = mutableListOf()
            getAccounts().forEach { acc ->
                val accountId = acc.getDisplayId()
                if (CommonUtils2.isEmptyCollection(selectedIds) || selectedIds.contains(accountId)) {
                    accounts.add(accountId)
                }
            }
            return accounts
        }

        override fun onClose() {}
    }


    /**
     * Goes through the same callback as a user pick, so listeners fire even when no dialog is
     * open.
     */
    fun selectAccount(account: AllocationAccount?) {
        chooserCallback.onAccountChosen(account)
    }

    /**
     * The selected id is written only when an account is chosen, so otherwise the bundle lacks
     * that key.
     */
    open fun saveState(): Bundle {
        return Bundle().apply {
            putBoolean(ExpandableAllocationDialog.sendAccountChangeRequestKey, showAccountDetails)
            putBoolean(ExpandableAllocationDialog.changeAccountKey, showDisplayModes)
            putString("expandable_allocation_display_mode", displayMode.name)
            selectedAccount?.run { putString(ExpandableAllocationDialog.selectedAllocationIdKey, this.getDisplayId()) }
            putBoolean(ExpandableAllocationDialog.respectPrivacyModeKey, showAllocationSummary)
            putBoolean(ExpandableAllocationDialog.showAllocationsHeaderKey, isReadOnly)
        }
    }

    /**
     * Does nothing when no dialog is showing; dismissing triggers onDialogDismissed, which clears
     * the reference.
     */
    public fun dismissDialog() {
        dialog?.dismiss()
    }

    open fun showDialog() {
        // A second call while a dialog is open does nothing.
        if (dialog == null) {
            dialog = ExpandableAllocationDialog<ExpandableAllocationAdapter>(m_targetView.context, saveState(), chooserCallback)
            dialog!!.apply {
                this.show()
                this.setOnDismissListener { onDialogDismissed(it) }
                m_targetView.run {
                    val coordinates = IntArray(2)
                    this.getLocationOnScreen(coordinates)
                    this@apply.window!!.run {
                        val originalAttributes = this.attributes
                        this.attributes = WindowManager.LayoutParams().apply {
                            // Copies the existing attributes first so that only y and gravity
                            // change.
                            this.copyFrom(originalAttributes)
                            // Sets y to one target height above the target's top on screen: a
                            // target at y 400 with height 60 gives y 340.
                            this.y = coordinates[1] - m_targetView.height
                            gravity = Gravity.TOP
                        }
                    }
                }
            }
        }
    }

    private fun onDialogDismissed(di: DialogInterface) {
        dialog = null
    }

    /** Defines rules to switch trading allocation */
    companion object AllocationSwitcher {
        @JvmStatic
        fun switchToAllocation(selected: AllocationAccount, switchBackToAllocation: Boolean, context: Context?) {
            val control = Control.getInstance()
            val holder = Control.getInstance().allocationDataHolder

            // A when on the Boolean covers both outcomes; only the allowed case changes the
            // account.
            when (holder.getAllocationsOfTypeAllowed(selected)) {
                true -> {
                    control.applyAccount(selected, switchBackToAllocation)
                    // The toast is skipped when no context is given; the switch still happens.
                    context?.also { Toast.makeText(context, StringIds.allocation_switched, Toast.LENGTH_SHORT).show() }
                }
                // A null allocationType is logged as none.
                false -> CommonUtils2.logErrorMessage("Ignored to switch application to allocation $selected since ${selected.allocationType ?: "none"} isn't allowed")
            }
        }
    }
}
