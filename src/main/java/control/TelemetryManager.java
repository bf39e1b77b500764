/*
 * Collects usage events (opened and closed screens, touches, clicks, web app messages, errors) and
 * turns each into a JSON message for the server. Public track and log methods check the enabled
 * flag and, once logged in, whether telemetry is allowed. They then go through sendEvent,
 * sendTelemetry and buildAndSend, which encode ids and tags and hand the JSON to dispatchEvent.
 * dispatchEvent runs enqueueEvent on the shared telemetry thread, except for logout, which runs on
 * the caller's thread; enqueueEvent sends at once while connected and logged in and queues
 * otherwise. Names are compressed into numeric ids cached until reset, and errors are reported at
 * most once per reset.
 */
package control;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import app.analytics.ActionNames;
import app.analytics.MessageEvent;
import app.analytics.OptionalInfoSource;
import app.analytics.ViewTreeUtils;

import atws.shared.persistent.AppSettings;
import atws.shared.persistent.TwsPersistentSettings;
import atws.shared.persistent.UserPersistentStorage;

import app.text.tags.FixTag;
import app.text.tags.FixTags;

import app.message.MessageProxy;

import app.orders.Contract;

import request.RequestCallback;
import requests.ResponseListener;

import app.ids.TagIds;

import utils.StringUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import telemetry.TelemetryAppComponent;

import utils.AppSession;
import utils.CommonUtils2;
import utils.FeaturesHelper;
import utils.PairData;
import utils.RuntimeConfig;
import utils.RuntimeConfigHolder;
import utils.StringPair;

/**
 * The TelemetryManager class handles telemetry data tracking: touch events, opened and closed
 * components and related metadata.
 */
public class TelemetryManager extends TelemetryBase {

    /**
     * Holds messages built while not connected or not logged in; they are flushed in order before
     * the next message sent while active, and reset drops them.
     */
    public final ConcurrentLinkedQueue<MessageEvent> pendingEvents = new ConcurrentLinkedQueue<>();
    /**
     * Maps each cleaned component name to the number encodeIds gave it, so later messages carry
     * only the number; reset clears it together with pendingEvents.
     */
    public final ConcurrentHashMap<String, Integer> eventIds = new ConcurrentHashMap<>();
    /**
     * Next number encodeIds hands out; it starts at 1 and returns to 1 on reset.
     */
    public final AtomicInteger nextId = new AtomicInteger(1);
    /**
     * Latch set by the first reported error; while it is set, reportException and
     * reportErrorMessage send nothing, until reset clears it.
     */
    public final AtomicBoolean errorReported = new AtomicBoolean(false);
    public final AtomicBoolean enabled;
    /**
     * Touch overlay added for each tracked window, keyed by that window so removeOverlay can find
     * and detach it on close.
     */
    public Map<Window, LinearLayout> overlays = new HashMap<>();

    public TelemetryManager() {
        final RuntimeConfig config = RuntimeConfigHolder.current;
        // Telemetry starts disabled only when the configuration is both test mode and an automated
        // test; every other combination starts it enabled.
        enabled = new AtomicBoolean(!config.isTestMode() || !config.isAutomatedTest());
        CommonUtils2.logMessage("TelemetryManager enabled: " + enabled.get());
    }

    /**
     * Runs on the telemetry thread, or on the caller's thread for logout. While active, older
     * queued messages are sent first so the server receives them in order; otherwise the message
     * waits, and once more than 200 are waiting, reset drops them all along with the id cache and
     * the error latch.
     */
    private void enqueueEvent(String action, JSONObject payload, Long ts) {
        MessageEvent messageEvent = new MessageEvent(action, payload, ts);
        if (isActive()) {
            flushPendingEvents();
            sendToServer(messageEvent);
        } else {
            pendingEvents.add(messageEvent);
            if (pendingEvents.size() > 200) {
                reset();
            }
        }
    }

    /**
     * Appends "name=<formatted boolean>" to the array, the entry format reportFeatures uses for
     * forced features.
     */
    public static void putFeatureEntry(JSONArray features, String name, Boolean isSet) {
        features.put(name + "=" + FixTag.formatBoolean(isSet));
    }

    /**
     * Sends a login event, then one recording whether the legacy menu is shown; any failure goes
     * to reportException rather than to the caller.
     */
    public void onLogin2() {
        if (!enabled.get()) {
            return;
        }
        try {
            CommonUtils2.logMessage("TelemetryManager onLogin(): telemetry feature: " + getSettings().getAllowedFeatures().isTelemetryAllowed());
            logEvent("login", null);
            trackNavRevert(TwsPersistentSettings.instance.isShowLegacyMenu());
        } catch (Exception e) {
            reportException(e);
        }
    }

    public void onLogout() {
        if (!enabled.get()) {
            return;
        }
        try {
            logEvent("logout", null);
        } catch (Exception e) {
            reportException(e);
        }
    }

    public void onDisconnected() {
        if (!enabled.get()) {
            return;
        }
        try {
            logEvent("disconnected", null);
        } catch (Exception e) {
            reportException(e);
        }
    }

    /**
     * The overlay is removed whether or not an event is wanted. A close event is sent only if an
     * overlay was registered for this window, so a window whose open was skipped by the gates in
     * trackWindowOpen sends no close either.
     */
    public final void trackWindowClose(Activity activity, Window window, ComponentBase component, boolean sendEvent) {
        if (!enabled.get()) {
            return;
        }
        try {
            boolean removed = removeOverlay(window);
            if (removed && sendEvent) {
                trackComponentEvent("close", component);
            }
        } catch (Exception e) {
            reportException(e);
        }
    }

    /**
     * This method closes overlay for metrics collection and tracks 'close' event.
     *
     * @param activity - Activity to be closed.
     * @param sendEvent - whether send telemetry event
     * @param appComponent - lets specify different overlay view. For example, tradeWorldWideView
     */
    public void trackActivityClose(Activity activity, boolean sendEvent, TelemetryAppComponent appComponent) {
        // A null activity is ignored; otherwise the activity's own window is the key under which
        // trackActivityOpen stored its overlay.
        if (activity != null) {
            trackWindowClose(activity, activity.getWindow(), new ActivityComponent(activity, appComponent), sendEvent);
        }
    }

    /**
     * Nothing happens unless the dialog, its owner activity and its window all exist; the dialog's
     * window, not the activity's, is the overlay key.
     */
    public void trackDialogClose(DialogFragment fragment) {
        if (fragment != null) {
            final Dialog ld = fragment.getDialog();
            if (ld != null) {
                final Activity owner = ld.getOwnerActivity();
                if (owner != null) {
                    final Window wnd = ld.getWindow();
                    if (wnd != null) {
                        trackWindowClose(owner, wnd, new DialogComponent(fragment), true);
                    }
                }
            }
        }
    }

    /**
     * Fragments have no overlay of their own, so only a close event is sent.
     */
    public void trackFragmentClose(Fragment fragment, TelemetryAppComponent appComponent) {
        // if fragment is not attached to activity, then getActivity will be null
        if (fragment.getActivity() != null) {
            FragmentComponent component = new FragmentComponent(fragment, appComponent);
            trackClose(component);
        }
    }

    public final void trackClose(ComponentBase component) {
        if (!enabled.get()) {
            return;
        }
        try {
            trackComponentEvent("close", component);
        } catch (Exception e) {
            reportException(e);
        }
    }

    /**
     * Returns whether an overlay was registered for the window. The map entry is removed before
     * detaching and detach errors are swallowed, so the window counts as untracked even if
     * detaching failed.
     */
    public final boolean removeOverlay(Window window) {
        WindowManager wm = window.getWindowManager();
        LinearLayout hud = overlays.remove(window);
        boolean removed = hud != null;
        if (removed) {
            try {
                wm.removeViewImmediate(hud);
            } catch (Exception e) {
                // ignore error if window is gone already
            }
        }
        return removed;
    }

    /**
     * Skipped while logged in without telemetry permission; before login it proceeds and its
     * events wait in pendingEvents. The overlay is added even when sendEvent is false, so touches
     * are still tracked.
     */
    public final void trackWindowOpen(Activity activity, Window wnd, ComponentBase component, boolean sendEvent) {
        if (!enabled.get()) {
            return;
        }
        if (getSettings().isLoggedIn() && !getSettings().getAllowedFeatures().isTelemetryAllowed()) {
            return;
        }
        try {
            addTouchOverlay(activity, wnd, component);
            if (sendEvent) {
                trackComponentEvent("open", component);
            }
        } catch (Exception e) {
            reportException(e);
        }
    }

    /**
     * The activity must not be null here, unlike in trackActivityClose.
     */
    public void trackActivityOpen(Activity activity, boolean sendEvent, TelemetryAppComponent fragmentTag) {
        trackWindowOpen(activity, activity.getWindow(), new ActivityComponent(activity, fragmentTag), sendEvent);
    }

    /**
     * Uses the same null chain as trackDialogClose, so the dialog must already be created or
     * nothing is tracked.
     */
    public void trackDialogOpen(DialogFragment fragment) {
        final Dialog ld = fragment.getDialog();
        if (ld != null) {
            final Activity owner = ld.getOwnerActivity();
            if (owner != null) {
                final Window wnd = ld.getWindow();
                if (wnd != null) {
                    trackWindowOpen(owner, wnd, new DialogComponent(fragment), true);
                }
            }
        }
    }

    /**
     * No overlay is added for fragments; only an open event is sent, named by the fragment's class
     * description.
     */
    public void trackFragmentOpen(Fragment fragment, TelemetryAppComponent appComponent) {
        FragmentComponent component = new FragmentComponent(fragment, appComponent);
        trackOpen(component);
    }

    /**
     * Applies the same gates as trackWindowOpen but sends the open event without touching
     * overlays.
     */
    public final void trackOpen(ComponentBase component) {
        if (!enabled.get()) {
            return;
        }
        if (getSettings().isLoggedIn() && !getSettings().getAllowedFeatures().isTelemetryAllowed()) {
            return;
        }
        try {
            trackComponentEvent("open", component);
        } catch (Exception e) {
            reportException(e);
        }
    }

    /**
     * Adds a 1x1 translucent view at the top-left through the activity's window manager.
     * FLAG_WATCH_OUTSIDE_TOUCH reports touches outside it to the listener, while
     * FLAG_NOT_TOUCH_MODAL and FLAG_NOT_FOCUSABLE let those touches and key input still reach the
     * windows beneath.
     */
    public final void addTouchOverlay(final Activity activity, final Window window, final ComponentBase component) {
        final View.OnTouchListener touchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent ev) {
                // Errors from touch tracking are reported through reportException and not thrown
                // into the view's touch dispatch.
                try {
                    trackTouch(activity, window, ev, component);
                } catch (Exception e) {
                    reportException(e);
                }
                return true;
            }
        };

        LinearLayout hud = new LinearLayout(activity);
        hud.setLayoutParams(new ViewGroup.LayoutParams(1, 1));
        hud.setOnTouchListener(touchListener);

        int flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | // don't block touches outside of window
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;

        WindowManager.LayoutParams params = new WindowManager.LayoutParams(1, 1, WindowManager.LayoutParams.TYPE_APPLICATION, flags, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.LEFT;
        WindowManager wm = activity.getWindow().getWindowManager();
        wm.addView(hud, params);

        // Stored under the tracked window, which for a dialog is not the activity window the view
        // was added through; removeOverlay detaches it through the tracked window's own window
        // manager.
        overlays.put(window, hud);
    }

    /**
     * Reads "a" (mapped through ActionNames) and "c" from the web app message and drops the
     * message if either is empty. The category, prefixed with prefixId and "^" when one is given,
     * is split on "^" into separate ids: prefix "P" and category "A^B" give the ids P, A and B.
     * The message itself becomes the payload, so its "a" and "c" are overwritten; its "t" is the
     * timestamp, or the current time if "t" is missing.
     */
    public void onWebAppEvent(String prefixId, JSONObject messageJson) {
        if (!enabled.get() || messageJson == null) {
            return;
        }
        try {
            final String action = ActionNames.mapAction(messageJson.optString("a"));
            final String category = messageJson.optString("c");
            if (StringUtils.isEmptyText(action) || StringUtils.isEmptyText(category)) {
                return;
            }
            final String qualifiedCategory = StringUtils.isNotEmpty(prefixId) ? (prefixId + "^" + category) : category;
            sendTelemetry(messageJson, action, messageJson.optLong("t", System.currentTimeMillis()), new ArrayList<>(Arrays.asList(qualifiedCategory.split("\\^"))), null);
        } catch (Exception e) {
            reportException(e);
        }
    }

    /**
     * Sends {"l":"debug","m":message} under the action "logging", with the thread id as the only
     * id.
     */
    public void logDebug(final String threadId, final String message) {
        try {
            final JSONObject data = new JSONObject("{\"l\":\"debug\" }");
            data.put("m", message);
            sendTelemetry(data, "logging", System.currentTimeMillis(), new ArrayList<>(Arrays.asList(threadId)), null);
        } catch (JSONException e) {
            CommonUtils2.logErrorWithCause("onWebAppLoggingEvent error: " + e, e);
        }
    }

    /**
     * Does nothing while disabled. Otherwise it empties the id cache and the queued messages
     * together, restarts numbering at 1 and reopens the error latch, so each name sent afterwards
     * is introduced again in its "id:name" form.
     */
    public void reset() {
        if (!enabled.get()) {
            return;
        }
        eventIds.clear();
        pendingEvents.clear();
        nextId.set(1);
        errorReported.set(false);
        CommonUtils2.logMessage("TelemetryManager reset");
    }

    /**
     * Sends one click event ("c") whose single id is "<conid>|Conidex<conidex>"; for example,
     * conid 123 and conidex ABC give "123|ConidexABC".
     */
    public void trackConidExchange(String conid, String conidex) {
        if (!enabled.get()) {
            return;
        }
        if (getSettings().isLoggedIn() && !getSettings().getAllowedFeatures().isTelemetryAllowed()) {
            return;
        }
        try {
            final List<String> ids = new ArrayList<>();
            ids.add(conid + "|Conidex" + conidex);
            sendEvent("c", ids, null);
        } catch (Exception e) {
            reportException(e);
        }
    }

    /**
     * Sends an open event with name and tag as ids, annotated "ComplianceAnnotation".
     */
    public void trackOpenEvent(String name, String tag) {
        trackEvent("open", name, tag, null);
    }

    public final void trackEvent(String action, final String name, final String tag, String component) {
        trackComplianceEvent(action, name, tag, component, true);
    }

    /**
     * The ids are name, tag and, when given, component, in that order; withTag adds the single
     * annotation "ComplianceAnnotation", and without it no annotation is sent.
     */
    public final void trackComplianceEvent(String action, final String name, final String tag, String component, boolean withTag) {
        List<String> data = new ArrayList<String>() {
            {
                add(name);
                add(tag);
            }
        };
        if (component != null) {
            data.add(component);
        }
        sendIfEnabled(action, data, withTag ? Collections.singletonList("ComplianceAnnotation") : null);
    }

    /**
     * FAQ openings carry "FAQManager" and the FAQ name as ids but no compliance annotation.
     */
    public void trackFaqOpen(String name) {
        trackComplianceEvent("open", "FAQManager", name, null, false);
    }

    /**
     * Records a click ("c") with name and tag plus the fixed id LearnMore; trackOk does the same
     * with OK, and both carry the compliance annotation.
     */
    public void trackLearnMore(String name, String tag) {
        trackEvent("c", name, tag, "LearnMore");
    }

    public void trackOk(String name, String tag) {
        trackEvent("c", name, tag, "OK");
    }

    /**
     * Gated on the enabled flag only, not on telemetry permission; exceptions go to
     * reportException.
     */
    public final void logEvent(String event, List<String> data) {
        if (!enabled.get()) {
            return;
        }
        try {
            logEventWithDetails(event, data);
        } catch (Exception e) {
            reportException(e);
        }
    }

    public final void logEventWithDetails(String event, List<String> data) throws JSONException {
        sendEvent(event, data, null);
    }

    /**
     * The payload and timestamp are left to buildAndSend: it creates a fresh JSON object, and the
     * null timestamp is passed on to the MessageEvent.
     */
    public final void sendEvent(String action, List<String> ids, List<String> tags) throws JSONException {
        sendTelemetry(null, action, null, ids, tags);
    }

    public final void sendTelemetry(JSONObject json, String action, Long ts, List<String> idTokens, List<String> annotations) throws JSONException {
        buildAndSend(json, action, ts, idTokens, annotations, null);
    }

    /**
     * Fills the payload with "a" (action), "c" (encoded ids), "f" ("^"-joined annotations) and "i"
     * (contract id, type and symbol), then hands it to dispatchEvent. For "error", the first id is
     * stored raw and bypasses encodeIds, so error text never enters the id cache. Empty id or tag
     * strings leave their keys out.
     */
    public final void buildAndSend(JSONObject telemetryData, String action, Long ts, List<String> idArgs, List<String> tagArgs, Contract details) throws JSONException {
        if (telemetryData == null) {
            telemetryData = new JSONObject();
        }
        telemetryData.put("a", action);

        boolean isError = StringUtils.equalStrings(action, "error");
        // Error actions need a non-empty idArgs; with a null list, encodeIds returns null and "c"
        // is omitted.
        final String ids = isError ? idArgs.get(0) : encodeIds(idArgs);
        if (StringUtils.isNotEmpty(ids)) {
            telemetryData.put("c", ids);
        }

        if (tagArgs != null) {
            final String tags = isError ? idArgs.get(0) : joinWithCaret(tagArgs);
            if (StringUtils.isNotEmpty(tags)) {
                telemetryData.put("f", tags);
            }
        }

        if (details != null) {
            final JSONObject hi = new JSONObject();
            hi.put("conid", details.getComboContract().getConId());
            hi.put("type", details.getSecTypeCode());
            hi.put("symbol", details.getUnderlying());
            telemetryData.put("i", hi);
        }
        dispatchEvent(action, ts, telemetryData);
    }

    /**
     * Sent as a "miscReport" with both values under "details", plus version info.
     */
    public void trackReferAFriend(String referrer_agreement_version, String acctId) {
        sendMiscReport("ReferAFriend", true, new StringPair("referrer_agreement_version", referrer_agreement_version), new StringPair("acctId", acctId));
    }

    /**
     * Messages reach the server only while telemetry is allowed; otherwise this message is
     * discarded, not queued again. The handler reports a failed or not-ok reply.
     */
    public final void sendToServer(MessageEvent mevt) {
        if (getSettings().getAllowedFeatures().isTelemetryAllowed()) {
            getSettings().sendMessage(mevt, new ServerResponseHandler(mevt));
        }
    }

    /**
     * Builds {"type":type, version fields when appendVersions, "details":{key:value,...}} from the
     * pairs. Each pair's first value is cast to String, and a cast failure goes to
     * reportException; with no pairs, details is an empty object.
     */
    public final void sendMiscReport(String type, boolean appendVersions, StringPair... pairs) {
        if (!enabled.get()) {
            return;
        }
        if (getSettings().isLoggedIn() && !getSettings().getAllowedFeatures().isTelemetryAllowed()) {
            return;
        }
        try {
            final JSONObject request = new JSONObject();
            request.put("type", type);

            if (appendVersions) {
                LoginTelemetryManager.addVersion(request);
            }

            final JSONObject details = new JSONObject();
            for (PairData pairData : pairs) {
                details.put((String) pairData.getValOne(), pairData.getValTwo());
            }
            request.put("details", details);
            sendTelemetry(request, "miscReport", null, null, null);
        } catch (Exception e) {
            reportException(e);
        }
    }

    /**
     * The component's name is the single id, its view tag, if present, is the single annotation,
     * and its contract, if present, fills "i".
     */
    public final void trackComponentEvent(String action, ComponentBase component) throws JSONException {
        final String tag = component.getTag2();
        final List<String> annotations = tag == null ? null : Collections.singletonList(tag);
        buildAndSend(null, action, null, Collections.singletonList(component.getName()), annotations, component.getOptionalInfo2());
    }

    // tracks that view was clicked.
    public void trackViewClick(Activity activity, View view, String addTags) {
        if (!enabled.get()) {
            return;
        }
        if (getSettings().isLoggedIn() && !getSettings().getAllowedFeatures().isTelemetryAllowed()) {
            return;
        }
        try {
            // The ids are the activity's class description followed by the view path from
            // collectViewPath; addTags is sent as the single annotation and is also passed to
            // collectViewPath.
            final String activityId = ViewTreeUtils.describeClass(activity);
            List<String> tags = Collections.singletonList(addTags);
            List<String> ids = new ArrayList<>();
            ids.add(activityId);
            ids.addAll(ViewTreeUtils.collectViewPath(activity, null, view, tags));
            sendEvent("c", ids, tags);
        } catch (Exception e) {
            reportException(e);
        }
    }

    /**
     * Snapshots the queue, empties it, then sends each message in insertion order; sendToServer
     * still drops them if telemetry is not allowed.
     */
    public final void flushPendingEvents() {
        if (pendingEvents.isEmpty()) {
            return;
        }
        final Object[] items = pendingEvents.toArray();
        pendingEvents.clear();
        for (Object item : items) {
            sendToServer((MessageEvent) item);
        }
    }

    /**
     * Sends a "c" event whose ids are the activity's class and EnablePostTrade or
     * DisablePostTrade, annotated "PostTrade".
     */
    public void trackPostTradeToggle(final Activity activity, boolean isEnabled) {
        if (!enabled.get()) {
            return;
        }
        if (getSettings().isLoggedIn() && !getSettings().getAllowedFeatures().isTelemetryAllowed()) {
            return;
        }
        try {
            List<String> tags = Collections.singletonList("PostTrade");
            final List<String> ids = new ArrayList<>();
            ids.add(ViewTreeUtils.describeClass(activity));
            ids.add(isEnabled ? "EnablePostTrade" : "DisablePostTrade");
            sendEvent("c", ids, tags);
        } catch (Exception e) {
            reportException(e);
        }
    }

    /**
     * Runs once per stored flag. The flag is set only after sendEvent returns without throwing, so
     * a failure leaves it unset and the event is attempted again on the next call.
     */
    public void trackRecurringTransactions() {
        if (!getStorage().isRecurringTransactions()) {
            try {
                List<String> tags = Collections.singletonList("RECURRING_TRANSACTIONS");
                final List<String> ids = new ArrayList<>();
                ids.add("Recurring.Transactions");
                sendEvent("open", ids, tags);
                getStorage().setRecurringTransactions(true);
            } catch (Exception e) {
                reportException(e);
            }
        }
    }

    /**
     * Follows the same once-only pattern as trackRecurringTransactions, under its own stored flag
     * and the annotation "RECURRING_INVESTMENT".
     */
    public void trackTorviTec() {
        if (!getStorage().isTorviTec()) {
            try {
                List<String> tags = Collections.singletonList("RECURRING_INVESTMENT");
                final List<String> ids = new ArrayList<>();
                ids.add("Recurring.AccountManagement");
                sendEvent("open", ids, tags);
                getStorage().setTorviTec(true);
            } catch (Exception e) {
                reportException(e);
            }
        }
    }

    // concatenates components using ^ character.
    public final String joinWithCaret(List<String> args) {
        // Values are joined unchanged and not numbered: ["A","B"] gives "A^B".
        final StringBuilder sb = new StringBuilder();
        for (String str : args) {
            if (sb.length() > 0) {
                sb.append("^");
            }
            sb.append(str);
        }
        return sb.toString();
    }

    // converts components into ^-separated tokens: separator characters are replaced by spaces,
    // a name seen for the first time is sent as "id:name", afterwards only its cached id is sent.
    public final String encodeIds(List<String> components) {
        // Null yields null, which buildAndSend treats as no ids.
        if (components == null) {
            return null;
        }
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < components.size(); i++) {
            String name = components.get(i);
            // Commas, colons and carets become spaces so that no name can break the "id:name" and
            // "^" syntax; "a:b" is cached and sent as "a b".
            name = name.replaceAll(",|:|\\^", " ");

            // With a fresh cache, ["Main","Ok"] encodes as "1:Main^2:Ok", and a later
            // ["Ok","Main"] encodes as "2^1".
            Integer id = eventIds.get(name);
            final String data;
            if (id == null) {
                id = nextId.getAndIncrement();
                eventIds.put(name, id);
                data = id.toString() + ":" + name;
            } else {
                data = id.toString();
            }
            if (i > 0) {
                sb.append("^");
            }
            sb.append(data);
        }
        return sb.toString();
    }

    public void trackDeeplinkOpened(String url) {
        // The URL is sent as an id, so it passes through encodeIds and is cached like a component
        // name.
        sendIfEnabled("deeplinkURLOpened", Arrays.asList(url), null);
    }

    /**
     * Central gate for simple events: nothing happens when disabled, or when logged in without
     * telemetry permission; failures go to reportException.
     */
    public final void sendIfEnabled(final String action, final List<String> data, final List<String> tags) {
        if (!enabled.get()) {
            return;
        }
        if (getSettings().isLoggedIn() && !getSettings().getAllowedFeatures().isTelemetryAllowed()) {
            return;
        }
        try {
            sendEvent(action, data, tags);
        } catch (Exception e) {
            reportException(e);
        }
    }

    public void setEnabled(boolean value) {
        // Reset and every gated method read this flag, so disabling also turns reset into a no-op.
        enabled.set(value);
        CommonUtils2.logMessage("TelemetryManager m_enabled: " + enabled.get());
    }

    public final AppSettings getStorage() {
        return UserPersistentStorage.getInstance();
    }

    public boolean isEnabled() {
        return enabled.get();
    }

    /**
     * A logout message is queued or sent on the calling thread before this call returns; every
     * other action is queued on the shared telemetry thread and handled in submission order.
     */
    public void dispatchEvent(final String action, final Long ts, final JSONObject message) {
        Runnable closure = new Runnable() {
            @Override
            public void run() {
                enqueueEvent(action, message, ts);
            }
        };
        if (StringUtils.equalStrings(action, "logout")) {
            closure.run();
        } else {
            runAsync(closure);
        }
    }

    /**
     * compareAndSet lets at most one error through until reset, even with concurrent callers; the
     * error event goes through logEventWithDetails with the message as its raw id.
     */
    public final void reportErrorMessage(String msg) {
        if (errorReported.compareAndSet(false, true)) {
            try {
                logEventWithDetails("error", Collections.singletonList(msg));
                CommonUtils2.logMessage("TelemetryManager error: " + msg);
            } catch (Exception e) {
                CommonUtils2.logException(e);
            }
        }
    }

    /**
     * Returns early once an error has been reported, which skips the stack-trace formatting.
     * Exceptions with a message use ViewTreeUtils.formatStackTrace, others the printed stack
     * trace, and e.toString() if both are empty. The text is cut to 700 characters, so a
     * 1,500-character trace sends only its first 700.
     */
    public final void reportException(Exception e) {
        if (errorReported.get()) {
            return;
        }
        String error;
        if (StringUtils.isNotEmpty(e.getMessage())) {
            error = ViewTreeUtils.formatStackTrace(e);
        } else {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            error = sw.toString();
        }
        if (StringUtils.isEmptyText(error)) {
            error = e.toString();
        }
        reportErrorMessage(error.substring(0, Math.min(700, error.length())));
    }

    /**
     * Reports the active A/B features as "key=value" strings under "ab_fs" and the forced ones
     * under "ab_forced", both inside "i". When no telemetry features exist, it returns without a
     * report and without resetting the session; AppSession.reset still runs after a JSON failure.
     */
    public final void reportFeatures() {
        Map<String, String> used = FeaturesHelper.telemetryFeatures();
        if (StringUtils.isEmptyMap(used)) {
            return;
        }
        final JSONArray used1 = new JSONArray();
        for (String key : used.keySet()) {
            used1.put(key + "=" + used.get(key));
        }
        final JSONArray used2 = new JSONArray();
        FeaturesHelper.AbFeature.forcedFeaturesMap().forEach((key, value) -> putFeatureEntry(used2, key, value));
        final JSONObject reported = new JSONObject();
        try {
            final JSONObject info = new JSONObject();
            info.put("ab_fs", used1);
            info.put("ab_forced", used2);

            reported.put("a", "features_used");
            reported.put("i", info);
            // The payload's "a" is "features_used", while "spi_order_entry_01" only reaches
            // dispatchEvent and the MessageEvent; no ids are encoded for this message.
            dispatchEvent("spi_order_entry_01", null, reported);
        } catch (JSONException e) {
            CommonUtils2.logException(e);
        }
        AppSession.reset();
    }

    // obtain name of components in a path to touch spot.
    public final void trackTouch(Activity activity, Window window, MotionEvent ev, ComponentBase component) throws JSONException {
        // The tags list starts empty and is passed to collectTouchPath, then sent as the
        // annotations; the ids are the component name followed by the touch path.
        final ArrayList<String> tags = new ArrayList<>();
        final List<String> ids = new ArrayList<>();
        ids.add(component.getName());
        ids.addAll(ViewTreeUtils.collectTouchPath(activity, window, ev, tags));
        sendEvent("c", ids, tags);
    }


    /**
     * Logs LegacyContractDetails or SwitchNextGenContractDetails, gated only on the enabled flag.
     */
    public void trackContractDetails(boolean legacy) {
        if (!enabled.get()) {
            return;
        }
        try {
            logEvent(legacy ? "LegacyContractDetails" : "SwitchNextGenContractDetails", null);
        } catch (Exception e) {
            reportException(e);
        }
    }

    /**
     * Called at login with the legacy menu setting; the event name ends in 1 for legacy and 0
     * otherwise.
     */
    public void trackNavRevert(boolean legacy) {
        if (!enabled.get()) {
            return;
        }
        try {
            logEvent(legacy ? "RevertLegacyNav1" : "RevertLegacyNav0", null);
        } catch (Exception e) {
            reportException(e);
        }
    }

    /**
     * Tag and contract both come from the fragment's host activity. While the fragment is
     * detached, both getters return null, since a null activity is not an OptionalInfoSource.
     */
    public static class FragmentComponent extends ComponentBase<Fragment> {
        public FragmentComponent(Fragment target, TelemetryAppComponent component) {
            super(target, component);
        }

        @Override
        public String getTag2() {
            final Activity activity = getTarget().getActivity();
            if (activity != null) {
                final View root = getTarget().getActivity().getWindow().getDecorView().getRootView();
                // The root view's tag under TagIds.VIEW_TAG_KEY, as a string, becomes the event
                // annotation; when it is absent, no annotation is sent.
                final Object data = root.getTag(TagIds.VIEW_TAG_KEY);
                return data == null ? null : data.toString();
            } else {
                return null;
            }
        }

        @Override
        public Contract getOptionalInfo2() {
            if (getTarget().getActivity() instanceof OptionalInfoSource) {
                return ((OptionalInfoSource) getTarget().getActivity()).getOptionalInfo();
            }
            return null;
        }
    }

    public static class ActivityComponent extends ComponentBase<Activity> {
        public ActivityComponent(Activity target, TelemetryAppComponent component) {
            super(target, component);
        }

        @Override
        public String getTag2() {
            final View root = getTarget().getWindow().getDecorView().getRootView();
            final Object data = root.getTag(TagIds.VIEW_TAG_KEY);
            return data == null ? null : data.toString();
        }

        @Override
        public Contract getOptionalInfo2() {
            if (getTarget() instanceof OptionalInfoSource) {
                return ((OptionalInfoSource) getTarget()).getOptionalInfo();
            }
            return null;
        }
    }

    /**
     * The tag comes from the dialog's own window and the contract from the hosting activity.
     * Because the component is always TelemetryAppComponent.Empty, the name is the dialog
     * fragment's class description.
     */
    public static class DialogComponent extends ComponentBase<DialogFragment> {
        public DialogComponent(DialogFragment target) {
            super(target, TelemetryAppComponent.Empty);
        }

        @Override
        public String getTag2() {
            final View root = getTarget().getDialog().getWindow().getDecorView().getRootView();
            final Object data = root.getTag(TagIds.VIEW_TAG_KEY);
            return data == null ? null : data.toString();
        }

        @Override
        public Contract getOptionalInfo2() {
            if (getTarget().getActivity() instanceof OptionalInfoSource) {
                return ((OptionalInfoSource) getTarget().getActivity()).getOptionalInfo();
            }
            return null;
        }
    }

    /**
     * abstract class representing different components of the application: Activity, Fragment, Dialog.
     */
    public static abstract class ComponentBase<T> {
        public final T target;
        public final TelemetryAppComponent component;

        public ComponentBase(T obj, TelemetryAppComponent component) {
            target = obj;
            this.component = component;
        }

        public abstract String getTag2();

        public abstract Contract getOptionalInfo2();

        // TradeWorldwide components report a fixed view name, all others their class name.
        public final String getName() {
            // Only TradeWorldwide maps to a fixed name; every other component value falls through
            // to the class description of the wrapped target.
            switch (component) {
                case TradeWorldwide:
                    return "tradeWorldwideView";
            }
            return ViewTreeUtils.describeClass(target);
        }

        public final T getTarget() {
            return target;
        }
    }

    /**
     * One handler is created per message in sendToServer; every failure ends in
     * reportErrorMessage, so only the first one is reported until reset.
     */
    public class ServerResponseHandler extends RequestCallback implements ResponseListener {
        public final MessageEvent mevt;

        public ServerResponseHandler(MessageEvent mevt) {
            this.mevt = mevt;
        }

        @Override
        public void onError(String reason) {
            reportErrorMessage(reason);
        }

        @Override
        public void onResponse(MessageProxy proxy) {
            try {
                // The reply's JSON field must hold "ok":1. Any other value, or a missing key, is
                // reported with the message payload; content that cannot be parsed is reported
                // with the proxy's text.
                final String content = proxy.getField(FixTags.RESPONSE_JSON.getId());
                final JSONObject j = new JSONObject(content);
                if (j.optInt("ok") != 1) {
                    onError("server Not OK with payload: " + mevt.getPayload());
                }
            } catch (Exception e) {
                onError("cannot handle server response: " + proxy.toString());
            }
        }
    }
}
