/*
 * Each chart style is a named value that registers itself in a shared name table when it is built,
 * so byName can turn a stored name back into the instance. basicTypes and extendedTypes group the
 * four constants, and isExtendedName checks membership by name.
 */
package app.chart.model;

import app.locale.LocalizedStrings;
import utils.CommonUtils2;

import java.util.Hashtable;

public class ChartType {
    /**
     * This field must stay declared above the constants. Static fields initialize in text order,
     * and each constructor call puts an entry into this table. Building the same name twice keeps
     * the later instance.
     */
    public static final Hashtable typesByName = new Hashtable();
    public final String label;
    public final String name;

    public ChartType(String name, String label) {
        this.label = label;
        this.name = name;
        typesByName.put(name, this);
    }

    public String getLabel() {
        return label;
    }

    public String getName() {
        return name;
    }

    public static final ChartType LINE = new ChartType("LINE", LocalizedStrings.translate(LocalizedStrings.line));
    public static final ChartType BAR = new ChartType("BAR", LocalizedStrings.translate(LocalizedStrings.bar));
    public static final ChartType CANDLE = new ChartType("CANDLE", LocalizedStrings.translate(LocalizedStrings.candle));
    public static final ChartType ZBAR = new ChartType("ZBAR", "");

    /**
     * Empty text and unknown names both give null.
     */
    public static ChartType byName(String name) {
        return CommonUtils2.isEmptyText(name) ? null : (ChartType) typesByName.get(name);
    }

    public static ChartType[] basicTypes = {LINE, BAR, CANDLE};
    public static ChartType[] extendedTypes = {BAR, CANDLE, ZBAR};

    public static boolean isExtended(ChartType chartType) {
        return isExtendedName(chartType.getName());
    }

    /**
     * Compares names with equals, so a null name gives false. LINE is not in the extended set.
     */
    public static boolean isExtendedName(String name) {
        boolean found = false;
        for (ChartType type : extendedTypes) {
            if (type.getName().equals(name)) {
                found = true;
                break;
            }
        }
        return found;
    }

    @Override
    public String toString() {
        return "ChartType[" + name + "]";
    }
}
