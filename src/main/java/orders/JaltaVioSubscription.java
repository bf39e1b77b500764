/*
 * Keeps a cache of order records keyed by order id and fed by one server subscription at a time.
 * subscribe removes the previous command, sends the new request through Control and stores the
 * returned id. Batches arrive in processOrders and go to the inherited processUpdate.
 * onOrderChanged reports halted contracts to Control. unsubscribe sends an empty subscription,
 * clears the listener and orders at once, and resets the subscription id when the server answers.
 */
package orders;

import account.AllocationAccount;
import app.columnids.FieldBitSet;
import app.contract3.ComboContract;
import app.message.FixMessage;
import utils.CommonUtils2;
import app.text.tags.FixTags;
import control.Control;
import java.util.Arrays;
import java.util.List;
import utils.OrderCache;

public class JaltaVioSubscription extends OrderCache<Long, OrderRecord> implements OrdersProcessor {

  /**
   * CONIDEX is the only required tag.
   */
  public static final List<? extends FixTags.FixTagDescription> SUBSCRIPTION_TYPES = Arrays.asList(FixTags.CONIDEX);
  public final String accountId;
  /**
   * Id from sendMessage for the current request; removed before each new subscribe and set to null
   * once the unsubscribe response arrives.
   */
  public String subscriptionId;

  public JaltaVioSubscription(String accountId) {
    this.accountId = accountId;
  }

  @Override
  public OrderRecord createData(FixMessage x) {
    return new OrderRecord(x);
  }

  /**
   * Only halted records with a contract id are applied: symbols go to the platform only when
   * isZeroOrMaxInt (no id) is false.
   */
  public final void applyOrderRecord(OrderRecord oRecord) {
    if (oRecord != null && oRecord.isHalted()) {
      // An unparsable or missing conidex gives 0 or max int, which the next check skips.
      int conId = ComboContract.parseConId(oRecord.getConidex());
      if (!CommonUtils2.isZeroOrMaxInt(conId)) {
        getPlatform().onContractHalted(conId, oRecord.getSymbol());
      }
    }
  }

  public final Control getPlatform() {
    return Control.getInstance();
  }

  /**
   * Without an account id all orders are handled, otherwise only the ones of that account.
   */
  public final OrdersCommandLight createSubscriptionListener(OrdersProcessor listener) {
    // OrdersCommand is used as an OrdersCommandLight here; only the light command is given the
    // account id.
    return CommonUtils2.isEmptyText(accountId) ? new OrdersCommand(listener) : new OrdersCommandLight(listener, accountId);
  }

  public final FixMessage createSubscriptionRequest(String keyAcctId, ComboContract key, Long orderId, OrdersStatusFilter f, String server_field_name_s, long server_id_l, FieldBitSet server_field_name_m, String columns) {
    // The subscription's own accountId is passed as well as keyAcctId.
    return SubscriptionRequest.create(keyAcctId, key, orderId, f, server_field_name_s, server_id_l, server_field_name_m, columns, accountId);
  }

  @Override
  public Long extractKey(FixMessage fm) {
    return FixTags.ORDER_ID.getFrom(fm);
  }

  /**
   * An empty list of ids subscribes to all fields.
   */
  public void requestOrders(AllocationAccount account, ComboContract key, OrdersStatusFilter orderStatusFilter, String functionName, long functionRef, List<Integer> listeners, KeyedCallback<Long> listener,
      String columns) {
    setOrderListener(listener);
    // account must be non-null, since getDisplayId is called on it directly.
    final String notNullAccount = account.getDisplayId();
    FieldBitSet listenersFieldBitSet = CommonUtils2.isEmptyCollection(listeners) ? FieldBitSet.ALL_SET : FieldBitSet.fromIds(listeners);
    subscribeByContract(notNullAccount, key, orderStatusFilter, functionName, functionRef, listenersFieldBitSet, columns, this);
  }

  public void requestOrdersById(AllocationAccount account, Long orderId, OrdersStatusFilter orderStatusFilter, String functionName, long functionRef, List<Integer> listeners,
      KeyedCallback<Long> listener, String columns) {
    setOrderListener(listener);
    // The ids go to fromIds as given, with no ALL_SET fallback for an empty list, unlike
    // requestOrders.
    subscribeByOrderId(account.getDisplayId(), orderId, orderStatusFilter, functionName, functionRef, FieldBitSet.fromIds(listeners), columns, this);
  }

  public final void subscribeByContract(String account, ComboContract key, OrdersStatusFilter f, String requestName, long requestId, FieldBitSet listeners, String column_ids, OrdersProcessor listener) {
    // By contract with a null order id; subscribeByOrderId does the reverse.
    FixMessage request = createSubscriptionRequest(account, key, null, f, requestName, requestId, listeners, column_ids);
    subscribe(listener, request);
  }

  public final void subscribeByOrderId(String account, Long orderId, OrdersStatusFilter f, String requestName, long requestId, FieldBitSet listeners, String column_ids, OrdersProcessor listener) {
    FixMessage request = createSubscriptionRequest(account, null, orderId, f, requestName, requestId, listeners, column_ids);
    subscribe(listener, request);
  }

  public final void subscribe(OrdersProcessor listener, FixMessage request) {
    // Drops the previous command before sending, so at most one subscription command stays active;
    // on the first call the id is still null.
    getPlatform().removeCommand(subscriptionId);
    OrdersCommandLight command = createSubscriptionListener(listener);
    // The new id is stored as soon as the request is sent, before any response.
    subscriptionId = getPlatform().sendMessage(request, command);
  }

  @Override
  public String getCacheName() {
    return "OrdersStorage";
  }

  /**
   * Unsubcribe from current request and reset the storage of orders.
   */
  public void unsubscribe(String columns) {
    // Blank account, null contract, NONE filter, EMPTY fields and request id -1 make up the
    // unsubscribe request; its listener resets state on both success and error.
    subscribeByContract("", null, OrdersStatusFilter.NONE, null, -1L, FieldBitSet.EMPTY, columns, new OrdersProcessor() {
      @Override
      public void onOrdersError(String error) {
        resetSubscription();
        getLogger().err("IOrdersProcessor.fail unsubscribeJaltaVio fail: " + error);
      }

      @Override
      public void processOrders(OrdersResult result) {
        resetSubscription();
        if (getLogger().extLogEnabled()) {
          getLogger().log("unsubscribeJaltaVio OK");
        }
      }

      // At this point subscriptionId holds the unsubscribe request's own id, stored by subscribe;
      // a listener built with a null processor is then registered.
      public final void resetSubscription() {
        getPlatform().removeCommand(subscriptionId);
        subscriptionId = null;
        getPlatform().registerListener(createSubscriptionListener(null));
      }
    }
    );
    // The listener and cached orders are cleared right away, without waiting for the server's
    // answer.
    setOrderListener(null);
    resetOrders();
  }

  @Override
  public List<? extends FixTags.FixTagDescription> getRequiredTags() {
    return SUBSCRIPTION_TYPES;
  }


  @Override
  public void onOrdersError(String error) {
    getLogger().err(".fail requestJaltaVio fail: " + error);
  }

  /**
   * Handles one batch of orders received from the server.
   */
  @Override
  public void processOrders(OrdersResult result) {
    if (getLogger().extLogEnabled()) {
      getLogger().log(".onOrders requestJaltaVio OK: " + result);
    }

    // The count is used only for the log line below.
    int ordersAmount = result.getOrders().size();
    if (getLogger().extLogEnabled()) {
      getLogger().log(".onOrders Received " + ordersAmount + " orders records");
    }

    processUpdate(result);
  }

  @Override
  public void onOrderChanged(Object o) {
    // The argument must be a Long or null; a null one applies every cached record, and nothing
    // happens if orders is null.
    Long l = o != null ? (Long) o : null;
    if (l != null) {
      applyOrderRecord(getOrder(l));
    } else if (orders != null) {
      for (OrderRecord oRecord : orders.values()) {
        applyOrderRecord(oRecord);
      }
    }
  }
}
