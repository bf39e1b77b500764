/*
 * Dialog that shows the allocation tree and lets the user pick an account. The constructor reads
 * options from the Bundle and builds the items and the adapter. It then restores or auto-expands
 * groups and wires a search box that filters the adapter. On the cash feature it also subscribes
 * for allocation data, so reloadItems rebuilds the tree as data arrives. Picking a different
 * account applies the change and notifies the listener before the dialog closes. dismiss releases
 * the subscriptions and saves the expanded groups. onStart and onStop register an account listener
 * that redraws the list.
 */
package atws.shared.account;

import account.AccountSelectionListener;
import account.AllocationAccount;
import account.AllocationDataHolder;
import account.AllocationDataListener;

import android.content.Context;
import android.os.Bundle;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.SearchView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ids.LayoutIds2;
import app.ids.ResourceIds;
import app.ids.ViewIds;
import app.resources.AndroidResources;

import atws.shared.app.ActivityDialog;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.persistent.AppSettings;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.ui.component.AccountChoicerView;
import atws.shared.ui.component.AllocationDialogController;
import atws.shared.util.BaseUIUtil;

import control.Control;

import java.util.List;

import common.BaseUtils;

import utils.CommonUtils2;

/**
 * Allocations dialog that shows allocation hierarchy, including Profiles, Models, Groups and Accounts.<br>
 *
 */
public class ExpandableAllocationDialog<AdapterType extends ExpandableAllocationAdapter> extends ActivityDialog {
    public final AllocationListener listener;
    
    // -----  data fetch request from allocation dialog
    public AllocationDataListener fetchRequest;

    public final boolean sendAccountChangeRequest;
    public final boolean changeAccount;
    public final AllocationAccount selectedAccount; 
    
    public final AdapterType adapter;
    public final SearchView searchView;
    
    public final View headerView;

    public final ExpandableAllocationDisplayMode displayMode;
    
    public static String sendAccountChangeRequestKey = "send_account_change_request";
    public static String changeAccountKey = "change_account";
    public static String selectedAllocationIdKey = "selected_allocation_id";
    public static String respectPrivacyModeKey = "respect_privacy_mode";
    public static String showAllocationsHeaderKey = "show_allocations_header";
    public static TextPaint measurePaint = new TextPaint(); 
    
    public ExpandableAllocationDialog(Context context, Bundle args, AllocationListener listener) {
        super(context);
        this.listener = listener;
        // Both options default to true when the Bundle lacks them.
        sendAccountChangeRequest = args.getBoolean(sendAccountChangeRequestKey, true);
        changeAccount = args.getBoolean(changeAccountKey, true);
        // With no id in the Bundle this stays null, and getSelectedAccount then falls back through
        // AccountChoicerView.
        selectedAccount = args.containsKey(selectedAllocationIdKey) ? AllocationDataHolder.findAccountByIdOrName(args.getString(selectedAllocationIdKey)) : null;
        displayMode = ExpandableAllocationDisplayMode.modeByName(args.getString("expandable_allocation_display_mode"));

        setView(getLayoutInflater().inflate(LayoutIds2.expandableAllocationDialog, null));
        RecyclerView listView = (RecyclerView)getContentView().findViewById(ViewIds.allocationList);

        listView.setLayoutManager(new LinearLayoutManager(getContext()));
        
        headerView = getContentView().findViewById(ViewIds.fetchIndicator);
        // The allocations header stays hidden unless the Bundle sets the flag.
        BaseUIUtil.setVisible(getContentView().findViewById(ViewIds.allocationsHeader), args.getBoolean(showAllocationsHeaderKey));
        
        List<AllocationDetailsItem> items = ExpandableAllocationListAdapter.createItemsUnfiltered(listener.getAccountFilter(), displayMode);
        boolean respectPrivacyMode = args.getBoolean(respectPrivacyModeKey, true);
        // The adapter's refresh callback is reloadItems, so every sub-account subscription made by
        // fetch-data rows rebuilds the whole tree.
        adapter = createAdapter(items, getSelectedAccount(), listener, () -> reloadItems(), respectPrivacyMode);

        listView.setAdapter(adapter);
        // After each full data change, when the search holds text, every top-level item is
        // expanded so matches beneath it can be seen.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override public void onChanged() {
                ExpandableAllocationListAdapter.ItemFilter filter = adapter.getFilter();
                if (adapter.getItemCount() > 0 && filter != null && filter.hasFilterText()) {
                    for (int i = 0; i < adapter.getTopLevelCount(); i++) {
                        adapter.getVisibleItem(i).setExpanded(true);
                    }
                }
            }
        });
        adapter.setListener(selected -> onAllocationSelected(selected));
        restoreExpandedGroups();

        searchView = (SearchView)getContentView().findViewById(ViewIds.allocationSearch);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override public boolean onQueryTextSubmit(String query) {
                return false;
            }
            
            @Override public boolean onQueryTextChange(String filterText) {
                // Null text becomes empty, and the query is trimmed before filtering.
                adapter.getFilter().filter(BaseUtils.notNull(filterText).trim());
                return true;
            }
        });

        // The search box appears only when the total item count exceeds autoExpandLimit.
        // reloadItems repeats this check.
        searchView.setVisibility(adapter.countAllItems() > ExpandableAllocationListAdapter.autoExpandLimit ? View.VISIBLE : View.GONE);
        int selectedPos = adapter.getSelectedPosition();
        // -1 means no selected row was found, so no scroll happens.
        if (selectedPos > -1) {
            listView.scrollToPosition(selectedPos);
        }
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        
        boolean isCash = getControl().getAllowedFeatures().isCash();
        headerView.setVisibility(isCash ? View.VISIBLE : View.GONE);
        // start fetch model notification only on CASH version
        if (isCash) {
            // fetchRequest stays null outside the cash feature. updateFetchState and dismiss check
            // for that.
            fetchRequest = new AllocationDataListener("ExpandableAllocationDialog") { 
                @Override public void onAllocationDataChanged() {
                    updateFetchState();
            }};
            fetchRequest.subscribe();
        }
    }

    /**
     * @return the control instance.
     */
    public static Control getControl() {
        return Control.getInstance();
    }
    
    /**
     * Returns saved allocation dialog tree state.
     * @param useAccountDisplayId - whether to use the secondary chooser state. 
     * @return saved expanded groups state, or null.
     */
    public static String getSavedExpandedGroups(boolean useAccountDisplayId) {
        // Returns null when no storage exists. The secondary chooser and the main chooser keep
        // separate saved states.
        AppSettings settings = UserPersistentStorage.getInstance();
        String res = settings != null ? (useAccountDisplayId ? settings.getAllocationGroupsSecondaryExpandState() : settings.getAllocationGroupsExpandState() ) : null;
        if (CommonUtils2.isExtLogEnabled()) {
            if (!BaseUtils.isEmpty(res)) {
                CommonUtils2.logMessage(String.format("ExpandableAllocationDialog.getSavedExpandedGroups: restoring from %s to Allocations", res));
            } else {
                CommonUtils2.logMessage(String.format("ExpandableAllocationDialog.getSavedExpandedGroups: failed to restore from %s.", res));
            }            
        }
        return res;
    }
    
    private void onAllocationSelected(ExpandableAccountItem selected) {
        AllocationAccount savedSelection = getSelectedAccount();
        AllocationAccount selectedAccount = selected != null ? selected.getAccount() : null;
        // A null item, or the account that is already selected, changes nothing, but the dialog
        // still closes.
        if (selectedAccount != null && !BaseUtils.equalObjects(savedSelection, selectedAccount)) {
            applyAccountChange(selectedAccount);
            listener.onAccountChosen(selectedAccount);
        }
        closeDialog();
    }

    /**
     * Unsubscribes the fetch listener and the adapter's refresh callback, then saves the expansion
     * state under the key of the current chooser.
     */
    @Override public void dismiss() {
        super.dismiss();
        if (fetchRequest != null) {
            fetchRequest.unsubscribe();
        }
        if (adapter != null) {
            adapter.reloadAccounts();
        }

        saveExpandedGroups(displayMode.isSecondaryChooser());
    }
    
    public AdapterType getAdapter() {
        return adapter;
    }
    
    /**
     * Estimates how many rows fit on screen. It measures a six-digit sample at a 300 px width with
     * the shared paint, adds padding twice, and divides the screen height by the result. For
     * example, a 40 px line plus 2 × 10 px padding is 60 px per row, so a 1920 px screen gives 32.
     */
    public final int getVisibleItemCount() {
        String test = "100000";
        StaticLayout measure = new StaticLayout(test, measurePaint, 300, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true);
        int groupItemHeight = measure.getHeight() + AndroidResources.getDimensionPixels(ResourceIds.itemPadding) * 2;
        DisplayMetrics displayMetrics = BaseUIUtil.getDisplayMetricsForContext(getContext());
        return displayMetrics.heightPixels / groupItemHeight;
    }
    
    /**
     * Rebuilds the tree when either fetch flag is set, and hides the fetch indicator only once
     * both are set.
     */
    public final void updateFetchState() {
        if (fetchRequest != null) {
            if (fetchRequest.isGlobalModelsActive() || fetchRequest.isGroupsProfilesActive()) {
                // reset hierarchy
                reloadItems();
                adapter.notifyDataSetChanged();
            }
            if (fetchRequest.isGlobalModelsActive() && fetchRequest.isGroupsProfilesActive()) {
                // hide indicator
                headerView.setVisibility(View.GONE);
            }
        }
    }
    
    @Override public void onStart() {
        super.onStart();
        getControl().addAccountListener(accountListener);
    }
    
    @Override public void onStop() {
        super.onStop();
        getControl().removeAccountListener(accountListener);
    }
    
    /**
     * dismiss runs first, so state is saved and subscriptions are dropped before the listener
     * hears about the close.
     */
    public final void closeDialog() {
        dismiss();
        listener.onClose();
    }

    /**
     * The cast to AdapterType is unchecked, and this version always creates an
     * ExpandableAllocationAdapter.
     */
    public AdapterType createAdapter(List<AllocationDetailsItem> items, AllocationAccount selection, AllocationListener listener,
            Runnable onContentChanged, boolean respectPrivacyMode) {
        return (AdapterType)new ExpandableAllocationAdapter(items, selection, onContentChanged, listener.getAccountFilter(), respectPrivacyMode);
    }
    
    public void applyAccountChange(AllocationAccount selectedAccount) {
        // When changeAccount is false, the choice is only reported to the listener and no switch
        // is made.
        if (changeAccount) {
            AllocationDialogController.switchToAllocation(selectedAccount, sendAccountChangeRequest, getContext());
        }
    }
    
    /**
     * Re-reads the filter, replaces all items, re-checks search visibility and reapplies the saved
     * or automatic expansion.
     */
    public final void reloadItems() {
        List<AllocationDetailsItem> items = ExpandableAllocationListAdapter.createItemsUnfiltered(listener.getAccountFilter(), displayMode);
        adapter.setItems(items);
        searchView.setVisibility(adapter.countAllItems() > ExpandableAllocationListAdapter.autoExpandLimit ? View.VISIBLE : View.GONE);
        restoreExpandedGroups();
    }

    public final void restoreExpandedGroups() {
        String savedState = getSavedExpandedGroups(displayMode.isSecondaryChooser());
        // Falls back to auto-expansion when nothing is saved or restoring fails. The budget is the
        // visible rows minus 3, so 32 rows allow 29.
        if (BaseUtils.isEmpty(savedState) ? true : !adapter.restoreExpanded(savedState)) {
            int expandCount = getVisibleItemCount() -3;
            adapter.autoExpand(expandCount);
        }
    }

    public final void saveExpandedGroups(boolean useAccountDisplayId) {
        AppSettings settings = UserPersistentStorage.getInstance();
        // Without storage, the expansion state is not saved.
        if (settings != null) {
            if (useAccountDisplayId) {
                settings.setAllocationGroupsSecondaryExpandState(adapter.getExpandedIds());
            } else {
                settings.setAllocationGroupsExpandState(adapter.getExpandedIds());
            }
        }
    }
    
    public AllocationAccount getSelectedAccount() {
        // The Bundle's account when present, otherwise whatever AccountChoicerView resolves.
        return AccountChoicerView.getSelectedAccountOrGlobal(selectedAccount);
    }
    
    public final AccountSelectionListener accountListener = new AccountSelectionListener() {
        @Override public void accountSelected(AllocationAccount account) {
            // Any account selection redraws the list so the selected row follows it. The redraw is
            // posted through the platform.
            BaseTwsPlatform.post(adapter::notifyDataSetChanged);
        }
    };
}
