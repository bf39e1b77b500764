/*
 * Defines the table column that shows a record's ask price, in a plain form and in a
 * relative-price form. Each cell holder pulls the ask text from a Record, records it as the view's
 * description, and shows " - " for an empty ask on a combo contract with legs when the combo-dash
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

public class AskColumn extends AbstractRecordColumn {
    /**
     * Set only by the three-argument constructor; it switches the cell's default colour to the
     * relative-ask theme colour.
     */
    public boolean relativePrice = false;

    public AskColumn(String fieldId, int cellWidth, boolean relativePrice) {
        super(fieldId, cellWidth, 5, ViewIds.askColumn, new String[]{AndroidResources.getString(StringIds.askHeader)});
        this.relativePrice = relativePrice;
    }

    public AskColumn(String fieldId, int cellWidth) {
        this(fieldId, cellWidth, false);
    }

    public AskColumn(int gravity) {
        // The int passed in becomes the cell width, so createAsk's defaultWidth is the column
        // width for field "q.ask".
        this("q.ask", gravity);
    }

    public static boolean isRelativePrice(AskColumn askColumnBase) {
        return askColumnBase.relativePrice;
    }

    public static ColumnBase<? extends BaseRow> createAsk() {
        return ColumnBase.withComparator(new AskColumn(defaultWidth), ValueComparator.doubleComparator);
    }

    public static ColumnBase createRelativeAsk() {
        // The relative variant reads "rp.ask" with a width from resources, and swaps in the
        // relative-price cell view and icon; both variants sort by double comparison.
        ColumnBase<BaseRow> relativeAsk = new AskColumn("rp.ask", AndroidResources.getInteger(ColumnIds.relativePriceWidth), true);
        relativeAsk.setCellViewId(ViewIds.relativePriceCell);
        relativeAsk.setIconResId(LayoutIds2.relativePriceIcon);
        relativeAsk.setComparator(ValueComparator.doubleComparator);
        return relativeAsk;
    }

    @Override
    public Integer[] getFieldIds() {
        return new Integer[]{MarketField.ASK};
    }

    @Override
    public String extractText(ColumnDataSource r) {
        return ((Record)r).getAsk();
    }

    @Override
    public CellHolderInterface createHolder(View view) {
        // Holds a cell view id despite its name; a value of zero or less means none was set, so
        // the plain ask cell layout is used.
        int width = getCellViewId();
        if (width <= 0) {
            width = ViewIds.askCell;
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
                BaseUIUtil.setDescriptionPair(view, text, "ASK_COLUMN");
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
                if (isRelativePrice(AskColumn.this)) {
                    return BaseUIUtil.getThemeColorForView(getTextView(), AttrIds.relativeAskColor);
                } else {
                    return super.getDefaultColor(row);
                }
            }
        };
    }
}
