/*
 * Drives the dialogs around sending an order: a progress spinner while a submit is in flight,
 * server order messages with answer buttons, a set of warnings shown one at a time, error dialogs
 * that can gain CQE details, and a cost report preview saved as a PDF. Each kind of feedback is a
 * dialog state object from the base subscription. The logic makes one of them current and then
 * calls postCheckStates. Updates that come from server callbacks are queued on BackgroundWorker or
 * posted with BaseTwsPlatform before they touch any state. Subclasses supply the order request,
 * account and record, and decide what happens when warnings pass or an order fails.
 */
package atws.shared.activity.orders;

import android.app.Activity;
import android.app.Dialog;
import android.os.Environment;

import atws.shared.activity.base.AbstractActivityLogic;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.KeyedSubscriber;
import atws.shared.activity.base.StateDialogSubscription;
import atws.shared.app.BackgroundWorker;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.app.LogoutHelper;
import atws.shared.util.BaseUIUtil;

import account.AllocationAccount;

import app.contract3.ComboContract;
import app.dialog.ButtonSelectionDialog;
import app.dialog.CqeDialog;
import app.ids.LayoutIds2;
import app.ids.StringIds;
import app.remote.CqeManager;
import app.remote.CqeServiceResponse;
import app.resources.AndroidResources;
import app.text.tags.FixTags;

import control.AllowedFeatures;
import control.Control;
import control.DisconnectReason;
import control.Record;

import feedback.state.OrderPreview;
import feedback.state.OrderPreviewCallback;
import feedback.state.OrderPreviewCallbackAdapter;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import messages.InvalidDataException;

import orders.Order;
import orders.OrderMessage;
import orders.OrderRequest2;
import orders.OrderRulesType;
import orders.OrderStatusChecker;
import orders.OrderSubmitMessage;

import org.json.JSONException;
import org.json.JSONObject;

import polling.PollingState;

import common.StringHelper;

import utils.Callback;
import utils.CommonUtils2;
import utils.StringList;
import utils.StringUtils;

/**
 * Subclasses must implement onWarningsPassed, onWarningsReceived, clearFailedOrderState and
 * refreshState. Here createOrderRequest, getAccount and getRecord return null, so CQE lookups fall
 * back to a plain message and the cost report logs an error and stops until a subclass overrides
 * them.
 */
public abstract class OrderSubscriptionLogic<T extends Activity> extends AbstractActivityLogic<T,ComboContract, Record> {

  public boolean isPreviewEnabled() {
    return true;
  }

  /**
   * Off by default; a subclass returns true to opt in.
   */
  public boolean isEuCostReportEnabled() {
    return false;
  }

  /**
   * Warning dialogs use this id both when the ButtonSelectionDialog is built and in getDialogId.
   * Order message dialogs use 13 in the same two places, so the two ids must stay distinct.
   */
  private static final int MSG_WARNING_DIALOG = 16;

  public final OrderMessageState m_orderMessageState = new OrderMessageState();
  public final WarningState m_warningState = new WarningState();

  public final StateDialogSubscription<T>.TextDialogState m_textState = new StateDialogSubscription.TextDialogState();
  public final StateDialogSubscription<T>.ErrorDialogState m_errorState = new ErrorDialogState(true);

  public final CqeDialogState m_cqeState = new CqeDialogState();

  public final StateDialogSubscription.ProgressState m_progressState = new StateDialogSubscription.ProgressState(false);
  /**
   * The hourglass covers the cost report preview. The runnable given to it clears the hourglass
   * and rechecks states; the state decides when to run it.
   */
  public final StateDialogSubscription.ProgressState m_hourglassState = new StateDialogSubscription.ProgressState(true, new Runnable() {
    @Override
    public void run() {
      clearStateAndNotify(m_hourglassState);
      postCheckStates();
    }
  } );

  /**
   * Set through setFlagged and read through isFlagged; this class does not otherwise use it.
   */
  public boolean m_flagged;
  /** Whether the user may cancel pending rules requests; false until set. */
  public boolean m_cancelRequestsAllowed;
  /** Whether the chosen account is stored as the last used one; false until set. */
  public boolean m_rememberAccount;
  /**
   * Written only through setPendingSubmit; this class never reads it.
   */
  public OrderRequest2 m_pendingSubmit;
  /**
   * Cost report JSON from the last preview response. Each response resets it, and getCostReport
   * returns it.
   */
  public JSONObject m_costReport;

  public OrderSubscriptionLogic(BaseSubscription.SubscriptionKey key) {
    super(key);
  }

  public OrderSubmitCallback getSubmitCallback() {
    return m_submitCallback;
  }

  public boolean canCancelRequests() {
    return m_cancelRequestsAllowed;
  }

  public boolean shouldRememberAccount() {
    return m_rememberAccount;
  }

  public void setMessageState(String text) {
    m_textState.showMessage(text);
  }

  /**
   * A failed submit is shown in an error dialog; the order stays on screen so it can be sent again.
   */
  public void showSubmitError(String errMsg) {
    m_errorState.showMessage(errMsg);
  }

  public void showMessageAndFinish(String errMsg) {
    // Dismissing the message runs finishAction, which comes from the base logic.
    m_textState.showMessageWithAction(errMsg, finishAction);
  }

  public void showMessageAndReset(String errMsg) {
    // On dismissal the text state is cleared first, then the session logs out with reason RESET.
    m_textState.showMessageWithAction(errMsg, new Runnable() {
      @Override
      public void run() {
        clearStateAndNotify(m_textState);
        LogoutHelper.logout(DisconnectReason.RESET);
      }
    });
  }

  public void showOrderMessage(OrderMessage msg) {
    m_orderMessageState.showOrderMessage(msg);
  }

  public void setFlagged(boolean flagged) {
    m_flagged = flagged;
  }

  /** Hook for a transmit the user cancelled; nothing to undo here. */
  public void onTransmitCancelled() {
  }

  /** Hook for the status of a submitted order; nothing to do here. */
  public void onOrderStatus(Long orderId, Long permId, boolean transmit) {
  }

  public boolean isFlagged() {
    return m_flagged;
  }

  public Dialog getOrderMessageDialog() {
    return m_orderMessageState.getDialog();
  }

  /**
   * A server order message shown with its answer buttons. Picking a button shows progress and
   * sends an OrderMessage back through Control. That message holds the message ids, order id,
   * chosen button and selected options, and the reply goes to submitCb. owner and submitCb are set
   * only in createDialog, so the listener depends on createDialog having run.
   */
  public static class OrderMessageDialog extends BaseOrderMessageDialog {
    public final Long orderId;
    public OrderSubscriptionLogic owner;
    public OrderSubmitCallback submitCb;

    public OrderMessageDialog(String[] trsBtns, List<String> msgIDs, List<String> aggrMsgIDs,
        List<String> parentOrderMsgIDs, String txt, boolean cancellable, Long orderID, boolean closeDialog, List<String> btnIds) {

      super(trsBtns, null, msgIDs, aggrMsgIDs, parentOrderMsgIDs, txt, cancellable, closeDialog, btnIds, true);
      orderId = orderID;
    }

    @Override
    public ButtonSelectionDialog.SelectionListener createSelectionListener(final ButtonSelectionDialog dialog) {
      return new ButtonSelectionDialog.SelectionListener() {
        @Override
        public void onSelected( String btn) {
          owner.showProgress();

          OrderMessage msg = new OrderMessage(getMessageIds(), orderId, btn,
              getSelectedOptions(dialog));
          Control.getInstance().submitOrderMessage(msg, submitCb);
        }
      };
    }

    public Dialog createDialog(OrderSubscriptionLogic owner, Activity activity, OrderSubmitCallback submitCb, boolean resumed) {
      this.owner = owner;
      this.submitCb = submitCb;
      // The id 13 matches OrderMessageState.getDialogId.
      return super.buildDialog(activity, 13, resumed);
    }
  }

  public Dialog getWarningDialog() {
    return m_warningState.getDialog();
  }

  /**
   * Unless the error code marks a failure, the subclass is told about the warnings at once, with
   * carbonCopy true. The warnings themselves are only queued, so onWarningsReceived runs before
   * the warning dialog can appear.
   */
  public void showWarnings(Map<String,OrderSubmitMessage.OrderWarning> warnings, Long orderID, Long parentOrderId, String errorCode) {
    if (!OrderStatusChecker.isFailure(errorCode)) {
      onWarningsReceived(orderID, parentOrderId, true);
    }
    m_warningState.scheduleWarnings(warnings, orderID, parentOrderId, errorCode);
  }

  public void onOrderRulesChanged(OrderRulesType tp, JSONObject json) {
  }

  public abstract void onWarningsPassed(Long orderID, Long parentOrderId);

  public abstract void onWarningsReceived(Long orderId, Long parentOrderId, boolean carbonCopy);

  /**
   * True only for the progress, order message and warning states. The hourglass, text, error and
   * CQE states do not count as being in the order dialog.
   */
  public boolean isInOrderDialog() {
    StateDialogSubscription<T>.State s = getCurrentState();
    return s == m_progressState || s == m_orderMessageState || s == m_warningState;
  }

  /**
   * Queued behind earlier background updates. The check runs when the task runs, so no refresh
   * happens while a submit shows progress.
   */
  public void refreshIfNotProgress() {
    BackgroundWorker.getInstance().enqueue(new Runnable() {
      @Override
      public void run() {
        if (getCurrentState() != m_progressState) {
          refreshState();
        }
      }
    });
  }

  public void resetProgress() {
    clearStateAndNotify(m_progressState);
    refreshState();
  }

  /** Shows an order error together with the CQE details fetched for it. */
  public class CqeDialogState extends StateDialogSubscription<T>.TextDialogState {
    /**
     * orderKey is set by showErrorFor and handed to the CqeDialog when it is built.
     */
    public OrderFailResponse orderKey;
    public CqeServiceResponse cqeResponse;
    /**
     * Set by showCqeDialog after a failed lookup. buildMessageDialog reads it, so a dialog built
     * later also shows the plain message.
     */
    public boolean pendingShow;

    @Override
    public Dialog buildMessageDialog(final Activity clazz, String msg, Runnable onDismiss) {
      // cqeResponse may still be null here. A response that arrives later is pushed into the
      // existing dialog by setCqeResponse.
      CqeDialog cqeDialog = CqeDialog.create(clazz, msg, cqeResponse, onDismiss, orderKey);
      if (pendingShow) {
        cqeDialog.showPlainMessage();
      }
      return cqeDialog;
    }

    @Override
    public void showMessageWithAction(String msg, Runnable onDismiss) {
      // clear all previous settings
      cqeResponse = null;
      // orderKey is not reset here; showErrorFor sets it before each message.
      pendingShow = false;
      super.showMessageWithAction(msg, onDismiss);
    }

    /**
     * The flag is set first so that a dialog built afterwards also switches to the plain message.
     * A dialog that already exists switches now. The cast holds because buildMessageDialog only
     * creates CqeDialog instances.
     */
    public void showCqeDialog() {
      pendingShow = true;
      Dialog dlg = getDialog();
      if (dlg != null) {
        ((CqeDialog) dlg).showPlainMessage();
      }
    }

    public void showErrorFor(String msg, OrderFailResponse orderKey) {
      this.orderKey = orderKey;
      showMessage(msg);
    }

    /**
     * The response is stored for dialogs built later, and pushed into the current dialog if one is
     * showing.
     */
    public void setCqeResponse(CqeServiceResponse response) {
      this.cqeResponse = response;
      Dialog dlg = getDialog();
      if (dlg != null) {
        ((CqeDialog) dlg).setResponse(response);
      }
    }
  }

  /**
   * Holds the latest server order message. stale is set after a new message arrives and cleared in
   * onStart, which tells the base state that the dialog must be rebuilt.
   */
  public class OrderMessageState extends StateDialogSubscription<T>.ResumableDialogState {
    public boolean stale;
    public OrderMessageDialog orderMessageDialog;

    @Override public boolean isStale() {
      return stale;
    }
    @Override
    public void onStart() {
      stale = false;
      super.onStart();
    }

    @Override
    public Dialog createDialog() {
      // Returns null when there is no activity. Otherwise it relies on showOrderMessage having
      // already set orderMessageDialog.
      return activity() == null ? null : orderMessageDialog.createDialog(OrderSubscriptionLogic.this, activity(), m_submitCallback, isResumed());
    }

    public final void showOrderMessage(final OrderMessage msg) {
      Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
          if (CommonUtils2.isDebugEnabled()) {
            CommonUtils2.logDebug(StringUtils.concat4("  msgId=", msg.getMsgIds(), ", text: ", msg.getAggrMsgIds()));
          }
          boolean cancellable = msg.isCancellable();
          StringList btns = msg.getOptions();
          if (CommonUtils2.isDebugEnabled()) {
            CommonUtils2.logDebug(StringUtils.concat2("   options: ", btns));
          }
          // Clears the resumed flag, which reaches buildDialog through createDialog, so the new
          // message is built fresh rather than as a resumed dialog.
          setResumed(false);
          orderMessageDialog = new OrderMessageDialog(btns.toStringArray(),
              msg.getMsgIds(),
              msg.getAggrMsgIds(),
              msg.getParentOrderMsgIds(),
              msg.getText(),
              cancellable,
              msg.getOrderId(),
              msg.isCloseDialog(),
              msg.getButtonIds());

          // The state is made current before it is marked stale, and postCheckStates then builds
          // the new dialog.
          setupCurrentState();
          stale = true;
          postCheckStates();
        }
      };
      BackgroundWorker.getInstance().enqueue(updateRunnable);
    }

    @Override public int getDialogId() {
      return 13;
    }
  }

  /**
   * Warnings are keyed by message id and shown one at a time; each answered warning is removed and
   * advance moves on. m_pollingStates uses the same keys and holds one CQE lookup for each warning
   * that carries a code.
   */
  public class WarningState extends StateDialogSubscription<T>.ResumableDialogState {
    public final Map<String, PollingState> m_pollingStates = new HashMap<>();
    public final Map<String, OrderSubmitMessage.OrderWarning> m_warnings = new HashMap<>();
    public Long m_secondaryId;
    public Long m_primaryId;
    public String m_errorCode;
    public boolean m_stale;

    /**
     * Any button removes the warning and its polling state, then advance shows the next warning or
     * ends the round.
     */
    private void removeWarning(String wid, String btn) {
      m_warnings.remove(wid);
      m_pollingStates.remove(wid);

      setResumed(false);
      advance();
    }

    @Override public boolean isStale() {
      return m_stale;
    }
    @Override
    public void onStart() {
      m_stale = false;
      super.onStart();
    }
    @Override
    public Dialog createDialog() {
      ButtonSelectionDialog dialog = null;

      if (!m_warnings.isEmpty()) {
        // The first key of a HashMap is taken, so warnings come up in hash order rather than the
        // order the server sent them.
        String wid = m_warnings.keySet().iterator().next();
        OrderSubmitMessage.OrderWarning warning = m_warnings.get(wid);
        String warningMessage = warning.getMessage();

        if (CommonUtils2.isDebugEnabled()) {
          CommonUtils2.logDebug(StringUtils.concat4("  Warning[", wid, "]: ", warningMessage));
        }
        T activity = activity();
        if (activity != null) {
          PollingState pollingState = null;
          // The lookup starts only the first time a dialog is built for this warning. Later
          // rebuilds reuse the stored PollingState, and its updates go to onPollingUpdate.
          if (warning.hasCode()) {
            pollingState = m_pollingStates.get(wid);
            if (pollingState == null) {
              pollingState = new PollingState(this::onPollingUpdate);
              m_pollingStates.put(wid, pollingState);
              CqeManager.getInstance().request(
                  activity,
                  warning.getCode(),
                  null,
                  null,
                  warning.getJson(),
                  pollingState);
            }
          }
          // The warning id is stored as the dialog's message id, which is how onPollingUpdate
          // finds the matching polling state.
          dialog = new ButtonSelectionDialog(
              activity,
              MSG_WARNING_DIALOG,
              wid,
              true,
              isResumed(),
              LayoutIds2.warning_dialog,
              null,
              warning.hasCode());
          dialog.setSpannedMessage(BaseUIUtil.fromHtml(warningMessage));
          dialog.setTitle(AndroidResources.getString(StringIds.warning_title));

          dialog.addButtons(ButtonSelectionDialog.markedOptions, null, null, new ButtonSelectionDialog.SelectionListener() {
            @Override
            public void onSelected(String btn) {
              removeWarning(wid, btn);
            }
          });
          // pollingState is non-null here because the same hasCode branch above fetched or created
          // it.
          if (warning.hasCode()) {
            if (pollingState.isWaiting()) {
              dialog.showWaiting();
            } else {
              dialog.setLoadingTask(pollingState.getResult());
            }
          }
        }
      }

      return dialog;
    }

    /**
     * Reads the polling state of whichever warning the current dialog shows. An update from
     * another warning's lookup therefore only re-applies the current warning's status.
     */
    public void onPollingUpdate() {
      Dialog dialog = getDialog();
      if (dialog != null) {
        ButtonSelectionDialog warningDialog = (ButtonSelectionDialog) dialog;
        PollingState pollingState = m_pollingStates.get(warningDialog.getMessageId());
        if (pollingState != null) {
          if (pollingState.isWaiting()) {
            warningDialog.showWaiting();
          } else {
            warningDialog.setLoadingTask(pollingState.getResult());
          }
        }
      }
    }

    /**
     * Example: two warnings, both answered, leave the map empty. If m_errorCode is not a failure,
     * the subclass gets onWarningsPassed(m_primaryId, m_secondaryId); otherwise
     * clearFailedOrderState runs. While warnings remain, the state goes stale so the next dialog
     * is built.
     */
    public final void advance() {
      if (m_warnings.isEmpty()) {
        if (!OrderStatusChecker.isFailure(m_errorCode)) {
          onWarningsPassed(m_primaryId, m_secondaryId);
        } else {
          clearFailedOrderState();
        }
      } else {
        m_stale = true;
        postCheckStates();
      }
    }

    /**
     * Replaces the whole set and clears the polling states, so CQE lookups start again for the new
     * warnings.
     */
    private void setWarnings(String errorCode, Long orderID, Long parentOrderId, Map<String, OrderSubmitMessage.OrderWarning> msgId2Warning) {
      m_errorCode = errorCode;
      m_primaryId = orderID;
      m_secondaryId = parentOrderId;
      m_warnings.clear();
      m_warnings.putAll(msgId2Warning);
      m_pollingStates.clear();

      setResumed(false);
      setupCurrentState();
      postCheckStates();
    }

    /**
     * The replacement runs on BackgroundWorker, in order with the other queued dialog updates.
     */
    public final void scheduleWarnings(final Map<String, OrderSubmitMessage.OrderWarning> msgId2Warning,
        final Long orderMessId,
        final Long parentOrderId,
        final String errorCode) {

      Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
          setWarnings(errorCode, orderMessId, parentOrderId, msgId2Warning);
        }
      };
      BackgroundWorker.getInstance().enqueue(updateRunnable);
    }

    @Override public int getDialogId() {
      return MSG_WARNING_DIALOG;
    }
  }

  public abstract void clearFailedOrderState();

  /**
   * All five checks must pass. The error code must be non-empty, and CqeManager must report it as
   * fetchable; otherwise submitCqe shows a plain text message.
   */
  public boolean isSubmittable(AllocationAccount account, Record c, OrderFailResponse errorResponse) {
    return errorResponse != null
        && account != null
        && c != null
        && StringHelper.isNotEmpty(errorResponse.getErrorCode())
        && CqeManager.getInstance().isServiceFetchable(errorResponse.getErrorCode());
  }

  /**
   * Request CQE information from the server for a failed order
   *
   * @param orderFailResponse the failure with its error code and order id
   * @param account the account in context
   * @param c the contract record in context
   * @param callback receives the CQE response
   */
  public void requestCqe(OrderFailResponse orderFailResponse, AllocationAccount account, Record c, Callback<CqeServiceResponse> callback) {
    // The activity may be null here; it is passed on to CqeManager unchanged.
    Activity activity = activity();
    CqeManager.getInstance().request(activity, orderFailResponse.getErrorCode(), buildRequestParams(orderFailResponse.getOrderId(), account.getAccountCode(), c), null, orderFailResponse.getCqePayload(), callback);
  }

  /**
   * account_id and conid are always put, even when the account code is null. order_id is put only
   * when non-null, and sec_type and exchange only when non-empty. Example: account "A1", no order,
   * secType "STK", empty exchange, conid 42 gives {account_id=A1, sec_type=STK, conid=42}.
   */
  public final Map<String, String> buildRequestParams(String orderCode, String accountCode, Record c) {
    Map<String, String> map = new HashMap<>();
    map.put("account_id", accountCode);
    if (orderCode != null) {
      map.put("order_id", orderCode);
    }
    String secType;
    if (StringHelper.isNotEmpty(secType = c.getSecType())) {
      map.put("sec_type", secType);
    }
    String exchange;
    if (StringHelper.isNotEmpty(exchange = c.getExchange())) {
      map.put("exchange", exchange);
    }
    map.put("conid", String.valueOf(c.getConid()));

    return map;
  }

  public OrderRequest2 createOrderRequest() throws InvalidDataException {
    return null;
  }

  public AllocationAccount getAccount() {
    return null;
  }

  public Record getRecord() {
    return null;
  }

  /**
   * Built in a field initializer with this, so it exists before any constructor body. Order
   * message dialogs pass it on to Control.
   */
  public final OrderSubmitCallback m_submitCallback = new OrderSubmitCallback(this);

  @Override
  public KeyedSubscriber<T, ComboContract, Record> buildHelper() {
    return null;
  }

  /**
   * The progress state is non-cancellable, since it was built with false.
   */
  public void showProgress() {
    m_progressState.startAction();
  }

  /**
   * The request being submitted; null once the server answered it.
   */
  public void setPendingSubmit(OrderRequest2 request) {
    m_pendingSubmit = request;
  }

  public void onSubmitStarted() {
    showProgress();
  }

  public void onSubmitFinished() {
    // Progress is cleared first, then the subclass releases its transmit lock.
    clearStateAndNotify(m_progressState);
    resetTransmitLock();
  }

  /**
   * The submit round is over, so the screen may transmit again. Screens that lock their transmit
   * button while an order is in flight release the lock here; the others hold none.
   */
  public void resetTransmitLock() {
  }

  /**
   * Joins the texts with a newline between each pair and none at the end. Example: ["A","B"] gives
   * "A\nB"; an empty list gives "".
   */
  public void showOrderMessages(List<String> messageTexts, OrderFailResponse orderKey) {
    StringBuilder builder = new StringBuilder();
    for(String t: messageTexts) {
      if (builder.length() > 0) {
        builder.append("\n");
      }
      builder.append(t);
    }
    submitCqe(builder.toString(), orderKey);
  }

  /**
   * When a lookup is possible, the error shows in the CQE state at once and the CQE details are
   * fetched. A success fills in the open dialog. A failure logs and switches the dialog to the
   * plain message. Otherwise the text goes to the plain text state.
   */
  public void submitCqe(String errorText, OrderFailResponse a) {
    AllocationAccount currentAccount = getAccount();
    Record record = getRecord();
    if (isSubmittable(currentAccount, record, a)) {
      m_cqeState.showErrorFor(errorText, a);
      requestCqe(a, currentAccount, record, new Callback<CqeServiceResponse>() {
        private void handleResponse(CqeServiceResponse payload) {
          m_cqeState.setCqeResponse(payload);
        }
        @Override
        public void onSuccess(final CqeServiceResponse payload) {
          // The callback may arrive off the UI thread, so the dialog update is posted to the
          // platform.
          BaseTwsPlatform.post(new Runnable() {
            @Override
            public void run() {
              handleResponse(payload);
            }
          });
        }
        private void handleFailure(final String s) {
          CommonUtils2.logErrorMessage("CQE request fail: " + s);
          m_cqeState.showCqeDialog();
        }
        @Override
        public void onError(final String s) {
          BaseTwsPlatform.post(new Runnable() {
            @Override
            public void run() {
              handleFailure(s);
            }
          });
        }
      });
    } else {
      OrderSubscriptionLogic.this.setMessageState(errorText);
    }

  }

  public abstract void refreshState();

  public JSONObject getCostReport() {
    return m_costReport;
  }

  public void requestCostReportPreview(Order a) {
    // status stays null when there is no order or the order has no status.
    Object status = a != null && a.hasStatus() ? a.getStatus() : null;

    // Skips an order that has no id and whose status is absent or final. Example: orderId null and
    // status null returns here. A null order skips this check and goes on.
    if (a != null && a.getOrderId() == null && (status == null || OrderStatusChecker.isFinalStatus(status.toString()))) {
      CommonUtils2.logMessageWithFlag(String.format("OrderSubscriptionLogic ignored to request Cost Report Order preview since order status is '%s'", status), true);
      return;
    }

    OrderRequest2 request;
    try {
      request = createOrderRequest();
    } catch (InvalidDataException ide) {
      CommonUtils2.logErrorWithCause(String.format("requestOrderPreviewWithIbkrEuCostReport: OrderPreview request failed due '%s'", ide.getMessage()), ide);
      return;
    }

    if (request == null) {
      CommonUtils2.logErrorMessage("requestOrderPreviewWithIbkrEuCostReport: Could not create order request.");
      return;
    }

    // The hourglass starts only after the request was built, so the early returns above leave no
    // spinner running.
    m_hourglassState.startAction();

    OrderPreview orderPreview = new OrderPreview();
    request.writeToMessage(orderPreview);
    // The COST_REPORT tag marks this preview as a cost report request.
    orderPreview.setPreviewType(new app.text.tags.BooleanTag(FixTags.COST_REPORT, true));

    Control.getInstance().sendMessage(orderPreview, new OrderPreviewCallbackAdapter(new OrderPreviewCallback() {
      @Override
      public void onFailed(String txt, OrderFailResponse response) {
        CommonUtils2.logErrorMessage(String.format("IBKR Cost Report OrderPreview request failed due '%s'", txt));
        // The toast appears only while the hourglass is still current. If it was already cleared,
        // the failure is only logged.
        if (getCurrentState() == m_hourglassState) {
          clearStateAndNotify(m_hourglassState);
          showToastOnUi(AndroidResources.getString(StringIds.cost_report_unavailable));
        }
      }

      @Override
      public void onTimeout(String txt) {
        // A timeout takes the failure path with a null response, then logs the timeout.
        onFailed(txt, null);
        CommonUtils2.logErrorMessage(String.format("IBKR Cost Report OrderPreview request timed out. '%s'", txt));
      }

      @Override
      public void onOrderPreviewData(final OrderPreview.OrderPreviewResponse message) {
        // A response that arrives after the hourglass was cleared is dropped.
        if (getCurrentState() != m_hourglassState) {
          CommonUtils2.logErrorMessage("requestOrderPreviewWithIbkrEuCostReport: hourglass canceled, skip order preview response");
          return;
        }

        if (Control.isExtLogEnabled()) {
          CommonUtils2.logMessageWithFlag("requestOrderPreviewWithIbkrEuCostReport OrderPreview data:" + message, true);
        }

        m_costReport = null;
        if (message.isSuccessful() || AllowedFeatures.EU_COST_REPORT_SIMULATION.isEnabled()) {

          if (AllowedFeatures.EU_COST_REPORT_SIMULATION.isEnabled()) {
            try {
              // With the simulation feature enabled, a fixed report replaces the server data even
              // when the preview was not successful; a parse failure leaves m_costReport empty.
              m_costReport = new JSONObject("{\"lang\":\"en\",\"template\":\"EU_COST_OPENING\",\"xmlData\":\"<EUCostReport>\\n  <clientName>ABC Enterprices</clientName>\\n  <accountNumber>U987655</accountNumber>\\n  <accountCurrency>EUR</accountCurrency>\\n  <contractIsin>JE00B1VS3333</contractIsin>\\n  <contractName>PHAG</contractName>\\n  <tradingCurrency>EUR</tradingCurrency>\\n  <direction>LONG</direction>\\n  <orderValueInTrdCcy>32,258</orderValueInTrdCcy>\\n  <investmentInBaseCcy>10,000</investmentInBaseCcy>\\n  <holdingPeriod>5</holdingPeriod>\\n  <totalInvestmentServicesCost value=\\\"38.72\\\" percent=\\\"0.39%\\\"/>\\n  <totalFinancialInstrumentCost value=\\\"2.2\\\" percent=\\\"0.02%\\\"/>\\n  <totalThirdPartyPaymentsReceived value=\\\"-\\\" percent=\\\"0.00%\\\"/>\\n  <totalAggregatedCost value=\\\"40.91\\\" percent=\\\"0.41%\\\"/>\\n  <ccInvestmentServices>\\n  <oneOff value=\\\"-\\\" percent=\\\"0.00%\\\"/>\\n  <onGoing value=\\\"6.46\\\" percent=\\\"0.06%\\\"/>\\n  <transactional value=\\\"32.26\\\" percent=\\\"0.32%\\\"/>\\n  <incidental value=\\\"-\\\" percent=\\\"0.00%\\\"/>\\n  <total value=\\\"38.72\\\" percent=\\\"0.39%\\\"/>\\n  </ccInvestmentServices>\\n  <ccCommissions>\\n  <transactional value=\\\"32.26\\\" percent=\\\"0.32%\\\"/>\\n  <total value=\\\"32.26\\\" percent=\\\"0.32%\\\"/>\\n  </ccCommissions>\\n  <ccExchangeFees>\\n  <transactional value=\\\"-\\\" percent=\\\"0.00%\\\"/>\\n  <total value=\\\"-\\\" percent=\\\"0.00%\\\"/>\\n  </ccExchangeFees>\\n  <ccStampTaxes>\\n  <transactional value=\\\"-\\\" percent=\\\"0.00%\\\"/>\\n  <total value=\\\"-\\\" percent=\\\"0.00%\\\"/>\\n  </ccStampTaxes>\\n  <ccFinancingCosts>\\n  <onGoing value=\\\"6.46\\\" percent=\\\"0.06%\\\"/>\\n  <total value=\\\"6.46\\\" percent=\\\"0.06%\\\"/>\\n  </ccFinancingCosts>\\n  <ccBorrowFees>\\n  <onGoing value=\\\"-\\\" percent=\\\"0.00%\\\"/>\\n  <total value=\\\"-\\\" percent=\\\"0.00%\\\"/>\\n  </ccBorrowFees>\\n  <ccInvstSrvcOther>\\n  <onGoing value=\\\"-\\\" percent=\\\"0.00%\\\"/>\\n  <total value=\\\"-\\\" percent=\\\"0.00%\\\"/>\\n  </ccInvstSrvcOther>\\n  <ccFinInstrumentCost>\\n  <oneOff value=\\\"-\\\" percent=\\\"0.00%\\\"/>\\n  <onGoing value=\\\"2.20\\\" percent=\\\"0.02%\\\"/>\\n  <transactional value=\\\"-\\\" percent=\\\"0.00%\\\"/>\\n  <incidental value=\\\"-\\\" percent=\\\"0.00%\\\"/>\\n  <total value=\\\"2.20\\\" percent=\\\"0.02%\\\"/>\\n  </ccFinInstrumentCost>\\n  <ccSpreadCost>\\n  <oneOff value=\\\"-\\\" percent=\\\"0.00%\\\"/>\\n  <total value=\\\"-\\\" percent=\\\"0.00%\\\"/>\\n  </ccSpreadCost>\\n  <ccMgmtFees>\\n  <onGoing value=\\\"2.20\\\" percent=\\\"0.02%\\\"/>\\n  <total value=\\\"2.20\\\" percent=\\\"0.02%\\\"/>\\n  </ccMgmtFees>\\n  <ccFinInstrOther>\\n  <transactional value=\\\"-\\\" percent=\\\"0.00%\\\"/>\\n  <incidental value=\\\"-\\\" percent=\\\"0.00%\\\"/>\\n  <total value=\\\"-\\\" percent=\\\"0.00%\\\"/>\\n  </ccFinInstrOther>\\n  <ccAncillaryServices>\\n  <onGoing value=\\\"-\\\" percent=\\\"0.00%\\\"/>\\n  <total value=\\\"-\\\" percent=\\\"0.00%\\\"/>\\n  </ccAncillaryServices>\\n  <ccAncServOther>\\n  <onGoing value=\\\"-\\\" percent=\\\"0.00%\\\"/>\\n  <total value=\\\"-\\\" percent=\\\"0.00%\\\"/>\\n  </ccAncServOther>\\n  <ccTpartyPayements>\\n  <transactional value=\\\"-\\\" percent=\\\"0.00%\\\"/>\\n  <total value=\\\"-\\\" percent=\\\"0.00%\\\"/>\\n  </ccTpartyPayements>\\n  <ccInducements>\\n  <transactional value=\\\"-\\\" percent=\\\"0.00%\\\"/>\\n  <total value=\\\"-\\\" percent=\\\"0.00%\\\"/>\\n  </ccInducements>\\n  <ccGrandTotal>\\n  <oneOff value=\\\"-\\\" percent=\\\"0.00%\\\"/>\\n  <onGoing value=\\\"8.66\\\" percent=\\\"0.09%\\\"/>\\n  <transactional value=\\\"32.26\\\" percent=\\\"0.32%\\\"/>\\n  <incidental value=\\\"-\\\" percent=\\\"0.00%\\\"/>\\n  <total value=\\\"40.91\\\" percent=\\\"0.41%\\\"/>\\n  </ccGrandTotal>\\n  </EUCostReport>\"}");
            } catch (JSONException e) {
              CommonUtils2.logErrorMessage("AllowedFeatures.s_ibkrUuCostReportSimulation simulation fail");
            }
          } else {
            // Without simulation, the report is taken from the server's response.
            m_costReport = message.getEuCostReport();
          }
        }

        // m_costReport is cleared for each response, so a value from an earlier preview is not
        // reused when this response brings none and the simulation is off.
        if (m_costReport == null) {
          CommonUtils2.logErrorMessage("requestOrderPreviewWithIbkrEuCostReport: cannot request pdf because message.euCostReport() is missing");
          clearStateAndNotify(m_hourglassState);
          showToastOnUi(AndroidResources.getString(StringIds.cost_report_unavailable));
        } else {
          // The PDF request gets the report together with a PdfSaveTask built from this logic and
          // the hourglass state.
          OrderUtils.requestEuCostsReport(m_costReport, new PdfSaveTask(OrderSubscriptionLogic.this, m_hourglassState) {
            @Override
            public File createTargetFile() {

              // Example: symbol "XYZ" at 1234567890123 ms gives "XYZ_cost_impact_1234567890.pdf"
              // in the public Downloads directory. With no record or symbol, the name starts with
              // "cost_impact_".
              String prefix = "";
              Record  record = getRecord();
              String  symbol = record == null ? null : record.getSymbol();

              if (symbol != null && StringHelper.isNotEmpty(symbol)) {
                prefix = symbol + "_";
              }

              return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                      prefix + "cost_impact_" + System.currentTimeMillis() / 1000 + ".pdf");
            }
          });
        }
      }
    }));
  }


}
