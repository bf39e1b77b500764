/*
 * Adds high/low values and a status line that depends on the security type to the chart row
 * holder. bindRow runs the parent binding first. For rows with data it then writes high and low in
 * a color chosen from the record's status, and fills the status label, price and size according to
 * the record's security type. Rows without data get the four value texts cleared. RecordWrapper
 * passes the record's decimal places to pip decoration as the precision.
 */
package atws.shared.ui.table;

import android.view.View;
import android.widget.TextView;

import app.contract3.SecType;
import app.ids.AttrIds;
import app.ids.StringIds;
import app.ids.ViewIds;
import app.model.BaseRow;
import utils.CommonUtils2;

import atws.shared.util.BaseUIUtil;

import control.Record;

import portfoliodata.ItemInfo;

public class QuoteRowHolder extends ChartRowHolder {

    public final AdjustableTextView primaryText;
    public final AdjustableTextView secondaryText;
    public final AdjustableTextView priceText;
    public final AdjustableTextView sizeText;
    public final TextView statusLabel;


    public QuoteRowHolder(View layout) {
        // Single-argument form builds a non-compact holder.
        this(layout, false);
    }

    public QuoteRowHolder(View layout, boolean compact) {
        super(layout, compact);
        primaryText = (AdjustableTextView) layout.findViewById(ViewIds.primaryValue);
        secondaryText = (AdjustableTextView) layout.findViewById(ViewIds.secondaryValue);
        priceText = (AdjustableTextView) layout.findViewById(ViewIds.priceValue);
        sizeText = (AdjustableTextView) layout.findViewById(ViewIds.sizeValue);
        ((TextView) layout.findViewById(ViewIds.valuesLabel)).setText(StringIds.valuesLabel);
        statusLabel = (TextView) layout.findViewById(ViewIds.statusLabel);

        // Makes the four value views share one text size.
        BaseUIUtil.syncTextSizes(layout, primaryText, secondaryText, priceText, sizeText);
    }

    @Override
    public void bindRow(BaseRow<ExpanderRowData, ItemInfo> row) {
        super.bindRow(row);

        ExpanderRowData data = row.getData();
        if (data != null) {
            Record record = data.getRecord();
            int statusColor = BaseUIUtil.getStatusColor(record, record.getDataFlags(), false);
            // Status 6 draws high and low in the theme's inactive text color; any other status
            // uses the default text color.
            boolean selectedContract = statusColor == 6;
            int color = selectedContract ? BaseUIUtil.getThemeColor(getContext(), AttrIds.inactiveTextColor) : getDefaultTextColor();
            updateValues(row, color);
            updateStatus(record);
        } else {
            primaryText.setText("");
            secondaryText.setText("");
            priceText.setText("");
            sizeText.setText("");

        }
    }

    public final void updateStatus(Record record) {
        SecType context = SecType.fromCode(record.getSecType());

        // Pips are reset before choosing a branch, and only the commodity and forex branch sets
        // them again.
        priceText.pips(0);

        if (context == SecType.FUTURES) {
            statusLabel.setText(StringIds.futuresLabel);
            priceText.setText(record.getFuturesValue());
            sizeText.setText("");
        } else if (context == SecType.OPTIONS || context == SecType.FUTURES_OPTIONS) {
            statusLabel.setText(StringIds.optionsLabel);
            if (CommonUtils2.isNotEmpty(record.getDelta())) {
                priceText.setText("\u03B4 " + record.getDelta());
            } else {
                priceText.setText("");
            }
            if (CommonUtils2.isNotEmpty(record.getGamma())) {
                sizeText.setText("\u03B3 " + record.getGamma());
            } else {
                sizeText.setText("");
            }
        } else if (context == SecType.WARRANT || context == SecType.INDEX_OPTION) {
            statusLabel.setText(StringIds.warrantLabel);
            priceText.setText(record.getWarrantValue());
            sizeText.setText("");
        } else if (context == SecType.COMMODITY || context == SecType.FOREX) {
            statusLabel.setText(StringIds.closeLabel);
            // Pips are configured from the record's precision before the close price text is set.
            ColumnDecorations.setPips(new RecordWrapper(record), priceText, record.close());
            priceText.setText(record.close());
            sizeText.setText("");
        } else if (context == SecType.BOND || context == SecType.BILL) {
            statusLabel.setText(StringIds.bondLabel);
            priceText.setText(record.getBondValue());
            sizeText.setText("");
        } else if (context == SecType.UNKNOWN) {
            statusLabel.setText("");
            priceText.setText("");
            sizeText.setText("");
        } else {
            // Any security type not matched above gets the default label plus the record's status
            // price and size.
            statusLabel.setText(StringIds.defaultLabel);
            priceText.setText(record.getStatusPrice());
            sizeText.setText(record.getStatusSize());
        }

        // Price and size always use the default text color, whatever color high and low received.
        priceText.setTextColor(getDefaultTextColor());
        sizeText.setTextColor(getDefaultTextColor());
    }


    /**
     * Needs row.getData() to be non-null; bindRow calls it only in its data branch.
     */
    public final void updateValues(BaseRow<ExpanderRowData, ItemInfo> row, int color) {
        Record record = row.getData().getRecord();
        RecordWrapper wrapper = new RecordWrapper(record);
        // Pips are set on each view before its text, using the record's decimal places.
        ColumnDecorations.setPips(wrapper, primaryText, record.getHigh());
        ColumnDecorations.setPips(wrapper, secondaryText, record.getLow());

        primaryText.setTextColor(color);
        primaryText.setText(record.getHigh());
        secondaryText.setTextColor(color);
        secondaryText.setText(record.getLow());
    }

    /**
     * Gives pip decoration the record's decimal places as the precision.
     */
    public static class RecordWrapper implements PrecisionProvider {
        public final Record record;

        public RecordWrapper(Record record) {
            this.record = record;
        }

        @Override
        public int getPrecision() {
            return record.getDecimalPlaces();
        }
    }
}
