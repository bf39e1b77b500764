/*
 * Interns property types by code in a static registry, so each code maps to one shared instance.
 * Equality and the cached hash depend on the code alone.
 */
package melvirix;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FyiPropertyType {

    public final String code;
    public final int hash;
    public final String name;
    /**
     * A synchronized HashMap: reads and writes both happen under the map's lock.
     */
    public static final Map<String, FyiPropertyType> registry = Collections.synchronizedMap(new HashMap<>());

    public FyiPropertyType(String code, String name) {
        this.code = code;
        this.name = name;
        // A null code throws NullPointerException here.
        this.hash = code.hashCode();
    }

    /**
     * The first call for a code registers it; later calls return that instance and ignore name.
     * Holding the registry lock, which the synchronized map also uses, makes the second check and
     * the put atomic, so concurrent callers never create two instances.
     */
    public static FyiPropertyType of(String code, String name) {
        FyiPropertyType t = registry.get(code);
        if (t == null) {
            synchronized (registry) {
                t = registry.get(code);
                if (t == null) {
                    FyiPropertyType newType = new FyiPropertyType(
                            code, name
                    );
                    registry.put(code, newType);
                    t = newType;
                }
            }
        }
        return t;
    }

    /**
     * Returns null for a code that was never passed to of.
     */
    public static FyiPropertyType lookup(String code) {
        return registry.get(code);
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        FyiPropertyType that = (FyiPropertyType) o;
        return code != null ? code.equals(that.code) : that.code == null;
    }

    @Override
    public int hashCode() {
        return hash;
    }

    @Override
    public String toString() {
        return "FYIPropertyType " +
                "[code=" + code +
                ", name=" + name +
                ']';
    }
}
