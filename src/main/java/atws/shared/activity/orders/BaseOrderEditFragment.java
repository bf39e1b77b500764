/*
 * Abstract base for an order-entry fragment that reads its launch arguments (contract, side, size,
 * order id, origin, market data availability), finds the market data record and builds a restart
 * intent in onCreateGuarded, then completes its fields in onBaseCreateViewGuarded and keeps them
 * across recreation through saved state and arguments. A subclass supplies the data holder through
 * setAndInitDataHolder, which picks new-order or modify mode from the order id. On resume, rules
 * from the subscription are applied once, saved or default order data is pushed into the holder,
 * and the tracked order is synced through m_mainOrderUpdater. Exit and search actions are stored
 * in the subscription as NamedRunnable objects, so they can be matched by name after recreation.
 * Overnight trading switches and screen restarts both go through the restart intent, and an inner
 * mediator downloads the EU cost report PDF, fetching an error explanation when the download
 * fails.
 */
package atws.shared.activity.orders;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import account.AllocationAccount;

import atws.activity.base.AsyncActivityHost;
import atws.activity.orders.OrderEditState;
import atws.activity.contractdetails.TradingIneligibility;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.persistent.TwsPersistentSettings;
import atws.shared.torvitec.TorviTecManager;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.PermissionsManager;
import atws.shared.util.SelectContractIntents;
import atws.shared.web.DownloadMediator;
import atws.shared.web.OpenDownloadedContentBcastReceiver;

import common.BaseUtils;

import orders.editor.ConfirmDialog;

import app.contract3.ComboContract;
import app.contract3.SecType;

import app.orders.Contract;

import control.AllowedFeatures;
import control.Control;
import control.MarketDataAvailability;
import control.Record;

import dialogs.DialogSuppressor;
import app.dialog.MessageDialog;

import feedback.state.FeedbackFlags;

import app.http.HttpRequestTask;
import app.http.HttpRequester;

import app.resources.AndroidResources;

import app.columnids.FlagSet;
import app.columnids.MarketField;

import app.navigation.AppPlatformHolder;

import orders.Order;
import orders.OrderPresets;
import orders.OrderRecord;
import orders.OrderRulesResponse;
import orders.OrderRulesType;
import orders.OrderStatusChecker;
import orders.OrderTypeToken;

import org.json.JSONObject;

import contract.item.QuotePersistentItem;

import app.recent.RecentVisitedStore;

import app.records.RecordRouter;
import app.records.RecordUpdater;

import app.ids.StringIds;
import app.ids.ViewIds;


import utils.AppConfig;
import utils.Callback;
import utils.CommonUtils2;
import utils.Logger;
import utils.TimerThread;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Order entry fragment.
 * Shows fields to enter order properties and allows to submit order.
 */
public abstract class BaseOrderEditFragment<T extends OrderEditBase<?>, H extends BaseOrderEntryDataHolder>
    extends ContractOrdersFragment<T> implements RecordUpdater, OrderCancelHelper.CancelOrderListener {

  public static final String MANUAL_CANCEL_TIME_TAG = "manualCancelTimeTag";
  public static final String MANUAL_CANCEL_ALL_TIME_TAG = "manualCancelAllTimeTag";
  /**
   * Key for m_addedToRecentItems in saved state, so updateRecentlyVisited records the visit only
   * once even after the fragment is recreated.
   */
  private static final String SAVED_STATE_ADDED_TO_RECENT = "SAVED_STATE_ADDED_TO_RECENT";

  /**
   * Market data fields requested for the order entry record.
   */
  public final static FlagSet FLAGS = new FlagSet(
      MarketField.CONTRACT_DESCRIPTION,
      MarketField.ID_0,
      MarketField.ID_1,
      MarketField.ID_2,
      MarketField.LAST_PRICE,
      MarketField.BID_PRICE,
      MarketField.ASK_PRICE,
      MarketField.BID_SIZE,
      MarketField.ASK_SIZE,
      MarketField.LAST_SIZE,
      MarketField.CHANGE,
      MarketField.CHANGE_PERCENT,
      MarketField.HIGH,
      MarketField.LOW,
      MarketField.VOLUME,
      MarketField.POSITION,
      MarketField.AVG_PRICE,
      MarketField.MARKET_VALUE,
      MarketField.CLOSE,
      MarketField.OPEN,
      MarketField.MARK_PRICE,
      MarketField.TRADING_HOURS,
      MarketField.MIN_TICK,
      MarketField.MULTIPLIER,
      MarketField.CURRENCY,
      MarketField.DELAYED_FLAG,
      MarketField.MARKET_DATA_AVAILABILITY,
      MarketField.CONIDEX,
      MarketField.UNDERLYING_CONID_EX,
      MarketField.INELIGIBILITY_REASONS,
      MarketField.OVERNIGHT_STATUS,
      MarketField.T_PLUS_N,
      MarketField.SETTLEMENT_DATE,
      MarketField.ROUTING_INFO
  );
  /**
   * Argument key that m_mainOrderUpdater sets to false once the tracked order reports itself
   * transmitted.
   */
  public final static String FORCE_SUBMIT_MODE = "force_submit_mode";
  /**
   * Saved order data waiting to be applied: taken from saved state or from the arguments in
   * onResumeGuarded, pushed into the holder once in onPostResumeGuarded, then cleared to null.
   */
  public OrderDataParcelable m_orderData;
  public View m_placeHolder;
  public H m_dataHolder;
  public Intent m_intentData;
  public Contract m_contract;
  /**
   * Order side: defaults to 'B' from the arguments and is replaced by a non-zero side from the
   * saved edit state in setAndInitDataHolder; only 'B' and 'S' reach initWithOrderSide.
   */
  public char m_side;
  /**
   * Absolute value of the requested size, so a size of -5 from the intent becomes 5; 0.0 when
   * there is no intent data or no extra.
   */
  public double m_predefinedSize;
  /**
   * Filled from the initial_dominant_price extra with Double.MAX_VALUE as the default;
   * m_initialOrderType is limit when CommonUtils2.isValidDouble accepts it, market otherwise.
   */
  public Double m_initialDominantPrice;
  public OrderTypeToken m_initialOrderType;
  public String m_origin;
  public Boolean m_closePosition;
  public Boolean m_closeSide;
  public String m_comboConidex;
  /**
   * Local id made from SystemClock.elapsedRealtime as a string, created once per screen and
   * carried across recreation through saved state; clearFailedOrderState regenerates it only when
   * one already exists.
   */
  public String m_localOrderId;
  public String m_partitionId;
  public Record m_record;
  /**
   * Built in onCreateGuarded from the arguments; m_mainOrderUpdater later writes the real order id
   * into it and switchOvernightTrading swaps the contract extras in it before a restart.
   */
  private Intent m_restartIntent;
  private boolean m_addedToRecentItems = false;
  /**
   * Order id from the intent (0L when absent), possibly replaced by the saved one;
   * setAndInitDataHolder sets it to null when CommonUtils2.isUnsetId flags it, and isEditMode
   * reads it.
   */
  private Long m_orderId;
  public final Logger m_logger = new Logger(getNameForLog());
  /**
   * Discard-changes dialog created in onViewCreatedGuarded and released in onDestroyViewGuarded;
   * its OK action mirrors the subscription's pending action.
   */
  private MessageDialog m_exitDialog;
  private QuotePersistentItem m_contractDetails;
  /**
   * Attached to every dialog in onPrepareDialog, so dismissing a dialog, for example a declined
   * confirmation, always hides the subscription's loading indicator.
   */
  private final DialogInterface.OnDismissListener m_dialogDismissListener = new DialogInterface.OnDismissListener() {
    public void onDismiss(DialogInterface dialog) {
      getSubscription().setLoadingVisible(false);
    }
  };

  /**
   * Counts EU cost report views on the subscription's preview validation flags: success adds a
   * view attempt and error adds a failed view; nothing is recorded when there is no subscription
   * or no flags.
   */
  private final Callback<String> m_downloadCallBack = new Callback<String>() {
    @Override
    public void onError(String json) {
      T order = getSubscription();
      FeedbackFlags feedbackFlags = order != null ? order.getPreviewValidation() : null;
      if (feedbackFlags != null) {
        feedbackFlags.addViewFailed();
      }
    }

    @Override
    public void onSuccess(String json) {
      T order = getSubscription();
      FeedbackFlags feedbackFlags = order != null ? order.getPreviewValidation() : null;
      if (feedbackFlags != null) {
        feedbackFlags.addViewAttempt();
      }
    }
  };
  /**
   * The host returns false from closeScreenWhenDownloadStarted, so the order screen stays open
   * while the report downloads; the same m_downloadCallBack serves both this mediator and its
   * completion receivers.
   */
  public final EUCostsDownloadManagerMediator m_downloadManagerMediator = new EUCostsDownloadManagerMediator(
      new DownloadMediator.DownloadHost() {
        @Override
        public Activity getActivity() {
          return BaseOrderEditFragment.this.getActivity();
        }

        @Override
        public boolean closeScreenWhenDownloadStarted() {
          return false;
        }
      },
      new Logger("BaseOrderEditFragment.DownloadManagerMediator"),
      m_downloadCallBack
  );
  private TextView m_tradingIneligibilityReasonsTextView;
  private View m_tradingIneligibilityReasonsContainer;

  /**
   * Runs on the UI thread and syncs the screen with the tracked order; does nothing when the
   * activity is missing or dead, or when the order is untracked or not an Order.OrderSettings.
   */
  private final Runnable m_mainOrderUpdater = new Runnable() {
    public void run() {
      if (getActivityIfSafe() == null) {
        CommonUtils2.logErrorMessage("OrderEditFragment.onOrderSubmitted ignored: activity is missing or dead");
        return;
      }

      T subscription = getSubscription();
      Order orderData = subscription != null ? subscription.getOrderContext() : null;

      if (orderData instanceof Order.OrderSettings && orderData.isTracked()) {
        Bundle args = requireArguments();

        // Writing the real id into the arguments lets a recreated fragment reopen the same order
        // instead of a new one.
        args.putLong("atws.act.order.orderId", subscription.getOrderId());

        // A transmitted order leaves force-submit mode, so a later recreation from these arguments
        // does not start in that mode.
        if (orderData.isTransmitted()) {
          args.putBoolean(FORCE_SUBMIT_MODE, false);
        }

        // update restart intent with the actual order id
        m_restartIntent.putExtra("atws.act.order.orderId", subscription.getOrderId());
        // The order is set silently, and the done check, buttons and UI refresh follow so they
        // read the updated order; the holder is made visible here after setAndInitDataHolder hid
        // it.
        m_dataHolder.setOrderSilently(orderData);

        checkOrderIsDone();

        // An empty order type text makes the holder's onValueChanged run for the order's type
        // before the buttons and UI refresh.
        if (BaseUtils.isEmpty(orderData.orderTypeText())) {
          m_dataHolder.onValueChanged(orderData.getOrderType(), true);
        }

        checkButtons();
        m_dataHolder.updateUi();
        m_dataHolder.setVisible(true);
        m_dataHolder.checkVisibility();
      }
    }
  };
  /**
   * Named "exit" so a pending action restored from the subscription matches it; the result is set
   * to RESULT_OK only for crypto holders, and nothing happens if the activity is gone or already
   * finishing.
   */
  private final Runnable m_exit = new NamedRunnable("exit") {
    public void run() {
      Activity activity = getActivity();
      if (activity != null && !activity.isFinishing()) {
        H dataHolder = dataHolder();
        if (dataHolder != null && dataHolder.isCrypto()) {
          activity.setResult(Activity.RESULT_OK);
        }

        activity.finish();
      }
    }
  };
  public final FullSearchRunnable m_fullSearch = new FullSearchRunnable();
  /**
   * Action of confirmation dialog 12, which builds a fresh OrderCancelHelper through cancelOrder.
   */
  private final Runnable ORDER_CANCELER = new Runnable() {
    public void run() {
      cancelOrder();
    }
  };
  /**
   * OK action of confirmation dialog 11; TRANSMIT_UNLOCKER is that dialog's cancel action and
   * clears the loading indicator when transmission is declined.
   */
  private final Runnable ORDER_TRANSMITER = new Runnable() {
    public void run() {
      transmitOrder();
    }
  };
  private final Runnable TRANSMIT_UNLOCKER = new Runnable() {
    public void run() {
      getSubscription().setLoadingVisible(false);
    }
  };
  /**
   * Forwards snapshot record updates into the same updateFromRecord path as live updates;
   * setSnapshotListenerIfNeeded registers it on the order preview router.
   */
  private final RecordUpdater m_snapshotListenable = new RecordUpdater() {
    public void updateFromRecord(Record record) {
      BaseOrderEditFragment.this.updateFromRecord(record);
    }
  };

  /**
   * Builds a Contract from an order record's conidex and text fields; the record's underlying is
   * used both as the underlying and as the trading class.
   */
  private static Contract getContractData(OrderRecord record) {
    return new Contract(
        new QuotePersistentItem.Builder(new ComboContract(record.getConidex()))
          .setUnderlying(record.getUnderlying())
          .setCompanyName(record.getCompany())
          .setSecType(record.getSecurityType())
          .setTradingClass(record.getUnderlying())
          .setDescriptions(record.getDescription1Text(), record.getDescription2Text(), record.getDescription3Text(), record.getDescription4Text())
          .setExpiryText(record.getExpiry())
          .build()
    );
  }

  /**
   * Start intent for an existing order: passes the record's side, order id and market data
   * availability, with no origin, to the full getStartIntent, so the screen opens in edit mode.
   */
  public static Intent getStartIntent(Context context, OrderRecord orderRecord, Boolean isCancel, Double portfolioDominantPrice) {
    Character side = orderRecord.getSide();
    Long orderId = orderRecord.getOrderId();
    return getStartIntent(context, isCancel, portfolioDominantPrice, getContractData(orderRecord), side, orderId, null, orderRecord.getMarketDataAvailability());
  }

  /**
   * False for a null order and for untracked orders; true only when OrderStatusChecker reports the
   * status as final.
   */
  public static boolean isOrderDone(Order orderData) {
    return orderData != null && orderData.isTracked() && OrderStatusChecker.isFinalStatus((String) orderData.getStatus());
  }

  /**
   * Allowed only for a new order (not edit mode) with contract details and arguments; an overnight
   * contract also needs a previous contract to switch back to, so an order opened straight on an
   * overnight contract gets false.
   */
  public boolean allowOvernightTradingSwitch() {
    QuotePersistentItem details = contractDetails();
    Bundle arguments = getArguments();
    return !isEditMode() && details != null && arguments != null
        && (!details.getComboContract().isOvernight() || arguments.getParcelable("atws.contractdetails.data.previous") != null);
  }

  /**
   * Requires a live connection, a tracked order and a status that OrderStatusChecker reports as
   * cancellable.
   */
  @Override
  public boolean cancelIsAllowed() {
    return Control.getInstance().isConnected() && getSubscription().getOrderContext().isTracked()
        && OrderStatusChecker.isCancellable((String) getSubscription().getOrderContext().getStatus());
  }

  /**
   * Creates a new helper per call with this fragment as listener; without a data holder there is
   * no account, so nothing is cancelled.
   */
  public void cancelOrder() {
    OrderCancelHelper cancelHelper = new OrderCancelHelper(this);
    H holder = dataHolder();
    if (holder != null) {
      cancelHelper.cancelOrder(holder.getAccount());
    }
  }

  @Override
  public orders.OrderStatusListener cancelOrderProcessor() {
    return getSubscription().getOrderSpec();
  }

  @Override
  public void cancelStarted() {
    getSubscription().onCancelStarted();
  }

  public void checkOrderIsDone() {
    T subscription = getSubscription();
    if (subscription != null) {
      checkOrderIsDone((String) subscription.getOrderContext().getStatus());
    }
  }

  /**
   * After a failed submit a fresh local id replaces the old one, but only if one was set, and the
   * order id is cleared so isEditMode returns false.
   */
  public void clearFailedOrderState() {
    if (m_localOrderId != null) {
      m_localOrderId = Long.toString(SystemClock.elapsedRealtime());
    }
    orderId(null);
  }

  public QuotePersistentItem contractDetails() {
    return m_contractDetails;
  }

  public FlagSet createFlagHolders() {
    return new FlagSet(FLAGS);
  }

  /**
   * Copies the contract, previous contract, size, side, close flag, availability, origin and order
   * id (0L when missing) from the arguments, with a new request counter and sameRecord set to
   * true; combo conid and partition id are copied only when non-empty.
   */
  public Intent createIntentForRestart() {
    Intent intent = new Intent(getContext(), getActivity().getClass());
    Bundle bundle = new Bundle(getArguments());
    intent.putExtra("atws.intent.counter", AsyncActivityHost.nextRequestId());
    intent.putExtra("atws.contractdetails.data", (Contract) bundle.getParcelable("atws.contractdetails.data"));
    intent.putExtra("atws.contractdetails.data.previous",
        (Contract) bundle.getParcelable("atws.contractdetails.data.previous"));
    intent.putExtra("atws.act.contractdetails.orderSize", bundle.getDouble("atws.act.contractdetails.orderSize"));
    intent.putExtra("atws.act.contractdetails.orderSide", bundle.getChar("atws.act.contractdetails.orderSide"));
    intent.putExtra("atws.act.contractdetails.orderClose", bundle.getBoolean("atws.act.contractdetails.orderClose"));
    intent.putExtra("atws.activity.orders.sameRecord", true);
    intent.putExtra("atws.form.quotes.mktDataAvailability",
        bundle.getString("atws.form.quotes.mktDataAvailability"));
    intent.putExtra("atws.act.contractdetails.orderOrigin",
        bundle.getString("atws.act.contractdetails.orderOrigin"));
    intent.putExtra("atws.act.order.orderId", bundle.getLong("atws.act.order.orderId", 0L));
    String comboConid = bundle.getString("atws.activity.order.open.combo.conid");
    if (BaseUtils.isNotEmpty(comboConid)) {
      intent.putExtra("atws.activity.order.open.combo.conid", comboConid);
    }
    String partitionId = bundle.getString("atws.pportfolio.partition.id");
    if (BaseUtils.isNotEmpty(partitionId)) {
      intent.putExtra("atws.pportfolio.partition.id", partitionId);
    }
    return intent;
  }

  public H dataHolder() {
    return m_dataHolder;
  }

  @Override
  public DialogInterface.OnDismissListener dialogDismissListener() {
    return m_dialogDismissListener;
  }

  public EUCostsDownloadManagerMediator downloadManagerMediator() {
    return m_downloadManagerMediator;
  }

  public Record findRecord(Contract contract) {
    return Control.getInstance().getRecord(contract.getComboContract());
  }

  /**
   * Returns the snapshot record while market data is incomplete with VDR
   * (isSnapshotRecordEligible), otherwise the live record.
   */
  public Record getRecordOrSnapshot() {
    if (isSnapshotRecordEligible()) {
      return getSnapshotRecord();
    }
    return m_record;
  }

  public Record getSnapshotRecord() {
    return Control.getInstance().getSnapshotRecord(m_record.getConidEx());
  }

  /**
   * Marks DialogSuppressor id 201 as suppressed before hiding the ad, so the suppression is
   * recorded even though the view goes away.
   */
  public void hideAndSuppressOvernightTradingAd() {
    DialogSuppressor.suppress(201);
    hideOvernightTradingAd();
  }

  public void initWithNewOrderMode() {
    checkButtons();
  }

  public void initWithOrderEditMode() {
    m_dataHolder.beginModify();
  }

  public void initWithOrderSide(char side) {
    m_dataHolder.setOrderSide(side);
  }

  public boolean isClosePosition() {
    return m_closePosition;
  }

  public boolean isCloseSide() {
    return m_closeSide;
  }

  public boolean isDataDelayed() {
    return MarketDataAvailability.DELAYED.matches(m_record.getMarketDataAvailability());
  }

  /**
   * True only for a non-null id that CommonUtils2.isUnsetId does not flag; clearFailedOrderState
   * and setAndInitDataHolder can switch the screen back to new-order mode by clearing the id.
   */
  public boolean isEditMode() {
    Long orderId = m_orderId;
    return orderId != null && !CommonUtils2.isUnsetId(orderId.longValue());
  }

  public boolean isIncompleteWithVdr() {
    return MarketDataAvailability.isIncompleteWithVdr(record().getMarketDataAvailability());
  }

  public boolean isOrderEditModeWithRecord() {
    T subscription = getSubscription();
    return subscription != null && subscription.getOrderContext() != null
        && subscription.getOrderContext().isTracked() && isEditMode();
  }

  public boolean isOvernight() {
    QuotePersistentItem details = m_contractDetails;
    return details != null && details.getComboContract().isOvernight();
  }

  public boolean isSnapshotRecordEligible() {
    return isIncompleteWithVdr();
  }

  /**
   * Marks the subscription as navigating away first; with unsaved user changes the runnable
   * becomes the pending exit action behind the discard dialog, otherwise it runs at once.
   */
  public void navigateAway(Runnable runnable) {
    getSubscription().setNavigatingAway(true);
    H holder = dataHolder();
    if (holder != null && holder.hasUserChanges(false, false, false)) {
      updateExitDialogAction(runnable);
      m_exitDialog.show();
    } else {
      runnable.run();
    }
  }

  /**
   * Used when a confirmation is declined: unlocks the screen and lets the subclass reset its
   * sliders.
   */
  @Override
  public Runnable negativeCalBack() {
    return () -> {
      getSubscription().setLoadingVisible(false);
      resetSliders();
    };
  }

  /**
   * Needs m_contract and m_intentData from onCreateGuarded; reads size, close flags, origin, order
   * id and partition from the intent, then lets saved state supply the local id, pending order
   * data and the recent-items flag.
   */
  public void onBaseCreateViewGuarded(View view, Bundle savedState) {
    Contract contract = m_contract;
    m_contractDetails = contract != null ? contract.getQuoteItem() : null;
    Intent intentData = m_intentData;
    m_predefinedSize = intentData != null
        ? Math.abs(intentData.getDoubleExtra("atws.act.contractdetails.orderSize", 0.0)) : 0.0;
    m_closePosition = intentData != null
        && intentData.getBooleanExtra("atws.act.contractdetails.orderClose", false);
    m_closeSide = intentData != null
        && intentData.getBooleanExtra("atws.act.contractdetails.orderCloseSide", false);
    m_origin = intentData != null ? intentData.getStringExtra("atws.act.contractdetails.orderOrigin") : null;
    m_orderId = intentData != null ? intentData.getLongExtra("atws.act.order.orderId", 0L) : 0L;
    m_partitionId = intentData != null ? intentData.getStringExtra("atws.pportfolio.partition.id") : null;
    if (savedState != null) {
      m_localOrderId = savedState.getString("atws.act.order.localOrderId");
      m_orderData = (OrderDataParcelable) savedState.getParcelable("atws.act.order.orderData");
      // A saved order id is used only when the intent gave 0L; m_orderId is never null here
      // because of the 0L defaults above.
      if (m_orderId.longValue() == 0L) {
        m_orderId = savedState.getLong("atws.act.order.orderId");
      }
      m_addedToRecentItems = savedState.getBoolean(SAVED_STATE_ADDED_TO_RECENT, false);
    }
    // Reached only when saved state had no local id, so a recreated screen keeps its original one.
    if (m_localOrderId == null) {
      m_localOrderId = Long.toString(SystemClock.elapsedRealtime());
    }
    m_placeHolder = view.findViewById(ViewIds.order_entry_placeholder);
  }

  /**
   * Besides the saved-state bundle, the order data is written into the arguments, which
   * onResumeGuarded reads when no pending order data is held.
   */
  public void onBaseSaveInstanceGuarded(Bundle outState) {
    outState.putString("atws.act.order.localOrderId", m_localOrderId);
    outState.putBoolean(SAVED_STATE_ADDED_TO_RECENT, m_addedToRecentItems);
    OrderDataParcelable orderData = getOrderData(OrderDataParcelable.ParcelableContext.SAVE_STATE);
    if (orderData != null) {
      outState.putParcelable("atws.act.order.orderData", orderData);
      Bundle arguments = getArguments();
      if (arguments != null) {
        arguments.putParcelable("atws.act.order.orderData", orderData);
      }
    }
    Long orderId = m_orderId;
    if (orderId != null) {
      outState.putLong("atws.act.order.orderId", orderId);
    }
  }

  /**
   * Maps dialog ids to dialogs: 11 transmit confirmation, 12 cancel confirmation, 13 and 16 from
   * the subscription, 20 the exit dialog, 124 an error message, 165 a price magnifier message, 200
   * the subclass overnight switch dialog; unknown ids or null results go to super.
   */
  @Override
  public Dialog onCreateDialog(int id, Bundle bundle, Activity activity) {
    Dialog dialog = null;
    switch (id) {
      case 11:
        dialog = BaseUIUtil.createOkCancelDialog(getContext(), StringIds.transmit_order_confirmation, ORDER_TRANSMITER, TRANSMIT_UNLOCKER);
        dialog.setCancelable(true);
        break;
      case 12:
        // Uses ConfirmDialog when AllowedFeatures enables it and a yes/no dialog otherwise;
        // declining does nothing beyond the dismiss listener.
        dialog = AllowedFeatures.useCancelOrderConfirmDialog() ? new ConfirmDialog(activity, ORDER_CANCELER, null)
            : BaseUIUtil.createYesNoDialog(getActivity(), AndroidResources.getString(StringIds.cancel_order_confirmation), StringIds.yes,
                StringIds.no, ORDER_CANCELER, null);
        break;
      case 13:
        dialog = getSubscription().getOrderMessageDialog();
        break;
      case 16:
        dialog = getSubscription().getWarningDialog();
        break;
      case 20:
        dialog = m_exitDialog;
        break;
      case 124:
        // The bundle carries the text under ERROR_MESSAGE, as put there by
        // showPresetsErrorMessageIfNeeded.
        dialog = OrderEntryDialogs.createErrorMessageDialog(activity, bundle);
        break;
      case 165: {
        // Both values must be in the bundle passed to showDialog; they are formatted into the
        // price magnifier message.
        String tradingCurrency = bundle.getString("atws.order.rule.trading.currency");
        String priceMagnifier = bundle.getString("atws.order.rule.price.magnifier");
        MessageDialog magnifierDialog = new MessageDialog(activity, 165);
        magnifierDialog.setMessage(AndroidResources.getFormattedString(StringIds.price_magnifier_message, tradingCurrency, priceMagnifier), null);
        dialog = magnifierDialog;
        break;
      }
      case 200:
        dialog = createOvernightTradingSwitchDialog(bundle);
        break;
      default:
        break;
    }
    return dialog == null ? super.onCreateDialog(id, bundle, activity) : dialog;
  }

  @Override
  public void onCreateGuarded(Bundle savedState) {
    if (savedState != null) {
      initOrderEditState(savedState);
    }
    m_intentData = new Intent();
    m_intentData.putExtras(getArguments());
    m_contract = Contract.fromIntent(m_intentData);
    m_side = m_intentData.getCharExtra("atws.act.contractdetails.orderSide", 'B');
    // The record is looked up through Control by the contract's combo contract, and a non-empty
    // availability from the intent overrides the record's value.
    m_record = findRecord(m_contract);
    m_comboConidex = m_intentData.getStringExtra("atws.activity.order.open.combo.conid");
    m_initialDominantPrice = Double.valueOf(m_intentData.getDoubleExtra("atws.act.order.initial_dominant_price",
        Double.MAX_VALUE));
    // getStartIntent puts initial_dominant_price only for new orders, so an edit start leaves the
    // MAX_VALUE default here.
    m_initialOrderType = CommonUtils2.isValidDouble(m_initialDominantPrice) ? OrderTypeToken.limitToken : OrderTypeToken.marketToken;
    String mktDataAvailability = m_intentData.getStringExtra("atws.form.quotes.mktDataAvailability");
    if (BaseUtils.isNotEmpty(mktDataAvailability)) {
      m_record.setMktDataAvailability(mktDataAvailability);
    }
    m_restartIntent = createIntentForRestart();
  }

  @Override
  public void onDestroyViewGuarded() {
    MessageDialog exitDialog = m_exitDialog;
    if (exitDialog != null) {
      exitDialog.setOkAction(null);
      m_exitDialog = null;
    }
    super.onDestroyViewGuarded();
    H holder = dataHolder();
    if (holder != null) {
      holder.destroy();
    }
  }

  @Override
  public void onPostResumeGuarded() {
    super.onPostResumeGuarded();
    H holder = dataHolder();
    if (holder == null) {
      return;
    }
    T subscription = getSubscription();
    OrderRulesResponse response = subscription != null ? subscription.getOrderRules() : null;
    holder.run2();
    OrderDataParcelable orderData = m_orderData;
    if (orderData != null) {
      updateFromSavedState(orderData);
      m_orderData = null;
    } else if (m_orderId == null && response != null && !subscription.defaultsApplied()) {
      updateFromDefaultData();
    }
    restoreOrderDataDirtyFlagsIfNeeded();
    updateMainOrderFromOrderData();
    checkButtons();
  }

  @Override
  public boolean onPrepareDialog(int id, Dialog dialog, Bundle bundle) {
    dialog.setOnDismissListener(m_dialogDismissListener);
    return super.onPrepareDialog(id, dialog, bundle);
  }

  @Override
  public void onResumeGuarded() {
    T subscription = getSubscription();
    OrderRulesResponse response = subscription != null ? subscription.getOrderRules() : null;
    // Rules are applied once per data holder. Later resumes skip this while getRulesLoaded is
    // true.
    if (response != null && !m_dataHolder.getRulesLoaded()) {
      // Applied with the current side; a later side change does not reapply the rules here.
      m_dataHolder.applyRules(response, m_side);
    }
    // Arguments hold order data saved by onBaseSaveInstanceGuarded; it is read only when no data
    // is already pending.
    Bundle arguments = getArguments();
    if (m_orderData == null && arguments != null) {
      m_orderData = (OrderDataParcelable) arguments.getParcelable("atws.act.order.orderData");
    }
    if (subscription != null) {
      // re-attach exit actions restored from the subscription to this fragment instance
      Runnable exitAction = subscription.getPendingAction();
      // Pending actions are compared by name, so a restored "exit" or "full_search" runnable is
      // replaced with this instance's object, which refers to the current fragment; a null pending
      // action becomes m_exit through updateExitDialogAction.
      if (BaseUtils.equalObjects(exitAction, m_exit)) {
        subscription.setPendingAction(m_exit);
      } else if (BaseUtils.equalObjects(exitAction, m_fullSearch)) {
        subscription.setPendingAction(m_fullSearch);
      }
      updateExitDialogAction(subscription.getPendingAction());
    }
    TorviTecManager.getInstance().refresh(requireContext());
  }

  @Override
  public void onViewCreatedGuarded(View view, Bundle savedState) {
    super.onViewCreatedGuarded(view, savedState);
    m_exitDialog = new MessageDialog(getActivity(), 20) {
      private void runExitAction() {
        T subscription = getSubscription();
        Runnable exitAction = subscription != null ? subscription.getPendingAction() : null;
        if (exitAction != null) {
          exitAction.run();
        }
      }

      @Override
      public void onCreate(Bundle dialogState) {
        setMessage(StringIds.discard_changes_confirmation);
        setNegativeButton(AndroidResources.getString(StringIds.no), null);
        setPositiveButton(AndroidResources.getString(StringIds.yes), this::runExitAction);
        super.onCreate(dialogState);
      }
    };
    m_tradingIneligibilityReasonsContainer = view.findViewById(ViewIds.trading_ineligibility_reasons_container);
    m_tradingIneligibilityReasonsTextView = (TextView) view.findViewById(ViewIds.trading_ineligibility_reasons_text);
  }

  /**
   * Nothing happens without an account; the ads setting is turned off before the request, which
   * uses the record's conid and the account's code.
   */
  public void openRecurringInvestments() {
    AllocationAccount account = dataHolder().getAccount();
    if (account != null) {
      TwsPersistentSettings.instance.setShowTorviTecAds(false);
      FragmentActivity activity = getActivity();
      if (activity != null) {
        TorviTecManager.sendConIdRequestForAccount(activity, record().getContract().getConId(), account.getAccountCode());
      } else {
        logger().err("createOrModifyTorviTec. Can't open SSO action. Activity is null");
      }
    }
  }

  @Override
  public Long orderId() {
    return m_orderId;
  }

  public String orderOrigin() {
    return m_origin;
  }

  public String partitionId() {
    return m_partitionId;
  }

  public Record record() {
    return m_record;
  }

  /**
   * Holder validation errors are shown as the message state instead of a request; the requested
   * flag is set before the permission call, and storagePermissionsChanged repeats this method when
   * a later grant arrives with the flag still set.
   */
  public void requestOrderPreviewWithIbkrEuCostReport() {
    T subscription = locateSubscription();
    if (subscription != null) {
      H holder = dataHolder();
      StringBuilder errors = holder != null ? holder.collectErrors() : null;
      if (BaseUtils.isNotEmpty(errors)) {
        subscription.setMessageState(errors.toString());
      } else {
        subscription.setEuCostReportRequested(true);
        // When requestStoragePermissions returns false the flag is cleared and the preview is
        // requested at once; when it returns true, only the log line below runs and the flag stays
        // set.
        if (!PermissionsManager.requestStoragePermissions(activity())) {
          subscription.setEuCostReportRequested(false);
          subscription.requestOrderPreviewWithIbkrEuCostReport();
        } else {
          CommonUtils2.logErrorMessage("BaseOrderEditFragment.requestOrderPreviewWithIbkrEuCostReport: no external storage permission");
        }
      }
    } else {
      CommonUtils2.logErrorMessage("BaseOrderEditFragment: failed to request Order Preview for IBKR EU Cost Report since no order subscription available.");
    }
  }

  /**
   * The holder builds the request JSON; null, or a missing holder, means nothing is sent,
   * otherwise a subscription is created if needed.
   */
  public void requestSecondaryRules(OrderRulesType type, boolean forced) {
    H holder = dataHolder();
    JSONObject request = holder != null ? holder.buildJson(type, forced) : null;
    if (request != null) {
      getOrCreateSubscription().requestSecondaryRules(type, request);
    }
  }

  /**
   * Finishes the current activity, then starts the restart intent, or the current intent with a
   * new request counter when no restart intent exists; runs directly on the UI thread, otherwise
   * it is posted there.
   */
  public void restartActivityWithRestartIntent() {
    Runnable restart = () -> {
      Activity activity = getActivity();
      if (activity != null) {
        Intent intent = restartIntent();
        if (intent != null) {
          activity.finish();
          activity.startActivity(intent);
        } else {
          Intent currentIntent = activity.getIntent();
          currentIntent.putExtra("atws.intent.counter", AsyncActivityHost.nextRequestId());
          activity.finish();
          startActivity(currentIntent);
        }
      } else if (AppConfig.getInstance().isDebugLogEnabled()) {
        logger().warning(".restartActivityWithRestartIntent not executed. Activity is null");
      }
    };
    if (BaseUIUtil.isUiThread()) {
      restart.run();
    } else {
      runOnUiThread(restart);
    }
  }

  public Intent restartIntent() {
    return m_restartIntent;
  }

  /**
   * ORs the saved flags into the holder's items by index, then clears them so they apply once;
   * saved [false, true] marks item 1 modified even if the new item was not, and item 0 keeps its
   * own state.
   */
  public void restoreOrderDataDirtyFlagsIfNeeded() {
    OrderEditState editState = orderEditState();
    if (editState == null) {
      return;
    }
    boolean[] dirtyFlags = editState.dirtyFlags();
    ArrayList<?> list = dataHolder();
    if (dirtyFlags != null && list != null) {
      for (int i = 0; i < list.size(); i++) {
        OrderParamBase item = (OrderParamBase) list.get(i);
        item.setModified(item.isModified() || dirtyFlags[i]);
        item.refreshState();
      }
      editState.setDirtyFlags(null);
    }
  }

  /**
   * Returns null, after logging, when the bundle has no edit state; the cast to E is unchecked, so
   * the caller's type must match what was stored.
   */
  public <E extends OrderEditState> E restoreOrderEditState(Bundle bundle) {
    OrderEditState editState = (OrderEditState) bundle.getParcelable("atws.act.order.edit_state");
    if (editState == null) {
      CommonUtils2.logErrorMessage(getClass().getSimpleName()
          + ".onCreateGuarded atws.act.order.edit_state was not found in bundle");
    }
    return (E) editState;
  }

  /**
   * Takes the isModified state of each holder item, in list order, so
   * restoreOrderDataDirtyFlagsIfNeeded can map the flags back by index.
   */
  public void saveOrderDataDirtyFlags() {
    OrderEditState editState = orderEditState();
    if (editState == null) {
      return;
    }
    ArrayList<?> list = dataHolder();
    boolean[] dirtyFlags = new boolean[list.size()];
    for (int i = 0; i < list.size(); i++) {
      dirtyFlags[i] = ((OrderParamBase) list.get(i)).isModified();
    }
    editState.setDirtyFlags(dirtyFlags);
  }

  /**
   * The holder stays hidden until m_mainOrderUpdater shows it; an order id flagged unset is
   * cleared to null and new-order mode starts, otherwise the holder begins modifying, and then the
   * side from the saved edit state wins.
   */
  public void setAndInitDataHolder(H dataHolder) {
    m_dataHolder = dataHolder;
    dataHolder.setVisible(false);
    if (!BaseUtils.isNull(m_orderId) && CommonUtils2.isUnsetId(m_orderId.longValue())) {
      orderId(null);
      initWithNewOrderMode();
    } else {
      initWithOrderEditMode();
    }
    char savedSide = orderEditState().side();
    if (savedSide != '\0') {
      m_side = savedSide;
    }
    m_logger.log(" (for " + m_contract.getComboContract().toString() + "). Side: " + m_side, true);
    char side = m_side;
    if (side == 'B' || side == 'S') {
      initWithOrderSide(side);
    }
  }

  /**
   * Installs a new quote router with a fresh copy of FLAGS, unless keepExisting is true and a
   * current preview already exists.
   */
  public void setRecordListener(boolean keepExisting) {
    T subscription = getSubscription();
    if (!keepExisting || subscription.getCurrentPreview() == null) {
      FlagSet flags = createFlagHolders();
      subscription.setQuoteInfo(new RecordRouter(this, flags));
    }
  }

  /**
   * Only for records incomplete with VDR, and only once: an existing order preview router is kept.
   */
  public void setSnapshotListenerIfNeeded() {
    if (isSnapshotRecordEligible() && getOrCreateSubscription().getOrderPreview() == null) {
      FlagSet flags = createFlagHolders();
      getSubscription().setOrderPreview(new RecordRouter(m_snapshotListenable, flags));

    }
  }

  /**
   * Placeholder height = root height - bottom view top + extra padding; root 0..1800 with bottom
   * view top 1500 and padding 0 gives 300. Layout is requested only when the height changes, which
   * stops repeated layout passes.
   */
  public void setupToIncreaseOeHeight(View rootView, View bottomView) {
    if (m_placeHolder != null) {
      rootView.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
        int height = rootView.getBottom() - rootView.getTop() - bottomView.getTop() + bottomPanelExtraPadding();
        if (m_placeHolder.getLayoutParams().height != height) {
          m_placeHolder.getLayoutParams().height = height;
          m_placeHolder.requestLayout();
        }
      });
    }
  }

  /**
   * Rules fetched with type ON_RESUME never show the presets error.
   */
  public void showPresetsErrorMessageIfNeeded() {
    OrderRulesResponse response = getSubscription().getOrderRules();
    OrderPresets presets = response != null ? response.getIncrementRule() : null;
    if (presets != null && response.getRulesType() != OrderRulesType.ON_RESUME) {
      showPresetsErrorMessageIfNeeded(presets);
    }
  }

  /**
   * When ads are on but the account already has investments, the setting is turned off for good
   * and false is returned; otherwise every feature, record, account and dismissal check must pass.
   */
  public boolean showTorviTecAds(Record record) {
    boolean showAds = TwsPersistentSettings.instance.showTorviTecAds();
    if (showAds && TorviTecManager.getInstance().getInvestmentCount() > 0) {
      TwsPersistentSettings.instance.setShowTorviTecAds(false);
      return false;
    }
    return showAds && AllowedFeatures.isRecurringInvestments() && record.supportsRecurringInvestments()
        && m_dataHolder != null
        && TorviTecManager.getInstance().isEligibleAccount(m_dataHolder.getAccount())
        && !TorviTecManager.getInstance().isDismissed();
  }

  public char side() {
    return m_side;
  }

  public RecordUpdater snapshotListenable() {
    return m_snapshotListenable;
  }

  /**
   * A grant restarts the pending download and, if an EU cost report was requested, posts the
   * preview request again.
   */
  @Override
  public void storagePermissionsChanged(boolean granted) {
    super.storagePermissionsChanged(granted);
    if (granted) {
      m_downloadManagerMediator.restartDownload();
      T subscription = getSubscription();
      if (subscription != null && subscription.euCostReportRequested()) {
        BaseTwsPlatform.post(this::requestOrderPreviewWithIbkrEuCostReport);
      }
    }
  }

  /**
   * Swaps the current and previous contracts in the restart intent and sets sameRecord to false so
   * the restarted screen finds a new record; turning overnight off needs a stored previous
   * contract or the activity finishes; turning it on reuses the previous contract or builds an
   * OVERNIGHT one.
   */
  public void switchOvernightTrading(boolean enable) {
    Intent intent = restartIntent();
    if (intent != null) {
      intent.putExtra("atws.activity.orders.sameRecord", false);
      Contract currentContract = (Contract) intent.getParcelableExtra("atws.contractdetails.data");
      ComboContract comboContract = currentContract.getComboContract();
      if (comboContract.isOvernight() && !enable) {
        Parcelable previousContract = intent.getParcelableExtra("atws.contractdetails.data.previous");
        if (previousContract == null) {
          CommonUtils2.logErrorMessage("OrderEditFragment: Invalid state. Trying to switch off Overnight Trading on order entry that was originally opened for OVERNIGHT exchange");
          activity().finish();
          return;
        }
        intent.putExtra("atws.contractdetails.data", previousContract);
        intent.putExtra("atws.contractdetails.data.previous", currentContract);
        restartActivityWithRestartIntent();
      } else if (!comboContract.isOvernight() && enable) {
        Parcelable previousContract = intent.getParcelableExtra("atws.contractdetails.data.previous");
        if (previousContract != null) {
          intent.putExtra("atws.contractdetails.data", previousContract);
          intent.putExtra("atws.contractdetails.data.previous", currentContract);
        } else {
          // Same conid on the OVERNIGHT exchange, with the other details copied from the current
          // contract.
          ComboContract overnightContract = new ComboContract(comboContract.getConId(), "OVERNIGHT");
          QuotePersistentItem overnightDetails = new QuotePersistentItem.Builder(overnightContract)
              .copyFrom(currentContract.getQuoteItem())
              .setConIdEx(overnightContract)
              .setExpiryText("OVERNIGHT")
              .setListingExchange("OVERNIGHT")
              .build();
          intent.putExtra("atws.contractdetails.data", new Contract(overnightDetails));
          intent.putExtra("atws.contractdetails.data.previous", currentContract);
        }
        restartActivityWithRestartIntent();
      }
    }
  }

  /**
   * Acts only when the current contract is not overnight and the switch is allowed; with unsaved
   * changes and dialog 200 not suppressed the user confirms first, otherwise the switch happens at
   * once.
   */
  public void switchToOvernightTrading() {
    QuotePersistentItem details = contractDetails();
    if (details != null && !details.getComboContract().isOvernight() && allowOvernightTradingSwitch()) {
      H holder = dataHolder();
      if (holder != null && holder.hasUserChanges(false, false, false) && !DialogSuppressor.isSuppressed(200)) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("atws.act.order.overnight_trading_enable_or_disable", true);
        showDialog(200, bundle);
      } else {
        switchOvernightTrading(true);
      }
    }
  }

  /**
   * A null runnable means the plain exit; storing it in the subscription lets onResumeGuarded
   * reattach it after recreation. m_exitDialog must already exist, so this needs
   * onViewCreatedGuarded to have run.
   */
  public void updateExitDialogAction(Runnable runnable) {
    if (runnable == null) {
      runnable = m_exit;
    }
    T subscription = getSubscription();
    if (subscription != null) {
      subscription.setPendingAction(runnable);
    }
    m_exitDialog.setOkAction(runnable);
  }

  public void updateFromDefaultData() {
    updateFromDefaultData(null);
  }

  @Override
  public void updateFromRecord(Record record) {
    // Record updates can arrive off the UI thread, so the work is posted there.
    runOnUiThread(() -> updateFromRecordImpl(record));
  }

  /**
   * The ineligibility banner shows only when the record is ineligible and has reasons; the
   * contract is rebuilt from the record when its unique key is empty and the record has a conidex.
   */
  public void updateFromRecordImpl(Record record) {
    if (TradingIneligibility.isIneligible(record)) {
      String[] reasons = record.tradingIneligibilityReasons();
      if (reasons != null) {
        m_tradingIneligibilityReasonsContainer.setVisibility(View.VISIBLE);
        m_tradingIneligibilityReasonsTextView.setText(TradingIneligibility.formatReasons(reasons));
      } else {
        m_tradingIneligibilityReasonsContainer.setVisibility(View.GONE);
      }
    } else {
      m_tradingIneligibilityReasonsContainer.setVisibility(View.GONE);
    }
    Contract contract = m_contract;
    if ((contract == null || BaseUtils.isEmpty(contract.getComboContract().getUniqueKey())
        || BaseUtils.isEmpty(m_contract.getComboContract().getUniqueKey()))
        && BaseUtils.isNotEmpty(record.getConidEx())) {
      Contract oldContract = m_contract;
      Contract newContract = m_contract = Contract.fromRecord(record);
      m_logger.warning(String.format("Replaced contract data '%s' by '%s'", oldContract, newContract));
    }
  }

  public void updateFromSavedState(OrderDataParcelable orderData) {
    m_dataHolder.restoreFromSavedState(orderData);
  }

  public void updateMainOrderFromOrderData() {
    runOnUiThread(m_mainOrderUpdater);
  }

  /**
   * The flag survives recreation through saved state, so each screen records one visit.
   */
  public void updateRecentlyVisited(Record record) {
    if (!m_addedToRecentItems) {
      RecentVisitedStore.recordVisit(getActivity(), record.getComboContract(), SecType.fromCode(record.getSecType()));

      m_addedToRecentItems = true;
    }
  }

  public void orderId(Long orderId) {
    m_orderId = orderId;
  }

  /**
   * Applies the subscription's order context to the holder as defaults for the given rules type,
   * then reports any presets error.
   */
  public void updateFromDefaultData(OrderRulesType type) {
    m_dataHolder.applyOrderInternal(getSubscription().getOrderContext(), true, type);
    showPresetsErrorMessageIfNeeded();
  }

  /**
   * A final status marks the holder done and calls onOrderDone; "Cancelled" also closes the screen
   * after 2000 ms unless the feature keeps it open, and m_exit still checks the activity when it
   * fires.
   */
  public void checkOrderIsDone(String status) {
    if (OrderStatusChecker.isFinalStatus(status)) {
      m_dataHolder.markOrderDone();
      onOrderDone(status);
    }
    if ("Cancelled".equals(status) && !AllowedFeatures.keepOrderScreenOnCancel()) {
      // close the screen shortly after the order got cancelled
      TimerThread.startOneShot("SelfDestructor", 2000L, () -> runOnUiThread(m_exit));
    }
  }

  /**
   * With an order id, the price goes under dominant_price for edit mode; without one it goes under
   * initial_dominant_price, which onCreateGuarded uses to choose the initial order type. Any
   * non-null isCancel, true or false, sets sameRecord.
   */
  public static Intent getStartIntent(Context context, Boolean isCancel, Double portfolioDominantPrice, Contract contract,
      Character side, Long orderId, String origin, String mktDataAvailability) {
    Intent intent = new Intent(context, AppPlatformHolder.getActivityRouter().getOrderActivityClass());
    intent.putExtra("atws.contractdetails.data", contract);
    intent.putExtra("atws.act.contractdetails.orderSide", side);
    if (orderId != null) {
      intent.putExtra("atws.act.order.orderId", orderId);
      if (portfolioDominantPrice != null) {
        intent.putExtra("atws.act.order.dominant_price", portfolioDominantPrice);
      }
    } else if (portfolioDominantPrice != null) {
      intent.putExtra("atws.act.order.initial_dominant_price", portfolioDominantPrice);
    }
    if (isCancel != null) {
      intent.putExtra("atws.activity.orders.sameRecord", true);
    }
    if (BaseUtils.isNotEmpty(origin)) {
      intent.putExtra("atws.act.contractdetails.orderOrigin", origin);
    }
    if (BaseUtils.isNotEmpty(mktDataAvailability)) {
      intent.putExtra("atws.form.quotes.mktDataAvailability", mktDataAvailability);
    }
    return intent;
  }

  /**
   * The error dialog is shown only for new orders with a non-empty presets message.
   */
  public void showPresetsErrorMessageIfNeeded(OrderPresets presets) {
    String errorMessage = presets != null ? presets.getErrorMessage() : null;
    if (BaseUtils.isNotEmpty(errorMessage) && !isEditMode()) {
      Bundle bundle = new Bundle();
      bundle.putString("ERROR_MESSAGE", errorMessage);
      showDialog(124, bundle);
    }
  }

  public void navigateAway() {
    navigateAway(m_exit);
  }

  @Override
  public abstract FragmentActivity activity();

  public abstract void addOvernightTradingAdIfNeeded(View view, OrderRulesResponse response);

  /**
   * Extra height added in setupToIncreaseOeHeight; 0 unless a subclass overrides it.
   */
  public int bottomPanelExtraPadding() {
    return 0;
  }

  public void checkButtons() {}

  public abstract AlertDialog createOvernightTradingSwitchDialog(Bundle bundle);

  public abstract String getNameForLog();

  public abstract OrderDataParcelable getOrderData(OrderDataParcelable.ParcelableContext parcelableContext);

  public abstract void hideOvernightTradingAd();

  public abstract void initOrderEditState(Bundle bundle);

  public abstract void onOrderDone(String status);

  public abstract void onOrderSubmitted(Long orderId);

  public abstract OrderEditState orderEditState();

  public abstract void processIbalgoConfig();

  public abstract void processIbalgoParameters();

  public abstract void processOrderRules(OrderRulesResponse response, char side);

  public abstract void resetSliders();

  public abstract void transmitOrder();

  @Override
  public abstract void updateContactOrders();

  public abstract void updateTorviTecAds(Record record);

  /**
   * Downloads the EU cost report PDF; m_requestData is kept only so failure messages can quote the
   * request that produced the report.
   */
  public class EUCostsDownloadManagerMediator extends DownloadMediator {
    public String m_requestData;
    /** Address that explains a failed download; null until a message carries it. */
    public String m_errorExplanationUrl;

    public EUCostsDownloadManagerMediator(DownloadMediator.DownloadHost host, app.text.Logger log, Callback<String> callback) {
      super(host, log, callback);
    }

    @Override
    public BroadcastReceiver createCompletionReceiver(String uri, long downloadId) {
      // Each completion receiver reports through the fragment's m_downloadCallBack, the same
      // callback given to the mediator.
      return new ExtraActionsOnFailContentBcastReceiver(uri, downloadId, BaseOrderEditFragment.this.m_downloadCallBack);
    }

    public String errorExplanationUrl() {
      return m_errorExplanationUrl;
    }

    public final String requestDataForLog() {
      // "ABSENT" marks empty or null request data in the log text.
      return BaseUtils.isNotEmpty(m_requestData) ? m_requestData : "ABSENT";
    }

    public void downloadReport(String url, String requestData) {
      // Request data is stored before the download starts, so a failure handled later can include
      // it; the content is typed as a PDF with length 0.
      m_requestData = requestData;
      onDownloadStart(url, null, null, "application/pdf", 0L);
    }

    public class ExtraActionsOnFailContentBcastReceiver extends OpenDownloadedContentBcastReceiver {
      public ExtraActionsOnFailContentBcastReceiver(String uri, long downloadId, Callback<String> callback) {
        super(uri, downloadId, callback);
      }

      /**
       * With an explanation URL, the JSON explanation is fetched and its UTF-8 body, or the error
       * reason, is passed to the base failure handling; without one, the original message is used.
       * Request data is appended in every case.
       */
      @Override
      public void onDownloadFailed(Context context, String uri, String message) {
        String errorUrl = EUCostsDownloadManagerMediator.this.errorExplanationUrl();
        if (BaseUtils.isNotEmpty(errorUrl)) {
          HttpRequester requester = HttpRequester.getInstance();
          Map<String, String> headers = new HashMap<>();
          headers.put("Accept", "application/json");
          headers.put("Content-Type", "application/json");
          headers.put("User-Agent", "Mozilla/5.0");
          HttpRequester.getInstance().submit(new HttpRequestTask(requester, errorUrl, null, headers, null), new Callback<byte[]>() {
            @Override
            public void onError(String reason) {
              ExtraActionsOnFailContentBcastReceiver.super.onDownloadFailed(context, uri,
                  "Can't download error report. Reason: " + reason + "Original data in request: "
                  + requestDataForLog());
            }

            @Override
            public void onSuccess(byte[] data) {
              ExtraActionsOnFailContentBcastReceiver.super.onDownloadFailed(context, uri,
                  new String(data, StandardCharsets.UTF_8) + "Original data in request: "
                  + requestDataForLog());
            }
          });
        } else {
          super.onDownloadFailed(context, uri,
              message
              + " Error explanation was not request from service. URL is empty. Original data in request: "
              + requestDataForLog());
        }
      }
    }
  }

  /**
   * Named "full_search" so a restored pending action matches it; set the search text before
   * running it.
   */
  public class FullSearchRunnable extends NamedRunnable {
    public String m_searchText;

    public FullSearchRunnable() {
      super("full_search");
    }

    public void setSearchText(String searchText) {
      m_searchText = searchText;
    }

    @Override
    public void run() {
      BaseOrderEditFragment<T, H> fragment = BaseOrderEditFragment.this;
      char side = fragment.m_side;
      // Any side other than 'B' or 'S' falls back to 'B' for the search intent.
      if (side != 'B' && side != 'S') {
        side = 'B';
      }
      // No search starts when the activity is missing or not safe to use.
      FragmentActivity activityIfSafe = fragment.getActivityIfSafe();
      if (activityIfSafe != null) {
        Intent intent = SelectContractIntents.createEditOrderIntent(activityIfSafe, side, m_searchText, true);
        BaseOrderEditFragment.this.startActivity(intent);
      }
    }
  }

  /**
   * Runnable compared by its name, so that an action stored in the subscription can be matched after recreation.
   */
  public abstract static class NamedRunnable implements Runnable {
    /**
     * Sole identity key used by equals and returned by toString.
     */
    public final String m_name;

    public NamedRunnable(String name) {
      m_name = name;
    }

    /**
     * Any two NamedRunnable objects with equal names are equal, whatever their subclass or
     * enclosing fragment; a restored "exit" runnable equals the new fragment's m_exit, which is
     * what onResumeGuarded relies on.
     */
    @Override
    public boolean equals(Object o) {
      if (o == this) {
        return true;
      }
      if (!(o instanceof NamedRunnable)) {
        return false;
      }
      return BaseUtils.equalStrings(((NamedRunnable) o).m_name, m_name);
    }

    @Override
    public String toString() {
      return m_name;
    }
  }

}
