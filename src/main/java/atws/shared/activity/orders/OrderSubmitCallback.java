/*
 * Turns the outcomes of an order submission into calls on the shared order entry logic. Failure
 * and timeout show a message. Success either shows the server's warnings or proceeds without them.
 * Most outcomes end the submit through onSubmitFinished. Successful submits and order errors also
 * remember the chosen account when the logic asks for it.
 */
package atws.shared.activity.orders;

import account.AllocationAccount;

import app.ids.StringIds;
import app.resources.AndroidResources;

import atws.shared.persistent.AppSettings;
import atws.shared.persistent.UserPersistentStorage;

import control.OrderEntryTelemetryManager;

import java.util.Map;

import orders.OrderCallback;
import orders.OrderMessage;
import orders.OrderSubmitMessage;

import utils.CommonUtils2;
import utils.Defaults;
import utils.StringUtils;

public class OrderSubmitCallback implements OrderCallback {

    public OrderSubscriptionLogic<?> orderEntry;

    public OrderSubmitCallback(OrderSubscriptionLogic<?> orderEntry) {
        this.orderEntry = orderEntry;
    }

    @Override
    public void onOrderUpdate(String message, OrderFailResponse orderResponse) {
        // Clears the pending submit first. A blank message is then replaced by the generic failure
        // text before it is shown.
        orderEntry.setPendingSubmit(null);
        CommonUtils2.logErrorMessage("Order submit fail:" + message);
        if (!CommonUtils2.isNotBlank(message)) {
            message = AndroidResources.getString(StringIds.order_submit_failed);
        }
        orderEntry.submitCqe(message, orderResponse);
        orderEntry.onSubmitFinished();
    }

    @Override
    public void onOrdersCleared() {
        CommonUtils2.logErrorMessage("Order submit fail on timeout");
        // The timeout text goes to the message state only when message state is supported and not
        // disabled; otherwise it is shown as a submit error.
        if (Defaults.instance.isMessageStateSupported() && !Defaults.instance.isMessageStateDisabled()) {
            orderEntry.setMessageState(AndroidResources.getString(StringIds.order_submit_timeout));
        } else {
            orderEntry.showSubmitError(AndroidResources.getString(StringIds.order_submit_timeout));
        }
        orderEntry.onSubmitFinished();
    }

    @Override
    public void onOrderSubmitted(OrderSubmitMessage orderSubmittedMessage) {
        Map<String, OrderSubmitMessage.OrderWarning> warnings = orderSubmittedMessage.getWarnings();
        Long orderId = orderSubmittedMessage.getOrderId();
        Long parentId = orderSubmittedMessage.getParentOrderId();
        // A non-null warning map, even an empty one, goes to showWarnings with the order and
        // parent ids; only null counts as passed.
        if (warnings != null) {
            if (CommonUtils2.isDebugEnabled()) {
                CommonUtils2.logDebug(StringUtils.concat2(" warnings: ", warnings));
            }
            orderEntry.showWarnings(warnings, orderId, parentId, null);
        } else {
            orderEntry.onWarningsPassed(orderId, parentId);
        }
        orderEntry.onSubmitFinished();
        saveAccountPreference();
        OrderEntryTelemetryManager.INSTANCE.onOrderSubmitted();
    }

    @Override
    public void onOrderError(OrderMessage message) {
        orderEntry.showOrderMessage(message);
        saveAccountPreference();
    }

    public void showOrderWarnings(Map<String, OrderSubmitMessage.OrderWarning> warnings, Long oid, Long parentId, String warningType) {
        orderEntry.showWarnings(warnings, oid, parentId, warningType);
    }

    /**
     * Provide an error message to the order entry UI.
     *
     * @param msg Error message.
     */
    public void failWithMessage(String msg) {
        // Takes the same path as a server failure, with no failure response.
        onOrderUpdate(msg, null);
    }

    public final void saveAccountPreference() {
        // Saves the allocation id only if the logic wants the account remembered, user storage
        // exists and an account is selected; otherwise nothing is stored.
        if (orderEntry.shouldRememberAccount()) {
            AppSettings settings = UserPersistentStorage.getInstance();
            if (settings != null) {
                AllocationAccount account = orderEntry.getAccount();
                if (account != null) {
                    settings.setLastUsedAllocation(account.getAllocationId());
                }
            }
        }
    }

}
