/*
 * Activity-independent logic for an order preview screen, registered with SubscriptionManager on
 * construction. The launch bundle gives the contract key (mandatory), the order side and the order
 * id; from these it gets a market data Record and an OrderPreviewController. onSubscribe requests
 * order rules, starts the preview controller, subscribes the record to market data and listens to
 * TorviTecManager, and onUnsubscribe undoes each of these. Rules, market data and TorviTec
 * callbacks are posted with runOnUi before they reach the fragment. Order status callbacks drive
 * the message and progress dialog states.
 */
package atws.shared.activity.orders;

import android.app.Activity;
import android.os.Bundle;

import atws.activity.base.BaseActivityDelegate;
import atws.shared.activity.base.AbstractActivityLogic;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.StateDialogSubscription;
import atws.shared.torvitec.RecurringInvListener;
import atws.shared.torvitec.TorviTecManager;

import app.columnids.FlagSet;

import app.contract3.ComboContract;
import app.contract3.ContractDetailsLauncher;

import control.Control;
import control.MktDataChangeSet;
import control.Record;
import control.RecordSource;

import java.util.Map;

import app.platform.SubscriptionManager;

import orders.Order;
import orders.OrderErrorResponse;
import orders.OrderRulesListener;
import orders.OrderRulesResponse;
import orders.OrderStatusChecker;
import orders.OrderSubmitMessage;

import app.records.RecordUpdater;

import utils.CommonUtils2;

/**
 * @param <T> an {@link android.app.Activity} class
 */
public abstract class OrderPreviewPresenter<T extends Activity> extends AbstractActivityLogic<T, ComboContract, Record> implements OrderStatusListener,
                                                                                                                           orders.OrderStatusListener {
  public final Record record;
  public final long orderId;
  public final char orderSide;
  public OrderRulesResponse orderRules;
  public final ComboContract conidExchange;
  public final OrderPreviewController orderPreviewHelper;
  public String requestId;
  public final StateDialogSubscription.TextDialogState messageState = new StateDialogSubscription.TextDialogState();
  public final StateDialogSubscription.ProgressState pendingState = new StateDialogSubscription.ProgressState(true);

  /**
   * orderRules is stored on the calling thread; the subclass is then notified on the UI thread.
   */
  public final OrderRulesListener orderRulesListener = new OrderRulesListener() {
    @Override
    public void onRules(final OrderRulesResponse response) {
      orderRules = response;
      runOnUi(new Runnable() {
        @Override
        public void run() {
          onOrderRulesReceived(response);
        }
      });
    }

    @Override
    public void onError(String error) {
      // A rules failure is only logged, and orderRules keeps its previous value.
      getLogger().err(".IOrderRulesProcessor failed:" + error);
    }
  };

  public final RecurringInvListener recurringListener = () -> runCheckStates();

  public OrderPreviewPresenter(BaseSubscription.SubscriptionKey orderEntrySubsKey, Bundle extras) {
    super(orderEntrySubsKey);
    SubscriptionManager.setSubscription(this);
    String conidExchangeString = extras.getString("atws.activity.conidExchange", null);
    if (conidExchangeString == null) {
      // Without a contract key the presenter cannot be built.
      throw new IllegalArgumentException("CONID_EXCHANGE is mandatory but was not found");
    }
    conidExchange = new ComboContract(conidExchangeString);
    // The record is looked up with a second ComboContract built from the same key string.
    record = Control.getInstance().getRecord(new ComboContract(conidExchangeString), ContractDetailsLauncher.isEnabled() ? "0" : null);

    orderSide = extras.getChar("atws.act.contractdetails.orderSide");
    // Long.MAX_VALUE is used when the bundle carries no order id.
    orderId = extras.getLong("atws.act.order.orderId", Long.MAX_VALUE);
    orderPreviewHelper = new OrderPreviewController(this, orderId);
  }

  private void runCheckStates() {
    runOnUi(new Runnable() {
      @Override
      public void run() {
        updateTorviTec();
      }
    });
  }

  private void updateTorviTec() {
    // The cast assumes the bound fragment implements TorviTecListener; a null fragment
    // is skipped.
    TorviTecListener listener = (TorviTecListener) getFragment();
    Record rec = getRecord();
    if (listener != null) {
      listener.updateTorviTec(rec);
    }
  }

  public abstract Order getOrderEntryData();

  @Override
  public void onOrderSubmitted2() {
    // A submitted order ends the pending progress state.
    clearStateAndNotify(pendingState);
  }

  @Override
  public void onOrder(OrderErrorResponse response) {
    String errorMsg = response.getErrorMessage();
    String logMsg = ".onOrderCancelled OK: " + errorMsg + ", failureList=" + response.getFailureList();
    if (getLogger().extLogEnabled()) {
      getLogger().debug(logMsg);
    }
    // A non-empty error text is shown as a message; otherwise both dialog states are cleared.
    if (CommonUtils2.isNotEmpty(errorMsg)) {
      setMessageState(errorMsg);
    } else {
      clearStateAndNotify(null);
    }
  }

  @Override
  public void onUnbindSubscription(BaseActivityDelegate oldFragment) {
    // The preview controller is released before the base class unbinds.
    orderPreviewHelper.release();
    super.onUnbindSubscription(oldFragment);
  }

  @Override
  public void onUnbindActivity(T oldFragment) {
  }

  @Override
  public void beforeBind(T newFragment) {
  }

  @Override
  public void onRulesLoaded(Map<String, OrderSubmitMessage.OrderWarning> messages, Long firstId, Long secondId, String text) {
  }

  @Override
  public void onSubscribe() {
    super.onSubscribe();

    // requestId is kept so that onUnsubscribe can remove this rules request.
    requestId = Control.getInstance().requestOrderRules(conidExchange.getUniqueKey(), orderSide, null, orderRulesListener, null, false);

    orderPreviewHelper.start(true);
    // Market data is requested only when subscribeWithFlag returns true; unsubscribing follows the
    // same rule.
    if (record.subscribeWithFlag(recordListener, true)) {
      Control.getInstance().requestMarketData(record);
    }

    TorviTecManager.getInstance().addListener(recurringListener);
  }

  @Override
  public void onUnsubscribe() {
    if (record.unsubscribeWithFlag(recordListener, true)) {
      Control.getInstance().requestMarketData(record);
    }
    orderPreviewHelper.stop();
    Control.getInstance().removeCommand(requestId);

    TorviTecManager.getInstance().removeListener(recurringListener);
  }

  @Override
  public void beforeSubscriptionBind(BaseActivityDelegate fragment) {
    super.beforeSubscriptionBind(fragment);
    // Pushes the current record to the newly bound fragment at once, instead of waiting for the
    // next market data update.
    recordListener.onUpdate(getRecord(), null);
  }

  @Override
  public void onError(String reason) {
    getLogger().err(".fail Order cancel failed: " + reason);
    setMessageState(reason);
  }

  public OrderRulesResponse getOrderRules() { return orderRules; }

  public abstract void onOrderRulesReceived(OrderRulesResponse response);

  public abstract FlagSet getMarketDataFlags();

  public boolean canPreviewOrder() {
    // The checks run in order: logged in, order data valid, then order status previewable.
    // getOrderEntryData is called for both of the last two.
    return Control.getInstance().isLoggedIn() && getOrderEntryData().isValid()
        && OrderStatusChecker.isPreviewable(CommonUtils2.toStringSafe(getOrderEntryData().getStatus()));
  }

  /**
   * Method to retrieve the contract/symbol set on the Order Entry.
   *
   * @return {@link ComboContract} object with all contract data present.
   */
  public ComboContract getConidExchange() {
    return conidExchange;
  }

  /**
   * Retrieve the order ID passed in the launch bundle.
   *
   * @return order ID
   */
  public long getOrderId() {
    return orderId;
  }

  @Override
  public void onClearMessage() {
    // Clearing a message starts the pending progress state.
    pendingState.startAction();
  }

  public void onCancelStarted() {
    pendingState.startAction();
  }

  public OrderPreviewController getOrderPreviewHelper() {
    return orderPreviewHelper;
  }

  public final RecordSource recordListener = new RecordSource() {
    @Override
    public void onUpdate(final Record record, MktDataChangeSet changeSet) {
      runOnUi(new Runnable() {
        @Override
        public void run() {
          updateOrder(record);
        }
      });
    }

    @Override
    public FlagSet getContract() {
      // The subclass decides which market data flags the record subscription asks for.
      return getMarketDataFlags();
    }

    private void updateOrder(Record record) {
      BaseActivityDelegate fragment = getFragment();
      // The record is forwarded only when the fragment implements RecordUpdater and still has an
      // activity.
      if (fragment instanceof RecordUpdater && fragment.getActivityIfSafe() != null) {
        ((RecordUpdater) fragment).updateFromRecord(record);
      }
    }
  };

  public Record getRecord() {
    return record;
  }

  @Override
  public void setMessageState(String message) {
    messageState.showMessage(message);
  }
}
