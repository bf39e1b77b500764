package atws.activity.portfolio;

import logic.BaseOrderRow;

import utils.CommonUtils2;

/**
 * Texts of the portfolio's order rows.
 */
public final class OrderRowFormatter {

    private OrderRowFormatter() {
    }

    /**
     * The first line of an order row: the name the row shows for the order's contract (the
     * symbol for futures, else the resolved description, with the legs of a combo appended), or
     * the row's first description part or symbol when it has no such name; never null.
     */
    public static String getRowDescription(BaseOrderRow row) {
        String name = row.getDisplayName();
        if (CommonUtils2.isEmptyText(name)) {
            name = row.getDescriptionPart1OrSymbol();
        }
        return CommonUtils2.nullToEmpty(name);
    }
}
