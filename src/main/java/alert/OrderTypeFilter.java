/*
 * Filters by security type for alerts. NONE has a null type and stands for "any type", and VALUES
 * lists NONE followed by the nine supported types. fromString maps a type code to its entry;
 * isSupported and the display methods build on that lookup.
 */
package alert;

import app.contract3.SecType;
import app.locale.LocalizedStrings;

public class OrderTypeFilter {
    /**
     * Special type meaning show any type of security.
     */
    public static final String WILDCARD = LocalizedStrings.translate(LocalizedStrings.anyWatermark);
    
    public static final OrderTypeFilter NONE = new OrderTypeFilter(null);
    public static final OrderTypeFilter[] VALUES;

    static {
        VALUES = new OrderTypeFilter[] {
            NONE,
            
            new OrderTypeFilter(SecType.STOCK),
            new OrderTypeFilter(SecType.OPTIONS, "Option"),
            new OrderTypeFilter(SecType.FUTURES),
            new OrderTypeFilter(SecType.FOREX),
            new OrderTypeFilter(SecType.FUTURES_OPTIONS, "FutOpt"),
            new OrderTypeFilter(SecType.CFD),
            new OrderTypeFilter(SecType.WARRANT),
            new OrderTypeFilter(SecType.FORWARD),
            new OrderTypeFilter(SecType.SBL),
        };
    }

    public SecType type;

    /**
     * Optional display text; when null, toString uses the type's display name.
     */
    public String label;

    public OrderTypeFilter(SecType type) {
        this(type, null);
    }

    public OrderTypeFilter(SecType type, String label) {
        this.type = type;
        this.label = label;
    }

    public static OrderTypeFilter[] values() {
        return VALUES;
    }

    /**
     * Returns NONE for null, for the wildcard text, or when no type matches. Otherwise it returns
     * the first entry whose type matchesCode the name, skipping NONE because its type is null.
     */
    public static OrderTypeFilter fromString(String orderTypeName) {
        OrderTypeFilter retValue = NONE;
        if (orderTypeName != null && !orderTypeName.equals(WILDCARD)) {
            for (int i = 0; i < VALUES.length; i++) {
                if (VALUES[i].type != null && VALUES[i].type.matchesCode(orderTypeName)) {
                    retValue = VALUES[i];
                    break;
                }
            }
        }
        return retValue;
    }

    /**
     * A type is supported when it is not null or unknown and fromString finds an entry for its
     * code.
     */
    public static boolean isSupported(SecType type) {
        return !SecType.isNullOrUnknown(type) && fromString(type.getCode()) != NONE;
    }

    /**
     * "*" stands for NONE's missing type; other entries return their type's code.
     */
    public String getTypeName() {
        return type == null ? "*" : type.getCode();
    }

    /**
     * NONE shows the wildcard text; OPTIONS shows "Option" and FUTURES_OPTIONS "FutOpt" from their
     * labels, and the others show their type's display name.
     */
    public String toString() {
        if (type == null) {
            return WILDCARD;
        }
        return label == null ? type.getDisplayName() : label;
    }
}
