/*
 * Drives a bid/ask order table for one combo contract. start requests order rules, either at once
 * or, when logged in, each time allocation data changes. It also attaches a style listener to the
 * shared StyleController and requests styles for the current account. The style callbacks refresh
 * rows, rebuild every row with offset colors, recenter the table, or report a close or failure
 * through the OrderPanelHost. Row queries read StyleNode entries from m_btData and return null, -1
 * or false until start has set it.
 */
package atws.shared.activity.alrafen;

import account.AllocationAccount;
import account.AllocationDataListener;

import amc.table.ListState;

import android.content.Context;

import app.contract3.ComboContract;
import app.ids.ColorIds;
import app.ids.StringIds;
import app.locale.LocalizedStrings;
import app.orderpanel.OrderPanel;
import app.orderpanel.OrderPanelHost;
import app.resources.AndroidResources;
import app.style.StyleController;
import app.style.StyleListener;
import app.style.StyleNode;
import app.text.Logger;

import atws.shared.util.ThemeUtils;

import control.Control;

import java.util.Arrays;
import java.util.Collections;
import java.util.Vector;

import orders.OrderRulesListener;
import orders.OrderRulesResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.CommonUtils2;
import utils.StringList;

public class AlraFenLogic {
    /**
     * The tag includes hashCode so that log lines from different instances can be told apart.
     */
    public final Logger logger = new utils.Logger("AlraFenLogic@" + hashCode());

    /**
     * Resolved once in the constructor and passed as row offsets when rows are rebuilt in dark
     * mode.
     */
    public final int bidStyle;
    public final int askStyle;

    public final ComboContract m_conidEx;
    public final AlraFenTableModel m_model;
    public final OrderPanelHost m_listener;

    /**
     * Null until an order-rules response arrives. It is reset to null whenever a request is sent
     * or an error comes back.
     */
    public OrderRulesResponse m_orderRules;
    /**
     * Non-empty while an order-rules request is outstanding, and cleared in both callbacks.
     * subscribeOrderRules does nothing while it is set.
     */
    public String m_requestId;
    /**
     * Set by start. Every row query checks it for null first.
     */
    public StyleController m_btData;
    public AllocationDataListener m_pendingTask;

    /**
     * Shows the EMPTY list state and notifies the model. It is posted when an order fails.
     */
    public final Runnable m_refreshRunnable = new Runnable() {
        @Override
        public void run() {
            m_model.setListState(ListState.EMPTY, null);
            m_model.fireDataChanged();
        }
    };

    public final StyleListener m_BidAskListener = new StyleListener() {
        @Override
        public void onTextChanged(String text) {
            // The empty-table refresh is posted through the host rather than run inline. The
            // failure is logged and reported right away.
            m_listener.post(m_refreshRunnable);
            logger.err("m_listener.fail: " + text);
            m_listener.onOrderFailed(FailReason.findByError(text));
        }

        @Override
        public void onStylesApplied(int[] rows, boolean canceled, boolean complete,
                int recenterRow, boolean cold) {
            // complete and canceled are checked separately, so an update that is both complete and
            // canceled closes the table and also rebuilds it.
            if (complete) {
                m_listener.onClose();
            }
            if (canceled) {
                // A cold cancel rebuilds every row: with the bid/ask colors in dark mode,
                // otherwise with the controller's stroke and fill colors. A warm cancel only
                // redraws.
                if (cold) {
                    Context context = m_model.getContext();
                    if (context != null && ThemeUtils.isDarkMode(context)) {
                        recreateRows(bidStyle, askStyle);
                    } else {
                        recreateRows(m_btData.getStrokeColor(), m_btData.getFillColor());
                    }
                } else {
                    m_model.fireDataChanged();
                }
            } else {
                // Updates that are not canceled refresh only the listed rows. They recenter only
                // when recenterRow is non-negative and that row's entry is visible.
                m_model.refreshRows(rows);
                if (recenterRow >= 0 && isRowFocused(recenterRow)) {
                    m_listener.recenterTable(recenterRow);
                }
            }
        }
    };

    public AlraFenLogic(String conidEx, AlraFenTableModel model, OrderPanelHost listener) {
        // The raw string is parsed once. getConidEx and start use the contract's unique key, not
        // the string passed in.
        m_conidEx = new ComboContract(conidEx, false);

        if (logger.extLogEnabled()) {
            logger.debug(String.format("created for ConidEx [%s]",
                    m_conidEx.getConId() + (CommonUtils2.isNotEmpty(m_conidEx.getSymbol()) ? "@" + m_conidEx.getSymbol() : "")));
        }
        m_model = model;
        m_listener = listener;

        bidStyle = AndroidResources.getColor(ColorIds.bidColor);
        askStyle = AndroidResources.getColor(ColorIds.askColor);
    }

    /**
     * Clears and refills the Vector the model already holds, then notifies the model. It is
     * reached only through the post in recreateRows.
     */
    private void replaceRows(OrderPanel[] rows) {
        Vector data = m_model.getRows();
        data.removeAllElements();
        Collections.addAll(data, rows);

        m_model.fireDataChanged();
    }

    public final void subscribeOrderRules(final String conidExchange) {
        // Returns early while a request is pending, so repeated allocation-data changes do not
        // stack up requests.
        if (CommonUtils2.isNotEmpty(m_requestId)) {
            return;
        }else if ( logger.extLogEnabled() ) {
            logger.debug(String.format(".subscribeOrderRules requesting rules for conidEx: %s. TimeStamp: %s", conidExchange, System.currentTimeMillis()));
        }

        OrderRulesListener orderRulesProcessor = new OrderRulesListener() {
            @Override
            public void onRules(OrderRulesResponse response) {
                // Cleared first, so that a later subscribeOrderRules can issue a new request.
                m_requestId = null;

                if ( logger.extLogEnabled() ) {
                    logger.debug(String.format("String.format(orderRulesProcessor.onOrderRules requestRules OK: TimeStamp: %s Response: %s", System.currentTimeMillis(), response));
                }
                m_orderRules = response;
                m_listener.onRefresh();
            }

            @Override
            public void onError(String msg) {
                m_requestId = null;
                m_orderRules = null;

                if ( logger.extLogEnabled() ) {
                    logger.debug("orderRulesProcessor.fail: " + msg);
                }
                m_listener.showError(msg);
            }
        };
        Control.getInstance().removeCommand(m_requestId);
        m_orderRules = null;
        // Requests rules with 'B' and the JPS field-group preset. The returned id blocks further
        // calls until one of the callbacks clears it.
        m_requestId = Control.getInstance().requestOrderRules(conidExchange, 'B', createOrderRulesPreset(), orderRulesProcessor, null, false);
    }

    public String getStorageKey() {
        return m_btData != null ? m_btData.getLabel() : null;
    }

    /**
     * The style request and listener are cleared before reset, so no further style callbacks reach
     * this object. The allocation listener is unsubscribed only if start created one.
     */
    public void clearSubscriptions() {
        if (m_btData != null) {
            m_btData.requestStyle(null, null, null);
            m_btData.setListener(null);
            m_btData.reset();
        }
        if (m_pendingTask != null) {
            m_pendingTask.unsubscribe();
        }
    }

    /**
     * Action 'B' reads the entry's line list, and any other char reads the fill list. The message
     * is the localized cancel text with a buy or sell prefix, followed by a space and the row
     * price. It is shown only when the row has order ids.
     */
    public void cancelOrdersInRow(final char action, int row) {
        if (m_btData == null) {
            logger.err(".cancelOrdersInRow can't cancel orders. Storage is null");
            return;
        }
        StyleNode entry = m_btData.getEntry(row);
        if (entry != null) {
            boolean buyRow = action == 'B';
            StringList orderIds = buyRow ? entry.getLineList() : entry.getFillList();
            if (orderIds != null) {
                String message = LocalizedStrings.replacePlaceholder(
                        LocalizedStrings.translate(LocalizedStrings.cancelOrderAtPrice),
                        LocalizedStrings.translate(buyRow ? LocalizedStrings.buyPrefix : LocalizedStrings.sellPrefix)
                                ).trim() + " " + getRowPrice(row);
                m_listener.showMessage(message, orderIds);
            }
        }
    }

    public String getConidEx() {
        return m_conidEx.getUniqueKey();
    }

    /**
     * Builds the request preset {"FG": ["JPS"]}.
     */
    public final JSONObject createOrderRulesPreset() {
        JSONObject ret = null;
        try {
            ret = new JSONObject();
            JSONArray fieldsGroup = new JSONArray();
            fieldsGroup.put("JPS");
            ret.put("FG", fieldsGroup);
        } catch (JSONException e) {
            logger.err(".createJsonPreset cannot create json preset for order rules request");
        }
        return ret;
    }

    public Long getParentOrderId(char action, int row) {
        Long ret = null;
        if (m_btData == null) {
            logger.err(".getParentOrderId error. Storage is null");
            return null;
        }
        StyleNode entry = m_btData.getEntry(row);
        // 'S' maps to the fill path, 'B' to the line path, and any other action to null. A
        // non-null path is parsed with Long.parseLong, so non-numeric text throws
        // NumberFormatException.
        String parentOrderId = entry != null
                ? action == 'S' ? entry.getFillPath() : action == 'B' ? entry.getLinePath() : null
                : null;
        if (parentOrderId != null) {
            ret = Long.parseLong(parentOrderId);
        }
        return ret;
    }

    /**
     * Returns the first row whose line path (for 'B') or fill path (for any other action) is set.
     * It returns -1 when no row matches or storage is null.
     */
    public int getParentOrderRowIndex(char action) {
        if (m_btData == null) {
            logger.err(".getParentOrderRowIndex can't parent order row. Storage is null");
            return -1;
        }

        for (int i = 0; i < m_btData.size(); i++) {
            StyleNode entry = m_btData.getEntry(i);
            String parentOrderId = entry != null ? action == 'B' ? entry.getLinePath() : entry.getFillPath() : null;
            if (parentOrderId != null) {
                return i;
            }
        }
        return -1;
    }

    public String getRowPrice(int row) {
        if (m_btData == null) {
            logger.err(".getRowPrice can't get price. Storage is null");
            return null;
        }
        StyleNode entry = m_btData.getEntry(row);
        if (entry == null) {
            return null;
        }
        // The text after the first '@' is taken as the price, so "2 @ 101.25" gives "101.25".
        // Without an '@', the whole prefix is returned.
        String pr = entry.getPrefix();
        int filter = pr.indexOf('@');
        if (filter != -1) {
            pr = pr.substring(filter + 1).trim();
        }
        return pr;
    }

    /**
     * A row counts as focused when its entry exists and isVisible. This decides whether the table
     * recenters.
     */
    public final boolean isRowFocused(int row) {
        StyleNode entry;
        if (m_btData == null) {
            logger.err(".isRowFocused can't detect focus. Storage is null");
            return false;
        }
        entry = m_btData.getEntry(row);
        if (entry != null && entry.isVisible()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * True when storage exists and row < size. For example, a size of 5 admits rows up to 4.
     */
    public boolean hasRow(int row) {
        return m_btData != null && m_btData.size() > row;
    }

    public OrderRulesResponse getOrderRules() {
        return m_orderRules;
    }

    public void recreateRows(int bid, int ask) {
        if (m_btData == null) {
            logger.err(".cancelOrdersInRow can't recreate rows. Storage is null");
            return;
        }
        // Panels are built here, and the model's Vector is changed only later, inside the posted
        // replaceRows.
        int size = m_btData.size();
        final OrderPanel[] data = new OrderPanel[size];
        for (int i = 0; i < size; i++) {
            StyleNode node = m_btData.getEntry(i);
            data[i] = m_listener.createPanel(node);
            data[i].setOffset(bid, ask);
        }
        m_listener.post(() -> replaceRows(data));
    }

    /**
     * Any outstanding request is cancelled first, because otherwise subscribeOrderRules would
     * return without asking again.
     */
    public void resubscribe() {
        if (CommonUtils2.isNotEmpty(m_requestId)) {
            Control.getInstance().removeCommand(m_requestId);
            m_requestId = null;
        }
        m_orderRules = null;
        subscribeOrderRules(m_conidEx.getUniqueKey());
    }

    public boolean rowHasOrders(final char action, int row) {
        if (m_btData == null) {
            logger.err(".rowHasOrders can't get orders. Storage is null");
            return false;
        }
        StyleNode entry = m_btData.getEntry(row);
        // 'B' checks the line list and 'S' the fill list. Any other char gives false.
        return entry != null && (action == 'B' && entry.getLineList() != null || action == 'S' && entry.getFillList() != null);
    }

    /**
     * When logged in, rules are requested only when allocation data changes, through the listener
     * subscribed at the end. Otherwise they are requested immediately. Without an account, the
     * listener is attached but no style request is sent.
     */
    public void start() {
        final String conidExch = m_conidEx.getUniqueKey();
        boolean loggedIn = Control.getInstance().getAllowedFeatures().isLoggedIn();
        if (loggedIn) {
            m_pendingTask = new AllocationDataListener("AlraFenLogic") {
                @Override
                public void onAllocationDataChanged() {
                    subscribeOrderRules(conidExch);
                }
            };
        } else {
            subscribeOrderRules(conidExch);
        }
        // The listener is set before requestStyle, so callbacks caused by that request reach
        // m_BidAskListener.
        m_btData = Control.getInstance().getStyleController();
        m_btData.setListener(m_BidAskListener);
        AllocationAccount account = Control.getInstance().getAccount();
        if (account != null) {
            m_btData.requestStyle(account.getAccountNumber(), m_conidEx.getConId(), m_conidEx.getSymbol());
        }
        if (m_pendingTask != null) {
            m_pendingTask.subscribe();
        }
    }

    public enum FailReason {
        Canceled,
        Other;

        /**
         * Returns Canceled when the error matches "Canceled" or the localized order-canceled
         * string, ignoring case. Any other text gives Other.
         */
        public static FailReason findByError(String error) {
            return Arrays.stream(FailReason.values())
                    .filter(r -> isCanceled(error, r))
                    .findAny()
                    .orElse(Other);
        }

        private static boolean isCanceled(String error, FailReason r) {
            return r == Canceled && (
                    CommonUtils2.equalsIgnoreCaseNullable(error, "Canceled") ||
                            CommonUtils2.equalsIgnoreCaseNullable(error, AndroidResources.getString(StringIds.orderCanceled))
            );
        }
    }
}
