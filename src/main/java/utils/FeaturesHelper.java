/*
 * Keeps server-driven A/B feature flags and SSO id/value pairs in one lazily created shared
 * instance. A load goes from requestFeatures through the BackgroundWorker queue to loadFeatures,
 * which marks a request in progress, registers a web-driven listener and falls back on cached or
 * bundled JSON straight away. The reply is persisted, parsed into a map from tag to (state,
 * value), and listeners are notified when that map changed, after which a status request follows.
 * The AbFeature enum maps each app-level feature to its server tag and decides allowed() from a
 * forced constant, the stored state and, for some constants, AllowedFeatures or login checks.
 * Writes in this class replace the features map through storeFeatures, which also pushes status to
 * the web app.
 */
package utils;

import atws.shared.app.BackgroundWorker;
import atws.shared.persistent.AppSettings;
import atws.shared.persistent.UserPersistentStorage;
import utils.CommonUtils2;
import control.AllowedFeatures;
import control.Control;
import app.text.tags.FixTag;
import app.ids.StringIds;
import app.message.MessageProxy;
import app.resources.AndroidResources;
import melneno.WebDrivenListener;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 'A/B testing' support.
 */
public final class FeaturesHelper extends FeatureToggle {

    /**
     * Created lazily by getInstance and dropped by reset; AbFeature reads feature state through
     * this shared instance, so a fresh instance starts with an empty map until cache, defaults or
     * a server reply are parsed again.
     */
    public static FeaturesHelper instance;

    /**
     * Maps a server feature id (the AbFeature tag) to its state and value. setFeatureValue,
     * setFeatureState2 and parseFeatures do not edit it in place: each builds a new map and hands
     * it to storeFeatures.
     */
    public Map<String, FeatureValue> features = new HashMap<>();

    /**
     * SSO id/value pairs from the "SSO" array of each parsed JSON; entries are added or
     * overwritten but never removed, and they are merged even when the features themselves are
     * unchanged.
     */
    public final HashMap<String, String> ssoValues = new HashMap<>();

    public FeaturesHelper() {
        super("FeaturesHelper->");
    }

    /**
     * Creates the instance on the first call with an empty feature map; after reset the next call
     * creates a new one.
     */
    public static FeaturesHelper getInstance() {
        if (instance == null) {
            instance = new FeaturesHelper();
        }
        return instance;
    }

    /**
     * Starts one server request at a time: while the in-progress flag is already set the call
     * returns at once, and i_caller is not added here. The reply arrives through the registered
     * WebDrivenListener, whose two callbacks hand their work to the BackgroundWorker queue.
     */
    private void loadFeatures(final FeatureListener i_caller) {
        if (!getInProgress().compareAndSet(false, true)) {
            return;
        }

        addListener(i_caller);

        Control.getInstance().registerWebDrivenListener(new WebDrivenListener() {
            @Override
            public void onMessage(String i_messageStr) {
                final String message = i_messageStr;
                BackgroundWorker.getInstance().enqueue(() -> onLoadFailed(message));
            }

            @Override
            public void onJsonMessage(final JSONObject i_json, MessageProxy i_msg) {
                BackgroundWorker.getInstance().enqueue(() -> onFeaturesReceived(i_json));
            }

            // Clears the in-progress flag before falling back so a later request can start, then
            // reloads from cache or defaults with true passed on to notifyListeners.
            private void onLoadFailed(String i_messageStr) {
                getInProgress().set(false);
                getLogger().err("Failed to load AB features, reason: " + i_messageStr);

                // in case of failure during initialization
                // use cached values
                initFromCacheFor(FeaturesHelper.this, true);
            }

            private void onFeaturesReceived(JSONObject i_json) {
                getLogger().log("Received AB features", true);

                getInProgress().set(false);

                // saveAndApply persists the raw JSON first and then parses it; a changed feature
                // map notifies listeners, while an unchanged one drops the pending listeners
                // without a callback.
                if (applyFeatures(FeaturesHelper.this, i_json)) {
                    getLogger().log("Saved changed AB features: " + i_json, true);
                    notifyListeners(true);
                } else {
                    getLogger().log("No change in AB features, clearing listeners: " + getListenerCount(), true);
                    clearListeners();
                }

                // request status after ABFeatures are loaded.
                Control.getInstance().getStatusRequester().requestStatus();
            }
        });

        // Cached or bundled values are made usable before the reply arrives; false is passed on to
        // notifyListeners here.
        getLogger().log("Trying to use cached AB features until response", true);
        initFromCacheFor(this, false);
    }

    /**
     * These static helpers only forward to the given instance; AbFeature and the load callbacks
     * reach the feature map through them.
     */
    public static boolean isEnabledFor(FeaturesHelper featuresHelper, String i_key) {
        return featuresHelper.isEnabled(i_key);
    }

    public static boolean hasFeature(FeaturesHelper featuresHelper, String i_key) {
        return featuresHelper.containsFeature(i_key);
    }

    public static void setFeatureStateOf(FeaturesHelper featuresHelper, String i_key, int i_status) {
        featuresHelper.setFeatureState2(i_key, i_status);
    }

    public static boolean applyFeatures(FeaturesHelper featuresHelper, JSONObject json) {
        return featuresHelper.saveAndApply(json);
    }

    public static void initFromCacheFor(FeaturesHelper featuresHelper, boolean isRefresh) {
        featuresHelper.initFromCache(isRefresh);
    }

    /**
     * The next getInstance creates a new instance, so the loaded features and SSO pairs held by
     * this one are no longer used.
     */
    public static void reset() {
        instance = null;
    }

    /**
     * Each constant pairs an app-level feature with the tag the server uses for it. A constant
     * built with a forced Boolean ignores the server state; constants that override allowed()
     * combine the base result with AllowedFeatures or app state, e.g. MUTUAL_FUND_SWAP is allowed
     * whenever CancelOrderHelper.isAllowed() is true even if the server state is off.
     */
    public enum AbFeature {
        FRACTIONS_AD("FRACTIONS_AD"),
        HOMEPAGE_DEBUG("HOMEPAGE_DEBUG"),
        HOMEPAGE_THRESHOLD("HOMEPAGE_THRESHOLD"),
        USE_WEBAPP_OPTION_CHAIN("USE_WEBAPP_OPTION_CHAIN", true),
        SHOW_IMPACT_LENS("showImpactTab", true),
        GLOBAL_NEWS_LANGUAGE("GLOBAL_NEWS_LANGUAGE", true),
        FRIEND_REFERRAL("REFER_FRIEND") {
            @Override public boolean allowed() {
                return AllowedFeatures.TWS_REFER_FRIEND_UI.applyOverride(super.allowed());
            }
        },
        IMPACT_FRIEND_REFERRAL("IMPACT_REFER_FRIEND") {
            @Override public boolean allowed() {
                return AllowedFeatures.IMPACT_REFER_FRIEND_UI.applyOverride(super.allowed());
            }
        },
        SHOW_2020_ADS("show2020Ads", true),
        CONTACT_US_2("CONTACT_US_2"),
        TRADING_VIEW_CHART("TRADING_VIEW", true),
        SINGLE_SIDE_OPTION_CHAIN("SSOC_Options") {
            @Override
            public boolean allowed() {
                // The && short-circuits, so the stored state is not read when AllowedFeatures
                // rejects the single-side chain.
                return AllowedFeatures.isSingleSideOptionChainAllowed() && super.allowed();
            }
        },
        SHOW_SSOC_PROBABILITY_COLUMN("SSOC_Options_Show_Profit_Column", false),
        EVENT_TRADER("EVENT_TRADER", true),
        EVENT_TRADER_EXT_BROWSER("EVENT_TRADER_EXT_BROWSER", true),
        MOBILE_QD_2022("MOBILE_QD_2022", true),
        SHOW_RATINGS_WIZARD("SHOW_RATINGS_WIZARD") {
            @Override
            public boolean allowed() {
                return AllowedFeatures.RATING_WIZARD_WEBAPP.applyOverride(super.allowed());
            }
        },
        CUSTOMER_EFFORT_SCORE("CUSTOMER_EFFORT_SCORE") {
            @Override
            public boolean allowed() {
                return AllowedFeatures.isNotWhiteLabelOrCesRating() && super.allowed();
            }
        },
        DISCOVER_TOOL_ALLOWED("USE_DISCOVER_TOOL") {
            @Override
            public boolean allowed() {
                return AllowedFeatures.DISCOVER_TOOL.applyOverride(super.allowed());
            }
        },
        SHOW_RATINGS_WIZARD_GT_IMPACT("SHOW_RATINGS_WIZARD_GT_IMPACT") {
            @Override
            public boolean allowed() {
                return AllowedFeatures.RATING_WIZARD_WEBAPP.applyOverride(super.allowed());
            }
        },
        SHOW_USERVOICE("SHOW_USERVOICE") {
            @Override
            public boolean allowed() {
                return super.allowed() && AllowedFeatures.isNotWhiteLabelOrCesRating();
            }
        },
        SHOW_FAQ_BROWSER_WB("SHOW_FAQ_BROWSER_WB") {
            @Override
            public boolean allowed() {
                return AllowedFeatures.FAQ_MENU_WB.applyOverride(super.allowed());
            }
        },
        MUTUAL_FUND_SWAP("MF_SWAP") {
            @Override
            public boolean allowed() {
                return CancelOrderHelper.isAllowed() || super.allowed();
            }
        },
        SHOW_OPTION_ANALYSIS("SHOW_OPTION_ANALYSIS") {
            @Override
            public boolean allowed() {
                return AllowedFeatures.OPTION_ANALYSIS_WEBAPP.applyOverride(super.allowed());
            }
        },
        PREVENT_LOGIN_MESSAGES_CLOSE("PREVENT_LOGIN_MESSAGES_CLOSE"),
        SHOW_LOGIN_MESSAGES("SHOW_LOGIN_MESSAGES2") {
            @Override
            public boolean allowed() {
                // Needs the server flag, a completed login and login messages not suppressed;
                // before login completes this is false whatever the server sent.
                return super.allowed() && Control.getInstance().getStatus().isLoginComplete() && !Control.isLoginMessagesSuppressed();
            }
        },
        FORECAST_TRADER("FORECAST_TRADER");

        private final String m_tag;
        private final Boolean m_forced;

        /**
         * Maps the tag of each reportable feature that has a forced state to that state.
         */
        public static Map<String, Boolean> forcedFeaturesMap() {
            // No constant overrides telemetryReportable, so this holds each constant with a forced
            // value, keyed by tag: for example "SSOC_Options_Show_Profit_Column" maps to false and
            // "showImpactTab" to true.
            Map<String, Boolean> result = new HashMap<>();
            Arrays.stream(values())
                .filter(x -> x.m_forced != null && x.telemetryReportable())
                .forEach(x -> result.put(x.m_tag, x.m_forced));
            return result;
        }

        AbFeature(String i_tag) {
            this(i_tag, null);
        }

        AbFeature(String i_tag, Boolean i_forced) {
            m_tag = i_tag;
            m_forced = i_forced;
        }

        public Boolean forced() {
            return m_forced;
        }

        public boolean allowed() {
            Boolean forced = forced();
            // A forced value wins; otherwise the feature is on only when the shared instance holds
            // the tag with a usable state, so a tag missing from the map reads as false.
            return forced == null ? FeaturesHelper.isEnabledFor(getInstance(), tag()) : forced;
        }

        public boolean telemetryReportable() {
            // always report the status of an override
            return true;
        }

        public boolean reportToTelemetry() {
            // Only tags present in the map are reported, so a forced constant whose tag the server
            // never sent is left out of telemetryFeatures.
            return telemetryReportable()
                && FeaturesHelper.hasFeature(FeaturesHelper.getInstance(), tag());
        }

        public Integer getFeatureState() {
            Boolean forced = forced();
            // Forced constants report 1 or 0; others return the stored state, or null when the tag
            // is absent.
            return forced == null
                ? FeaturesHelper.getInstance().getFeatureState2(tag())
                : (forced ? 1 : 0);
        }

        public Integer getFeatureValue() {
            // Null when the tag is absent; a state set through setFeatureState on a tag with no
            // entry carries Integer.MIN_VALUE as its value.
            return FeaturesHelper.getInstance().getFeatureValue2(tag());
        }

        public void setFeatureState(int i_state) {
            // Goes through setFeatureState2, which installs a new map and pushes status to the web
            // app; a forced constant still answers allowed() from its forced value.
            FeaturesHelper.setFeatureStateOf(getInstance(), tag(), i_state);
        }

        public void switchFeatureState(boolean i_on) {
            FeaturesHelper.setFeatureStateOf(getInstance(), tag(), i_on ? 1 : 0);
        }

        public String tag() {
            return m_tag;
        }
    }

    /** No feature of the code names the market data check yet; false until one does. */
    private boolean m_marketDataCheckEnabled;

    public boolean isMarketDataCheckEnabled() {
        return m_marketDataCheckEnabled;
    }

    public boolean isFractionsAdAllowed() {
        return AbFeature.FRACTIONS_AD.allowed();
    }

    public boolean isHomepageDebug() {
        return AbFeature.HOMEPAGE_DEBUG.allowed();
    }

    public boolean isContactUs2() {
        return AbFeature.CONTACT_US_2.allowed();
    }

    public boolean isShowUservoice() {
        return AbFeature.SHOW_USERVOICE.allowed();
    }

    public boolean isShowFaqBrowserWb() {
        return AbFeature.SHOW_FAQ_BROWSER_WB.allowed();
    }

    /**
     * Builds tag to formatted allowed() for the reported tags; the value reflects forced values
     * and AllowedFeatures overrides, not just the raw server state.
     */
    public static Map<String, String> telemetryFeatures() {
        Map<String, String> result = new HashMap<>();
        for (AbFeature ab : AbFeature.values()) {
            if (ab.reportToTelemetry()) {
                result.put(ab.tag(), FixTag.formatBoolean(ab.allowed()));
            }
        }
        return result;
    }

    public void setFractionsAd(boolean on) {
        AbFeature.FRACTIONS_AD.switchFeatureState(on);
    }

    public Integer getForecastTraderState() {
        return AbFeature.FORECAST_TRADER.getFeatureState();
    }

    /**
     * Raw stored state for a server tag, ignoring any forced value; null when the tag is absent.
     */
    public Integer getFeatureState2(String i_featureCode) {
        FeatureValue value = features.get(i_featureCode);
        if (value != null) {
            return value.getState();
        }
        return null;
    }

    public Integer getFeatureValue2(String i_featureCode) {
        FeatureValue value = features.get(i_featureCode);
        if (value != null) {
            return value.getValue();
        }
        return null;
    }

    public boolean isPreventLoginMessagesClose() {
        return AbFeature.PREVENT_LOGIN_MESSAGES_CLOSE.allowed();
    }

    public boolean isMutualFundSwap() {
        return AbFeature.MUTUAL_FUND_SWAP.allowed();
    }

    /** The product that a feature belongs to: this app. */
    public static class Product {

        public static String title() {
            return AndroidResources.getString(atws.app.R.string.app_name);
        }
    }

    public static class ForecastTraderText {

        public static String getForecastTraderText() {
            // Reads the stored state directly, so a missing tag counts as 0 and picks the default
            // text; states 1 and 2 select their own strings.
            int state = getIntFeature("FORECAST_TRADER");
            switch (state) {
                case 1:
                    return AndroidResources.getString(StringIds.FORECAST_TRADER_STATE_1);

                case 2:
                    return AndroidResources.getString(StringIds.FORECAST_TRADER_STATE_2);

                default:
                    return AndroidResources.getString(StringIds.FORECAST_TRADER_DEFAULT);
            }
        }

        public static int getIntFeature(String i_tag) {
            Integer featureValue = getInstance().getFeatureState2(i_tag);
            return featureValue == null ? 0 : featureValue;
        }
    }

    /**
     * The state is an Integer that may be null, while the value is taken as a primitive int, so
     * valTwo is never null and the unboxing in getValue cannot fail.
     */
    public static class FeatureValue extends PairData<Integer, Integer> {
        public FeatureValue(Integer i_valOne, int i_valTwo) {
            super(i_valOne, i_valTwo);
        }

        public Integer getState() {
            return getValOne();
        }

        public int getValue() {
            return getValTwo();
        }
    }

    /**
     * Copies the current map, adds or replaces one entry and installs the copy; the Integer value
     * is unboxed when passed to the FeatureValue constructor.
     */
    public void setFeatureValue(String i_featureCode, Integer i_state, Integer i_value) {
        Map<String, FeatureValue> newFeatures = new HashMap<>(features);
        newFeatures.put(i_featureCode, new FeatureValue(i_state, i_value));
        storeFeatures(newFeatures);
    }

    /**
     * Keeps the existing value and replaces only the state; a tag not yet present gets
     * Integer.MIN_VALUE as its value. Example: with X=(0, 5), setFeatureState2("X", 1) stores
     * X=(1, 5).
     */
    public final void setFeatureState2(String i_featureCode, int i_state) {
        FeatureValue oldValue = features.get(i_featureCode);
        Map<String, FeatureValue> newFeatures = new HashMap<>(features);
        if (oldValue != null) {
            newFeatures.put(i_featureCode, new FeatureValue(i_state, oldValue.getValue()));
        } else {
            newFeatures.put(i_featureCode, new FeatureValue(i_state, Integer.MIN_VALUE));
        }
        storeFeatures(newFeatures);
    }

    public Integer getHomepageThreshold() {
        return AbFeature.HOMEPAGE_THRESHOLD.getFeatureValue();
    }

    public boolean isHomepageThresholdAllowed() {
        return AbFeature.HOMEPAGE_THRESHOLD.allowed();
    }

    public boolean isShowOptionAnalysis() {
        return AbFeature.SHOW_OPTION_ANALYSIS.allowed();
    }

    public boolean isShowLoginMessages() {
        return AbFeature.SHOW_LOGIN_MESSAGES.allowed();
    }

    public boolean isImpactFriendReferral() {
        return AbFeature.IMPACT_FRIEND_REFERRAL.allowed();
    }

    /**
     * Writes tag:PairData entries separated by commas in HashMap order and inserts the prefix at
     * the front afterwards; an empty map logs just the prefix.
     */
    public void logFeatures() {
        StringBuilder sb = new StringBuilder();
        for (String feature : features.keySet()) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(feature);
            sb.append(":");
            sb.append(features.get(feature));
        }
        sb.insert(0, "A/B features: ");
        getLogger().log(sb.toString(), true);
    }

    public interface FeatureListener {
        void onFeaturesLoaded();
    }

    /**
     * Parses the features and SSO pairs; returns true if the features changed.
     */
    public final boolean parseFeatures(JSONObject i_json) {
        // A null object leaves the map and the SSO pairs untouched and logs nothing.
        if (i_json == null) {
            return false;
        }
        boolean changed = false;
        try {
            // Features (A/B testing)
            JSONArray jsonFeatures = i_json.optJSONArray("features");
            Map<String, FeatureValue> newFeatures = new HashMap<>();
            if (jsonFeatures != null) {
                for (int i = 0; i < jsonFeatures.length(); i++) {
                    JSONObject jsonFeat = jsonFeatures.getJSONObject(i);
                    // Entries with a blank id are skipped. Missing "state" or "value" fields parse
                    // as 0 through optInt, and a repeated id keeps its last entry.
                    String id = jsonFeat.optString("id");
                    if (CommonUtils2.isNotBlank(id)) {
                        FeatureValue currentValue = features.get(id);
                        FeatureValue featureValue = new FeatureValue(jsonFeat.optInt("state"), jsonFeat.optInt("value"));
                        newFeatures.put(id, featureValue);
                        // Compares the entry from the current map (null for a new id) with the
                        // freshly parsed one; any difference marks the whole reply as changed.
                        if (!CommonUtils2.equalObjects(currentValue, featureValue)) {
                            changed = true;
                        }
                    }
                }
            }

            // a removed feature is a change too
            if (!changed && newFeatures.size() != features.size()) {
                // Example: current map {A, B}, JSON lists only A with an equal value; the loop
                // finds no difference, but the sizes 1 and 2 differ, so the result is a change.
                changed = true;
            }

            // Save SSO pairs
            JSONArray ssoArray = i_json.optJSONArray("SSO");
            if (ssoArray != null) {
                for (int i = 0; i < ssoArray.length(); i++) {
                    JSONObject jsonFeat = ssoArray.getJSONObject(i);
                    // SSO pairs are merged before the features are stored; an exception in this
                    // loop leaves the pairs already read in ssoValues and skips storeFeatures.
                    ssoValues.put(jsonFeat.optString("id"), jsonFeat.optString("value"));
                }
            }

            if (changed) {
                // An unchanged reply installs nothing and so does not trigger pushStatusToWebApp.
                storeFeatures(newFeatures);
            }
        } catch (JSONException e) {
            // features are not stored, so no change is reported
            getLogger().err("Failed to parse AB features: " + e);
            changed = false;
        }
        // Runs after success and after a parse error alike, logging whichever map is current.
        logFeatures();
        return changed;
    }

    public void requestFeatures(final FeatureListener i_listener) {
        // Queues the load on BackgroundWorker instead of running it on the caller's thread.
        BackgroundWorker.getInstance().enqueue(() -> loadFeatures(i_listener));
    }

    public final boolean isEnabled(String i_key) {
        FeatureValue flag = features.get(i_key);
        if (flag != null) {
            // A stored state counts as on unless CommonUtils2.isNullOrSpecialInt flags it; a
            // missing key is off.
            return !CommonUtils2.isNullOrSpecialInt(flag.getState());
        }
        return false;
    }

    public boolean isDiscoverToolAllowed() {
        return AbFeature.DISCOVER_TOOL_ALLOWED.allowed();
    }

    public boolean isCustomerEffortScore() {
        return AbFeature.CUSTOMER_EFFORT_SCORE.allowed();
    }

    /**
     * Impact builds read the GT_IMPACT tag; both constants apply the same RATING_WIZARD_WEBAPP
     * override to their own server state.
     */
    public boolean isShowRatingsWizard() {
        return (AllowedFeatures.isImpact()
            ? AbFeature.SHOW_RATINGS_WIZARD_GT_IMPACT
            : AbFeature.SHOW_RATINGS_WIZARD).allowed();
    }

    public void setSingleSideOptionChain(boolean i_on) {
        // update featureCode state
        AbFeature.SINGLE_SIDE_OPTION_CHAIN.switchFeatureState(i_on);
    }

    public boolean isSingleSideOptionChain() {
        return AbFeature.SINGLE_SIDE_OPTION_CHAIN.allowed();
    }

    /**
     * Get SSO value.
     */
    public String getSsoValue(String i_ssoKey) {
        // Looks up a pair merged by parseFeatures and passes the result, null for an unknown key,
        // through CommonUtils2.nullToEmpty.
        return CommonUtils2.nullToEmpty(ssoValues.get(i_ssoKey));
    }

    public void whenFeaturesReady(FeatureListener i_listener) {
        // Nothing loaded nor loading: load them. A pending load keeps the listener for its result.
        // If values are already loaded, the listener is also called at once, so it may receive two callbacks.
        if (isNotLoadedNorLoading()) {
            requestFeatures(i_listener);
            return;
        }

        if (getInProgress().get()) {
            getLogger().log("Adding AB features listener for pending request", true);
            addListener(i_listener);
        }

        if (isEnabled()) {
            getLogger().log("Returning saved AB features", true);
            i_listener.onFeaturesLoaded();
        }
    }

    public final boolean containsFeature(String i_key) {
        // True for any stored entry, even one whose state isEnabled treats as off.
        return features.get(i_key) != null;
    }

    public final boolean saveAndApply(JSONObject i_json) {
        // Enables and persists the raw JSON before parsing, so the stored copy is the latest reply
        // even when parsing fails or nothing changed; the result is the change flag from
        // parseFeatures.
        setEnabled(true);
        AppSettings appSettings = UserPersistentStorage.getInstance();
        if (appSettings != null) {
            appSettings.setPreferencesJson(i_json);
        }
        return parseFeatures(i_json);
    }

    public final boolean loadCachedFeatures() {
        AppSettings appSettings = UserPersistentStorage.getInstance();
        if (appSettings != null) {
            JSONObject json = appSettings.getPreferencesJson();
            if (json == null) {
                return false;
            }
            setEnabled(true);
            // Returns true whenever cached JSON exists, even when parsing it throws and leaves the
            // map as it was.
            parseFeatures(json);
            return true;
        }
        return false;
    }

    /**
     * Tries the cached reply first and the bundled defaults from MeasureCacheOwner second;
     * i_notify is forwarded to notifyListeners in both cases, and when neither source exists
     * listeners are not notified.
     */
    public final void initFromCache(boolean i_notify) {
        // Does nothing while no values are loaded nor loading.
        if (isNotLoadedNorLoading()) {
            return;
        }

        if (loadCachedFeatures()) {
            getLogger().log("Using cached AB features", true);
            notifyListeners(i_notify);
        } else {
            // there is no cache and we have no loaded values so just load them from bundle
            JSONObject defaultFeatures = MeasureCacheOwner.loadDefaultFeatures();
            if (defaultFeatures != null) {
                getLogger().log("Using default AB features", true);
                setEnabled(true);
                parseFeatures(defaultFeatures);
                notifyListeners(i_notify);
            } else {
                getLogger().err("Could not load cached nor default AB features");
            }
        }
    }

    public boolean isFriendReferral() {
        return AbFeature.FRIEND_REFERRAL.allowed();
    }

    public final void storeFeatures(Map<String, FeatureValue> newFeatures) {
        // Swaps in the new map reference and then pushes status; the three writers of the map in
        // this class all end here.
        features = newFeatures;
        // push the changed status to the web app
        Control.getInstance().getStatus().pushStatusToWebApp();
    }

    public String getFeatureTagList() {
        // Lists the tags whose state isEnabled would accept, joined by commas in HashMap order,
        // and removes the final comma: two usable tags A and B give "A,B," and then "A,B"; no
        // usable tag gives "".
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, FeatureValue> featureValueEntry : features.entrySet()) {
            if (CommonUtils2.isNullOrSpecialInt(featureValueEntry.getValue().getState())) {
                continue;
            }
            sb.append(featureValueEntry.getKey());
            sb.append(",");
        }
        if (sb.length() > 0) {
            sb.replace(sb.length() - 1, sb.length(), "");
        }
        return sb.toString();
    }

}
