/*
 * Holds a key-to-URL map that is loaded from and encoded to text, and offers static lookups that
 * read URLs and feature flags from whatever the shared persistent storage singleton returns. Every
 * static getter goes through getUrl, so before that singleton is set they get null and an error is
 * logged. When the REST sync setting is on, single generic keys are read; otherwise the key is
 * chosen from the active product variant. replaceUrls swaps the whole map under its lock and
 * copies the log upload entry into persistent settings.
 */
package atws.shared.persistent;

import java.util.HashMap;
import java.util.Map;

import control.AllowedFeatures;
import control.Control;
import app.keyvalue.KeyValueMap;
import app.keyvalue.StringEncoder;
import app.keyvalue.StringLoader;
import utils.CommonUtils2;

public class MiscUrlStorage implements StringEncoder, StringLoader {

    /**
     * Parsed with the pair parser; encode and load delegate to this map, and copyUrls and
     * replaceUrls lock on it.
     */
    public final KeyValueMap urls = new KeyValueMap() {
        @Override
        public ParserStrategy getParser() {
            return pairParser;
        }
    };

    public static String getContinueApplicationUrl() {
        return getUrl("continue_application");
    }

    public static String getFaqUrl() {
        return getUrl("faq_tag");
    }

    public static String getGstatBulletinsUrl() {
        // A blank or missing entry falls back to the built-in bulletins address.
        String maintUrl = getUrl("gstat_maintenance");
        if (!CommonUtils2.isNotBlank(maintUrl)) {
            maintUrl = "https://api.acme-trading.example/v1/gstat/bulletins";
        }
        return maintUrl;
    }

    public static String getUrl(String key) {
        final SharedPersistentStorage ps = SharedPersistentStorage.getInstance();
        if (ps != null) {
            return ps.getMiscUrl(key);
        }
        CommonUtils2.logErrorMessage("MiscUrlStorage#getMiscUrlFromStorage(String key): SharedPersistentStorage is not initialized");
        return null;
    }

    public static String getIbrokerAuthUrl() {
        return getUrl("ibroker_auth");
    }

    public static String getAuthServerUrl() {
        return getUrl("auth_server");
    }

    public static boolean isDemoWithEmail() {
        if (isWebBrokerDirect()) {
            return false;
        }
        // Password demo also counts here, so a "pwd" value makes both this and isDemoWithPwd true
        // when demo passwords are enabled.
        return CommonUtils2.equalsIgnoreCaseNullable(getUrl("demo"), "email") || isDemoWithPwd();
    }

    public static boolean isDemoWithPwd() {
        if (isWebBrokerDirect()) {
            return false;
        }
        final String demoUrls = getUrl("demo");
        // Needs both the global demo password switch and a "pwd" value.
        return Control.demoPasswordEnabled && CommonUtils2.equalsIgnoreCaseNullable(demoUrls, "pwd");
    }

    public static boolean isMaxUser() {
        return CommonUtils2.equalsIgnoreCaseNullable(getUrl("maxuser"), "63");
    }

    public static boolean isWebBrokerDirect() {
        return isDirectDemo() && Control.isWebBroker();
    }

    public static boolean isDirectDemo() {
        final boolean restSync = TwsPersistentSettings.instance.isMiscUrlsRestSync();
        // With REST sync the generic "demo" key is read, otherwise "wbdemo"; only the value
        // "direct" counts.
        return CommonUtils2.equalsIgnoreCaseNullable(getUrl(restSync ? "demo" : "wbdemo"), "direct");
    }

    /**
     * Comes from persistent settings, not from this map; replaceUrls keeps the two in step through
     * the "log_upload" entry.
     */
    public static String getBaseUrl() {
        return TwsPersistentSettings.instance.getLogUploadUrl();
    }

    public static String getPassResetUrl() {
        final boolean restSync = TwsPersistentSettings.instance.isMiscUrlsRestSync();
        if (restSync) {
            return getUrl("pass_reset");
        }
        // The checks run in a fixed order: advisors first, then global trader, then web broker.
        // For example, a global trader build reads "pass_reset_gt", and a build matching none
        // reads plain "pass_reset".
        String urlKey = "pass_reset";
        if (AllowedFeatures.isInteractiveAdvisors()) {
            urlKey += "_impact";
        } else if (AllowedFeatures.isGlobalTrader()) {
            urlKey += "_gt";
        } else if (Control.isWebBroker()) {
            urlKey += "_wb";
        }
        return getUrl(urlKey);
    }

    public static String getPromoUrl() {
        final boolean restSync = TwsPersistentSettings.instance.isMiscUrlsRestSync();
        if (restSync) {
            return getUrl("promo");
        }
        // Unlike the other lookups, a build matching no variant uses a separate default key rather
        // than the unsuffixed one.
        String urlKey;
        if (AllowedFeatures.isInteractiveAdvisors()) {
            urlKey = "promotion-imp";
        } else if (AllowedFeatures.isGlobalTrader()) {
            urlKey = "promotion-gt";
        } else {
            urlKey = "promotion_atws";
        }
        return getUrl(urlKey);
    }

    public static String getSignUpUrl(){
        final boolean restSync = TwsPersistentSettings.instance.isMiscUrlsRestSync();
        if (restSync) {
            return getUrl("sign_up");
        }
        String urlKey  = "sign_up";
        if (AllowedFeatures.isInteractiveAdvisors()) {
            urlKey += "_impact";
        } else if (AllowedFeatures.isGlobalTrader()) {
            urlKey += "_gt";
        }
        return getUrl(urlKey);
    }

    @SuppressWarnings("unused")
    public static String getWhyIbUrl(){
        return getUrl("whyib");
    }

    @Override
    public String encode() {
        return urls.encode();
    }

    @Override
    public void load(String data) {
        urls.load(data);
    }

    public String getUrlValue(final String urlKey) {
        final Object urlValue = urls.get(urlKey);
        // A missing key or a null value yields an empty string, never null.
        return CommonUtils2.nullToEmpty(urlValue == null ? null : urlValue.toString());
    }

    public void logUrls() {
        final String urlsMessage = "MiscUrlStorage urls:\n" + encode();
        CommonUtils2.logMessageWithFlag(urlsMessage, true);
    }

    public Map copyUrls() {
        // The copy is taken under the map's lock, so it cannot interleave with replaceUrls.
        synchronized (urls) {
            return new HashMap(urls);
        }
    }

    public void replaceUrls(Map newUrlMap) {
        // Null or empty input leaves the current URLs untouched instead of wiping them.
        if (newUrlMap == null || newUrlMap.size() == 0) {
            return;
        }
        synchronized (urls) {
            // updating the log upload URL value if needed
            if (newUrlMap.containsKey("log_upload")) {
                TwsPersistentSettings.instance.setLogUploadUrl((String)newUrlMap.get("log_upload"));
            }
            // Clear and refill happen under one lock, so copyUrls sees either the old set or the
            // new one. Keys absent from the new map are dropped.
            urls.clear();
            urls.putAll(newUrlMap);
        }
        logUrls();
    }

    public String getPassResetDirUrl() {
        final String passResetDirUrlKey = "pass_reset_dir";
        final String passResetDirUrl = getUrl(passResetDirUrlKey);
        // Lookup chain: the "pass_reset_dir" entry, then getPassResetUrl, then a built-in address
        // chosen by product.
        return CommonUtils2.hasText(passResetDirUrl) ? passResetDirUrl : getPassResetFallbackUrl();
    }

    public String getPassResetFallbackUrl() {
        String passResetUrl = getPassResetUrl();
        if (!CommonUtils2.hasText(passResetUrl)) {
            // The built-in choice tests global trader before the impact flag; any other build gets
            // the generic reset address.
            if (AllowedFeatures.isGlobalTrader()) {
                passResetUrl = "https://login.acme-trading.example/credential.recovery/login-help?globalt=T";
            } else if (AllowedFeatures.isImpact()) {
                passResetUrl = "https://login.acme-trading.example/credential.recovery/login-help?impact=T";
            } else {
                passResetUrl = "https://login.acme-trading.example/Universal/servlet/AccountAccess.PasswordReset";
            }
        }
        return passResetUrl;
    }

}
