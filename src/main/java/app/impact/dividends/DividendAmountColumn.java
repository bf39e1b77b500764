/*
 * Builds the table column for dividend rows whose cells show dates, not a number. For cash
 * dividends a cell shows the ex-date and payment date separated by a space, with the ex-date part
 * drawn in the caption text appearance. For other dividends it shows only the payment date. The
 * column creates one DividendAmountHolder per cell view and passes it the column's fixed width.
 * The holder produces styled text through getFormattedText and passes any extra width on to a
 * FixedColumnTextView.
 */
package app.impact.dividends;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.CharacterStyle;
import android.text.style.TextAppearanceSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import atws.app.R;
import atws.shared.ui.table.ColumnHolder;
import atws.shared.ui.table.ExtraWidthListener;
import atws.shared.ui.table.FixedColumnTextView;
import atws.shared.ui.table.FixedLayoutHolder;
import atws.shared.ui.table.TableColumn;

import app.model.BaseRow;

import app.resources.AndroidResources;

import utils.CommonUtils2;

public final class DividendAmountColumn extends TableColumn<DividendItem> {

    public DividendAmountColumn() {
        // The header title is read from the DIVIDEND_AMOUNT string resource, and cells bind to
        // R.id.COLUMN_2 using the shared dividend cell and header layouts.
        super("idh.da", 33, Gravity.START, R.id.COLUMN_2, new String[]{AndroidResources.getString(R.string.DIVIDEND_AMOUNT)});
        setCellLayout(R.layout.impact_dividend_cell);
        setHeaderLayout(R.layout.impact_dividend_table_header_cell);
    }

    @Override
    public void setupTextView(TextView column) {
        if (column != null) {
            column.setText(getTitle());
            column.setGravity(getGravity());
        }
    }

    @Override
    public ColumnHolder<? extends BaseRow<?, ?>, ?> createHolder(View cellView) {
        return new DividendAmountHolder(cellView, getFixedWidth());
    }

    public static final class DividendAmountHolder extends FixedLayoutHolder implements ExtraWidthListener {

        public DividendAmountHolder(View valueView, int w) {
            super(valueView, R.id.TEXT, w);
        }

        @Override
        public String getCellText(BaseRow row) {
            // Returns null for every row, because this holder's content is built in
            // getFormattedText.
            return null;
        }

        @Override
        public CharSequence getFormattedText(BaseRow<?, ?> row) {
            CharSequence value = null;
            if (row instanceof DividendItem) {
                DividendItem dividendItem = (DividendItem) row;
                if (dividendItem.isCash()) {
                    // With an ex-date of 10 characters and a payment date of 10 characters, the
                    // result is a 21-character string, and the span below covers characters 0 to
                    // 10. A null ex-date becomes "", so the text starts with the space.
                    value = new SpannableString(
                            CommonUtils2.nullToEmpty(dividendItem.getExDate()) +
                                    " " +
                                    CommonUtils2.nullToEmpty(dividendItem.getPaymentDate()));

                    CharacterStyle smallTextAppearance = new TextAppearanceSpan(
                            getContext(),
                            R.style.CaptionTextAppearance);
                    // The span length comes from the raw ex-date. When it is null the span is
                    // empty and styles nothing, which matches the empty prefix built above.
                    String exDivStr = dividendItem.getExDate();
                    ((Spannable) value).setSpan(smallTextAppearance, 0, exDivStr != null ? exDivStr.length() : 0, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else {
                    // Non-cash rows get the payment date unstyled, and null when it is missing.
                    value = dividendItem.getPaymentDate();
                }
            }
            return value;
        }

        @Override
        public void setExtraWidth(int extraWidth) {
            TextView textView = getTextView();
            // Only a FixedColumnTextView can take extra width, so any other text view ignores it.
            if (textView instanceof FixedColumnTextView) {
                ((FixedColumnTextView) textView).extraWidth(extraWidth);
            }
        }
    }

}
