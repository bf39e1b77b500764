/*
 * Drives the row of post-trade order action buttons. The constructor inflates the layout from a
 * stub, pairs each OrderAction with its button and a sized top icon, and keeps one map from action
 * to button and one from action to listener. update works out an OrderActionAvailability for each
 * action from the order and its records. applyAvailabilities then sets each button's visibility
 * and activated state, and it evens out the button widths only when something changed. Clicks go
 * through ClickListenerWithHint, so an activated button shows a hint popup instead of running its
 * action.
 */
package atws.activity.orders;

import static atws.activity.orders.OrderActionsViewModel.OrderAction.CANCEL_ORDER;
import static atws.activity.orders.OrderActionsViewModel.OrderAction.CREATE_ALERT;
import static atws.activity.orders.OrderActionsViewModel.OrderAction.DUPLICATE_ORDER;
import static atws.activity.orders.OrderActionsViewModel.OrderAction.EXIT_STRATEGY;
import static atws.activity.orders.OrderActionsViewModel.OrderAction.MODIFY_ORDER;
import static atws.activity.orders.OrderActionsViewModel.OrderAction.OPPOSITE_ORDER;
import static atws.activity.orders.OrderActionsViewModel.OrderAction.OPTION_CHAIN;
import static atws.activity.orders.OrderActionsViewModel.OrderAction.OPTION_WIZARD;
import static atws.activity.orders.OrderActionsViewModel.OrderAction.RECURRING_INVESTMENT;
import static atws.activity.orders.OrderActionsViewModel.OrderActionAvailability.AVAILABLE;
import static atws.activity.orders.OrderActionsViewModel.OrderActionAvailability.HIDDEN;

import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.text.method.TransformationMethod;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.content.res.AppCompatResources;

import account.AllocationAccount;

import alert.OrderTypeFilter;

import alerts.AlertsUtility;

import atws.app.R;
import atws.shared.torvitec.TorviTecManager;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.PortfolioUtils;

import app.contract3.SecType;

import control.AllowedFeatures;
import control.OrderSide;
import control.Record;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumMap;
import java.util.List;

import kotlin.Triple;

import orders.Order;
import orders.OrderStatusChecker;
import orders.OrderType;

import app.posttrade.LorreVikUtils;

import app.records2.RecordChecks;

import app.resources.AndroidResources;

import app.text.Logger;

import utils.CommonUtils2;

public class OrderActionsViewModel {
    /**
     * Holds the last message logged by lorreVikAvailability, so the same warning is logged only
     * once across repeated updates.
     */
    public String lastLorreVikMessage;

    public final Logger logger;

    /**
     * Filled once in the constructor from buildActionButtons, which adds one button for each of
     * the nine OrderAction constants.
     */
    public final EnumMap<OrderAction, TextView> buttonsByAction;
    public final ViewGroup actionsContainer;
    /**
     * Keeps the plain listeners given to setActionListener, so setActionListenerWithHint can wrap
     * the same listener again with a different hint.
     */
    public final EnumMap<OrderAction, View.OnClickListener> listenersByAction;

    /**
     * Pixel limit for a single-line button; when a label is wider than this, applyUniformWidth
     * switches every button to two lines.
     */
    public final int maxWidth;

    /**
     * The layout resource must be set before inflate(), and actionsContainer must be assigned
     * before buildActionButtons runs, because that method finds its buttons inside the container.
     */
    public OrderActionsViewModel(ViewStub actionsStub, int maxWidth, Logger logger) {
        this.logger = logger;
        actionsStub.setLayoutResource(R.layout.post_trade_exp_order_actions);
        actionsContainer = (ViewGroup) actionsStub.inflate();
        buttonsByAction = new EnumMap<>(OrderAction.class);
        listenersByAction = new EnumMap<>(OrderAction.class);
        List<Triple<OrderAction, Button, Integer>> buttons = buildActionButtons();
        for (Triple<OrderAction, Button, Integer> button : buttons) {
            buttonsByAction.put(button.getFirst(), button.getSecond());
        }
        this.maxWidth = maxWidth;
    }

    // Gives all buttons the same width; when a label does not fit into maxWidth, labels are wrapped onto two lines.
    public final void applyUniformWidth() {
        Collection<TextView> buttons = buttonsByAction.values();

        // measureMaxTextWidth stops at the first label wider than maxWidth, so in that case the
        // result only shows that the limit was passed. For example, with maxWidth 200 and labels
        // of 150 and 260, it returns 260 and the two-line branch is taken.
        int maxContentWidth = measureMaxTextWidth(maxWidth, buttons);

        int width;
        int lines;
        // In two-line mode the width is that of the widest single word, so every word fits on a
        // line; the labels then break between words.
        if (maxContentWidth > maxWidth) {
            width = measureMaxWordWidth(buttons);
            lines = 2;
        } else {
            width = maxContentWidth;
            lines = 1;
        }
        // Both measure methods return -1 when every button is GONE; in that case no button is
        // changed.
        if (width >= 0) {
            for (TextView btn : buttons) {
                // Width is only written when it differs; the line count is always applied.
                if (btn.getWidth() != width) {
                    btn.setWidth(width);
                }
                btn.setLines(lines);
            }
        }
    }

    /**
     * Returns a badge alpha from 0 to 1 that drops as a tooltip at orderActionLeftPos moves across
     * the button with id toolTipActionViewID; a missing button is logged and gives full opacity.
     * For example, in LTR with the button spanning 100 to 300 and the tooltip's right edge at 250,
     * the offset is 50 and the alpha is 50 / 200 = 0.25.
     */
    public float computeBadgeAlpha(int orderActionLeftPos, int toolTipActionViewID, View toolTipView) {
        View orderActionView = actionsContainer.findViewById(toolTipActionViewID);
        if (orderActionView == null) {
            logger.err("OrderActionViewModel.computeNewBadgeAlpha: orderActionView with id " + toolTipActionViewID + " was not found");
            return 1.0f;
        }
        int orderActionLeftX = orderActionView.getLeft();
        int orderActionRightX = orderActionView.getRight();
        int offset;
        // In RTL the tooltip's left position is used directly: right of the button gives 1, left
        // of the button's left edge gives 0, otherwise its distance from the left edge is used
        // (150 on a 100 to 300 button gives 0.25).
        if (BaseUIUtil.isRtl()) {
            if (orderActionLeftPos > orderActionRightX) {
                return 1.0f;
            }
            if (orderActionLeftPos < orderActionLeftX) {
                return 0.f;
            }
            offset = orderActionLeftPos - orderActionLeftX;
        } else {
            // In LTR the tooltip's right edge (left position plus measured width) is compared with
            // the button's edges.
            int orderActionRightPos = orderActionLeftPos + toolTipView.getMeasuredWidth();
            if (orderActionRightPos < orderActionLeftX) {
                return 1.f;
            }
            if (orderActionRightPos > orderActionRightX) {
                return 0.f;
            }
            offset = orderActionRightX - orderActionRightPos;
        }
        return ((float)offset) / ((float)orderActionRightX - orderActionLeftX);
    }

    /**
     * Only ever returns AVAILABLE or HIDDEN. Alerts must be allowed for the order's account, the
     * security type must be supported by OrderTypeFilter, and the record must be L1; a null record
     * hides the button because isL1 is then false.
     */
    public final @NonNull Pair<OrderAction, OrderActionAvailability> createAlertAvailability(Order order, Record record) {
        AllocationAccount acct = (AllocationAccount) order.getAccount();
        SecType secType = record == null ? null : SecType.fromCode(record.getSecType());
        boolean isL1 = record != null && record.isL1();
        boolean isAvailable = AlertsUtility.isAlertsAllowed(acct) && OrderTypeFilter.isSupported(secType) && isL1;
        return new Pair<>(CREATE_ALERT, isAvailable ? AVAILABLE : HIDDEN);
    }

    /**
     * Cancel and modify share one state: visible while OrderStatusChecker does not treat the
     * status string as final, and hidden once it does.
     */
    public final @NonNull Collection<Pair<OrderAction, OrderActionAvailability>> cancelAndModifyAvailability(Order order) {
        String orderStatus = CommonUtils2.toStringSafe(order.getStatus());
        OrderActionAvailability availability;
        if (!OrderStatusChecker.isFinalStatus(orderStatus)) {
            availability = OrderActionAvailability.AVAILABLE;
        } else {
            availability = HIDDEN;
        }
        return Arrays.asList(
                new Pair<>(CANCEL_ORDER, availability),
                new Pair<>(MODIFY_ORDER, availability)
        );
    }

    /**
     * Both actions are hidden when LorreVikUtils.isLorreVikAvailable is false. Otherwise both are
     * visible, and each is activated (UNAVAILABLE) when the order is cash quantity and its own
     * side is SELL. For example, a cash-quantity BUY gives an available duplicate and an
     * unavailable opposite, since the opposite side is SELL.
     */
    public final @NonNull Collection<Pair<OrderAction, OrderActionAvailability>> duplicateAndOppositeAvailability(Order order, Record record) {
        /*
        Duplicate Order:
            disabled for a cash quantity order on the SELL side.

        Opposite Order:
            disabled for a cash quantity order whose opposite side is SELL.
         */

        final boolean isCashQuantity = CommonUtils2.booleanOrDefault(order.isCashQuantity(), false);
        final SecType secType = record == null ? null : SecType.fromCode(record.getSecType());
        // The side is derived from getSecTypeCode, and isLorreVikAvailable receives it before
        // it is dereferenced.
        final OrderSide orderSide = OrderSide.fromCode(CommonUtils2.toStringSafe(order.getSecTypeCode()));
        Pair<OrderAction, OrderActionAvailability> duplicate;
        Pair<OrderAction, OrderActionAvailability> opposite;
        if (LorreVikUtils.isLorreVikAvailable(orderSide, order, secType)) {
            duplicate = new Pair<>(
                    DUPLICATE_ORDER,
                    (isCashQuantity && orderSide.isSell()) ? OrderActionAvailability.UNAVAILABLE : OrderActionAvailability.AVAILABLE
            );
            // A null opposite side is logged and treated as BUY, so the opposite order then stays
            // AVAILABLE even for cash quantity.
            OrderSide oppositeSide = orderSide.opposite();
            if (oppositeSide == null) {
                CommonUtils2.logErrorMessage("orderSide=" + orderSide + " is invalid to get oppositeSide. It should not happen. Fallback to BUY.");
                oppositeSide = OrderSide.BUY;
            }
            OrderActionAvailability oppositeAvailability = (isCashQuantity && oppositeSide.isSell()) ? OrderActionAvailability.UNAVAILABLE : OrderActionAvailability.AVAILABLE;
            opposite = new Pair<>(OPPOSITE_ORDER, oppositeAvailability);
            // The opposite button is wrapped again on every call, and a null hint replaces a hint
            // set by an earlier call.
            setActionListenerWithHint(OrderAction.OPPOSITE_ORDER,
                    oppositeAvailability == OrderActionAvailability.UNAVAILABLE ? R.string.OPPOSITE_ORDER_CASH_QTY_ORDER_DISABLED : null);
        } else {
            duplicate = new Pair<>(DUPLICATE_ORDER, HIDDEN);
            opposite = new Pair<>(OPPOSITE_ORDER, HIDDEN);
        }
        return Arrays.asList(duplicate, opposite);
    }

    /**
     * Builds the exit-strategy state from the status, the cash-quantity flag (false when unset),
     * the order type token (null unless the type is an OrderType), the record, the quantity (null
     * unless it is a Number), and the outside-RTH flag. The outside-RTH flag is true unless
     * explicitly FALSE, so null counts as true.
     */
    public final @NonNull Pair<OrderAction, OrderActionAvailability> lorreVikAvailability(Order order, Record record) {
        String orderStatus = CommonUtils2.toStringSafe(order.getStatus());

        final PostTradeExperienceFragment.OrderActionParams state = LorreVikUtils.buildLorreVikResult(
                orderStatus, CommonUtils2.booleanOrDefault(order.isCashQuantity(), false), order.getOrderType() instanceof OrderType ? ((OrderType) order.getOrderType()).getToken() : null,
                record, order.getQuantity() instanceof Number ? (Number) order.getQuantity() : null, !Boolean.FALSE.equals(order.getOutsideRth())

        );
        final String lorreVikToolName = state.name();
        final OrderActionAvailability availability = state.availability();
        final Integer hintResId = state.resId();
        // Only UNAVAILABLE installs the hint. In other states an older hint wrapper may remain,
        // but onClick shows hints only for activated views.
        if (availability == OrderActionAvailability.UNAVAILABLE) {
            setActionListenerWithHint(EXIT_STRATEGY, hintResId);
        }

        final String lorreVikMessage;
        if (lorreVikToolName == null) {
            lorreVikMessage = "exit strategy tool not-hidden";
        } else {
            lorreVikMessage = "exit strategy tool hidden: " + lorreVikToolName;
        }
        // Logs only when the message differs from the last one, so unchanged state across many
        // updates gives a single warning.
        if (!CommonUtils2.equalStrings(lorreVikMessage, lastLorreVikMessage)) {
            CommonUtils2.logWarning(lorreVikMessage);
            lastLorreVikMessage = lorreVikMessage;
        }
        return new Pair<>(EXIT_STRATEGY, availability);
    }

    /**
     * Measures each visible label as it is drawn, after its transformation method, plus its left
     * and right padding. GONE views are skipped, and the result is -1 when none are visible.
     */
    public final int measureMaxTextWidth(int maxWidth, Iterable<TextView> views) {
        int maxWidthOfText = -1;
        for (TextView view : views) {
            if (view.getVisibility() == View.GONE) {
                continue;
            }
            // The transformed text is measured because that is what the button draws, so the width
            // matches the rendered label.
            TransformationMethod transformationMethod = view.getTransformationMethod();
            CharSequence text;
            if (transformationMethod != null) {
                text = transformationMethod.getTransformation(view.getText(), view);
            } else {
                text = view.getText();
            }
            maxWidthOfText = Math.max(maxWidthOfText, (int) view.getPaint().measureText(text.toString()) +
                    view.getPaddingLeft() + view.getPaddingRight());
            if(maxWidthOfText > maxWidth)
                break;
        }
        return maxWidthOfText;
    }

    /**
     * Same measuring as measureMaxTextWidth, but word by word using BaseUIUtil.splitWords and
     * without stopping early. The result is the widest word plus the padding of the view it came
     * from.
     */
    public final int measureMaxWordWidth(Iterable<TextView> views) {
        int maxWidthOfText = -1;
        for (TextView view : views) {
            if (view.getVisibility() == View.GONE) {
                continue;
            }
            TransformationMethod transformationMethod = view.getTransformationMethod();
            CharSequence text;
            if (transformationMethod != null) {
                text = transformationMethod.getTransformation(view.getText(), view);
            } else {
                text = view.getText();
            }
            for (String textItem : BaseUIUtil.splitWords(text.toString())) {
                maxWidthOfText = Math.max(maxWidthOfText, (int) view.getPaint().measureText(textItem) +
                        view.getPaddingLeft() + view.getPaddingRight());
            }
        }
        return maxWidthOfText;
    }
    /**
     * Shown or hidden by isOptionTradable alone; it is never UNAVAILABLE.
     */
    public final @NonNull Pair<OrderAction, OrderActionAvailability> optionChainAvailability(Record contractRecord, Record selectedRecord) {
        boolean isOptionTradable = isOptionTradable(contractRecord, selectedRecord);
        return new Pair<>(OPTION_CHAIN, isOptionTradable ? AVAILABLE : HIDDEN);
    }

    /**
     * Uses the same isOptionTradable rule for OPTION_WIZARD, so both option buttons always share
     * their visibility.
     */
    public final @NonNull Pair<OrderAction, OrderActionAvailability> tortaRexAvailability(Record contractRecord, Record selectedRecord) {
        boolean isOptionTradable = isOptionTradable(contractRecord, selectedRecord);
        return new Pair<>(OPTION_WIZARD, isOptionTradable ? AVAILABLE : HIDDEN);
    }

    /**
     * Finds each button in the container and pairs it with its icon resource. Each icon is wrapped
     * in a one-layer LayerDrawable of fixed square size with a bottom inset, then set as the
     * button's top compound drawable.
     */
    public final @NonNull List<Triple<OrderAction, Button, Integer>> buildActionButtons() {
        List<Triple<OrderAction, Button, Integer>> buttons = new ArrayList<Triple<OrderAction, Button, Integer>>();

        buttons.add(new Triple<>(EXIT_STRATEGY, (Button) actionsContainer.findViewById(R.id.exit_strategy_btn), R.drawable.ic_exit_strategy));
        buttons.add(new Triple<>(MODIFY_ORDER, (Button) actionsContainer.findViewById(R.id.modify_order_button), R.drawable.ic_impact_edit));
        buttons.add(new Triple<>(CANCEL_ORDER, (Button) actionsContainer.findViewById(R.id.cancel_btn), R.drawable.ic_cancel));
        buttons.add(new Triple<>(CREATE_ALERT, (Button) actionsContainer.findViewById(R.id.create_aler_btn), R.drawable.ic_create_alert));
        buttons.add(new Triple<>(DUPLICATE_ORDER, (Button) actionsContainer.findViewById(R.id.duplicate_order_btn), R.drawable.ic_duplicate));
        buttons.add(new Triple<>(OPPOSITE_ORDER, (Button) actionsContainer.findViewById(R.id.opposite_order_btn), R.drawable.ic_opposite));
        buttons.add(new Triple<>(OPTION_WIZARD, (Button) actionsContainer.findViewById(R.id.option_wizard_btn), R.drawable.options_wizard));
        buttons.add(new Triple<>(OPTION_CHAIN, (Button) actionsContainer.findViewById(R.id.option_chain_btn), R.drawable.icon_opchain));
        buttons.add(new Triple<>(RECURRING_INVESTMENT, (Button) actionsContainer.findViewById(R.id.recurring_investment_btn), R.drawable.ic_recurring_investments));

        int size = AndroidResources.getDimensionPixels(R.dimen.post_trade_button_drawable_size);
        int bottomInset = AndroidResources.getDimensionPixels(R.dimen.post_trade_button_bottom_inset);
        for (Triple<OrderAction, Button, Integer> action : buttons) {
            Button button = action.getSecond();

            // The LayerDrawable lets the icon size and bottom inset be set regardless of the
            // drawable's own intrinsic size.
            LayerDrawable iconWithOffset = new LayerDrawable(new Drawable[]{
                    AppCompatResources.getDrawable(actionsContainer.getContext(), action.getThird())
            });
            iconWithOffset.setLayerHeight(0, size);
            iconWithOffset.setLayerWidth(0, size);
            iconWithOffset.setLayerInsetBottom(0, bottomInset);

            button.setCompoundDrawablesWithIntrinsicBounds(null, iconWithOffset, null, null);
        }

        return buttons;
    }

    /**
     * Requires the recurring-investments feature flag, a record that supports recurring
     * investments, and an eligible current account. orderRecord is dereferenced here, so it must
     * be non-null.
     */
    public final @NonNull Pair<OrderAction, OrderActionAvailability> torviTecAvailability(Record orderRecord) {
        boolean isAvailable = AllowedFeatures.isRecurringInvestments() && orderRecord.supportsRecurringInvestments() &&
                TorviTecManager.getInstance().isCurrentAccountEligible();
        return new Pair<>(RECURRING_INVESTMENT, isAvailable ? AVAILABLE : HIDDEN);
    }

    /**
     * True when the contract's security type is option-like or RecordChecks.allRecordsMatch
     * accepts the contract record, and PortfolioUtils.hasMatchingTag accepts the selected record.
     * contractRecord must be non-null.
     */
    public final boolean isOptionTradable(Record contractRecord, Record selectedRecord) {
        return (SecType.isOptionLike(SecType.fromCode(contractRecord.getSecType())) || RecordChecks.allRecordsMatch(contractRecord)) &&
                PortfolioUtils.hasMatchingTag(selectedRecord);
    }

    public View getActionView(OrderAction action) {
        return buttonsByAction.get(action);
    }

    /**
     * Installs the listener with no hint. This replaces any hint wrapper on that action until
     * setActionListenerWithHint is called again.
     */
    public void setActionListener(OrderAction action, View.OnClickListener listener) {
        listenersByAction.put(action, listener);
        View view = buttonsByAction.get(action);
        view.setOnClickListener(new ClickListenerWithHint(listener, null));
    }

    /**
     * Order actions and option actions are applied as separate batches, so the widths may be
     * evened out twice in one update.
     */
    public void update(Order order, Record orderRecord, Record selectedRecord) {
        updateOrderActions(order, orderRecord);
        updateOptionActions(orderRecord, selectedRecord);
    }

    /**
     * Applies Availability state
     * @return true if any changes were applied
     */
    public final boolean applyAvailability(OrderAction action, OrderActionAvailability availability) {
        View view = buttonsByAction.get(action);
        // A change is found when the visibility differs or the activated flag differs (XOR); both
        // are then written together. The return value tells the caller whether the layout changed.
        if (view.getVisibility() != availability.m_visibility || view.isActivated() ^ availability.m_isActivated) {
            view.setVisibility(availability.m_visibility);
            view.setActivated(availability.m_isActivated);
            return true;
        }
        return false;
    }

    /**
     * The |= keeps applying every entry after the first change, and widths are recomputed once at
     * the end only if something changed.
     */
    public final void applyAvailabilities(Iterable<Pair<OrderAction, OrderActionAvailability>> availabilities) {
        boolean doUniformWidth = false;
        for (Pair<OrderAction, OrderActionAvailability> availability: availabilities) {
            doUniformWidth |= applyAvailability(availability.first, availability.second);
        }
        if (doUniformWidth) {
            applyUniformWidth();
        }
    }

    /**
     * Wraps the listener stored by setActionListener together with a string resource id; a null id
     * means no hint.
     */
    public final void setActionListenerWithHint(OrderAction action, Integer hintString) {
        View.OnClickListener clickListener = listenersByAction.get(action);
        View view = buttonsByAction.get(action);
        view.setOnClickListener(new ClickListenerWithHint(clickListener, hintString));
    }

    public void updateOptionActions(Record orderRecord, Record selectedRecord) {
        ArrayList<Pair<OrderAction, OrderActionAvailability>> availabilities = new ArrayList<>();
        availabilities.add(tortaRexAvailability(orderRecord, selectedRecord));
        availabilities.add(optionChainAvailability(orderRecord, selectedRecord));
        applyAvailabilities(availabilities);
    }

    public final void updateOrderActions(Order order, Record orderRecord) {
        // Collects seven entries in this order: exit strategy, cancel, modify, alert, duplicate,
        // opposite and recurring investment.
        ArrayList<Pair<OrderAction, OrderActionAvailability>> availabilities = new ArrayList<>(OrderAction.values().length);
        availabilities.add(lorreVikAvailability(order, orderRecord));
        availabilities.addAll(cancelAndModifyAvailability(order));
        availabilities.add(createAlertAvailability(order, orderRecord));
        availabilities.addAll(duplicateAndOppositeAvailability(order, orderRecord));
        availabilities.add(torviTecAvailability(orderRecord));
        applyAvailabilities(availabilities);
    }

    /**
     * AVAILABLE is visible and not activated. UNAVAILABLE is visible and activated, which
     * ClickListenerWithHint treats as "show the hint". HIDDEN is GONE, which also leaves the
     * button out of width measuring.
     */
    public enum OrderActionAvailability {
        AVAILABLE(View.VISIBLE, false),
        UNAVAILABLE(View.VISIBLE, true),
        HIDDEN(View.GONE, false);

        private final int m_visibility;
        private final boolean m_isActivated;

        OrderActionAvailability(int visibility, boolean isActivated) {
            m_visibility = visibility;
            m_isActivated = isActivated;
        }
    }

    public enum OrderAction {
        EXIT_STRATEGY,
        MODIFY_ORDER,
        CANCEL_ORDER,
        CREATE_ALERT,
        DUPLICATE_ORDER,
        OPPOSITE_ORDER,
        RECURRING_INVESTMENT,
        OPTION_WIZARD,
        OPTION_CHAIN,
    }

    /**
     * Makes activated buttons show a hint instead of running their action; buttons that are not
     * activated forward the click to the wrapped listener.
     */
    public static class ClickListenerWithHint implements View.OnClickListener {

        public final View.OnClickListener clickListener;
        public final Integer hintResId;

        public ClickListenerWithHint(View.OnClickListener clickListener, Integer hintResId) {
            this.clickListener = clickListener;
            this.hintResId = hintResId;
        }

        /**
         * Inflates hint_popup into a focusable PopupWindow sized to its content. If fewer than 300
         * px remain below the button, the popup is placed above it; otherwise it drops down below.
         * For example, in a 2000 px window, a 100 px button at y 1700 leaves 200 px, so the popup
         * goes above.
         */
        public final void showHint(@NonNull View view) {
            if (hintResId == null) {
                return;
            }
            PopupWindow popupWindow = new PopupWindow(view.getContext(), null, R.attr.popupMenuStyle);
            popupWindow.setFocusable(true);
            TextView layout = (TextView) LayoutInflater.from(view.getContext()).inflate(R.layout.hint_popup, null);
            layout.setText(hintResId);
            popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setContentView(layout);

            int[] viewLocationOnScreen = new int[2];
            view.getLocationOnScreen(viewLocationOnScreen);
            int windowHeight = BaseUIUtil.getWindowHeight(view.getContext());
            if (windowHeight - view.getHeight() - viewLocationOnScreen[1] < 300) {
                // show above the button
                Point point = new Point();
                view.getDisplay().getRealSize(point);
                // With BOTTOM gravity the y offset counts up from the screen bottom, so the
                // display's real height minus the button's top y puts the popup's bottom edge at
                // the button's top.
                popupWindow.showAtLocation(view, Gravity.BOTTOM | Gravity.START, viewLocationOnScreen[0], point.y - viewLocationOnScreen[1]);
            } else {
                // show below the button
                popupWindow.showAsDropDown(view);
            }
        }

        @Override
        public void onClick(@NonNull View view) {
            // An activated button never runs its action; when the hint id is null, the click does
            // nothing.
            if (view.isActivated()) {
                showHint(view);
            } else {
                clickListener.onClick(view);
            }
        }
    }
}
