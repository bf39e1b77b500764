/*
 * Binds trade column cells. A small raised asterisk is appended to the text of zero-fee sell
 * trades, and every other row is bound with its text unchanged. Binding goes straight to bindValue
 * with the state from getValueState.
 */
package atws.shared.columnchooser;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.text.style.SuperscriptSpan;
import android.view.View;
import android.widget.TextView;

import app.model.BaseRow;

import trade.Trade;
import trade.TradeView;

import utils.CommonUtils2;

public class SuperscriptViewHolder extends TextColumnViewHolder {

    public SuperscriptViewHolder(WebAppColumn column, View itemView, int moreLineHeight, int balloonWidth, boolean isFractionColumn) {
        super(column, itemView, moreLineHeight, balloonWidth, isFractionColumn);
    }

    @Override
    public void bindFieldView(BaseRow row, int languageColor, TextView textView, CharSequence text, String textValue, boolean setCommonValue) {
        CharSequence customText = null;
        if (row instanceof TradeView) {
            Trade trade = ((TradeView) row).getTrade();
            if (trade != null && trade.isZeroFee() && trade.getSide() == 'S') {
                // Example: text "12.50" becomes "12.50*". Both spans cover only index 5 to 6, the
                // asterisk, which is shrunk to 75% and raised.
                SpannableString spannableString = new SpannableString(CommonUtils2.nullToEmpty(text) + "*");
                spannableString.setSpan(new RelativeSizeSpan(0.75f), CommonUtils2.nullToEmpty(text).length(), spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableString.setSpan(new SuperscriptSpan(), CommonUtils2.nullToEmpty(text).length(), spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                customText = spannableString;
            }
        }
        // When no decoration applies, the caller's original text, possibly null, is passed
        // through.
        super.bindFieldView(row, languageColor, textView, customText != null ? customText : text, textValue, setCommonValue);
    }

    @Override
    public void bind(int position, BaseRow record) {
        // Binds directly from the row's computed value state; the position argument is not used
        // here.
        bindValue(record, getValueState(record));
    }
}
