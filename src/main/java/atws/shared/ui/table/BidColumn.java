/*
 * Defines the table column that shows a record's bid price, in a plain form and in a
 * relative-price form. Each cell holder pulls the bid text from a Record, records it as the view's
 * description, and shows " - " for an empty bid on a combo contract with legs when the combo-dash
 * setting is on. Pip counts are pushed to the cell before the usual binding. The relative form
 * uses its own cell view, icon and theme colour.
 */
package atws.shared.ui.table;

import android.view.View;

import atws.shared.util.BaseUIUtil;

import app.contract3.ComboContract;

import common.BaseUtils;

import control.ColumnDataSource;
import control.Record;

import app.ids.AttrIds;
import app.ids.ColumnIds;
import app.ids.LayoutIds2;
import app.ids.StringIds;
import app.ids.ViewIds;
import app.columnids.MarketField;
import app.model.BaseRow;
import app.navigation.AppPlatformHolder;
import app.resources.AndroidResources;
import app.sorting.ValueComparator;

public class BidColumn extends AbstractRecordColumn {
    /**
     * Set only by the three-argument constructor; it switches the cell's default colour to the
     * relative-bid theme colour.
     */
    public boolean relativePrice = false;

    public BidColumn(String fieldId, int cellWidth, boolean relativePrice) {
        super(fieldId, cellWidth, 5, ViewIds.bidColumn, new String[]{AndroidResources.getString(StringIds.bidHeader)});
        this.relativePrice = relativePrice;
    }

    public BidColumn(String fieldId, int cellWidth) {
        this(fieldId, cellWidth, false);
    }

    public BidColumn(int gravity) {
        // The int passed in becomes the cell width, so createBid's defaultWidth is the column
        // width for field "q.bid".
        this("q.bid", gravity);
    }

    public static boolean isRelativePrice(BidColumn bidColumn) {
        return bidColumn.relativePrice;
    }

    public static ColumnBase<? extends BaseRow> createBid() {
        return ColumnBase.withComparator(new BidColumn(defaultWidth), ValueComparator.doubleComparator);
    }

    public static ColumnBase createRelativeBid() {
        // The relative variant reads "rp.bid" with a width from resources, and swaps in the
        // relative-price cell view and icon; both variants sort by double comparison.
        ColumnBase<BaseRow> relativeBid = new BidColumn("rp.bid", AndroidResources.getInteger(ColumnIds.relativePriceWidth), true);
        relativeBid.setCellViewId(ViewIds.relativePriceCell);
        relativeBid.setIconResId(LayoutIds2.relativePriceIcon);
        relativeBid.setComparator(ValueComparator.doubleComparator);
        return relativeBid;
    }

    @Override
    public Integer[] getFieldIds() {
        return new Integer[]{MarketField.BID};
    }

    @Override
    public String extractText(ColumnDataSource r) {
        return ((Record)r).getBid();
    }

    @Override
    public CellHolderInterface createHolder(View view) {
        // Holds a cell view id despite its name; a value of zero or less means none was set, so
        // the plain bid cell layout is used.
        int width = getCellViewId();
        if (width <= 0) {
            width = ViewIds.bidCell;
        }
        return new RecordCellHolder(view, width, getColumnWidth()) {
            @Override
            public void bindRow(BaseRow row) {
                // Pips are set from the row's precision before super.bindRow, so the text view
                // already knows its pip count when the text is applied.
                ColumnDecorations.setPips(ColoredTextViewHolder.asRecordWrapper(row), getTextView(), getCellText(row));
                super.bindRow(row);
            }

            @Override
            public String getRawValue(ColumnDataSource r) {
                String text = extractText(r);
                BaseUIUtil.setDescriptionPair(view, text, "BID_COLUMN");
                ComboContract comboContract = r.getContract();
                // The dash is used only when all four hold: empty text, the setting enabled for
                // this context, a non-null contract and that contract having legs.
                if (BaseUtils.isEmpty(text) && AppPlatformHolder.getSettingsProvider().isComboDashEnabled(view.getContext()) &&
                        comboContract != null && comboContract.hasLegs()) {
                    text = " - ";
                }

                return text;
            }

            @Override
            public int getDefaultColor(BaseRow row) {
                if (isRelativePrice(BidColumn.this)) {
                    return BaseUIUtil.getThemeColorForView(getTextView(), AttrIds.relativeBidColor);
                } else {
                    return super.getDefaultColor(row);
                }
            }
        };
    }
}
