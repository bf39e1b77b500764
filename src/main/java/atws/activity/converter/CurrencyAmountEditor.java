/*
 * A spinner editor whose popup also holds a cash balance row. The row is hidden when there is no
 * balance or it is zero. Otherwise it shows the amount with the currency name. Tapping the row
 * writes the balance's absolute value into the editor and dismisses the popup.
 */
package atws.activity.converter;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.PopupWindow;

import atws.app.R;
import atws.shared.ui.component.FormattedTextView;
import atws.shared.ui.editor.TwsSpinnerEditor;

import app.currency.CashBalance;

public class CurrencyAmountEditor extends TwsSpinnerEditor {
    public final View balanceHolder;
    public final FormattedTextView balanceView;

    public CurrencyAmountEditor(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.spinnerStyle);
    }

    public CurrencyAmountEditor(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle, R.layout.currencyamounteditor_popup, R.id.listView);
        // Both views come from the currencyamounteditor_popup layout that the constructor passes
        // to the superclass.
        balanceHolder = popupWindow.getContentView().findViewById(R.id.balance_holder);
        balanceView = (FormattedTextView) popupWindow.getContentView().findViewById(R.id.balance);
    }

    /**
     * Static accessor to the editor's popupWindow, used by the balance click handler to close the
     * popup.
     */
    public static PopupWindow getPopupWindow(CurrencyAmountEditor editor) {
        return editor.popupWindow;
    }

    public void setBalanceFromCurrency(final CashBalance balance) {
        if (balance == null || !balance.isNonZero()) {
            balanceHolder.setVisibility(View.GONE);
        } else {
            balanceHolder.setVisibility(View.VISIBLE);
            balanceView.setWrappedNumber(balance.getBalance(), "%s " + balance.getName());
            // Each call replaces the listener, so a click uses the latest balance. For example, a
            // balance of -250.5 fills the editor with "250.5".
            balanceHolder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setSelection(Double.toString(Math.abs(balance.getBalance())));
                    getPopupWindow(CurrencyAmountEditor.this).dismiss();
                }
            });
        }
    }
}
