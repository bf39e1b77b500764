/*
 * Applies an order rules response on the UI thread, the last step after
 * RulesRequestHandler.onRules and RulesSuccessTask. Everything is read through the success task's
 * handler: the request's rules type, contract id, type char, record and the order logic. The
 * response is used only while the logic still has the same type char and contract as the request;
 * otherwise it is dropped. Depending on the rules type, increment rules are merged into the stored
 * response or the stored response is replaced. Either way, rules are then refreshed and reapplied.
 */
package atws.shared.activity.orders;

import orders.OrderPresets;
import orders.OrderRulesType;
import utils.CommonUtils2;

public class RulesApplyTask implements Runnable {
    public final RulesSuccessTask successTask;

    public RulesApplyTask(RulesSuccessTask task) {
        successTask = task;
    }

    @Override
    public void run() {
        // The response is tagged with the request's rules type before it is logged or examined.
        successTask.response.setRulesType(successTask.handler.rulesType);
        // The preview request id is cleared first, so it is reset even when the response is later
        // ignored.
        BaseOrderSubscriptionLogic.setPreviewRequestId(successTask.handler.logic, null);
        CommonUtils2.logMessageWithFlag("RequestRules OK. conidEx=" + successTask.handler.conidEx + "; Response: " + successTask.response, true);

        // Secondary responses are discarded once the secondary request's dialog is no longer
        // showing.
        if (OrderRulesType.secondary(successTask.handler.rulesType) && !successTask.handler.logic.secondaryRequest.isDialogShowing()) {
            CommonUtils2.logWarning("Ignoring Secondary Order Rules response as user has closed hourglass state.");
            return;
        }

        // Stale-reply guard: the logic's current type char and conidEx must both match the values
        // captured at request time. A reply for an earlier contract or order type falls through
        // with no effect.
        if (successTask.handler.typeChar == BaseOrderSubscriptionLogic.getTypeChar(successTask.handler.logic)) {
            if (successTask.handler.conidEx.equals(successTask.handler.logic.getRecord().getConidEx())) {
                // Any stored response adopts the new rules type.
                if (BaseOrderSubscriptionLogic.getOrderRulesResponse(successTask.handler.logic) != null) {
                    BaseOrderSubscriptionLogic.getOrderRulesResponse(successTask.handler.logic).setRulesType(successTask.handler.rulesType);
                }
                // Attached types only attach presets built from the stored and new increment
                // rules; the stored response object is kept.
                if (OrderRulesType.attached(successTask.handler.rulesType)) {
                    OrderPresets.attachPresets(successTask.handler.rulesType, BaseOrderSubscriptionLogic.getOrderRulesResponse(successTask.handler.logic) != null ? BaseOrderSubscriptionLogic.getOrderRulesResponse(successTask.handler.logic).getIncrementRule() : null, successTask.response.getIncrementRule());
                } else if (OrderRulesType.ORDER_TYPE_CHANGE == successTask.handler.rulesType) {
                    // An order-type change copies the new order types into the stored response. It
                    // merges the increment rules and then notifies the logic with the new
                    // response.
                    BaseOrderSubscriptionLogic.getOrderRulesResponse(successTask.handler.logic).setOrderTypes(successTask.response.getOrderTypes());
                    OrderPresets.mergeFrom(BaseOrderSubscriptionLogic.getOrderRulesResponse(successTask.handler.logic) != null ? BaseOrderSubscriptionLogic.getOrderRulesResponse(successTask.handler.logic).getIncrementRule() : null, successTask.response.getIncrementRule());
                    successTask.handler.logic.onRulesReceived(successTask.response);
                } else if (OrderRulesType.priceCapChange(successTask.handler.rulesType)) {
                    OrderPresets.mergeFrom(BaseOrderSubscriptionLogic.getOrderRulesResponse(successTask.handler.logic) != null ? BaseOrderSubscriptionLogic.getOrderRulesResponse(successTask.handler.logic).getIncrementRule() : null, successTask.response.getIncrementRule());
                } else {
                    // All other types replace the stored response with the new one.
                    final Double price = BaseOrderSubscriptionLogic.getParams(successTask.handler.logic).getPrice();
                    // For INITIAL_LIMIT with a usable price (not null or special), the response is
                    // turned into a default limit order at that price before it is stored.
                    if (OrderRulesType.INITIAL_LIMIT.equals(successTask.handler.rulesType) && !CommonUtils2.isNullOrSpecialDouble(price)) {
                        OrderPresets.convertToDefaultLimitOrderWithInitialPrice(successTask.response.getIncrementRule(), price, successTask.response);
                    }
                    BaseOrderSubscriptionLogic.setOrderRulesResponse(successTask.handler.logic, successTask.response);
                    successTask.handler.logic.onRulesReceived(successTask.response);
                }

                // The refresh runs before applyRules so the rules are applied against refreshed
                // state.
                successTask.handler.logic.refreshRules(successTask.handler.rulesType);

                // The stored response is applied with the current type char; in the attached and
                // price-cap branches this is still the earlier response object.
                successTask.handler.logic.applyRules(BaseOrderSubscriptionLogic.getOrderRulesResponse(successTask.handler.logic), BaseOrderSubscriptionLogic.getTypeChar(successTask.handler.logic));
                // The captured record is reapplied only when shouldRequestOnInitial approves the
                // stored response for this rules type.
                if (successTask.handler.logic.shouldRequestOnInitial(BaseOrderSubscriptionLogic.getOrderRulesResponse(successTask.handler.logic), successTask.handler.rulesType)) {
                    BaseOrderSubscriptionLogic.applyRecord(successTask.handler.logic, successTask.handler.record);
                }

            }
        }
    }
}
