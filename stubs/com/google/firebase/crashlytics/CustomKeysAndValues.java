// Stand-in for Firebase Crashlytics' custom keys (Crashlytics is not served by the registries here).
package com.google.firebase.crashlytics;

import java.util.LinkedHashMap;
import java.util.Map;

public final class CustomKeysAndValues {
    final Map<String, String> m_values;

    CustomKeysAndValues(Map<String, String> values) {
        m_values = values;
    }

    public static class Builder {
        private final Map<String, String> m_values = new LinkedHashMap<>();

        public Builder putString(String key, String value) {
            m_values.put(key, value);
            return this;
        }

        public CustomKeysAndValues build() {
            return new CustomKeysAndValues(new LinkedHashMap<>(m_values));
        }
    }
}
