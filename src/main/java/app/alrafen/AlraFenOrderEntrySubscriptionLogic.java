/*
 * Drives one order-entry panel for a single contract and side: it feeds the contract's market data
 * to a bound view, checks the saved preset and the account, and builds and places a parent order
 * with optional attached orders. The subscribed flag picks the data path: when true, subscribe,
 * activate and unsubscribe use snapshot requests; when false, the record listener is attached to
 * the live record. A view must call setRecordListener and then bind before data reaches it, and
 * calls unbind to detach. submitAction checks the inputs, then either calls performAction directly
 * or goes through the confirmation dialog, whose first button calls performAction, which maps
 * action codes 100 to 104 to the submit methods.
 */
package app.alrafen;

import android.app.Activity;
import android.app.Dialog;

import account.AllocationAccount;
import atws.shared.activity.base.StateDialogSubscription;
import atws.shared.activity.orders.OrderEntrySubscription;
import atws.shared.app.BackgroundWorker;
import atws.shared.util.BaseUIUtil;
import app.contract3.SecType;
import control.Control;
import control.MarketDataAvailability;
import control.PriceRule;
import control.Record;
import dialog.ButtonDialog;
import dialog.TextButtonDialog;
import app.ids.StringIds;
import orders.OrderRequest2;
import orders.OrderRulesResponse;
import orders.OrderTypeToken;
import orders.TimeInForce;
import app.records.RecordRouter;
import app.records.RecordUpdater;
import app.resources.AndroidResources;
import utils.StringUtils;
import utils.CommonUtils2;

import java.util.ArrayList;

public class AlraFenOrderEntrySubscriptionLogic
{
  public final OrderRulesResponse orderRules;
  public final StateDialogSubscription<?> baseActivity;
  public final OrderConfirmationDialog confirmDialog;
  public final String contractKey;
  public final String exchange;
  public final char side;
  /**
   * Starts at -1; submitAction passes it to host.isPriceValid before any order is built from it.
   */
  public double lastPrice = -1;
  /**
   * Loaded from persistent settings in the constructor; findOrCreatePreset may append to it
   * without saving.
   */
  public final ArrayList<SavedOrderPreset> presets;
  public final SavedOrderPreset preset;
  public AllocationAccount account;
  public final Record record;
  public final OrderEntryHost host;
  public RecordRouter recordListener;
  public SnapshotButtonProvider provider;
  /**
   * True selects the snapshot path and false the live record-listener path; activate switches it
   * to true once and nothing here sets it back.
   */
  public boolean subscribed;

  public interface SnapshotButtonProvider extends RecordUpdater
  {
    void updateSnapshotButton();
  }

  public AlraFenOrderEntrySubscriptionLogic(StateDialogSubscription<?> baseActivity, OrderEntryHost host, SecType secType, String contractKey, String exchange, char side, boolean subscribed, Record kitRecord, OrderRulesResponse orderRules)
  {
    this.host = host;
    this.baseActivity = baseActivity;
    // baseActivity must already be assigned here, because the inner dialog's constructor uses it
    // as the enclosing instance for its superclass.
    confirmDialog = new OrderConfirmationDialog( side == 'B' ? StringIds.buy :  StringIds.sell, StringIds.cancel);
    presets = SavedOrderPreset.loadSaved();
    this.orderRules = orderRules;
    // Runs before contractKey, exchange and side are assigned, which is fine because it only reads
    // presets and orderRules, both set above.
    preset = findOrCreatePreset(secType);

    this.contractKey = contractKey;
    this.exchange = exchange;
    this.side = side;
    this.subscribed = subscribed;
    record = kitRecord;
  }

  private void refreshSnapshotButton()
  {
    if (provider != null)
      provider.updateSnapshotButton();
  }

  public Record getRecord()
  {
    return record;
  }

  public RecordRouter getRecordListener()
  {
    return recordListener;
  }

  public void setRecordListener(RecordRouter value)
  {
    recordListener = value;
  }

  public boolean trySubscribe()
  {
    // Requests a snapshot only when the cached one has expired and both a listener and a provider
    // are bound; the button refresh is deferred until the UI is ready. Otherwise it returns false
    // and makes no request.
    if (OrderEntrySubscription.isSnapshotExpired( Control.getInstance().getSnapshotRecord(getRecord().getConidEx())) && recordListener != null && provider != null)
    {
      Control.getInstance().subscribeMarketData(contractKey, recordListener, MarketDataAvailability.SNAPSHOT);
      BaseUIUtil.runWhenReady(this::refreshSnapshotButton);
      return true;
    }
    return false;
  }

  public double getLastPrice()
  {
    return lastPrice;
  }

  public void setLastPrice(double value)
  {
    lastPrice = value;
  }

  /**
   * One-way switch from live updates to snapshot mode: the listener leaves the live record, is
   * handed the current snapshot at once, and a fresh snapshot is requested if the cached one has
   * expired. It needs a bound listener and provider, and does nothing if snapshot mode is already
   * on.
   */
  public void activate()
  {
    if (!subscribed && recordListener != null && provider != null)
    {
      Control.getInstance().getRecordByConidEx(contractKey).unsubscribeListener(recordListener);
      subscribed = true;
      recordListener.onRecordChanged(Control.getInstance().getSnapshotRecord(contractKey));
      trySubscribe();
    }
  }
    
  public void subscribe() 
  {
    // startOrderEntry runs in both modes and is paired with stopOrderEntry in unsubscribe.
    Control.getInstance().startOrderEntry(contractKey);

    if (subscribed) {
      trySubscribe();
    } else if (recordListener != null) {
      Control.getInstance().getRecordByConidEx(contractKey).subscribeRecordListener(recordListener);
    }
    CommonUtils2.logMessageWithFlag("AlraFenOrderEntrySubscription subscribed", true);
  }

  /**
   * Clearing the provider also turns trySubscribe and activate into no-ops until bind runs again.
   */
  public void unbind(Activity activity)
  {
    provider = null;
    if (recordListener != null)
      recordListener.setListener(null);
  }

  public void unsubscribe()
  {
    Control.getInstance().stopOrderEntry(contractKey);

    // Follows the flag as it is now, so if activate ran after subscribe, the snapshot path is
    // stopped rather than the listener.
    if (subscribed) {
      Control.getInstance().stopSnapshot(contractKey);
    } else if (recordListener != null) {
      Control.getInstance().getRecordByConidEx(contractKey).unsubscribeListener(recordListener);
    }
    CommonUtils2.logMessageWithFlag("AlraFenOrderEntrySubscription unsubscribed", true);
  }

  public boolean validateAccount()
  {
    // Both a missing account and the all-accounts choice are rejected, and the select-account
    // message goes to the submit callback.
    if (AllocationAccount.isNullOrAllAccount(account) ) {
      host.getSubmitCallback().failWithMessage(AndroidResources.getString(StringIds.select_account));
      return false;
    }
    return true;
  }

  public boolean validatePrice(Double priceValue)
  {
    // Uses the host's rules, not the orderRules field; isInvalidSize decides, and the failure
    // message shows the value and the required multiple.
    final OrderRulesResponse orderRules = host.getOrderRules();

    if (orderRules.isInvalidSize(priceValue) )
    {
      final String message = AndroidResources.getFormattedString(StringIds.invalid_size, Double.toString(priceValue), orderRules.getRequiredMultiple().toString());
      host.getSubmitCallback().failWithMessage(message);
      return false;
    }
    else return true;
  }

  public AllocationAccount getAccount()
  {
    return account;
  }

  public void setAccount(AllocationAccount account)
  {
    this.account = account;
  }

  /**
   * Both guards log and return with nothing changed, so setRecordListener must run before bind. On
   * success the view gets the current record at once (the snapshot record when subscribed,
   * otherwise the live record) instead of waiting for the next update.
   */
  public void bind(SnapshotButtonProvider newProvider)
  {
    if (newProvider == null)
    {
      CommonUtils2.logErrorMessage("AlraFenOrderEntrySubscriptionLogic.bind: provider is null");
      return;
    }
    if (recordListener == null)
    {
      CommonUtils2.logErrorMessage("AlraFenOrderEntrySubscriptionLogic.bind: recordListener is null");
      return;
    }
    provider = newProvider;
    recordListener.setListener(newProvider);
    if (subscribed) {
      recordListener.onRecordChanged(Control.getInstance().getSnapshotRecord(contractKey)
      );
    } else {
      recordListener.onRecordChanged(Control.getInstance().getRecordByConidEx(contractKey)
      );
    }
  }

  public SavedOrderPreset getPreset()
  {
    return preset;
  }

  public ArrayList<SavedOrderPreset> getPresets()
  {
    return presets;
  }

  public final OrderRequest2 createOrder(OrderTypeToken orderType, char orderSide, double limitPrice, double stopPrice, String cId, String pId)
  {
    // A null account gives a null account id. The preset's price value is the third argument, time
    // in force is DAY, and the origin is set to mBook just below.
    final OrderRequest2 result = OrderRequest2.create(this.account == null ? null : this.account.getDisplayId(),
        contractKey,
        preset.getPrice(),
        null,
        null,
        exchange,
        orderType,
        orderSide,
        limitPrice,
        stopPrice,
        cId,
        pId,
        TimeInForce.DAY.getCode(),
        Boolean.FALSE,
        null,
        null,
        Boolean.FALSE,
        false);

    result.setOrderOrigin("mBook"); 
    return result;
  }

  public OrderRequest2 buildOrder(OrderTypeToken orderType, String cId)
  {
    // The last price serves as both the limit and the stop price; the bracket submits pass their
    // link id in as cId.
    return createOrder( orderType, side, lastPrice, lastPrice, cId, null);
  }

  public final OrderRequest2 buildPrimaryOrder(String pId)
  {
    // The stop price is the last price moved by the increment in the side's direction: for 'B'
    // with last price 100 and increment 1 it is 99. A stop-limit preset moves the limit on by the
    // offset, so an offset of 0.5 gives 98.5; other order types get limit 0. The child goes on the
    // opposite side.
    final double newBaseValue = adjustPrice(side, lastPrice, preset.getIncrement());

    OrderTypeToken orderType = OrderTypeToken.fromCode( preset.getOrderType());
    double priceValue = 0;
    if (orderType == OrderTypeToken.stopLimitToken)
    {
      priceValue = adjustPrice(side, newBaseValue, preset.getOffset());
    }

    return createOrder(orderType, getOppositeSide(), priceValue, newBaseValue, null, pId);
  }

  public final OrderRequest2 buildSecondaryOrder(String pId)
  {
    // Negating the quantity reverses adjustPrice's direction: side 'B', last price 100 and
    // quantity 2 give 100 - (-2) = 102, a limit on the opposite side with stop price 0.
    final double newBaseValue = adjustPrice(side, lastPrice, preset.getQuantity() * -1);

    return createOrder(OrderTypeToken.limitToken, getOppositeSide(), newBaseValue, 0, null, pId);
  }

  public final void performAction(int actionCode)
  {
    // Progress is shown before dispatch. 100 is a plain limit, 101 a stop, 102 a limit with the
    // secondary child, 103 a limit with both children and 104 a limit with the primary child;
    // other codes submit nothing.
    host.showProgress();

    switch (actionCode)
    {
      case 100:
        submitDefault();
        break;
      case 101:
        submitAlternate();
        break;
      case 102:
        submitWithSecondary();
        break;
      case 103:
        submitWithBoth();
        break;
      case 104:
        submitWithPrimary();
        break;
    }
  }

  /**
   * Confirmation state: button one replays the stored action code, and button two asks the host to
   * refresh its state.
   */
  public class OrderConfirmationDialog extends StateDialogSubscription.ButtonDialogState
  {
    public String m_message;
    public int m_actionCode;
    public String m_primaryMessage;
    public String m_secondaryMessage;


    public OrderConfirmationDialog(int buttonOneLabel, int buttonTwoLabel)
    {
      baseActivity.super(buttonOneLabel, buttonTwoLabel, Integer.MAX_VALUE);
    }

    @Override
    public void onButtonTwo()
    {
      host.refreshState();
    }


    @Override
    public void onButtonOne()
    {
      performAction(m_actionCode);
    }

    public void showConfirmation(final String message, final int actionCode, final String primaryMessage,
        final String secondaryMessage)
    {
      // The fields are written inside the queued runnable, so setupCurrentState and the dialog
      // created afterwards see the values from this call.
      Runnable runnable = new Runnable()
      {
        @Override public void run()
        {
          m_message = message;
          m_actionCode = actionCode;
          m_primaryMessage = primaryMessage;
          m_secondaryMessage = secondaryMessage;
          OrderConfirmationDialog.this.setupCurrentState();
          baseActivity.postCheckStates();
        }
      };
      BackgroundWorker.getInstance().enqueue(runnable);

    }

    @Override
    public String getMessage()
    {
      return m_message;
    }

    @Override
    public Dialog createButtonDialog(final Activity activity, String message, int buttonCancelText, int buttonYesText, int buttonNoText, Runnable okCallback, Runnable cancelCallback, Runnable noCallback)
    {
      // The primary message (the redirect flag from submitAction) wins over the secondary one (the
      // notice text); with neither, the base dialog is used.
      if (StringUtils.isNotEmpty(m_primaryMessage))
      {
        return new ButtonDialog(activity, message, buttonCancelText, buttonYesText, buttonNoText, okCallback, cancelCallback, noCallback, m_primaryMessage);
      }
      else if (StringUtils.isNotEmpty(m_secondaryMessage))
      {
        return new TextButtonDialog(activity, message, buttonCancelText, buttonYesText, buttonNoText, okCallback, cancelCallback, noCallback, m_secondaryMessage);
      }
      else
      {
        return super.createButtonDialog(activity, message, buttonCancelText, buttonYesText, buttonNoText, okCallback, cancelCallback, noCallback);
      }
    }

  }

  public void submitAction(final int actionCode, boolean checkBlueChipAndFramed)
  {
    final Double priceValue = preset.getPrice();
    // The checks run in order and stop at the first failure: last price through the host, then the
    // preset value, then the account.
    if (host.isPriceValid(lastPrice) && validatePrice(priceValue) && this.validateAccount())
    {
      
      String redirectFlag = record.getRedirectFlag();
      // With no notice value, no redirect flag and no extra check requested, the order goes
      // straight out; otherwise the user must confirm first.
      if (!StringUtils.isNotEmpty(record.getNoticeValue()) && !StringUtils.isNotEmpty(redirectFlag) && !checkBlueChipAndFramed )
      {
        performAction(actionCode);
      }
      else
      {
        String actionString = getActionLabel(actionCode);
        PriceRule priceRules = orderRules.getPriceRules();
        // Message layout: side label and preset value, then displayName@exchange, the at-price
        // text and the last price formatted by the contract's price rules, and finally the action
        // label on its own line if it is not empty.
        final StringBuilder confirmMessage = new StringBuilder();
        confirmMessage.append(BaseUIUtil.getLabelForSide(side)).append(" ").append(priceValue);
        confirmMessage.append(" ").append(record.getDisplayName()).append("@").append(record.getExchange());
        confirmMessage.append(" ").append(AndroidResources.getString(StringIds.at_price));
        confirmMessage.append(" ").append(priceRules.toPriceValue(lastPrice).toString());
        confirmMessage.append(StringUtils.isNotEmpty(actionString) ? "\n" + actionString : "");
        // The redirect flag becomes the primary message and the suffixed notice the secondary one;
        // the action code is stored so button one can replay it.
        confirmDialog.showConfirmation( confirmMessage.toString(), actionCode, redirectFlag, BaseUIUtil.appendSuffix(record.getNoticeValue(), record.isProviderFlagged()));
      }
    }
  }

  // buy rows move the price down, sell rows move it up
  public static double adjustPrice(char alraFenRowType, double lastPriceValue, double otherValues)
  {
    // Any side other than 'B' adds: 'B', 100, 2 gives 98, and 'S', 100, 2 gives 102.
    return alraFenRowType == 'B' ? lastPriceValue - otherValues : lastPriceValue + otherValues;
  }

  public final char getOppositeSide()
  {
    // Any side other than 'B' maps to 'B'.
    return side == 'B' ? 'S' : 'B';
  }

  public final SavedOrderPreset findOrCreatePreset(SecType secType)
  {
    // The first preset whose symbol equals the security type code wins; a new preset is appended
    // to the shared list but not saved here.
    for (SavedOrderPreset preset : presets)
    {
      if (preset.getSymbol().equals(secType.getCode() ))
        return preset;
    }

    SavedOrderPreset preset = new SavedOrderPreset(secType, orderRules);
    presets.add(preset);
    return preset;
  }

  public void submitDefault()
  {
    String cId = null;
    OrderRequest2 mOrderRequest = buildOrder(OrderTypeToken.limitToken, cId);

    Control.getInstance().placeOrder(mOrderRequest, host.getSubmitCallback());
  }

  public void submitAlternate()
  {
    String cId = null;
    OrderRequest2 mOrderRequest = buildOrder(OrderTypeToken.stopToken, cId);

    Control.getInstance().placeOrder(mOrderRequest, host.getSubmitCallback());
  }

  public void submitWithBoth()
  {
    // The current time in milliseconds is used as the parent's cId and as each child's pId, which
    // ties them together in one request.
    final String pId = Long.toString(System.currentTimeMillis());
    final OrderRequest2 order = buildOrder(OrderTypeToken.limitToken, pId);

    order.addAttachedOrder(buildPrimaryOrder(pId));
    order.addAttachedOrder(buildSecondaryOrder(pId));

    Control.getInstance().placeOrder(order, host.getSubmitCallback());
  }

  public void submitWithPrimary()
  {
    final String pId = Long.toString(System.currentTimeMillis());
    final OrderRequest2 order = buildOrder(OrderTypeToken.limitToken, pId);

    order.addAttachedOrder(buildPrimaryOrder(pId));

    Control.getInstance().placeOrder(order, host.getSubmitCallback());
  }

  public void submitWithSecondary()
  {
    final String pId = Long.toString(System.currentTimeMillis());
    final OrderRequest2 order = buildOrder(OrderTypeToken.limitToken, pId);

    order.addAttachedOrder(buildSecondaryOrder(pId));

    Control.getInstance().placeOrder(order, host.getSubmitCallback());
  }

  public static String getActionLabel(int actionCode)
  {
    // Only the attached-order codes get a label; 100, 101 and all other codes give an empty
    // string, which submitAction leaves out of the message.
    switch (actionCode)
    {
      case 102:
        return AndroidResources.getString(StringIds.profit_taker_attached);
      case 103:
        return AndroidResources.getString(StringIds.bracket_attached);
      case 104:
        return AndroidResources.getString(StringIds.stop_loss_attached);
    }
    return "";
  }

  public OrderRulesResponse getOrderRules()
  {
    return orderRules;
  }
}
