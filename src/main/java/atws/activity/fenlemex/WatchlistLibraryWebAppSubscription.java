/*
 * Connects the watchlist and scanner library web page to native tab storage. Messages from the
 * page pass through formatMessage. Actions the page asks for pass through handleCustomMessage,
 * which either forwards them wrapped for the server or carries them out locally through
 * WatchlistToCcpStorageMgr. Local outcomes go back to the page as SUCCESS or FAIL action responses
 * keyed by the request id, while the user sees a snackbar or toast and the current quote pages
 * reload. A single progress state, m_loadingState, is started before slow adds and cleared by
 * their callbacks, by PR messages and on resume. Header data and dialog closing that arrive before
 * the fragment exists are parked in fields and applied later, and BulkDeleteProcessor chains local
 * removal of open items before sending one delete request per item and showing a summary.
 */
package atws.activity.fenlemex;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.Pair;
import android.view.View;
import android.widget.Toast;

import atws.activity.base.BaseActivity;
import atws.activity.base.BaseActivityDelegate;
import atws.activity.base.CollapseManager;
import atws.activity.customereffortscore.BaseCustomerEffortScoreBottomSheet;
import atws.activity.navmenu.NavigationDrawerHelper;
import atws.activity.quotes.edit.QuoteTabEditActivity;
import atws.activity.melneno.BackPressMessage;
import atws.activity.melneno.WebDrivenSubscription;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.StateDialogSubscription;
import atws.shared.activity.quotes.QuotePageType;
import atws.shared.fenlemex.WatchlistToCcpStorageMgr;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.InputValidator;
import atws.shared.util.RequestCodes;

import app.holders.QuotesSubscriptionHolder;
import app.locale.LocalizedStrings;
import app.message.MessageProxy;
import atws.app.TwsApp;
import app.navigation.AppPlatformHolder;
import app.quotes.PageTracker;
import app.quotes2.QuotesSubscription;
import app.resources.AndroidResources;
import app.contract3.JsonCallbackAdapter;
import app.scanner.ScannerManager;
import app.store.ScannerDetails;
import store.ScannerResult;
import app.store.SettingsStore;
import common.StringUtil;
import app.ui.AppUiUtil;

import control.Control;

import utils.Callback;
import utils.CommonUtils2;

import melneno.HandshakePayload;
import melneno.JsInjectionPayload;
import melneno.WebDrivenCommand;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs on BaseActivity screens; the WATCHLIST command type and the watchlist.html page name
 * identify this subscription to the shared web-driven base class.
 */
public class WatchlistLibraryWebAppSubscription extends WebDrivenSubscription<BaseActivity> {

    /**
     * Library tab passed with the web app handshake.
     */
    public WatchlistToCcpStorageMgr.LibraryTab m_libraryTab;

    /**
     * Code of the single left header item, sent as the back press action; null if there is none.
     */
    public String m_leftHeaderCode;

    /**
     * Actions started after opening a scanner from configuration succeeded or failed.
     */
    public ActivityState m_successAction;
    public ActivityState m_failureAction;

    /**
     * Shared progress indicator. It is started by the add_scanner and add_watchlist forwards,
     * addWatchlistWithConfirm, createNewScanner and openScannerFromConfiguration. It is cleared by
     * their callbacks, by any PR message in formatMessage, by showConfirmDialog and by
     * hideLoadingState on resume.
     */
    public final StateDialogSubscription.ProgressState m_loadingState = new ProgressState(false, null);
    /**
     * Keeps the way the screen is opened
     */
    public ScreenOpenMode m_screenOpenMode = ScreenOpenMode.FROM_MONITOR;

    /**
     * Callback used when opening a scanner from configuration; created once.
     */
    public Callback<ScannerResult> m_reopenCallback;

    /**
     * Names each library mode as the web app protocol spells it. DUAL gives an empty name, while
     * SCANNERS and WATCHLISTS give their upper-case names; this class itself only ever sends DUAL
     * in its handshake.
     */
    public static enum WebAppMode {
        DUAL {
            @Override
            public String communicationName() {
                return "";
            }
        },
        SCANNERS {
            @Override
            public String communicationName() {
                return "SCANNER";
            }
        },
        WATCHLISTS {
            @Override
            public String communicationName() {
                return "WATCHLIST";
            }
        };

        public abstract String communicationName();
    }

    /**
     * Indicates the root or a submenu page is active.
     */
    public boolean m_rootMenu = true;

    /**
     * Keeps JSON for a deferred reaction on native_header.
     */
    public JSONObject m_pendingNativeHeaderData;

    /**
     * Set to true when the fragment wasn't ready at session start.
     */
    public boolean m_closeDialogsPending;

    public WatchlistLibraryWebAppSubscription(BaseSubscription.SubscriptionKey key) {
        super(key);
    }

    /**
     * Tags every command built for this subscription, including the per-item bulk delete requests
     * that sendDeleteRequests sends through Control.
     */
    @Override
    public WebDrivenCommand.Type getCommandType() {
        return WebDrivenCommand.Type.WATCHLIST;
    }

    /**
     * Each handshake carries whatever m_libraryTab holds at that moment, so setLibraryTab has to
     * run first for the page to receive a tab; the mode is fixed to DUAL.
     */
    @Override public HandshakePayload getHandshakePayload() {
        return new ScannersWebAppRequest(m_libraryTab, WebAppMode.DUAL);
    }

    /**
     * When the last native_header message defined exactly one left item, a back press sends that
     * item's code as a header action so the web page handles its own navigation. In every other
     * case the base back press behaviour applies.
     */
    @Override public BackPressMessage sendBackPress() {
        if (m_leftHeaderCode != null) {
            return new BackPressMessage(sendHeaderAction(m_leftHeaderCode));
        } else {
            return super.sendBackPress();
        }
    }

    /**
     * Mirrors root_menu from the latest native_header message and stays true until a message says
     * otherwise.
     */
    public boolean isRootMenu() {
        return m_rootMenu;
    }

    /**
     * Filters each incoming envelope, which carries a type T and a payload P. HS messages,
     * compared exactly, and IN messages, compared in any case, are dropped. BT and PR actions are
     * either handled here and dropped, or passed on. Unknown types are logged and dropped.
     * Whatever is not consumed comes back as the JSON text of P. A missing T or P raises
     * JSONException, which is logged and turns into a null result.
     */
    @Override public String formatMessage(JSONObject data) {
        String result = null;
        try {
            JSONObject message = data.getJSONObject("P");
            String type = data.getString("T");

            if (CommonUtils2.isExtLogEnabled()) {
                CommonUtils2.logMessage(String.format("WatchlistLibraryWebAppSubscription.preProcessReceivedData: type=%s (data=%s)", type, data));
            }
            if (!CommonUtils2.equalStrings(type, "HS") && !CommonUtils2.equalsIgnoreCaseNullable(type, "IN")) {
                if (CommonUtils2.equalsIgnoreCaseNullable(type, "BT")) {
                    String action = message.getString("action");
                    JSONObject bodyData = message.getJSONObject("data");

                    // add_watchlist is always consumed here. Without confirm text, the watchlist
                    // is added at once if the page limit allows. With confirm text, every field
                    // goes into a Bundle for the confirmation dialog, which is shown on the UI
                    // thread.
                    if (CommonUtils2.equalStrings(action, "add_watchlist")) {
                        JSONObject watchlist = bodyData.getJSONObject("watchlist");

                        String id = watchlist.optString("id");
                        String name = watchlist.optString("name");
                        // read_only is read with getBoolean, unlike the optional id and name, so a
                        // missing or non-boolean value throws and drops the whole message through
                        // the JSONException handler.
                        boolean readOnly = watchlist.getBoolean("read_only");
                        String confirmText = bodyData.optString("confirm_text");
                        String requestId = bodyData.optString("requestID");

                        if (StringUtil.isEmpty(confirmText)) {
                            if (WatchlistToCcpStorageMgr.canAddWatchlist()) {
                                addWatchlistWithConfirm(id, name, readOnly, requestId);
                            } else {
                                showMaxPagesExceededMessage();
                            }
                        } else {
                            // With no activity, no dialog appears and no response is sent for this
                            // request id.
                            final Activity activity = activity();
                            if (activity != null) {
                                final Bundle args = new Bundle();
                                args.putString("confirm_text", confirmText);
                                args.putString("id", id);
                                args.putString("name", name);
                                args.putBoolean("read_only", readOnly);
                                args.putString("requestID", requestId);

                                activity.runOnUiThread(() -> showConfirmDialog(activity, args));
                            }
                        }
                        message = null;
                    } else if (CommonUtils2.equalStrings(action, "add_scanner")) {
                        // A non-empty disabled_text is shown as the error and fails the request
                        // instead of adding the scanner. Both paths consume the message.
                        JSONObject scanner = bodyData.getJSONObject("scanner");

                        String requestId = bodyData.optString("requestID");
                        String errorName = scanner.optString("disabled_text");
                        if (CommonUtils2.isNotEmpty(errorName)) {
                            onAddScannerError(requestId, errorName);
                            message = null;
                        } else {
                            addScanner(scanner.optString("id"), scanner.optString("name"),
                                    scanner.optBoolean("read_only"), requestId);
                            message = null;
                        }
                    } else if (CommonUtils2.equalStrings(action, "context")) {
                        // A context action stays set after the optional local rename, so it is
                        // still returned to the caller. For example, updated_scanner {id 7, name
                        // X} renames item 7 and reloads the pages, and the P object is then
                        // returned as usual. updated_watchlist takes precedence when both keys are
                        // present.
                        JSONObject data2 = bodyData.optJSONObject("updated_watchlist");
                        if (data2 == null) {
                            data2 = bodyData.optJSONObject("updated_scanner");
                        }
                        if (data2 != null) {
                            // rename the item locally and refresh the pages if it was found
                            String itemId = data2.optString("id");
                            String itemNewName = data2.optString("name");
                            if (CommonUtils2.isNotEmpty(itemId) && CommonUtils2.isNotEmpty(itemNewName)
                                    && WatchlistToCcpStorageMgr.renameWatchlist(itemId, itemNewName) != null) {
                                releaseCurrentPage();
                            }
                        }
                    }
                } else if (type.equals("PR")) {
                    // Any PR message ends the pending progress state started when an add was
                    // forwarded. Only the prompt action is consumed; other PR actions pass through
                    // unchanged.
                    if (getCurrentState() == m_loadingState) {
                        clearStateAndNotify(m_loadingState);
                    }

                    String action = message.getString("action");
                    JSONObject bodyData = message.getJSONObject("data");

                    if (CommonUtils2.equalStrings(action, "prompt")) {
                        showPromptDialog(bodyData);
                        message = null;
                    }
                } else {
                    CommonUtils2.logErrorMessage(String.format("WatchlistLibraryWebAppSubscription.preProcessReceivedData: unexpected message type=\"%s\", %s", type, data));
                    message = null;
                }
            } else {
                message = null;
            }

            if (message != null) {
                result = message.toString();
            }
        } catch (JSONException e) {
            CommonUtils2.logMessageWithFlag(e.getMessage(), true);
        }

        return result;
    }

    /**
     * Called from onResumeRefresh so that a progress state left over from before a pause is
     * cleared.
     */
    public void hideLoadingState() {
        clearStateAndNotify(m_loadingState);
    }

    /**
     * Reloads every page of the given quotes subscription with false as the argument.
     * releaseCurrentPage calls this on the UI thread.
     */
    public static void stopPageLoading(QuotesSubscription panel) {
        panel.reloadPages(false);
    }

    public void setScreenOpenMode(ScreenOpenMode screenOpenMode) {
        this.m_screenOpenMode = screenOpenMode;
    }

    /**
     * Actions filtered for this subscription.
     */
    public static final List<String> bulkDeleteActions = Arrays.asList("BULK_DEL");

    /**
     * Hands the BULK_DEL action name to the base class as this subscription's filter list. The
     * list comes from Arrays.asList, so it is fixed-size.
     */
    @Override public List<String> getFilterList() {
        return bulkDeleteActions;
    }

    /**
     * Handles custom actions sent by the web app.
     *
     * @param data   data to process
     * @param action action that needs to be processed
     * @return the message to send, or null if the action was handled here
     */
    @Override
    public String handleCustomMessage(JSONObject data, String action) throws JSONException {
        // delete, get_scanner and both rename actions go to the server unchanged, compared without
        // regard to case.
        if (CommonUtils2.equalsIgnoreCaseNullable(action, "delete")
            || CommonUtils2.equalsIgnoreCaseNullable(action, "get_scanner")
            || CommonUtils2.equalsIgnoreCaseNullable(action, "rename_watchlist")
            || CommonUtils2.equalsIgnoreCaseNullable(action, "rename_scanner")) {
            return wrapIServerMessage(data);
        } else if (CommonUtils2.equalsIgnoreCaseNullable(action, "save_watchlist")
                   || CommonUtils2.equalsIgnoreCaseNullable(action, "save_scanner")) {
            // Saving a new watchlist or scanner is forwarded only while the page limit allows.
            // Otherwise the user is told, nothing is sent and null is returned, with no FAIL
            // response to the web page.
            if (WatchlistToCcpStorageMgr.canAddWatchlist()) {
                return wrapIServerMessage(data);
            }
            // Uses PageTracker.MAX_PAGES as the limit, the same value
            // showMaxPagesExceededMessage shows.
            showMessage(AndroidResources.getFormattedString(R.string.MAXIMUM_NUMBER_OF_PAGES_EXCEEDED,
                    Integer.toString(PageTracker.MAX_PAGES)), false);

            return null;
        } else if (CommonUtils2.equalsIgnoreCaseNullable(action, "add_scanner")) {
            // When the tabs are full, the limit message is shown and, if a request id exists, FAIL
            // is sent back. When there is room, progress starts and the original data is
            // forwarded. The missing-data case and the full case both fall through to the base
            // handler at the end of the method.
            JSONObject bodyData = data.optJSONObject("data");

            if (bodyData == null) {
                CommonUtils2.logErrorMessage("WatchlistLibraryWebAppSubscription.preProcessCustomSentData (add scanner): unexpected data format:" + data);
            } else {
                if (!WatchlistToCcpStorageMgr.canAddWatchlist()) {
                    showMaxPagesExceededMessage();
                    String requestId = bodyData.optString("requestID");

                    if (!CommonUtils2.isNotEmpty(requestId)) {
                        CommonUtils2.logErrorMessage("WatchlistLibraryWebAppSubscription.preProcessCustomSentData (add scanner): failed to send fail-callback since no requestID " + data);
                    } else {
                        sendFailureResponse(requestId);
                    }
                } else {
                    m_loadingState.startAction();
                    return wrapIServerMessage(data).toString();
                }
            }
        } else if (CommonUtils2.equalsIgnoreCaseNullable(action, "add_watchlist")) {
            // Unlike add_scanner, only the action and data fields are rebuilt into a fresh object
            // before wrapping. Every path that does not forward returns null here rather than
            // reaching the base handler.
            JSONObject bodyData = data.optJSONObject("data");

            if (bodyData == null) {
                CommonUtils2.logErrorMessage("WatchlistLibraryWebAppSubscription.preProcessCustomSentData (add watchlist): unexpected data format:" + data);
            } else {
                if (!WatchlistToCcpStorageMgr.canAddWatchlist()) {
                    showMaxPagesExceededMessage();
                    String requestId = bodyData.optString("requestID");

                    if (!CommonUtils2.isNotEmpty(requestId)) {
                        CommonUtils2.logErrorMessage("WatchlistLibraryWebAppSubscription.preProcessCustomSentData (add scanner): failed to send fail-callback since no requestID " + data);
                    } else {
                        sendFailureResponse(requestId);
                    }
                } else {
                    m_loadingState.startAction();
                    JSONObject result = new JSONObject();
                    result.put("action", "add_watchlist");
                    result.put("data", bodyData);
                    return wrapIServerMessage(result);
                }
            }

            return null;
        } else if (CommonUtils2.equalsIgnoreCaseNullable(action, "new_watchlist")) {
            // Deferred until the UI is ready, and the page limit is checked again when the
            // runnable actually runs. Dialog id 103 is the same id that createNewWatchlistDialog
            // passes to createRenameDialog.
            Runnable runnable = new Runnable() {
                @Override public void run() {
                    if (WatchlistToCcpStorageMgr.canAddWatchlist()) {
                        if (activity() != null) {
                            activity().showDialog(103);
                        } else {
                            CommonUtils2.logErrorMessage(
                                    String.format("WatchlistLibraryWebAppSubscription.preProcessCustomSentData: failed to process %s, no activity.", action));
                        }
                    } else {
                        showMaxPagesExceededMessage();
                    }
                }
            };
            BaseUIUtil.runWhenReady(runnable);

            return null;
        } else if (CommonUtils2.equalsIgnoreCaseNullable(action, "close_watchlist")) {
            JSONObject bodyData = data.optJSONObject("data");
            if (bodyData == null) {
                CommonUtils2.logErrorMessage("WatchlistLibraryWebAppSubscription.preProcessCustomSentData: close watchlist unexpected data format:" + data);
            } else {
                // optString turns a missing id or requestID into an empty string, so
                // closeWatchlist still runs with those values.
                closeWatchlist(bodyData.optString("id"), bodyData.optString("requestID"));
            }

            return null;
        } else if (CommonUtils2.equalsIgnoreCaseNullable(action, "manage_tabs")) {
            // manage_tabs opens the tab editor but has no return, so it also reaches the base
            // handler after the chain.
            QuoteTabEditActivity.openTabEditPage(activity());
        } else if (CommonUtils2.equalsIgnoreCaseNullable(action, "new_scanner")) {
            createNewScanner();

            return null;
        } else if (CommonUtils2.equalsIgnoreCaseNullable(action, "close_scanner")) {
            JSONObject bodyData = data.optJSONObject("data");
            if (bodyData == null) {
                CommonUtils2.logErrorMessage("WatchlistLibraryWebAppSubscription.preProcessCustomSentData: close scanner unexpected data format:" + data);
            } else {
                closeScanner(bodyData.optString("id"), bodyData.optString("requestID"));
            }

            return null;
        } else if (CommonUtils2.equalsIgnoreCaseNullable(action, "run_scanner")) {
            JSONObject bodyData = data.optJSONObject("data");
            // What running a scanner does depends on m_screenOpenMode; see runScanner.
            runScanner(bodyData.optString("id"), bodyData.optString("name"), bodyData.optBoolean("read_only"), bodyData.optString("requestID"));

            return null;
        } else if (CommonUtils2.equalsIgnoreCaseNullable(action, "native_header")) {
            parseNativeHeader(data);
            return null;
        } else if (CommonUtils2.equalsIgnoreCaseNullable(action, "bulk_delete")) {
            // The processor starts its whole parse, remove and delete chain from its constructor,
            // so the instance does not need to be kept.
            new BulkDeleteProcessor(data.optJSONObject("data"));
            return null;
        } else {
            // Unknown actions are logged here and then handed to the base handler.
            CommonUtils2.logErrorMessage(String.format("WatchlistLibraryWebAppSubscription.preProcessCustomSentData: action=%s, data=%s", action, data));
        }
        return super.handleCustomMessage(data, action);
    }

    /**
     * Sets the {@link #m_libraryTab} state.
     */
    public void setLibraryTab(WatchlistToCcpStorageMgr.LibraryTab libraryTab) {
        m_libraryTab = libraryTab;
    }

    /**
     * Close scanner by Id, remove related page.
     *
     * @param scannerId - Id of which scanner to be closed
     * @param reqId - unique request id
     */
    public void closeScanner(final String scannerId, final String reqId) {
        // Does nothing while disconnected. On either outcome it sends no response to the web page.
        // Success reloads the pages and names the removed scanner; failure shows a fixed error
        // text.
        if (!Control.getInstance().getAllowedFeatures().isConnected()) {
            return;
        }
        CommonUtils2.logMessage("WatchlistLibraryWebAppSubscription.closeScanner [id = " + scannerId + ", reqId = " + reqId + "]");
        WatchlistToCcpStorageMgr.removeWatchlistById(scannerId, new Callback<String>() {
            @Override public void onSuccess(final String deletedScannerName) {
                releaseCurrentPage();
                showScannerRemovedMessage(deletedScannerName);
            }

            @Override public void onError(String msgId) {
                onCloseScannerError(msgId);
            }
        });
    }

    /**
     * The message id only goes to the log; the user always sees the same localized close error.
     */
    public void onCloseScannerError(String msgId) {
        CommonUtils2.logErrorMessage("Close scanner error: " + msgId);
        showMessage(AndroidResources.getString(R.string.SCANNER_CLOSE_ERROR), false);
    }

    /**
     * Close watchlist by id. Watchlist is made as unSelected - will not be shown on the tabs
     *
     * @param watchlistId   the id, of watchlist, which has to be closed
     * @param requestId the unique request id, string
     */
    public void closeWatchlist(final String watchlistId, final String requestId) {
        // Only the local selection changes, so the watchlist is no longer shown on the tabs.
        // Success and failure are both reported to the web app.
        WatchlistToCcpStorageMgr.removeWatchlistLocally(watchlistId, new Callback<String>() {
            @Override public void onSuccess(final String deletedWatchlistName) {
                // The response is sent first, then the pages reload and the removed name is shown.
                sendSuccessResponse(requestId);
                releaseCurrentPage();
                showWatchlistRemovedMessage(deletedWatchlistName);
            }

            @Override public void onError(String msgId) {
                CommonUtils2.logErrorMessage("Close watchlist error: " + msgId);
                sendFailureResponse(requestId);
            }
        });
    }

    /**
     * Save watchlist on CCP and inform WebApp
     */
    public void runWatchlistSave(ScannerDetails scannerDetails) {
        // Wraps the details in a SaveWatchlistAction and starts it; the actual creation happens in
        // that action's runOnActivity.
        new SaveWatchlistAction(scannerDetails).startAction();
    }

    /**
     * Add scanner by Id if is possible
     *
     * @param scannerId       the scanner Id
     * @param scannerName     readable name
     * @param isFX            the read-only flag
     * @param reqId the internal request id
     */
    public void addScanner(final String scannerId, final String scannerName, final boolean isFX, final String reqId) {
        // While disconnected nothing happens: progress is not cleared and the request gets no
        // response.
        if (!Control.getInstance().getAllowedFeatures().isConnected()) {
            return;
        }
        CommonUtils2.logMessage("WatchlistLibraryWebAppSubscription.addScanner [id = " + scannerId + ", scannerName = " + scannerName + ", readOnly = " + isFX + ", reqId = " + reqId + "]");
        // On success the pages reload and onScannerCreated ends progress and answers SUCCESS. On
        // error the message text goes to onAddScannerError.
        WatchlistToCcpStorageMgr.addWatchlistIfRoom(scannerId, scannerName, isFX, new Callback() {
            @Override public void onSuccess(Object result) {
                releaseCurrentPage();
                onScannerCreated(scannerName, reqId);
            }

            @Override public void onError(String error) {
                onAddScannerError(reqId, error);
            }
        });
    }

    /**
     * Shared error path for the add and run flows. It ends progress, shows the error text, and
     * sends FAIL only when a request id is present.
     */
    public void onAddScannerError(String requestId, String error) {
        CommonUtils2.logErrorMessage("Add scanner error: " + error);
        clearStateAndNotify(m_loadingState);
        showMessage(error, false);
        if (CommonUtils2.isNotEmpty(requestId)) {
            sendFailureResponse(requestId);
        }
    }

    /**
     * Success counterpart of onAddScannerError. It ends progress and shows the name, then answers
     * SUCCESS only when a request id is present.
     */
    public void onScannerCreated(String scannerName, String requestId) {
        clearStateAndNotify(m_loadingState);
        showScannerAddedMessage(scannerName);
        if (CommonUtils2.isNotEmpty(requestId)) {
            sendSuccessResponse(requestId);
        }
    }

    /**
     * Add watchlist by Id if is possible
     *
     * @param scannerId       the scanner Id
     * @param scannerName     readable name
     * @param isFX            the read-only flag
     */
    public void addWatchlistWithConfirm(final String scannerId, final String scannerName, final boolean isFX, final String requestId) {
        // Progress starts before the asynchronous add-and-sync. The completion runnable,
        // handleWatchlistAdded, ends it, reloads the pages and answers the request.
        m_loadingState.startAction();
        WatchlistToCcpStorageMgr.addWatchlistAndSync(scannerId, scannerName, isFX, () -> handleWatchlistAdded(scannerName, requestId));
    }

    private void handleWatchlistAdded(String scannerName, String requestId) {
        clearStateAndNotify(m_loadingState);
        showWatchlistAddedMessage(scannerName);
        releaseCurrentPage();
        if (CommonUtils2.isNotEmpty(requestId)) {
            sendSuccessResponse(requestId);
        }
    }

    /**
     * Progress is cleared before dialog 142 opens. Its arguments are the confirm_text, id, name,
     * read_only and requestID fields collected in formatMessage.
     */
    private void showConfirmDialog(Activity activity, Bundle args) {
        clearStateAndNotify(m_loadingState);
        activity.showDialog(142, args);
    }

    @Override
    public String loggerName() {
        return "WatchlistLibraryWebAppSubscription";
    }

    @Override
    public String getWebAppName() {
        return "watchlist.html";
    }

    /**
     * Both outcomes reload data and switch to the UI thread before doing anything visible. Success
     * also reloads the pages, shows the added message for the passed string, and, when an activity
     * exists, offers the effort-score bottom sheet with a fixed trigger id. Failure logs the error
     * and shows its text.
     */
    public Callback<Object> createScannerAddedCallback(final String reqId) {
        return new Callback<Object>() {
            private void handleCreated(String scannerName) {
                reloadData();
                releaseCurrentPage();
                showScannerAddedMessage(scannerName);

                final BaseActivity activity = activity();
                if (activity != null) {
                    BaseCustomerEffortScoreBottomSheet.showIfTriggerMatches(
                            "367669982",
                            activity.getSupportFragmentManager());
                }
            }

            private void handleError(String msgText) {
                reloadData();
                getLogger().err("Scanner create callback: Create new scanner failed. Error occurred: " + msgText);
                showMessage(msgText, false);
            }

            @Override
            public void onSuccess(Object result) {
                runOnUi(() -> handleCreated(reqId));
            }

            @Override public void onError(String msgText) {
                runOnUi(() -> handleError(msgText));
            }
        };
    }

    /**
     * Checks the connection and then the page limit, and only then loads scanner settings. The
     * create screen therefore opens only after ScannerManager has finished loading, and progress
     * covers that load and is cleared on both outcomes.
     */
    public final void createNewScanner() {
        if (!Control.getInstance().getAllowedFeatures().isConnected()) {
            return;
        }

        if (!WatchlistToCcpStorageMgr.canAddWatchlist()) {
            showMaxPagesExceededMessage();
        } else {
            CommonUtils2.logMessage("WatchlistLibraryWebAppSubscription.newScanner");
            m_loadingState.startAction();
            ScannerManager.getInstance().load(new SettingsStore.LoadCallback() {
                @Override
                public void onError(String errorMsg) {
                    CommonUtils2.logErrorMessage("Failed to get scanner instruments. Error occured: " + errorMsg);
                    clearStateAndNotify(m_loadingState);
                    showMessage(errorMsg, false);
                }

                @Override
                public void onLoaded() {
                    clearStateAndNotify(m_loadingState);
                    // Progress is cleared before the activity check, so it ends even when no
                    // screen remains to start the creator.
                    final BaseActivity activity = activity();
                    if (activity == null) {
                        return;
                    }
                    Intent intent = new Intent(activity, AppPlatformHolder.getActivityRouter().scannerCreateActivity());
                    // Nothing is opened without an activity; the result is
                    // delivered with RequestCodes.CREATE_SCANNER.
                    activity.startActivityForResult(intent, RequestCodes.CREATE_SCANNER);
                }
            });
        }
    }

    public final void showMaxPagesExceededMessage() {
        showMessage(AndroidResources.getFormattedString(R.string.MAXIMUM_NUMBER_OF_PAGES_EXCEEDED, PageTracker.MAX_PAGES), false);
    }

    /**
     * Nothing is shown unless the scanner name is non-empty; the same rule holds for the removed,
     * watchlist added and watchlist removed messages.
     */
    public void showScannerAddedMessage(final String scannerName) {
        if (CommonUtils2.isNotEmpty(scannerName)) {
            showMessage(String.format(AndroidResources.getString(R.string.SCANNER_HAS_BEEN_ADDED_TO_YOUR_TABS_), scannerName), true);
        }
    }

    public void showScannerRemovedMessage(final String scannerName) {
        if (CommonUtils2.isNotEmpty(scannerName)) {
            showMessage(String.format(AndroidResources.getString(R.string.SCANNER_HAS_BEEN_REMOVED_FROM_YOUR_TABS_), scannerName), true);
        }
    }

    /**
     * Storage and network callbacks call this directly; the snackbar or toast itself is built on
     * the UI thread through runOnUi.
     */
    public void showMessage(final String msg, boolean successful) {
        runOnUi(() -> showMessageSnackbar(msg, successful));
    }

    /**
     * Shows a snackbar on the activity, or a toast if there is no coordinator view.
     */
    private void showMessageSnackbar(String msg, boolean successful) {
        BaseActivity activity = activity();
        View view;
        if (activity != null) {
            view = activity.findViewById(R.id.coordinator);
        } else {
            view = null;
        }
        if (view != null) {
            BaseUIUtil.showSnackbar(activity, view, msg, successful, com.google.android.material.snackbar.Snackbar.LENGTH_LONG);
        } else if (TwsApp.getInstance() != null) {
            Toast.makeText(TwsApp.getInstance(), msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds the name dialog under id 103. The validator rejects a blank trimmed name with a
     * message. Otherwise it starts an asynchronous add and returns true at once, so the success
     * message and page reload come later, and an add error produces no message.
     */
    public Dialog createNewWatchlistDialog(Activity activity) {

        InputValidator validator = new InputValidator() {
            @Override
            public boolean validate(String input) {
                final String watchlistName = CommonUtils2.nullToEmpty(input).trim();
                if (!CommonUtils2.isNotEmpty(watchlistName)) {
                    showMessage(AndroidResources.getString(R.string.FAILED_YOUR_WATCHLIST_NAME_IS_EMPTY), false);
                    return false;
                }
                WatchlistToCcpStorageMgr.addWatchlistById(input, new Callback() {

                    @Override
                    public void onSuccess(Object proxy) {
                        showWatchlistAddedMessage(input);
                        releaseCurrentPage();
                    }

                    @Override
                    public void onError(String error) { }
                });
                return true;
            }
        };
        InputValidator.DialogWithInput dialog = AppUiUtil.createRenameDialog(R.layout.page_add_dialog, activity,
                            103, AndroidResources.getString(R.string.NAME_YOUR_WATCHLIST),
                            AndroidResources.getString(R.string.WATCHLIST_NAME), null, AndroidResources.getString(R.string.SAVE), validator);

        // Typing is limited by WatchlistNameInputFilter, built with this subscription's activity.
        dialog.getEditText().setFilters(new InputFilter[]{ new WatchlistNameInputFilter(activity())});
        return dialog.getDialog();
    }

    public final void showWatchlistAddedMessage(final String watchlistName) {
        if (CommonUtils2.isNotEmpty(watchlistName)) {
            showMessage(String.format(AndroidResources.getString(R.string.WATCHLIST_HAS_BEEN_ADDED_TO_YOUR_TABS_), watchlistName), true);
        }
    }

    public final void showWatchlistRemovedMessage(final String watchlistName) {
        if (CommonUtils2.isNotEmpty(watchlistName)) {
            showMessage(String.format(AndroidResources.getString(R.string.WATCHLIST_HAS_BEEN_REMOVED_FROM_YOUR_TABS_), watchlistName), true);
        }
    }

    /**
     * Reloads the current quote pages, if any.
     */
    public final void releaseCurrentPage() {
        // Uses the current quotes subscription from QuotesSubscriptionHolder. When there is none,
        // nothing reloads and nothing is posted to the UI thread.
        QuotesSubscription page = QuotesSubscriptionHolder.current();
        if (page != null) {
            runOnUi(() -> stopPageLoading(page));
        }
    }

    /**
     * Sends action declaration back to webapp about operation we performed.
     */
    public final void sendSuccessResponse(String requestId) {
        // Both responses use buildEventMessage with the request id and the actionResponse event
        // and differ only in SUCCESS versus FAIL. dispatchMessage then sends the object to the web
        // page.
        JSONObject responseObj = buildEventMessage(requestId, "actionResponse", "SUCCESS");
        dispatchMessage(responseObj);
    }

    /**
     * Sends action declaration back to webapp about operation we performed.
     */
    public void sendFailureResponse(String requestId) {
        JSONObject responseObj = buildEventMessage(requestId, "actionResponse", "FAIL");
        dispatchMessage(responseObj);
    }

    /**
     * Disconnected calls return silently. When opened from configuration, the scanner is fetched
     * and shown without being added to the tabs. Otherwise it is added when there is room. After
     * that the screen finishes if it was opened from the monitor, or navigates to the root screen
     * if it was opened from manage tabs. Either step is deferred until the UI is ready.
     */
    public void runScanner(final String scannerId, final String scannerName, final boolean isFX, final String reqId) {
        if (!Control.getInstance().getAllowedFeatures().isConnected()) {
            return;
        }

        if (m_screenOpenMode == ScreenOpenMode.FROM_CONFIGURATION) {
            openScannerFromConfiguration(scannerId, isFX, reqId);
        } else {
            WatchlistToCcpStorageMgr.addWatchlistIfRoom(scannerId, scannerName, isFX, new Callback<ScannerResult>() {
                @Override
                public void onSuccess(ScannerResult displayMode) {
                    if (m_screenOpenMode == ScreenOpenMode.FROM_MONITOR) {
                        releaseCurrentPage();
                        BaseUIUtil.runWhenReady(new Runnable() {

                            @Override
                            public void run() {
                                final Activity activity = WatchlistLibraryWebAppSubscription.this.activity();
                                if (activity != null) {
                                    activity.finish();
                                }
                            }
                        });
                    } else if (m_screenOpenMode == ScreenOpenMode.FROM_MANAGE_TABS) {
                        releaseCurrentPage();
                        BaseUIUtil.runWhenReady(new Runnable() {

                            @Override public void run() {
                                final Activity activity = WatchlistLibraryWebAppSubscription.this.activity();
                                if (activity != null){
                                    NavigationDrawerHelper.navigate(activity, CollapseManager.createRootIntent(activity));
                                }
                            }
                        });
                    }
                }

                @Override public void onError(String errorMsg) {
                    onAddScannerError(reqId, errorMsg);
                }
            });
        }
    }

    /**
     * The progress start waits for the UI to be ready, while the fetch starts at once. The
     * callback object is created on first use and reused by every later call, so its results land
     * in the same success and failure fields.
     */
    public void openScannerFromConfiguration(String scannerId, final boolean isFX, final String reqId) {
        BaseUIUtil.runWhenReady(new Runnable() {
            @Override public void run() {
                m_loadingState.startAction();
            }
        });

        if (m_reopenCallback == null) {
            m_reopenCallback = new ScannerOpenCallback();
        }
        sendFailureResponse(reqId);
        WatchlistToCcpStorageMgr.fetchWatchlistSnapshot(scannerId, isFX, m_reopenCallback);
    }

    /**
     * Updates page header.
     */
    private void parseNativeHeader(JSONObject data) {
        // Expects the message shape {data: {center, right, left, root_menu}}. A center array with
        // one entry sets the title, and any other length, zero included, becomes tabs. Right
        // entries become header actions. Example: center [{TXT: Lists}] and left [{COD: back}]
        // give the title Lists, and a back press then sends header action back.
        JSONObject jsonObject = data.optJSONObject("data");
        if (jsonObject != null && getFragment() != null) {
            WatchlistLibraryWebAppFragment m_fragment = (WatchlistLibraryWebAppFragment) getFragment().getFragment();
            JSONArray centerData = jsonObject.optJSONArray("center");
            JSONArray rightData = jsonObject.optJSONArray("right");
            JSONArray leftData = jsonObject.optJSONArray("left");
            // root_menu defaults to true when absent and is stored even when the fragment is not
            // yet available.
            m_rootMenu = jsonObject.optBoolean("root_menu", true);

            if (m_fragment != null) {
                // The title, tabs and actions are cleared before the new ones are added, so each
                // message fully replaces the header instead of adding to it.
                m_pendingNativeHeaderData = null;
                m_fragment.resetHeaderTitle();
                m_fragment.removeTabs();
                if (centerData != null) {
                    if (centerData.length() == 1) {
                        JSONObject option = centerData.optJSONObject(0);
                        String name = option != null ? option.optString("TXT") : null;
                        m_fragment.setHeaderTitle(name);
                    } else {
                        List<HeaderItem> items = parseHeaderItems(centerData);
                        m_fragment.addTabs(items);
                    }
                }

                m_fragment.removeHeaderActions();
                m_fragment.onWebAppRootChange(m_rootMenu);
                if (rightData != null) {
                    List<HeaderItem> items = parseHeaderItems(rightData);
                    m_fragment.addHeaderActions(items);
                }
            } else {
                // keep the data until the fragment is available
                m_pendingNativeHeaderData = data;
            }

            // The left code is updated whether or not the fragment exists; a left array with zero
            // or more than one entry clears it.
            if (leftData != null && leftData.length() == 1) {
                JSONObject option = leftData.optJSONObject(0);
                m_leftHeaderCode = option != null ? option.optString("COD") : null;
            } else {
                m_leftHeaderCode = null;
            }
        }
    }

    /**
     * Applies the dialog closing that onResumeRefresh deferred because no fragment existed then.
     * It runs after the base bind step.
     */
    @Override public void beforeSubscriptionBind(BaseActivityDelegate bindTo) {
        super.beforeSubscriptionBind(bindTo);

        if (m_closeDialogsPending) {
            closeFragmentDialogs((WatchlistLibraryWebAppFragment)bindTo.getFragment());
        }
    }

    /**
     * Needs a non-null fragment, and it clears the pending flag only after the dialogs are closed.
     */
    public final void closeFragmentDialogs(WatchlistLibraryWebAppFragment fragment) {
        fragment.closeDialogsIfNeeded();
        m_closeDialogsPending = false;
    }

    /**
     * Lists the WebApp header items.
     */
    public final List<HeaderItem> parseHeaderItems(JSONArray dataArray) {
        // Non-object entries are skipped. A missing TXT or COD becomes an empty string, and SEL
        // defaults to false. Example: [{TXT: A, COD: a, SEL: true}, 5] yields one selected item
        // with text A and code a.
        List<HeaderItem> result = new ArrayList<>();

        for (int i = 0; i < dataArray.length(); i++) {
            JSONObject dataItem = dataArray.optJSONObject(i);
            if (dataItem != null) {
                String text = dataItem.optString("TXT");
                String code = dataItem.optString("COD");
                boolean sel = dataItem.optBoolean("SEL", false);

                result.add(new HeaderItem(text, code, sel));
            }
        }

        return result;
    }

    /**
     * @return the pending data set while the fragment wasn't loaded
     */
    public JSONObject consumePendingHeaderData() {
        // Returns the parked header message at most once. Later calls get null until another
        // message arrives while the fragment is missing.
        JSONObject data = m_pendingNativeHeaderData;
        m_pendingNativeHeaderData = null;
        return data;
    }

    /**
     * Represents data for the page header.
     */
    public class HeaderItem {
        public String text;
        public String code;
        public boolean selected;

        public HeaderItem(String text, String code, boolean selected) {
            this.text = text;
            this.code = code;
            this.selected = selected;
        }

        public String getCode() {
            return code;
        }

        public boolean isSelected() {
            return selected;
        }

        public String getText() {
            return text;
        }

    }

    /**
     * When run on an activity, creates the watchlist from the details' name and definition string
     * and reports through createScannerAddedCallback. The state is cleared right after the create
     * call is issued, not when it completes.
     */
    public class SaveWatchlistAction extends ActivityState {
        public final ScannerDetails watchlist;

        public SaveWatchlistAction(ScannerDetails watchlist) {
            super();
            this.watchlist = watchlist;
        }

        @Override public void runOnActivity(BaseActivity activity) {
            ScannerDetails details = watchlist;
            if (details != null) {
                final String reqId = details.getName();
                WatchlistToCcpStorageMgr.createWatchlist(reqId, false, null, watchlist.getDefinition().toString(), createScannerAddedCallback(reqId));
                clearCurrentState();
            }
        }
    }

    /**
     * Process, parse and execute a bulk delete action sent from the web.
     */
    public class BulkDeleteProcessor {
        /**
         * allItems holds every listed item until its server delete answers; openItems holds the
         * items open locally until their local removal completes.
         */
        public List<Pair<String, QuotePageType>> allItems = new ArrayList<Pair<String, QuotePageType>>();
        public List<Pair<String, QuotePageType>> openItems = new ArrayList<Pair<String, QuotePageType>>();
        /**
         * Success counters, raised only by delete replies that arrive through onMessage; they feed
         * the summary text.
         */
        public int scannerDeleteCount;
        public int watchlistDeleteCount;

        /**
         * Parses list entries of the form {id, is_open, type}. An unknown type or any JSON error
         * reports one generic failure and stops, so nothing is removed or sent. Removal starts
         * only after the whole list has parsed.
         */
        public BulkDeleteProcessor(JSONObject data) {
            if (data == null) {
                reportError("No message to parse");
                return;
            }

            try {
                JSONArray list = data.getJSONArray("list");
                for (int i = 0; i < list.length(); i++) {
                    JSONObject item = list.getJSONObject(i);
                    String id = item.getString("id");
                    boolean isOpen = item.getBoolean("is_open");
                    String pageType = item.getString("type");

                    QuotePageType quoteType = QuotePageType.findByCode(pageType);
                    if (quoteType == null) {
                        reportError("unknown page type " + pageType);
                        return;
                    }

                    Pair<String, QuotePageType> itemToRemove = new Pair<String, QuotePageType>(id, quoteType);
                    allItems.add(itemToRemove);

                    if (isOpen) {
                        openItems.add(itemToRemove);
                    }
                }

                deleteOpenItems();
            } catch (JSONException e) {
                reportError("JSON Exception: " + e.getMessage());
            }
        }

        /**
         * Compose a JSON structure to send to the webapp,
         * after the web makes a delete request.
         */
        public final JSONObject composeDeleteMessage(Pair<String, QuotePageType> item) throws JSONException {
            // Produces {action: delete, data: {id, type}}, with the type written by
            // QuotePageType.toStream. This is the same action name that handleCustomMessage
            // forwards unchanged for single deletes.
            JSONObject result = new JSONObject();
            result.put("action", "delete");

            JSONObject data = new JSONObject();
            data.put("id", item.first);
            data.put("type", item.second.toStream());
            result.put("data", data);
            return result;
        }

        /**
         * Handle error cases.
         */
        public final void reportError(String msg) {
            // The detail text goes only to the log. The user sees the fixed delete error through
            // an ActivityState that clears itself after showing it.
            CommonUtils2.logErrorMessage("WatchlistLibraryWebAppSubscription.BulkDeleteProcessor: " + msg);

            new ActivityState() {
                @Override public void runOnActivity(BaseActivity activity) {
                    showMessage(AndroidResources.getString(R.string.WATCHLIST_DELETE_ERROR), false);
                    clearCurrentState();
                }
            }.startAction();
        }

        /**
         * Here we show the user a summary of
         * what was done on the web.
         */
        public final void showDeleteSummary() {
            // Example: 2 watchlists and 1 scanner deleted gives the watchlist line, a newline and
            // then the scanner line. 0 watchlists and 1 scanner gives only the scanner line with
            // no newline. 0 and 0 shows the delete error instead.
            new ActivityState() {
                @Override public void runOnActivity(BaseActivity activity) {
                    StringBuilder summary = new StringBuilder();
                    if (watchlistDeleteCount > 0) {
                        String replacedText =
                                LocalizedStrings.replacePlaceholder(AndroidResources.getString(R.string.WATCHLIST_DELETE_STAT),
                                        Integer.toString(watchlistDeleteCount));
                        summary.append(replacedText);
                    }

                    if (scannerDeleteCount > 0) {
                        if (watchlistDeleteCount > 0) {
                            summary.append("\n");
                        }

                        String replacedText =
                                LocalizedStrings.replacePlaceholder(AndroidResources.getString(R.string.SCANNER_DELETE_STAT),
                                        Integer.toString(scannerDeleteCount));
                        summary.append(replacedText);
                    }

                    if (watchlistDeleteCount <= 0 && scannerDeleteCount <= 0) {
                        showMessage(AndroidResources.getString(R.string.WATCHLIST_DELETE_ERROR), false);
                    } else {
                        showMessage(summary.toString(), true);
                    }

                    clearCurrentState();
                }
            }.startAction();
        }

        /**
         * Open items are removed locally first: watchlists are deselected and scanners are removed
         * by id, as closeWatchlist and closeScanner do. Each callback, success or error alike,
         * counts down through onOpenItemRemoved, and the server deletes start only after the last
         * one. With no open items they start at once. A copy is iterated so that removals from
         * openItems by callbacks do not disturb the loop.
         */
        public final void deleteOpenItems() {
            if (openItems.size() > 0) {
                ArrayList<Pair<String, QuotePageType>> openList = new ArrayList<Pair<String, QuotePageType>>(openItems);
                for (final Pair<String, QuotePageType> pair : openList) {
                    if (pair.second == QuotePageType.WATCHLIST) {
                        WatchlistToCcpStorageMgr.removeWatchlistLocally(pair.first, new Callback<String>() {
                            @Override public void onError(String error) {
                                onOpenItemRemoved(pair);
                            }

                            @Override public void onSuccess(String response) {
                                onOpenItemRemoved(pair);
                            }
                        });
                    } else if (pair.second == QuotePageType.SCANNER) {
                        WatchlistToCcpStorageMgr.removeWatchlistById(pair.first, new Callback<String>() {
                            @Override public void onError(String error) {
                                onOpenItemRemoved(pair);
                            }

                            @Override public void onSuccess(String response) {
                                onOpenItemRemoved(pair);
                            }
                        });
                    }
                }
            } else {
                sendDeleteRequests();
            }
        }

        /**
         * Pair equality compares both the id and the type, so only that exact item leaves the
         * list. When the list reaches zero, the pages reload once and every delete request is
         * sent.
         */
        public final void onOpenItemRemoved(Pair<String, QuotePageType> pair) {
            if (openItems.contains(pair)) {
                openItems.remove(pair);
            }

            if (openItems.size() == 0) {
                releaseCurrentPage();
                sendDeleteRequests();
            }
        }

        public final void sendDeleteRequests() {
            // Each item becomes its own JS-injection command carrying this session id, command
            // type and delivery flag. Its reply is routed to a DeleteResponseHandler for that
            // item. Iterating a copy keeps replies that shrink allItems from disturbing the loop.
            ArrayList<Pair<String, QuotePageType>> allList = new ArrayList<Pair<String, QuotePageType>>(allItems);
            for (final Pair<String, QuotePageType> pair : allList) {
                try {
                    String composedWebAppMessage =
                            wrapIServerMessage(composeDeleteMessage(pair));
                    Control.getInstance()
                            .sendMessage(JsInjectionPayload.create(
                                    getSessionId(),
                                    composedWebAppMessage,
                                    getCommandType().type(),
                                    usesLegacyDelivery()),
                                    new JsonCallbackAdapter(new DeleteResponseHandler(pair)));
                } catch (JSONException e) {
                    CommonUtils2.logErrorMessage(
                            "WatchlistLibraryWebAppSubscription.BulkDeleteProcessor.composeDeleteMessage JSON exception: "
                            + e.getMessage());
                }
            }
        }

        /**
         * Counts down allItems for every reply, success or error, and shows the summary when the
         * list empties.
         */
        public final void onItemRemoved(Pair<String, QuotePageType> pair) {
            if (allItems.contains(pair)) {
                allItems.remove(pair);
            }

            if (allItems.size() == 0) {
                showDeleteSummary();
            }
        }

        public class DeleteResponseHandler implements JsonCallbackAdapter.JsonListener {
            public final Pair<String, QuotePageType> item;

            public DeleteResponseHandler(Pair<String, QuotePageType> item) {
                this.item = item;
            }

            /**
             * Any reply message counts as a success for the item's type. The item then leaves
             * allItems whatever its type.
             */
            @Override public void onMessage(JSONObject data, MessageProxy proxy) {
                if (item.second == QuotePageType.WATCHLIST) {
                    watchlistDeleteCount++;
                } else if (item.second == QuotePageType.SCANNER) {
                    scannerDeleteCount++;
                }
                onItemRemoved(item);
            }

            @Override public void onError(String errorCauze) {
                // do not incr success count, since this one was unsuccessful
                onItemRemoved(item);
                CommonUtils2.logErrorMessage("WatchlistLibraryWebAppSubscription.BulkDeleteProcessor failed to process response: " + errorCauze);
            }
        }
    }

    /**
     * Ends any leftover progress first. It then closes the fragment's dialogs now, or, with no
     * fragment yet, flags them for beforeSubscriptionBind. The base refresh runs last.
     */
    @Override public void onResumeRefresh() {
        hideLoadingState();
        BaseActivityDelegate fragment = getFragment();
        if (fragment == null) {
            m_closeDialogsPending = true;
        } else {
            closeFragmentDialogs((WatchlistLibraryWebAppFragment) fragment.getFragment());
        }

        super.onResumeRefresh();
    }

    /**
     * @return the action started when a scanner opened from configuration is loaded
     */
    public ActivityState createResultAction(ScannerResult displayMode) {
        // Wraps the fetched scanner result in a ScannerOpenAction bound to this subscription;
        // ScannerOpenCallback starts it on success.
        return new ScannerOpenAction(this, displayMode);
    }

    /**
     * Starts the success or failure action after a scanner is opened from configuration.
     */
    public class ScannerOpenCallback implements Callback<ScannerResult> {

        /**
         * Each outcome stores its action in m_failureAction or m_successAction, ends progress, and
         * then starts that action. The failure action shows the error and clears itself.
         */
        @Override public void onError(final String errorMsg) {
            m_failureAction = new ActivityState() {
                @Override public void runOnActivity(BaseActivity activity) {
                    showMessage(errorMsg, false);
                    clearCurrentState();
                }
            };
            clearStateAndNotify(m_loadingState);
            m_failureAction.startAction();
        }

        @Override public void onSuccess(ScannerResult proxy) {
            m_successAction = createResultAction(proxy);
            clearStateAndNotify(m_loadingState);
            m_successAction.startAction();
        }
    }

    /**
     * This subscription is unsubscribed on disconnect instead of being kept alive across it.
     */
    @Override public BaseSubscription.SurvivalLevel getSurvivalLevel() {
        return BaseSubscription.SurvivalLevel.UNSUBSCRIBE_ON_DISCONNECT;
    }

    /**
     * Maps each mode to the code name that callers pass in. byCodeName scans every value in order:
     * for example, FromManageTabs gives FROM_MANAGE_TABS, and a code that matches none gives null.
     */
    public static enum ScreenOpenMode {
        FROM_MONITOR("FromMonitor"),
        FROM_CONFIGURATION("FromConfiguration"),
        FROM_MANAGE_TABS("FromManageTabs");

        private final String m_codeName;

        private ScreenOpenMode(String codeName) {
            m_codeName = codeName;
        }

        public static ScreenOpenMode byCodeName(String code) {
            for (ScreenOpenMode v : values()) {
                if (CommonUtils2.equalStrings(v.m_codeName, code)) {
                    return v;
                }
            }
            return null;
        }

        public String codeName() {
            return m_codeName;
        }
    }
}
