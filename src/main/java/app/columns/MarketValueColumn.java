/*
 * Defines the market value column for the portfolio and position tables, subscribing to the market
 * value field. Record rows show Record.getMarketValue and position rows show the position's owner
 * text. The header array uses the market value string resource, while getTitle returns localized
 * short market value text. The two factories create the portfolio and position variants with
 * separate resource priorities. Each cell reports its formatted text as a description pair tagged
 * for this column.
 */
package app.columns;

import android.view.View;

import atws.shared.ui.table.ColumnBase;
import atws.shared.util.BaseUIUtil;

import app.columnids.MarketField;
import control.Record;
import app.ids.ColumnIds;
import app.ids.StringIds;
import app.ids.ViewIds;
import app.locale.LocalizedStrings;
import app.model.BaseRow;
import portfolio.Position;
import app.resources.AndroidResources;

public class MarketValueColumn extends PortfolioColumn {
    public static final int MARKET_VALUE_RES = AndroidResources.getInteger(ColumnIds.MARKET_VALUE_COLUMN);
    public static final int MARKET_VALUE_PP_RES = AndroidResources.getInteger(ColumnIds.MARKET_VALUE_COLUMN_PP);

    public MarketValueColumn(String id, int priority) {
        super(id, priority, ViewIds.VALUE_TEXT, new String[]{AndroidResources.getString(StringIds.MARKET_VALUE)});
    }

    public static ColumnBase<? extends BaseRow> createMarketValueColumn() {
        return ColumnBase.forPortfolio(new MarketValueColumn("p.mkt.val", MARKET_VALUE_RES));
    }

    public static ColumnBase<? extends BaseRow> createMarketValuePriorColumn() {
        return ColumnBase.forPosition(new MarketValueColumn("pp.mkt.val", MARKET_VALUE_PP_RES));
    }

    @Override
    public String getTitle() {
        // The title goes through LocalizedStrings rather than Android resources, so it follows
        // that translation table instead of the header string.
        return LocalizedStrings.translate(LocalizedStrings.marketValueShort);
    }

    @Override
    public Integer[] getFieldIds() {
        return new Integer[]{MarketField.MARKET_VALUE};
    }

    @Override
    public String getRecordValue(Record record) {
        return record.getMarketValue();
    }

    @Override
    public String getPortfolioValue(Position p) {
        return p.getOwner();
    }

    @Override
    public PortfolioCellHolder createPortfolioHolder(View row) {
        return new PortfolioCellHolder(row, getCellViewId(), getColumnWidth()) {
            @Override
            public String formatCell(Position p) {
                // The display text comes from the enclosing column, so the cell shows whatever
                // getDisplayText derives for the position.
                String cellValue = MarketValueColumn.this.getDisplayText(p);
                BaseUIUtil.setDescriptionPair(row, cellValue, "MARKET_VALUE_COLUMN");
                return cellValue;
            }
        };
    }
}
