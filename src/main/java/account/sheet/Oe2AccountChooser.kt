/*
 * Drives the account list of the account bottom sheet using the BundleBuilder found in its
 * arguments, which is required. onViewCreated builds a RecyclerView adapter of account groups, a
 * search filter and a default-account editor. In SELECT_ACCOUNT mode a tap commits the primary
 * account, notifies the AllocationListener and dismisses the sheet after 300 ms. In
 * SET_DEFAULT_ACCOUNT mode a tap only previews a candidate; the save and clear buttons send it to
 * DefaultAccountManager and store it as the secondary account. Account-list changes post
 * refreshTask, which rebuilds the items unless the chooser is detached. allocation is read when
 * the items are built, so it should be set before onViewCreated for its filter to apply.
 */
package account.sheet

import account.AccountSelectionAdapter
import account.AllocationAccount
import android.app.AlertDialog
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.SearchView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.alerts.DialogActions
import app.alerts.SsoAuthenticator
import app.ids.StringIds
import app.ids.ViewIds
import app.resources.AndroidResources
import utils.CommonUtils2
import app.uar.UarDataManager
import atws.shared.account.AccountOperationMode
import atws.shared.account.AllocationDetailsItem
import atws.shared.account.AllocationListener
import atws.shared.account.ExpandableAccountItem
import atws.shared.account.ExpandableAllocationListAdapter
import atws.shared.account.oe2.Oe2AccountBottomSheetDialogFragment
import atws.shared.account.oe2.Oe2AccountBottomSheetDialogFragment.BundleBuilder
import atws.shared.app.BaseTwsPlatform
import atws.shared.app.DefaultAccountManager
import atws.shared.ui.component.AllocationDialogController
import atws.shared.ui.component.FormattedTextView
import atws.shared.ui.component.PrivacyDisplayMode
import atws.shared.util.BaseUIUtil
import control.AllowedFeatures
import control.Control
import ssoserver.SsoAction
import utils.Callback
import utils.Optional2

class Oe2AccountChooser(arguments: Bundle) {
    /**
     * True after detach; it stops refreshTask and tells onViewCreated to register the listener
     * again.
     */
    private var detached = false
    private var mode = AccountOperationMode.SELECT_ACCOUNT
    /**
     * Rebuilds the groups and reselects Control's current account. The adapter also receives this
     * task, so it can trigger the same rebuild.
     */
    private val refreshTask: Runnable = Runnable {
        if (!detached) {
            adapter?.let { adapter ->
                adapter.setItems(buildAccountGroups())
                adapter.selectAccount(Control.getInstance().account)
                adapter.notifyDataSetChanged()
            }
        }
    }
    private var selectAccountContainer: ViewGroup? = null
    private var accountNameView: FormattedTextView? = null
    /**
     * The rebuild is posted through BaseTwsPlatform instead of running inside the listener
     * callback.
     */
    private val accountListener: AccountSelectionAdapter = object : AccountSelectionAdapter() {
        override fun onAccountsChanged() {
            BaseTwsPlatform.post { refreshTask.run() }
        }
    }
    var allocation: AllocationListener? = null
    var rootView: View? = null
    /**
     * Holds the chosen (primary) and default (secondary) accounts plus display flags; it is
     * replaced by restored state in onViewCreated and saved again in onSaveInstanceState.
     */
    private var dialogData: BundleBuilder
    private var defaultContainer: ViewGroup? = null
    var adapter: AccountAllocationAdapter? = null
        private set

    init {
        // On API 33 and later the typed getParcelable overload is used; older releases use the
        // deprecated untyped one with a cast.
        val builder: BundleBuilder? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            arguments.getParcelable("impact.account.dialog.data", BundleBuilder::class.java)
        } else {
            @Suppress("DEPRECATION")
            arguments.getParcelable("impact.account.dialog.data") as BundleBuilder?
        }
        
        // If the arguments lack the dialog data, construction throws IllegalArgumentException.
        if (builder == null) {
            throw IllegalArgumentException("Mandatory data missed in arguments: impact.account.dialog.data")
        }
        dialogData = builder

        Control.getInstance().addAccountListener(accountListener)
    }

    /**
     * On failure the name view is blanked and the message is logged; on success the view shows the
     * returned account, or the no-default text when it is empty.
     */
    private val accountCallback: Callback<Optional2<AllocationAccount>> =
        object : Callback<Optional2<AllocationAccount>> {
            override fun onError(s: String?) {
                if (accountNameView != null) {
                    accountNameView?.text = ""
                }
                CommonUtils2.logErrorMessage("Oe2AccountChooserLogic.defaultAccountSetCallback.fail: $s")
            }

            override fun onSuccess(result: Optional2<AllocationAccount>) {
                updateAccountView(result.orElse(null))
            }
        }

    /**
     * primary true saves the adapter's current selection and false clears the default (null);
     * either way the mode goes back to SELECT_ACCOUNT first. If the value differs from the stored
     * secondary, the view shows the "setting" text, a request is sent and the secondary is updated
     * at once, without waiting for the callback. Example: stored default A and selection A with
     * primary true sends no request; the callback's onSuccess is called directly with A. Nothing
     * is saved while the adapter is null.
     */
    private fun saveSelectedAccount(primary: Boolean) {
        setMode(AccountOperationMode.SELECT_ACCOUNT)
        adapter?.let { adapter ->

            val account: AllocationAccount? = if (primary) adapter.selectedAccount else null

            if (!CommonUtils2.equalObjects(account, dialogData.secondaryAccount.orElse(null))) {
                accountNameView?.let { view ->
                    if (view.privacyDisplayMode() != PrivacyDisplayMode.NORMAL) {
                        view.initPrivacyDisplayMode(PrivacyDisplayMode.NORMAL)
                    }
                    view.setText(StringIds.settingDefaultAccount)
                }

                // If no DefaultAccountManager is present, no request is sent but the secondary
                // account is still updated.
                DefaultAccountManager.getInstance().ifPresent { m ->
                    m.requestSetAccount(Optional2.ofNullable(account), Optional2.of(accountCallback))
                }
                dialogData.setSecondaryAccount(Optional2.ofNullable(account))
            } else {
                accountCallback.onSuccess(Optional2.ofNullable(account))
            }
        }
    }

    /**
     * Privacy display is NORMAL when the sheet dismisses on select or when there is no account,
     * and MASK otherwise; it is re-initialized only when it changes. The adapter's selection is
     * then synced to the same account.
     */
    private fun updateAccountView(account: AllocationAccount?) {
        accountNameView?.let { view ->
            val privacyMode: PrivacyDisplayMode = if (dialogData.dismissOnSelect || account == null) {
                PrivacyDisplayMode.NORMAL
            } else {
                PrivacyDisplayMode.MASK
            }

            if (view.privacyDisplayMode() != privacyMode) {
                view.initPrivacyDisplayMode(privacyMode)
            }
            view.setText(if (account != null) account.displayAlias else AndroidResources.getString(StringIds.noDefaultAccount))
        }

        adapter?.let { adapter ->
            if (!CommonUtils2.equalObjects(adapter.selectedAccount, account)) {
                adapter.setSelectedAccount(account)
            }
        }
    }

    /**
     * Repeating the current mode does nothing; otherwise the adapter and the two containers are
     * switched.
     */
    private fun setMode(h: AccountOperationMode) {
        if (h == mode) {
            return
        }
        mode = h
        adapter?.setOperationMode(h)
        updateVisibility()
    }

    /**
     * When showAccountNames is false, both containers are hidden; otherwise at most one is
     * visible, the select-account row or the default editor, depending on mode.
     */
    private fun updateVisibility() {
        selectAccountContainer?.visibility =  if (dialogData.showAccountNames && mode == AccountOperationMode.SELECT_ACCOUNT) View.VISIBLE else  View.GONE
        defaultContainer?.visibility  =  if (dialogData.showAccountNames && mode == AccountOperationMode.SET_DEFAULT_ACCOUNT) View.VISIBLE else  View.GONE
    }

    private fun buildAccountGroups(): List<AllocationDetailsItem> {
        return ExpandableAllocationListAdapter.createItemsUnfiltered(allocation?.getAccountFilter(), dialogData.displayMode)
    }

    fun detach() {
        detached = true
        Control.getInstance().removeAccountListener(accountListener)
    }

    /**
     * If the view was left in default-editing mode, resuming saves the adapter's current selection
     * and returns to select mode.
     */
    fun onResume() {
        if (mode == AccountOperationMode.SET_DEFAULT_ACCOUNT) {
            saveSelectedAccount(true);
        }
    }

    fun onSaveInstanceState(outState: Bundle) {
        outState.putParcelable("impact.account.dialog.data", dialogData)
    }

    /**
     * Registers the listener again only if detach removed it, which keeps it from being added
     * twice.
     */
    fun onViewCreated(view: View, savedInstanceState: Bundle?, fragmentManager: FragmentManager) {
        if (detached) {
            Control.getInstance().addAccountListener(accountListener)
        }
        detached = false
        
        val rootView = view
        val recyclerView = rootView.findViewById<RecyclerView>(ViewIds.accountList)
        
        recyclerView.layoutManager = LinearLayoutManager(rootView.context)
        val items = buildAccountGroups()
        
        // Restored state replaces the argument data before the adapter is created, so the adapter
        // starts from the restored primary and secondary accounts.
        if (savedInstanceState != null) {
            val builder: BundleBuilder? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                savedInstanceState.getParcelable("impact.account.dialog.data", BundleBuilder::class.java)
            } else {
                @Suppress("DEPRECATION")
                savedInstanceState.getParcelable("impact.account.dialog.data") as BundleBuilder?
            }
            
            if (builder == null) {
                throw IllegalArgumentException("Mandatory data missed in arguments: impact.account.dialog.data")
            }
            dialogData = builder
        }
        
        // The last flag is true when the sheet stays open after a selection.
        val newAdapter = AccountAllocationAdapter(
            items,
            dialogData.primaryAccount.orElse(null),
            dialogData.secondaryAccount.orElse(null),
            refreshTask,
            allocation?.getAccountFilter(),
            !dialogData.dismissOnSelect
        )
        recyclerView.adapter = newAdapter
        adapter = newAdapter
        
        val searchView = rootView.findViewById<android.widget.SearchView>(ViewIds.accountSearch)
        searchView.setOnQueryTextListener(SearchQueryListener(newAdapter))
        
        // The search box is shown only when the item count is above the auto-expand limit.
        searchView.visibility = if (newAdapter.countAllItems() > ExpandableAllocationListAdapter.autoExpandLimit) View.VISIBLE else View.GONE
        
        newAdapter.setListener(AccountSelectionListener())
        
        // A position of -1 means that no item is selected, so the list is not scrolled.
        val selectedPos = newAdapter.getSelectedPosition()
        if (selectedPos > -1) {
            recyclerView.scrollToPosition(selectedPos)
        }
        
        val btnManage = rootView.findViewById<View>(ViewIds.manageAccountButton)
        // The manage button is shown only outside restricted mode and when the user has the
        // account-management right; the SSO account-settings flow runs from the unverified branch
        // of DialogActions.
        if (!AllowedFeatures.isRestrictedMode() && UarDataManager.hasAccountManagementRight()) {
            btnManage.setOnClickListener { v ->
                object : DialogActions(fragmentManager) {
                    override fun onUnverified() {
                        SsoAuthenticator.launchSsoDefault(v.context, SsoAction.accountSettings)
                    }
                }.dispatch()
            }
        } else {
            btnManage.visibility = View.GONE
        }
        
        // Tapping the default-account row switches to SET_DEFAULT_ACCOUNT, which hides this row
        // and shows the editor.
        selectAccountContainer = rootView.findViewById<ViewGroup>(ViewIds.defaultAccountRow)?.apply {
            setOnClickListener {
                setMode(AccountOperationMode.SET_DEFAULT_ACCOUNT)
            }
        }
        
        defaultContainer = rootView.findViewById(ViewIds.defaultAccountEditor)
        
        accountNameView = rootView.findViewById<FormattedTextView>(ViewIds.defaultAccountName)?.apply {
            if (dialogData.dismissOnSelect) {
                initPrivacyDisplayMode(PrivacyDisplayMode.NORMAL)
            }
        }
        
        rootView.findViewById<View>(ViewIds.saveDefaultButton)?.setOnClickListener {
            saveSelectedAccount(true)
        }
        
        rootView.findViewById<View>(ViewIds.clearDefaultButton)?.setOnClickListener {
            saveSelectedAccount(false)
        }
        
        updateVisibility()
        // The name view starts from the stored default (secondary) account.
        updateAccountView(dialogData.secondaryAccount.orElse(null))
    }

    /**
     * Stores the primary account; when includeSelf is set, the allocation is switched to that
     * account as well.
     */
    private fun commitSelectedAccount(account: AllocationAccount) {
        dialogData.setPrimaryAccount(Optional2.of(account))
        if (dialogData.includeSelf) {
            AllocationDialogController
                .switchToAllocation(account, dialogData.includeAll, rootView?.context)
        }
    }


    /**
     * Submit returns false, so SearchView keeps its default handling; each text change is trimmed
     * (null becomes empty) and passed to the adapter's filter, if it has one.
     */
    class SearchQueryListener(private val adapter: AccountAllocationAdapter) :
        android.widget.SearchView.OnQueryTextListener {
        
        override fun onQueryTextSubmit(query: String?): Boolean {
            return false;
        }

        override fun onQueryTextChange(newText: String?): Boolean {
            adapter.getFilter()?.let { filter ->
                val filterString = CommonUtils2.nullToEmpty(newText).trim().toString()
                filter.filter(filterString)
            }
            return true
        }
    }

    /**
     * In select mode the account is committed when it differs from the current primary, or always
     * when checkmarks are shown. An item without an account commits nothing but still dismisses
     * the sheet. The sheet is found by its fragment tag and dismissed after 300 ms while allowing
     * state loss.
     */
    inner class AccountSelectionListener : ExpandableAllocationListAdapter.SelectionListener {
        override fun onItemSelected(item: ExpandableAccountItem?) {
            var account: AllocationAccount? = item?.account
            
            if (mode == AccountOperationMode.SELECT_ACCOUNT) {
                val prevAccount = dialogData.primaryAccount.orElse(null)
                if (account != null) {
                    if (!CommonUtils2.equalObjects(prevAccount, account) || dialogData.showCheckmarks) {
                        commitSelectedAccount(account)
                        allocation?.onAccountChosen(account)
                        adapter?.refreshAll()
                    }
                }

                var fragment: Fragment? = null
                val activity = BaseUIUtil.findAppCompatActivity(rootView?.context)
                
                if (activity != null) {
                    val fm = activity.supportFragmentManager
                    fragment = fm.findFragmentByTag("AccountBottomSheetDialogFragment")
                }

                if (fragment is Oe2AccountBottomSheetDialogFragment) {
                    BaseTwsPlatform.postDelayed({ fragment.dismissAllowingStateLoss() }, 300)
                }
            } else if (mode == AccountOperationMode.SET_DEFAULT_ACCOUNT) {
                // Tapping the account already selected toggles the candidate to none. Example:
                // selection A, tap A gives null, and the view shows the no-default text. This only
                // previews; saving happens through the save button or onResume.
                val current = adapter?.selectedAccount
                if (CommonUtils2.equalObjects(current, account)) {
                    account = null
                }
                // With multiSelect, a confirmation dialog comes first; confirming applies the
                // candidate and turns multiSelect off, so later taps skip the dialog, while
                // cancelling changes nothing.
                if (dialogData.multiSelect) {
                    val builder = AlertDialog.Builder(rootView?.context)
                        .setTitle(StringIds.defaultAccountDialogTitle)
                        .setMessage(StringIds.defaultAccountDialogMessage)
                        .setPositiveButton(StringIds.defaultAccountDialogConfirm) { _, _ ->
                            updateAccountView(account)
                            dialogData.setMultiSelect(false)
                        }
                        .setNegativeButton(StringIds.cancel) { _, _ -> }
                    builder.create().show()
                } else {
                    updateAccountView(account)
                }
            }
        }
    }
}
