package atws.impact.options;

import android.content.Context;

import app.columnids.MarketField;

import atws.app.R;

import control.ColumnDataSource;
import control.Record;

/**
 * The implied volatility of the option with its last price as the second line, both in the
 * default text colour.
 */
public class ImpactIvColumn extends ImpactTextColumn {

    public ImpactIvColumn(String name, int width) {
        super(name, width, R.string.IV_LAST);
    }

    @Override
    public Integer[] getFieldIds() {
        return new Integer[]{MarketField.IMPLIED_VOLATILITY, MarketField.LAST_PRICE};
    }

    @Override
    public String extractText(ColumnDataSource rec) {
        return ((Record) rec).getImpliedVolatility();
    }

    @Override
    public String primaryText(ColumnDataSource rec) {
        return ((Record) rec).getLastPrice();
    }

    @Override
    public Integer primaryColor(ColumnDataSource rec, Context context) {
        return null;
    }

    @Override
    public Integer secondaryColor(ColumnDataSource rec, Context context) {
        return null;
    }
}
