/*
 * Opens the contract details screen for a symbol or a position once the contract's record carries
 * the fields in requiredAttributes. Every entry point loads the record by symbol and goes either
 * to openRecord or, when IMPACT_ENABLED, to openRecordWithEligibility, and both stop with an
 * unsupported message for an unsupported record. When the data must be fetched first,
 * awaitRecordUpdate subscribes a RecordRouter and arms a two-second timer. onRecordLoaded then
 * launches the activity, runs the caller's callback or shows another record screen, and
 * unsubscribes. pendingRequest is shared state holding the router of the latest wait.
 */
package app.contract3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import atws.activity.base.MessageHost;
import atws.shared.activity.base.StateDialogSubscription;
import atws.shared.persistent.CdSection;
import atws.shared.util.BaseUIUtil;
import app.columnids.FlagSet;
import app.columnids.MarketField;
import contract.item.QuotePersistentItem;
import control.AllowedFeatures;
import control.Control;
import control.Record;
import control.RecordSource;
import app.ids.StringIds;
import app.navigation.AppPlatformHolder;
import app.orders.Contract;
import app.text.tags.FixTags;
import portfolio.Position;
import app.records.RecordRouter;
import app.resources.AndroidResources;
import utils.CommonUtils2;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class ContractDetailsLauncher {

    /**
     * Read once when the class initializes; it picks the eligibility path in dispatchOpen,
     * openForPositionFlag and onRecordLoaded and the field set in buildAttributes.
     */
    public static final boolean IMPACT_ENABLED = AllowedFeatures.isImpact();

    /**
     * Computed per instance at construction; awaitRecordUpdate hands it to each RecordRouter as
     * the fields the record must deliver.
     */
    public final FlagSet requiredAttributes = buildAttributes();
    /**
     * Router of the most recent awaitRecordUpdate call; onRecordLoaded and handleImpactEligibility
     * unsubscribe the record from it.
     */
    public RecordSource pendingRequest;

    /**
     * Opens with no callback and without CLEAR_TOP, but with the transparent extra, since
     * openNoCallback passes flag2 as true.
     */
    public void open(final StateDialogSubscription.ActionProgressState actionProgressState, FragmentActivity activity, String symbol, String secType) {
        openNoCallback(actionProgressState, activity, symbol, secType, false);
    }

    public void openWithCallback(final StateDialogSubscription.ActionProgressState actionProgressState, FragmentActivity activity, String symbol, String secType, Runnable callback) {
        dispatchOpen(actionProgressState, activity, symbol, secType, callback, false, true);
    }

    public void openWithFlag(final StateDialogSubscription.ActionProgressState actionProgressState, FragmentActivity activity, String symbol, String secType, Runnable callback, boolean flag) {
        dispatchOpen(actionProgressState, activity, symbol, secType, callback, flag, true);
    }

    /**
     * flag1 adds CLEAR_TOP and flag2 the transparent extra when the activity is finally launched;
     * a null callback means launch the details activity, a non-null one runs in place of that
     * launch.
     */
    public void dispatchOpen(StateDialogSubscription.ActionProgressState actionProgressState, FragmentActivity activity, String symbol, String secType, Runnable callback, boolean flag1, boolean flag2) {
        Record record = loadRecord(symbol);

        if (IMPACT_ENABLED) {
            // Eligibility is passed as null so openRecordWithEligibility reads it from the record
            // itself.
            openRecordWithEligibility(record, actionProgressState, activity, symbol, secType, null, callback, flag1, flag2);
        } else {
            openRecord(record, actionProgressState, activity, symbol, secType, callback, flag1, flag2);
        }
    }

    public void openNoCallback(final StateDialogSubscription.ActionProgressState actionProgressState, FragmentActivity activity, String symbol, String secType, boolean flag) {
        dispatchOpen(actionProgressState, activity, symbol, secType, null, flag, true);
    }

    public void openForPosition(final StateDialogSubscription.ActionProgressState actionProgressState, final FragmentActivity activity, final Position position, final Runnable callback) {
        openForPositionFlag(actionProgressState, activity, position, callback, false);
    }

    public void openForPositionFlag(StateDialogSubscription.ActionProgressState actionProgressState, FragmentActivity activity, Position position, Runnable callback, boolean flag) {
        Contract contract = Contract.fromPosition(position);
        String symbol = contract.getContractKey();
        String secType = contract.getSecTypeCode();
        Record record = loadRecord(symbol);

        if (IMPACT_ENABLED) {
            openRecordWithEligibility(record, actionProgressState, activity, symbol, secType, record.getImpactEligible(), callback, flag, true);
        } else {
            // Non-impact path only: the position's leg contract list is split by commas and
            // partitioned, and the first partition replaces record.legContracts only when it holds
            // at least one section, so an empty result leaves the record's legs as they were.
            String stStr = FixTags.LEG_CONTRACTS.getFrom(position);
            if (CommonUtils2.isNotEmpty(stStr)) {
                List<CdSection> cd = Record.partitionContracts(Record.splitCommaList(stStr)).getValOne();
                if (cd.size() > 0) {
                    record.legContracts = cd;
                }
            }
            openRecord(record, actionProgressState, activity, symbol, secType, callback, flag, true);
        }
    }

    /**
     * Opens at once when the type is known and the record already has a description; otherwise it
     * waits for the record to fill in.
     */
    public final void openRecord(Record record, StateDialogSubscription<Activity>.ActionProgressState actionProgressState, FragmentActivity activity, String symbol, String secType, Runnable callback, boolean flag1, boolean flag2) {
        if (record.isUnsupported()) {
            showUnsupportedAsync(activity);
            return;
        }

        String type = resolveSymbol(record, secType);
        if (isEligibleForImpact(record, type)) {
            if (callback == null) {
                launchDetailsActivity(activity, symbol, type, flag1, flag2);
            } else {
                callback.run();
            }
        } else {
            awaitRecordUpdate(actionProgressState, record, activity, callback, flag1, flag2);
        }
    }

    /**
     * Never launches directly: every path goes through awaitRecordUpdate, so the launch decision
     * is taken on a fresh update in handleImpactEligibility.
     */
    public final void openRecordWithEligibility(Record record, StateDialogSubscription<Activity>.ActionProgressState actionProgressState, FragmentActivity activity, String symbol, String secType, Boolean eligibility, Runnable callback, boolean flag1, boolean flag2) {
        if (record.isUnsupported()) {
            showUnsupportedAsync(activity);
            return;
        }

        // An explicit eligibility wins; null falls back to the record's cached value, which may
        // itself be null.
        Boolean eligible = (eligibility == null) ? record.getImpactEligible() : eligibility;
        String type = resolveSymbol(record, secType);

        if (eligible != null && isEligibleForImpact(record, type)) {
            if (eligible) {
                if (callback == null) {
                    // Wraps the launch in a callback so that, after the update,
                    // handleImpactEligibility runs it with this call's symbol and resolved type
                    // rather than the update's conid.
                    awaitRecordUpdate(actionProgressState, record, activity, () -> launchDetailsActivity(activity, symbol, type, flag1, flag2), flag1, flag2);
                } else {
                    awaitRecordUpdate(actionProgressState, record, activity, callback, flag1, flag2);
                }
            } else {
                // Here and below the caller's callback is passed as is; if the update reports the
                // contract ineligible, handleImpactEligibility shows the record handler's screen
                // instead of running it.
                awaitRecordUpdate(actionProgressState, record, activity, callback, flag1, flag2);
            }
        } else {
            awaitRecordUpdate(actionProgressState, record, activity, callback, flag1, flag2);
        }
    }

    /**
     * Posts the message through BaseUIUtil.runWhenReady rather than showing it inline.
     */
    public static void showUnsupportedAsync(final Activity activity) {
        BaseUIUtil.runWhenReady(() -> showUnsupportedMessage(activity));
    }

    /**
     * Every set holds symbol, sec type and description. The impact build adds the eligibility
     * field plus whatever the record handler's and record display's factories require, and the
     * other build adds contract details. Each build adds the extended field only when its own
     * feature check passes.
     */
    public static FlagSet buildAttributes() {
        FlagSet required = new FlagSet(MarketField.SYMBOL, MarketField.SEC_TYPE, MarketField.DESCRIPTION);

        if (IMPACT_ENABLED) {
            required.add(MarketField.IMPACT_ELIGIBLE).merge(AppPlatformHolder.getRecordHandler().getRecordFactory()).merge(AppPlatformHolder.getRecordDisplay().getRecordFactory());
            if (AllowedFeatures.isMonolithWebapp()) {
                required.add(MarketField.EXTENDED_FIELD);
            }
        } else {
            required.add(MarketField.CONTRACT_DETAILS);
            if (Control.getInstance().getAllowedFeatures().hasExtendedFieldSupport()) {
                required.add(MarketField.EXTENDED_FIELD);
            }
        }

        return required;
    }

    /**
     * True when secType is a known code and the record has a non-empty description, e.g. "STK"
     * with a described record passes while "UNK" always fails; the impact flag itself is not read
     * here.
     */
    public static boolean isEligibleForImpact(Record record, String secType) {
        return !SecType.isUnknownCode(secType) && CommonUtils2.isNotEmpty(record.getContractDescription());
    }

    /**
     * Hosts implementing MessageHost get a snackbar with title and details; any other activity
     * gets a long toast with the title only.
     */
    public static void showUnsupportedMessage(Activity activity) {
        if (activity instanceof MessageHost) {
            ((MessageHost) activity).showSnackBar(AndroidResources.getString(StringIds.unsupportedTitle), AndroidResources.getString(StringIds.unsupportedDetails), null);
        } else {
            Toast.makeText(activity, AndroidResources.getString(StringIds.unsupportedTitle), Toast.LENGTH_LONG).show();
        }
    }

    public static Record loadRecord(String symbol) {
        ComboContract contract = new ComboContract(symbol);
        // isEnabled always returns true, so the key is always "0".
        String key = isEnabled() ? "0" : null;

        return Control.getInstance().getRecord(contract, key);
    }

    public static boolean isEnabled() {
        return true;
    }

    /**
     * The contract extra is built from the symbol wrapped in a ComboContract and the given
     * secType.
     */
    public final Intent createIntent(android.content.Context context, String symbol, String secType) {
        Intent intent = new Intent(context, AppPlatformHolder.getActivityRouter().getContractDetailsActivityClass());
        intent.putExtra("atws.contractdetails.data", new Contract(new QuotePersistentItem.Builder(new ComboContract(symbol)).setSecType(secType).build()));

        return intent;
    }

    /**
     * Returns secType unless it is empty or "UNK", in which case the record's own type is used;
     * e.g. "UNK" yields whatever record.getSecType() holds.
     */
    public final String resolveSymbol(Record record, String secType) {
        return SecType.isUnknownCode(secType) ? record.getSecType() : secType;
    }

    /**
     * Subscribes the record and waits either for an update that onRecordLoaded accepts or for a
     * two-second timer; the timer and the accepting branches each unsubscribe and call
     * onCancelState.
     */
    public final void awaitRecordUpdate(StateDialogSubscription.ActionProgressState actionProgressState, Record record, FragmentActivity activity, Runnable callback, boolean flag1, boolean flag2) {
        final Handler handler = new Handler();
        // A one-slot array, so the timer, built before the router exists, can read the router
        // later from inside its anonymous class.
        final RecordSource[] request = new RecordSource[1];
        // Stops waiting for the record after the timeout.
        Runnable timerTask = new Runnable() {
            @Override
            public void run() {
                // Drops any other queued run of this task so the timeout acts once.
                handler.removeCallbacks(this);
                // Market data is requested again for the record only when unsubscribing reports
                // true.
                if (record.unsubscribeWithFlag(request[0], true)) {
                    Control.getInstance().requestMarketData(record);
                }
                actionProgressState.onCancelState();
            }
        };

        actionProgressState.runProgressAction(timerTask);
        // 2 s is 2000 ms; an update that onRecordLoaded accepts removes this callback first.
        handler.postDelayed(timerTask, TimeUnit.SECONDS.toMillis(2));

        // Held weakly so the pending wait does not keep a finished activity alive; onRecordLoaded
        // logs and gives up once it has been collected.
        final WeakReference<FragmentActivity> activityRef = new WeakReference<>(activity);

        // Overwrites any earlier pending request; the timer and the listener each use the request
        // created by this call.
        request[0] = new RecordRouter((recordUpdate) -> {
            // Reassigned on each update because onRecordLoaded unsubscribes through
            // pendingRequest, so it must point at this call's router even after a later call
            // replaced it.
            pendingRequest = request[0];
            onRecordLoaded(activityRef, record, actionProgressState, activityRef.get(), handler, timerTask, callback, flag1, flag2, recordUpdate);
        }, requiredAttributes);
        pendingRequest = request[0];

        record.setForceRequest(true);
        if (record.subscribeWithFlag(request[0], true)) {
            Control.getInstance().requestMarketData(record);
        }
    }

    /**
     * Runs for each update; an update that is neither unsupported nor complete enough changes
     * nothing, so the subscription and timer stay live until a later update or the timeout.
     */
    private void onRecordLoaded(WeakReference<FragmentActivity> activityRef, Record record, StateDialogSubscription.ActionProgressState actionProgressState, FragmentActivity activity, Handler handler, Runnable timerTask, Runnable callback, boolean flag1, boolean flag2, Record recordUpdate) {
        FragmentActivity currentActivity = activityRef.get();
        if (currentActivity == null) {
            CommonUtils2.logErrorMessage(IMPACT_ENABLED ? "Activity is null during getting impact trade eligible attribute, cannot open Contract details or not supported dialog." : "Activity is null during getting sectype.");
            return;
        }

        // Checks the original record, not the update.
        if (record.isUnsupported()) {
            recordUpdate.unsubscribeWithFlag(pendingRequest, true);
            actionProgressState.onCancelState();
            showUnsupportedAsync(activity);
        } else if (IMPACT_ENABLED) {
            handleImpactEligibility(record, actionProgressState, activity, handler, timerTask, callback, flag1, flag2, recordUpdate, currentActivity);
        } else if (isEligibleForImpact(recordUpdate, recordUpdate.getSecType())) {
            handler.removeCallbacks(timerTask);
            if (callback == null) {
                launchDetailsActivity(currentActivity, recordUpdate.getConidEx(), recordUpdate.getSecType(), flag1, flag2);
            } else {
                callback.run();
            }
            // Unsubscribes only after launching, using pendingRequest as restored by the listener.
            recordUpdate.unsubscribeWithFlag(pendingRequest, true);
            actionProgressState.onCancelState();
        }
    }

    /**
     * Decision order: a restricted contract goes to the record display screen; otherwise a known
     * eligibility with a known type and description launches (or runs the callback) when true, or
     * goes to the record handler screen when false; anything else keeps waiting.
     */
    private void handleImpactEligibility(Record record, StateDialogSubscription.ActionProgressState actionProgressState, FragmentActivity activity, Handler handler, Runnable timerTask, Runnable callback, boolean flag1, boolean flag2, Record recordUpdate, FragmentActivity currentActivity) {
        Boolean eligible = recordUpdate.getImpactEligible();
        if (recordUpdate.isRestricted()) {
            handler.removeCallbacks(timerTask);
            AppPlatformHolder.getRecordDisplay().showRecord(currentActivity, record);
            recordUpdate.unsubscribeWithFlag(pendingRequest, true);
            actionProgressState.onCancelState();
        } else if (eligible != null && isEligibleForImpact(record, record.getSecType())) {
            handler.removeCallbacks(timerTask);
            if (eligible) {
                if (callback == null) {
                    launchDetailsActivity(currentActivity, recordUpdate.getConidEx(), recordUpdate.getSecType(), flag1, flag2);
                } else {
                    callback.run();
                }
            } else {
                AppPlatformHolder.getRecordHandler().showRecord(currentActivity, recordUpdate);
            }
            recordUpdate.unsubscribeWithFlag(pendingRequest, true);
            actionProgressState.onCancelState();
        }
    }

    /**
     * Both flags act independently, e.g. flag1 true and flag2 false gives CLEAR_TOP without the
     * transparent extra; the start itself is deferred through BaseUIUtil.runWhenReady.
     */
    public final void launchDetailsActivity(final android.content.Context context, String symbol, String secType, boolean flag1, boolean flag2) {
        Intent intent = createIntent(context, symbol, secType);
        if (flag1) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        if (flag2) {
            intent.putExtra("atws.activity.transparent", true);
        }
        BaseUIUtil.runWhenReady(() -> startIntent(context, intent));
    }

    public static void startIntent(Context context, Intent intent) {
        context.startActivity(intent);
    }
}
