/*
 * Interns CurrencyName objects so that each name maps to one shared instance, created on first
 * lookup.
 */
package app.currency;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CurrencyNameCache {
    public static Map<String, CurrencyName> cache = new ConcurrentHashMap<>();

    public static CurrencyName forName(String name) {
        return cache.computeIfAbsent(name, CurrencyName::new);
    }
}
