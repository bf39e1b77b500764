/*
 * Caches clarification results under string keys built from symbol, origin, combo, side, order
 * type and time in force, and asks Control for a result only the first time a full key is
 * requested. While that request is pending, the full key maps to the marker
 * "CLARIFICATION_REQUESTED", and listeners wait by weak reference under the shorter prefix key.
 * The callback stores the answer, or null on failure, on the UI side through
 * BaseUIUtil.runWhenReady, then notifies the waiters whose saved full key matches. invalidate
 * nulls the stored results under a prefix and persists a timestamp that later requests send along.
 */
package app.clarification;

import atws.shared.persistent.AppSettings;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.util.BaseUIUtil;

import common.BaseUtils;

import app.contract3.ComboContract;

import control.Control;
import control.OrderSide;

import crypto.BelreLiaOrigin;

import orders.OrderType;
import orders.TimeInForce;

import utils.CommonUtils2;
import utils.ListFilter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class ClarificationCache {
    public static ClarificationCache getInstance() {
        if (instance == null) {
            instance = new ClarificationCache();
        }
        return instance;
    }

    public boolean isResolved(String symbol, BelreLiaOrigin origin) {
        return isResolvedWith(symbol, origin, OrderSide.DEFAULT, null, null, null);
    }

    /**
     * Returns false only when the key is present but null, which happens after invalidate or a
     * failed request. A key never requested is absent, so it returns true. A pending key holds the
     * non-null marker, so it also counts as resolved.
     */
    public boolean isResolvedWith(String underLeg,
                                  BelreLiaOrigin origin,
                                  OrderSide side,
                                  OrderType orderType,
                                  ComboContract currentCombo,
                                  TimeInForce tif) {
        String key = buildFullKey(underLeg, origin, side, currentCombo, orderType, tif);
        return !clarifications.containsKey(key) || clarifications.get(key) != null;
    }

    /**
     * Nulls every stored full key that starts with the prefix, which drops any order type or time
     * in force. For example, invalidating a symbol's prefix also nulls the key with a time in
     * force appended.
     */
    public void invalidate(String symbol, BelreLiaOrigin origin, OrderSide side, ComboContract currentCombo) {
        String key = buildKeyPrefix(symbol, origin, side, currentCombo);
        if (clarifications.containsKey(key)) {
            // An exact match is nulled here; longer keys are nulled by the scan below.
            clarifications.put(key, null);
        }
        // Replacing the value of a key that is already present is not a structural change, so
        // writing into the map while iterating its entry set does not throw.
        for (Map.Entry<String, String> entry : clarifications.entrySet()) {
            if (entry.getKey().startsWith(key)) {
                clarifications.put(entry.getKey(), null);
            }
        }
        // Persist clarification timestamp
        AppSettings settings = UserPersistentStorage.getInstance();
        if (settings != null) {
            JSONObject timestamps = getTimestamps(settings);
            try {
                timestamps.put(key, System.currentTimeMillis());
            } catch (JSONException e) {
                CommonUtils2.logErrorWithCause("Error during adding new timestamp.", e);
            }
            // The whole timestamps object is written back as a string, even when the put above
            // failed and the object is unchanged.
            settings.setClarificationTimestamps(timestamps.toString());
        }
    }

    /**
     * Parses the persisted timestamps once and keeps them in the field until reset. Blank or
     * unparseable text yields an empty object, so the result is never null, and settings is read
     * only on the first call.
     */
    public final JSONObject getTimestamps(AppSettings settings) {
        if (timestamps != null) {
            return timestamps;
        }

        String unParsedTimestamp = settings.getClarificationTimestamps();
        try {
            timestamps = BaseUtils.isNotBlank(unParsedTimestamp)
                    ? new JSONObject(unParsedTimestamp)
                    : new JSONObject();
        } catch (JSONException e) {
            CommonUtils2.logErrorWithCause("Error during parsing unParsedTimestamp", e);
            timestamps = new JSONObject();
        }
        return timestamps;
    }

    public final void dispatchToWaiter(String symbol, String truncatedKey, String fullKey,
                                       String value) {
        List<WeakReference<ClarificationListener>> weakRefList = waiters.get(truncatedKey);
        if (!CommonUtils2.isNotEmpty(weakRefList)) {
            return;
        }
        // Matches are gathered into a separate list because removing from weakRefList inside the
        // for-each loop would throw ConcurrentModificationException. Cleared references are
        // skipped but stay in the list.
        List<WeakReference<ClarificationListener>> matched = new ArrayList<>();
        for (WeakReference<ClarificationListener> reference : weakRefList) {
            ClarificationListener listener = reference.get();
            if (listener == null) {
                continue;
            }
            // Every listener whose stored full key matches is notified and dropped; other waiters
            // under the prefix stay queued.
            if (BaseUtils.equalStrings(fullKey, ClarificationListener.readValue(listener))) {
                matched.add(reference);
            }
        }
        weakRefList.removeAll(matched);
        if (weakRefList.isEmpty()) {
            waiters.remove(truncatedKey);
        }
        // Listeners run only after their entries are removed. The result is stored before this
        // method is called, so a listener that requests the same key again from onClarified gets
        // the stored value with cached set to true.
        for (WeakReference<ClarificationListener> reference : matched) {
            ClarificationListener listener = reference.get();
            if (listener != null) {
                listener.onClarified(symbol, value, false);
            }
        }
    }

    /**
     * Concatenates the parts with no separators: symbol, the origin text, the combo's unique key
     * if the combo is set, and the side code if a side is specified. origin is dereferenced, so it
     * must not be null.
     */
    public final String buildKeyPrefix(String symbol, BelreLiaOrigin origin, OrderSide side, ComboContract currentCombo) {
        StringBuilder keyBuilder = new StringBuilder();
        keyBuilder.append(symbol);
        keyBuilder.append(origin.origin());
        if (!ComboContract.isNullOrUnset(currentCombo)) {
            keyBuilder.append(currentCombo.getUniqueKey());
        }
        if (OrderSide.isSpecified(side)) {
            keyBuilder.append(side.getCode());
        }

        return keyBuilder.toString();
    }

    /**
     * The full key always begins with the prefix, which invalidate's startsWith scan and the
     * grouping of waiters under the prefix depend on. The time in force is appended through its
     * toString.
     */
    public final String buildFullKey(String symbol,
                                     BelreLiaOrigin origin,
                                     OrderSide side,
                                     ComboContract currentCombo,
                                     OrderType orderType,
                                     TimeInForce tif) {
        String prefix = buildKeyPrefix(symbol, origin, side, currentCombo);
        StringBuilder sb = new StringBuilder(prefix);
        if (!OrderType.isDefault(orderType)) {
            sb.append(orderType.getToken().getCode());
        }
        if (tif != null) {
            sb.append(tif);
        }
        return sb.toString();
    }

    /**
     * Removes queued references to this exact listener instance. An emptied list stays in waiters,
     * and the stored clarification is left as it is.
     */
    public void removeListener(String symbol, BelreLiaOrigin origin, OrderSide side, ComboContract currentCombo, ClarificationListener listener) {
        String truncatedKey = buildKeyPrefix(symbol, origin, side, currentCombo);
        List<WeakReference<ClarificationListener>> waitersList = waiters.get(truncatedKey);
        if (CommonUtils2.isNotEmpty(waitersList)) {
            List<WeakReference<ClarificationListener>> toRemove = ListFilter.filter(waitersList, weakReference -> listener == weakReference.get());
            if (CommonUtils2.isNotEmpty(toRemove)) {
                waitersList.removeAll(toRemove);
            }
        }
    }

    public void requestClarificationSimple(final String symbol, final BelreLiaOrigin origin, final ClarificationListener listener) {
        requestClarification(symbol, origin, OrderSide.DEFAULT, null, null, null, listener);
    }

    public void requestClarification(final String symbol,
                                     final BelreLiaOrigin origin,
                                     final OrderSide side,
                                     final OrderType orderType,
                                     final ComboContract currentCombo,
                                     final TimeInForce tif,
                                     final ClarificationListener listener) {
        final String truncatedKey = buildKeyPrefix(symbol, origin, side, currentCombo);
        final String fullKey = buildFullKey(symbol, origin, side, currentCombo, orderType, tif);
        if (clarifications.containsKey(fullKey)) {
            String value = clarifications.get(fullKey);
            // Any stored value other than the marker is delivered at once with cached set to true,
            // and no request is sent. This includes a null left by invalidate or a failure.
            if (!"CLARIFICATION_REQUESTED".equals(value)) {
                listener.onClarified(symbol, value, true);
            } else {
                List<WeakReference<ClarificationListener>> waitersList = waiters.get(truncatedKey);
                // When no list is queued under the prefix, this listener is not added and gets no
                // callback for the pending request.
                if (!CommonUtils2.isNotEmpty(waitersList)) {
                    return;
                }

                // The identity check keeps one listener from being queued twice. In that case its
                // saved full key is not changed.
                List<WeakReference<ClarificationListener>> list =
                        ListFilter.filter(waitersList, weakReference -> listener == weakReference.get());
                if (!list.isEmpty()) {
                    return;
                }

                // The listener remembers the full key so dispatch can select it.
                ClarificationListener.setValueOf(listener, fullKey);
                waitersList.add(new WeakReference<>(listener));
            }
        } else {
            // The marker is stored before the request goes out, so later calls for the same key
            // queue up instead of sending again.
            clarifications.put(fullKey, "CLARIFICATION_REQUESTED");
            List<WeakReference<ClarificationListener>> waitersList;
            // Full keys that share a prefix share one waiters list, and dispatchToWaiter picks out
            // listeners by the full key each one saved.
            if (waiters.containsKey(truncatedKey)) {
                waitersList = waiters.get(truncatedKey);
            } else {
                waitersList = new ArrayList<>();
            }

            // Overwrites the listener's saved key, so a listener tracks only the full key of its
            // latest request.
            ClarificationListener.setValueOf(listener, fullKey);
            waitersList.add(new WeakReference<>(listener));
            waiters.put(truncatedKey, waitersList);

            // Last stored clarification timestamp, 0 if none
            AppSettings settings = UserPersistentStorage.getInstance();
            // The timestamp is looked up under the full key and defaults to 0 when no settings
            // exist or no entry was stored.
            long lastClarificationTimestamp = settings == null ?
                    0 :
                    getTimestamps(settings).optLong(fullKey, 0);

            ClarificationCallback clarificationCallback = new ClarificationCallback() {
                @Override
                public void onFailure(final String token) {
                    BaseUIUtil.runWhenReady(() -> storeFailureAndDispatch(fullKey, symbol, truncatedKey, token));
                }

                @Override
                public void onSuccess(final ClarificationPayload payload) {
                    BaseUIUtil.runWhenReady(() -> storeAndDispatch(payload, fullKey, symbol, truncatedKey));
                }

                private void storeAndDispatch(ClarificationPayload payload,
                                              String fullKey, String symbol,
                                              String truncatedKey) {
                    String value = payload.getPayload();
                    clarifications.put(fullKey, value);
                    dispatchToWaiter(symbol, truncatedKey, fullKey, value);
                }

                private void storeFailureAndDispatch(String fullKey, String symbol,
                                                     String truncatedKey, String token) {
                    // Storing null makes isResolvedWith return false, and later requests for this
                    // key receive null as a cached result.
                    clarifications.put(fullKey, null);
                    dispatchToWaiter(symbol, truncatedKey, fullKey, null);
                    CommonUtils2.logErrorMessage("Contract clarification request failed: " + token);
                }
            };
            Control.getInstance().requestClarification(
                    symbol, origin, lastClarificationTimestamp,
                    side, orderType, currentCombo, tif, clarificationCallback);
        }
    }

    /**
     * Also discards pending markers. A response that arrives later is stored in the emptied map,
     * but dispatchToWaiter finds no waiters for it. Clearing timestamps makes the next
     * getTimestamps read the persisted settings again.
     */
    public void reset() {
        waiters.clear();
        clarifications.clear();
        timestamps = null;
    }

    /**
     * value holds the full key the listener waits for: requestClarification sets it and
     * dispatchToWaiter compares it. onClarified receives cached as true when the result came from
     * the map and false when it came from a response.
     */
    public abstract static class ClarificationListener {
        public void onClarified(String symbol, String clarification, boolean cached) {
        }

        public String value = "";

        public final String getValue() {
            return value;
        }

        public final void setValue(String value) {
            this.value = value;
        }

        public static void setValueOf(ClarificationListener listener, String value) {
            listener.setValue(value);
        }

        public static String readValue(ClarificationListener listener) {
            return listener.getValue();
        }
    }

    public static ClarificationCache instance;
    // Key is symbol + origin, followed by combo key, order side, order type and time in force where set
    public final Map<String, String> clarifications = new HashMap<>();
    /**
     * Weak references let listeners that are otherwise unreachable be collected; dispatch then
     * skips them.
     */
    public final Map<String, List<WeakReference<ClarificationListener>>> waiters = new HashMap<>();
    public JSONObject timestamps;
}
