/*
 * Runs the combo legs panel: one ComboRowHolder per leg of the selected chain's price model, a
 * total with a debit or credit tip, an order button and prev/next controls. The panel registers as
 * the model's change listener, and each change rebuilds the rows through syncRows. syncRows drops
 * rows for legs that are gone, adds rows for new legs and rebinds every row. Rows call refresh to
 * update the total, and clear empties the container and detaches the listener.
 */
package app.events;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import atws.shared.activity.combo.OptionChainRow;
import atws.shared.activity.combo.OptionChainView;
import atws.shared.util.BaseUIUtil;

import chaindata.ChainPageModel;
import chaindata.StrikeData;

import app.ids.LayoutIds2;
import app.ids.StringIds;
import app.ids.ViewIds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import utils.CommonUtils2;
import utils.NumberUtils;

public class OptionChainPanel implements PanelCallback {
    public final View rootView;
    public final ViewGroup rowsContainer;
    public final TextView totalText;
    public final View creditTip;
    public final View debitTip;
    public final Button orderButton;
    public final View emptyView;
    public final View prevButton;
    public final View nextButton;
    public final Context context;
    /**
     * Keys are the model's leg objects, matched through equals by both contains and the map
     * lookups.
     */
    public final Map<StrikeData, ComboRowHolder> rowsByStrike = new HashMap<StrikeData, ComboRowHolder>();
    public OptionChainView combo;
    /**
     * Remembered so that rows created later get the same hint state.
     */
    public boolean expandedAll = false;
    public final ChainPageModel.ChangeListener pageListener = new ChainPageModel.ChangeListener() {
        // Leg count seen at the previous change. Loading is flagged only when the count grows, so
        // 2 to 3 passes true and 3 to 2 passes false.
        public int previousSize;

        @Override
        public void onChanged() {
            ChainPageModel model = modelOf(OptionChainPanel.this);
            int size = model != null ? model.getLegs().size() : 0;
            refreshRows(size > previousSize);
            previousSize = size;
            // Stepping between legs is enabled only when there are two or more legs.
            prevButton.setEnabled(size > 1);
            nextButton.setEnabled(size > 1);
        }
    };

    public OptionChainPanel(View root, View prev, View next, OptionChainView view) {
        context = root.getContext();
        combo = view;
        rootView = root;
        rowsContainer = (ViewGroup) root.findViewById(ViewIds.legs_container);
        totalText = (TextView) root.findViewById(ViewIds.total_text);
        creditTip = root.findViewById(ViewIds.credit_tip);
        debitTip = root.findViewById(ViewIds.debit_tip);
        orderButton = (Button) root.findViewById(ViewIds.order_button);
        emptyView = root.findViewById(ViewIds.legs_footer);
        prevButton = prev;
        nextButton = next;
        // The button label depends on whether the chain is subscribed.
        orderButton.setText(combo.isSubscribed2() ? StringIds.subscribed_order_label : StringIds.default_order_label);
        orderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                OptionChainRow row = getCombo(OptionChainPanel.this).getSelectedRow();
                getCombo(OptionChainPanel.this).subscribeRow(row.getSideModel(false), null, null, false);
            }
        });
        // The listener is registered only when a model exists, and the first refreshRows call runs
        // either way.
        ChainPageModel model = getModel();
        if (model != null) {
            model.setChangeListener(pageListener);
        }
        refreshRows(false);
    }

    public static ChainPageModel modelOf(OptionChainPanel panel) {
        return panel.getModel();
    }

    public static View getPrevButton(OptionChainPanel panel) {
        return panel.prevButton;
    }

    public static View getNextButton(OptionChainPanel panel) {
        return panel.nextButton;
    }

    public static OptionChainView getCombo(OptionChainPanel panel) {
        return panel.combo;
    }

    @Override
    public void refresh() {
        ChainPageModel model = getModel();
        if (model != null) {
            double total = model.getTotal();
            // A zero or maximum double total is shown as "-", and any other total with two
            // decimals, for example 12.5 as "12.50".
            totalText.setText(!CommonUtils2.isZeroOrMaxDouble(total) ? NumberUtils.formatFixed(total, 2) : "-");
            updateDebitCredit(total);
        }
    }

    /**
     * The tip is computed for side 'B'. At most one of the credit and debit tips is visible, and
     * neither is shown for any other tip value.
     */
    public final void updateDebitCredit(Double d) {
        BaseUIUtil.DebitCreditTip tip = BaseUIUtil.getDebitCreditTip('B', d);
        BaseUIUtil.setVisible(creditTip, tip == BaseUIUtil.DebitCreditTip.CREDIT);
        BaseUIUtil.setVisible(debitTip, tip == BaseUIUtil.DebitCreditTip.DEBIT);
    }

    /**
     * Empties the row views, moves the model's slot back to 0 and removes the change listener.
     */
    public void clear() {
        rowsContainer.removeAllViewsInLayout();
        ChainPageModel model = getModel();
        if (model != null) {
            ChainPageModel.PageSlot slot = model.getSlot();
            if (slot != null) {
                slot.select(0);
            }
            model.setChangeListener(null);
        }
    }

    public final ChainPageModel getModel() {
        return combo != null ? combo.getPriceModel() : null;
    }

    /**
     * Without a model, only the order button is updated. When the leg count grew and the chain is
     * not refreshing, the chain is put in its loading state.
     */
    public void refreshRows(boolean changed) {
        ChainPageModel model = getModel();
        List<StrikeData> strikes = model != null ? model.getLegs() : null;
        updateOrderButton(strikes);
        if (strikes == null) {
            return;
        }
        syncRows(strikes);
        combo.getPriceModel().setLegCount(strikes.size());
        if (changed && combo != null && !combo.isRefreshing()) {
            combo.setLoading(changed);
        }
        prevButton.setEnabled(strikes.size() > 1);
        nextButton.setEnabled(strikes.size() > 1);
        refresh();
    }

    /**
     * With legs, the button shows only when calls are showing, the chain is ready, there are fewer
     * than six legs and none is restricted. For example, five unrestricted legs show it and six
     * hide it. Without a leg list, only the first two conditions apply.
     */
    public final void updateOrderButton(List<StrikeData> strikes) {
        if (strikes != null) {
            boolean enabled = combo.isShowingCalls() && combo.isReady() && strikes.size() < 6;
            if (enabled) {
                for (StrikeData strike : strikes) {
                    if (strike.getContract().isRestricted()) {
                        enabled = false;
                    }
                }
            }
            BaseUIUtil.setVisible(orderButton, enabled);
        } else {
            BaseUIUtil.setVisible(orderButton, combo.isShowingCalls() && combo.isReady());
        }
        orderButton.requestLayout();
    }

    public void setExpandedAll(boolean expanded) {
        expandedAll = expanded;
        for (StrikeData data : rowsByStrike.keySet()) {
            rowsByStrike.get(data).setShowBuySell(expanded);
        }
    }

    /**
     * Stale legs are collected before any are removed, because removing from the map while
     * iterating its key set would throw ConcurrentModificationException.
     */
    public final void syncRows(List<StrikeData> strikes) {
        updateOrderButton(strikes);
        List<StrikeData> stale = new ArrayList<StrikeData>();
        for (StrikeData data : rowsByStrike.keySet()) {
            if (!strikes.contains(data)) {
                stale.add(data);
            }
        }
        for (StrikeData data : stale) {
            ComboRowHolder holder = rowsByStrike.remove(data);
            holder.detach();
            rowsContainer.removeView(holder.getRootView());
        }
        for (StrikeData data : strikes) {
            ComboRowHolder holder = rowsByStrike.get(data);
            if (holder == null) {
                // The view is inflated against the container without attaching, so it gets the
                // container's layout params, and is then added explicitly.
                View view = LayoutInflater.from(context).inflate(LayoutIds2.combo_leg_row, rowsContainer, false);
                holder = new ComboRowHolder(view, this, data);
                rowsByStrike.put(data, holder);
                rowsContainer.addView(view);
            }
            holder.bind();
            holder.setShowBuySell(expandedAll);
        }
        // The footer is visible only when there is at least one leg.
        BaseUIUtil.setVisible(emptyView, !strikes.isEmpty());
        rootView.getParent().requestLayout();
    }
}
