/*
 * Connects the order-entry screen to an AlraFenOrderEntrySubscriptionLogic helper built in the
 * constructor, and delegates nearly every getter, setter and lifecycle call to it. The helper
 * binds after the base class and unbinds before it, and in the same way it subscribes after the
 * base class and unsubscribes before it. When the activity is destroyed, the screen's selected
 * values and all of the helper's presets are saved before the base class handles the event.
 */
package app.fenvenia;

import atws.activity.alrafen.AlraFenOrderEntryActivity;
import atws.shared.activity.base.BaseSubscription;

import control.Record;

import app.contract3.SecType;

import app.records.RecordRouter;

import orders.OrderRequest2;
import orders.OrderRulesResponse;
import orders.OrderTypeToken;

import app.alrafen.AlraFenOrderEntrySubscriptionLogic;
import app.alrafen.OrderEntryHost;
import app.alrafen.SavedOrderPreset;

import account.AllocationAccount;

import org.json.JSONObject;

/**
 * Subscription for AlraFenOrderEntryActivity.
 */
public class AlraFenOrderEntrySubscription extends AbstractAlraFenSubscription<AlraFenOrderEntryActivity> implements OrderEntryHost {

  public final AlraFenOrderEntrySubscriptionLogic orderHelper;

  /**
   * Set while a cost report preview waits for the storage permission.
   */
  public boolean m_costReportRequested;

  public void setCostReportRequested(boolean costReportRequested) {
    m_costReportRequested = costReportRequested;
  }

  /**
   * Returns the cost-report request flag, so a preview counts as pending from requestPreview until
   * the flag is cleared.
   */
  public boolean isPreviewPending() {
    return m_costReportRequested;
  }

  /**
   * Stores the report in the inherited m_costReport field; the controller passes null to clear it.
   */
  public void setCostReportResult(JSONObject costReport) {
    m_costReport = costReport;
  }

  public RecordRouter getOrderPreview() {
    return orderHelper.getRecordListener();
  }

  public void setSelectedAccount(AllocationAccount selectedAccount) {
    orderHelper.setAccount(selectedAccount);
  }

  @Override
  public void onActivityDestroyed(AlraFenOrderEntryActivity currentActivity) {
    if (currentActivity != null) {
      // A null activity skips storing screen values, but the presets are still saved.
      currentActivity.storeSelectedValues();
    }
    SavedOrderPreset.saveAll(orderHelper.getPresets());
    super.onActivityDestroyed(currentActivity);
  }

  public SavedOrderPreset getOrderSettings() {
    return orderHelper.getPreset();
  }

  public AlraFenOrderEntrySubscription(BaseSubscription.SubscriptionKey subscriptionKey, SecType secType, String conidEx, String basePrice, char orderSide, boolean alraFenOrderComplex, Record record, OrderRulesResponse orderRules) {
    super(subscriptionKey);
    orderHelper = new AlraFenOrderEntrySubscriptionLogic(this, this, secType, conidEx, basePrice, orderSide, alraFenOrderComplex, record, orderRules);
  }

  public void setPriceMode(int priceMode, boolean autoRepeatPrice) {
    orderHelper.submitAction(priceMode, autoRepeatPrice);
  }

  @Override
  public void onUnbindActivity(AlraFenOrderEntryActivity activity) {
    orderHelper.unbind(activity);
    super.onUnbindActivity(activity);
  }

  @Override
  public void beforeBind(AlraFenOrderEntryActivity activity) {
    super.beforeBind(activity);
    orderHelper.bind(activity);
  }

  /**
   * Returns whatever the helper's trySubscribe call reports, and that call is made each time this
   * method runs.
   */
  public boolean isSmartRouting() {
    return orderHelper.trySubscribe();
  }

  public void refreshSnapshot() {
    orderHelper.activate();
  }

  @Override
  public void onSubscribe() {
    super.onSubscribe();
    orderHelper.subscribe();
  }

  @Override
  public void onUnsubscribe() {
    orderHelper.unsubscribe();
    super.onUnsubscribe();
  }

  @Override
  public OrderRulesResponse getOrderRules() {
    return orderHelper.getOrderRules();
  }

  public void setPriceValue(double priceValue) {
    orderHelper.setLastPrice(priceValue);
  }

  public void setPriceFieldSet(RecordRouter fieldSet) {
    orderHelper.setRecordListener(fieldSet);
  }

  public double getPriceValue() {
    return orderHelper.getLastPrice();
  }

  @Override public AllocationAccount getAccount() {
    return orderHelper.getAccount();
  }

  @Override public OrderRequest2 createOrderRequest() {
    // The client order id is the current time in milliseconds as decimal text, and the order type
    // is always limit, whatever the saved settings hold.
    String clientOrderId = Long.toString(System.currentTimeMillis());
    return orderHelper.buildOrder(OrderTypeToken.limitToken, clientOrderId);
  }

  @Override
  public Record getRecord() {
    return orderHelper.getRecord();
  }

  @Override
  public boolean isPreviewEnabled() {
    // Always true, so previews are never turned off by this subscription.
    return true;
  }
}
