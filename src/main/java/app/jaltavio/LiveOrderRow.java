/*
 * Table row for one order record that answers the table's detail, precision and column-title
 * queries from that record. Most accessors first check for a missing record and then return null,
 * empty text or a fallback. This lets rows without a record, such as notice and empty rows, be
 * queried. The side code drives the status color, and a parent order drives the indent level.
 */
package app.jaltavio;

import android.content.Context;

import atws.shared.columnchooser.ColumnFlag;
import atws.shared.ui.table.PrecisionProvider;
import atws.shared.ui.table.RowDetails;
import atws.shared.util.BaseUIUtil;

import app.contract3.ComboContract;
import app.navigation.ColumnTitleProvider;

import logic.BaseOrderRow;

import orders.OrderRecord;

import utils.LinkUtils;

public class LiveOrderRow extends BaseOrderRow implements RowDetails, PrecisionProvider, ColumnTitleProvider {


    public LiveOrderRow(OrderRecord order, BaseOrderRow parent) {
        super(order, parent);
    }

    @Override
    public int getPrecision() {
        OrderRecord record = getOrderRecord();
        // With no record the precision is Integer.MAX_VALUE instead of the record's rendering
        // hint.
        return record != null ? record.getPriceRenderingHint() : Integer.MAX_VALUE;
    }

    @Override
    public String getDisplayTitle() {
        return getDisplayName();
    }

    @Override
    public ComboContract getContract() {
        OrderRecord record = getOrderRecord();
        return record != null ? record.getConidexKey() : null;
    }

    @Override
    public String getSecurityType() {
        OrderRecord record = getOrderRecord();
        return record != null ? record.getSecurityType() : null;
    }

    @Override
    public String getPaxosName() {
        OrderRecord record = getOrderRecord();
        return record != null ? record.getPaxosName() : null;
    }

    @Override
    public CharSequence getOrderText(Context context) {
        OrderRecord record = getOrderRecord();
        // No record gives empty text rather than null.
        return record != null ? BaseUIUtil.getOrderText(context, record) : "";
    }

    @Override
    public String getAccount() {
        OrderRecord record = getOrderRecord();
        return record != null ? record.getAccount() : null;
    }

    @Override
    @Deprecated
    public String getDescriptionText() {
        return getOrderRecord().getDescriptionText();
    }

    public String getAccount2() {
        OrderRecord record = getOrderRecord();
        return record != null ? record.getDescription1() : null;
    }

    public int getStatusColor(Context context) {
        // The color comes from the side code, which is null when the row has no record.
        return LinkUtils.getTypeColor(getSideCode(), context);
    }

    /**
     * Child orders (those with a parent order) are indented one level; all others none.
     */
    public int getIndentLevel() {
        OrderRecord record = getOrderRecord();
        // A missing record counts as having no parent, so the level is 0.
        return record != null && record.hasParent() ? 1 : 0;
    }

    /**
     * A row that stays visible past the first rows of a short table; the see-all row reports itself
     * selected for this.
     */
    public boolean isAlwaysVisible() {
        // Notice and empty rows return true from isSelected, so they count as always visible.
        return isSelected();
    }

    public Character getSideCode() {
        OrderRecord record = getOrderRecord();
        return record != null ? record.getSide() : null;
    }

    @Override
    public String getColumnShortTitle(int columnId, ColumnFlag forTablet) {
        OrderRecord record = getOrderRecord();
        return record != null ? record.getOptionDetail(columnId) : null;
    }

    @Override
    public String toString() {
        OrderRecord record = getOrderRecord();
        // Rows without a record print as "LiveOrderRow:null".
        return "LiveOrderRow:" + (record == null ? "null" : record.getOrderDescription());
    }
}
