/*
 * Holds a symbol view and an exchange view. Each is looked up in the layout and its ancestors, and
 * either may be absent. Every setter checks for null, so the holder works with layouts that lack
 * one of the views. Each view that is found gets an accessibility description and adjustable text
 * settings based on its starting text size.
 */
package atws.shared.ui.table;

import android.view.View;
import android.widget.TextView;

import app.ids.ViewIds;

import atws.shared.util.BaseUIUtil;

public abstract class SymbolExchangeViewHolder extends ColumnHolder {

    public final TextView symbolView;
    public final TextView exchangeView;
    /**
     * Starting text size of the symbol view, captured before any adjustment; it stays 0 when the
     * view is absent.
     */
    public float symbolTextSize;

    public SymbolExchangeViewHolder(View symbolExchangeColumn) {
        this(symbolExchangeColumn, ViewIds.symbol, ViewIds.exchange);
    }

    public SymbolExchangeViewHolder(View layout, int symbolViewId, int exchangeViewId) {
        super(layout);
        // The views are searched for in ancestor layouts as well, so they may sit outside the
        // layout passed in.
        symbolView = (TextView) BaseUIUtil.findViewInAncestors(layout, symbolViewId);
        if (symbolView != null) {
            BaseUIUtil.setDescriptionPair(symbolView, null, "SYMBOL");
            symbolTextSize = symbolView.getTextSize();
            AdjustableTextView.setAdjustableTextParams(layout, symbolTextSize, symbolView);
        }
        exchangeView = (TextView) BaseUIUtil.findViewInAncestors(layout, exchangeViewId);
        if (exchangeView != null) {
            BaseUIUtil.setDescriptionPair(exchangeView, null, "EXCHANGE");
            AdjustableTextView.setAdjustableTextParams(layout, exchangeView.getTextSize(), exchangeView);
        }
    }

    /**
     * Does nothing when the layout has no exchange view.
     */
    public void setExchangeText(final CharSequence text) {
        if (exchangeView != null) {
            exchangeView.setText(text);
        }
    }

    public void setExchangeVisibility(final int visibility) {
        if (exchangeView != null) {
            exchangeView.setVisibility(visibility);
        }
    }

    /**
     * Adds bidi marks to the symbol so that it renders correctly in right-to-left layouts.
     */
    public void setSymbolText(CharSequence text) {
        if (symbolView != null) {
            symbolView.setText(BaseUIUtil.applyBidi(text));
        }
    }

    public void setSymbolColor(int color) {
        if (symbolView != null) {
            symbolView.setTextColor(color);
        }
    }

    public TextView getSymbolView() {
        return symbolView;
    }

}
