/*
 * Keeps a process-wide registry from each RestWebAppType to a descriptor with its web request
 * parameters, filled from JSON config by loadDescriptors. When the config has a "webapps" array,
 * loading replaces the whole registry and registers one descriptor per entry that has a known type
 * and a non-empty "url". It then schedules every listener through BaseUIUtil.runWhenReady. The map
 * is a plain static HashMap, while listeners sit in a copy-on-write list so notifyListeners can
 * iterate while listeners are added or removed.
 */
package melneno;

import atws.shared.util.BaseUIUtil;
import atws.shared.web.WebRequestParams;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import utils.StringUtils;

import utils.CommonUtils2;

public class RestWebAppDescriptor {
    public static final Map<RestWebAppType, RestWebAppDescriptor> descriptorsByType = new HashMap<>();
    public static final List<Runnable> listeners = new CopyOnWriteArrayList<>();

    public final WebRequestParams config;
    public final RestWebAppType webAppType;

    public RestWebAppDescriptor(RestWebAppType _type, WebRequestParams _config) {
        webAppType = _type;
        config = _config;
    }

    public static void addListener(Runnable r) {
        // The contains check keeps a Runnable from being stored twice, so it runs once per
        // notification; a lambda has no equals of its own, so only the same instance counts as a
        // duplicate.
        if (!listeners.contains(r)) {
            listeners.add(r);
        }
    }

    public static RestWebAppDescriptor getDescriptor(RestWebAppType type) {
        RestWebAppDescriptor ret = descriptorsByType.get(type);
        if (ret == null) {
            // A missing type is only logged, and callers get null back.
            CommonUtils2.logMessage("RestWebAppDescriptor.byType webapp descriptor for type " + type.codeName() + " not found");
        }
        return ret;
    }

    public static void clearDescriptors() {
        descriptorsByType.clear();
    }

    public static RestWebAppDescriptor register(RestWebAppType t, WebRequestParams params) {
        RestWebAppDescriptor ret = new RestWebAppDescriptor(t, params);
        descriptorsByType.put(t, ret);
        return ret;
    }

    public static void loadDescriptors(String cfgStr) {
        try {
            JSONObject obj = new JSONObject(cfgStr);
            JSONArray webapps = obj.optJSONArray("webapps");
            if (webapps != null) {
                // The registry is cleared only when "webapps" exists, so a config without that
                // section keeps the earlier descriptors.
                clearDescriptors();
                for (int i = 0; i < webapps.length(); i++) {
                    JSONObject a1 = webapps.optJSONObject(i);
                    if (a1 != null) {
                        String wt = a1.optString("type");
                        RestWebAppType t = RestWebAppType.byCodeName(wt);
                        if (t == RestWebAppType.UNKNOWN) {
                            CommonUtils2.logMessage("RestWebAppDescriptor.createDescriptors unknown webapp type: " + wt);
                        } else {
                            String uri = a1.optString("url");
                            if (StringUtils.isEmptyText(uri)) {
                                CommonUtils2.logMessage("RestWebAppDescriptor.createDescriptors no URI for webapp : " + wt);
                            } else {
                                WebRequestParams params = new WebRequestParams().setBaseUrl(uri).setRelUrl(null)
                                        .setSkipSsoAuthentication(!a1.optBoolean("sso"));
                                // A later entry with the same type replaces the earlier descriptor
                                // in the map.
                                register(t, params);
                            }
                        }
                    }
                }
            } else {
                CommonUtils2.logErrorMessage("HomepageSubscription.setupURL No webapps section found in columns config file");
            }
            // Listeners are scheduled even when no "webapps" section was found, so they must cope
            // with an unchanged registry.
            BaseUIUtil.runWhenReady(() -> notifyListeners());
        } catch (Throwable e) {
            // the parse error reaches the caller without being declared
            throw sneakyThrow(e);
        }
    }

    public static void notifyListeners() {
        for (Runnable r : listeners) {
            r.run();
        }
    }

    public static void removeListener(Runnable listener) {
        listeners.remove(listener);
    }

    public WebRequestParams getConfig() {
        return config;
    }

    /**
     * The cast to T is erased at runtime, so any Throwable passes through unwrapped; the
     * RuntimeException return type only lets callers write "throw sneakyThrow(e)", since the
     * method never returns.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
