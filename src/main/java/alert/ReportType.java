/*
 * Defines the alert condition kinds. Each has an integer id, a name, a display label and a
 * selectable flag, and most names and labels are translated once when the class loads. VALUES is
 * the lookup table for fromName and fromId, and SUBSET holds exactly the four selectable kinds:
 * price, trade, margin and time. The named aliases such as PRICE and TIME point to the same
 * instances, so identity comparison works with either name.
 */
package alert;

import app.locale.LocalizedStrings;

public class ReportType {
    public static ReportType TYPE_ONE = new ReportType(1, LocalizedStrings.translate(LocalizedStrings.price),
            LocalizedStrings.translate(LocalizedStrings.priceAlert), true);

    public static ReportType TYPE_TWO = new ReportType(2,
            LocalizedStrings.translate(LocalizedStrings.unknownCondition),
            LocalizedStrings.translate(LocalizedStrings.unknownCondition), false);

    public static ReportType TYPE_THREE = new ReportType(3,
            LocalizedStrings.translate(LocalizedStrings.timeCondition),
            LocalizedStrings.translate(LocalizedStrings.timeCondition), true);

    public static ReportType TYPE_FOUR = new ReportType(4,
            LocalizedStrings.translate(LocalizedStrings.marginCushion),
            LocalizedStrings.translate(LocalizedStrings.marginCushion), true);

    public static ReportType TYPE_FIVE = new ReportType(5, LocalizedStrings.translate(LocalizedStrings.trade),
            LocalizedStrings.translate(LocalizedStrings.tradeAlert), true);

    public static ReportType TYPE_SIX = new ReportType(6,
            LocalizedStrings.translate(LocalizedStrings.volumeCondition),
            LocalizedStrings.translate(LocalizedStrings.volumeCondition), false);

    public static ReportType TYPE_SEVEN = new ReportType(7,
            LocalizedStrings.translate(LocalizedStrings.percentChange),
            LocalizedStrings.translate(LocalizedStrings.percentChange), false);

    /**
     * The two kinds below use fixed English text; TYPE_NINE's name and label differ.
     */
    public static ReportType TYPE_EIGHT = new ReportType(8, "MTA position", "MTA position", false);

    public static ReportType TYPE_NINE = new ReportType(9, "MTA account", "MTA Daily PNL", false);

    public static final ReportType PRICE = TYPE_ONE;
    public static final ReportType TIME = TYPE_THREE;
    public static final ReportType MARGIN = TYPE_FOUR;
    public static final ReportType TRADE = TYPE_FIVE;
    public static final ReportType PERCENT_CHANGE = TYPE_SEVEN;
    /** The kind shown for a condition of an unknown type. */
    public static final ReportType DEFAULT_TYPE = TYPE_TWO;


    /**
     * All nine kinds in lookup order; fromName and fromId return the first match.
     */
    public static ReportType[] VALUES = new ReportType[] { TYPE_ONE, TYPE_TWO, TYPE_THREE, TYPE_FIVE, TYPE_FOUR,
            TYPE_SIX, TYPE_NINE, TYPE_EIGHT, TYPE_SEVEN };

    /**
     * Same members as the kinds built with selectable true, listed in the order price, trade,
     * margin, time.
     */
    public static ReportType[] SUBSET = new ReportType[] { TYPE_ONE, TYPE_FIVE, TYPE_FOUR, TYPE_THREE };

    public static ReportType[] getSubset() {
        return SUBSET;
    }

    public final int id;

    public final String name;

    public final String label;

    public final boolean selectable;

    /**
     * Compares against the name, which is translated text for most kinds, so a lookup must use the
     * same language; it returns null, not DEFAULT_TYPE, when nothing matches.
     */
    public static ReportType fromName(String name) {
        for (int i = 0; i < VALUES.length; i++) {
            if (VALUES[i].getName().equals(name))
                return VALUES[i];
        }
        return null;
    }

    /**
     * Returns null for an id outside 1 to 9, for example fromId(0).
     */
    public static ReportType fromId(int id) {
        for (int i = 0; i < VALUES.length; i++) {
            if (VALUES[i].getId() == id)
                return VALUES[i];
        }

        return null;
    }

    public ReportType(int id, String name, String label, boolean selectable) {
        this.id = id;
        this.name = name;
        this.label = label;
        this.selectable = selectable;
    }

    public String getLabel() {
        return label;
    }

    public String getName() {
        return name;
    }

    public int getId() {
        return id;
    }

    public boolean isSelectable() {
        return selectable;
    }

    /**
     * Prints the name, not the label, so TYPE_NINE prints "MTA account".
     */
    public String toString() {
        return this.getName();
    }
}
