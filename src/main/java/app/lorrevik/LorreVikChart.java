/*
 * Drives an exit-strategy screen where a chart and two attached-order panels (profit taker and
 * stop loss) edit child orders priced against a parent order or an open position. bind wires
 * views, listeners and the record router, then loads the size and currency that turn a price gap
 * into a profit or loss amount. Each panel edits its OrderLeg holder through the chart line, the
 * spinner editor or auto-repeating up and down buttons. Every edit refreshes that panel's labels
 * and pushes the legs back through parent.syncHolders. Prices are parsed, stepped and formatted
 * through the view context's PriceFormatter, and the shared activeSize and sizeText fields feed
 * every panel's profit/loss text.
 */
package app.lorrevik;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.graphics.drawable.DrawableCompat;

import atws.activity.contractdetails.PositionSectionViewHolder;
import atws.activity.orders.LorreVikActivity;
import atws.activity.orders.LorreVikPriceEditor;
import atws.app.R;
import atws.shared.activity.base.ChartSubscription;
import atws.shared.activity.orders.OrderLeg;
import atws.shared.activity.orders.OrderSummary;
import atws.shared.activity.orders.RecordViewHolder;
import atws.shared.chart.ChartAdapter;
import atws.shared.chart.ChartHost;
import atws.shared.chart.ChartTraderLine;
import atws.shared.chart.ChartTraderLinePriceType;
import atws.shared.chart.ChartTraderModel;
import atws.shared.chart.ChartView;
import atws.shared.chart.PriceFormatter;
import atws.shared.ui.component.TriangleDrawable;
import atws.shared.ui.editor.PriceEditorAdapter;
import atws.shared.ui.editor.TwsSpinnerEditor;
import atws.shared.util.BaseUIUtil;

import app.resources.AndroidResources;

import control.OrderSide;
import control.PriceRule;
import control.Record;
import control.MarketDataAvailability;

import java.text.NumberFormat;

import app.columnids.FlagSet;
import app.columnids.MarketField;

import orders.OrderRecord;
import orders.OrderRulesResponse;
import orders.OrderStatusSubscription;
import orders.OrderTypeToken;

import portfolio.TagSet;

import app.snapshot.SnapshotDialog;

import app.records.RecordRouter;

import app.chart.model.ProbabilityEntry;


import utils.NumberUtils;
import utils.CommonUtils2;

/**
 * Controller for exit strategy chart UI elements.
 */
public class LorreVikChart extends ChartHost {
    /**
     * Market fields requested by the RecordRouter that bind installs when the subscription has no
     * account summary yet.
     */
    public static final FlagSet fieldSet = new FlagSet(MarketField.CHANGE, MarketField.FROZEN, MarketField.CLOSE_LAST, MarketField.ASK_SIZE, MarketField.BID_SIZE, MarketField.HIGH, MarketField.LOW, MarketField.CHANGE_PERCENT, MarketField.UNDERLYING_CHANGE, MarketField.CHANGE_1H, MarketField.CHANGE_2H, MarketField.CHANGE_3H, MarketField.CHANGE_4H, MarketField.CHANGE_NY, MarketField.CHANGE_CA, MarketField.EXCHANGE, MarketField.EXPIRY, MarketField.MONEYNESS, MarketField.NUM_DAYS, MarketField.OPTION_KEY, MarketField.BREAK_EVEN, MarketField.DAYS_EARNINGS, MarketField.DIVIDENDS, MarketField.IMPLIED_VOLATILITY, MarketField.PE_RATIO, MarketField.HISTORICAL_VOLATILITY, MarketField.MARKET_CAP);
    /**
     * Price keys passed to that same RecordRouter alongside fieldSet.
     */
    public static final TagSet priceKeys = new TagSet("fp", "p", "ap");
    /**
     * Shared formatter for the profit/loss amount in updateLabels; the static block below fixes it
     * at exactly two fraction digits, so 20 formats as "20.00" before any trimming.
     */
    public static final NumberFormat priceFormat = NumberFormat.getNumberInstance(NumberUtils.locale);
    static {
        priceFormat.setMinimumFractionDigits(2);
        priceFormat.setMaximumFractionDigits(2);
    }
    
    public LorreVikActivity activity;
    /**
     * Subscription that owns the order legs, order rules, price source and chart model; bind must
     * assign it before any panel is built.
     */
    public LorreVikSubscription2 parent; // parent subscription
    /**
     * Zero means the exit orders belong to a position, not a parent order; several paths clamp
     * against the other leg only in that case.
     */
    public long parentOrderId;
    public String positionKey;
    public AttachedOrderPanel profitTaker;
    public AttachedOrderPanel stopLoss;
    public View disclaimerView;
    public View advancedView;
    public View createOrdersView;
    /**
     * Absolute quantity multiplied by the price gap to get the profit/loss amount; loadParentOrder
     * keeps the old value when no size can be read.
     */
    public double activeSize;
    public RecordViewHolder exitPanel;
    public View priceSelectHeader;
    public View.OnClickListener headerClickListener;
    /**
     * Currency text shown beside the profit/loss amount; empty until loadParentOrder finds an
     * order or position.
     */
    public String sizeText = "";

    public void bind(LorreVikActivity activity, View parentView, long parentOrderId, String positionKey) {
        this.activity = activity;
        this.parentOrderId = parentOrderId;
        this.positionKey = positionKey;
        // The superclass is attached before parent is read from the activity and before any view
        // lookups below.
        super.attach(activity, parentView);
        parent = activity.getSubscription();
        // The router is installed only while the subscription lacks an account summary; after
        // passing each record change to its superclass it asks the subscription to subscribe to
        // order rules.
        if (parent.getAccountSummary() == null) {
            RecordRouter router = new RecordRouter(this.activity, fieldSet, priceKeys) {
                @Override
                public void onRecordChanged(Record r) {
                    super.onRecordChanged(r);
                    parent.subscribeRules();
                }
            };
            parent.setRecordRouter(router);
        }
        // Panels are built after parent is set because their constructor reads their OrderLeg
        // holders from it.
        profitTaker = new AttachedOrderPanel(parentView, true);
        stopLoss = new AttachedOrderPanel(parentView, false);
        parent.syncHolders();
        // The header view and click listener must exist before ensureExitPanel, which hands both
        // to the RecordViewHolder it creates.
        priceSelectHeader = findView(R.id.chart_price_select_header);
        headerClickListener = (c) -> {
            onPlaceClick(activity, c);
        };
        ensureExitPanel();
        disclaimerView = findView(R.id.disclaimer);
        disclaimerView.setOnClickListener((v) -> {
            onDisclaimerClick(v);
        });
        advancedView = findView(R.id.advanced);
        advancedView.setOnClickListener((v) -> {
            onAdvancedClick(v);
        });
        createOrdersView = findView(R.id.create_orders);
        createOrdersView.setOnClickListener((v) -> {
            onCreateOrdersClick(v);
        });
        // Runs after both panels exist, since it calls their updateLabels.
        loadParentOrder();
        // Posted so the exit panel is bound to the record state on a later UI message, after bind
        // has returned.
        parentView.post(() -> {
            refreshFromParent();
        });
    }

    private void onPlaceClick(LorreVikActivity activity, View c) {
        // Primary-only market data refreshes the order preview in place; other data types open a
        // snapshot dialog for the current record.
        if (isPrimaryOnlyRecord()) {
            parent.refreshOrderPreview();
        } else {
            SnapshotDialog.show(activity, getRecord());
        }
    }

    private void onDisclaimerClick(View v) {
        BaseUIUtil.showTooltip(disclaimerView, AndroidResources.getString(R.string.DISCLAIMER_EXIT_TOOL));
    }

    private void onAdvancedClick(View v) {
        finishWithResult();
    }

    private void onCreateOrdersClick(View v) {
        showPreviewDialog();
    }
    
    private void refreshFromParent() {
        updateExitPanel(parent.getRecordState());
    }

    public final void ensureExitPanel() {
        // The holder is created once; later calls only re-show its details for primary-only data.
        if (exitPanel == null) {
            exitPanel = new RecordViewHolder(activity, priceSelectHeader, headerClickListener,
                    MarketDataAvailability.isPrimaryOnly(getRecord().getMarketDataType()), getRecord());
        }
        if (isPrimaryOnlyRecord()) {
            exitPanel.showDetails();
        }
    }

    public final void updateExitPanel(Record r) {
        RecordViewHolder panel = exitPanel;
        if (panel != null) {
            panel.bindRecord(r);
        }
    }

    /**
     * Returns RESULT_OK with the subscription's intent, or RESULT_CANCELED when it builds none,
     * then closes the screen through the back action.
     */
    public final void finishWithResult() {
        Intent intent = parent.buildResultIntent();
        if (intent != null) {
            activity.setResult(Activity.RESULT_OK, intent);
        } else {
            activity.setResult(Activity.RESULT_CANCELED);
        }
        activity.onBackPressed();
    }

    /**
     * Takes the active size and currency from the parent order, or from the position when there is no parent order.
     */
    public void loadParentOrder() {
        // With a parent order, its size and currency win. Without one, the position size is parsed
        // from the record only when parentOrderId is zero; a nonzero id with no loaded order
        // changes nothing.
        OrderStatusSubscription parentOrder = parent.getCurrentParentOrder();
        if (parentOrder != null) {
            Number n = parentOrder.getSize();
            if (n != null) {
                activeSize = n.doubleValue();
            } else {
                CommonUtils2.logWarning("onParentOrderLoaded: null order ActiveSize");
            }
            // The currency is taken even when the size was null, so the labels refresh with the
            // previous activeSize.
            sizeText = parentOrder.getOrderCurrency();
            profitTaker.updateLabels();
            stopLoss.updateLabels();
        } else {
            if (parentOrderId == 0) {
                Record r = getRecord();
                String sizeStr = PositionSectionViewHolder.resolveSymbolText(r, positionKey);
                Double size = NumberUtils.parseDoubleSafe(sizeStr);
                if (size != null) {
                    // The absolute value is used, so a short position of -300 gives activeSize 300
                    // and the profit/loss direction comes only from the sign of the price gap.
                    activeSize = Math.abs(size);
                    sizeText = r.getCurrency();
                    profitTaker.updateLabels();
                    stopLoss.updateLabels();
                } else {
                    CommonUtils2.logWarning("no position in record/allocation");
                }
            }
        }
    }

    /**
     * Lets a caller on any thread apply the chart mode; the view and label changes run on the UI
     * thread.
     */
    public void applyChartModeOnUi() {
        activity.runOnUiThread(() -> {
            applyChartMode();
        });
    }

    private void applyChartMode() {
        ChartAdapter chart = getChart();
        if (chart != null) {
            // The mode change also changes whether panels show probabilities, so both panels
            // refresh their labels afterwards.
            chart.getChartView().mode(parent.getViewContext().getMode());
            profitTaker.updateLabels();
            stopLoss.updateLabels();
        }
    }

    public final void syncParent() {
        // Asks the subscription for fresh price probabilities after a leg's price changed through
        // the editor or the chart.
        parent.requestPriceProbability();
    }

    public void onSaveChartState(Bundle state) {
        if (getChart() != null) {
            getChart().saveState(state);
        }
    }

    public void onRestoreChartState(Bundle state) {
        if (getChart() != null) {
            getChart().restoreState(state);
        }
    }

    public final void showPreviewDialog() {
        // Focus is cleared first so a price still being typed is committed before the preview
        // opens.
        profitTaker.clearPriceFocus();
        stopLoss.clearPriceFocus();
        // The dialog opens only once order rules have arrived; before that the click is logged and
        // dropped.
        if (parent.hasRules()) {
           activity.showDialog(175);
        } else {
            CommonUtils2.logWarning("preview click ignored - OrderRulesLoaded not yet loaded");
        }
    }

    public final boolean isPrimaryOnlyRecord() {
        return MarketDataAvailability.isPrimaryOnly(getRecord().getMarketDataType());
    }

    /**
     * Buttons are enabled only when a price source exists, the parent order is still usable and at
     * least one leg is attached.
     */
    public void updateButtons() {
        OrderSummary p = parent.getPriceSource();
        boolean enabled = false;
        if (p == null) {
            CommonUtils2.logWarning("updateButtons ignored: lorreVikParent not yet initialized");
        } else {
            OrderStatusSubscription currOrder = parent.getCurrentParentOrder();
            // Because && binds tighter than ||, the order passes when it has no id, or its status
            // is not "Cancelled", or it has a nonzero cumulative fill; a cancelled order with a
            // fill of 0 disables everything, one with a fill of 5 does not. With a null id the
            // current order is never read.
            if (p.orderId() == null || !CommonUtils2.equalStrings("Cancelled", currOrder.getOrdStatus()) || currOrder.getCumFill() != null && currOrder.getCumFill().doubleValue() != 0.0) {
                if (parent.getProfitTakerHolder().isAttached() || parent.getStopLossHolder().isAttached()) {
                    enabled = true;
                }
            }
        }
        profitTaker.setAttachEnabled(enabled);
        stopLoss.setAttachEnabled(enabled);
        advancedView.setEnabled(enabled);
        createOrdersView.setEnabled(enabled);
    }

    public void resetExitPanel() {
        RecordViewHolder panel = exitPanel;
        if (panel != null) {
            panel.updateEnableState();
        }
    }

    @Override
    public ChartAdapter createChart(ViewGroup parent) {
        // The ViewGroup parameter shadows the parent field, so the subscription is fetched again
        // through the activity, and the chart starts in that chart view's current mode.
        ChartSubscription lorreVikChartController = activity.getSubscription().getChartSubscription();
        ChartView.Mode currMode = lorreVikChartController.getChartViewInstance().getMode();
        ChartAdapter chart = new ChartAdapter(activity, parent, true, lorreVikChartController, currMode, getRecord()) {
            @Override
            public void onLineEvent(ChartTraderLine line, MotionEvent mevent) {
                // Dragging a limit-priced line moves the profit taker; any other line type moves
                // the stop loss.
                AttachedOrderPanel panel = line.getPriceType() == ChartTraderLinePriceType.limit ? profitTaker : stopLoss;
                panel.attachToLine(line);
            }
        };
        return chart;
    }

    @Override
    public ChartSubscription getChartController() {
        return parent.getChartSubscription();
    }

    /**
     * After the superclass stores the record, the exit panel is created if missing, the order
     * helper resumes for primary-only data, and the panel is rebound to the current record state.
     */
    @Override
    public void updateRecord(Record r) {
        super.updateRecord(r);
        ensureExitPanel();
        if (MarketDataAvailability.isPrimaryOnly(r.getMarketDataType())) {
            parent.resumeOrderHelper();
        }
        updateExitPanel(parent.getRecordState());
    }

    /**
     * One attached child order's controls, bound to a single OrderLeg and tinted with the positive
     * or negative theme color depending on which leg it shows.
     */
    public class AttachedOrderPanel {
        public final OrderLeg attachOrder;
        public final View root;
        public final SwitchCompat attachSwitch;
        public final TextView profitLossLabel;
        public final TextView profitLossValue;
        public final TextView priceOffsetView;
        public final View triangleView;
        public final TriangleDrawable triangle;
        public final View priceLabel;
        public final LorreVikPriceEditor priceEditor;
        public final View priceUp;
        public final View priceDown;
        public final View probabilityPanel;
        public final TextView probabilityValue;
        public final int color;
        public PriceEditorAdapter priceAdapter;
        public boolean suppressSelection;

        public AttachedOrderPanel(View parentView, boolean isProfitTaker) {
            root = parentView.findViewById(isProfitTaker ? R.id.profit_taker : R.id.stop_loss);
            // Posted so the labels are recomputed once the panel has been laid out.
            root.post(() -> {
                refreshOnLayout();
            });
            color = BaseUIUtil.getThemeColorForView(parentView, isProfitTaker ? R.attr.positive : R.attr.negative);
            attachOrder = parent.getHolder(isProfitTaker);
            boolean isAttached = attachOrder.isAttached();
            attachSwitch = root.findViewById(R.id.attach_order_switch);
            // The switch takes the holder's state before its listener is installed, so this
            // initial setChecked does not run onAttachChecked.
            attachSwitch.setChecked(isAttached);
            tintSwitch();
            attachSwitch.setOnCheckedChangeListener((button, checked) -> {
                onAttachChecked(button, checked);
            });
            TextView attachLabel = root.findViewById(R.id.switch_label);
            attachLabel.setText(AndroidResources.getString(isProfitTaker ? R.string.PROFIT_TAKER : R.string.STOP_LOSS));
            // Tapping the text label toggles the switch, which reaches onAttachChecked through the
            // listener.
            attachLabel.setOnClickListener((c) -> {
                onLabelClick(c);
            });
            profitLossLabel = root.findViewById(R.id.profit_loss_label);
            profitLossLabel.setText(AndroidResources.getString(isProfitTaker ? R.string.PROFIT_ : R.string.LOSS_));
            profitLossValue = root.findViewById(R.id.profit_loss_value);
            profitLossValue.setTextColor(color);
            priceOffsetView = root.findViewById(R.id.price_offset);
            priceOffsetView.setTextColor(color);
            triangleView = root.findViewById(R.id.triangle);
            triangle = new TriangleDrawable(color);
            triangleView.setBackground(triangle);
            priceLabel = root.findViewById(R.id.price_label);
            priceEditor = root.findViewById(R.id.price_value);
            priceEditor.setEditable(true);
            priceEditor.setOnItemSelectedListener((editor, pos) -> {
                onPriceItemSelected(editor, pos);
            });
            priceEditor.setOnUnknownTextListener((price) -> {
                onPriceTextSelected(price);
            });
            priceUp = root.findViewById(R.id.price_up);
            // Each arrow gets its own listener so holding it keeps stepping in one direction.
            priceUp.setOnTouchListener(new RepeatTouchListener(true));
            priceDown = root.findViewById(R.id.price_down);
            priceDown.setOnTouchListener(new RepeatTouchListener(false));
            probabilityPanel = root.findViewById(R.id.probability_panel);
            probabilityValue = root.findViewById(R.id.probability_value);
            updateLabels();
        }

        private void refreshOnLayout() {
            updateLabels();
        }

        private void onAttachChecked(CompoundButton button, boolean isChecked) {
            // Order matters: the leg state changes first, then the price is clamped against the
            // other leg for positions, the buttons are re-evaluated, the legs are synced and the
            // labels refreshed.
            attachOrder.setAttached(isChecked);
            if (parentOrderId == 0) {
                clampAttachPrice();
            }
            updateButtons();
            parent.syncHolders();
            updateLabels();
        }

        private void onLabelClick(View view) {
            attachSwitch.toggle();
        }

        /**
         * Applies a price picked from the adapter list, closes the popup and then requests new
         * probabilities.
         */
        private void onPriceItemSelected(TwsSpinnerEditor editor, int pos) {
            CommonUtils2.logMessageWithFlag("onItemSelected: " + editor.getSelection(), true);
            applyEditorSelection();
            priceEditor.hidePopup();
            priceEditor.clearFocus();
            syncParent();
        }

        /**
         * Handles free text that matches no adapter entry: the text is stored as the leg price
         * unparsed and marked as edited, then clamped and synced like a picked value.
         */
        private void onPriceTextSelected(CharSequence price) {
            CommonUtils2.logMessageWithFlag("onNonAdapterValueSelected: " + price, true);
            priceEditor.hidePopup();
            priceEditor.clearFocus();
            attachOrder.setPriceText(price.toString());
            attachOrder.setPriceEdited(true);
            if (parentOrderId == 0) {
                clampAttachPrice();
            }
            updateLabels();
            parent.syncHolders();
        }

        /**
         * The leg takes its new price from the dragged line, formatted by the view context's price
         * rule helper.
         */
        public void attachToLine(ChartTraderLine line) {
            PriceFormatter priceFormat = parent.getViewContext().getPriceRuleHelper();
            attachOrder.updateFromLine(line, priceFormat);
            updateLabels();
            syncParent();
        }

        /**
         * Auto-repeat for the price arrows: the first step fires on touch down, repeats start
         * after 400 ms, and each repeat shortens the delay by 20% with a 50 ms floor while the
         * step grows by 7%. Traced: delays go 320, 256, 205, ... and reach the floor on the 10th
         * repeat; the step, cast to int, stays 1 until the 11th repeat, where 1.07 to the 11th is
         * about 2.1 and steps become 2.
         */
        public class RepeatTouchListener implements View.OnTouchListener {
            public Handler repeatHandler = new Handler();
            public double repeatDelay = 400;
            public double repeatStep = 1;
            public View touchedView;
            public Runnable repeatRunnable = new Runnable() {
                @Override
                public void run() {
                    // Stops repeating once the finger is up or the view is disabled; the next run
                    // is scheduled before the price changes.
                    if (touchedView != null && touchedView.isEnabled()) {
                        repeatDelay = Math.max(repeatDelay * 0.8, 50);
                        repeatHandler.postDelayed(this, (long) repeatDelay);
                        addDeltaToPrice(increase, (int) repeatStep);
                        repeatStep *= 1.07;
                    }
                }
            };
            public boolean increase;

            public RepeatTouchListener(boolean increase) {
                this.increase = increase;
            }

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    // Resets the acceleration so every press starts slowly, and removes any
                    // pending run so only one repeat chain exists.
                    case MotionEvent.ACTION_DOWN: {
                        repeatStep = 1;
                        repeatDelay = 400;
                        repeatHandler.removeCallbacks(repeatRunnable);
                        repeatHandler.postDelayed(repeatRunnable, (long) repeatDelay);
                        touchedView = v;
                        v.setPressed(true);
                        addDeltaToPrice(increase, (int) repeatStep);
                        return true;
                    }
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP: {
                        repeatHandler.removeCallbacks(repeatRunnable);
                        if (touchedView != null) {
                            touchedView.setPressed(false);
                        }
                        touchedView = null;
                        return true;
                    }
                    // Moving outside the view stops the repeats and clears the pressed look but
                    // keeps touchedView until up or cancel; moves inside are not consumed.
                    case MotionEvent.ACTION_MOVE: {
                        if (isOutsideTouch(v, event)) {
                            repeatHandler.removeCallbacks(repeatRunnable);
                            if (touchedView != null) {
                                touchedView.setPressed(false);
                            }
                            return true;
                        } else {
                            return false;
                        }
                    }
                }
                return false;
            }
        }

        /**
         * Event coordinates are relative to the view, so for a 100-pixel-wide view an x of -3 or
         * 101 counts as outside; edges count as inside.
         */
        public final boolean isOutsideTouch(View view, MotionEvent evt) {
            int height = view.getMeasuredHeight();
            int width = view.getMeasuredWidth();
            float x = evt.getAxisValue(MotionEvent.AXIS_X);
            float y = evt.getAxisValue(MotionEvent.AXIS_Y);
            return x < 0 || x > width || y < 0 || y > height;
        }

        /**
         * Change price by given number of deltas.
         */
        public final void addDeltaToPrice(boolean increase, int delta) {
            // Steps the price by delta increments of the size that applies at the current price,
            // then clamps it by the order's price rules and against the source price.
            PriceFormatter priceHelper = parent.getViewContext().getPriceRuleHelper();
            // get attach price
            String attachOrderPriceStr = attachOrder.getPriceText();
            Double attachOrderPrice = priceHelper.parsePrice(attachOrderPriceStr);
            if (attachOrderPrice == null) {
                CommonUtils2.logErrorMessage("addDeltaToPrice ignored: invalid attachOrderPriceStr=" + attachOrderPriceStr);
                return;
            }
            // get parent order/last price
            OrderSummary sourceOrder = parent.getPriceSource();
            Double sourcePrice = priceHelper.parsePrice(sourceOrder.getPriceText());
            // increase/decrease price
            double priceOffset = priceHelper.getPriceIncrement(attachOrderPrice) * delta;
            double newPrice = increase ? attachOrderPrice + priceOffset : attachOrderPrice - priceOffset;
            // Without order rules the step is dropped entirely, even though the new price was
            // already computed.
            OrderRulesResponse rules = parent.getOrderRules();
            if (rules == null) {
                CommonUtils2.logWarning("addDeltaToPrice ignored: order rules not yet loaded");
                return;
            }
            PriceRule priceRule = rules.getPriceRules();
            // A negative result becomes 0 when negatives are not allowed; a 0 that is also
            // disallowed becomes one increment.
            if (newPrice < 0 && !priceRule.allowsNegative()) {
                newPrice = 0;
            }
            if (newPrice == 0 && !priceRule.allowsZero() && !priceRule.allowsNegative()) {
                newPrice = priceHelper.getPriceIncrement(attachOrderPrice);
            }
            // With a parent order the leg may not cross the source price. Example: source 100.00,
            // leg 100.02, increment 0.01, delta 3 gives 99.99; the gap of -0.01 is below half the
            // offset (0.015), so the price is set to 100.01 instead.
            if (parentOrderId != 0 && sourcePrice != null) {
                if (attachOrderPrice > sourcePrice) {
                    // keep the price above the source price
                    if (!increase && (newPrice - sourcePrice < priceOffset / 2.0)) {
                        newPrice = sourcePrice + priceHelper.getPriceIncrement(attachOrderPrice);
                    }
                } else {
                    // keep the price below the source price
                    if (increase && (sourcePrice - newPrice < priceOffset / 2.0)) {
                        newPrice = sourcePrice - priceHelper.getPriceIncrement(attachOrderPrice);
                    }
                }
            }
            String newPriceStr = priceHelper.formatPrice(newPrice);
            attachOrder.setPriceText(newPriceStr);
            attachOrder.setPriceEdited(true);
            // Positions have no source-price clamp; instead the price is kept clear of the other
            // attached leg.
            if (parentOrderId == 0) {
                clampAttachPrice();
            }
            updateLabels();
            parent.syncHolders();
        }

        /**
         * Runs only when the other leg is attached and all three prices parse; the increment is
         * taken at the other leg's price.
         */
        public final void clampAttachPrice() {
            OrderLeg other = attachOrder.isProfitTaker() ? parent.getStopLossHolder() : parent.getProfitTakerHolder();
            if (other.isAttached()) {
                PriceFormatter helper = parent.getViewContext().getPriceRuleHelper();
                Double attachPrice = helper.parsePrice(attachOrder.getPriceText());
                Double otherPrice = helper.parsePrice(other.getPriceText());
                Double sourcePrice = helper.parsePrice(parent.getPriceSource().getPriceText());
                if (attachPrice != null && otherPrice != null && sourcePrice != null) {
                    double boardLot = helper.getPriceIncrement(otherPrice);
                    // isTipOk holds for a SELL profit taker or a BUY stop loss; then this leg must
                    // sit at least one increment above the other, otherwise at least one increment
                    // below. Example: other at 50.00 with increment 0.05, a leg at 50.02 moves to
                    // 50.05 when isTipOk, else to 49.95.
                    boolean isTipOk = (attachOrder.isProfitTaker() && OrderSide.fromCode(attachOrder.getOrderRecord().getSide()) == OrderSide.SELL)
                            || (!attachOrder.isProfitTaker() && OrderSide.fromCode(attachOrder.getOrderRecord().getSide()) == OrderSide.BUY);
                    if (isTipOk) {
                        if (attachPrice < otherPrice + boardLot) {
                            attachOrder.setPriceText(helper.formatPrice(otherPrice + boardLot));
                        }
                    } else if (attachPrice > otherPrice - boardLot) {
                        attachOrder.setPriceText(helper.formatPrice(otherPrice - boardLot));
                    }
                }
            }
        }

        public void clearPriceFocus() {
            priceEditor.clearFocus();
        }

        /**
         * The adapter is built once, after order rules arrive; until then every updateLabels
         * retries.
         */
        public final void ensurePriceAdapter() {
            if (priceAdapter == null) {
                OrderRulesResponse rules = parent.getOrderRules();
                if (rules != null) {
                    PriceRule priceRules = rules.getPriceRules();
                    // Falls back to a 0.01 step when the leg has no order record; otherwise the
                    // increment is taken at the order's price, parsed through the price rules.
                    double tick = 0.01;
                    OrderRecord o = attachOrder.getOrderRecord();
                    if (o != null) {
                        tick = parent.getViewContext().getPriceRuleHelper().getPriceIncrement(priceRules.parseDoubleOrMax(o.getPrice()));
                    }
                    priceAdapter = new PriceEditorAdapter(activity, priceRules, tick);
                    priceEditor.setAdapter(priceAdapter);
                }
            }
        }

        public final void applyEditorSelection() {
            // Returns early while setPriceText is pushing a price into the editor, so that
            // programmatic selection is not written back to the leg.
            if (suppressSelection) {
                return;
            }
            Double selectionPrice = priceEditor.getSelection();
            if (selectionPrice != null) {
                PriceFormatter helper = parent.getViewContext().getPriceRuleHelper();
                String selectionStr = helper.formatPrice(selectionPrice);
                attachOrder.setPriceText(selectionStr);
                attachOrder.setPriceEdited(true);
                if (parentOrderId == 0) {
                    clampAttachPrice();
                }
                updateLabels();
                parent.syncHolders();
            }
        }

        public void setAttachEnabled(boolean enabled) {
            attachSwitch.setEnabled(enabled);
        }

        /**
         * Special set attach price: don't propagate selection back to parent.
         */
        public final void setPriceText(String priceStr) {
            // The flag is set only around the setSelection call; any applyEditorSelection made
            // during it returns early without editing or syncing the leg.
            suppressSelection = true;
            priceEditor.setSelection(priceStr);
            suppressSelection = false;
        }

        public final void tintSwitch() {
            // Each state row pairs with the color at the same index: an unchecked row (negative
            // attribute) and a checked row.
            int[][] states = new int[][]{
                    // Unchecked state
                    new int[]{-android.R.attr.state_checked},
                    // Checked state
                    new int[]{android.R.attr.state_checked},
            };
            int[] colorsA = new int[]{
                    // Unchecked color
                    Color.GRAY,
                    // Checked color
                    color
            };
            int[] colorsB = new int[]{
                    // Unchecked color
                    Color.LTGRAY,
                    // Checked color
                    ColorUtils.blendARGB(color, Color.LTGRAY, 0.5f)
            };
            DrawableCompat.setTintList(DrawableCompat.wrap(attachSwitch.getThumbDrawable()), new ColorStateList(states, colorsA));
            DrawableCompat.setTintList(DrawableCompat.wrap(attachSwitch.getTrackDrawable()), new ColorStateList(states, colorsB));
        }

        /**
         * Refreshes the panel from the leg's order record; nothing changes while the record is
         * null.
         */
        public final void updateLabels() {
            OrderRecord o = attachOrder.getOrderRecord();
            if (o != null) {
                ensurePriceAdapter();
                String priceStr = o.getPrice();
                ChartTraderModel chartModel = parent.getViewContext();
                // The price controls show only when the leg is attached and has a non-empty price.
                boolean enabled = CommonUtils2.isNotEmpty(priceStr) && attachOrder.isAttached();
                // Probabilities are hidden in the mode without a parabola even when the leg holds
                // an entry.
                boolean hasParabola = chartModel.getMode() != ChartView.Mode.lorreVikNoParabola;
                ProbabilityEntry pe = hasParabola ? attachOrder.getProbabilityEntry() : null;
                // VISIBLE with a value, INVISIBLE to keep the space when enabled without an entry,
                // GONE when the leg is disabled.
                if (enabled && pe != null) {
                    probabilityValue.setText(pe.getFormattedProbability());
                    probabilityPanel.setVisibility(View.VISIBLE);
                } else if (enabled) {
                    probabilityPanel.setVisibility(View.INVISIBLE);
                } else {
                    probabilityPanel.setVisibility(View.GONE);
                }
                BaseUIUtil.setVisible(triangleView, enabled);
                BaseUIUtil.setVisible(profitLossValue, enabled);
                BaseUIUtil.setVisible(priceOffsetView, enabled);
                BaseUIUtil.setVisible(priceEditor, enabled);
                BaseUIUtil.setVisible(priceUp, enabled);
                BaseUIUtil.setVisible(priceDown, enabled);
                // The arrows are re-enabled on every refresh, whatever their visibility.
                priceUp.setEnabled(true);
                priceDown.setEnabled(true);
                BaseUIUtil.setVisible(profitLossLabel, enabled);
                BaseUIUtil.setVisible(priceLabel, enabled);
                OrderSummary sourceOrder = parent.getPriceSource();
                if (sourceOrder != null && enabled) {
                    // Goes through setPriceText so showing the stored price does not mark it as a
                    // user edit.
                    setPriceText(priceStr);
                    PriceFormatter priceHelper = chartModel.getPriceRuleHelper();
                    Double sourcePrice = priceHelper.parsePrice(sourceOrder.getPriceText());
                    Double attachPrice = priceHelper.parsePrice(priceStr);
                    if (sourcePrice != null && attachPrice != null) {
                        double diffPrice = attachPrice - sourcePrice;
                        boolean isBuySide = OrderSide.fromCode(sourceOrder.side()).isBuySide();
                        // Profit when the attach price moves in favour of the source side: a buy
                        // source with a higher attach price gives profit; a sell source with a
                        // higher attach price gives loss.
                        boolean isProfit = isBuySide == (diffPrice >= 0);
                        triangle.setDirection(diffPrice >= 0 ? TriangleDrawable.Direction.NORTH : TriangleDrawable.Direction.SOUTH);
                        triangleView.invalidate();
                        profitLossLabel.setText(AndroidResources.getString(isProfit ? R.string.PROFIT_ : R.string.LOSS_));
                        diffPrice = Math.abs(diffPrice);
                        String diffPriceStr = priceHelper.formatPrice(diffPrice);
                        priceOffsetView.setText(diffPriceStr);
                        // Continuing the example with activeSize 10: 10 × 2 = 20 formats as
                        // "20.00", the trailing ".00" is trimmed to "20", and the text becomes "20
                        // USD", or "USD 20" in right-to-left layouts. The trim applies only when
                        // the formatted text ends in a period and two zeros.
                        double sizePrice = activeSize * diffPrice;
                        String sizePriceStr = priceFormat.format(sizePrice);
                        if (sizePriceStr.endsWith(".00")) {
                            sizePriceStr = sizePriceStr.substring(0, sizePriceStr.length() - 3);
                        }
                        String result = BaseUIUtil.isRtl() ? sizeText + " " + sizePriceStr : sizePriceStr + " " + sizeText;
                        profitLossValue.setText(result);
                        // The leg keeps the profit flag and text, and is marked a limit leg when
                        // its order type code equals the limit token's code.
                        attachOrder.setLabelState(isProfit, result);
                        attachOrder.setLimitLeg(CommonUtils2.equalStrings(o.getOrderType(), OrderTypeToken.limitToken.getCode()));
                    }
                }
                // Requested because visibility and text changes above can change the panel's size.
                root.requestLayout();
            }
        }
    }
}
