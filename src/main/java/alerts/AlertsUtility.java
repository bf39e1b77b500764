/*
 * Static helpers for the trade-alert flow: the dialogs that offer and create an email alert, time
 * zone formatting and matching against a server-supplied list, permission and email checks, and
 * the loading of the MTA alert. The first-trade dialog uses id 25 and the email dialog id 26. Both
 * are shown through the Activity dialog API with the account's display id in a Bundle. The
 * per-dialog ConfirmDialog setting for id 25 is set when that dialog is removed, when an alert is
 * created and when the MTA alert is requested, and showFirstTradeAlertDialog checks it before
 * showing the dialog. MtaAlertPresenter reads the MTA-created flag from TwsPersistentSettings, and
 * saveAlert writes the alert time zone to SharedPersistentStorage.
 */
package alerts;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import app.dialog.ConfirmDialog;
import app.dialog.MessageDialog;
import app.ids.StringIds;
import app.resources.AndroidResources;

import alert.AlertActivateRequest;
import alert.AlertCallback;
import alert.AlertInfo;
import alert.AlertInfo.AlertCondition;
import alert.ReportType;
import alert.SendAlertRequest;
import alert.StatusChecks;

import atws.shared.activity.base.StateDialogSubscription;
import atws.shared.activity.login.LoginState;
import atws.shared.app.BackgroundWorker;
import atws.shared.app.BaseClient;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.persistent.PersistentSettings;
import atws.shared.persistent.SharedPersistentStorage;
import atws.shared.persistent.TwsPersistentSettings;

import common.BaseUtils;

import control.Control;

import account.AllocationAccount;

import defaults.MtaAlertDefaults;

import mta.AlertHolder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TimeZone;

import utils.CommonUtils2;
import utils.StringList;
import utils.VectorList;

public class AlertsUtility {

    /**
     * Returns null and logs when no account is given. Otherwise it builds dialog 26 with the
     * stored email, cleaned so it can be shown and sent as a single line.
     */
    public static MessageDialog createAlertEmailDialog(final Activity activity, final AllocationAccount account) {
        if (account == null) {
            CommonUtils2.logErrorMessage("AlertsUtility.createAlertEmailDialog failed: no account provided.");
            return null;
        }
        String email = TwsPersistentSettings.instance.getEmail();
        // A null or empty stored email skips the cleanup and is passed on unchanged.
        if (BaseUtils.isNotEmpty(email)) {
            email = email.replaceAll("[\\t\\n\\r]", "").trim();
        }
        final String emailNoWhitespace = email;
        // The CreateAlertTask gets the same cleaned email that the dialog shows, so both see one
        // value.
        return AlertDialogs.createMessageDialog(activity, 26, emailNoWhitespace, new CreateAlertTask(emailNoWhitespace, account, activity));
    }

    public static MessageDialog createAlertActivationDialog(final Activity activity, final AllocationAccount account, final Runnable runnable) {
        // The login state is read once, when the dialog is built; a later change is not seen by
        // the button handlers.
        final boolean isLoggedIn = Control.getInstance().getAllowedFeatures().isLoggedIn();
        MessageDialog d = new MessageDialog(activity, 25, false, false);
        Runnable r = new Runnable() {

            @Override
            public void run() {
                AlertsUtility.runOrShowAlertDialog(activity, isLoggedIn, runnable, account);
            }
        };
        d.setMessage(AndroidResources.getJoinedString(StringIds.first_trade_alert_message, "${mobileTws}"));
        // Skipping the dialog and pressing the positive button run the same Runnable, so both
        // paths close dialog 25 and then continue or show dialog 26.
        d.setSkipAction(r);
        d.setPositiveButton(AndroidResources.getString(StringIds.first_trade_alert_confirm), r);
        // The negative button only closes dialog 25, which still marks its setting as enabled.
        d.setNegativeButton(AndroidResources.getString(StringIds.first_trade_alert_cancel), new Runnable() {

            @Override
            public void run() {
                AlertsUtility.closeAlertDialog(activity);
            }
        });
        return d;
    }

    public static void removeAlertDialog(final Activity activity) {
        // The setting is marked before the null check, so it is recorded even when there is no
        // activity to remove the dialog from.
        ConfirmDialog.setSettingEnabledFor(25);
        if (activity != null) {
            activity.removeDialog(25);
        }
    }

    public static String formatTimeZoneName(TimeZone tz) {
        return formatTimeZone(tz, false);
    }

    /**
     * With withId false the result is the short standard-time name in the login locale followed by
     * the id, with no DST suffix. With withId true it gives the raw offset in seconds and the id,
     * plus " DST" when the zone observes daylight time. For example, US/Eastern gives "-18000
     * (US/Eastern) DST".
     */
    public static String formatTimeZone(TimeZone tz, boolean withId) {
        String id = tz.getID();
        // getRawOffset is in milliseconds, so dividing by 1000 gives seconds, e.g. -18000000
        // becomes -18000.
        String name = withId ? String.valueOf(tz.getRawOffset() / 1000) : tz.getDisplayName(false, TimeZone.SHORT, LoginState.getLocale());
        String dst = withId && tz.useDaylightTime() ? " DST" : "";
        return name + " (" + id + ")" + dst;
    }

    public static String[] getAllowedTimezones() {
        StringList timezones = Control.getInstance().getStringList();
        // A missing list becomes an empty array so callers can loop without a null check. In
        // matchTimezone an empty list always ends in the GMT result.
        return (timezones == null ? new String[0] : timezones.toStringArray());
    }

    public static boolean isAlertsAllowed(AllocationAccount account) {
        // Both conditions must hold: the client check, and either of the two account permissions,
        // regular alerts or MTA alerts.
        return BaseClient.getInstance().hasPendingRequest() && (AllocationAccount.allowsAlerts(account) || AllocationAccount.allowsMtaAlerts(account));
    }

    public static boolean isValidEmail(final String email) {
        return BaseUtils.isNotEmpty(email) ? email.matches("[a-zA-Z0-9.!#$%&'*+-/=?\\^_`{|}~-]+@[a-zA-Z0-9-]+(?:\\.[a-zA-Z0-9-]+)+") : false;
    }

    public static void runOrShowAlertDialog(Activity activity, boolean isLoggedIn, Runnable runnable, AllocationAccount account) {
        // Dialog 25 is removed and its setting marked first, so it does not stay on screen
        // whichever branch follows.
        removeAlertDialog(activity);
        if (isLoggedIn) {
            // The continuation runs directly on the calling thread.
            runnable.run();
        } else {
            Bundle bundle = new Bundle();
            // When not logged in, the account must be non-null here. Its display id is passed to
            // dialog 26 under the same key that showFirstTradeAlertDialog uses.
            bundle.putString("atws.act.order.account", account.getDisplayId());
            activity.showDialog(26, bundle);
        }
    }
    public static void closeAlertDialog(Activity activity) {
        // Only delegates, so closing has the same side effect of marking the dialog-25 setting.
        removeAlertDialog(activity);
    }

    /**
     * Matches the given time zone to one of the allowed time zones: first by id, then by raw offset,
     * DST flag and region.
     *
     * @param timezone - time zone to be matched to one of the allowed time zones.
     * @return timezone from the allowed timezone list. Never null
     */
    public static String matchTimezone(final String timezone) {
        // The debug flag is read once, so every log line in this call follows the same decision.
        boolean isLogEnabled = Control.isDebugEnabled();

        if (isLogEnabled) {
            CommonUtils2.logWarning("matchTimezone: " + timezone);
        }

        // The allowed entries are formatted names ending in "(id)", which is the form
        // containsTimezoneId and the later parsing steps expect.
        String[] allowedTimezones = getAllowedTimezones();
        String timezoneId = timezone;
        if (isLogEnabled) {
            CommonUtils2.logWarning(" allowedTimezones: " + Arrays.toString(allowedTimezones));
        }

        // value could be in the form 'Eastern Daylight Time (US/Eastern)' or 'US/Eastern'.
        int idS = timezone.indexOf('(');
        // The first '(' and first ')' are used only when both exist. "Eastern Daylight Time
        // (US/Eastern)" yields "US/Eastern", and a bare "US/Eastern" is kept as it is.
        int idE = timezone.indexOf(')');
        if (idS != -1 && idE != -1) {
            timezoneId = timezone.substring(idS + 1, idE);
        }

        // check if we have same string
        for (int i = 0; i < allowedTimezones.length; i++) {
            String tz = allowedTimezones[i];
            // An exact id match wins at once and skips every offset, DST and region step.
            if (containsTimezoneId(tz, timezoneId)) {
                if (isLogEnabled) {
                    CommonUtils2.logWarning("  found in allowedTimezones at index " + i + " -> " + tz);
                }
                return tz;
            }
        }

        if (isLogEnabled) {
            CommonUtils2.logWarning(" not found in allowedTimezones. need to match similar timezone by offset");
        }

        // need to match similar timezone by offset
        TimeZone tzInfo = TimeZone.getTimeZone(timezoneId);
        if (isLogEnabled) {
            CommonUtils2.logWarning(" timeZone=" + tzInfo);
        }

        if (tzInfo == null) {
            // if no such timezone - use GMT
            tzInfo = TimeZone.getTimeZone("GMT");
            timezoneId = tzInfo.getID();
        }

        // The raw offset is in milliseconds and ignores DST, e.g. -18000000 for US/Eastern.
        // getTimeZone returns GMT for an unknown id, so such an input falls through with offset 0
        // while timezoneId keeps the unknown text.
        int rawOffset = tzInfo.getRawOffset();
        if (isLogEnabled) {
            CommonUtils2.logWarning("  rawOffset=" + rawOffset);
        }

        List<String> matchedAllowedTimezones = new ArrayList<>();
        // These are all known zone ids with that standard offset, whether or not they observe DST,
        // so the list can be broad.
        String[] timezonesWithSameOffset = TimeZone.getAvailableIDs(rawOffset);
        if (isLogEnabled) {
            CommonUtils2.logWarning(" timezones with the same offset: " + Arrays.toString(timezonesWithSameOffset));
        }

        // Each allowed entry is kept if it ends with "(id)" for any same-offset id. The result
        // keeps the order of the allowed list, which decides the "first" picks below.
        for (int i = 0; i < allowedTimezones.length; i++) {
            String allowedTimezone = allowedTimezones[i];
            for (int j = 0; j < timezonesWithSameOffset.length; j++) {
                String sameOffsetId = timezonesWithSameOffset[j];
                if (containsTimezoneId(allowedTimezone, sameOffsetId)) {
                    if (isLogEnabled) {
                        CommonUtils2.logWarning("    matched: '" + allowedTimezone + "'");
                    }
                    matchedAllowedTimezones.add(allowedTimezone);
                }
            }
        }

        int sz = matchedAllowedTimezones.size();
        if (isLogEnabled) {
            CommonUtils2.logWarning(" got " + sz + " matched AllowedTimezones: " + matchedAllowedTimezones);
        }

        // With no offset match the result is the formatted GMT name, built here rather than taken
        // from the allowed list.
        if (sz == 0) {
            if (isLogEnabled) {
                CommonUtils2.logWarning(" NOT matched at all -> use GMT");
            }
            return formatTimeZoneName(TimeZone.getTimeZone("GMT"));
        } else if (sz == 1) {
            if (isLogEnabled) {
                CommonUtils2.logWarning(" Got SINGLE matched allowed timezone: " + matchedAllowedTimezones.get(0));
            }
            return matchedAllowedTimezones.get(0);
        }

        // DST is compared by whether a zone observes daylight time at all, not by whether it is in
        // effect now.
        boolean isDst = tzInfo.useDaylightTime();
        if (isLogEnabled) {
            CommonUtils2.logWarning(" Got MULTIPLE matched allowed timezones, try to filter by DST flag. useDaylightTime=" + isDst);
        }

        List<String> filteredAllowed = new ArrayList<>();
        // The endsWith check above means each matched name ends with ')', so dropping the last
        // character after the last '(' leaves just the id.
        for (String allowedTimezoneName : matchedAllowedTimezones) {
            // The allowed entries are formatted names such as "EST (US/Eastern)", so the id
            // between the last '(' and the closing ')' is what is passed to getTimeZone.
            TimeZone allowedTimezone = TimeZone.getTimeZone(
                    allowedTimezoneName.substring(allowedTimezoneName.lastIndexOf('(') + 1, allowedTimezoneName.length() - 1));
            if (allowedTimezone != null) {
                boolean isAllowedDst = allowedTimezone.useDaylightTime();
                if (isLogEnabled) {
                    CommonUtils2.logWarning("  allowedTimezone(" + allowedTimezoneName + ") isDst=" + isAllowedDst);
                }
                // Only entries whose DST setting equals the input's are kept, e.g. a DST zone
                // drops non-DST zones with the same offset.
                if (isDst == isAllowedDst) {
                    filteredAllowed.add(allowedTimezoneName);
                }
            }
        }

        sz = filteredAllowed.size();
        if (isLogEnabled) {
            CommonUtils2.logWarning(" got " + sz + " same DST=" + isDst + " matched AllowedTimezones: " + filteredAllowed);
        }

        // If the DST filter removes everything, the offset matches are used instead so there is
        // still a candidate list.
        if (sz == 0) {
            filteredAllowed = matchedAllowedTimezones;
        } else if (sz == 1) {
            if (isLogEnabled) {
                CommonUtils2.logWarning(" Got SINGLE matched allowed timezone with the same DST=" + isDst + ": " + filteredAllowed.get(0));
            }
            return filteredAllowed.get(0);
        }

        int ind = timezoneId.indexOf('/');
        // An id without '/' has no region, so the first remaining candidate is returned.
        if (ind == -1) {
            if (isLogEnabled) {
                CommonUtils2.logWarning(" no region for current timezone(" + timezoneId + "): use matched allowed timezone: "
                        + filteredAllowed.get(0));
            }
            return filteredAllowed.get(0);
        }

        // The region is the text before the first '/', e.g. "America/Toronto" gives "America".
        String region = timezoneId.substring(0, ind);

        if (isLogEnabled) {
            CommonUtils2.logWarning(" Got MULTIPLE matched allowed timezone with the same DST=" + isDst + ", try to filter by region='"
                    + region + "'");
        }

        List<String> filterByRegion = new ArrayList<>();
        for (String allowedTimezoneName : filteredAllowed) {
            if (isLogEnabled) {
                CommonUtils2.logWarning("  allowedTimezone=" + allowedTimezoneName);
            }

            // Each candidate's id is taken between its first '(' and the next ')'. Entries without
            // parentheses or without a '/' in the id are skipped.
            int idxS = allowedTimezoneName.indexOf('(');
            if (idxS == -1) {
                continue;
            }
            int idxE = allowedTimezoneName.indexOf(')', idxS);
            if (idxE == -1) {
                continue;
            }

            String allowedTimezoneId = allowedTimezoneName.substring(idxS + 1, idxE);
            if (isLogEnabled) {
                CommonUtils2.logWarning("   allowedTimezoneId=" + allowedTimezoneId);
            }

            int dashInd = allowedTimezoneId.indexOf('/');
            if (dashInd == -1) {
                continue;
            }

            String regionAllowed = allowedTimezoneId.substring(0, dashInd);
            if (isLogEnabled) {
                CommonUtils2.logWarning("    regionAllowed=" + regionAllowed);
            }

            // Regions must match exactly: "America/Chicago" matches region "America", while
            // "US/Central" does not.
            if (region.equals(regionAllowed)) {
                filterByRegion.add(allowedTimezoneName);
            }
        }

        sz = filterByRegion.size();

        if (isLogEnabled) {
            CommonUtils2.logWarning(" got " + sz + " same DST=" + isDst + ", same region=" + region + " matched AllowedTimezones: "
                    + filterByRegion);
        }

        // No region match falls back to the first DST-filtered candidate, so a non-empty list
        // always yields an answer.
        if (sz == 0) {
            if (isLogEnabled) {
                CommonUtils2.logWarning(" return first filteredAllowed: " + filteredAllowed.get(0));
            }
            return filteredAllowed.get(0);
        }

        if (isLogEnabled) {
            CommonUtils2.logWarning(" return first filtered region Allowed: " + filterByRegion.get(0));
        }
        return filterByRegion.get(0);
    }

    /**
     * Check provided timezoneName against predefined format: <name> (<id>)
     *
     * @param timezoneName - formatted time zone name
     * @param timezoneId - not null
     * @return <br>
     *         - true if timezoneName contains timezoneId<br>
     *         - false if not
     */
    public static boolean containsTimezoneId(String timezoneName, String timezoneId) {
        // Requires the name to end with '(' + id + ')', so "Eastern Time (US/Eastern)" matches
        // "US/Eastern" and a bare id with no parentheses never matches.
        return timezoneName.endsWith("(" + timezoneId + ")");
    }

    /**
     * The work behind the email dialog: it builds an alert from the email and account, sends it,
     * and on success activates the new alert. It holds the activity for showing toasts.
     */
    private static class CreateAlertTask implements Runnable {

        private final String email;

        private final AllocationAccount account;

        private final Activity activity;

        /**
         * Handles the send result and keeps both requests, so the activation step can read the new
         * alert id and either request's error.
         */
        private class CreateAlertCallback implements AlertCallback {

            private final SendAlertRequest sendRequest;

            private final AlertActivateRequest activateRequest;

            private CreateAlertCallback(SendAlertRequest sendRequest, AlertActivateRequest activateRequest) {
                this.sendRequest = sendRequest;
                this.activateRequest = activateRequest;
            }

            @Override
            public void onSuccess() {
                // The success path marks the dialog-25 setting and then activates the alert by the
                // id the send request now reports, passing true.
                if (CommonUtils2.isExtLogEnabled()) {
                    CommonUtils2.logMessage("New alert creation success");
                }
                ConfirmDialog.setSettingEnabledFor(25);
                activateRequest.activate(sendRequest.getAlertId(), true, new ActivationCallback(this));
            }

            @Override
            public void onFailure() {
                // On a failed send the request's error text is both logged and shown as a toast.
                CommonUtils2.logErrorMessage("New alert creation failed:" + sendRequest.getError());
                showToast(sendRequest.getError());
            }

            private void showToast(final String text) {
                // The toast is not built here; it is posted through BaseTwsPlatform as a Runnable.
                BaseTwsPlatform.post(new ShowToastTask(text));
            }

            private class ShowToastTask implements Runnable {

                private final String message;

                private ShowToastTask(String message) {
                    this.message = message;
                }

                @Override
                public void run() {
                    // The activity captured by the enclosing task serves as the Toast context.
                    Toast.makeText(activity, message, 1).show();
                }
            }

            /**
             * Handles the activation result. It reaches back to the creation callback for the
             * alert id, the activation error and the toast helper.
             */
            private class ActivationCallback implements AlertCallback {

                private final CreateAlertCallback callback;

                private ActivationCallback(CreateAlertCallback callback) {
                    this.callback = callback;
                }

                @Override
                public void onSuccess() {
                    if (CommonUtils2.isExtLogEnabled()) {
                        // Success is only logged, and only when extended logging is on.
                        CommonUtils2.logMessage("[alertId=" + callback.sendRequest.getAlertId() + ("] Alert status set to active=true"));
                    }
                }

                @Override
                public void onFailure() {
                    CommonUtils2.logErrorMessage("[alertId=" + callback.sendRequest.getAlertId() + (";active=true") + (" failed:" + callback.activateRequest.getError()));
                    // Activation failure is logged with the alert id and shown to the user,
                    // prefixed to the activation request's error.
                    callback.showToast("Activation/Deactivation failed:" + callback.activateRequest.getError());
                }
            }
        }

        private CreateAlertTask(String email, AllocationAccount account, Activity activity) {
            this.email = email;
            this.account = account;
            this.activity = activity;
        }

        @Override
        public void run() {
            // A new request pair is made on every run, so running the task twice sends two
            // separate alerts.
            AlertInfo alert = AlertInfo.create(email, account);
            AlertActivateRequest activateRequest = new AlertActivateRequest();
            SendAlertRequest sendRequest = new SendAlertRequest();
            AlertCallback callback = new CreateAlertCallback(sendRequest, activateRequest);
            sendRequest.sendAlert(true, alert, callback);
        }
    }

    /**
     * Loads the account's MTA alert in the background and makes sure it has a trade condition. On
     * a first use it also applies defaults. It then saves the alert only if it changed, and clears
     * its progress state when the flow ends without error.
     */
    public static class MtaAlertPresenter extends StateDialogSubscription.ProgressState {

        public StateDialogSubscription activity;

        public StateDialogSubscription.CancelableMessageState dialogHelper;

        /**
         * Holds the fetched alert and its error between the request and the callbacks.
         */
        public AlertHolder alertHolder = new AlertHolder();

        public MtaAlertPresenter(StateDialogSubscription activity) {
            // ProgressState is an inner class of StateDialogSubscription, so the outer instance
            // must qualify the superclass constructor call.
            activity.super(false);
            this.activity = activity;
            // This dialog state, created with id 58, shows errors from both the fetch and the
            // save.
            dialogHelper = activity.new CancelableMessageState(58, false);
        }

        @Override
        public void onRun() {
            super.onRun();
            // The fetch runs on the BackgroundWorker queue after the base progress state has
            // started.
            BackgroundWorker.getInstance().enqueue(new Runnable() {
                @Override
                public void run() {
                    // The dialog-25 setting is marked before the fetch starts, whatever its
                    // outcome.
                    ConfirmDialog.setSettingEnabledFor(25);
                    alertHolder.requestMtaAlert(new AlertCallback() {
                        @Override
                        public void onSuccess() {
                            processInitialAlert();
                        }

                        @Override
                        public void onFailure() {
                            String errorMessage = alertHolder.getError();
                            CommonUtils2.logErrorMessage("requestMtaAlert FAIL: " + errorMessage);
                            // On failure the progress state is not cleared here; the user sees a
                            // cancelable error instead.
                            dialogHelper.showCancelable(AndroidResources.getString(StringIds.mta_alert_error), errorMessage);
                        }
                    }, false);
                }
            });
        }

        public void processInitialAlert() {
            AlertInfo initialMtaAlert = alertHolder.getAlert();
            // The alert is stored as fetched, before any edits, so the saved copy reflects the
            // server state.
            saveAlert(initialMtaAlert);
            // Edits go to a copy so the original stays available for the change check below.
            AlertInfo customEditableMtaAlert = initialMtaAlert.copy();
            CommonUtils2.logDebug("  initialMtaCreated=" + TwsPersistentSettings.instance.isMtaCreated() + ", alert status = " + initialMtaAlert.getAlertStatus());
            // Defaults apply only when no MTA alert was ever saved from this app and the fetched
            // alert is inactive.
            if (!TwsPersistentSettings.instance.isMtaCreated() && StatusChecks.isInactive(initialMtaAlert.getAlertStatus())) {
                CommonUtils2.logDebug("  this is very first MTA alert - apply defaults...");
                MtaAlertDefaults.apply(customEditableMtaAlert);
                CommonUtils2.logDebug("   alert=" + customEditableMtaAlert);
            }
            AlertCondition tradeCondition = null;
            VectorList conditions = customEditableMtaAlert.getConditions();
            for (AlertCondition condition : (Iterable<AlertCondition>) conditions) {
                CommonUtils2.logDebug("  condition=" + condition);
                // The first condition whose type equals ReportType.TYPE_FIVE's id counts as the
                // trade condition.
                if (condition.getType().intValue() == ReportType.TYPE_FIVE.getId()) {
                    CommonUtils2.logDebug("   got tradeCondition");
                    tradeCondition = condition;
                    break;
                }
            }

            if (tradeCondition == null) {
                // Before appending, the last existing condition gets logic bind "o" so it links to
                // the new one. An empty list needs no link.
                if (!conditions.isEmpty()) {
                    ((AlertCondition) conditions.get(conditions.size() - 1)).setLogicBind("o");
                }
                CommonUtils2.logDebug("  trade condition not found - adding new one...");
                // A copy of the shared default condition is added, so later edits leave it alone.
                conditions.add(AlertInfo.defaultCondition.copy());
                CommonUtils2.logDebug("   alert=" + customEditableMtaAlert);
            }

            // Only a real change triggers a send. An unchanged alert just ends the progress state.
            if (!isSameAlert(initialMtaAlert, customEditableMtaAlert)) {
                updateAlert(customEditableMtaAlert);
            } else {
                CommonUtils2.logDebug("  alert was NOT changed, nothing to save");
                activity.clearStateAndNotify(this);
            }
        }

        public void updateAlert(AlertInfo customEditableMtaAlert) {
            // With a null id no request is sent and no callback runs, so the progress state is not
            // cleared.
            final Long mtaAlertId = customEditableMtaAlert.getId();
            CommonUtils2.logDebug("  alert was changed (alertId=" + mtaAlertId + "), saving...");
            if (null != mtaAlertId) {
                final SendAlertRequest request = new SendAlertRequest();
                final AlertInfo alert = customEditableMtaAlert;
                request.sendAlert(false, alert, new AlertCallback() {

                    @Override
                    public void onSuccess() {
                        CommonUtils2.logDebug("send MtaAlert OK");
                        // The MTA-created flag is set only after a successful send. Later runs
                        // then skip the first-time defaults.
                        if (!TwsPersistentSettings.instance.isMtaCreated()) {
                            TwsPersistentSettings.instance.setMtaCreated(true);
                        }

                        activity.clearStateAndNotify(MtaAlertPresenter.this);
                    }

                    @Override
                    public void onFailure() {
                        String errorMessage = request.getError();
                        CommonUtils2.logErrorMessage("send MtaAlert FAILED: '" + errorMessage + "' : " + alert);
                        // A save failure shows the same kind of cancelable error as a fetch
                        // failure.
                        dialogHelper.showCancelable(AndroidResources.getString(StringIds.mta_alert_error), errorMessage);
                    }

                });
            }
        }

    }

    /**
     * Compares send message and conditions, ignoring condition order. Sorting copies leaves the
     * alerts' own lists untouched.
     */
    public static boolean isSameAlert(AlertInfo a1, AlertInfo a2) {
        if (!BaseUtils.equalStrings(a1.getSendMessage(), a2.getSendMessage())) {
            return false;
        }

        List<AlertCondition> conds1 = new ArrayList<>(a1.getConditions());
        Collections.sort(conds1, conditionComparator);
        List<AlertCondition> conds2 = new ArrayList<>(a2.getConditions());
        Collections.sort(conds2, conditionComparator);
        return conds1.equals(conds2);
    }

    /**
     * Orders conditions by type, then by the text appendIdentity writes, so equal conditions line
     * up at the same index after sorting.
     */
    public static final Comparator<AlertInfo.AlertCondition> conditionComparator = new Comparator<AlertInfo.AlertCondition>() {
        @Override
        public int compare(AlertCondition o1, AlertCondition o2) {
            Integer t1 = null;
            Integer t2 = null;
            if (o1 != null) {
                t1 = o1.getType();
            }
            if (o2 != null) {
                t2 = o2.getType();
            }
            // Equal types, including two null types, fall through to the identity-string
            // comparison.
            if (BaseUtils.equalObjects(t1, t2)) {
                StringBuffer buf1 = new StringBuffer();
                StringBuffer buf2 = new StringBuffer();
                o1.appendIdentity(buf1);
                o2.appendIdentity(buf2);
                return buf1.toString().compareTo(buf2.toString());
            }
            return t1.compareTo(t2);
        }
    };

    public static void saveAlert(AlertInfo initialMtaAlert) {
        // The alert is stored on Control first. Then the time zone of the first condition with a
        // non-empty one is kept in SharedPersistentStorage, and conditions after it are ignored.
        Control.getInstance().storeMtaAlert(initialMtaAlert);
        VectorList conditions = initialMtaAlert.getConditions();
        SharedPersistentStorage sps = SharedPersistentStorage.getInstance();
        // A null condition list stores the alert and saves no time zone.
        if (conditions != null) {
            // remember the time zone of the first condition that has one
            for (Object c : conditions) {
                AlertCondition condition = (AlertCondition) c;
                if (BaseUtils.isNotEmpty(condition.getTimeZone())) {
                    sps.setTimeZone(condition.getTimeZone());
                    break;
                }
            }
        }

    }

    /**
     * Shows dialog 25 for the account only when the access checks pass and the setting for that
     * dialog is not yet marked.
     */
    public static void showFirstTradeAlertDialog(final Activity parent, final AllocationAccount account) {
        // Returns early when either the logged-in check or isAlertsAllowed fails; both must pass
        // to allow the dialog.
        if (!(BaseClient.getInstance().hasPendingRequest() && Control.getInstance().getAllowedFeatures().isLoggedIn()) || !AlertsUtility.isAlertsAllowed(account)) {
            CommonUtils2.logWarning("OrderEditActivity.createFirstTradeAlertsDialog alert is restricted for " + account);
            return;
        }

        // Any earlier removal of dialog 25, alert creation or MTA request marks this setting,
        // which stops the dialog from showing again.
        if (!ConfirmDialog.isSettingEnabledFor(25)) {
            Bundle b = new Bundle();
            b.putString("atws.act.order.account", account.getDisplayId());
            // The account's display id goes in the Bundle under the same key that
            // runOrShowAlertDialog uses for dialog 26.
            parent.showDialog(25, b);
        }
    }
}
