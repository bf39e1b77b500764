/*
 * Drives a news web app inside a web-driven screen. It turns header messages from the page into
 * native toolbar state and routes back, save and feedback actions. Messages with role
 * native_header are parsed on the UI thread by one of two parsers, and the News3 feature flag
 * picks which one for each message. Both parsers write shared state: pendingData holds one header
 * item (the right item for the legacy parser, the left item for the newer one), and selectedIds
 * holds the right-side buttons. Each change ends with refreshToolbar. The nested url logic shapes
 * the web app's base URL and language.
 */
package app.news.web;

import android.util.Pair;

import atws.activity.base.BaseActivity;
import atws.activity.base.BaseActivityDelegate;
import atws.activity.melneno.BackPressMessage;
import atws.activity.melneno.WebDrivenHost;
import atws.activity.melneno.WebDrivenSubscription;
import atws.activity.melneno.restapiwebapp.InitialDataRestWebAppUrlLogic;
import atws.activity.melneno.restapiwebapp.RestWebAppSubscription;
import atws.activity.melneno.restapiwebapp.RestWebAppUrlLogic;
import atws.activity.melneno.restapiwebapp.news2.BaseNewsFragment;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.login.LoginState;
import atws.shared.ui.TwsToolbar;
import atws.shared.web.WebRequestParams;

import app.quote2.QuoteResponseParser;

import utils.CommonUtils2;
import control.AllowedFeatures;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONException;
import org.json.JSONObject;


import melneno.RestWebAppType;

public abstract class NewsWebSubscription extends RestWebAppSubscription {
    /**
     * Title of the one header item that back press and save act on; null or empty means none. The
     * same string is passed as the header action id when the item is removed.
     */
    public String pendingData;
    /**
     * Titles of the right-side header buttons added by the newer parser. It is a copy-on-write
     * set, so iteration sees a snapshot, and adding the same title twice keeps only one entry.
     */
    public Set<String> selectedIds = new CopyOnWriteArraySet<>();
    /**
     * Last title received from the page, kept so that a repeated identical title does not schedule
     * another fragment title update.
     */
    public String lastNativeHeader;

    /**
     * Parser used when the News3 web app flag is off. It handles only a right item, which becomes
     * the pending item shown with a back arrow rather than a header button.
     */
    public QuoteResponseParser legacyCallbacks = new QuoteResponseParser() {
        @Override
        public void onRightItem(String rightTitle, String rightColor, String code) {
            pendingData = rightTitle;
            setNavigationType(TwsToolbar.NavDefaultDrawable.BACK);
            refreshToolbar();
        }

        @Override
        public void onRightEmpty() {
            clearPendingData();
        }
    };

    /**
     * Parser used when the News3 web app flag is on. Left items set the pending item, right items
     * become header buttons, and titles update the fragment.
     */
    public QuoteResponseParser webAppCallbacks = new QuoteResponseParser() {
        @Override
        public void onLeftItem(String leftTitle, String leftColor, String code) {
            pendingData = leftTitle;
            // The item's code picks the navigation icon; an unknown code (null lookup) falls back
            // to the back arrow.
            WebDrivenSubscription.LeftIconType type = WebDrivenSubscription.LeftIconType.getByCodeName(code);
            setNavigationType(type != null ? type.navDrawable() : TwsToolbar.NavDefaultDrawable.BACK);
            refreshToolbar();
        }

        @Override
        public void onLeftEmpty() {
            clearPendingData();
        }

        @Override
        public void onRightItem(String rightTitle, String rightColor, String code) {
            // Each right item becomes its own header button and is remembered by title, so
            // clearSelections can later remove all of them together.
            addHeaderButton(rightColor, rightTitle, code);
            selectedIds.add(rightTitle);
            refreshToolbar();
        }

        @Override
        public void onRightEmpty() {
            clearSelections();
        }

        @Override
        public void onTitle(String title) {
            // Only a changed title triggers an update, so identical titles sent again cost
            // nothing.
            if (!CommonUtils2.equalStrings(title, lastNativeHeader)) {
                lastNativeHeader = title;
                scheduleNewsTitleUpdate();
            }
        }

        @Override
        public void onRightStart() {
            // Removes every right button added so far, in the same steps as clearSelections.
            removeHeaderActions(selectedIds);
            selectedIds.clear();
            refreshToolbar();
        }

        @Override
        public void onLeftMissing() {
            clearPendingData();
        }

        @Override
        public void onRightMissing() {
            clearSelections();
        }
    };

    public NewsWebSubscription(BaseSubscription.SubscriptionKey key, WebRequestParams params) {
        super(key, params);
    }

    /**
     * Runs on the UI thread, posted from handleCustomMessage. The flag is read for each message,
     * so switching it changes parsers without recreating the subscription.
     */
    private void handleNativeHeader(JSONObject message) {
        if (AllowedFeatures.isNews3Webapp()) {
            webAppCallbacks.parseResponse(message);
        } else {
            legacyCallbacks.parseResponse(message);
        }
    }

    /**
     * Asks the hosting news fragment to refresh its title; does nothing when the fragment is
     * absent or of another type.
     */
    private void updateNewsTitle() {
        BaseActivityDelegate fragment = getFragment();
        if (fragment instanceof BaseNewsFragment) {
            ((BaseNewsFragment) fragment).updateTitle();
        }
    }

    /**
     * At the root of the news navigation the fragment finishes the web app; deeper in, the base
     * finish runs. When the fragment is not a BaseNewsFragment, neither runs.
     */
    @Override
    public void finishActivity(BaseActivity activity) {
        BaseActivityDelegate fragment = getFragment();
        if (fragment instanceof BaseNewsFragment) {
            BaseNewsFragment newsFragment = (BaseNewsFragment) fragment;
            if (newsFragment.isNavigationRoot()) {
                newsFragment.onFinishWebApp();
            } else {
                super.finishActivity(activity);
            }
        }
    }

    @Override
    public String sendHeaderAction(String role) {
        // The feedback role is answered natively and returns null; every other role goes to the
        // base header handling.
        if (CommonUtils2.equalStrings(role, "COD_OPEN_FEEDBACK")) {
            BaseActivityDelegate fragment = getFragment();
            if (fragment instanceof BaseNewsFragment) {
                ((BaseNewsFragment) fragment).invokeNativeFeedback();
            }
            return null;
        } else {
            return super.sendHeaderAction(role);
        }
    }

    public boolean hasPendingData() {
        return CommonUtils2.isNotEmpty(pendingData);
    }

    public boolean hasSelections() {
        return !selectedIds.isEmpty();
    }

    /**
     * True only when urlLogic exists and url begins with its base address. url must not be null
     * once urlLogic is set.
     */
    public boolean isNewsUrl(String url) {
        return urlLogic != null && url.startsWith(urlLogic.getBaseUrl2());
    }

    @Override
    public SearchableNewsUrlLogic createUrlLogic() {
        // Passes this subscription in as the container, so the url logic can call back into it.
        return new SearchableNewsUrlLogic(this, getRawUrlBuilder());
    }

    /**
     * Final, so the order stays fixed: header buttons are removed before their ids are forgotten,
     * and then the toolbar redraws.
     */
    public final void clearSelections() {
        removeHeaderActions(selectedIds);
        selectedIds.clear();
        refreshToolbar();
    }

    /**
     * Removes the pending header action, drops the title, resets the icon to the back arrow and
     * redraws. It is reached from back, successful save, empty or missing items, and legacy
     * unsubscribe.
     */
    public final void clearPendingData() {
        removeHeaderAction(pendingData);
        pendingData = null;
        setNavigationType(TwsToolbar.NavDefaultDrawable.BACK);
        refreshToolbar();
    }

    public String getLastNativeHeader() {
        return lastNativeHeader;
    }

    public void scheduleNewsTitleUpdate() {
        runOnUi(this::updateNewsTitle);
    }

    @Override
    public String handleCustomMessage(JSONObject message, String role) throws JSONException {
        // Roles that the url logic claims are consumed first, before any of the checks below.
        if (isHandledByUrlLogic(role)) {
            return null;
        }
        if (CommonUtils2.equalStrings("native_header", role)) {
            // Parsing is posted to the UI thread because the callbacks touch toolbar views; this
            // call returns null right away.
            runOnUi(() -> handleNativeHeader(message));
            return null;
        }
        if (CommonUtils2.equalStrings("save", role)) {
            JSONObject data = message.optJSONObject("data");
            // Pending data is cleared only when data.success is true. A missing data object or a
            // false value leaves it in place, and null is returned either way.
            if (data != null && CommonUtils2.booleanOrDefault(data.optBoolean("success"), false)) {
                clearPendingData();
            }
            return null;
        }
        return super.handleCustomMessage(message, role);
    }

    @Override
    public BackPressMessage createBackPressMessage() {
        // While an item is pending, back sends that item's header action JSON to the page instead
        // of the default back message.
        if (CommonUtils2.isNotEmpty(pendingData)) {
            JSONObject json = createHeaderActionJson(pendingData);
            return new BackPressMessage(json.toString());
        }
        return super.createBackPressMessage();
    }

    @Override
    public void onUnsubscribe() {
        // With the legacy parser, pending and selected header state is cleared on unsubscribe;
        // with the News3 flag on, it is kept.
        if (!AllowedFeatures.isNews3Webapp()) {
            clearPendingData();
            clearSelections();
        }
        super.onUnsubscribe();
    }

    @Override
    public String handleBackAction(JSONObject message) throws JSONException {
        // Drops the pending item before the base class handles the back action sent by the page.
        clearPendingData();
        return super.handleBackAction(message);
    }

    @Override
    public WebDrivenSubscription<BaseActivity>.UrlTask createUrlTask() {
        return new WebDrivenSubscription.ExternalBrowserUrlTask();
    }

    @Override
    public void sendInitialData(WebDrivenHost host, String id) {
        // Restored means an item was pending and the host is being recreated from saved state. In
        // that case initial data is not resent and the subscription is marked unsubscribed;
        // otherwise the base sends it.
        boolean restored = hasPendingData() && host instanceof BaseActivityDelegate && ((BaseActivityDelegate) host).savedInstanceState() != null;
        if (restored) {
            setSubscribed(false);
        } else {
            super.sendInitialData(host, id);
        }
    }

    @Override
    public WebRequestParams getRawUrlBuilder() {
        return super.getRawUrlBuilder();
    }

    /**
     * Url logic for the searchable news web app type, built with the raw request parameters of the
     * owning subscription.
     */
    public static class SearchableNewsUrlLogic extends InitialDataRestWebAppUrlLogic {
        public SearchableNewsUrlLogic(RestWebAppUrlLogic.WebAppContainer container, WebRequestParams raw) {
            super(container, RestWebAppType.SEARCHABLE_NEWS, raw);
        }

        @Override
        public WebRequestParams decorateWebAppData(WebRequestParams params) {
            // Makes the base URL end with the hash route marker: "base" becomes "base#/", "base#/"
            // stays unchanged, and a null base is left alone.
            WebRequestParams decorated = super.decorateWebAppData(params);
            String base = decorated.getBaseUrl();
            if (base != null) {
                decorated.setBaseUrl(!base.endsWith("#/") ? base + "#/" : base);
            }
            return decorated;
        }

        @Override
        public String getLanguage() {
            // Builds the language value from the two login languages. Equal values give a single
            // code: first "de" and second "de" give "de". Different values are joined with the
            // first language leading: "de" and "en" give "de,en".
            android.util.Pair<String, String> languages = LoginState.getLanguages();
            String base = languages.second;
            return !CommonUtils2.equalStrings(base, languages.first) ? languages.first + "," + base : languages.first;
        }

        /**
         * Language is not injected into the web app data, while account and debug data are.
         */
        @Override
        public boolean injectsLang() {
            return false;
        }

        @Override
        public boolean injectsAccount() {
            return true;
        }

        @Override
        public boolean injectsDebug() {
            return true;
        }
    }
}
