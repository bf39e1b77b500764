package app.optionchain;

import android.view.View;

import atws.app.R;
import atws.shared.ui.component.NewButton;
import atws.shared.util.BaseUIUtil;

import chaindata.StrikeData;

import java.util.List;

import app.resources.AndroidResources;

/**
 * Handles displaying the Strategy/Order button
 *
 * 1. When rows updated, notified by updateForLegs() with the selected legs
 * 2. If 1 leg selected, displays an "ORDER" button and links to pressing order
 * 3. If not 1 leg selected, displays a "STRATEGY" button and links to pressing strategy
 */
public class StrategyOrderButton {

    public final NewButton button;
    public View.OnClickListener orderClickListener;
    public View.OnClickListener strategyClickListener;
    /**
     * Despite the name, true means the ORDER state (exactly one leg), not the strategy state.
     */
    public boolean strategyMode;

    public final CharSequence strategyLabel = AndroidResources.getString(R.string.STRATEGY);
    public final CharSequence orderLabel = AndroidResources.getString(R.string.ORDER);

    public final int buyColor;
    public final int sellColor;

    /**
     * Creates wrapper for passed button
     */
    public StrategyOrderButton(NewButton button) {
        this.buyColor = BaseUIUtil.getThemeColorForView(button, R.attr.buy_blue_100);
        this.sellColor = BaseUIUtil.getThemeColorForView(button, R.attr.common_red_100);
        this.button = button;
        // The button starts labeled STRATEGY, matching strategyMode false, and no listener is set; the
        // first updateForLegs with exactly one leg is what switches it to ORDER.
        button.setText(strategyLabel);
    }

    public void updateForLegs(List<StrikeData> legs) {
        // Exactly one leg gives ORDER; zero or two or more give STRATEGY.
        boolean buttonOrderMode = legs.size() == 1;
        // Label, color and listener change only on a mode switch. Changing from one buy leg to one
        // sell leg leaves the fill color as it was.
        if (strategyMode != buttonOrderMode) {
            strategyMode = buttonOrderMode;
            if (strategyMode) {
                button.setText(orderLabel);
                int color = legs.get(0).isBuy() ? buyColor : sellColor ;
                button.setFillColor(color);
                button.setOnClickListener(orderClickListener);
            } else {
                button.setText(strategyLabel);
                button.setFillColor(buyColor);
                button.setOnClickListener(strategyClickListener);
            }
        }
    }

    /**
     * Stored for later mode switches, and also installed at once if the button is already in that
     * mode.
     */
    public void setOrderClickListener(View.OnClickListener listener) {
        orderClickListener = listener;
        if (strategyMode) {
            button.setOnClickListener(listener);
        }
    }

    public void setStrategyClickListener(View.OnClickListener listener) {
        strategyClickListener = listener;
        if (!strategyMode) {
            button.setOnClickListener(listener);
        }
    }
}
