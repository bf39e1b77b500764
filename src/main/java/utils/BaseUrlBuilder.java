/*
 * Static helpers that grow a URL in a StringBuilder the caller owns, adding query parameters from
 * given values or from app settings, login state, theme and session. Every append helper that adds
 * a parameter goes through appendParam or appendQuery. Both add '?' before the first parameter and
 * '&' between later ones by scanning the whole builder for '?', so the base path must be appended
 * before any parameter. Helpers return the same builder so calls can chain, and encoding happens
 * only through appendEncodedParam or appendParamsWithEncoding. parseQueryParams and replaceParam
 * work on a URL that is already built, reading it back or patching it.
 */
package utils;

import static atws.shared.util.ThemeUtils.getThemeName;
import static utils.CommonUtils2.nullToEmpty;
import static utils.CommonUtils2.isEmptyMap;
import static utils.CommonUtils2.isNotEmpty;

import android.content.Context;
import android.net.Uri;

import atws.shared.activity.login.LoginState;
import atws.shared.persistent.TwsPersistentSettings;
import app.navigation.AppPlatformHolder;
import app.session.UserSession;
import utils.Logger;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public abstract class BaseUrlBuilder {

    /**
     * getBaseUrl runs while the base constructor initializes this field, so a subclass's
     * getBaseUrl must not depend on fields that the subclass constructor sets.
     */
    public final Logger source = new Logger(getBaseUrl());

    public abstract String getBaseUrl();

    public static StringBuilder appendAdid(StringBuilder builder) {
        String adid = TwsPersistentSettings.instance.getAdid();
        // Nothing is passed on when the stored adid is empty.
        if (isNotEmpty(adid))
            return appendParam(builder, "", "adid:" + adid);
        return builder;
    }

    public static StringBuilder appendFids(StringBuilder builder, String fids) {
        return appendParam(builder, "FIDS", fids);
    }

    /**
     * Appends an already formed fragment such as "a=1&b=2" as given, with no key and no encoding,
     * using the same separator rule as appendParam.
     */
    public static StringBuilder appendQuery(StringBuilder builder, String queryAddon) {
        if (isNotEmpty(queryAddon)) {
            // The whole builder is scanned, so a '?' anywhere in the text makes the next separator
            // '&'.
            if (!builder.toString().contains("?")) {
                builder.append("?");
            } else if (!builder.toString().endsWith("&")) {
                builder.append("&");
            }
            builder.append(queryAddon);
        }
        return builder;
    }

    public static StringBuilder appendHardwareInfo(StringBuilder builder) {
        return appendParam(builder, "hardware_info", AppConfig.getInstance().getHardwareInfo());
    }

    public static StringBuilder appendLang(StringBuilder builder) {
        return appendParam(builder, "lang", LoginState.getLanguage());
    }

    /**
     * An int always has a value, so unlike the Boolean and Long variants this never skips the
     * parameter.
     */
    public static StringBuilder appendIntParam(StringBuilder builder, String key, int value) {
        return appendParam(builder, key, Integer.valueOf(value).toString());
    }

    public static StringBuilder appendBooleanParam(StringBuilder builder, String key, Boolean value) {
        // A null value appends nothing and logs no warning, unlike an empty string passed to
        // appendParam.
        return value != null ? appendParam(builder, key, value.toString()) : builder;
    }

    public static StringBuilder appendLongParam(StringBuilder builder, String key, Long value) {
        return value != null ? appendParam(builder, key, value.toString()) : builder;
    }

    public static StringBuilder appendParam(StringBuilder builder, String key, String value) {
        if (isNotEmpty(key) && isNotEmpty(value)) {
            if (!builder.toString().contains("?")) {
                builder.append("?");
            } else if (!builder.toString().endsWith("&")) {
                builder.append("&");
            }
            builder.append(key).append("=").append(nullToEmpty(value));
        } else if (isNotEmpty(key)) {
            CommonUtils2.logWarning("BaseUrlLogic.appendParam Parameter '" + key + "' will not be appended. Value is empty");
        }
        return builder;
    }

    /**
     * If encoding fails, encodeParamValue returns an empty string, and appendParam then drops the
     * parameter with its own warning.
     */
    public static StringBuilder appendEncodedParam(StringBuilder builder, String key, String value) {
        if (isNotEmpty(value)) {
            String emcodedValue = encodeParamValue(value);
            return appendParam(builder, key, emcodedValue);
        } else {
            CommonUtils2.logWarning("BaseUrlLogic.appendParamWithEncodeValue Can't encode value of param " + key + " due value is empty");
        }

        return builder;
    }

    public static StringBuilder appendParams(StringBuilder builder, Map<String, String> params) {
        // by default parameters are not encoded
        return appendParamsWithEncoding(builder, params, false);
    }

    public static StringBuilder appendParamsWithEncoding(StringBuilder builder, Map<String, String> params, boolean isEncode) {
        // A null or empty map leaves the builder untouched. Parameters follow the map's iteration
        // order, which a HashMap does not keep stable, so pass a LinkedHashMap when order matters.
        if (isEmptyMap(params))
            return builder;
        for (String key : params.keySet()) {
            String value = params.get(key);
            if (isEncode)
                appendEncodedParam(builder, key, value);
            else
                appendParam(builder, key, value);
        }
        return builder;
    }

    public static StringBuilder appendFragment(StringBuilder builder, String fragment) {
        // The fragment must come last, because appendParam does not look for '#' and a parameter
        // appended afterwards would land inside the fragment.
        return isNotEmpty(fragment) ? builder.append('#').append(fragment) : builder;
    }

    public static StringBuilder appendPlatform(StringBuilder builder) {
        String platform = "";
        return appendParam(builder, "platform", platform);
    }

    public static StringBuilder appendPrivacyMode(StringBuilder builder) {
        // The parameter is always added, as "true" or "false".
        String privacyMode = TwsPersistentSettings.instance.isPrivacyMode() ? "true" : "false";
        return appendParam(builder, "privacyMode", privacyMode);
    }

    public static StringBuilder appendTheme(StringBuilder builder, Context context) {
        String theme = getThemeName(context);
        return appendParam(builder, "theme", theme);
    }

    public static StringBuilder appendTraditionalChineseColors(StringBuilder builder) {
        String chineseColorsParameter = "traditionalChineseColors";
        return appendParam(builder, chineseColorsParameter, TwsPersistentSettings.instance.hasInverseTicksColors() ? "true" : "false");
    }

    public static boolean containsParam(StringBuilder builder, String paramName) {
        // This is a plain substring search over the whole URL, so "lang" also matches inside
        // "language=" or inside a value. Include '=' in paramName when an exact match matters.
        return builder.indexOf(paramName) > -1;
    }

    public static String encodeParamValue(String value) {
        String encoded = "";
        try {
            // Form encoding turns a space into '+' and '&' into "%26". UTF-8 is always supported,
            // so the catch only logs and leaves the result empty.
            encoded = URLEncoder.encode(value, StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException e) {
            CommonUtils2.logErrorWithCause("BaseUrlLogic.encodeParamValue can't encode param. Exception occurred:", e);
        }
        return encoded;
    }

    public static Map<String, String> parseQueryParams(Uri uri) {
        // Returns a new mutable map, which is empty when the URI has no query. For a repeated
        // name, getQueryParameter keeps the first value, already decoded. On an exception the
        // error is logged and whatever was collected so far is returned.
        Map<String, String> queryParams = new HashMap<String, String>();
        String query = uri.getQuery();
        if (isNotEmpty(query)) {
            try {
                Set<String> names = uri.getQueryParameterNames();
                for (String name : names) {
                    queryParams.put(name, uri.getQueryParameter(name));
                }
            } catch (Exception e) {
                CommonUtils2.logException(e);
            }
        }
        return queryParams;
    }

    public static StringBuilder replaceParam(StringBuilder builder, String key, String value) {
        // Replaces only the first occurrence of the key text itself, not a key=value pair, and a
        // null value deletes that text. Example: "a?x=TOKEN" with key TOKEN and value 42 gives
        // "a?x=42".
        int index = builder.indexOf(key);
        if (index > -1) {
            String replace = value != null ? value : "";
            builder.replace(index, index + key.length(), replace);
        }
        return builder;
    }

    public static Map<String, String> defaultExcludedParams() {
        return Collections.singletonMap("", "upload,scanner");
    }

    public static String currentAccountKey() {
        UserSession session = AppPlatformHolder.getSessionController().getAuthState();
        // Returns null when no session is logged in. A session is expected to carry a login user.
        return session != null ? session.getLoginUser().getAccountKey() : null;
    }
}
