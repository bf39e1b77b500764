/*
 * Binds one combo leg row view to a StrikeData leg. It shows the leg's side, quantity,
 * description, expiry, strike and a left-by-right summary, and writes user edits back. A quantity
 * picked in the spinner or a flip of the side toggle updates the leg. pushToCombo then hands the
 * leg to the selected chain's price model and asks the panel callback to refresh. The leg is
 * shared with the owning panel, and detach clears it so that later spinner events and pushes do
 * nothing.
 */
package app.events;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ImageButton;
import android.widget.TextView;

import atws.shared.activity.combo.OptionChainView;
import atws.shared.ui.editor.QuantityAdapter;
import atws.shared.ui.editor.TwsSpinnerEditor;
import atws.shared.util.BaseUIUtil;

import chaindata.ChainPageModel;
import chaindata.OptionContract;
import chaindata.StrikeData;

import control.OrderSide;

import app.ids.AttrIds;
import app.ids.ViewIds;

import app.navigation.AppPlatformHolder;

import utils.CommonUtils2;

public class ComboRowHolder {
    public final PanelCallback panelCallback;
    public final View rootView;
    public final View buyHintView;
    public final View sellHintView;
    public final CheckedTextView sideToggle;
    public final TwsSpinnerEditor<QuantityAdapter> quantitySpinner;
    public final TextView quantityText;
    public final TextView bidText;
    public final TextView symbolText;
    public final TextView askText;
    public final TextView sideLabel;
    public final TextView descriptionText;
    public final TextView expiryText;
    public final TextView strikeText;
    public final TextView summaryText;
    public final ImageButton decreaseButton;
    public final ImageButton increaseButton;
    public final int buyColor;
    public final int sellColor;
    /**
     * Leg shown by this row. It is null after detach, which makes the spinner listener and
     * pushToCombo skip their work.
     */
    public StrikeData strike;
    /**
     * Copies the chosen quantity into the leg and into the quantity text, then pushes the leg to
     * the combo. The selection is cast to Integer, so the spinner's adapter must yield Integer
     * items.
     */
    public final TwsSpinnerEditor.OnItemSelectedListener selectionListener = new TwsSpinnerEditor.OnItemSelectedListener() {
        @Override
        public void onItemSelected(TwsSpinnerEditor editor, int position) {
            if (strike != null) {
                Integer selected = (Integer) editor.getSelection();
                strike.setQuantity(selected);
                quantityText.setText(selected.toString());
                pushToCombo();
            }
        }
    };

    public ComboRowHolder(View view, PanelCallback callback, StrikeData data) {
        strike = data;
        rootView = view;
        panelCallback = callback;
        buyHintView = view.findViewById(ViewIds.buy_hint);
        sellHintView = view.findViewById(ViewIds.sell_hint);
        sideToggle = (CheckedTextView) view.findViewById(ViewIds.side_toggle);
        // Measures the toggle once with each side label and fixes its width to the wider one, so
        // the toggle keeps its size when the side flips. For example, widths of 40 and 46 give 46.
        sideToggle.setText(OrderSide.BUY.displayName());
        sideToggle.measure(0, 0);
        int width = sideToggle.getMeasuredWidth();
        sideToggle.setText(OrderSide.SELL.displayName());
        sideToggle.measure(0, 0);
        sideToggle.setWidth(sideToggle.getMeasuredWidth() > width ? sideToggle.getMeasuredWidth() : width);
        sideToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Flips the check state first, because updateSide reads the new state to pick the
                // side.
                sideToggle.setChecked(!sideToggle.isChecked());
                updateSide();
            }
        });
        quantitySpinner = (TwsSpinnerEditor) view.findViewById(ViewIds.quantity_spinner);
        quantitySpinner.setAdapter(new QuantityAdapter(view.getContext(), true, 1));
        String qty = Integer.toString(data.getQuantity());
        // The initial selection is set before the listener is attached, so showing the leg's
        // quantity does not push the leg back to the combo.
        quantitySpinner.setSelection(qty);
        quantitySpinner.setOnItemSelectedListener(selectionListener);
        quantityText = (TextView) view.findViewById(ViewIds.quantity_text);
        quantityText.setText(qty);
        bidText = (TextView) view.findViewById(ViewIds.bid_text);
        symbolText = (TextView) view.findViewById(ViewIds.symbol_text);
        askText = (TextView) view.findViewById(ViewIds.ask_text);
        sideLabel = (TextView) view.findViewById(ViewIds.side_label);
        descriptionText = (TextView) view.findViewById(ViewIds.description_text);
        expiryText = (TextView) view.findViewById(ViewIds.expiry_text);
        strikeText = (TextView) view.findViewById(ViewIds.strike_text);
        summaryText = (TextView) view.findViewById(ViewIds.summary_text);
        decreaseButton = (ImageButton) view.findViewById(ViewIds.decrease_button);
        increaseButton = (ImageButton) view.findViewById(ViewIds.increase_button);
        // The adjust controls are optional in the layout. When the decrease button exists, one
        // listener goes on the decrease button, the summary and the increase button, so the other
        // two must exist as well. Each click makes the same call, whichever view was clicked.
        if (decreaseButton != null) {
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    OptionChainView combo = getCombo();
                    if (combo != null) {
                        ChainPageModel model = combo.getPriceModel();
                        // Edits this leg in the selected chain's price model, then notifies every
                        // chain page so the tables redraw.
                        model.editLeg(strike.getContract(), strike.getLegKey(), strike.getLegData(), true, false);
                        combo.pageTracker().notifyPages();
                    }
                }
            };
            decreaseButton.setOnClickListener(listener);
            summaryText.setOnClickListener(listener);
            increaseButton.setOnClickListener(listener);
        }
        // Reads the buy and sell colors from the theme once. One TypedValue is reused, so each
        // color is copied out before the next lookup overwrites it.
        TypedValue colorValue = new TypedValue();
        Context ctx = view.getContext();
        ctx.getTheme().resolveAttribute(AttrIds.buySideColor, colorValue, true);
        buyColor = colorValue.data;
        ctx.getTheme().resolveAttribute(AttrIds.sellSideColor, colorValue, true);
        sellColor = colorValue.data;
    }

    /**
     * Does nothing for a detached row. Otherwise it updates the leg in the selected chain's price
     * model, if a chain is selected, and always refreshes the panel callback.
     */
    public final void pushToCombo() {
        if (strike == null) {
            return;
        }
        OptionChainView combo = currentCombo();
        if (combo != null) {
            ChainPageModel model = combo.getPriceModel();
            model.updateLeg(strike);
        }
        panelCallback.refresh();
    }

    /**
     * Selected chain taken from the platform's subscription manager. It can be null, which both
     * callers in this file check.
     */
    public static OptionChainView currentCombo() {
        return AppPlatformHolder.getSubscriptionManager().getSelection();
    }

    public static OptionChainView getCombo() {
        return currentCombo();
    }

    public void detach() {
        strike = null;
    }

    public View getRootView() {
        return rootView;
    }

    /**
     * Maps the toggle state to a side code: checked is 'B' and unchecked is 'S'. It always
     * relabels the toggle. Only when the code differs from the leg's side does it store the new
     * side, recolor the side label and push the leg, so a call with no change makes no model
     * update.
     */
    public final void updateSide() {
        int checked = sideToggle.isChecked() ? 'B' : 'S';
        String label = OrderSide.fromCode((char) checked).displayName();
        sideToggle.setText(label);
        if (strike.getSide() == checked) {
            return;
        }
        strike.setSide((char) checked);
        sideLabel.setText(label);
        sideLabel.setTextColor(strike.getSide() == 'B' ? buyColor : sellColor);
        pushToCombo();
    }

    /**
     * show true displays the sell hint and hides the buy hint, and false does the reverse.
     */
    public void setShowBuySell(boolean show) {
        BaseUIUtil.setVisible(buyHintView, !show);
        BaseUIUtil.setVisible(sellHintView, show);
    }

    /**
     * Fills the row from the leg. The toggle is set from the leg's own side, so updateSide usually
     * only relabels it. A leg whose side is neither 'B' nor 'S' is set to 'S' and pushed.
     */
    public void bind() {
        sideToggle.setChecked(strike.getSide() == 'B');
        updateSide();
        sideLabel.setText(OrderSide.fromCode(strike.getSide()).displayName());
        sideLabel.setTextColor(strike.getSide() == 'B' ? buyColor : sellColor);
        // An empty description is shown as a single space, and the same text goes to both the
        // description and the symbol views.
        String desc = !CommonUtils2.isEmpty(strike.getDescription()) ? strike.getDescription() : " ";
        descriptionText.setText(desc);
        symbolText.setText(desc);
        OptionContract contract = strike.getContract();
        String expiry = !CommonUtils2.isEmpty(contract.getExpiryText()) ? contract.getExpiryText() : " ";
        expiryText.setText(expiry);
        bidText.setText(expiry);
        strikeText.setText(strike.getStrikeText());
        askText.setText(strike.getStrikeText());
        OptionContract contract2 = strike.getContract();
        String prefix = contract2.getRightValue();
        String suffix = contract2.getLeftValue();
        // Builds "left x right" from the contract's left and right values, with "-" for each
        // missing one. For example, left "10" and an empty right give "10x-", and both empty give
        // a single "-".
        StringBuilder summary = new StringBuilder();
        if (CommonUtils2.isEmpty(prefix) && CommonUtils2.isEmpty(suffix)) {
            summary.append("-");
        } else {
            summary.append(CommonUtils2.isEmpty(suffix) ? "-" : suffix);
            summary.append("x");
            summary.append(CommonUtils2.isEmpty(prefix) ? "-" : prefix);
        }
        summaryText.setText(summary.toString());
    }

    /**
     * Static accessors let code outside this class read the row's leg and views and trigger its
     * push and side update.
     */
    public static StrikeData getStrike(ComboRowHolder holder) {
        return holder.strike;
    }

    public static TextView getQuantityText(ComboRowHolder holder) {
        return holder.quantityText;
    }

    public static void notifyChanged(ComboRowHolder holder) {
        holder.pushToCombo();
    }

    public static CheckedTextView getSideToggle(ComboRowHolder holder) {
        return holder.sideToggle;
    }

    public static void onSideToggled(ComboRowHolder holder) {
        holder.updateSide();
    }
}
