/*
 * Runs the contract search screen's background side: it sends contract searches through the order
 * draft's selector, keeps the latest results and search text, and shows them through a set of
 * states that run only while a matching activity is attached. Search callbacks (onContractsFound,
 * onSearchFailed) are matched to the current request by comparing against the trimmed search text,
 * while an anchored search started by searchByAnchor is tracked by the awaitingResult flag. When a
 * contract is picked, exit handlers hand it back to the screen or finish it. Other flows open
 * option chains, web combo screens or trade screens and save each choice as a recent search. The
 * startingActivity flag set before such launches keeps the subscription attached while the search
 * screen is destroyed.
 */
package atws.activity.selectcontract;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import androidx.fragment.app.FragmentActivity;

import atws.activity.combo.OptionChainActivity;
import atws.activity.combo.webapp.WebAppComboActivity;
import atws.impact.promo.ImpactPromoWebAppType;
import atws.impact.search.ImpactQueryContractActivity;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.StateDialogSubscription;
import atws.shared.app.BackgroundWorker;
import atws.shared.selectcontract.RedirectTarget;
import atws.shared.util.RequestCodes;

import app.platform.SubscriptionManager;

import app.contract2.RecentSearchHelper;

import app.navigation.AppPlatformHolder;
import app.navigation.Reloadable;

import app.contract3.ComboContract;
import app.contract3.ContractDetailsLauncher;
import app.contract3.ContractMessage2;
import app.contract3.OptionChainMessage;
import app.contract3.SecType;
import app.contract3.SecurityType;

import app.orders.Contract;
import app.orders.Controller;
import app.orders.OrderDraft;

import app.records.RecordRouter;
import app.records2.OptionsWizardParams;

import app.columnids.FlagSet;
import app.columnids.MarketField;

import app.bottomsheet.OptionsUserCapabilitiesHelper;

import utils.CommonUtils2;
import contract.ContractInfo;
import contract.ContractMessage;
import contract.ContractSelector;

import contract.item.QuotePersistentItem;

import control.Control;
import control.MarketDataAvailability;
import control.Record;

import java.util.ArrayList;
import java.util.List;

/**
 * Search dialog subscription.
 */
public class QueryContractSubscription<T extends AbstractContractSelectActivity> extends StateDialogSubscription<T> implements Controller, Reloadable {

    /**
     * Progress state shown while a full (non type-ahead) search or a market data check is running;
     * refresh() starts it.
     */
    public final ProgressState defaultGroup = new ProgressState(true, null);
    /**
     * Progress state whose cancel action is the market data timeout runnable set in requestRecord.
     */
    public final RunnableHolder searchHandler = new RunnableHolder();
    /**
     * Shows the type-ahead loading indicator while it is the current state.
     */
    public final TypeAheadLoadingHandler typeAheadGroup = new TypeAheadLoadingHandler();
    public final TypeGroupHandler typeGroupHandler = new TypeGroupHandler();
    /**
     * Action started when a watchlist destination is picked in onWatchlistSelected.
     */
    public final ActionState contractSelectedAction = new ContractSelectedAction(this);
    public final ExitContractHandler exitContractHandler = new ExitContractHandler();
    public final ExitContractsHandler exitContractsHandler = new ExitContractsHandler();
    public final AlraFenHandler alraFenHandler = new AlraFenHandler();

    /**
     * Draft that owns the contract selector; every search and contract load goes through it, with
     * this subscription as its controller.
     */
    public final OrderDraft contractSubscription;

    public String searchText;
    public ArrayList<ContractMessage2> contractList;
    public ContractMessage.SearchType searchType;
    /**
     * Id of the search command in flight; a new search removes the old command by this id, and
     * onContractsFound sets it back to null for the current text.
     */
    public String queryRequestId;
    public int selectedIndices[];
    public RedirectTarget redirectTarget;
    public String requestedExchange;
    /**
     * True from searchByAnchor until the next search result or failure arrives, so that result is
     * used to pick the anchor's instrument.
     */
    public boolean awaitingResult;
    public ContractSelector.QuickAddToWatchlist quickAddToWatchlist = ContractSelector.QuickAddToWatchlist.NONE;
    public ContractSelector.QuickAddToWatchlist quickAddMode;
    public boolean returnOnExit;
    public List<QuotePersistentItem> quickAddItems;
    public OptionChainMessage anchorContract;
    public ContractInfo anchorInstrument;
    /**
     * While true, destroying the search activity does not detach it from this subscription;
     * startActivityForResult sets it.
     */
    public boolean startingActivity;
    public boolean exitOnSelect;
    public boolean returnToCaller;
    public int resultCount;

    public Boolean cachedFlag;
    public boolean inlineSearchMode;
    public boolean autoSelected;
    public boolean resumed;

    /**
     * Router of the latest market data request; each requestRecord call replaces it.
     */
    public RecordRouter recordSubscription;

    /**
     * The draft is built with this subscription as its controller, and the subscription is
     * registered with the manager as soon as it is built.
     */
    public QueryContractSubscription(BaseSubscription.SubscriptionKey key) {
        super(key);
        contractSubscription = new OrderDraft(this);
        requestedExchange = "";
        SubscriptionManager.setSubscription(this);
    }

    /**
     * Does nothing when no search id is stored; otherwise drops the pending command and clears the
     * current state.
     */
    public void cancelSearch() {
        if (queryRequestId != null) {
            Control.getInstance().removeCommand(queryRequestId);
            clearState();
        }
    }

    @Override
    public void onActivityDestroyed(T activity) {
        // Detach only a query activity, and only when it is not being replaced by a screen this
        // subscription just launched.
        if (!startingActivity && activity instanceof BaseQueryContractActivity) {
            super.onActivityDestroyed(activity);
        }
    }

    @Override
    public void onSearchFailed(String requestId, String errorMsg) {
        // An anchored search that failed shows the error once and falls back to showing the type
        // group, then stops waiting.
        if (awaitingResult) {
            showError(errorMsg);
            typeGroupHandler.startAction();
            awaitingResult = false;
        }
        // The request id is compared to the current search text; only a failure for that text
        // wipes the results and reports it.
        if (requestId.equals(searchText)) {
            contractList = null;
            resultCount = 0;
            final Activity activity = activity();
            // The impact search screen handles type-ahead failures itself; any other screen gets a
            // plain error message.
            if (activity instanceof ImpactQueryContractActivity) {
                ((ImpactQueryContractActivity) activity).typeAheadFailed();
            } else {
                showError(errorMsg);
            }
            clearStateAndNotify(null);
        }
    }

    public void setSelectedIndices(int[] selectedIndices) {
        this.selectedIndices = selectedIndices;
    }

    public int[] getSelectedIndices() {
        return selectedIndices;
    }

    @Override
    public void onWatchlistSelected(ContractSelector.QuickAddToWatchlist quickAddToWatchlistDestination) {
        // The chosen destination is stored before the action starts, so the action reads the new
        // value.
        quickAddToWatchlist = quickAddToWatchlistDestination;
        contractSelectedAction.startAction();
    }

    public void finishIfNeeded(Activity activity) {
        // The flag is one-shot: it is cleared before the activity is finished.
        if (returnToCaller) {
            returnToCaller = false;
            activity.finish();
        }
    }

    public void setReturnToCaller(boolean returnToCaller) {
        this.returnToCaller = returnToCaller;
    }

    public void setStartingActivity(boolean render) {
        startingActivity = render;
    }

    @Override
    public void showError(final String message) {
        // Posted to the UI thread since search errors can arrive from the network side.
        runOnUi(new Runnable() {
            @Override
            public void run() {
                showMessage(message);
            }
        });
    }

    private void showMessage(String message) {
        AbstractContractSelectActivity a = activity();
        // With no attached activity the message is dropped.
        if (a != null) {
            a.showMessage(message);
        }
    }

    public String getSearchText() {
        return searchText;
    }

    @Override
    public void refresh() {
        defaultGroup.startAction();
    }

    public void inlineSearchMode(boolean inlineSearchMode) {
        this.inlineSearchMode = inlineSearchMode;
    }

    /**
     * The type group handler while it is the current state, else null.
     */
    public TypeGroupHandler typeGroup() {
        // Callers get null whenever another state, such as loading or exit, is current.
        return getCurrentState() == typeGroupHandler ? typeGroupHandler : null;
    }

    public void resetTypeGroup() {
        // Starting with transparent set to true marks the empty check as done, so the resumed list
        // skips checkEmptyList.
        typeGroupHandler.startRefresh(true);
    }

    public void openIntentWithHandler(final Intent intent, final Contract con) {
        // The intent is launched only after the contract's market data type is known or the 3
        // second timeout reports false.
        requestRecord(con, new ResultCallback() {
            @Override
            public void onResult(final boolean result) {
                launchIntentLater(intent, result);
            }
        });
    }

    /**
     * Opens the redirect target of the contract the exit was started for on top of the search
     * screen, which stays in place: no result is set and the screen is not finished.
     */
    public void redirectInPlace() {
        final Activity activity = activity();
        final Contract contract = exitContractHandler.contract;
        if (activity == null || contract == null) {
            getLogger().err(".redirectInPlace ignored: no activity or no contract");
            return;
        }
        // A default target on the exit handler defers to the subscription's redirect target, and a
        // missing one falls back to the default target.
        RedirectTarget target = RedirectTarget.Companion.isDefault(exitContractHandler.target) ? redirectTarget : exitContractHandler.target;
        if (target == null) {
            target = RedirectTarget.DEFAULT;
        }
        Intent intent = new Intent(activity, target.getRedirectClass());
        // The contract travels both as a whole object and as its key and security type code
        // extras.
        intent.putExtra(Contract.DATA_KEY, contract);
        intent.putExtra("atws.activity.conidExchange", contract.getContractKey());
        intent.putExtra("atws.activity.secType", contract.getSecTypeCode());
        activity.startActivity(intent);
    }

    public void showAlert(FragmentActivity activity, String tid, String message, Runnable handler) {
        ContractDetailsLauncher launcher = new ContractDetailsLauncher();
        // A new progress state is built for each call, so every launch shows its own progress.
        launcher.openWithCallback(new ActionProgressState(), activity, tid, message, handler);
    }

    public void searchContracts(String text, final ContractMessage.SearchBy searchBy, String exchange, ContractMessage.SearchType searchType, String primaryExchange, final String secType) {
        // The primary exchange is kept so saveRecentContract can store it with the chosen
        // contract.
        requestedExchange = primaryExchange;
        // Trimmed so results match: a search for " ABC " is stored as "ABC", and onContractsFound
        // only accepts results whose ticker equals this text.
        searchText = text.trim();
        this.searchType = searchType;

        // Order matters: old state is cleared, the type group is marked stale, the loading state
        // starts, then the old command is dropped before the new one is sent.
        clearState();
        typeGroupHandler.requestRefresh();
        if (ContractMessage.SearchType.TYPE_AHEAD == searchType) {
            typeAheadGroup.startAction();
        } else {
            defaultGroup.startAction();
        }

        // cancel search request for previously entered text
        if (queryRequestId != null) {
            Control.getInstance().removeCommand(queryRequestId);
        }

        // The returned id is kept so the next search or cancelSearch can remove this command.
        queryRequestId = contractSubscription.getSelector().searchContract(searchText, searchBy, exchange, searchType, primaryExchange, secType);
    }

    public void searchByAnchor(ContractSelector.QuickAddToWatchlist quickAddMode, OptionChainMessage anchor, ContractInfo instrument, BaseQueryContractActivity activity, String primaryExchange) {
        anchorContract = anchor;
        anchorInstrument = instrument;
        // Set before the request so onContractsFound treats the next result as the anchor's.
        awaitingResult = true;
        returnOnExit = activity.getReturnOnExit();
        this.quickAddMode = quickAddMode;
        defaultGroup.startAction();
        // The query joins symbol and conid with a colon, so symbol "ABC" with conid 42 sends
        // "ABC:42"; its id is not stored, so only awaitingResult links the reply.
        contractSubscription.getSelector().searchContract(anchorContract.getSymbol() + ":" + anchorContract.getConid(),
                ContractMessage.SearchBy.NAME, null, ContractMessage.SearchType.TRADITIONAL, null, primaryExchange);
    }

    public final void requestRecord(final Contract con, final ResultCallback callback) {
        // The record is looked up by the contract's key; its listener reports when market data
        // type, bid and ask change.
        final Record record = Control.getInstance().findRecord(con.getContractKey());
        FlagSet iids = new FlagSet(MarketField.MARKET_DATA_TYPE, MarketField.BID, MarketField.ASK);

        // Shows the default progress state while waiting for the market data type.
        refresh();

        // The timeout is posted on the main looper, so it runs on the UI thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        // One-element array so the timeout runnable and the listener lambda, both built before the
        // router exists, can reach the router later.
        final RecordRouter[] router = new RecordRouter[1];
        // reports no market data when none arrives within 3 seconds
        Runnable run = new Runnable() {
            @Override
            public void run() {
                handler.removeCallbacks(this);
                record.unsubscribeListener(router[0]);
                callback.onResult(false);
            }
        };

        // The timeout runnable also becomes the search handler's cancel action.
        RunnableHolder.start(searchHandler, run);
        // After 3000 ms with no market data type, the runnable unsubscribes and reports false.
        handler.postDelayed(run, 3000L);

        // The router keeps only the field ids in iids. Its field is replaced on each call, and
        // each request unsubscribes through its own router.
        router[0] = new RecordRouter(r -> onRecordLoaded(handler, run, record, callback, r, router[0]), iids);
        recordSubscription = router[0];
        record.subscribeRecordListener(router[0]);
    }

    private void onRecordLoaded(final Handler handler, final Runnable run, final Record record, final ResultCallback callback, final Record r, final RecordRouter router) {
        // Updates without a market data type are ignored and the wait continues.
        String data = r.getMarketDataType();
        if (data != null) {
            // The timeout is removed first so the callback cannot be reported twice.
            handler.removeCallbacks(run);
            record.unsubscribeListener(router);
            // Reports true only when MarketDataAvailability.isBoth accepts the reported type.
            callback.onResult(MarketDataAvailability.isBoth(data));
        }
    }

    private void reloadActivity() {
        final Activity activity = activity();
        // Only a contract select activity can reload; any other screen ignores the request.
        if (activity instanceof ContractSelectActivity) {
            ((ContractSelectActivity) activity).reload();
        }
    }

    /**
     * Passes straight to launchIntent, which does the work in the background.
     */
    private void launchIntentLater(Intent intent, boolean isMarketData) {
        launchIntent(intent, isMarketData);
    }

    @Override
    public void onSubscribe() {
        final AbstractContractSelectActivity a = activity();
        if (a != null) {
            // Each of the three outcomes of the permission request starts a state that shows a
            // dialog on the attached activity: request promo, pending promo or options ad.
            OptionsUserCapabilitiesHelper.Companion.requestOptionsTradingPermissions(a, new OptionsUserCapabilitiesHelper.Callbacks((new PromoHandler(ImpactPromoWebAppType.OPTIONS_REQUEST))::startAction, (new PromoHandler(ImpactPromoWebAppType.OPTIONS_PENDING))::startAction, (new OptionsAdHandler())::startAction));
        }
    }

    @Override
    public void onUnsubscribe() {
        // Both loading states are cleared so no spinner remains when the subscription stops.
        clearStateAndNotify(defaultGroup);
        clearStateAndNotify(typeAheadGroup);
    }

    @Override
    public void onSubscribe2() {
    }

    public void setResultCount(int queryHits) {
        this.resultCount = queryHits;
    }

    private void quickAddToWatchlistUi(ContractSelector.QuickAddToWatchlist dest) {
        final AbstractContractSelectActivity activity = activity();
        if (activity != null) {
            // Runs with the items stored by onQuickAddItems; skipped when no activity is attached.
            activity.quickAddToWatchlist(quickAddItems, dest);
        }
    }

    @Override
    public void onExitContracts(Contract[] contracts) {
        // Contracts and the current redirect target are stored before the exit action starts.
        ExitContractsHandler.configure(exitContractsHandler, contracts, redirectTarget);
        exitContractsHandler.startAction();
    }

    @Override
    public void onReloadRequested() {
        // Posted to the UI thread because reload touches the activity's views.
        runOnUi(new Runnable() {
            @Override
            public void run() {
                reloadActivity();
            }
        });
    }

    public void setExitOnSelect(boolean exitOnSelect) {
        this.exitOnSelect = exitOnSelect;
    }

    public boolean getExitOnSelect() {
        return exitOnSelect;
    }

    public boolean getReturnToCaller() {
        return returnToCaller;
    }

    public final void launchIntent(final Intent intent, final boolean isMarketData) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                openAlraFen(intent, isMarketData);
            }
        };
        // Queued on the background worker; the intent is then stored in the handler, which starts
        // on the activity.
        BackgroundWorker.getInstance().enqueue(runnable);
    }

    private void openAlraFen(Intent intent, boolean autoOpen) {
        AlraFenHandler.handle(alraFenHandler, intent, autoOpen);
    }

    @Override
    public String loggerName() {
        return "QueryContractSubscription";
    }

    public void setCachedFlag(Boolean cachedFlag) {
        this.cachedFlag = cachedFlag;
    }

    public void setAutoSelected(boolean autoSelected) {
        this.autoSelected = autoSelected;
    }

    public void setResumed(boolean resumed) {
        this.resumed = resumed;
    }

    public Boolean getCachedFlag() {
        return cachedFlag;
    }

    public final String resolveGroupType(final OptionChainMessage anchor) {
        // Checked in order stock, index, forex; any other anchor yields null, which callers pass
        // on as is.
        if (anchor.isStock()) {
            return SecType.STOCK.getCode();
        }
        if (anchor.isIndex()) {
            return SecType.INDEX.getCode();
        }
        if (anchor.isForex()) {
            return SecType.FOREX.getCode();
        }
        return null;
    }

    @Override
    public void clearState() {
        // Clears the current state with no state to notify.
        clearStateAndNotify(null);
    }

    public enum ListViewMode {
        QUERY_RESULT, RECENT_SEARCH, UNSPECIFIED, TYPE_AHEAD_SEARCH
    }

    /**
     * State that delivers the result list to the query screen when it resumes.
     */
    public class TypeGroupHandler extends State {
        /**
         * Makes checkEmptyList run only once for each startAction, not on every resume.
         */
        public boolean emptyChecked;
        public boolean refreshPending;

        public TypeGroupHandler() {
            super();
        }

        @Override
        public boolean isStale() {
            // One-shot: after requestRefresh the next staleness check returns true and resets the
            // flag.
            if (refreshPending) {
                refreshPending = false;
                return true;
            }
            return super.isStale();
        }

        @Override
        public void startAction() {
            // A normal start re-enables the empty list check.
            emptyChecked = false;
            super.startAction();
        }

        @Override
        public void onRun() {
        }

        @Override
        public void onStop() {
        }

        @Override
        public void onResume() {
            final AbstractContractSelectActivity activity = activity();
            if (activity instanceof BaseQueryContractActivity) {
                final BaseQueryContractActivity a = (BaseQueryContractActivity) activity;
                a.typeGroupLoaded(contractList, searchText, resultCount, searchType);
                // Only the first resume after a start checks for an empty list.
                if (!emptyChecked) {
                    emptyChecked = true;
                    a.checkEmptyList();
                }
            } else {
                if (activity != null) {
                    getLogger().log("TypeGroupLoaded is called form activity=" + activity + "[" + activity.getClass().getName() + "];", true);
                } else {
                    getLogger().err("Activity is null for TypeGroupLoaded");
                }
                // Any screen other than a query screen cannot show the list, so the state is
                // cleared.
                clearStateAndNotify(this);
            }
        }

        public void requestRefresh() {
            refreshPending = true;
        }

        public void startRefresh(boolean transparent) {
            // True skips the empty list check for this start; false lets it run once.
            emptyChecked = transparent;
            super.startAction();
        }
    }

    public class TypeAheadLoadingHandler extends State {
        public TypeAheadLoadingHandler() {
            super();
        }

        @Override
        public void onRun() {
        }

        @Override
        public void onStop() {
            // Hides the indicator whenever the state stops, whatever stopped it.
            setLoading(false);
        }

        @Override
        public void onResume() {
            setLoading(true);
        }

        public final void setLoading(boolean loading) {
            final AbstractContractSelectActivity activity = activity();
            if (activity != null) {
                activity.setTypeAheadLoading(loading);
            }
        }
    }

    /**
     * Base of the exit actions: it returns the chosen contract to the query screen, or closes
     * another screen with an OK result.
     */
    public abstract class ExitHandler extends ActionState {
        public boolean exited;

        public ExitHandler() {
            super(false);
        }

        @Override
        public void runAction() {
        }

        @Override
        public boolean isStale() {
            // Stale only after the exit could not be handed to a query screen.
            return exited;
        }

        @Override
        public void onResume() {
            final Activity activity = activity();
            // On a query screen the exit runs, return to caller is reset, and the state is
            // cleared.
            if (activity instanceof BaseQueryContractActivity) {
                exited = false;
                returnToCaller = false;
                exit();
                clearStateAndNotify(this);
            } else if (activity != null) {
                // A different screen is finished with an OK result and the state is marked stale.
                exited = true;
                activity.setResult(Activity.RESULT_OK);
                activity.finish();
            } else {
                // Without an activity the state is marked stale.
                exited = true;
            }
        }

        public abstract void exit();
    }

    public class ExitContractsHandler extends ExitHandler {
        public Contract contracts[];
        public RedirectTarget target;

        public ExitContractsHandler() {
            super();
        }

        /**
         * Stores the contracts and target on the given handler; the caller starts it.
         */
        public static void configure(final QueryContractSubscription.ExitContractsHandler handler, final Contract[] contracts, final RedirectTarget target) {
            handler.assign(contracts, target);
        }

        public final void assign(final Contract[] contracts, final RedirectTarget target) {
            this.contracts = contracts;
            this.target = target;
        }

        @Override
        public void exit() {
            final AbstractContractSelectActivity activity = activity();
            // The exit is skipped unless a query screen is attached.
            if (activity instanceof BaseQueryContractActivity) {
                ((BaseQueryContractActivity) activity).exitActivity(contracts, target);
            }
        }
    }

    public class ExitContractHandler extends ExitHandler {
        public Contract contract;
        public RedirectTarget target;

        public ExitContractHandler() {
            super();
        }

        /**
         * Stores the contract and target on the given handler; the caller starts it.
         */
        public static void configure(final QueryContractSubscription.ExitContractHandler handler, final Contract contract, final RedirectTarget target) {
            handler.assign(contract, target);
        }

        public final void assign(final Contract contract, final RedirectTarget target) {
            this.contract = contract;
            this.target = target;
        }

        @Override
        public void exit() {
            final AbstractContractSelectActivity activity = activity();
            // Here the attached activity is used as a query screen without a type check.
            if (activity != null) {
                ((BaseQueryContractActivity) activity).exitActivity(contract, target);
            }
        }
    }

    /**
     * State that passes an intent and an auto-open flag to a query screen when it runs.
     */
    public class AlraFenHandler extends ActivityState {
        public Intent intent;
        public boolean autoOpen;

        public AlraFenHandler() {
            super();
        }

        @Override
        public void runOnActivity(T activity) {
            if (activity instanceof BaseQueryContractActivity) {
                ((BaseQueryContractActivity) activity).openAlraFenIfAvailable(intent, autoOpen);
            }
        }

        public static void handle(final QueryContractSubscription.AlraFenHandler handler, final Intent intent, boolean autoOpen) {
            handler.store(intent, autoOpen);
        }

        public final void store(final Intent intent, boolean autoOpen) {
            // While this state is current, new requests are dropped, not queued.
            if (QueryContractSubscription.this.getCurrentState() == this) { //already processing another intent request
                return;
            }
            // Fields are set before startAction so runOnActivity reads the new intent.
            this.intent = intent;
            this.autoOpen = autoOpen;
            startAction();
        }
    }

    public class PromoHandler extends ActivityState {
        public final ImpactPromoWebAppType promoType;

        public PromoHandler(ImpactPromoWebAppType promoType) {
            super();
            this.promoType = promoType;
        }

        @Override
        public void runOnActivity(T a) {
            // Shows the promo dialog for the type given at construction.
            OptionsUserCapabilitiesHelper.showPromoDialog(a.getSupportFragmentManager(), promoType);
        }
    }

    /**
     * Progress state whose cancel action runs a given runnable.
     */
    public class RunnableHolder extends ProgressState {
        public RunnableHolder() {
            super(true);
        }

        public static void start(final QueryContractSubscription.RunnableHolder holder, final Runnable run) {
            holder.startWith(run);
        }

        public final void startWith(final Runnable run) {
            // The cancel action is set before starting, so a cancel right after start runs it.
            setCancelAction(run);
            startAction();
        }
    }

    public OrderDraft getContractSubscription() {
        return contractSubscription;
    }

    @Override
    public void onContractsFound(String ticker, ArrayList<ContractMessage2> rows, final String primaryExchange) {
        // First the anchored search: the reply is scanned for the anchor's chain and instrument.
        if (awaitingResult) {
            ArrayList<Pair<ContractInfo, OptionChainMessage>> futures = new ArrayList<Pair<ContractInfo, OptionChainMessage>>();
            boolean found = false;
            for (ContractMessage2 row : rows) {
                if (row instanceof OptionChainMessage) {
                    OptionChainMessage chain = (OptionChainMessage) row;
                    // Only chains with the anchor's conid are searched.
                    if (chain.getConid() == anchorContract.getConid()) {
                        for (ContractInfo instrument : chain.getContracts()) {
                            // An instrument must share the anchor's symbol; the second test also
                            // compares security types from the local symbols.
                            if (instrument.getSymbol().equals(anchorInstrument.getSymbol())
                                    && (!SecType.fromCode(anchorInstrument.getSymbol()).isBagType() || SecurityType.fromCode(anchorInstrument.getLocalSymbol()).equals(SecurityType.fromCode(instrument.getLocalSymbol())))) {
                                // An exact match needs both filter strings empty or equal, so ""
                                // and "" match; an anchor filter of "W" and an instrument filter
                                // of "M" go to the fallback list.
                                if (!CommonUtils2.isNotEmpty(anchorInstrument.getFilterString()) && !CommonUtils2.isNotEmpty(instrument.getFilterString())
                                        || CommonUtils2.equalStrings(anchorInstrument.getFilterString(), instrument.getFilterString())) {
                                    // Each exact match is applied in the order found.
                                    applyContractSelection(instrument, chain);
                                    found = true;
                                } else {
                                    futures.add(new Pair<ContractInfo, OptionChainMessage>(instrument, chain));
                                }
                            }
                        }
                    }
                }
            }
            // With no exact match, the first fallback in scan order is applied.
            if (!found && !futures.isEmpty()) {
                applyContractSelection(futures.get(0).first, futures.get(0).second);
            }
            // Cleared even when nothing matched, so later replies are handled as plain searches.
            awaitingResult = false;
        }
        // Results only replace the list when they are for the current text; replies for older text
        // are dropped.
        if (ticker.equals(searchText)) {
            queryRequestId = null;
            contractList = rows;
            resultCount = 0;
            // A new list resets the count, the cached flag and the selection.
            cachedFlag = null;
            selectedIndices = null;
            // The redirect target is derived from the primary exchange name of the reply.
            redirectTarget = RedirectTarget.Companion.fromName(primaryExchange);

            typeGroupHandler.startAction();
        }
    }

    public final void applyContractSelection(ContractInfo instrument, OptionChainMessage chain) {
        // The anchor's custom filter, and whether it is the options wizard's entry, are copied to
        // the chosen instrument before the draft is cleared and the instrument is applied.
        instrument.setCustomFilter(anchorInstrument.isCustomFilter(), anchorInstrument.getCustomFilterValue());
        instrument.setDisabled(anchorInstrument.isDisabled());
        // The type group starts before the draft is cleared and loaded.
        typeGroupHandler.startAction();
        // The use-last-price flag takes the return on exit value of the screen that started the
        // anchored search.
        contractSubscription.setUseLastPrice(returnOnExit);
        contractSubscription.clear2();
        contractSubscription.onContractLoaded(chain, instrument, false, quickAddMode);
    }

    public final void saveRecentContract(OptionChainMessage anchor, String group) {
        final int conid = anchor.getConid();
        final String instType = anchor.getTradingClass();
        String contractKey;
        // The key comes from the anchor when it has a conid and a trading class; otherwise from
        // the draft's combo source.
        if (conid != -1 && !CommonUtils2.isEmptyText(instType)) {
            contractKey = new ComboContract(conid, anchor.getTradingClass2()).getUniqueKey();
        } else {
            contractKey = contractSubscription.getComboSource();
            // A combo source with the anchor's conid is rebuilt from the anchor; if that conid is
            // -1, no key is made. A source with another conid is kept as it is.
            if (new ComboContract(contractKey).getConId() == conid) {
                if (conid != -1) {
                    contractKey = new ComboContract(conid, anchor.getTradingClass2()).getUniqueKey();
                } else {
                    contractKey = null;
                }
            }
        }
        // Saved only with a non-empty key, a non-empty group and an attached activity.
        if (CommonUtils2.isNotEmpty(contractKey) && CommonUtils2.isNotEmpty(group)) {
            Activity activity = activity();
            if (activity != null) {
                RecentSearchHelper.Companion.saveRecentSearch(activity, group, new ComboContract(contractKey), requestedExchange);
            }
        }
    }

    public final void openContractDetails(final Activity activity, final ContractSelector.SelectorParams params, final OptionChainMessage anchor) {
        // The anchor's symbol is used as the recent search group.
        final String group = anchor.getSymbol();
        saveRecentContract(anchor, group);
        // The filter's default value is used when present; otherwise the options code.
        startActivityForResult(AppPlatformHolder.getActivityClassProvider().createTradeIntent(activity,
                new OptionsWizardParams(Integer.toString(anchor.getConid()), params.getFilterValues() == null ? SecType.OPTIONS.getCode() : params.getFilterValues().getDefaultValue(), group)));
    }

    /**
     * The contract's record is made ready first; the action then opens the details screen.
     */
    public final void openContractDetails(final FragmentActivity activity, final String conidEx, final String secType, final Runnable action) {
        new ContractDetailsLauncher().openWithCallback(new ActionProgressState(), activity, conidEx, secType, action);
    }

    public final void openWebAppCombo(final Activity activity, final String searchType, final OptionChainMessage anchor) {
        // May be null when the anchor is not stock, index or forex.
        final String secType = resolveGroupType(anchor);
        final int conid = anchor.getConid();
        final String group = anchor.getSymbol();
        final String instType = anchor.getTradingClass2();
        // The key built here is the one passed to the combo screen; saveRecentContract builds its
        // own key.
        final String contractKey = new ComboContract(conid, instType).getUniqueKey();

        saveRecentContract(anchor, group);

        final Intent intent = WebAppComboActivity.getStartActivityIntent(activity, contractKey, group, secType,
                searchType, contractSubscription.isUseLastPrice());

        startActivityForResult(intent);
    }

    public final void startActivityForResult(final Intent intent) {
        // Set first, so the search screen stays attached while it is replaced, even when no
        // activity is found.
        startingActivity = true;
        // In exit-on-select mode the new screen clears those above it, and finishIfNeeded is
        // skipped.
        if (exitOnSelect) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }

        final Activity activity = activity();
        if (activity != null) {
            if (!exitOnSelect) {
                finishIfNeeded(activity);
            }
            // Launched with the select request code so the result comes back to the search screen.
            activity.startActivityForResult(intent, RequestCodes.REQUEST_SELECT);
        }
    }

    public final void openOptionChain(final Activity activity, final String quoteType, final OptionChainMessage anchor) {
        ComboContract option = new ComboContract(anchor.getConid(), anchor.getTradingClass2());
        final String group = anchor.getSymbol();
        saveRecentContract(anchor, group);
        Intent intent = OptionChainActivity.getStartActivityIntent(activity,
                option.getUniqueKey(), group, resolveGroupType(anchor), quoteType,
                contractSubscription.isUseLastPrice(), activity.getIntent().getIntExtra("atws.intent.counter", -1));

        // In exit-on-select mode the existing option chain subscription is registered again and
        // marked unsubscribed before the new screen starts.
        if (exitOnSelect) {
            BaseSubscription subscription = SubscriptionManager.getOptionChain();
            if (subscription != null) {
                SubscriptionManager.registerSubscription(subscription);
                subscription.setSubscribed(false);
            }
        }
        startActivityForResult(intent);
    }

    @Override
    public void finalContractSelected(Contract contract) {
        // The selector's search context supplies the group for the recent search.
        OptionChainMessage chain = contractSubscription.getSelector().getSearchContext();
        if (chain != null) {
            String symbol = chain.getSymbol();
            // An empty chain symbol falls back to the contract's display symbol.
            saveRecentContract(chain, CommonUtils2.isEmptyText(symbol) ? contract.getContractDetails().getDisplaySymbol() : symbol);
        } else {
            getLogger().err(".finalContractSelected can't save recent instrument");
        }
        // The contract and current redirect target are stored, then the exit runs on the attached
        // screen.
        ExitContractHandler.configure(exitContractHandler, contract, redirectTarget);
        exitContractHandler.startAction();
    }

    public interface ResultCallback {
        void onResult(boolean result);
    }

    @Override
    public void onQuickAddItems(List<QuotePersistentItem> quickAddItems, ContractSelector.QuickAddToWatchlist dest) {
        // The items are stored first, so the UI task reads them.
        this.quickAddItems = quickAddItems;
        runOnUi(() -> quickAddToWatchlistUi(dest));
    }

    public class OptionsAdHandler extends ActivityState {
        public OptionsAdHandler() {
            super();
        }

        @Override
        public void runOnActivity(T a) {
            // Shows the options ad dialog on the attached activity.
            OptionsUserCapabilitiesHelper.showOptionsAdDialog(a.getSupportFragmentManager());
        }
    }

    /**
     * Static helpers that read or write the subscription's fields directly.
     */
    public static QueryContractSubscription.TypeGroupHandler accessTypeGroupHandler(QueryContractSubscription subscription) {
        return subscription.typeGroupHandler;
    }

    public static RecordRouter accessRecordSubscription(QueryContractSubscription subscription) {
        return subscription.recordSubscription;
    }

    public static OrderDraft accessContractSubscription(QueryContractSubscription subscription) {
        return subscription.contractSubscription;
    }

    public static ArrayList accessContractList(QueryContractSubscription subscription) {
        return subscription.contractList;
    }

    public static String accessSearchText(QueryContractSubscription subscription) {
        return subscription.searchText;
    }

    public static int accessResultCount(QueryContractSubscription subscription) {
        return subscription.resultCount;
    }

    public static ContractMessage.SearchType accessSearchType(QueryContractSubscription subscription) {
        return subscription.searchType;
    }

    /**
     * Sets the flag and returns the value it was given.
     */
    public static boolean accessSetReturnToCaller(QueryContractSubscription subscription, boolean value) {
        subscription.returnToCaller = value;
        return value;
    }

    public static void accessOpenContractDetails(QueryContractSubscription subscription, Activity activity, ContractSelector.SelectorParams params, OptionChainMessage anchor) {
        subscription.openContractDetails(activity, params, anchor);
    }

    public static void accessOpenWebAppCombo(QueryContractSubscription subscription, Activity activity, String searchType, OptionChainMessage anchor) {
        subscription.openWebAppCombo(activity, searchType, anchor);
    }

    public static void accessSaveRecentContract(QueryContractSubscription subscription, OptionChainMessage anchor, String group) {
        subscription.saveRecentContract(anchor, group);
    }

    public static void accessStartActivityForResult(QueryContractSubscription subscription, Intent intent) {
        subscription.startActivityForResult(intent);
    }

    public static void accessOpenOptionChain(QueryContractSubscription subscription, Activity activity, String quoteType, OptionChainMessage anchor) {
        subscription.openOptionChain(activity, quoteType, anchor);
    }

    /**
     * Sets the flag and returns the value it was given.
     */
    public static boolean accessSetStartingActivity(QueryContractSubscription subscription, boolean value) {
        subscription.startingActivity = value;
        return value;
    }

    public static ContractSelector.QuickAddToWatchlist accessQuickAddToWatchlist(QueryContractSubscription subscription) {
        return subscription.quickAddToWatchlist;
    }
}
