/*
 * Binds portfolio column cells. For account summary rows, the cell text is rebuilt with
 * BaseUIUtil's superscript helper, driven by the target position's derived flag, before the normal
 * text binding runs. Other rows pass their text through unchanged.
 */
package atws.shared.columnchooser;

import android.text.SpannableString;
import android.view.View;
import android.widget.TextView;

import atws.shared.util.BaseUIUtil;

import app.model.BaseRow;

import portfolio.AccountSummary;
import portfolio.Position;

import utils.CommonUtils2;

public class PortfolioViewHolder extends TextColumnViewHolder {

    public PortfolioViewHolder(WebAppColumn column, View itemView, int moreLineHeight, int balloonWidth, boolean isFractionColumn) {
        super(column, itemView, moreLineHeight, balloonWidth, isFractionColumn);
    }

    @Override
    public void bindFieldView(BaseRow row, int languageColor, TextView textView, CharSequence text, String textValue, boolean setCommonValue) {
        // Null text becomes empty, so every row passes a non-null spannable to the superclass even
        // when nothing is decorated.
        CharSequence customText = new SpannableString(CommonUtils2.nullToEmpty(text));
        if (row instanceof AccountSummary) {
            Position position = ((AccountSummary) row).getTarget();
            customText = BaseUIUtil.createSuperscriptText(CommonUtils2.nullToEmpty(text).toString(), position.isDerived());
        }
        super.bindFieldView(row, languageColor, textView, customText, textValue, setCommonValue);
    }
}
