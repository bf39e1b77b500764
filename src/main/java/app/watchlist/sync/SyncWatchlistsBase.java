/*
 * Drives a screen that compares local watchlists with watchlists downloaded from cloud storage for
 * a chosen device tab, lets the user tick which to sync or import, and merges them. Selecting a
 * tab calls switchDevice, which clears adapters and panels, shows progress dialog 54 and hands a
 * download to CloudWorker. rebuildWatchlists takes a list of remote pages, partitions it against
 * writable local pages into two selection adapters and chooses which buttons show. A sync, import
 * or merge button sets selectedMode and calls mergeWatchlists, whose save callback chain ends by
 * rebuilding the lists and calling onWatchlistsMerged, which subclasses implement. Lifecycle hooks
 * attach the downloader to the host view and save or restore the tab, mode, info text, adapter
 * pages, selections and truncation lines in a Bundle.
 */
package app.watchlist.sync;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import atws.shared.persistent.AppSettings;
import atws.shared.persistent.QuotePagePersistentItem;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.ui.FinishSafeProgressDialog;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import app.dialog.MessageDialog;
import app.ids.AttrIds;
import app.ids.StringIds;
import app.ids.ViewIds;
import app.cloud.CloudStorage;
import app.cloud.CloudWorker;
import app.quotes.PageTracker;
import app.resources.AndroidResources;
import control.Control;

import utils.CommonUtils2;

/**
 * Common logic for synchronizing watchlists between the local application
 * and cloud storage.
 */
public abstract class SyncWatchlistsBase {
    /**
     * Set in onViewCreated; its activity shows dialogs and toasts and runs UI callbacks, so most
     * methods need onViewCreated to have run first.
     */
    public WatchlistImportView fragmentHost;
    /**
     * Created in onCreateDialog for id 54 and null until then; setProgress and onStart skip their
     * work while it is null.
     */
    public ProgressDialog progressDialog;
    public View rootView;
    /**
     * Mode that switchDevice resets selectedMode to; the sync and import buttons also merge with
     * this id.
     */
    public static final int DEFAULT_MODE = StringIds.eh;
    /**
     * Mode last chosen by a mode button; rebuildWatchlists passes it to
     * WatchlistManager.partitionWatchlists.
     */
    public Integer selectedMode = DEFAULT_MODE;
    // mode id of the selected device tab
    public Integer selectedDeviceId;
    public TabLayout tabLayout;
    public WatchlistSelectionAdapter localAdapter;
    /**
     * Titles of the tabs in order; index i pairs with TAB_MODE_IDS[i], so both arrays must keep
     * the same length and order.
     */
    public static final Integer[] TAB_TITLE_IDS = {
            StringIds.y7,
            StringIds.z7,
            StringIds.A7,
    };

    /**
     * Mode id for each tab position; getTabModeIds maps a tab to its mode and indexOfMode maps a
     * mode back to its tab.
     */
    public static final Integer[] TAB_MODE_IDS = {
            StringIds.f5,
            StringIds.dl,
            StringIds.Wl,
    };

    public Button syncButton;
    public Button importButton;
    public Button mergeButton;

    /**
     * Text currently shown in the info area, null once hidden; onSaveState stores it so
     * restoreState can show it again.
     */
    public String infoText;

    public WatchlistSelectionAdapter remoteAdapter;

    public View syncPanel;
    public View localPanel;
    public View remotePanel;
    public View watchlistsPanel;
    public MessageDialog messageDialog;
    /**
     * Truncation lines from the last merge while the message dialog is pending; set by
     * showTruncateDialog, cleared by the dialog's button, and saved in onSaveState.
     */
    public ArrayList<String> truncateInfo;
    /**
     * Source of local watchlists, the account id and the save-to-cloud flag, and the target of
     * savePages.
     */
    public AppSettings storage = UserPersistentStorage.getInstance();

    public static void selectDevice(SyncWatchlistsBase syncWatchlistsBase, int selectedModeId) {
        syncWatchlistsBase.switchDevice(selectedModeId);
    }

    /**
     * Returns the stored mode from WatchlistManager, not DEFAULT_MODE.
     */
    public static int getDefaultMode() {
        return readStoredMode();
    }

    /**
     * Rebuild watchlists in the adapters, new watchlists retrieved from cloud storage.
     * @param remoteWatchlists - watchlists retrieved from cloud storage.
     * @param keepState - whether we should keep state of the adapters or not.
     */
    public void rebuildWatchlists(List<QuotePagePersistentItem> remoteWatchlists, boolean keepState) {
        CommonUtils2.logMessage("handleRebuildWatchlists remoteWatchlists=" + remoteWatchlists);
        // An empty remote list leaves panels and adapters as they are and only shows the message
        // built by showCloudEmptyInfo.
        if (remoteWatchlists.isEmpty()) {
            CommonUtils2.logWarning("Configuration with no watchlists retrieved from cloud");
            showCloudEmptyInfo();
        } else {
            WatchlistSelectionAdapter oldLocalAdapter = localAdapter;
            WatchlistSelectionAdapter oldRemoteAdapter = remoteAdapter;
            // Checked states are read from the old adapters before they are replaced; with
            // keepState false both arrays stay null and the preselection rules below apply
            // instead.
            boolean[] sync = keepState && oldLocalAdapter != null ? oldLocalAdapter.getCheckedStates() : null;
            boolean[] imp = keepState && oldRemoteAdapter != null ? oldRemoteAdapter.getCheckedStates() : null;
            watchlistsPanel.setVisibility(View.VISIBLE);
            List<QuotePagePersistentItem> localWatchlists = getLocalWatchlists();
            CommonUtils2.logMessage(" localWatchlists=" + localWatchlists);
            // Read-only local pages are dropped here, so they appear in neither list.
            localWatchlists = filterWritable(localWatchlists);
            CommonUtils2.logMessage(" without readonly localWatchlists=" + localWatchlists);

            List<WatchlistSelectionItem> selectLocal = new ArrayList<>();
            List<WatchlistSelectionItem> selectRemote = new ArrayList<>();
            // Fills selectLocal and selectRemote from both page lists according to selectedMode.
            WatchlistManager.partitionWatchlists(selectedMode, localWatchlists, remoteWatchlists, selectLocal, selectRemote);

            boolean hasUnchecked = false;

            if (!selectLocal.isEmpty()) {
                localAdapter = createAdapter(localPanel, selectLocal);
                // True when at least one local item is not disabled; this decides which buttons
                // show below.
                hasUnchecked = hasUnchecked(selectLocal);
                // Kept checks win over preselection; without them, the f5 tab preselects local
                // items from the account id.
                if (sync != null) {
                    localAdapter.setSelection(sync);
                } else if (selectedDeviceId != null
                        && selectedDeviceId == StringIds.f5) {
                    // preselect local watchlists based on the selected account
                    boolean[] selection = WatchlistManager.buildSelection(storage.getAccountId(), selectLocal);
                    localAdapter.setSelection(selection);
                }
            } else {
                hideLocalPanel();
            }
            // With remote items the empty placeholder Qb is hidden and the list container gc is
            // shown, the reverse of showEmptyRemote.
            if (!selectRemote.isEmpty()) {
                ((View) remotePanel.findViewById(ViewIds.Qb)).setVisibility(View.GONE);
                ((View) remotePanel.findViewById(ViewIds.gc)).setVisibility(View.VISIBLE);
                remoteAdapter = createAdapter(remotePanel, selectRemote);
                if (imp != null) {
                    remoteAdapter.setSelection(imp);
                } else if (selectedDeviceId != null
                        && selectedDeviceId == readStoredMode()
                        && !storage.isSaveWatchlistToCloud()) {
                    // select remote watchlists up to the allowed maximum if sync is not enabled
                    boolean[] selection = new boolean[selectRemote.size()];
                    int cnt = countSyncable();
                    // Ticks items from the front. With cnt non-expanded local pages, if all remote
                    // items plus cnt exceed the limit, only the first limit minus cnt are ticked;
                    // e.g. with a limit of 10 and cnt 7, five remote items give three ticked,
                    // while two remote items give both ticked.
                    Arrays.fill(selection, 0, selection.length + cnt > getMaxWatchlists() ? getMaxWatchlists() - cnt : selection.length, true);
                    remoteAdapter.setSelection(selection);
                }
            } else {
                showEmptyRemote();
            }

            // hasUnchecked can only be true when selectLocal is non-empty, so the panel is hidden
            // exactly when both lists are empty.
            if (!hasUnchecked && selectRemote.isEmpty() && selectLocal.isEmpty()) {
                watchlistsPanel.setVisibility(View.GONE);
            }
            syncPanel.setVisibility(View.VISIBLE);
            // When some local item is enabled the merge and import buttons show instead of sync;
            // otherwise only sync shows.
            syncButton.setVisibility(hasUnchecked ? View.GONE : View.VISIBLE);
            mergeButton.setVisibility(hasUnchecked ? View.VISIBLE : View.GONE);
            importButton.setVisibility(hasUnchecked ? View.VISIBLE : View.GONE);
            // updateButtons reads the adapters, so it runs only if at least one adapter was just
            // created.
            if (!selectLocal.isEmpty() || !selectRemote.isEmpty()) {
                updateButtons();
            }
        }
    }

    /**
     * Start importing/downloading configuration from cloud.
     * @param deviceId - download configuration from this device.
     */
    public final void importDeviceConfiguration(final int deviceId) {
        final WatchlistDownloader downloader = WatchlistDownloader.getInstance();
        // Resetting first lets an existing progress dialog start from the downloader's fresh
        // progress.
        downloader.reset();
        if(progressDialog != null) {
            progressDialog.setProgress(downloader.getProgress());
        }
        // 54 is the import progress dialog
        fragmentHost.getActivity().showDialog(54);

        // The cloud storage from Control can be null by the time this runs; then nothing is
        // downloaded and only a debug line is logged.
        CloudWorker.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                CloudStorage cloudStorageManager = Control.getInstance().getCloudStorage();
                if (cloudStorageManager == null) {
                    CommonUtils2.logDebug("'importDeviceConfiguration' failed since CloudStorageManager is already destroyed.");
                    return;
                }
                // WatchlistManager turns the device id into a file key, and the downloader
                // receives the result.
                cloudStorageManager.downloadDefault(WatchlistManager.deviceFileKey(deviceId), downloader);
            }
        });
    }

    /**
     * Setup button which starts the merge process when is pressed.
     * @param button - button to setup.
     * @param modeId - merge as this mode id.
     */
    public final void setupModeButton(Button button, final int modeId) {
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // selectedMode is stored before merging, so the merge and any later saved state
                // use the same mode.
                setSelectedMode(SyncWatchlistsBase.this, modeId);
                mergeMode(SyncWatchlistsBase.this, getSelectedMode(SyncWatchlistsBase.this));
            }
        });
    }

    /**
     * Setup tabs. where user can select from which configuration to import watchlists.
     * @param tabLayout - the tab layout to setup;
     */
    public final void setupTabs(TabLayout tabLayout) {
        for (int i = 0; i < TAB_TITLE_IDS.length; i++) {
            // Tabs are added unselected, so adding them selects no tab.
            tabLayout.addTab(tabLayout.newTab().setText(AndroidResources.getString(TAB_TITLE_IDS[i])), false);
        }
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                final int tabIndex = tab.getPosition();
                int selectedModeId = getTabModeIds()[tabIndex];
                // A tab restarts the download only when no device is selected yet or its mode
                // differs from selectedDeviceId; restoreState relies on this by setting
                // selectedDeviceId before selecting the tab.
                if (getSelectedDeviceId(SyncWatchlistsBase.this) == null || getSelectedDeviceId(SyncWatchlistsBase.this) != null && getSelectedDeviceId(SyncWatchlistsBase.this) != selectedModeId) {
                    selectDevice(SyncWatchlistsBase.this, selectedModeId);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }

    public static Integer[] getTabModeIds() {
        return TAB_MODE_IDS;
    }

    /**
     * Restore previously saved state.
     * @param savedInstanceState - bundle which has state saved.
     */
    public void restoreState(Bundle savedInstanceState) {
        // Nothing to restore on a fresh start; onViewCreated then picks the initial tab.
        if (savedInstanceState == null) {
            return;
        }
        // getInt yields 0 for a missing key, so 0 means no device tab was saved.
        int selectedDevice = savedInstanceState.getInt("KEY_SELECTED_DEVICE");
        if(selectedDevice != 0) {
            // Set before selecting the tab, so the tab listener sees the same device and skips a
            // new download.
            this.selectedDeviceId = selectedDevice;
            this.tabLayout.getTabAt(indexOfMode(selectedDevice)).select();
        }
        // Becomes 0 if the key is missing.
        this.selectedMode = savedInstanceState.getInt("KEY_SELECTED_MODE");

        String savedInfoText = savedInstanceState.getString("KEY_INFO_TEXT");
        // The info text is shown only when isNotEmpty returns true for it; onSaveState applies the
        // same test before saving it.
        if(app.text.CommonUtils2.isNotEmpty(savedInfoText)) {
            showInfo(savedInfoText);
        }
        String serializeWatchlists = savedInstanceState.getString("KEY_REMOTE_WATCHLISTS");
        if(app.text.CommonUtils2.isNotEmpty(serializeWatchlists)) {
            List<QuotePagePersistentItem> remoteWatchlists = QuotePagePersistentItem.parseAll(serializeWatchlists);
            // Lists are rebuilt from the saved pages without keeping old checks, then the saved
            // selections are applied on top; applySelection ignores a null adapter or array.
            rebuildWatchlists(remoteWatchlists, false);
            applySelection(localAdapter, savedInstanceState.getBooleanArray("KEY_SYNC_SELECTION"));
            applySelection(remoteAdapter, savedInstanceState.getBooleanArray("KEY_IMPORT_SELECTION"));
        }
        // A pending truncation message is shown again; the dialog's button clears truncateInfo.
        truncateInfo =  savedInstanceState.getStringArrayList("KEY_TRUNCATE_INFO");
        if (truncateInfo != null) {
            showTruncateDialog(truncateInfo);
        }
    }

    /**
     * Checks that user does not select more then maximum allowed watchlists to sync.
     * @return - true if maximum watchlists number is exceeded.
     */
    public boolean checkWatchlistLimit() {
        int current = countSyncable();
        boolean limitExceeded = false;
        // Counts all non-expanded local pages plus every checked remote item; e.g. with a limit of
        // 10, eight local pages and three checked remote items exceed it. Without a remote adapter
        // only the local count is compared.
        if (remoteAdapter != null && current + remoteAdapter.countChecked() > getMaxWatchlists()) {
            limitExceeded = true;
        } else if (current > getMaxWatchlists()) {
            limitExceeded = true;
        }
        if (limitExceeded) {
            Toast.makeText(fragmentHost.getActivity(), AndroidResources.getFormattedString(StringIds.Fe, Integer.toString(getMaxWatchlists())), Toast.LENGTH_SHORT).show();
        }
        return limitExceeded;
    }

    /**
     * Returns the dialog for the given id.
     * @param id - dialog id: 54 for the import progress dialog, 53 for the message dialog.
     * @return - dialog for the id or null.
     */
    public Dialog onCreateDialog(int id) {
        if(id == 54) {
            // A new progress dialog is made for each creation of 54 and kept in progressDialog so
            // setProgress can update it.
            progressDialog = createProgressDialog();
            // Cancelling the dialog finishes the shared downloader.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    WatchlistDownloader.getInstance().finish();
                }
            });
            // Starts from the downloader's current progress.
            progressDialog.setProgress(WatchlistDownloader.getInstance().getProgress());
            return progressDialog;
        } else if (id == 53) {
            // The message dialog is built at the end of onViewCreated; before that this returns
            // null.
            return messageDialog;
        }
        return null;
    }

    public static Integer getSelectedDeviceId(SyncWatchlistsBase syncWatchlistsBase) {
        return syncWatchlistsBase.selectedDeviceId;
    }

    /**
     * Initialize/restore the state of the fragment.
     * @param fragment            - Fragment which hosts the watchlists importing user interface.
     * @param rootView            - Root UI element.
     * @param savedInstanceState  - Saved state of the fragment from previous pause.
     */
    public void onViewCreated(WatchlistImportView fragment, View rootView, Bundle savedInstanceState) {
        this.fragmentHost = fragment;
        this.rootView = rootView;

        // All views are looked up before setupTabs and hidePanels, which use them.
        tabLayout = (TabLayout) findView(ViewIds.Pb);
        syncButton = (Button) findView(ViewIds.Nb);
        importButton = (Button) findView(ViewIds.Df);
        mergeButton = (Button) findView(ViewIds.w3);
        syncPanel = findView(ViewIds.B4);
        localPanel = findView(ViewIds.ck);
        remotePanel = findView(ViewIds.Ob);
        watchlistsPanel = findView(ViewIds.dk);

        setupTabs(tabLayout);

        ((TextView) localPanel.findViewById(ViewIds.tm)).setText(StringIds.Ql);
        ((TextView) remotePanel.findViewById(ViewIds.tm)).setText(StringIds.hc);

        // Sync and import both merge with StringIds.eh; only the merge button uses StringIds.g0.
        setupModeButton(syncButton, StringIds.eh);
        setupModeButton(importButton, StringIds.eh);
        setupModeButton(mergeButton, StringIds.g0);

        // Panels stay hidden until watchlists are rebuilt.
        hidePanels();

        if (savedInstanceState == null) {
            // no saved state: select the tab of the selected account or of the stored mode
            int selectModeId = storage.getAccountId() != null ?
                    StringIds.f5 :
                    readStoredMode();
            // With an account id the f5 tab is chosen, otherwise the stored mode's tab; selecting
            // it fires the tab listener, which calls switchDevice and starts a download.
            if (selectModeId >= 0) {
                int index = indexOfMode(selectModeId);
                // indexOfMode returns a tab position, or the given mode id when no tab matches.
                if(index >= 0) {
                    tabLayout.getTabAt(index).select();
                }
            }
        }

        // Id 53 is the id onCreateDialog answers with this dialog.
        final MessageDialog dialog = new MessageDialog(fragmentHost.getActivity(), 53, true, false);
        dialog.setMessage(AndroidResources.getString(StringIds.gg), new Runnable() {
            @Override
            public void run() {
                // Clearing truncateInfo keeps the message from being saved and shown again after a
                // restore.
                setTruncateInfo(SyncWatchlistsBase.this, null);
                dialog.dismiss();
            }
        });

        messageDialog = dialog;
    }

    /**
     * Detaches the downloader from the view.
     */
    public void onPause() {
        // The downloader is detached from the host view while paused; onResume attaches it again.
        WatchlistDownloader downloader = WatchlistDownloader.getInstance();
        if(downloader != null) {
            downloader.setView(null);
        }
    }

    /**
     * Attaches the downloader to the view if the progress dialog was created.
     */
    public void onStart(Bundle savedInstanceState) {
        // Reattaches only once dialog 54 has been created.
        if(progressDialog != null) {
            WatchlistDownloader.getInstance().setView(fragmentHost);
        }
    }

    /**
     * Attaches the downloader to the current view.
     */
    public void onResume() {
        WatchlistDownloader downloader = WatchlistDownloader.getInstance();
        if(downloader != null) {
            downloader.setView(fragmentHost);
        }
    }

    /**
     * Save the current state.
     * @param outState  - bundle to save the state to.
     *                  It is restored in {@link #restoreState(android.os.Bundle)}.
     */
    public void onSaveState(Bundle outState) {
        // Written only when set; restoreState reads a missing int as 0.
        if (selectedDeviceId != null) {
            outState.putInt("KEY_SELECTED_DEVICE", selectedDeviceId);
        }
        outState.putInt("KEY_SELECTED_MODE", selectedMode);

        if(app.text.CommonUtils2.isNotEmpty(infoText)) {
            outState.putString("KEY_INFO_TEXT", infoText);
        }
        // Pages currently held by both adapters; when there are none, neither the pages nor the
        // selection arrays are saved.
        Vector<QuotePagePersistentItem> remoteWatchlists = WatchlistManager.extractAdapterWatchlists(localAdapter, remoteAdapter);
        if(!remoteWatchlists.isEmpty()) {
            outState.putString("KEY_REMOTE_WATCHLISTS", QuotePagePersistentItem.serializeAll(remoteWatchlists));
            // Check arrays are saved per adapter so restoreState can reapply them after rebuilding
            // from the same pages.
            if(localAdapter != null) {
                outState.putBooleanArray("KEY_SYNC_SELECTION", localAdapter.getCheckedStates());
            }
            if(remoteAdapter != null) {
                outState.putBooleanArray("KEY_IMPORT_SELECTION", remoteAdapter.getCheckedStates());
            }
        }
        if (truncateInfo != null) {
            outState.putStringArrayList("KEY_TRUNCATE_INFO", truncateInfo);
        }
    }

    /**
     * Drops both adapters and hides all panels before the new download, and resets selectedMode to
     * DEFAULT_MODE so an earlier mode choice does not carry over to the new device.
     */
    public final void switchDevice(int deviceId) {
        remoteAdapter = null;
        localAdapter = null;
        hidePanels();

        selectedDeviceId = deviceId;
        selectedMode = DEFAULT_MODE;
        importDeviceConfiguration(deviceId);
    }

    public static int readStoredMode() {
        return WatchlistManager.readStoredMode();
    }

    public static ArrayList setTruncateInfo(SyncWatchlistsBase syncWatchlistsBase, ArrayList arrayList) {
        syncWatchlistsBase.truncateInfo = arrayList;
        return arrayList;
    }

    public static Integer getSelectedMode(SyncWatchlistsBase syncWatchlistsBase) {
        return syncWatchlistsBase.selectedMode;
    }

    public static Integer setSelectedMode(SyncWatchlistsBase syncWatchlistsBase, Integer modeId) {
        syncWatchlistsBase.selectedMode = modeId;
        return modeId;
    }

    public static void mergeMode(SyncWatchlistsBase syncWatchlistsBase, int mode) {
        syncWatchlistsBase.mergeWatchlists(mode);
    }

    /**
     * showTruncateDialog does nothing for an empty list.
     */
    public static void showTruncateInfo(SyncWatchlistsBase syncWatchlistsBase, ArrayList arrayList) {
        syncWatchlistsBase.showTruncateDialog(arrayList);
    }

    /**
     * Limit on local plus imported pages, taken from PageTracker.MAX_PAGES.
     */
    public final int getMaxWatchlists() {
        return PageTracker.MAX_PAGES;
    }

    /**
     * Counts every local page that is not expanded, read-only ones included; returns 0 when
     * storage has no page list.
     */
    public final int countSyncable() {
        int res = 0;
        List<QuotePagePersistentItem> watchlists = getLocalWatchlists();
        if (watchlists != null) {
            for (QuotePagePersistentItem w : watchlists) {
                if (!w.isExpanded()) {
                    res++;
                }
            }
        }
        return res;
    }

    /**
     * Clearing infoText keeps onSaveState from saving hidden text.
     */
    public final void hideInfo() {
        ((View) findView(ViewIds.Xb)).setVisibility(View.GONE);
        infoText = null;
    }

    /**
     * Also hides and clears the info text.
     */
    public final void hidePanels() {
        syncPanel.setVisibility(View.GONE);
        localPanel.setVisibility(View.GONE);
        remotePanel.setVisibility(View.GONE);
        watchlistsPanel.setVisibility(View.GONE);
        hideInfo();
    }

    public static AppSettings getStorage(SyncWatchlistsBase syncWatchlistsBase) {
        return syncWatchlistsBase.storage;
    }

    public static void runOnUi(SyncWatchlistsBase syncWatchlistsBase, Runnable runnable) {
        syncWatchlistsBase.runOnUiThread3(runnable);
    }

    /**
     * Posts to the host activity's UI thread; fragmentHost must have been set in onViewCreated.
     */
    public final void runOnUiThread3(Runnable run) {
        fragmentHost.getActivity().runOnUiThread(run);
    }

    /**
     * Ignored until the progress dialog exists.
     */
    public void setProgress(int progress) {
        if(progressDialog!= null) {
            progressDialog.setProgress(progress);
        }
    }

    public static WatchlistImportView getFragmentHost(SyncWatchlistsBase syncWatchlistsBase) {
        return syncWatchlistsBase.fragmentHost;
    }

    /**
     * infoText mirrors the shown text so onSaveState can keep it.
     */
    public final void showInfo(String text) {
        ((View) findView(ViewIds.Xb)).setVisibility(View.VISIBLE);
        ((TextView) findView(ViewIds.Wb)).setText(text);
        infoText = text;
    }

    /**
     * Called if from cloud we recevie no watchlists to sync or import.
     */
    public void showCloudEmptyInfo() {
        // The selected device's mode id is used as a string resource; its lowercased text fills
        // the first two slots of StringIds.xo, and the third is vo for the f5 tab or wo for any
        // other.
        int modeId = selectedDeviceId;
        String modeString = AndroidResources.getString(modeId).toLowerCase();
        String changeTo = AndroidResources.getString(modeId == StringIds.f5 ? StringIds.vo : StringIds.wo);
        String message = AndroidResources.getFormattedString(StringIds.xo, new String[]{modeString, modeString, changeTo});
        showInfo(message);
    }

    /**
     * Creates and populate {@link WatchlistSelectionAdapter} from code and shows it on device.
     * @param rootView - rootview to populate adapter for.
     * @param watchlists - watchlists to put in the adapter.
     * @return - created adapter.
     */
    public final WatchlistSelectionAdapter createAdapter(View rootView, List<WatchlistSelectionItem> watchlists) {
        // Makes the panel visible and fills its gc container from the items.
        rootView.setVisibility(View.VISIBLE);
        WatchlistSelectionAdapter createdAdapter = new WatchlistSelectionAdapter(fragmentHost, watchlists);
        createdAdapter.populate((LinearLayout) rootView.findViewById(ViewIds.gc));
        return createdAdapter;
    }

    /**
     * Applies sync/import watchlist selection state set to the adapter.
     * @param adapter   - adapter to apply selection to.
     * @param selection - selection to set to the adapter.
     */
    public final void applySelection(WatchlistSelectionAdapter adapter, boolean[] selection) {
        // A null adapter or null selection leaves things unchanged.
        if(adapter != null && selection != null) {
            adapter.setSelection(selection);
        }
    }

    /**
     * Enables disables sync/merge/import buttons depinding on current selection.
     */
    public void updateButtons() {
        // Any checked enabled item in either adapter enables all three buttons; with no adapters
        // they are disabled.
        boolean selected = localAdapter != null && localAdapter.hasCheckedEnabledItem() ||
                remoteAdapter != null && remoteAdapter.hasCheckedEnabledItem();

        syncButton.setEnabled(selected);
        mergeButton.setEnabled(selected);
        importButton.setEnabled(selected);
    }

    public final void showEmptyRemote() {
        remotePanel.setVisibility(View.VISIBLE);
        (remotePanel.findViewById(ViewIds.Qb)).setVisibility(View.VISIBLE);
        (remotePanel.findViewById(ViewIds.gc)).setVisibility(View.GONE);
        // Dropping the adapter makes later checks and extraction see no remote items.
        remoteAdapter = null;
    }

    /**
     * Same view as localPanel; dropping localAdapter makes updateButtons and mergeWatchlists
     * ignore local items.
     */
    public final void hideLocalPanel() {
        findView(ViewIds.ck).setVisibility(View.GONE);
        localAdapter = null;
    }

    /**
     * True when at least one item is not disabled; an empty list gives false.
     */
    public final boolean hasUnchecked(List<WatchlistSelectionItem> items) {
        for (WatchlistSelectionItem item : items) {
            if (!item.isDisabled())
                return true;
        }
        return false;
    }

    public final ProgressDialog createProgressDialog() {
        Activity activity = fragmentHost.getActivity();

        TypedValue tv = new TypedValue();
        // The dialog theme comes from theme attribute AttrIds.a resolved on the activity; the back
        // key can cancel the dialog but an outside touch cannot.
        activity.getTheme().resolveAttribute(AttrIds.a, tv, true);
        ProgressDialog progressDialog = new FinishSafeProgressDialog(activity, tv.resourceId);
        progressDialog.setMessage(AndroidResources.getString(StringIds.H5));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(true);
        return progressDialog;
    }

    /**
     * Configuration import was finished it means that progress dialog should be dismissed.
     * @param disableSync - whether to disable sync or not
     */
    public void onImportDone(boolean disableSync) {
        // removeDialog discards the cached dialog 54, so the next showDialog(54) creates it anew.
        fragmentHost.getActivity().removeDialog(54);
        if(disableSync) {
            showInfo(AndroidResources.getString(StringIds.m6));
        }
    }

    /**
     * Shows the information about truncation done during the merge.
     * @param arrayList         - truncation information lines.
     */
    public final void showTruncateDialog(ArrayList<String> arrayList) {
        // An empty list shows nothing and leaves truncateInfo as it was; otherwise the lines
        // follow the Kc heading one per line and are kept for onSaveState.
        if(!arrayList.isEmpty()) {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(AndroidResources.getString(StringIds.Kc));
            for (String str : arrayList) {
                stringBuilder.append("\n");
                stringBuilder.append(str);
            }
            truncateInfo = arrayList;
            messageDialog.setMessage(stringBuilder.toString());
            messageDialog.show();
        }
    }

    /**
     * Eliminate from list all wathchlists which are readonly and can't be affected by sync/merge or import.
     * @param watchlists        - watchlists to eliminate readonly watchlists from.
     * @return                  - result which does not have no readonlly wathchlists.
     */
    public final List<QuotePagePersistentItem> filterWritable(List<QuotePagePersistentItem> watchlists) {
        // Builds a new list; the input list is not modified.
        List<QuotePagePersistentItem> all = new ArrayList<>();
        for (QuotePagePersistentItem w : watchlists) {
            if (!w.isReadOnly()) {
                all.add(w);
            }
        }
        return all;
    }

    public View findView(int viewId) {
        return rootView.findViewById(viewId);
    }

    public final List<QuotePagePersistentItem> getLocalWatchlists() {
        return storage.getQuotePages();
    }

    /**
     * Returns the matching tab position, or the given mode id itself when no tab has that mode.
     */
    public final int indexOfMode(int modeId) {
        for (int index = 0; index < TAB_MODE_IDS.length; index++) {
            final int eachModeId = TAB_MODE_IDS[index];
            if (modeId == eachModeId) {
                return index;
            }
        }
        return modeId;
    }

    public final void mergeWatchlists(int modeId) {
        CommonUtils2.logMessage("handleMerge(modeId=" + modeId + ")");
        // Adapter pages are captured before merging; MergeDoneRunnable later rebuilds the lists
        // from this snapshot.
        Vector extractAdapterWatchlists = WatchlistManager.extractAdapterWatchlists(localAdapter, remoteAdapter);
        CommonUtils2.logMessage(" extractAdapterWatchlists=" + extractAdapterWatchlists);
        Vector toSync = new Vector();
        Vector toImport = new Vector();
        WatchlistManager.collectSelected(localAdapter, toSync, true);
        CommonUtils2.logMessage(" toSync=" + toSync);
        WatchlistManager.collectSelected(remoteAdapter, toImport, true);
        CommonUtils2.logMessage(" toImport=" + toImport);
        List pageNames = null;
        // Page names are collected only for the f5 tab; otherwise SaveWatchlistsRunnable receives
        // null.
        if (selectedDeviceId != null && selectedDeviceId == StringIds.f5) {
            pageNames = WatchlistManager.collectPageNames(localAdapter, remoteAdapter);
        }
        CommonUtils2.logMessage(" pageNames=" + pageNames);
        ArrayList truncateInfo = new ArrayList<>();
        // mergeAll combines the current local pages with the picks under modeId and adds any
        // truncation lines to truncateInfo.
        Vector merged = WatchlistManager.mergeAll(this.getLocalWatchlists(), toSync, toImport, modeId, truncateInfo);
        CommonUtils2.logMessage(" merge()... runcateInfo=" + truncateInfo);
        CommonUtils2.logMessage(" userPersistentStorage.saveQuotePages()... merged=" + merged);
        // SaveWatchlistsRunnable carries the snapshot, mode, page names and truncation lines to
        // the steps after the save.
        this.storage.savePages(merged, new SaveWatchlistsRunnable(this, pageNames, modeId, extractAdapterWatchlists, truncateInfo));
    }

    /**
     * MergeDoneRunnable calls this on the UI thread after the lists are rebuilt and truncation
     * lines shown.
     */
    public abstract void onWatchlistsMerged();
}
