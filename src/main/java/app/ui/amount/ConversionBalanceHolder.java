/*
 * Binds a two-row conversion preview, showing the "from" and "to" currencies with their current
 * and post-conversion balances, into six text views looked up from a given view. bind decides
 * between the unavailable path, which calls onUnavailable and then blanks every text, and the data
 * path, which calls onBindData, binds the two sides and then calls onPositionsBound and onBound,
 * always in that order. Subclasses supply the number format and the onBindData hook, and may
 * override the other hooks. Amounts below -0.50 are shown in the theme's red.
 */
package app.ui.amount;

import android.text.Spannable;
import android.text.SpannableString;
import android.view.View;
import android.widget.TextView;

import atws.app.R;
import atws.shared.ui.ComparableForegroundColorSpan;
import atws.shared.util.BaseUIUtil;

import java.text.NumberFormat;
import java.util.List;

import feedback.state.OrderPreview.CurrencyImpact;
import feedback.state.OrderPreview.ImpactData;
import feedback.state.OrderPreview.OrderPreviewResponse;
import feedback.state.OrderPreview.PreviewWarning;

public abstract class ConversionBalanceHolder {

    public final TextView fromCurrencyCode;
    public final TextView fromCurrentBalance;
    public final TextView fromAfterConversion;
    public final TextView toCurrencyCode;
    public final TextView toCurrentBalance;
    public final TextView toAfterConversion;
    public final NumberFormat numberFormat;
    /**
     * Resolved once from the theme attribute when the holder is constructed.
     */
    public final int m_redColor;

    public ConversionBalanceHolder(View mainView) {
        // Called from this constructor, so a subclass implementation runs before that subclass's
        // own fields are initialised and must not depend on them.
        numberFormat = createNumberFormat();

        fromCurrencyCode = (TextView) mainView.findViewById(R.id.balance_from_currency_code);
        fromCurrentBalance = (TextView) mainView.findViewById(R.id.from_currency_current);
        fromAfterConversion = (TextView) mainView.findViewById(R.id.from_currency_after_conversion);

        toCurrencyCode = (TextView) mainView.findViewById(R.id.balance_to_currency_code);
        toCurrentBalance = (TextView) mainView.findViewById(R.id.to_currency_current);
        toAfterConversion = (TextView) mainView.findViewById(R.id.to_currency_after_conversion);

        m_redColor = BaseUIUtil.getThemeColorForView(mainView, R.attr.common_red_100);
    }

    public void clearTexts() {
        fromCurrencyCode.setText("");
        fromCurrentBalance.setText("");
        fromAfterConversion.setText("");
        toCurrencyCode.setText("");
        toCurrentBalance.setText("");
        toAfterConversion.setText("");
    }

    /**
     * For negative amounts, the whole text is wrapped in a red span. Otherwise the plain string is
     * returned unchanged.
     */
    public final CharSequence buildAmountText(String text, boolean isNegative) {
        if (isNegative) {
            SpannableString s = new SpannableString(text);
            s.setSpan(new ComparableForegroundColorSpan(m_redColor), 0, text.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            return s;
        }

        return text;
    }

    /**
     * A null amount becomes an empty string.
     */
    public final String formatAmount(Double amount) {
        if (amount == null) {
            return "";
        }
        String text = numberFormat.format(amount);
        // When the text has no digit from 1 to 9, a negative sign is dropped. For example, -0.001
        // formatted as "-0.00" becomes "0.00".
        return text.matches("[^1-9]*") ? text.replaceAll("-0", "0") : text;
    }

    /**
     * Binds the impact data of the preview, or clears the texts when there is no valid data.
     *
     * @param preview - preview response, may be null.
     */
    public void bind(final OrderPreviewResponse preview) {
        ImpactData data = null;
        if (preview != null) {
            data = preview.getImpactData();
        }

        // A non-null preview with invalid impact data takes the same path as a null preview.
        if (preview == null || !ImpactData.isValid(data)) {
            onUnavailable(preview);
            clearTexts();
        } else {
            // data is non-null here, because ImpactData.isValid accepted it.
            onBindData(preview);
            bindFromSide(data.getFirst());
            bindToSide(data.getSecond());
            onPositionsBound(preview.getWarnings());
            onBound();
        }
    }

    public abstract void onBindData(OrderPreviewResponse preview);

    /**
     * Fills the code, current and after-conversion text views for one side. Text direction is
     * fixed with applyBidi.
     */
    public final void bindRow(CurrencyImpact data, TextView currencyCode, TextView current, TextView afterconvrsion) {
        currencyCode.setText(data.getCurrency());

        // The threshold is -0.50 and not zero, so -0.30 is not shown in red.
        boolean isNegativeCurrent = data.getCurrent() != null && data.getCurrent() < -0.50;
        current.setText(BaseUIUtil.applyBidi(buildAmountText(formatAmount(data.getCurrent()), isNegativeCurrent)));
        // For a range, the after-conversion text is red when either bound is below -0.50, and the
        // range is formatted with the same number format as single amounts.
        if (data.hasRange()) {
            boolean isNegativeAfterConversion = data.getAfterTradeMin() < -0.50 || data.getAfterTradeMax() < -0.50;
            afterconvrsion.setText(BaseUIUtil.applyBidi(buildAmountText(data.formatRange(numberFormat), isNegativeAfterConversion)));
        } else {
            boolean isNegativeAfterConversion = data.getAfterTrade() != null && data.getAfterTrade() < -0.50;
            afterconvrsion.setText(BaseUIUtil.applyBidi(buildAmountText(formatAmount(data.getAfterTrade()), isNegativeAfterConversion)));
        }
    }

    /**
     * Runs before the texts are cleared.
     */
    public void onUnavailable(OrderPreviewResponse rsp) {

    }

    public abstract NumberFormat createNumberFormat();

    /**
     * Receives the preview's warnings after both sides have been bound.
     */
    public void onPositionsBound(List<PreviewWarning> warnings) {
    }

    public void onBound() {
    }

    public final void bindFromSide(CurrencyImpact data) {
        bindRow(data, fromCurrencyCode, fromCurrentBalance, fromAfterConversion);
    }

    public final void bindToSide(CurrencyImpact data) {
        bindRow(data, toCurrencyCode, toCurrentBalance, toAfterConversion);
    }
}
