/*
 * Caches alert records keyed by the order-id tag and keeps one alerts list request registered with
 * the control service. subscribe stores the key listener, sends an account-scoped list request and
 * records the account. Replies come back through this class's own AlertsCallback methods, which
 * log and pass each batch to processUpdate, or report the error to the listener. Each new request
 * first removes the command stored under the previous requestId, so only the latest one stays
 * registered. unsubscribe sends the same request with an empty account and, whichever way it is
 * answered, clears the stored id.
 */
package alert;

import account.AllocationAccount;
import app.message.FixMessage;
import app.text.tags.FixTags;
import control.Control;
import orders.KeyedCallback;
import app.text.Logger;
import utils.OrderCache;

public class AlertsStorage extends OrderCache<Long, OrderDetails> implements AlertsCallback {

    public AllocationAccount account;
    public String requestId; // the id for our last request

    public OrderDetails createData(FixMessage message) {
        return new OrderDetails(message);
    }

    public AllocationAccount getAccount() {
        return account;
    }

    public OrderDetails findAlert(Long alertId) {
        return getOrder(alertId);
    }

    /**
     * The cache key is the ORDER_ID tag read from each record's message.
     */
    public Long extractKey(FixMessage message) {
        return FixTags.ORDER_ID.getFrom(message);
    }

    /**
     * The listener is installed before the request is sent, so a reply already has somewhere to
     * report to; the account is stored only after the request has gone out.
     */
    public void subscribe(AllocationAccount account, KeyedCallback<Long> listener) {
        setOrderListener(listener);
        subscribeListener(account.getAccountNumber(), this);
        this.account = account;
    }

    /**
     * Removes the command for the last request id, sends a subtype "l" list request for this
     * account, and keeps the id sendMessage returns so the next call or unsubscribe can remove it.
     */
    public final void subscribeListener(String accountNumber, AlertsCallback listener) {
        Control controlService = Control.getInstance();
        controlService.removeCommand(requestId);
        CancelOrderRequest req = CancelOrderRequest.createTextRequest(accountNumber);
        AlertsCallbackAdapter callback = new AlertsCallbackAdapter(listener);
        requestId = controlService.sendMessage(req, callback);
        // the updates that follow come without the request's id
        controlService.setCommand(callback);
    }

    /**
     * The account is cleared at once, but the request id is cleared only in the reply handler, so
     * the empty-account request stays registered until it is answered.
     */
    public void unsubscribe() {
        account = null;
        subscribeListener("", new AlertsCallback() {
            public void onFailure(String error) {
                cleanup();
                errorLogger(AlertsStorage.this).err("IAlertsProcessor.fail requestAlerts fail: " + error);
            }

            public void onAlertsReceived(AlertBatch results) {
                cleanup();
                if (logEnabledLogger(AlertsStorage.this).extLogEnabled()) {
                    infoLogger(AlertsStorage.this).log("IAlertsProcessor.onAlerts unsubscribeAlerts OK");
                }
            }

            // Runs on success or failure: it removes the command under the stored id, nulls the id
            // and installs an adapter with a null listener as the command.
            public void cleanup() {
                getControlService().removeCommand(requestIdOf(AlertsStorage.this));
                setRequestId(AlertsStorage.this, null);
                getControlService().setCommand(new AlertsCallbackAdapter(null));
            }
        });
        setOrderListener(null);
    }

    /**
     * Forwards the error to the key listener when one is set, then drops the account, so
     * getAccount returns null after a failed subscription.
     */
    public void onFailure(String error) {
        getLogger().err(".fail requestAlerts fail: " + error);
        KeyedCallback<Long> listener = getOrderListener();
        if (listener != null) {
            listener.onKeyError(error);
        }
        account = null;
    }

    /**
     * The record count is logged only with extended logging on; the batch is always handed to
     * processUpdate.
     */
    public void onAlertsReceived(AlertBatch results) {
        if (getLogger().extLogEnabled()) {
            getLogger().log(".onAlerts requestAlerts OK: " + results);
            getLogger().log(".onAlerts " + results.getOrders().size() + " alert records.");
        }
        processUpdate(results);
    }

    public String getCacheName() {
        return "AlertsStorage";
    }

    public void onOrderChanged(Object info) {
    }

    /**
     * These static helpers give the anonymous unsubscribe callback access to this instance's
     * logger, request id and the control singleton.
     */
    public static Logger errorLogger(AlertsStorage storage) {
        return storage.getLogger();
    }

    public static Logger logEnabledLogger(AlertsStorage storage) {
        return storage.getLogger();
    }

    public static Logger infoLogger(AlertsStorage storage) {
        return storage.getLogger();
    }

    public static String requestIdOf(AlertsStorage storage) {
        return storage.requestId;
    }

    public static String setRequestId(AlertsStorage storage, String id) {
        storage.requestId = id;
        return id;
    }

    public static Control getControlService() {
        return getControlInstance();
    }

    public static Control getControlInstance() {
        return Control.getInstance();
    }
}
