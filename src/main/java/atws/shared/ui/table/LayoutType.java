/*
 * Keeps layout types in a static map by id so that forId can look them up; each subclass parses
 * its stored layout string into a Layout2. Constructing a type registers it, and a repeated id
 * replaces the earlier entry and logs an error.
 */
package atws.shared.ui.table;

import java.util.HashMap;
import java.util.Map;

import utils.CommonUtils2;

public abstract class LayoutType {

    public static enum LAYOUT_STYLE {
        ADVANCED_STYLE(),
        CONFIGURABLE_COLUMNS_STYLE() {
            @Override
            public boolean containsConfigColumns() {
                return true;
            }
        };

        /**
         * False for both styles.
         */
        public boolean isOld() {
            return false;
        }

        public boolean containsConfigColumns() {
            return false;
        }
    }

    /**
     * Declared before EMPTY so that the map already exists when EMPTY's constructor registers
     * itself.
     */
    public static final Map<String, LayoutType> REGISTRY = new HashMap<>();

    public static final LayoutType EMPTY = new LayoutType("") {
        @Override
        public Layout2 parseLayout(String uidValue) {
            return null;
        }
    };

    public final String id;
    public final boolean primary;

    public LayoutType(final String id) {
        this(id, false);
    }

    public LayoutType(final String id, final boolean primary) {
        this.id = id;
        this.primary = primary;
        if (REGISTRY.put(id, this) != null) {
            CommonUtils2.logErrorMessage("Duplicate layout type id: " + id);
        }
    }

    public abstract Layout2 parseLayout(String uidValue);

    public static LayoutType forId(String id) {
        // Null for any id that was never registered.
        return REGISTRY.get(id);
    }

    public String getId() {
        return id;
    }

    public boolean isPrimary() {
        return primary;
    }
}
