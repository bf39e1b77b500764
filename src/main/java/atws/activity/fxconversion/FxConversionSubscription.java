/*
 * Runs a currency-conversion bottom sheet. On subscribe it picks one of three paths: load an order
 * preview, fetch base-currency pairs, or show a warning. Requests go out through Control, and
 * replies come back to the bound fragment. The display mode chosen in ensureDisplayMode decides
 * which ActionState onSubscribe starts. FxConversionListener handles cancel confirmations, preview
 * ("R"/"B") messages and prompt ("R"/"T") messages. A prompt stores pendingOrder and opens a
 * dialog whose selection sends a follow-up order on a background worker. onUnsubscribe drops the
 * command, the handler and the cached data, and resets the mode to NULL so the next subscribe
 * works it out again.
 */
package atws.activity.fxconversion;

import android.app.Activity;
import android.app.Dialog;

import orders.Order;
import atws.activity.base.BaseActivityDelegate;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.StateDialogSubscription;
import atws.shared.activity.orders.OrderPromptBase;
import atws.shared.app.BackgroundWorker;

import app.contract3.PromptRequest;
import app.currency.AvailableCurrenciesDataManager;
import flags.CurrencyFlagUtils;
import app.currency.CurrencyPair;
import app.dialog.ButtonSelectionDialog;
import app.dialog.ConfirmDialog;
import app.message.FixMessage;
import app.message.MessageProxy;
import i8.OrderResponseListener;
import app.request.ListRequest;
import positions.CloseCurrenciesPreviewRequest;
import utils.CommonUtils2;
import app.text.tags.FixTags;
import utils.StringUtils;

import control.Control;

import request.RequestCallback;

import ixrivik.IxriVik;

import java.util.List;

public class FxConversionSubscription extends StateDialogSubscription {

  private List<String> symbols;
  private String currency;
  private long amount;
  private long conid;
  private CloseCurrencyPreview preview;
  private FxConversionOrder pendingOrder;
  /**
   * Starts as NULL so that ensureDisplayMode computes it. After that it keeps its value until
   * setDisplayMode or onUnsubscribe changes it.
   */
  private BaseCloseCurrencyBottomSheetFragment.ScreenDisplayMode displayMode = BaseCloseCurrencyBottomSheetFragment.ScreenDisplayMode.NULL;
  private FxConversionListener responseHandler = new FxConversionListener();
  private String orderId;

  /**
   * Each finished flag-image load re-pushes the current preview without forcing a redraw. The
   * listener is registered only between bind and unbind.
   */
  private final IxriVik.FileLoadListener updateListener = new IxriVik.FileLoadListener() {
    @Override
    public void onFileLoaded(String requestedUrl, String localFile) {
      updatePreviewResponse(false);
    }
  };

  /**
   * Reads pendingOrder when the dialog is created. It yields no dialog once a selection has
   * cleared pendingOrder or when no activity is available.
   */
  private DialogState warningDialogProvider = new DialogState() {
    @Override
    public Dialog createDialog() {
      Activity activity = activity();
      FxConversionOrder order = pendingOrder;
      if (activity == null || order == null) {
        return null;
      }
      FxOrderSubmission os = new FxOrderSubmission(order);
      return os.buildDialog(activity, 146, false);
    }
  };

  private ActionState baseCurrencyTask = new ActionState(false) {
    @Override
    public void runAction() {
      requestBaseCurrency();
    }
  };

  /**
   * Builds the list request from the fields when the action runs, so a setParameters call made
   * before that changes what is requested.
   */
  private ActionState previewTask = new ActionState(false) {
    @Override
    public void runAction() {
      startOrderPreview(
          ListRequest.create(
              FxConversionSubscription.this.symbols,
              FxConversionSubscription.this.currency,
              FxConversionSubscription.this.amount,
              FxConversionSubscription.this.conid
          )
      );
    }
  };

  public static class FxConversionOrder extends PromptRequest {

    public FxConversionOrder(MessageProxy response) {
      super(response);
    }

    public FxConversionOrder(String currencyPairs, String exchangeRate) {
      super(currencyPairs, exchangeRate);
    }

    public FxConversionOrder(String orderId, String cashQty, int alternatePx) {
      super(orderId, cashQty, alternatePx);
    }

    @Override
    public boolean isFxOrder() {
      return true;
    }
  }

  /**
   * One instance per subscription. It is the callback passed with the preview request and is unset
   * in onUnsubscribe.
   */
  private class FxConversionListener extends RequestCallback implements OrderResponseListener, CloseCurrenciesPreviewRequest {

    @Override
    public void onOrderSubmitted(final String orderId) {
      if (getFragment() != null) {
        getFragment().onOrderSubmittedResponse(orderId);
      }
    }

    @Override
    public void onMessage(MessageProxy response) {
      // Tag 35 is the FIX MsgType. "CL" with action "C" is treated as a cancel confirmation and
      // reported to the fragment as a null order id.
      String msgType = response.getField(35);
      String action = FixTags.ACTION.readFrom2(response.getParsedMessage());

      //Cancel order confirm event.
      if (StringUtils.equalStrings("CL", msgType) && StringUtils.equalStrings("C", action)) {
        if (getFragment() != null) {
          getFragment().onOrderSubmittedResponse(null);
        }
      } else if ("R".equals(msgType)) {
        //Here we are loading preview order data
        if ("B".equals(action)) {
          // Each "B" reply replaces the whole preview. Flag images are then requested for both
          // sides of every contract, and those loads feed back through updateListener to refresh
          // the sheet.
          preview = new CloseCurrencyPreview(response);
          clearStateAndNotify(previewTask);
          for (CloseCurrencyPreview.PreviewContract contract : preview.getContracts()) {
            CurrencyFlagUtils.getInstance().requestImage(contract.getFromFlag());
            CurrencyFlagUtils.getInstance().requestImage(contract.getToFlag());
          }
          updatePreviewResponse(true);
        } else if ("T".equals(action)) {
          // Stored before posting to the UI thread because createDialog reads pendingOrder when
          // the dialog state starts.
          pendingOrder = new FxConversionOrder(response);
          runOnUiThread2(new Runnable() {
            @Override
            public void run() {
              warningDialogProvider.startAction();
            }
          });
        }
      }
    }
  }

  private class FxOrderSubmission extends OrderPromptBase {

    public FxOrderSubmission(final FxConversionOrder request) {
      super(request);
    }

    @Override
    public ButtonSelectionDialog.SelectionListener createSelectionListener(final ButtonSelectionDialog dialog) {
      return new ButtonSelectionDialog.SelectionListener() {
        @Override
        public void onSelected(final String value) {
          // Ends the dialog state and clears pendingOrder before sending, so a later createDialog
          // call returns null instead of showing the prompt again.
          clearStateAndNotify(warningDialogProvider);
          pendingOrder = null;
          BackgroundWorker.getInstance().enqueue(new Runnable() {
            @Override
            public void run() {
              // Built and sent on the background worker from the account id, the selected value
              // and the answer resolved from the dialog, without a response callback.
              FxConversionOrder order = new FxConversionOrder(getAccountId(), value, resolveAnswer(dialog));
              Control.getInstance().sendMessage(order, null);
            }
          });
        }
      };
    }
  }

  /**
   * Goes through setParameters, so the display mode is already resolved when the object is
   * constructed.
   */
  public FxConversionSubscription(final BaseSubscription.SubscriptionKey key, final List<String> requestSymbols, final String requestCurrency, final long longOption, final long conid) {
    super(key);
    setParameters(
        requestSymbols,
        requestCurrency,
        longOption,
        conid
    );
  }

  public void setParameters(final List<String> requestSymbols, final String requestCurrency, final long longOption, final long conid) {
    symbols = requestSymbols;
    currency = requestCurrency;
    amount = longOption;
    this.conid = conid;
    ensureDisplayMode();
  }

  /**
   * Only fills in a NULL mode. Preview wins when setting 144 is enabled and the account is not
   * restricted. Otherwise a known base currency gives SHOW_WARNING, and anything else gives
   * LOAD_BASE_CURRENCY.
   */
  private void ensureDisplayMode() {
    if (BaseCloseCurrencyBottomSheetFragment.ScreenDisplayMode.isNull(displayMode)) {
      if (ConfirmDialog.isSettingEnabledFor(144) && !Control.getInstance().getAccount().isRestricted()) {
        displayMode = BaseCloseCurrencyBottomSheetFragment.ScreenDisplayMode.LOAD_PREVIEW;
      } else if (AvailableCurrenciesDataManager.INSTANCE.hasBaseCurrency()) {
        displayMode = BaseCloseCurrencyBottomSheetFragment.ScreenDisplayMode.SHOW_WARNING;
      } else {
        displayMode = BaseCloseCurrencyBottomSheetFragment.ScreenDisplayMode.LOAD_BASE_CURRENCY;
      }
    }
  }

  public void loadPreview() {
    previewTask.startAction();
  }

  public BaseCloseCurrencyBottomSheetFragment.ScreenDisplayMode getDisplayMode() {
    return displayMode;
  }

  public void setDisplayMode(BaseCloseCurrencyBottomSheetFragment.ScreenDisplayMode displayMode) {
    this.displayMode = displayMode;
  }

  public void submitOrder() {
    submitOrderRequest(false);
  }

  /**
   * Does nothing until a preview has arrived. The flag picks the alternate or the normal exchange
   * rate from the preview, and the order is sent without a callback.
   */
  private void submitOrderRequest(boolean alternatePx) {
    if (preview != null) {
      FxConversionOrder order = new FxConversionOrder(preview.getCurrencyPairs(), alternatePx ? preview.getAlternateExchangeRate() : preview.getExchangeRate());
      Control.getInstance().sendMessage(order, null);
    }
  }

  public void submitOrderWithAlternatePrice() {
    submitOrderRequest(true);
  }

  /**
   * Success and error end the same way: the baseCurrencyTask state is cleared and the initial
   * warning is shown. The error path also logs the message. The returned pairs are not read here.
   */
  public void requestBaseCurrency() {
    AvailableCurrenciesDataManager.INSTANCE.requestBaseCurrencyPairs(new AvailableCurrenciesDataManager.PairsCallback() {
      @Override
      public void onError(String error) {
        clearStateAndNotify(baseCurrencyTask);
        showInitialWarningDialog();
        CommonUtils2.logErrorMessage("Could not get base currency: " + error);
      }

      @Override
      public void onSuccess(List<CurrencyPair> result) {
        clearStateAndNotify(baseCurrencyTask);
        showInitialWarningDialog();
      }
    });
  }

  public void startOrderPreview(FixMessage fixMessage) {
    // Remembered so that onUnsubscribe can remove this command from Control.
    orderId = fixMessage.getIdValue();
    Control.getInstance().sendMessage(fixMessage, responseHandler);
  }

  /**
   * Has no effect while no fragment is bound. The preview may still be null, for example when
   * called at bind time before any "B" reply.
   */
  private void updatePreviewResponse(boolean redraw) {
    if (getFragment() != null) {
      getFragment().updateFromPreviewResponse(preview, redraw);
    }
  }

  private void showInitialWarningDialog() {
    if (getFragment() != null) {
      getFragment().showInitialWarning();
    }
  }

  @Override
  public void onUnsubscribe() {
    // Removes the outstanding command by its id and unsets the handler, then clears the cached
    // state. Resetting the mode to NULL makes the next onSubscribe run ensureDisplayMode afresh.
    Control.getInstance().removeCommand(orderId);
    orderId = null;
    Control.getInstance().unsetCommand(responseHandler);
    preview = null;
    pendingOrder = null;
    displayMode = BaseCloseCurrencyBottomSheetFragment.ScreenDisplayMode.NULL;
  }

  @Override
  public void onSubscribe() {
    ensureDisplayMode();
    // SHOW_WARNING starts no task here. Only the two loading modes kick off a request.
    if (displayMode == BaseCloseCurrencyBottomSheetFragment.ScreenDisplayMode.LOAD_PREVIEW) {
      previewTask.startAction();
    } else if (displayMode == BaseCloseCurrencyBottomSheetFragment.ScreenDisplayMode.LOAD_BASE_CURRENCY) {
      baseCurrencyTask.startAction();
    }
  }

  @Override
  public void beforeSubscriptionBind(BaseActivityDelegate order) {
    // Paired with the removal in onUnbindSubscription, so flag loads reach only a bound fragment.
    CurrencyFlagUtils.getInstance().addListener(updateListener);
    // Push any preview data already received to the bound fragment
    updatePreviewResponse(false);
  }

  @Override
  public void onUnbindSubscription(BaseActivityDelegate order) {
    CurrencyFlagUtils.getInstance().removeListener(updateListener);
  }

  @Override
  public BaseCloseCurrencyBottomSheetFragment getFragment() {
    // Casts whatever the superclass holds. A bound fragment of any other type would throw a
    // ClassCastException here.
    return (BaseCloseCurrencyBottomSheetFragment)super.getFragment();
  }

}
