/*
 * Keeps one static registry that maps subscription keys to the subscriptions of screens and drives
 * them as a group: bulk unsubscribe, unbind, resubscribe and cleanup walk the registry in
 * unsubscribe priority order, and unsubscribe, unbind, hide and cleanup spare the given top
 * subscription and, except for hide, the subscriptions whose key's parent is the top key. A key
 * can be reserved with the shared NULL_SUBSCRIPTION placeholder, which lookups turn into null and
 * the streams leave out; cleanup puts the placeholder in place of a subscription, and the map
 * drops placeholders once it grows past fifty entries. The instance side is a watchdog timer:
 * onPause starts it, each onTick checks it, onResume stops it, and on expiry
 * unsubscribeAllAndCleanup runs. The interface methods delegate to the static getters and helpers.
 */
package app.platform;

import android.app.Activity;

import app.alerts2.AlertsListSubscription;
import app.navigation.AppPlatformHolder;
import app.optionchain.OptionChainPage;
import app.contract3.SecType;
import app.quotes2.QuotesSubscription;
import app.orders.Controller;
import app.scanner.ScannerSubscriptionHost;
import app.scanner.SubscriptionHost;
import atws.shared.activity.combo.OptionChainView;
import uisupport.ColumnsLayout;
import utils.CommonUtils2;
import utils.Logger;

import atws.activity.alerts.AlertEditActivity;
import atws.activity.alerts.AlertsListFragment;
import atws.activity.alerts.ConditionEditActivity;
import atws.activity.alrafen.AlraFenModifyOrderActivity;
import atws.activity.cynefen.ImpactCarbonTransactionHistoryFragment;
import atws.activity.closeallpositions.CloseAllPositionsActivity;
import atws.activity.combo.OptionChainActivity;
import atws.activity.debug.DebugActivity;
import atws.activity.fyi.BaseNotificationActivity;
import atws.activity.image.AboutActivity;
import atws.activity.image.StartupActivity;
import atws.activity.main.RootContainerActivity;
import atws.activity.orders.LorreVikActivity;
import atws.activity.pdf.CalveTiaActivity;
import atws.activity.pdf.PdfIntroActivity;
import atws.activity.portfolio.BasePortfolioSubscription;
import atws.activity.portfolio.PortfolioTotalsManager;
import atws.activity.recurringinvesttment.BaseTorviTecFragment;
import atws.activity.scanners.ScannerActivity;
import atws.activity.scanners.ScannersListActivity;
import atws.activity.selectcontract.AbstractContractSelectActivity;
import atws.activity.selectcontract.QueryContractSubscription;
import atws.activity.trades.TradeDetailsActivity;
import atws.chart.FullScreenChartActivity;
import atws.shared.activity.base.AbstractActivityLogic;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.ChartSubscription;
import atws.shared.activity.base.ExpandedRowSubscription;
import atws.shared.activity.base.KeyedSubscriber;
import atws.shared.app.TickTimeoutWatchdog;

import scanners.quotes.ScannerQuotesSubscription;
import scanners.quotes.ScannersListSubscription;

import control.Control;
import control.Record;


import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import portfoliodata.ItemInfo;

/**
 * Keeps the registry of subscriptions and unsubscribes them some time after the app has been paused.
 */
public class SubscriptionManager extends TickTimeoutWatchdog implements app.navigation.SubscriptionManager {

    public static final Logger log = new Logger("SubscriptionMgr");

    /**
     * All of these keys except portfolioKey are built from a screen's class name, so a
     * getSubscription lookup with one of them finds what that screen registered under its class
     * name; portfolioKey uses a fixed name instead.
     */
    public static final BaseSubscription.SubscriptionKey aboutKey = new BaseSubscription.SubscriptionKey(AboutActivity.class.getName());
    public static final BaseSubscription.SubscriptionKey alertEditKey = new BaseSubscription.SubscriptionKey(AlertEditActivity.class.getName());
    public static final BaseSubscription.SubscriptionKey alraFenKey = new BaseSubscription.SubscriptionKey(AlraFenModifyOrderActivity.class.getName());
    public static final BaseSubscription.SubscriptionKey conditionEditKey = new BaseSubscription.SubscriptionKey(ConditionEditActivity.class.getName());
    public static final BaseSubscription.SubscriptionKey closeAllPositionsKey = new BaseSubscription.SubscriptionKey(CloseAllPositionsActivity.class.getName());
    public static final BaseSubscription.SubscriptionKey lorreVikKey = new BaseSubscription.SubscriptionKey(LorreVikActivity.class.getName());
    public static final BaseSubscription.SubscriptionKey fullScreenChartKey = new BaseSubscription.SubscriptionKey(FullScreenChartActivity.class.getName());
    public static final BaseSubscription.SubscriptionKey notificationKey = new BaseSubscription.SubscriptionKey(BaseNotificationActivity.class.getName());
    public static final BaseSubscription.SubscriptionKey optionChainKey = new BaseSubscription.SubscriptionKey(OptionChainActivity.class.getName());
    public static final BaseSubscription.SubscriptionKey scannerKey = new BaseSubscription.SubscriptionKey(ScannerActivity.class.getName());
    public static final BaseSubscription.SubscriptionKey scannersListKey = new BaseSubscription.SubscriptionKey(ScannersListActivity.class.getName());
    public static final BaseSubscription.SubscriptionKey startupKey = new BaseSubscription.SubscriptionKey(StartupActivity.class.getName());
    public static final BaseSubscription.SubscriptionKey tradeDetailsKey = new BaseSubscription.SubscriptionKey(TradeDetailsActivity.class.getName());
    public static final BaseSubscription.SubscriptionKey debugKey = new BaseSubscription.SubscriptionKey(DebugActivity.class.getName());
    public static final BaseSubscription.SubscriptionKey calveTiaKey = new BaseSubscription.SubscriptionKey(CalveTiaActivity.class.getName());
    public static final BaseSubscription.SubscriptionKey pdfIntroKey = new BaseSubscription.SubscriptionKey(PdfIntroActivity.class.getName());
    public static final BaseSubscription.SubscriptionKey rootContainerKey = new BaseSubscription.SubscriptionKey(RootContainerActivity.class.getName());
    public static final BaseSubscription.SubscriptionKey portfolioKey = new BaseSubscription.SubscriptionKey("Portfolio");
    public static final BaseSubscription.SubscriptionKey impactHistoryKey = new BaseSubscription.SubscriptionKey(ImpactCarbonTransactionHistoryFragment.class.getName());
    public static final BaseSubscription.SubscriptionKey torviTecKey = new BaseSubscription.SubscriptionKey(BaseTorviTecFragment.class.getName());

    /**
     * Not final; addSubscriptionKey compacts it in place by removing placeholder entries. Hold the
     * field, not a copy of it, or you may read a stale map. Values may be NULL_SUBSCRIPTION, which
     * marks a reserved key.
     */
    public static ConcurrentHashMap<BaseSubscription.SubscriptionKey, BaseSubscription<? extends Activity>> subscriptions = new ConcurrentHashMap<>();

    /**
     * Set by setExtendedTimeout and reset by the next onPause that starts the timer, so a single
     * call lengthens only one pause.
     */
    public static boolean extendedTimeout;
    /**
     * Once the map holds more than this many entries, addSubscriptionKey removes every placeholder
     * entry.
     */
    private static final int CLEANUP_THRESHOLD = 50;

    /** Key of the listener that the app's subscriptions report to. */
    private BaseSubscription.SubscriptionKey m_listener;
    /**
     * Set by onPause before its early return and cleared by onResume; isActive reports its
     * negation.
     */
    private boolean m_paused;

    @Override
    public QuotesSubscription quotesSubscription() {
        // Looks up the main activity key; the cast means a subscription of another type stored
        // under that key throws ClassCastException, while an empty or reserved key gives null.
        return getPrimaryPanel();
    }

    @Override
    public SubscriptionHost getQuotesModel() {
        return getScannersList();
    }

    @Override
    public BaseSubscription.SubscriptionKey getListener() {
        return m_listener;
    }

    @Override
    public void setListener(BaseSubscription.SubscriptionKey appListener) {
        m_listener = appListener;
    }

    @Override
    public ScannerSubscriptionHost getMarketDataModel() {
        return getScanner();
    }

    @Override
    public Controller getColumnModel(int id) {
        // The key comes from AbstractContractSelectActivity.createSubsKey, so each contract select
        // id has its own entry.
        return getContractSelect(id);
    }

    @Override
    public void clearAll() {
        // With a null top, NORMAL and UNSUBSCRIBE_ON_DISCONNECT subscriptions are unsubscribed,
        // and saved subscriptions are replaced by placeholders as well because cleanupSaved is
        // true.
        cleanupSubscriptions(null);
    }

    /** The subscription stored under the key, or null when the key has none (or only a reservation). */
    @Override
    public BaseSubscription<?> createSubscription(BaseSubscription.SubscriptionKey key) {
        return getSubscription(key);
    }

    @Override
    public void connect() {
        resubscribeAll();
    }

    @Override
    public OptionChainView getSelection() {
        return getOptionChain();
    }

    @Override
    public void addSubscription(BaseSubscription<?> subscription) {
        setSubscription(subscription);
    }

    /**
     * Drops the subscription from the registry (the reverse of addSubscription); unlike the static
     * removeSubscription(key) it destroys nothing, so a subscription may call it while it is being
     * destroyed.
     */
    @Override
    public void removeSubscription(BaseSubscription<?> subscription) {
        // The two-argument remove deletes the entry only while it still maps to this very
        // instance, so a newer subscription or a placeholder under the same key stays in place.
        subscriptions.remove(subscription.getKey(), subscription);
    }

    /** False while the app is in the background (between onPause and onResume). */
    @Override
    public boolean isActive() {
        return !m_paused;
    }

    @Override
    public ColumnsLayout getColumnsLayout() {
        return null;
    }

    /** The app is in front again: the pending auto unsubscribe is dropped. */
    public void onResume() {
        m_paused = false;
        stop();
    }

    /** Each clock tick runs the auto unsubscribe once its time is up. */
    public void onTick() {
        checkTimeout();
    }

    /**
     * Prints every real subscription when forced, or when both debug mode and control logging are
     * on; placeholder entries are skipped.
     */
    public static void logStorage(boolean forceLog) {
        if (forceLog || (CommonUtils2.isDebugEnabled() && Control.isLogEnabled())) {
            log.debug("*************************** Storage *****************************************************************");
            for (Map.Entry<BaseSubscription.SubscriptionKey, BaseSubscription<? extends Activity>> usi : subscriptions.entrySet()) {
                BaseSubscription<?> s = usi.getValue();
                if (s != BaseSubscription.NULL_SUBSCRIPTION) log.debug(s.toString());
            }
            log.debug("*************************** Storage END *************************************************************");
        }
    }

    /**
     * Unsubscribes the given subscription unless it is the top subscription, a child of it,
     * or its {@link BaseSubscription.SurvivalLevel} keeps it subscribed.
     * {@link BaseSubscription.SurvivalLevel#UNSUBSCRIBE_ON_DISCONNECT} allows it only when there is no top subscription.
     */
    public static void tryToUnsubscribe(BaseSubscription<?> topSubscription, BaseSubscription<?> toUnsubscribe) {
        // NORMAL may always be unsubscribed, UNSUBSCRIBE_ON_DISCONNECT only when there is no top
        // subscription, and any other level never.
        boolean survivalLevelAllowUnsubscribe = toUnsubscribe.getSurvivalLevel() == BaseSubscription.SurvivalLevel.NORMAL || (toUnsubscribe.getSurvivalLevel() == BaseSubscription.SurvivalLevel.UNSUBSCRIBE_ON_DISCONNECT && topSubscription == null);
        // Identity check: the top subscription itself is never unsubscribed here, whatever its
        // level.
        if (toUnsubscribe == topSubscription)
            return;
        // With a null top subscription nothing counts as related, so parentless subscriptions
        // are not kept for that reason.
        boolean relatedSubscriptions = topSubscription != null && CommonUtils2.equalObjects(toUnsubscribe.getKey().getParent(), topSubscription.getKey());
        if (log.logAll()) {
            log.debug("tryToUnsubscribe topSubscription = " + topSubscription);
            log.debug("tryToUnsubscribe toUnsubscribe = " + toUnsubscribe);
            log.debug("tryToUnsubscribe survivalLevelAllowUnsubscribe = " + survivalLevelAllowUnsubscribe);
            log.debug("tryToUnsubscribe relatedSubscriptions = " + relatedSubscriptions);
        }
        if (survivalLevelAllowUnsubscribe && !relatedSubscriptions) {
            toUnsubscribe.setSubscribed(false);
        }
    }

    /**
     * Hides the given subscription unless it is the top subscription or its
     * {@link BaseSubscription.SurvivalLevel} does not allow hiding.
     */
    public static void tryToHide(BaseSubscription<?> topSubscription, BaseSubscription<?> toHide) {
        // Null entries and the top subscription are skipped; only levels whose allowToHide is true
        // get onHide.
        if (toHide == null || toHide == topSubscription)
            return;
        if (toHide.getSurvivalLevel().allowToHide()) {
            toHide.onHide();
        }
    }

    /**
     * Unbinds the given subscription unless it is the top subscription, a subscription of the top
     * one's screen (its key's parent, as tryToUnsubscribe keeps them), or its
     * {@link BaseSubscription.SurvivalLevel} does not allow binding changes.
     */
    public static void tryToBind(BaseSubscription<?> topSubscription, BaseSubscription<?> toBind) {
        if (toBind == null || toBind == topSubscription)
            return;
        // Subscriptions whose key parent is the top key stay bound, the same rule tryToUnsubscribe
        // uses to keep them subscribed.
        if (topSubscription != null && CommonUtils2.equalObjects(toBind.getKey().getParent(), topSubscription.getKey()))
            return;
        if (toBind.getSurvivalLevel().allowToBind())
            toBind.unbind();
    }

    /**
     *
     * @return stream of all registered subscriptions, placeholders excluded.
     */
    public static Stream<BaseSubscription<?>> streamActive() {
        return subscriptions.values().stream()
                .filter(Objects::nonNull)           // filter out absent values
                .filter(SubscriptionManager::isRealSubscription);    // filter out NULL_SUBSCRIPTION
    }

    public static Stream<BaseSubscription<?>> streamByPriority() {
        // sorted buffers all matching entries before the first forEach call, so the order is fixed
        // before any subscription is touched; unbindAll, unsubscribeAll and resubscribeAll all use
        // this order.
        return streamActive().sorted(BaseSubscription.ProcessPriority.unSubscribePriorityComparator);
    }

    public static void unbindAll(BaseSubscription<?> topSubscription) {
        log.log(".unbindAll", true);
        streamByPriority().forEach(s -> bindIfAllowed(topSubscription, s));
    }

    public static void bindIfAllowed(BaseSubscription<?> topSubscription, BaseSubscription<? extends Activity> s) {
        SubscriptionManager.tryToBind(topSubscription, s);
    }

    /**
     * Needs to process the full subscriptions array.
     *
     * @param topSubscription - new top active subscription
     */
    public static void unsubscribeAll(BaseSubscription<?> topSubscription) {
        log.log(".unsubscribeAll", true);
        streamByPriority().forEach(s -> unsubscribeIfAllowed(topSubscription, s));
    }

    public static void unsubscribeIfAllowed(BaseSubscription<?> topSubscription, BaseSubscription<? extends Activity> s) {
        SubscriptionManager.tryToUnsubscribe(topSubscription, s);
    }

    public static void hideAll(BaseSubscription<?> topSubscription) {
        log.log(".processOnHideAll", true);
        // Unlike the other bulk operations, this walks the map values directly in map order, with
        // no priority sort and no placeholder filter.
        for (BaseSubscription<? extends Activity> s : subscriptions.values()) {
            SubscriptionManager.tryToHide(topSubscription, s);
        }
    }

    /**
     * Restore all subscriptions (if allowed)
     */
    public static void resubscribeAll() {
        PortfolioTotalsManager portfolioTotalsManager = PortfolioTotalsManager.INSTANCE;
        // Totals are cleaned before the subscriptions reload and set up again only after every
        // reload has been requested.
        portfolioTotalsManager.cleanup(false);
        streamByPriority().forEach(s -> resubscribeIfAllowed(s));
        portfolioTotalsManager.init();
    }

    public static void refreshEditState() {
        // Restarts the helper of each AbstractActivityLogic whose subscribed helper shows a forex
        // instrument, read from the chart record's sec type or from the expanded row item's name;
        // every other subscription is left as it is.
        for (Iterator<BaseSubscription<? extends Activity>> it = subscriptions.values().iterator(); it.hasNext(); ) {
            BaseSubscription<? extends Activity> subs = it.next();
            if (subs instanceof AbstractActivityLogic) {
                KeyedSubscriber<?, ?, ?> helper = ((AbstractActivityLogic<?, ?, ?>) subs).getHelper();
                boolean forexSubscription = false;
                if (helper != null && helper.isSubscribed()) {
                    if (helper instanceof ChartSubscription) {
                        ChartSubscription chartSubscription = (ChartSubscription) helper;
                        forexSubscription = SecType.FOREX.matchesCode(((Record) chartSubscription.getParam()).getSecType());
                    } else if (helper instanceof ExpandedRowSubscription) {
                        ExpandedRowSubscription rowSubscription = (ExpandedRowSubscription) helper;
                        forexSubscription = SecType.FOREX.matchesCode(((ItemInfo) rowSubscription.getParam()).getName());
                    }
                }
                if (forexSubscription) {
                    // stop comes before start2 so the helper subscribes afresh rather than on top
                    // of its running subscription.
                    helper.stop();
                    helper.start2();
                }
            }
        }
    }

    public static void resubscribeIfAllowed(BaseSubscription<?> s) {
        // Only subscriptions still marked subscribed whose level allows it reload; unsubscribed
        // ones stay unsubscribed.
        if (s != null && s.isSubscribed()) {
            if (s.getSurvivalLevel().allowToResubscribe()) {
                s.reloadData();
            }
        }
    }

    /**
     * Unsubscribes everything except the top subscription and replaces every cleanable subscription
     * with the placeholder, taking the {@link BaseSubscription.SurvivalLevel} into account.
     */
    public static void cleanupSubscriptions(BaseSubscription<?> topSubscription) {
        cleanupSubscriptionsWith(topSubscription, true);
    }

    public static void cleanupSubscriptionsWith(BaseSubscription<?> topSubscription, boolean cleanupSaved) {
        log.debug(".cleanupSubscriptions (topSubscription = " + topSubscription + ", cleanupSaved = " + cleanupSaved + ")");
        // Unsubscribing runs first, over the full registry, before any entry is swapped for the
        // placeholder, so cleaned subscriptions have already been unsubscribed.
        unsubscribeAll(topSubscription);
        BaseSubscription.SubscriptionKey topSubscriptionKey = topSubscription != null ? topSubscription.getKey() : null;
        boolean subscriptionCleaned = false;
        for (Map.Entry<BaseSubscription.SubscriptionKey, BaseSubscription<? extends Activity>> usi : subscriptions.entrySet()) {
            BaseSubscription<?> s = usi.getValue();
            // An entry is kept if it is null, the top subscription, already a placeholder, saved
            // while cleanupSaved is false, at a level that forbids cleanup, or a child of the top
            // key.
            if (s == null || s == topSubscription || s == BaseSubscription.NULL_SUBSCRIPTION || ((!cleanupSaved) && s.isSaved()) || !s.getSurvivalLevel().allowToCleanup() || CommonUtils2.equalObjects(s.getKey().getParent(), topSubscriptionKey)) {
                if (s != BaseSubscription.NULL_SUBSCRIPTION)
                    log.debug(".cleanupSubscriptions Not cleaned: " + s);
            } else {
                BaseSubscription<?> newValue = BaseSubscription.NULL_SUBSCRIPTION;
                // ConcurrentHashMap allows this put while its entry set is being iterated; the key
                // stays present, now reserved by the placeholder.
                subscriptions.put(usi.getKey(), newValue);
                subscriptionCleaned = true;
            }
        }
        if (subscriptionCleaned) {
            // The storage is logged only when at least one entry was replaced.
            logStorage(false);
        }
    }

    public static boolean isRealSubscription(BaseSubscription<? extends Activity> s) {
        return s != BaseSubscription.NULL_SUBSCRIPTION;
    }

    public static boolean isNotPlaceholder(BaseSubscription<?> s) {
        return s != BaseSubscription.NULL_SUBSCRIPTION;
    }

    /**
     * Forwards the new visible state to every non-null value in the map.
     */
    public static void setAllActive(boolean newVisibleState) {
        for (BaseSubscription<?> bs : subscriptions.values()) {
            if (bs != null)
                bs.propagateSubscribeRequest(newVisibleState);
        }
    }

    public static void setSubscription(BaseSubscription<?> subscription) {
        // Subscriptions carrying NULL_KEY, checked by identity, are never stored; any other key
        // replaces whatever the map held, placeholder included.
        if (subscription.getKey() != BaseSubscription.SubscriptionKey.NULL_KEY) {
            BaseSubscription.SubscriptionKey key = subscription.getKey();
            subscriptions.put(key, subscription);
            log.log(".setSubscription added to collection:" + subscription, true);
            // A destroyed subscription is still stored; the error entry is the only signal.
            if (subscription.isDestroyed())
                log.err(".setSubscription Destroyed subscription registered again! Subscription = " + subscription);
        }
    }

    /**
     * Collects the parentless real keys whose priority is strictly below the given key's, ordered
     * from highest priority to lowest. For example, for key A with priority 5 and roots B(4),
     * A(3), C(1), the order is B, A, C: B and A are removed and C is kept.
     */
    public static void removeRelated(BaseSubscription.SubscriptionKey key) {
        List<BaseSubscription.SubscriptionKey> subscriptionsChain = subscriptions.values().stream()
                .filter(Objects::nonNull)
                .filter(SubscriptionManager::isNotPlaceholder)
                .map(BaseSubscription::getKey)
                .filter(SubscriptionManager::hasNoParent)
                .filter(sk -> isLowerPriority(key, sk))
                .sorted(Comparator.<BaseSubscription.SubscriptionKey>comparingInt(sk -> sk.getPriority().prioInt()).reversed())
                .collect(Collectors.toList());

        // When no collected key has the same name as the given key, nothing is removed at all.
        if (!subscriptionsChain.stream().anyMatch(sk -> isRelated(key, sk))) {
            return;
        }

        for (BaseSubscription.SubscriptionKey sk : subscriptionsChain) {
            removeSubscription(sk);
            if (isRelated(key, sk)) {
                // Stops after the first key with the same name, so keys ranked below it survive.
                break;
            }
        }
    }

    public static boolean isLowerPriority(BaseSubscription.SubscriptionKey key, BaseSubscription.SubscriptionKey sk) {
        // Strict comparison: a key with equal priority, such as the given key itself, is never
        // collected.
        return sk.getPriority().prioInt() < key.getPriority().prioInt();
    }

    public static boolean isRelated(BaseSubscription.SubscriptionKey key, BaseSubscription.SubscriptionKey sk1) {
        return CommonUtils2.equalStrings(sk1.getName(), key.getName());
    }

    public static boolean hasNoParent(BaseSubscription.SubscriptionKey sk) {
        return sk.getParent() == null;
    }

    public static void addSubscriptionKey(BaseSubscription.SubscriptionKey key) {
        // Putting the placeholder also replaces any real subscription registered under the key,
        // without destroying it.
        BaseSubscription<Activity> oldValue = (BaseSubscription<Activity>) subscriptions.put(key, BaseSubscription.NULL_SUBSCRIPTION);
        // Logs the storage unless the key was already reserved; a new key returns null, which also
        // triggers the log.
        if (oldValue != BaseSubscription.NULL_SUBSCRIPTION) {
            logStorage(false);
        }

        if (subscriptions.size() > CLEANUP_THRESHOLD) {
            int sizeBefore = subscriptions.size();
            // Placeholder entries are removed from the map in place, so reserved keys are lost after
            // compaction. For example, 51 entries of which 10 are real leave 10 entries.
            for (Map.Entry<BaseSubscription.SubscriptionKey, BaseSubscription<? extends Activity>> entry : subscriptions.entrySet()) {
                if (entry.getValue() == BaseSubscription.NULL_SUBSCRIPTION) {
                    // The two-argument remove deletes an entry only while it still holds the
                    // placeholder, so a subscription stored meanwhile under that key is kept; the
                    // key just reserved is itself a placeholder and can be removed here.
                    subscriptions.remove(entry.getKey(), BaseSubscription.NULL_SUBSCRIPTION);
                }
            }
            log.log(".removeSubscription Subscription map reduced from " + sizeBefore + " to " + subscriptions.size(), true);
        }
    }

    public static void registerSubscription(BaseSubscription<?> sub) {
        // Reserves only the key; getSubscription keeps returning null for it until setSubscription
        // stores the subscription.
        SubscriptionManager.addSubscriptionKey(sub.getKey());
    }

    public static void removeSubscription(BaseSubscription.SubscriptionKey key) {
        // Destroys the subscriptions whose key parent is the given key, in unsubscribe priority
        // order, before destroying the subscription stored under the key itself.
        streamByPriority()
                .filter(s -> isRelatedTo(key, s))
                .forEach(sub -> SubscriptionManager.clearBinding(sub));

        findSubscription(key)
                .ifPresent(sub -> SubscriptionManager.clearParent(sub));
    }

    public static boolean isRelatedTo(BaseSubscription.SubscriptionKey sk2, BaseSubscription<?> sub) {
        return CommonUtils2.equalObjects(sub.getKey().getParent(), sk2);
    }

    public static void clearBinding(BaseSubscription<?> sub) {
        sub.destroyForFragment(null);
    }

    public static void clearParent(BaseSubscription<? extends Activity> sub) {
        sub.destroyForActivity(null);
    }

    public static Optional<BaseSubscription> findSubscription(BaseSubscription.SubscriptionKey subKey) {
        // Empty both when the key is absent and when it holds only the placeholder.
        return Optional.ofNullable(getSubscription(subKey));
    }

    @SuppressWarnings("unchecked")
    public static BaseSubscription<? extends Activity> getSubscription(BaseSubscription.SubscriptionKey subKey) {
        BaseSubscription<? extends Activity> sub = subscriptions.get(subKey);
        // A reservation is reported as null, so callers never receive the placeholder.
        return sub == BaseSubscription.NULL_SUBSCRIPTION ? null : sub;
    }

    public static ScannersListSubscription getScannersList() {
        return (ScannersListSubscription) getSubscription(scannersListKey);
    }

    public static ScannerQuotesSubscription getScanner() {
        return (ScannerQuotesSubscription) getSubscription(scannerKey);
    }

    public static OptionChainPage getOptionChain() {
        return (OptionChainPage) getSubscription(optionChainKey);
    }

    public static QueryContractSubscription getContractSelect(int contractSelectId) {
        return (QueryContractSubscription) getSubscription(AbstractContractSelectActivity.createSubsKey(contractSelectId));
    }

    public static QuotesSubscription getPrimaryPanel() {
        return (QuotesSubscription) getSubscription(mainActivityKey());
    }

    public static BasePortfolioSubscription getPortfolio() {
        return (BasePortfolioSubscription) getSubscription(portfolioKey);
    }

    public static AlertsListSubscription getAlertsList() {
        return (AlertsListSubscription) getSubscription(alertsListKey());
    }

    public static BaseSubscription.SubscriptionKey mainActivityKey() {
        // Builds a new key from the main class on every call, so it follows whatever
        // AppPlatformHolder.getMainClass returns at that moment.
        return new BaseSubscription.SubscriptionKey(AppPlatformHolder.getMainClass().getName());
    }

    /** The main activity key, under the given parent key (null for none). */
    public static BaseSubscription.SubscriptionKey mainActivityKey(BaseSubscription.SubscriptionKey parent) {
        return new BaseSubscription.SubscriptionKey(AppPlatformHolder.getMainClass().getName(), parent);
    }

    public static BaseSubscription.SubscriptionKey alertsListKey() {
        return new BaseSubscription.SubscriptionKey(AlertsListFragment.class.getName());
    }

    public static void setExtendedTimeout() {
        extendedTimeout = true;
    }

    /**
     * Starts the auto unsubscriber when the app is paused: everything is unsubscribed after 45 seconds,
     * or once after 5 minutes when {@link #setExtendedTimeout()} was called before.
     * Does nothing while the timer is already set.
     */
    public void onPause() {
        // Set before the running check, so isActive turns false even when an earlier timer is
        // still pending.
        m_paused = true;
        if (isRunning()) {
            log.log(".onPause AutoUnsubscriber already set, ignoring", true);
            return;
        }
        // 45 * 1000 ms gives 45 seconds; the extended value below is 5 * 60 * 1000 = 300000 ms,
        // five minutes.
        long timeout = 45 * 1000;
        if (extendedTimeout) {
            timeout = 5 * 60 * 1000;
            // Cleared here, so only this pause gets the longer timeout.
            extendedTimeout = false;
        }

        log.log(".onPause AutoUnsubscriber timer set for " + timeout / 1000 + " sec", true);
        // When the watchdog fires, unsubscribeAllAndCleanup runs; onResume's stop cancels it
        // beforehand.
        start(timeout, SubscriptionManager::unsubscribeAllAndCleanup);
    }

    public static void unsubscribeAllAndCleanup() {
        // With a null top, NORMAL and UNSUBSCRIBE_ON_DISCONNECT subscriptions are unsubscribed;
        // unlike cleanupSubscriptions, no entry is replaced by a placeholder, so the registry
        // keeps every subscription.
        PortfolioTotalsManager.INSTANCE.cleanup(false);
        SubscriptionManager.unsubscribeAll(null);
    }
}
