package atws.shared.web;

import android.content.Context;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;

import atws.shared.persistent.TwsPersistentSettings;

/**
 * The parameters of a web app that change while it is open, read from the app's state; the page
 * gets them again when they change.
 */
public enum DynamicWebAppParams {
    PRIVACY_MODE("privacyMode") {
        @Override
        public Object value(Context context) {
            return TwsPersistentSettings.instance != null && TwsPersistentSettings.instance.isPrivacyMode();
        }
    };

    private final String m_name;

    DynamicWebAppParams(String name) {
        m_name = name;
    }

    /** The name the web app knows the parameter under. */
    public String paramName() {
        return m_name;
    }

    public abstract Object value(Context context);

    public static Map<DynamicWebAppParams, Object> asMap(Context context) {
        return asMap(context, p -> true);
    }

    public static Map<DynamicWebAppParams, Object> asMap(Context context, Predicate<DynamicWebAppParams> filter) {
        Map<DynamicWebAppParams, Object> result = new EnumMap<>(DynamicWebAppParams.class);
        for (DynamicWebAppParams param : values()) {
            if (filter.test(param)) {
                result.put(param, param.value(context));
            }
        }
        return result;
    }

    /** The parameters whose value now differs from the previous snapshot. */
    public static Map<DynamicWebAppParams, Object> changedParams(Map<DynamicWebAppParams, Object> previous, Context context) {
        Map<DynamicWebAppParams, Object> result = new EnumMap<>(DynamicWebAppParams.class);
        for (Map.Entry<DynamicWebAppParams, Object> entry : asMap(context).entrySet()) {
            if (previous == null || !Objects.equals(previous.get(entry.getKey()), entry.getValue())) {
                result.put(entry.getKey(), entry.getValue());
            }
        }
        return result;
    }

    public static Map<String, Object> asNameValueMap(Context context) {
        return toNameValueMap(asMap(context));
    }

    public static Map<String, Object> toNameValueMap(Map<DynamicWebAppParams, Object> params) {
        Map<String, Object> result = new HashMap<>();
        for (Map.Entry<DynamicWebAppParams, Object> entry : params.entrySet()) {
            result.put(entry.getKey().paramName(), entry.getValue());
        }
        return result;
    }
}
