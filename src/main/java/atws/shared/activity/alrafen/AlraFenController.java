/*
 * Holds the dialog and progress states of one order screen and runs its batch order cancel. The
 * order sheet lists order ids with up to three buttons, and the third, after
 * RoRwSwitchLogic.startIfLoggedIn, hands that same id list to a CancelOrdersTask. The task cancels
 * one order at a time: each reply, success or error, removes that id and sends the next. After the
 * last reply it either shows the gathered failures through actionHelper or clears its own progress
 * state. The table model and table progress state are built here and handed out through getters.
 */
package atws.shared.activity.alrafen;

import android.app.Activity;
import android.content.Context;

import atws.shared.activity.base.RoRwSwitchLogic;
import atws.shared.activity.base.BaseActivityLogic;

import app.alrafen.OrderScreenHost;


import control.Control;

import orders.OrderErrorResponse;
import orders.OrderStatusListener;

import app.ids.StringIds;

import utils.CommonUtils2;
import utils.StringList;
import utils.StringUtils;

public class AlraFenController {
    public final BaseActivityLogic<?> activity;
    public final AlraFenHost host;
    public final AlraFenOrderSheet orderSheet;
    public final CancelOrdersTask cancelTask;
    public final BaseActivityLogic.MessageState actionHelper;
    public final BaseActivityLogic.TextDialogState sendHelper;
    public final AlraFenTableModel tableModel;
    public final BaseActivityLogic.ProgressState tableHelper;
    public long lastRequestId = 0;

    /**
     * Both inner states call activity.super and the order sheet's buttons read host, so activity
     * and host must be assigned before orderSheet and cancelTask are built, or those calls hit
     * null.
     */
    public AlraFenController(BaseActivityLogic<?> activity1, AlraFenHost host1, String title) {
        host = host1;
        activity = activity1;
        orderSheet = new AlraFenOrderSheet();
        cancelTask = new CancelOrdersTask();
        actionHelper = activity.new MessageState();
        sendHelper = activity.new TextDialogState();
        tableHelper = activity.new ProgressState(true, host.getErrorRunnable());
        tableModel = new AlraFenTableModel(host, title);
    }

    /**
     * A button dialog over a list of order ids. OK has no action of its own, View Orders opens the
     * screen's order view, and the third button cancels every listed order.
     */
    public class AlraFenOrderSheet extends BaseActivityLogic.ButtonDialogState {
        public StringList orderIds;

        public AlraFenOrderSheet() {
            // Starts with Integer.MAX_VALUE as the third label, the same value showOrderList uses
            // when no third button is offered.
            activity.super(StringIds.OK, StringIds.VIEW_ORDERS, Integer.MAX_VALUE);
        }

        /**
         * Keeps the given list itself, and Cancel All later hands that same list to the cancel
         * task, which edits it. Example: ids of size 1 leave the third label at MAX_VALUE, and
         * size 2 or more gives CANCEL_ALL.
         */
        public void showOrderList(String title, StringList ids) {
            orderIds = ids;
            // The third button is only offered when more than one order is listed
            setLevel(ids.size() > 1 ? StringIds.CANCEL_ALL : Integer.MAX_VALUE);
            showMessage(title);
        }

        @Override
        public void onButtonOne() { }

        @Override
        public void onButtonTwo() {
            // With no screen bound the button does nothing.
            OrderScreenHost screen = host.getScreen();
            if (screen != null) {
                screen.openJaltaVio();
            }
        }

        @Override
        public void onButtonThree() {
            // With no Android activity attached the cancel is not started.
            Activity a = activity.activity();
            if (a != null) {
                RoRwSwitchLogic.startIfLoggedIn(a, context ->
                        cancelFromSheet(context));
            }
        }

        /**
         * The context from the callback is unused, and the cancel runs on the ids last passed to
         * showOrderList.
         */
        private void cancelFromSheet(Context context) {
            cancelTask.startCancel(orderIds);
        }
    }

    /**
     * A progress state that cancels a list of orders strictly one after another, keeping the id
     * list and the failure text across the replies.
     */
    public class CancelOrdersTask extends BaseActivityLogic.ProgressState {
        public StringList orderIds;
        public StringBuffer failureText = new StringBuffer();

        public CancelOrdersTask() {
            activity.super(true, host.getErrorRunnable());
        }

        /**
         * ids must hold at least one entry, each numeric apart from an optional "/P" ending, since
         * the first is sent at once and parsed with Long.parseLong. Example: ["123/P", "456"]
         * becomes ["123", "456"] in place, then 123 is sent.
         */
        public void startCancel(StringList ids) {
            startAction();
            orderIds = ids;
            failureText.setLength(0);
            for (int i = 0; i < orderIds.size(); i++) {
                String id = orderIds.getString(i);
                // Strips the two-character suffix so the id parses as a long and equals the key
                // that finish later removes.
                if (id.endsWith("/P")) {
                    id = id.substring(0, id.length() - 2);
                    orderIds.setElementAt(id, i);
                }
            }
            sendCancelRequest();
        }

        /**
         * Always sends the list's first id; finish removes the answered id before calling this
         * again, so the head walks through the batch.
         */
        public final void sendCancelRequest() {
            String ids = orderIds.getString(0);
            OrderStatusListener listener = createCancelListener(ids);
            // The listener is keyed by the same string that was parsed, so its reply removes
            // exactly this entry.
            Control.getInstance().cancelOrder(OrderErrorResponse.create(null, Long.parseLong(ids), null, null), listener);
        }

        public final OrderStatusListener createCancelListener(final String key) {
            return new OrderStatusListener() {
                @Override
                public void onError(String err) {
                    CommonUtils2.logErrorMessage("Order cancel failed: " + err);
                    appendFailure(err);
                    finish();
                }

                @Override
                public void onOrder(OrderErrorResponse status) {
                    String failureList = status.getFailureList();
                    String text = StringUtils.concat4("Cancel Order OK: ", status.getOrderId(), ", failureList=", failureList);
                    if (CommonUtils2.isDebugEnabled()) CommonUtils2.logDebug(text);
                    // A reply with a non-empty failure list counts as a failure even though the
                    // cancel was answered, and the whole debug text becomes the failure line.
                    if (CommonUtils2.isNotEmpty(failureList)) {
                        appendFailure(text);
                    }
                    finish();
                }

                // Runs once per reply. While ids remain the next one is sent; after the last,
                // gathered failure text is shown as a message, otherwise the task's progress state
                // is cleared through the activity.
                public final void finish() {
                    orderIds.remove(key);
                    if (orderIds.isEmpty()) {
                        if (failureText.length() > 0) {
                            actionHelper.showMessageDefault(failureText.toString());
                        } else {
                            activity.clearStateAndNotify(CancelOrdersTask.this);
                        }
                    } else {
                        sendCancelRequest();
                    }
                }
            };
        }

        /**
         * Example: appending "a" then "b" gives "a\nb".
         */
        public void appendFailure(String text) {
            if (failureText.length() > 0) {
                // Each failure starts on its own line.
                failureText.append("\n");
            }
            failureText.append(text);
        }
    }

    public AlraFenOrderSheet getOrderSheet() {
        return orderSheet;
    }

    public BaseActivityLogic.TextDialogState getSendHelper() {
        return sendHelper;
    }

    public long getLastRequestId() {
        return lastRequestId;
    }

    public void setLastRequestId(long tid) {
        lastRequestId = tid;
    }

    public AlraFenTableModel getTableModel() {
        return tableModel;
    }

    public BaseActivityLogic.ProgressState getTableHelper() {
        return tableHelper;
    }
}
