/*
 * Listener for one rules request. It captures the logic, rules type, contract id, type char and
 * record at request time so the reply can later be checked against the current order. A successful
 * reply is queued on BackgroundWorker inside a RulesSuccessTask, which later hands it to
 * RulesApplyTask on the UI thread. A failure is handled directly here.
 */
package atws.shared.activity.orders;

import atws.shared.app.BackgroundWorker;
import control.Record;
import orders.OrderRulesListener;
import orders.OrderRulesResponse;
import orders.OrderRulesType;
import utils.CommonUtils2;

public class RulesRequestHandler implements OrderRulesListener {
    public final OrderRulesType rulesType;

    public final String conidEx;

    public final Record record;

    public final BaseOrderSubscriptionLogic logic;

    public final char typeChar;

    public RulesRequestHandler(BaseOrderSubscriptionLogic logic, OrderRulesType rulesType, String conidEx, char typeChar, Record record) {
        this.logic = logic;
        this.rulesType = rulesType;
        this.conidEx = conidEx;
        this.typeChar = typeChar;
        this.record = record;
    }

    @Override
    public void onError(String err) {
        BaseOrderSubscriptionLogic.setPreviewRequestId(logic, null);
        CommonUtils2.logWarning("RequestRules FAIL. conidEx=" + conidEx + "; Reason: " + err);
        logic.onOrderPreviewCleared();
        // Secondary requests, and orders that already have an id, keep the screen and show the
        // error in place. Other failures show the message and finish the screen.
        if (OrderRulesType.secondary(rulesType) || BaseOrderSubscriptionLogic.getOrderId(logic) != null) {
            logic.host.setMessageState(err);
        } else {
            logic.host.showMessageAndFinish(err);
        }
    }

    @Override
    public void onRules(final OrderRulesResponse rulesResponse) {
        // The response is not processed on the callback thread; it is queued on the background
        // worker.
        BackgroundWorker.getInstance().enqueue(new RulesSuccessTask(this, rulesResponse));
    }
}
