/*
 * Keeps the set of horizontal trading lines drawn on a chart (order, attach, position, alert and
 * price lines) in chartLines, guarded by synchronized blocks on that list, and rebuilds them from
 * several sources: live order rows in syncWithOrders, status updates in onOrderUpdate, alert ids
 * through AlertListener, the order entry state in onOeChange and the exit tool summary in
 * syncFromExitTool. onTouch works on a copy of the drawn lines and moves focus, touch and drag
 * state between them while following one active pointer. Most changes end in notifyLineListeners,
 * which passes a null line and event to every LineListener. A finished drag or tap instead reaches
 * the listeners with its line and event while dispatching is set, and onOeChange returns early
 * during that callback. Once a base price and an estimated min/max range are known, draw also
 * paints that range as a filled parabola that widens to the right of the last bar.
 */
package atws.shared.chart;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Shader;
import android.view.MotionEvent;

import account.AllocationAccount;

import alert.AlertsStorage;
import alert.OrderDetails;

import app.chart.model.ChartDataSource;
import app.chart.model.ChartPlotArea;
import app.chart.model.EstimatedPriceListener;
import app.chart.model.Scaler;

import app.contract3.ComboContract;
import app.contract3.SecType;

import app.ids.StringIds;

import app.jaltavio.LiveOrderRow;

import app.model.BaseRow;

import app.resources.AndroidResources;

import app.text.tags.FixTags;
import app.text.tags.FixTags.FixTagDescription;

import common.BaseUtils;

import atws.shared.activity.orders.OrderLeg;
import atws.shared.app.Account;
import atws.shared.activity.orders.OrderEntryDataHolder;
import atws.shared.activity.orders.OrderSummary;
import atws.shared.util.BaseUIUtil;

import control.Control;
import control.OrderSide;
import control.PriceRule;
import control.Record;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import orders.KeyedCallback;
import orders.OrderRecord;
import orders.OrderRulesResponse;
import orders.OrderStatusChecker;
import orders.OrderStatusSubscription;
import orders.OrderTypeToken;

import utils.NumberUtils;

import static atws.shared.chart.ChartTraderLinePriceType.limit;
import static atws.shared.chart.ChartTraderLinePriceType.priceCap;
import static atws.shared.chart.ChartTraderLinePriceType.stop;
import static atws.shared.chart.ChartTraderLinePriceType.trigger;
import static atws.shared.chart.ChartTraderLineType.alert;
import static atws.shared.chart.ChartTraderLineType.attach_order;
import static atws.shared.chart.ChartTraderLineType.order;
import static atws.shared.chart.ChartTraderLineType.position;
import static common.BaseUtils.equalObjects;
import static common.BaseUtils.isEmpty;
import static common.BaseUtils.isNotEmpty;
import static utils.CommonUtils2.booleanOrDefault;
import static utils.CommonUtils2.isNullOrSpecialDouble;
import static utils.CommonUtils2.logDebug;
import static utils.CommonUtils2.logErrorMessage;
import static utils.CommonUtils2.logMessage;
import static utils.CommonUtils2.logMessageWithFlag;
import static utils.CommonUtils2.logWarning;

/**
 * Model for the chart trader lines shown in ChartView.
 */
public class ChartTraderModel {

    // price lines shown for each supported order type
    public static final Map<OrderTypeToken, List<ChartTraderLinePriceType>> orderTypeLinePriceTypes;
    static {
        // The list order matters to onOeChange: index 0 is the primary line, which is added last
        // and focused by default. For stopLimitToken that is the stop line, with limit secondary.
        // A token absent from the map makes getLinePriceTypes return null, which onOeChange logs
        // as unsupported.
        orderTypeLinePriceTypes = new HashMap<>();
        orderTypeLinePriceTypes.put(OrderTypeToken.limitToken, Collections.singletonList(limit));
        orderTypeLinePriceTypes.put(OrderTypeToken.stopToken, Collections.singletonList(stop));
        orderTypeLinePriceTypes.put(OrderTypeToken.stopLimitToken, Arrays.asList(stop, limit));
        orderTypeLinePriceTypes.put(OrderTypeToken.marketIfTouchedToken, Collections.singletonList(trigger));
        orderTypeLinePriceTypes.put(OrderTypeToken.limitIfTouchedToken, Arrays.asList(trigger, limit));

        orderTypeLinePriceTypes.put(OrderTypeToken.trailingStopToken, Collections.singletonList(stop));
        orderTypeLinePriceTypes.put(OrderTypeToken.relativeToken, Collections.singletonList(limit));
        orderTypeLinePriceTypes.put(OrderTypeToken.limitOnCloseToken, Collections.singletonList(limit));

        orderTypeLinePriceTypes.put(OrderTypeToken.midPriceToken, Collections.singletonList(priceCap));
        orderTypeLinePriceTypes.put(OrderTypeToken.trailingStopLimitToken, Arrays.asList(stop, ChartTraderLinePriceType.limit));
    }

    /**
     * Positions for the three colours from getGradientColors. drawParabola spans the gradient from
     * the upper to the lower edge of the shape at its right end, so the same-side colour sits at
     * the top, transparent at the middle and the opposite colour at the bottom.
     */
    public static final float[] s_gradientStops = {
            0,
            0.5f,
            1};

    /**
     * Added to the current time in requestEstimatedPriceRange to form the absolute expiration that
     * is sent with the request.
     */
    public static final long ESTIMATE_TIMEOUT_MS = TimeUnit.DAYS.toMillis(30);

    /**
     * The horizon of a price probability request, added to the request time as the estimated
     * price range request adds ESTIMATE_TIMEOUT_MS: the probability is asked over the same horizon
     * as the range the chart draws.
     */
    public static final long PROBABILITY_TIMEOUT = ESTIMATE_TIMEOUT_MS;

    /**
     * Static, so it switches debug output for every model instance at once. It is read through
     * isDebugLogging and isDebugLog.
     */
    public static boolean debugLogging = false;
    /**
     * Static counter, decremented after each use. Locally created lines (price, position, and
     * attach legs without an order id) therefore get the ids -1, -2, -3 and so on, shared across
     * all instances.
     */
    public static long nextLocalLineId = -1;

    public final AlertsStorage alertManager;

    /**
     * Set in syncFromExitTool when the summary has no order id. While it is true,
     * restrictAttachLinePrice skips the one-increment gap from the parent price, and processUp
     * runs adjustAttachLines after each drag.
     */
    public boolean newOrderPending;

    /**
     * Parsed from the summary's extra info in syncFromExitTool. addPositionLine draws nothing
     * while it is null.
     */
    public Double positionAveragePrice;

    /**
     * matches() must cover the whole description: a word-or-dot token, an optional space, >= or
     * <=, an optional space, then the number captured in group 1. For example, "AAPL >= 150.25"
     * matches with group 1 "150.25", but a description with text after the number does not, and
     * updateAlertLines then drops its line.
     */
    public final Pattern alertPricePattern = Pattern.compile("[\\w\\.]+\\s?[\\>\\<]=\\s?(\\d+.?\\d*)"); // assume first number is the price

    /**
     * Divisor applied to the y scaler's source min and max in guessPrice to turn them into prices.
     * It is also passed to every drag, finishDrag and cancelDrag call on a line.
     */
    public long chartTimestamp;
    /**
     * Stays null until setYScaler runs. Until then, guessPrice cannot fall back to the chart
     * range, and drags receive a null scaler.
     */
    public Scaler lastYScaler;

    /**
     * Last price at the time the estimated range was requested. While it is non-null,
     * requestEstimatedPriceRange sends no new request, and draw needs it to place the parabola's
     * apex.
     */
    public Double basePrice;
    /**
     * Set lazily by initParabolaStart to the last index of the data source and cleared by
     * notifyChartRequested.
     */
    public Integer parabolaStartTickIndex; // in terms of absolute tick index
    /**
     * Filled by the estimated price listener. A failed parse leaves the value null, and
     * drawParabola and getEstimatedPriceRange do nothing unless both values are set.
     */
    public Double estMinPrice, estMaxPrice;

    /**
     * Three states: null until the record reports a value, then TRUE or FALSE. Only TRUE lets
     * requestEstimatedPriceRange send a request.
     */
    public Boolean estimatedPriceRangeAvailable;

    /**
     * Buffers reused across draws. They are reallocated only when the point count changes, which
     * follows from the number of visible bars.
     */
    public int parabolaPointCount;
    public float[] parabolaXs;
    public float[] parabolaUpperYs;
    public float[] parabolaLowerYs;
    /**
     * Built on the first draw from the skin and the order side at that moment, then reused on
     * later draws.
     */
    public int[] gradientColors;

    public boolean enabled = false;

    /**
     * A copy-on-write set, so a listener may add or remove listeners while dispatchLineEvent
     * iterates. Adding the same listener twice has no effect.
     */
    public final Set<LineListener> lineListeners = new CopyOnWriteArraySet<>();

    /**
     * Master list of lines. Writers lock on it. Order matters: findLineAt scans from the end, so
     * later lines win a touch, while findFocusedLine returns the first focused line.
     */
    public final List<ChartTraderLine> chartLines = new ArrayList<>();
    /**
     * The lines the view reports as drawn, set through setFilteredLines or setDrawnLines. When it
     * is non-null, touch handling uses it instead of chartLines, so removals of order lines are
     * mirrored into it.
     */
    public List<ChartTraderLine> filteredLines = new ArrayList<>();

    public Record record;

    /**
     * Decides which order types and statuses get lines and whether order lines can be moved.
     * checkEstimatedPriceRangeAvailable can replace it with lorreVikNoParabola.
     */
    public ChartView.Mode mode;
    /**
     * Replaced rather than changed: each new price rule or order rule set builds a new formatter
     * from the rule and the previous formatter.
     */
    public PriceFormatter priceFormatter = new PriceFormatter(PriceRule.getDefault(), null);

    /**
     * The line being dragged, set in processDown when a movable line is hit and cleared on up or
     * cancel. onOeChange re-adds this same object instead of creating a new price line, so the
     * drag state is kept.
     */
    public ChartTraderLine draggedLine;

    /**
     * True only while notifyListenersWithEvent is calling listeners. An onOeChange call made from
     * inside such a callback returns without rebuilding the price lines.
     */
    public boolean dispatching;

    /**
     * Set only by the first non-null id that onOeChange receives. syncWithOrders then skips that
     * order when creating lines.
     */
    public Long editedOrderId;

    /**
     * Last touched line
     */
    public ChartTraderLine touchedLine;

    /**
     * Compared by reference in onOeChange. A different token moves focus to the new type's primary
     * line.
     */
    public OrderTypeToken lastOrderTypeToken;
    public OrderSide orderSide;
    /**
     * Parent order price from the exit tool. Attach lines are bounded relative to it.
     */
    public Double dominantPrice;

    /**
     * The pointer that drives moves. It is set on the first down, moved to the other pointer on
     * pointer-up, and reset on up or cancel.
     */
    public int activePointerId = MotionEvent.INVALID_POINTER_ID; // Keeps track of the currently followed touch point
    /**
     * Last order entry state, kept so syncWithOrderEntry can replay it, for example after a chart
     * response or once the y scaler is known.
     */
    public OrderEntryDataHolder dataHolder;

    /**
     * When false, syncWithOrders treats the order list as empty, so every existing order line
     * finds no match and is removed.
     */
    public boolean showJaltaVio;
    /**
     * Non-null once subscribeForAlerts has run; unsubscribeForAlerts checks it before
     * unsubscribing.
     */
    public KeyedCallback<Long> alertCallback;

    /**
     * Adds the default limit line only when enabled. The result is dropped and no listener is
     * notified here.
     */
    public void checkDefaultLine() {
        addDefaultLineIfEnabled();
    }

    public ChartTraderModel(ChartView.Mode mode) {
        this.mode = mode;
        // The alerts storage comes from the Control singleton and is later used to look up alert
        // descriptions by id.
        alertManager = Control.getInstance().getAlertsStorage();
    }

    // should be called before creating chart request
    public static boolean isChartTraderSupported(Record r) {
        // A null record counts as unsupported, so syncWithOrders removes all order lines while no
        // record is set.
        if (r == null) {
            return false;
        }

        return Account.isAccountAllowed(r) && isSupportedContract(r) && !r.isFlaggedRecord();
    }

    /**
     * Supported: not a combo, bond or index, of a known secType and with the U1 flag set
     */
    public static boolean isSupportedContract(Record record) {
        final ComboContract combo = record.getContract();
        final String secTypeStr = record.getSecType();
        final Boolean isU1Flag = record.getU1Flag();

        final boolean isCombo = combo.hasLegs();
        final SecType secType = SecType.fromCode(secTypeStr);
        final boolean isBond = SecType.BOND == secType;
        final boolean isIndex = SecType.INDEX == secType;

        if (isDebugLogging()) {
            logDebug("ChartTraderModel.isSupportedContract() isCombo=" + isCombo + "; isBond=" + isBond + "; isIndex=" + isIndex);
        }

        // All conditions must pass. For example, a stock with the U1 flag TRUE is supported, while
        // the same stock with a null U1 flag counts as false and is rejected, as is any combo with
        // legs.
        return !(isCombo || isBond || isIndex || secType == SecType.UNKNOWN || !booleanOrDefault(isU1Flag, false));
    }

    /**
     * Translates each price line of a token into the FIX tag it edits, keeping the map's list
     * order: stopLimitToken gives STOP_PRICE then LIMIT_PRICE, trigger lines use STOP_PRICE and
     * price caps use LIMIT_PRICE. A token without line types gives an empty list, not null.
     */
    public static ArrayList<FixTagDescription> fixTagsForToken(OrderTypeToken orderTypeToken) {
        List<ChartTraderLinePriceType> representedPriceTypes = getLinePriceTypes(orderTypeToken);

        ArrayList<FixTagDescription> result = new ArrayList<>();

        if (representedPriceTypes != null) {
            for (ChartTraderLinePriceType priceType : representedPriceTypes) {
                switch (priceType) {
                    case limit:
                        result.add(FixTags.LIMIT_PRICE);
                        break;
                    case stop:
                        result.add(FixTags.STOP_PRICE);
                        break;
                    case trigger:
                        result.add(FixTags.STOP_PRICE);
                        break;
                    case priceCap:
                        result.add(FixTags.LIMIT_PRICE);
                        break;
                }
            }
        }

        return result;
    }

    public static boolean isActiveStatus(String orderStatus) {
        // A status must be known to OrderStatusChecker and not terminal. An unknown status string
        // is therefore never active.
        return OrderStatusChecker.isKnownStatus(orderStatus) && !OrderStatusChecker.isTerminalStatus(orderStatus);
    }

    public static List<ChartTraderLinePriceType> getLinePriceTypes(OrderTypeToken token) {
        return orderTypeLinePriceTypes.get(token);
    }

    public static boolean hasLinePriceTypes(OrderTypeToken token) {
        return orderTypeLinePriceTypes.containsKey(token);
    }

    public static boolean isActiveOrFilledStatus(String orderStatus) {
        // Adds the exact "Filled" status to the active ones.
        return isActiveStatus(orderStatus) || BaseUtils.equalStrings(orderStatus, "Filled");
    }

    public static boolean isDebugLogging() {
        return debugLogging;
    }

    public static boolean isDebugLog() {
        return debugLogging;
    }

    public static boolean isFinishedStatus(String orderStatus) {
        // Gives the same answer as isActiveOrFilledStatus for every status.
        return isActiveOrFilledStatus(orderStatus);
    }

    /**
     * Rows must be LiveOrderRow, because they are cast without a check. Existing order lines are
     * first matched to rows by order id and updated or removed; rows left without a line then get
     * new lines. Non-order lines are not touched.
     */
    public void syncWithOrders(List<BaseRow> _orders, PriceRule priceRule, long minPrice, long maxPrice) {
        if (priceRule != null) {
            // The formatter is updated even when the method returns early below.
            priceFormatter = new PriceFormatter(priceRule, priceFormatter);
        }

        final int numberOfLines = chartLines.size();
        final int numberOfOrders = _orders.size();
        // Nothing to update or remove, so listeners are not notified.
        if (numberOfLines == 0 && numberOfOrders == 0) {
            return;
        }

        // A working copy: matched rows are removed from it, so after the first pass it holds only
        // orders that still have no line, and the caller's list is left unchanged.
        final List<BaseRow> orders = new ArrayList<>(_orders);

        final boolean debugLogging = isDebugLogging();
        if (debugLogging) {
            logDebug("syncWithOrdersModel() showLiveOrder=" + showJaltaVio + "; lines.num=" + numberOfLines + "; orders.num=" + numberOfOrders);
        }

        if (!showJaltaVio) {
            orders.clear();
            filteredLines.clear();
        }

        // update existing order lines
        boolean needRemove;
        // Holds the lock for the whole update, so touch copies and other writers never see a
        // half-synced list.
        synchronized (chartLines) {
            ListIterator<ChartTraderLine> chartLinesIt = chartLines.listIterator();
            if (isChartTraderSupported(record)) {

                // sync existing lines
                while (chartLinesIt.hasNext()) {
                    final ChartTraderLine line = chartLinesIt.next();
                    if (line.getType() == order) {
                        final Long lineOrderId = line.getOrderId();

                        needRemove = true;
                        int orderIdx = 0;
                        // Finds the row with the same order id. The matched row is removed and the
                        // loop exits at once, so the shrinking list is never indexed past its end.
                        // For example, a line for order 7 matching the row at index 2 removes that
                        // row even if its status turns out to be unsupported.
                        for (final int numOrders = orders.size(); orderIdx < numOrders; orderIdx++) {
                            final LiveOrderRow liveOrderRow = (LiveOrderRow) orders.get(orderIdx);
                            OrderRecord orderRecord = liveOrderRow.getOrderRecord();
                            if (orderRecord != null && lineOrderId.equals(orderRecord.getOrderId())) {
                                String matchingOrderStatus = orderRecord.getOrderStatusSymbol();
                                // Removed before the status and type checks, so an order whose
                                // line is dropped here is not re-added as a new line in the second
                                // pass.
                                orders.remove(orderIdx);

                                if (isSupportedOrderStatus(matchingOrderStatus)) {
                                    String orderType = orderRecord.getOrderType();
                                    if (isSupportedOrderTypeName(orderType)) {
                                        line.syncWithOrder(orderRecord, priceFormatter, record);
                                        if (debugLogging) {
                                            logDebug(" updated existing ChartTraderLine: " + line);
                                        }
                                        needRemove = false;
                                    }
                                }
                                break;
                            }
                        }

                        // Still true when no row matched, or when the matched row had an
                        // unsupported status or order type.
                        if (needRemove) {
                            if (debugLogging) {
                                logDebug(" existing line does not correspond to any displayable order - removing line: " + line);
                            }

                            chartLinesIt.remove();
                            filteredLines.remove(line);
                        }
                    }
                }

                // add missing order lines
                final boolean orderMovable = mode.isMovableOrderLines();
                // Second pass over the rows that no existing line matched.
                for (int num = orders.size(), orderIdx = 0; orderIdx < num; orderIdx++) {
                    final LiveOrderRow order = (LiveOrderRow) orders.get(orderIdx);
                    final OrderRecord orderRecord = order.getOrderRecord();
                    if (orderRecord == null) {
                        continue;
                    }

                    final Long orderId = orderRecord.getOrderId();
                    // The order being edited in order entry is shown by its price lines, so it
                    // gets no order line.
                    if (BaseUtils.equalObjects(orderId, editedOrderId)) {
                        if (debugLogging) {
                            logDebug("   exclude currently edited order: orderId=" + orderId);
                        }
                        continue;
                    }

                    String orderStatus = orderRecord.getOrderStatusSymbol();
                    final String orderType = orderRecord.getOrderType();
                    final OrderTypeToken orderTypeToken = OrderTypeToken.fromCode(orderType);

                    if (debugLogging) {
                        logDebug("  orderType=" + orderType + "; orderTypeToken: " + orderTypeToken + "; orderStatus=" + orderStatus);
                    }

                    // Creates a line only when mode accepts both the order type and the status,
                    // the same checks the first pass applies to existing lines.
                    if (orderTypeToken != null && isSupportedOrderType(orderTypeToken) && isSupportedOrderStatus(orderStatus)) {
                        final ChartTraderLine line = new ChartTraderLine(ChartTraderLineType.order, orderId);
                        line.setTouchable(orderMovable);
                        line.setMovable(orderMovable);
                        // New order lines are faded in price-select mode, or in chart-trader mode
                        // while the trader is enabled, matching what setOrderLinesEnabled does to
                        // existing lines.
                        line.setFaded(mode == ChartView.Mode.priceSelect || (mode == ChartView.Mode.chartTrader && enabled));

                        // syncWithOrder decides whether the order yields a drawable line; when it
                        // returns false the line is discarded.
                        if (line.syncWithOrder(orderRecord, priceFormatter, record)) {
                            chartLines.add(line);
                            if (debugLogging) {
                                logDebug(" added new ChartTraderLine: " + line);
                            }
                        } else {
                            if (debugLogging) {
                                logDebug(" ignored ChartTraderLine for order: " + order);
                            }
                        }
                    }
                }
            } else { // contract does not support orders!
                while (chartLinesIt.hasNext()) { // remove existing order lines
                    final ChartTraderLine line = chartLinesIt.next();
                    if (line.getType() == order) {
                        if (debugLogging) {
                            logDebug("contract type does not support order line, removing line: " + line);
                        }

                        chartLinesIt.remove();
                        filteredLines.remove(line);
                    }
                }
            }
        }

        // Called whenever the method did not return early, even if no line changed.
        notifyLineListeners();
    }

    public final boolean isSupportedOrderStatus(String orderStatus) {
        // Which statuses get lines depends on the current mode.
        return mode.supportOrderStatus(orderStatus);
    }

    public final void requestEstimatedPriceRange() {
        // Sends a request only once availability is explicitly TRUE and no base price is set yet.
        // basePrice is set before the asynchronous answer arrives, so repeated calls in the
        // meantime send nothing. If the last price is empty or unparsable, basePrice stays null
        // and a later call tries again.
        if (basePrice == null && equalObjects(estimatedPriceRangeAvailable, Boolean.TRUE)) {
            final String lastPrice = record.getLastPrice();
            if (isNotEmpty(lastPrice)) {
                final Double basePrice = priceFormatter.parsePrice(lastPrice);
                if (basePrice != null) {
                    this.basePrice = basePrice;
                    final String conid = record.getConidKey();

                    final long expiration = System.currentTimeMillis() + ESTIMATE_TIMEOUT_MS;
                    logMessageWithFlag("%%%  requestEstimatedPriceRange...", true);
                    Control.getInstance().requestEstimatedPrice(new EstimatedPriceListener() {
                        @Override public void onRange(String minPrice, String maxPrice) {
                            logDebug("got requestEstimatedPriceRange: estMinPrice=" + minPrice + "; estMaxPrice=" + maxPrice);
                            // Parsed with the formatter that is current when the answer arrives,
                            // and listeners are notified so the parabola can be drawn.
                            estMinPrice = priceFormatter.parsePrice(minPrice);
                            estMaxPrice = priceFormatter.parsePrice(maxPrice);
                            notifyLineListeners();
                        }

                        @Override public void onError(String reason) {
                            // Only logged. basePrice stays set, so no new request is sent after a
                            // failure.
                            logErrorMessage("IEstimatedPriceRangeProcessor.fail: reason=" + reason);
                        }
                    }, conid, expiration);
                }
            }
        }
    }

    public boolean checkEstimatedPriceRangeAvailable() {
        // Returns true only when the record's availability differs from the stored value. The
        // request step runs on every call, but it sends something only when
        // requestEstimatedPriceRange's conditions hold.
        final Boolean available = record.getEstimatedPriceRangeAvailable();
        boolean updated;
        if (!equalObjects(estimatedPriceRangeAvailable, available)) {
            estimatedPriceRangeAvailable = available;
            updated = true;

            logMessageWithFlag("estimatedPriceRangeAvailable changed: " + available, true);
            // Only an explicit FALSE switches to lorreVikNoParabola; a null availability
            // leaves the mode unchanged. The mode is never switched back when availability later
            // becomes true.
            if (equalObjects(available, Boolean.FALSE)) {
                mode = ChartView.Mode.lorreVikNoParabola;
                logMessageWithFlag("set chart mode to lorreVikNoParabola", true);
            }
            notifyLineListeners();
        } else {
            updated = false;
        }

        requestEstimatedPriceRange();

        return updated;
    }

    /**
     * Rebuilds the attach and position lines from the exit tool legs and summary around the parent
     * price. If the parent price text is empty or cannot be parsed, the old attach lines are kept.
     * Listeners are notified in every case.
     */
    public void syncFromExitTool(List<OrderLeg> orderLegs, OrderSummary summary) {
        orderSide = OrderSide.fromChar(summary.side());
        newOrderPending = false;
        requestEstimatedPriceRange();

        final String parentPriceStr = summary.getPriceText();
        if (isNotEmpty(parentPriceStr)) {
            // A null result leaves the existing attach and position lines in place and only logs.
            dominantPrice = priceFormatter.parsePrice(parentPriceStr);

            if (dominantPrice != null) {
                synchronized (chartLines) {
                    // Old attach and position lines are removed first, but their focus flags are
                    // kept by price type so the rebuilt lines can keep focus.
                    final Map<ChartTraderLinePriceType, Boolean> focusedStates = extractAttachAndPositionLines();

                    // A summary without an order id means a new order. For a new order, the
                    // position line is rebuilt and the attach lines are later kept on the proper
                    // sides of each other.
                    newOrderPending = summary.orderId() == null;
                    if (newOrderPending) { // new order
                        final String extraInfo = summary.getExtraInfo();
                        positionAveragePrice = priceFormatter.parsePrice(extraInfo);
                        if (positionAveragePrice != null) {
                            addPositionLine(summary, extraInfo);
                        }
                    }

                    // Runs before the lines are created, so a newly added pending leg takes focus
                    // from the lines that existed before.
                    applyAttachOrderState(focusedStates, orderLegs);

                    for (OrderLeg orderLeg : orderLegs) {
                        final OrderRecord orderRecord = orderLeg.getOrderRecord();

                        if (orderRecord != null) {
                            Long orderId = orderRecord.getOrderId();
                            if (orderId == null) {
                                // Legs not yet sent have no order id and get a local negative id.
                                orderId = nextLocalLineId--;
                            }

                            OrderTypeToken orderType = OrderTypeToken.fromCode(orderRecord.getOrderType());
                            if (orderType != null && OrderLeg.isAttachable(orderType)) {
                                final ChartTraderLine line = new ChartTraderLine(attach_order, orderId);
                                if (line.syncWithOrder(orderRecord, priceFormatter, record)) {
                                    // The leg, not the order record, decides whether the line acts
                                    // as a limit or a stop line.
                                    final ChartTraderLinePriceType priceType = orderLeg.isLimitLeg()
                                            ? ChartTraderLinePriceType.limit
                                            : ChartTraderLinePriceType.stop;
                                    line.setPriceType(priceType);

                                    // Blanked so attach lines show no label or order type text.
                                    line.setLabel("");
                                    line.setOrderType("");

                                    restrictAttachLinePrice(line);

                                    // Focus is restored by price type. A type missing from the map
                                    // leaves the line unfocused.
                                    final Boolean newHighlightState = focusedStates.get(priceType);
                                    line.setFocused(newHighlightState != null && newHighlightState);

                                    chartLines.add(line);
                                }
                            }
                        }
                    }

                    if (newOrderPending) {
                        adjustAttachLines();
                    }
                }
            } else {
                logErrorMessage("syncFromExitTool: null parentPriceStr for string '" + parentPriceStr + "'");
            }
        } else {
            dominantPrice = null;
            logErrorMessage("syncFromExitTool: no CalculatedDominantPrice for parentOrder");
        }


        // Reached on every path, including the two error branches.
        notifyLineListeners();
    }

    /**
     * Requires a non-null dominantPrice, because it is unboxed; syncFromExitTool calls this only
     * after that check.
     */
    public final void restrictAttachLinePrice(ChartTraderLine line) {
        applyMinPrice(dominantPrice, line);

        if (!newOrderPending) {
            // keep the price one increment away from the parent price
            final double increment = priceFormatter.getPriceIncrement(dominantPrice);
            // For an existing order the line may not reach the parent price. For example, with a
            // parent at 100 and an increment of 0.01, a line at 102 gets a minimum of 100.01 and a
            // line at 98 a maximum of 99.99. A line exactly at the parent price gets no bound.
            final double price = line.getPrice();
            if (price > dominantPrice) {
                line.setMinPrice(dominantPrice + increment);
            } else if (price < dominantPrice) {
                line.setMaxPrice(dominantPrice - increment);
            }
        }
    }

    /**
     * Sets a minimum only when price rounding is off: 0 if size rounding is on, otherwise one
     * increment at basePrice, for example 0.05 for an increment of 0.05. With rounding on, the
     * line's minimum is left as it is.
     */
    public final void applyMinPrice(final Double basePrice, final ChartTraderLine line) {
        double increment = priceFormatter.getPriceIncrement(basePrice);
        if (!priceFormatter.isRoundingEnabled()) {
            line.setMinPrice(priceFormatter.isSizeRoundingEnabled() ? 0 : increment);
        }
    }

    // keeps the limit and stop attach lines on the proper sides of each other
    public final void adjustAttachLines() {
        // Every limit or stop line is bounded by the first line of the other type. For a buy, the
        // limit is at least one increment above the stop and the stop at most one increment below
        // the limit; for a sell this is reversed. For example, buying with a stop at 95 and an
        // increment of 0.01, a limit at 94 is moved to 95.01, then the stop gets a maximum of
        // 95.00. Lines are handled in list order, so later lines see earlier adjustments.
        // orderSide must be set.
        for (ChartTraderLine line : chartLines) {
            final ChartTraderLinePriceType priceType = line.getPriceType();
            if (priceType != ChartTraderLinePriceType.limit && priceType != ChartTraderLinePriceType.stop) {
                continue;
            }

            final ChartTraderLinePriceType otherType = priceType == ChartTraderLinePriceType.limit
                    ? ChartTraderLinePriceType.stop
                    : ChartTraderLinePriceType.limit;

            ChartTraderLine otherLine = null;
            for (ChartTraderLine candidate : chartLines) {
                if (candidate.getPriceType() == otherType) {
                    otherLine = candidate;
                    break;
                }
            }

            if (otherLine != null) {
                // The increment is taken at the other line's price, because that is where the
                // bound sits.
                final double increment = priceFormatter.getPriceIncrement(otherLine.getPriceValue());
                final double above = otherLine.getPriceValue() + increment;
                final double below = otherLine.getPriceValue() - increment;
                if (priceType == ChartTraderLinePriceType.limit) {
                    if (orderSide.isBuy()) {
                        line.setMinPrice(above);
                        if (line.getPriceValue() < above) {
                            line.setPrice(above);
                        }
                    } else {
                        line.setMaxPrice(below);
                        if (line.getPriceValue() > below) {
                            line.setPrice(below);
                        }
                    }
                } else {
                    if (orderSide.isBuy()) {
                        line.setMaxPrice(below);
                        if (line.getPriceValue() > below) {
                            line.setPrice(below);
                        }
                    } else {
                        line.setMinPrice(above);
                        if (line.getPriceValue() < above) {
                            line.setPrice(above);
                        }
                    }
                }
            }
        }
    }

    /**
     * The caller must hold the chartLines lock. If two removed lines share a price type, the later
     * one's focus flag wins in the result.
     */
    public final Map<ChartTraderLinePriceType, Boolean> extractAttachAndPositionLines() {
        final Map<ChartTraderLinePriceType, Boolean> result = new HashMap<>();

        final ListIterator<ChartTraderLine> it = chartLines.listIterator();
        while (it.hasNext()) {
            final ChartTraderLine line = it.next();
            final ChartTraderLineType type = line.getType();
            if (type == attach_order) {
                it.remove();
                result.put(line.getPriceType(), line.isFocused());

            } else if (type == position) {
                it.remove();
                result.put(line.getPriceType(), line.isFocused());
            }
        }
        return result;
    }

    /**
     * A pending leg is marked as handled, and its price type becomes the only focused type among
     * those already in the map. For example, {limit:false, stop:true} with a pending limit leg
     * becomes {limit:true, stop:false}. New keys are never added, and replacing values of existing
     * keys is not a structural change, so updating the map while iterating its keySet is allowed.
     */
    public final void applyAttachOrderState(Map<ChartTraderLinePriceType, Boolean> focusedStates, List<OrderLeg> orderLegs) {
        for (final OrderLeg leg : orderLegs) {
            OrderRecord orderRecord = leg.getOrderRecord();
            if (orderRecord != null) {
                if (leg.isPending()) {
                    leg.setPending(false);

                    final ChartTraderLinePriceType primaryPriceType = leg.isLimitLeg() ? ChartTraderLinePriceType.limit : ChartTraderLinePriceType.stop;

                    for (ChartTraderLinePriceType lineOrderType : focusedStates.keySet()) {
                        focusedStates.put(lineOrderType, equalObjects(primaryPriceType, lineOrderType));
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the price lines from the order entry state. The price rule, order rules, edited
     * order id and focus are applied first, then one line is created per price type of the order
     * type, each with a valid or guessed price. It does nothing if the holder has no price rule or
     * if it is called from within a listener dispatch.
     */
    public void onOeChange(OrderEntryDataHolder dataHolder, Long editedOrderId, OrderRulesResponse orderRules) {
        this.dataHolder = dataHolder;

        final PriceRule priceRule = dataHolder.getOrderRuleSet();
        if (priceRule != null) {
            // Both formatter updates happen before the early returns below, so later formatting
            // uses the new rules even when the lines are not rebuilt.
            priceFormatter = new PriceFormatter(priceRule, priceFormatter);
        }

        if (orderRules != null) {
            applyOrderRules(orderRules);
        }

        final boolean debugLogging = isDebugLogging();

        if (priceRule == null) {
            if (debugLogging) {
                logWarning("ChartTraderModel.onOeChange() IGNORED - since priceRule==null");
            }

            return;
        }

        if (dispatching) {
            return;
        }

        // remove the lines of the order that is being edited
        if (this.editedOrderId == null && editedOrderId != null) {
            // Done only on the first edited id. Lines of every type carrying that id are dropped,
            // and syncWithOrders then skips that order.
            synchronized (chartLines) {
                final ListIterator<ChartTraderLine> it = chartLines.listIterator();
                while (it.hasNext()) {
                    if (equalObjects(it.next().getOrderId(), editedOrderId)) {
                        it.remove();
                    }
                }
            }

            this.editedOrderId = editedOrderId;
        }

        // The focused price type is read before the price lines are removed, so focus can be
        // carried to the rebuilt line of the same type.
        final ChartTraderLine focusedLine = getFocusedLine();
        final ChartTraderLinePriceType focusedLinePriceType = (focusedLine != null) ? focusedLine.getPriceType() : null;

        // Every price line, including a dragged one or the default line, is removed here. The
        // dragged line is put back below if its type is still used.
        removePriceLines();

        // Advanced order types have both Limit and Stop prices
        final Object limitPrice = dataHolder.getLimitPriceValue();
        final Object stopPrice = dataHolder.getStopPriceValue();
        final Object trailStopPriceControlValue = dataHolder.getTriggerPriceValue();
        final Object midPriceCap = dataHolder.getPriceCapValue();

        final char sideChar = dataHolder.side();
        final OrderSide side = OrderSide.fromChar(sideChar);
        OrderTypeToken typeToken = dataHolder.getTypeToken();

        if (debugLogging) {
            logDebug("ChartTraderModel.onOeChange() limitPriceObj=" + limitPrice + "; stopPriceObj=" + stopPrice + "; triggerPriceObj=" + trailStopPriceControlValue +
                    "; priceCapObj=" + midPriceCap + "; sideChar=" + sideChar + "; side=" + side + "; orderTypeToken=" + typeToken + "; focusedLinePriceType=" + focusedLinePriceType + "; focusedLine=" + focusedLine);
        }

        // On a type change, focus moves to the primary line even if a line of another type had
        // focus.
        final boolean orderTypeChanged = lastOrderTypeToken != typeToken;
        lastOrderTypeToken = typeToken;

        List<ChartTraderLinePriceType> linePriceTypes = getLinePriceTypes(typeToken);

        if (debugLogging) {
            logDebug(" linePriceTypes=" + linePriceTypes);
        }
        if (linePriceTypes != null) {
            ChartTraderLinePriceType primaryFocusedPriceLineType = focusedLinePriceType;
            // focusedLinePriceType may come from a non-price line, such as an attach line, and
            // then matches a price line only if the types coincide.
            if (orderTypeChanged || primaryFocusedPriceLineType == null) {
                // pick new primary: on type changed or nothing has focus
                primaryFocusedPriceLineType = linePriceTypes.get(0);
                if (debugLogging) {
                    logDebug(" autofocus primary line: " + primaryFocusedPriceLineType);
                }
            }

            for (int idx = linePriceTypes.size() - 1; idx >= 0; idx--) { // adding lines from secondary to primary so the first one in "linePriceTypes" will have bigger ZOrder in touching
                boolean isPrimary = idx == 0;

                ChartTraderLinePriceType linePriceType = linePriceTypes.get(idx);

                Double linePriceObj;
                switch (linePriceType) {
                    case limit:
                        linePriceObj = (Double) limitPrice;
                        break;

                    case stop:
                        linePriceObj = (Double) stopPrice;
                        break;

                    case trigger:
                        linePriceObj = (Double) trailStopPriceControlValue;
                        break;

                    case priceCap:
                        linePriceObj = (Double) midPriceCap;
                        break;

                    default:
                        linePriceObj = null;
                        break;
                }

                if (debugLogging) {
                    logDebug("  linePriceType=" + linePriceType + "; linePrice=" + linePriceObj);
                }

                // An invalid price is guessed instead: the primary line uses the last or close
                // price, and a secondary line sits midway toward the chart's low (buy) or high
                // (sell). A guessed line is created highlighted.
                final boolean invalidPrice = isInvalidPrice(linePriceObj);
                boolean guessedPrice = false;
                if (invalidPrice) {
                    final Double guessedPrice1 = guessPrice(idx == 0, side);
                    if (guessedPrice1 != null) {
                        linePriceObj = guessedPrice1;
                        guessedPrice = true;
                    }
                }

                // A line is skipped entirely when neither the entry value nor a guess gives a
                // usable price.
                if (!isInvalidPrice(linePriceObj)) {
                    // The dragged object goes back unchanged, keeping its dragged price over the
                    // entry value, and its focus is not reset.
                    if (draggedLine != null && draggedLine.getPriceType() == linePriceType) {
                        synchronized (chartLines) {
                            chartLines.add(draggedLine); // restore dragged line
                        }

                        if (debugLogging) {
                            logDebug("       re-add dragged line " + draggedLine);
                        }
                    } else {
                        final ChartTraderLine addedLine = addPriceLine(side, linePriceType, linePriceObj, isPrimary, guessedPrice);
                        if (primaryFocusedPriceLineType == linePriceType) {
                            addedLine.setFocused(true);
                        }

                        if (debugLogging) {
                            logDebug("       add line " + addedLine);
                        }
                    }
                }
            }

            notifyLineListeners();
        } else {
            // The price lines were already removed above, and listeners are not notified on this
            // path.
            logErrorMessage("unsupported ChartTraderLineOrderType: orderTypeToken=" + typeToken);
        }
    }

    public final boolean isInvalidPrice(final Double linePrice) {
        // Null, a special double, or a price PriceRule reports as invalid all count as no price.
        return isNullOrSpecialDouble(linePrice) || PriceRule.isPriceRuleInvalid(linePrice);
    }

    public void applyOrderRules(OrderRulesResponse orderRuleSet) {
        priceFormatter = new PriceFormatter(orderRuleSet, priceFormatter);
    }

    /**
     * Works on a copy of the drawn lines so that order, alert and entry updates on other paths
     * cannot change the list mid-gesture. The focused line is looked up once and passed to each
     * handler.
     */
    public boolean onTouch(MotionEvent event, PointF touchPos) {
        final int x = (int) event.getX();
        final int y = (int) event.getY();

        final boolean debugLogging = isDebugLogging();
        if (debugLogging) {
            logDebug("onTouchChartTrader x=" + x + "; y=" + y + "; downPoint=" + touchPos + "; event=" + event);
        }

        // Lines removed by processDown, such as new_line lines, are removed from this copy only.
        final List<ChartTraderLine> lines = copyLinesForTouch();
        final ChartTraderLine currentFocusedLine = findFocusedLine(lines);

        if (debugLogging) {
            logDebug(" currentFocusedLine=" + currentFocusedLine);
        }

        boolean consumed;
        final int action = event.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                consumed = processDown(event, currentFocusedLine, lines);
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                if (touchPos != null) {
                    consumed = processMove(event, touchPos, currentFocusedLine, lines);
                } else {
                    consumed = false;
                }
                break;
            }

            case MotionEvent.ACTION_POINTER_UP: {
                consumed = processPointerUp(event);
                break;
            }

            case MotionEvent.ACTION_UP: {
                consumed = processUp(event, touchPos, currentFocusedLine, lines);
                break;
            }

            // Falls through to default, so a cancelled gesture reports false after its line is
            // reset.
            case MotionEvent.ACTION_CANCEL: {
                cancelTouch(currentFocusedLine);
            }

            default: {
                consumed = false;
                break;
            }
        }

        return consumed;
    }

    /**
     * Draws only once both a base price and an order side exist. A vertical line with premiumPaint
     * marks the bar where the parabola starts, then drawParabola adds the range, which in turn
     * needs the estimated min and max.
     */
    public void draw(Canvas canvas, Paint drawPaint, Paint premiumPaint, ChartPlotArea plotArea,
                            ChartDataSource dataSource, ChartLookAndFeel skin) {
        if (basePrice != null && orderSide != null) {
            initParabolaStart(dataSource);

            final long timestamp = dataSource.getEndTime();

            final Scaler xScale = plotArea.getPrimaryScaler();
            // The Integer start index is unboxed. initParabolaStart has just made sure it is set.
            final float startTickX = xScale.toScreenFloat((int) (long) parabolaStartTickIndex);

            final Scaler valueScaler = plotArea.getCurrentScaler();
            final int right = plotArea.getRight();
            final int top = plotArea.getTop();
            final int bottom = plotArea.getBottom();

            final Path path = new Path();
            path.moveTo(startTickX, top);
            path.lineTo(startTickX, bottom);
            canvas.drawPath(path, premiumPaint);

            drawParabola(canvas, drawPaint, skin, timestamp, xScale, valueScaler, right);
        }
    }

    public final void initParabolaStart(ChartDataSource dataSource) {
        // Anchors at the last bar only once per chart, so later bars extend the parabola to the
        // right instead of moving its apex.
        if (parabolaStartTickIndex == null) {
            parabolaStartTickIndex = dataSource.size() - 1;
        }
    }

    public PriceFormatter getPriceRuleHelper() {
        return priceFormatter;
    }

    /**
     * Formats the order lines' prices again with the current price rule; the painter calls it
     * after each draw, once the y scaler of the drawn chart is set.
     */
    public void refreshOrderLines() {
        // Order lines only. Price, attach, position and alert lines keep their formatted text.
        synchronized (chartLines) {
            for (final ChartTraderLine line : chartLines) {
                if (line.getType() == order) {
                    line.setPriceFormatted(line.getPrice(), priceFormatter);
                }
            }
        }
    }

    /**
     * A new chart was requested: its bars get new tick indices, so the parabola is anchored again
     * at the last bar of the new data when it is next drawn.
     */
    public void notifyChartRequested() {
        // The next draw or getEstimatedPriceRange anchors the parabola again.
        parabolaStartTickIndex = null;
    }

    public void resetOrderLines() {
        // Each order line is reset in place. addDefaultLimitLine calls this before adding the
        // default line.
        synchronized (chartLines) {
            for (final ChartTraderLine line : chartLines) {
                if (line.getType() == order) {
                    line.reset();
                }
            }
        }
    }

    public long getChartTimestamp() {
        return chartTimestamp;
    }

    public void setChartTimestamp(long chartTimestamp) {
        this.chartTimestamp = chartTimestamp;
    }

    public void setYScaler(Scaler lastYScaler) {
        this.lastYScaler = lastYScaler;
        // In price-select mode the first lines can come from order entry only once guessPrice can
        // use the scaler, so the entry state is replayed as soon as a scaler arrives and no line
        // exists yet.
        if (mode == ChartView.Mode.priceSelect && chartLines.isEmpty()) {
            syncWithOrderEntry();
        }
    }

    /**
     * Horizontal distance from the apex grows with the square of the price distance, so a price p
     * is reached after bars*((p-base)/range)^2 bars, and the curve is drawn as base plus or minus
     * sqrt(x/denom) with denom = bars/range^2. For example, with 10 bars, base 100 and estMax 110:
     * denom = 0.1, x = 2.5 gives 105, and x = 10 gives exactly 110 at the right edge. A zero range
     * makes denom infinite, so that edge stays flat at the base price.
     */
    public final void drawParabola(Canvas canvas, Paint drawPaint, ChartLookAndFeel skin, long timestamp, Scaler xScale, Scaler valueScaler, int right) {
        if (estMaxPrice != null && estMinPrice != null) {
            final long rightSideTickIndex = xScale.toSource(right);
            final int barCount = (int) (rightSideTickIndex - (long) parabolaStartTickIndex);
            // The quadratic path needs at least three bars. With fewer, the parabola is not
            // drawn.
            if (barCount <= 2) {
                logWarning("not enough bars to paint parabola: " + barCount +
                        "; parabolaStartTickIndex=" + parabolaStartTickIndex + "; rightSideTickIndex=" + rightSideTickIndex);
                return;
            }

            // the x offset grows with the square of the price distance from the base price
            final double upperRange = estMaxPrice - basePrice;
            // Each side has its own range, so the shape is asymmetric when the base price is not
            // centred between the estimates.
            final double lowerRange = basePrice - estMinPrice;
            final double bars = barCount;
            final double denomUpper = bars / (upperRange * upperRange);
            final double denomLower = bars / (lowerRange * lowerRange);

            // two points per bar
            final int pointsCount = 2 * barCount + 1;
            // Samples every half bar, from the apex to the right edge. For example, 3 bars give 7
            // points at x = 0, 0.5, 1 up to 3. The count is always odd, so the last index is even
            // and the points pair up exactly for the quadratic segments.
            if (parabolaPointCount != pointsCount) {
                parabolaPointCount = pointsCount;
                parabolaXs = new float[pointsCount];
                parabolaUpperYs = new float[pointsCount];
                parabolaLowerYs = new float[pointsCount];
            }

            final int lastIndex = pointsCount - 1;
            for (int i = 0; i < parabolaPointCount; i++) {
                final float x1 = (float) i / 2f;

                parabolaXs[i] = xScale.toScreenFloatValue(parabolaStartTickIndex + x1);
                final double offset = x1;
                parabolaUpperYs[i] = valueScaler.toScreenFloatValue((float) ((basePrice + Math.sqrt(offset / denomUpper)) * (double) timestamp));
                parabolaLowerYs[i] = valueScaler.toScreenFloatValue((float) ((basePrice - Math.sqrt(offset / denomLower)) * (double) timestamp));
            }

            final Path path = new Path();
            // The outline starts at the upper right, runs back to the apex along the upper edge
            // with each odd point as the control point, then returns along the lower edge, giving
            // one closed area.
            path.moveTo(parabolaXs[lastIndex], parabolaUpperYs[lastIndex]);

            for (int i = lastIndex; i >= 2; i -= 2) {
                path.quadTo(parabolaXs[i - 1], parabolaUpperYs[i - 1], parabolaXs[i - 2], parabolaUpperYs[i - 2]);
            }

            for (int i = 0; i < parabolaPointCount - 2; i += 2) {
                path.quadTo(parabolaXs[i + 1], parabolaLowerYs[i + 1], parabolaXs[i + 2], parabolaLowerYs[i + 2]);
            }

            // The vertical gradient runs between the two edges at the right end, where the range
            // is widest, and repeats beyond them.
            drawPaint.setShader(new LinearGradient(0f, parabolaUpperYs[lastIndex], 0f, parabolaLowerYs[lastIndex],
                    getGradientColors(skin), s_gradientStops, Shader.TileMode.REPEAT));
            drawPaint.setStyle(Paint.Style.FILL);
            canvas.drawPath(path, drawPaint);

            // A grey outline is then drawn over the fill. The paint is left with no shader, grey
            // colour and FILL_AND_STROKE style for the next user.
            drawPaint.setShader(null);
            drawPaint.setStyle(Paint.Style.STROKE);
            drawPaint.setColor(BaseUIUtil.withAlpha(Color.GRAY, 100));
            canvas.drawPath(path, drawPaint);

            drawPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        }
    }

    /**
     * The order side must be set, as draw ensures. The colours are cached after the first call, so
     * a later change of side does not recolour the gradient.
     */
    public final int[] getGradientColors(ChartLookAndFeel skin) {
        if (gradientColors == null) {
            final int buyColor = skin.getBuyColor();
            final int sellColor = skin.getSellColor();

            final boolean buy = orderSide.isBuy();
            final int oppositeColor = buy ? sellColor : buyColor;
            final int sameColor = buy ? buyColor : sellColor;
            gradientColors = new int[]{
                    BaseUIUtil.withAlpha(sameColor, 70),
                    BaseUIUtil.withAlpha(Color.TRANSPARENT, 0),
                    BaseUIUtil.withAlpha(oppositeColor, 70)
            };
        }

        return gradientColors;
    }

    public void addListener(LineListener listener) {
        lineListeners.add(listener);
    }

    public void removeListener(LineListener listener) {
        lineListeners.remove(listener);
    }

    public final void notifyLineListeners() {
        // A null line and null event mean only that the lines changed and should be drawn again.
        dispatchLineEvent(null, null);
    }

    public final void dispatchLineEvent(ChartTraderLine line, MotionEvent event) {
        // Iterates a snapshot of the copy-on-write set and calls listeners on the caller's thread.
        for (final LineListener l : lineListeners) {
            l.onLineEvent(line, event);
        }
    }

    /**
     * Keeps the current focus when one of its buttons is hit. Otherwise it focuses the topmost
     * touchable line under the finger, marks it touched and, if it is movable, starts a drag.
     * Returns whether a line took the touch, so false leaves the event to the chart.
     */
    public final boolean processDown(MotionEvent event, ChartTraderLine currentFocusedLine, List<ChartTraderLine> lines) {
        final boolean debugLogging = isDebugLogging();
        final int prevPointerId = activePointerId;
        // Only the first finger becomes active, and a second finger down keeps the existing
        // pointer.
        if (activePointerId == MotionEvent.INVALID_POINTER_ID) {
            activePointerId = event.getPointerId(0);
        }

        if (debugLogging) {
            logDebug(" processDown() activePointerId: " + prevPointerId + "->" + activePointerId + "; currentFocusedLine=" + currentFocusedLine);
        }

        ChartTraderLine focusedLine = null;
        boolean redraw = false;
        final float touchedX = event.getX();
        final float touchedY = event.getY();

        if (currentFocusedLine != null) {
            if (currentFocusedLine.hitsAnyButton(touchedX, touchedY)) {
                focusedLine = currentFocusedLine;
            }
        }

        if (debugLogging) {
            logDebug("  newFocusedLine=" + focusedLine);
        }

        if (focusedLine == null) { // priorities are based on lines order
            focusedLine = findLineAt(lines, touchedX, touchedY);
            if (debugLogging) {
                logDebug("  hitLine=" + focusedLine);
            }

            if (focusedLine != null && !focusedLine.isTouchable()) {
                focusedLine = null;
            }
        }

        // Compared by reference. Re-touching the focused line, or touching empty space, skips the
        // refocus loop.
        final boolean focusChanged = currentFocusedLine != focusedLine;
        if (debugLogging) {
            logDebug(" newFocusedLine=" + focusedLine + ";  focusChanged=" + focusChanged);
        }

        if (focusChanged && focusedLine != null) {
            ListIterator<ChartTraderLine> it = lines.listIterator();
            while (it.hasNext()) {
                final ChartTraderLine line = it.next();

                final boolean thisLineFocused = line == focusedLine;
                if (!thisLineFocused) {
                    final ChartTraderLineType type = line.getType();
                    // On a focus change, new_line lines other than the focused one are removed
                    // from the passed list.
                    if (type == ChartTraderLineType.new_line) {
                        it.remove();
                        continue;
                    }
                }
                line.setTouched(thisLineFocused);

                final boolean movable = line.isMovable();
                // Only a movable line can stay focused, though a non-movable one is still marked
                // touched.
                line.setFocused(thisLineFocused && movable);
            }

            redraw = true;
        }

        if (focusedLine != null) {
            // Hitting the line's body makes it the touched line and starts a drag if it is
            // movable. Otherwise only a button hit marks it touched.
            if (focusedLine.hitsBounds(touchedX, touchedY)) {
                touchedLine = focusedLine;
                focusedLine.setTouched(true);

                if (focusedLine.isMovable()) {
                    draggedLine = focusedLine;
                    redraw = true;
                }
            } else {
                if (focusedLine.hitsAnyButton(touchedX, touchedY)) {
                    touchedLine = focusedLine;
                    focusedLine.setTouched(true);
                }

                if (currentFocusedLine != null) {
                    currentFocusedLine.updateHover(touchedX, touchedY);
                }
                redraw = true;
            }

        }

        if (redraw) {
            notifyLineListeners();
        }

        return focusedLine != null;
    }

    /**
     * A snapshot first removes every alert line. Each id is then matched to an existing alert line
     * and to its stored alert: a description that matches alertPricePattern sets or updates the
     * line's price, while a non-matching description or a missing alert removes the line.
     */
    public void updateAlertLines(List<Long> orderIds, boolean isSnapshot) {
        if (isDebugLogging()) {
            logDebug("onAlertsUpdate isSnapshot=" + isSnapshot + "; orderIds=" + orderIds);
        }

        synchronized (chartLines) {
            if (isSnapshot) {
                ListIterator<ChartTraderLine> it = chartLines.listIterator();
                while (it.hasNext()) {
                    if (it.next().getType() == alert) {
                        it.remove();
                    }
                }
            }

            final int numOrderIds = orderIds.size();
            for (int i = 0; i < numOrderIds; i++) {
                final Long alertId = orderIds.get(i);

                // The iterator is kept after the search. When the line is found, remove() removes
                // it; when it is not found, the iterator is at the end, so add() appends the new
                // line.
                ListIterator<ChartTraderLine> it = chartLines.listIterator();
                ChartTraderLine line = null;
                while (it.hasNext()) {
                    ChartTraderLine l = it.next();
                    if (l.getType() == alert && alertId.equals(l.getOrderId())) {
                        line = l;
                        break;
                    }
                }

                final OrderDetails alert = alertManager.findAlert(alertId);
                if (alert != null) {
                    final String alertDescription = alert.getDescription();
                    final Matcher matcher = alertPricePattern.matcher(alertDescription);
                    if (matcher.matches()) {
                        if (line == null) {
                            line = new ChartTraderLine(ChartTraderLineType.alert, alertId);
                            line.setPriceFromMatcher(alert, matcher);
                            it.add(line);
                        } else {
                            line.setPriceFromMatcher(alert, matcher);
                        }

                    } else {
                        if (line != null) {
                            it.remove();
                        }
                    }
                } else { // remove line of a deleted alert
                    if (line != null) {
                        it.remove();
                    }
                }
            }
        }
    }

    /**
     * dy is measured from the down point, not from the previous move, so each drag call gets the
     * total offset of the gesture.
     */
    public final boolean processMove(MotionEvent event, PointF downPoint, ChartTraderLine currentFocusedLine, List<ChartTraderLine> lines) {
        int pointerIndex = event.findPointerIndex(activePointerId);
        // An unknown active pointer falls back to the first pointer instead of failing.
        if (pointerIndex == -1) {
            logWarning("  processMove() INVALID_POINTER_ID -> pointerIndex=0; m_activePointerId=" + activePointerId);
            pointerIndex = 0;
        }

        final float touchedX = event.getX(pointerIndex);
        final float touchedY = event.getY(pointerIndex);

        final float dy = touchedY - downPoint.y;
        if (isDebugLogging()) {
            logDebug("  processMove() dy=" + dy + "; m_activePointerId=" + activePointerId + " -> pointerIndex=" + pointerIndex + "; currentFocusedLine=" + currentFocusedLine);
        }

        if (touchedLine != null && touchedLine.getSide() != OrderSide.NONE) {
            // drop last touched line if it has not been hit with current finger position
            final ChartTraderLine hitLine = findLineAt(lines, touchedX, touchedY);
            // A line with a side loses its touched state once the finger leaves it. A line without
            // a side, such as the default line, stays touched.
            if (hitLine != touchedLine) {
                touchedLine.setTouched(false);
                touchedLine = null;
            }
        }

        if (draggedLine != null) {
            // A drag moves the focused line. If a drag is recorded but nothing has focus, the move
            // is not consumed.
            if (currentFocusedLine != null) {

                currentFocusedLine.drag(dy, chartTimestamp, lastYScaler, priceFormatter);
                notifyLineListeners();

                return true;
            }
        } else {
            if (currentFocusedLine != null) {
                notifyLineListeners();

                // Without a drag, a touched line follows the finger for button hover highlighting.
                if (currentFocusedLine.isTouched()) {
                    currentFocusedLine.updateHover(touchedX, touchedY);

                    return true;
                }
            }
        }

        return false;
    }

    public final boolean processPointerUp(MotionEvent event) {
        final boolean debugLogging = isDebugLogging();

        final int pointerIndex = event.getActionIndex();
        final int pointerId = event.getPointerId(pointerIndex);
        if (debugLogging) {
            logDebug(" processPointerUp() pointerIndex=" + pointerIndex + "; pointerId=" + pointerId + "; m_activePointerId=" + activePointerId);
        }

        // When the active finger lifts, the other of the first two pointers takes over. For
        // example, pointers at indexes 0 (active) and 1: lifting index 0 makes index 1's id
        // active. The event is always consumed.
        if (pointerId == activePointerId) {
            // This was our active pointer going up. Choose a new active pointer and adjust accordingly.
            final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
            activePointerId = event.getPointerId(newPointerIndex);

            if (debugLogging) {
                logDebug("  our active pointer going up;  newPointerIndex=" + newPointerIndex + "; m_activePointerId=" + activePointerId);
            }
        }

        return true;
    }

    /**
     * Ends the gesture in one of three ways: a finished drag of the focused line, a tap on a
     * touched line, or a button press on the focused line. Each of these tells the listeners with
     * the event and returns true. With no down point nothing happens and false is returned.
     */
    public final boolean processUp(MotionEvent event, PointF downPoint, ChartTraderLine currentFocusedLine, List<ChartTraderLine> lines) {
        if (downPoint != null) {
            final int pointerIndex = event.findPointerIndex(activePointerId);
            if (isDebugLogging()) {
                logDebug("   processUp() m_activePointerId=" + activePointerId + " -> pointerIndex=" + pointerIndex + "; currentFocusedLine=" + currentFocusedLine);
            }

            int pIndex = pointerIndex;
            if (pIndex == -1) {
                logMessage("  INVALID_POINTER_ID -> pointerIndex=0");
                pIndex = 0;
            }

            // Reset before the branches, so the next down picks a new pointer.
            activePointerId = MotionEvent.INVALID_POINTER_ID;

            final float touchedX = event.getX(pIndex);
            final float touchedY = event.getY(pIndex);

            final float dy = touchedY - downPoint.y;

            final ChartTraderLine hitLine = findLineAt(lines, touchedX, touchedY);
            // The hit is tested before the touched flags are cleared, so it reflects whether the
            // down touched this same line.
            final boolean lineWasTouched = hitLine != null && hitLine.isTouched();
            for (final ChartTraderLine line : lines) {
                line.setTouched(false);
            }

            if (draggedLine != null) {
                if (currentFocusedLine != null) {
                    // The line commits its dragged price before the listeners see the event, and
                    // draggedLine is cleared only after they return.
                    currentFocusedLine.finishDrag(dy, chartTimestamp, lastYScaler, priceFormatter);
                    currentFocusedLine.setHighlighted(false);

                    finishDrag(event, currentFocusedLine);
                    draggedLine = null;
                    if (newOrderPending) {
                        // After a new order's line moves, the limit and stop attach lines are
                        // pushed back to their proper sides.
                        adjustAttachLines();
                    }

                    return true;
                } else {
                    draggedLine = null;
                }
            } else if (lineWasTouched) {
                finishDrag(event, hitLine);
                if (currentFocusedLine != null) {
                    currentFocusedLine.updateHover(-1, -1);
                }

                return true;
            } else if (currentFocusedLine != null) {
                // Hover is updated at the lift point so the selected button can be read, then
                // cleared before returning.
                currentFocusedLine.updateHover(touchedX, touchedY);
                boolean drawText = false;
                if (currentFocusedLine.isTouched() && currentFocusedLine.getSelectedButton() != null) {
                    finishDrag(event, currentFocusedLine);
                    drawText = true;
                }

                currentFocusedLine.updateHover(-1, -1);

                if (drawText) {
                    return true;
                }
            }
        }

        return false;
    }

    public final void finishDrag(MotionEvent event, ChartTraderLine currentFocusedLine) {
        // Order lines give up focus after an action. Other lines stay focused.
        if (currentFocusedLine.getType() == order) {
            currentFocusedLine.setFocused(false);
        }

        currentFocusedLine.setTouched(false);
        notifyListenersWithEvent(event, currentFocusedLine);
    }

    public final void notifyListenersWithEvent(MotionEvent event, ChartTraderLine currentFocusedLine) {
        // Set around the dispatch so an onOeChange triggered by a listener does not rebuild the
        // price lines.
        dispatching = true;

        dispatchLineEvent(currentFocusedLine, event);

        dispatching = false;
    }

    /**
     * Puts the line back through cancelDrag, clears its touch and hover, and resets pointer and
     * drag state even when no line is given. Listeners are told with a null line and event.
     */
    public final void cancelTouch(ChartTraderLine lineToReset) {
        activePointerId = MotionEvent.INVALID_POINTER_ID;
        if (lineToReset != null) {
            lineToReset.cancelDrag(chartTimestamp, lastYScaler, priceFormatter);
            lineToReset.setTouched(false);

            notifyListenersWithEvent(null, null);

            lineToReset.updateHover(-1, -1);
        }

        draggedLine = null;
    }

    public void toggleEnabled() {
        // setEnabled does not notify, so notification happens here.
        setEnabled(!enabled);
        notifyLineListeners();
    }

    public void unsubscribeForAlerts() {
        // The callback field is not cleared, so later calls unsubscribe again.
        if (alertCallback != null) {
            logDebug("unsubscribeForAlerts...");
            alertManager.unsubscribe();
        }
    }

    public Long getEditedOrderId() {
        return editedOrderId;
    }

    public void setRecord(Record record) {
        this.record = record;
    }

    public ChartTraderLine getFocusedLine() {
        // Searches all lines, not only the drawn ones used by touch handling, and returns the
        // first focused line.
        final List<ChartTraderLine> lines = getLinesCopy();
        return findFocusedLine(lines);
    }

    public void focusPriceLine(ChartTraderLinePriceType priceType) {
        synchronized (chartLines) {
            ChartTraderLine targetLine = null;

            // Without a break, the last price line of the type wins.
            for (ChartTraderLine line : chartLines) {
                if (line.getType() == ChartTraderLineType.price &&
                        line.getPriceType() == priceType) {

                    targetLine = line;
                }
            }

            // If no price line has that type, focus is unchanged, but listeners are still
            // notified.
            if (targetLine != null) {
                for (ChartTraderLine line : chartLines) {
                    line.setFocused(line == targetLine);
                }
                touchedLine = targetLine;
            }
        }

        notifyLineListeners();
    }

    /** After the chart's data: the chart response's sync and default line, and the lines shown again. */
    public void refresh() {
        onChartResponse();
        notifyLineListeners();
    }

    public void onChartResponse() {
        // Rebuilds the price lines from the last entry state, then adds the default line if
        // enabled. The extra notification is needed only for the default line, because onOeChange
        // notifies when it rebuilds.
        syncWithOrderEntry();
        if (addDefaultLineIfEnabled()) {
            notifyLineListeners();
        }
    }

    public final void syncWithOrderEntry() {
        if (isDebugLogging()) {
            logDebug(" sync with OE after getting chart response: m_dataHolder=" + dataHolder);
        }

        final OrderEntryDataHolder dataHolder = this.dataHolder;
        if (dataHolder != null) {
            // Passes no edited order id, so editedOrderId is unchanged, and no order rules, so
            // only the holder's price rule is applied.
            onOeChange(dataHolder, null, null);
        }
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        // Enabling adds a focused default limit line and fades order lines so they cannot be
        // moved. Disabling removes that line and restores them. Listeners are not notified here.
        if (enabled) {
            addDefaultLimitLine();
        } else {
            removeDefaultLine();
        }
        setOrderLinesEnabled(enabled);
    }

    public final void setOrderLinesEnabled(boolean enabled) {
        // The copy is of the list only, so the flags are set on the same line objects held in
        // chartLines.
        List<ChartTraderLine> linesCopy = getLinesCopy();

        for (ChartTraderLine chartTraderLine : linesCopy) {
            if (chartTraderLine.getType() == order) {
                chartTraderLine.setFaded(enabled);
                chartTraderLine.setTouchable(!enabled);
                chartTraderLine.setMovable(!enabled);
            }
        }
    }

    public final void removeDefaultLine() {
        // The default line is the price line without a side.
        final ChartTraderLine line = getDefaultPriceLine();
        if (line != null) {
            removeLine(line);
        }
    }

    public final void removeLine(ChartTraderLine line) {
        synchronized (chartLines) {
            chartLines.remove(line);
            filteredLines.remove(line);
        }
    }

    public final boolean addDefaultLineIfEnabled() {
        // Short-circuits, so nothing is added while the trader is disabled.
        return enabled && addDefaultLimitLine();
    }

    public final boolean addDefaultLimitLine() {
        // Adds at most one default line. Returns false when one already exists or no price can be
        // guessed from the record or the chart.
        if (getDefaultPriceLine() == null) {
            final OrderSide side = OrderSide.NONE;
            final Double limitPrice = guessPrice(true, side);
            if (limitPrice != null) {
                resetOrderLines();
                final ChartTraderLine line = addPriceLine(side, ChartTraderLinePriceType.limit, limitPrice, true, false);
                line.setFocused(true);
                return true;
            }
        }

        return false;
    }

    public final void removePriceLines() {
        synchronized (chartLines) {
            final ListIterator<ChartTraderLine> it = chartLines.listIterator();
            while (it.hasNext()) {
                // Removes every price line, the default line included, but no order, attach,
                // position or alert lines.
                if (it.next().getType() == ChartTraderLineType.price) {
                    it.remove();
                }
            }
        }
    }

    public final ChartTraderLine getDefaultPriceLine() {
        final List<ChartTraderLine> lines = getLinesCopy();

        for (ChartTraderLine line : lines) {
            if (line.getType() == ChartTraderLineType.price && line.getSide() == OrderSide.NONE) {
                return line;
            }
        }
        return null;
    }

    /**
     * Tries the last price, then the close price without its "C" prefix, then the middle of the
     * chart's y range. For a secondary line with a side, it then moves halfway toward the chart's
     * low (buy) or high (sell). The result is rounded to the price increment. Returns null when
     * the record and the scaler give nothing.
     */
    public final Double guessPrice(boolean dominantPrice, OrderSide side) {
        final boolean debugLogging = isDebugLogging();

        if (debugLogging) {
            logDebug("       guess the price from chart isDominantPrice=" + dominantPrice + "; side=" + side + "; m_lastYScaler=" + lastYScaler);
        }

        String lastPriceStr = null;
        Double price = null;

        if (record != null) {
            lastPriceStr = record.getLastPrice();
            if (debugLogging) {
                logDebug("        lastPriceStr=" + lastPriceStr);
            }

            if (isEmpty(lastPriceStr)) { // use close price if last price is unavailable
                lastPriceStr = record.close();
                if (debugLogging) {
                    logDebug("        closePriceStr=" + lastPriceStr);
                }
            }
            if (isNotEmpty(lastPriceStr)) {
                // remove "C" prefix of the close price
                if (lastPriceStr.startsWith("C")) {
                    // For example, "C101.5" becomes "101.5" before parsing.
                    lastPriceStr = lastPriceStr.substring(1);
                    if (debugLogging) {
                        logDebug("         cut C prefix; lastPriceStr=" + lastPriceStr);
                    }
                }
            }
        }

        // try use last price from record
        if (isNotEmpty(lastPriceStr)) {
            price = priceFormatter.parsePrice(lastPriceStr);
            if (debugLogging) {
                logDebug("          parsed price=" + price);
            }
        }

        // The chart's midpoint is used only when the record gave no valid price and a scaler
        // exists.
        if (isInvalidPrice(price)) { // no record data at all - guess from the chart
            if (lastYScaler != null) {
                double min = lastYScaler.getSrcMin();
                double max = lastYScaler.getSrcMax();

                if (debugLogging) {
                    logDebug("        min=" + min + "; max=" + max);
                }
                price = (min + max) / chartTimestamp / 2.0;
                if (debugLogging) {
                    logDebug("         chart mid price=" + price);
                }

                // apply price rule
                price = priceFormatter.roundToIncrement(price);
                if (debugLogging) {
                    logDebug("          after  apply price rule step: price=" + price);
                }
            }
        }

        if (!dominantPrice && !isInvalidPrice(price)) {
            if (lastYScaler != null) {
                double min = lastYScaler.getSrcMin();
                double max = lastYScaler.getSrcMax();

                if (debugLogging) {
                    logDebug("        min=" + min + "; max=" + max);
                }

                double nonDominantPrice;
                // Without a side, the price is only rounded.
                if (side == null || side == OrderSide.NONE) {
                    nonDominantPrice = price;
                } else {
                    if (side.isBuy()) {
                        // For example, price 100 with a buy and a chart low of 90
                        // (min/chartTimestamp) gives (100 + 90) / 2 = 95, then rounding.
                        nonDominantPrice = price + min / (double) chartTimestamp;
                    } else {
                        nonDominantPrice = price + max / (double) chartTimestamp;
                    }

                    nonDominantPrice /= 2;
                }
                if (debugLogging) {
                    logDebug("           nonDominantPrice=" + nonDominantPrice);
                }

                price = priceFormatter.roundToIncrement(nonDominantPrice);
            }
        }
        return price;
    }

    /**
     * A snapshot taken under the lock, so callers can iterate while other threads change
     * chartLines.
     */
    public List<ChartTraderLine> getLinesCopy() {
        synchronized (chartLines) {
            //noinspection unchecked
            return new ArrayList<>(chartLines);
        }
    }

    public final List<ChartTraderLine> copyLinesForTouch() {
        synchronized (chartLines) { // avoid ConcurrentModificationException
            // Prefers the drawn lines, so touches only hit what is on screen, and falls back to
            // all lines when none were set.
            final List<ChartTraderLine> collection = filteredLines == null ? chartLines : filteredLines;
            //noinspection unchecked
            return new ArrayList<>(collection);
        }
    }

    public final boolean isSupportedOrderType(OrderTypeToken token) {
        // A null token, for example from an unknown order type code, is unsupported in every mode.
        boolean supported = false;
        if (token != null) {
            supported = mode.supportOrderType(token);
        }
        return supported;
    }

    public final boolean isSupportedOrderTypeName(String orderType) {
        final OrderTypeToken token = OrderTypeToken.fromCode(orderType);
        return isSupportedOrderType(token);
    }

    public final void addPositionLine(OrderSummary summary, String positionAveragePriceFormatted) {
        if (positionAveragePrice != null) {
            final ChartTraderLine positionLine = new ChartTraderLine(position, nextLocalLineId--);
            positionLine.setPriceFormatted(positionAveragePrice, priceFormatter);
            positionLine.setSide(orderSide);
            final Number quantity = summary.getQuantity();
            String quantityStr = quantity != null ? NumberUtils.formatPlain(quantity.doubleValue()) : "";
            String labelText = AndroidResources.getString(orderSide.isBuy() ? StringIds.BUY_POSITION_LABEL : StringIds.SELL_POSITION_LABEL) + " " + quantityStr + " @" + positionAveragePriceFormatted;
            positionLine.setLabel(labelText);
            positionLine.setOrderType(labelText);
            positionLine.setMovable(false);
            positionLine.setTouchable(false);
            chartLines.add(positionLine);
        } else {
            logErrorMessage("unable to add position line. m_positionAveragePrice is null");
        }
    }

    /**
     * Appended last, so the newest line wins touch hits. primary marks the line active and
     * makeHighlighted marks a guessed price. The minimum price comes from applyMinPrice at the
     * line's own price.
     */
    public final ChartTraderLine addPriceLine(OrderSide side, ChartTraderLinePriceType linePriceType, Double price, boolean primary, boolean makeHighlighted) {
        final ChartTraderLine line = new ChartTraderLine(ChartTraderLineType.price, nextLocalLineId--);
        line.setPriceFormatted(price, priceFormatter);
        line.setPriceType(linePriceType);
        line.setSide(side);

        line.setActive(primary);
        line.setHighlighted(makeHighlighted);

        applyMinPrice(price, line);

        synchronized (chartLines) {
            chartLines.add(line);
        }

        return line;
    }

    public final ChartTraderLine findLineAt(List<ChartTraderLine> lines, float touchedX, float touchedY) {
        // Scans from the end, so the line added last wins when lines overlap. The line must be
        // touchable and one of its buttons must be hit.
        for (int i = lines.size() - 1; i >= 0; i--) {
            final ChartTraderLine line = lines.get(i);
            if (line.hitsAnyButton(touchedX, touchedY) && line.isTouchable()) {
                return line;
            }
        }

        return null;
    }

    public final ChartTraderLine findFocusedLine(List<ChartTraderLine> lines) {
        ChartTraderLine currentFocusedLine = null;
        // Returns the first focused line in list order, or null.
        for (int i = 0, n = lines.size(); i < n; i++) {
            final ChartTraderLine line = lines.get(i);
            if (line.isFocused()) {
                currentFocusedLine = line;
                break;
            }
        }
        return currentFocusedLine;
    }

    public double applyPriceRule(double value) {
        // Rounds to the current formatter's increment.
        return priceFormatter.roundToIncrement(value);
    }

    public void setFilteredLines(List<ChartTraderLine> filteredLines) {
        // Keeps the caller's list itself, not a copy, so removals made by this model also change
        // that list. Null makes touch handling use all lines.
        this.filteredLines = filteredLines;
    }

    public List<ChartTraderLine> getFilteredLines() {
        return filteredLines;
    }

    public List<ChartTraderLine> getCurrentLines() {
        return getFilteredLines();
    }

    public void setDrawnLines(List<ChartTraderLine> lines) {
        setFilteredLines(lines);
    }

    public ChartTraderLine getActiveLine() {
        return getFocusedLine();
    }

    public ChartView.Mode getMode() {
        return mode;
    }

    public void setShowJaltaVio(boolean showJaltaVio) {
        this.showJaltaVio = showJaltaVio;
    }

    public void subscribeForAlerts(AllocationAccount acct) {
        // Only creates the callback. Its keys are routed into updateAlertLines, followed by a
        // listener notification.
        alertCallback = new AlertListener();
    }

    /**
     * Inner class, so each listener updates the model instance that created it.
     */
    public class AlertListener implements KeyedCallback<Long> {

        @Override public void onKeysReceived(List<Long> keys, boolean isSnapshot) {
            final boolean debugLogging = isDebugLogging();

            if (debugLogging) {
                logDebug("AlertListener.ordersChanged() isSnapshot=" + isSnapshot + "; orderIds=" + keys);
            }

            // Alert lines are updated under the chartLines lock, and the lines are drawn again
            // afterwards.
            updateAlertLines(keys, isSnapshot);

            notifyLineListeners();
        }

        @Override
        public void onKeyError(String message) {
            logErrorMessage("AlertListener.requestFailed() message=" + message);
        }

    }

    /**
     * Updates every order line with the update's order id when the order type is supported. If no
     * line has that id, it adds an untouchable, unfaded line without the type check, kept only
     * when syncWithOrderRow accepts the update. Listeners are notified even for a null update.
     */
    public void onOrderUpdate(final OrderStatusSubscription update) {
        if (update != null) {
            synchronized (chartLines) {
                Long updatedOrderId = update.orderId();

                boolean found = false;
                for (ChartTraderLine line : chartLines) {
                    if (line.getType() == order) {
                        if (equalObjects(line.getOrderId(), updatedOrderId)) {
                            found = true;

                            if (isSupportedOrderTypeName(update.getOrderType())) {
                                line.syncWithOrderRow(update, priceFormatter);
                            }
                        }
                    }
                }

                if (!found) {
                    final ChartTraderLine line = new ChartTraderLine(order, updatedOrderId);
                    line.setTouchable(false);
                    line.setMovable(false);
                    line.setFaded(false);
                    if (line.syncWithOrderRow(update, priceFormatter)) {
                        chartLines.add(line);
                    }
                }
            }
        }

        notifyLineListeners();
    }

    /**
     * Writes the maximum to result[0] and the minimum to result[1], so the array needs two slots.
     * It also anchors the parabola start. Returns false and leaves the array unchanged until the
     * base price and both estimates exist.
     */
    public boolean getEstimatedPriceRange(ChartDataSource dataSource, double[] result) {
        if (basePrice != null && estMaxPrice != null && estMinPrice != null) {
            initParabolaStart(dataSource);
            result[0] = estMaxPrice;
            result[1] = estMinPrice;
            return true;
        }

        return false;
    }

    public String formatPrice(double price) {
        return priceFormatter.formatPrice(price);
    }


    /**
     * Receives a null line and event for a plain redraw, or the line and motion event after a drag
     * or tap ends.
     */
    public interface LineListener {
        void onLineEvent(ChartTraderLine chartTraderLine, MotionEvent event);
    }

}
