/*
 * Drives an order-entry screen for one contract. The constructor reads the contract key, base
 * price, tool id, security type and order rules from the launching Intent and fails fast when any
 * is missing. setSubscription then wires in the subscription and builds the account chooser, trade
 * buttons, preview picker and market-data field set. All trade buttons share one click listener,
 * which turns the button's tag into a TransmitRunnable that runs at once or waits in
 * pendingTransmit for a dialog from createDialog. Most methods go through getSubscription, so
 * setSubscription must run before them.
 */
package app.fenvenia;

import account.AllocationDataHolder;
import account.AllocationAccount;
import account.AllocationDataListener;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import atws.activity.contractdetails.PricePanelViewModel;
import atws.app.R;
import atws.shared.account.ExpandableAllocationDisplayMode;
import atws.shared.activity.orders.OrderEntrySubscription;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.persistent.AppSettings;
import atws.shared.ui.component.AccountChoicerView;
import atws.shared.ui.component.CenterScrollView;
import atws.shared.ui.component.AccountChoicerHolder;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.PermissionsManager;

import app.resources.AndroidResources;

import app.columnids.FlagSet;
import app.columnids.MarketField;
import app.contract3.ContractDescription2;
import app.navigation.AppPlatformHolder;
import app.clarification.ClarificationCache;
import app.alrafen.OrderEntryView;
import app.alrafen.OrderTypeHolder;
import app.alrafen.ItemPicker;
import app.snapshot.SnapshotDialog;
import app.records.RecordRouter;

import compliance.AccountChooserView;

import control.Control;
import control.FieldSets;
import control.MarketDataAvailability;
import control.PriceRule;

import alerts.AlertDialogs;

import control.Record;

import crypto.BelreLiaOrigin;

import java.util.List;

import orders.OrderRulesResponse;
import orders.OrderTypeToken;
import orders.OrderPresets;
import orders.TimedToken;

import utils.CommonUtils2;

/**
 * Book Trader UI view logic.
 */
public abstract class AlraFenOrderController {
  /**
   * Base minimal field set for Book Trader.
   */
  public static final FlagSet DEFAULT_FIELDS = new FlagSet(
      MarketField.BID,
      MarketField.BID_SIZE,
      MarketField.ASK,
      MarketField.ASK_SIZE,
      MarketField.LAST,
      MarketField.LAST_SIZE,
      MarketField.OPEN,
      MarketField.HIGH,
      MarketField.CLOSE_OR_LAST,
      MarketField.LOW,
      MarketField.VOLUME,
      MarketField.MARK_PLUS,
      MarketField.MARK_MINUS,
      MarketField.HIGH_PLUS,
      MarketField.LOW_PLUS,
      MarketField.MARKET_DATA_AVAILABILITY,
      MarketField.CLOSE,
      MarketField.MIN_TICK,
      MarketField.HALTED,
      MarketField.ETF_NAV_BID,
      MarketField.ETF_NAV_ASK,
      MarketField.LAST_EXCHANGE,
      MarketField.PRICE_MAGNIFIER,
      MarketField.MARKET_RULE_ID
  );
  /**
   * Host that supplies the activity, layout inflater, title view and view lookup; every findView
   * call resolves through it.
   */
  public final OrderEntryView activityHost;

  /**
   * Side character from the Intent, '0' when absent. 'B' selects the buy background for the
   * buttons and any other value the red one; it also labels the title and buttons.
   */
  public char orderSide;
  public AlraFenPricePanel pricePanel;
  /**
   * Copied from the order settings' enabled flag in setSubscription. refreshButtons shows the
   * complex container when true and the simple one otherwise.
   */
  public boolean complexMode;
  /**
   * Starts from the settings' auto-refresh flag, is flipped by togglePriceOverride and is passed
   * to setPriceMode by refreshOrder.
   */
  public boolean priceOverride;
  public View simpleButtonsContainer;
  public View complexButtonsContainer;
  public ItemPicker previewPanel;
  /**
   * Required price text from the Intent. formatPrice parses it to seed the subscription's price
   * while that is negative, and the preview picker receives it as it stands.
   */
  public final String basePrice;
  public final String conidExchange;
  public final TextView titleView;
  /**
   * Set by setupButtons before its setupButton calls, each of which paints a button with it.
   */
  public int buttonColor;
  /**
   * Null until setSubscription; getSubscription throws while it is null.
   */
  public AlraFenOrderEntrySubscription subscription;

  public void togglePriceOverride() {
    priceOverride = !priceOverride;
  }

  /**
   * Order matters here. refreshAllocations may create the account chooser, and the null check
   * below depends on that result. setupButtons must come before refreshButtons because it looks up
   * the containers and the cost button that refreshButtons toggles.
   */
  public void setSubscription(AlraFenOrderEntrySubscription subscription) {
    this.subscription = subscription;
    complexMode = subscription.getOrderSettings().getEnabled();
    priceOverride = subscription.getOrderSettings().getAutoRefresh();
    refreshAllocations();

    // without an account chooser, preselect the current account or the "all" account
    if (accountChooser == null) {
      // With no current account the shared all-accounts entry is used, and an account already on
      // the subscription is left as it is.
      AllocationAccount account = Control.getInstance().getAccount();
      if (subscription.getAccount() == null) {
        subscription.setSelectedAccount(account == null ? AllocationAccount.allAccount : account);
      }
    }

    setupButtons();

    LinearLayout topContainer = (LinearLayout) findView(R.id.view_acc_holder);
    // Hides the soft keyboard using the window token of the account holder view.
    BaseUIUtil.hideKeyboardFromBinder(activityHost.getActivity(), topContainer.getWindowToken());

    createPreviewPanel();
    addLayoutListener();
    updateView();
    refreshButtons();
    onOrderRulesUpdated();
    orderRefreshMonitor.setAccount(subscription.getAccount());
    // Fields are subscribed only while the subscription has no record listener yet, so a later
    // setSubscription keeps an existing listener.
    subscribeFields(subscription.getOrderPreview() == null);
  }

  public abstract void onOrderRulesUpdated();

  /**
   * Price panel with an extra status label. updateInfoIcon computes the label's visibility, and
   * the value is applied to the view when setBondReportVisible is called.
   */
  public static class AlraFenPricePanel extends PricePanelViewModel {
    public final TextView priceTypeView;
    /**
     * Stays GONE until updateInfoIcon sees a terminal status color outside snapshot mode.
     */
    public int priceTypeVisibility = View.GONE;

    public AlraFenPricePanel(Activity activity, View parent, ContractDescription2 contract, boolean snapshotPanel) {
      super(activity, parent, contract, snapshotPanel);
      priceTypeView = (TextView) parent.findViewById(R.id.priceTypeS);
      BaseUIUtil.setDescriptionPair(priceTypeView, null, "PRICE_TYPE_S");
    }

    @Override public void updateInfoIcon(Record record) {
      super.updateInfoIcon(record);
      if (!snapshotMode) {
        int color = BaseUIUtil.getStatusColor(record, record.getExchange(), false);
        // A terminal status color makes the label visible; any other color hides it, though its
        // text is still set from the same color.
        priceTypeVisibility = BaseUIUtil.isOrderStatusTerminal(color) ? View.VISIBLE : View.GONE;
        String text = BaseUIUtil.getStatusLabel(color, false);
        priceTypeView.setText(text);
      } else {
        priceTypeVisibility = View.GONE;
      }
    }

    @Override public void setInfoIconVisible(boolean visible) {
      super.setInfoIconVisible(visible);
      // The label uses the icon's info click handler only while the icon is visible; otherwise its
      // click listener is cleared.
      priceTypeView.setOnClickListener(visible ? infoClickListener : null);
    }

    /**
     * In snapshot mode the price highlighter restarts from zero with the snapshot button updater;
     * the status label is blanked in both modes.
     */
    public void resetPriceDisplay() {
      if (snapshotMode) {
        priceHighlighter.startFrom(0L, snapshotButtonUpdater);
      }
      priceTypeView.setText("");
    }

    @Override public void setBondReportVisible(boolean visible) {
      priceTypeView.setVisibility(priceTypeVisibility);
    }
  }

  /**
   * A negative stored price means none has been set, so the base price text is parsed through the
   * rules and stored first. Example: the stored value is -1 and the base price parses to 12.5, so
   * 12.5 is stored and returned in the rule's format. If the value is still negative after
   * parsing, the raw base price text is returned.
   */
  public String formatPrice(PriceRule rules) {
    if (getSubscription().getPriceValue() < 0) {
      getSubscription().setPriceValue(rules.parse(basePrice).getValue());
    }

    double priceValue = getSubscription().getPriceValue();
    return priceValue >= 0 ? rules.toPriceValue(priceValue).toString() : basePrice;
  }

  public final AlraFenOrderEntrySubscription getSubscription() {
    if (subscription == null) throw new IllegalStateException("Subscription is null");
    return subscription;
  }

  /**
   * The transmit type is kept in the button's tag, where buttonClickListener reads it back;
   * buttonColor must already be set.
   */
  public final void setupButton(final Button button, String mode, final Integer transmitType) {
    button.setText(mode);
    button.setTag(transmitType);
    button.setOnClickListener(buttonClickListener);
    button.setBackgroundColor(buttonColor);
  }

  /**
   * Each required extra is checked with isEmptyText, so a null or empty value throws
   * IllegalArgumentException before any listener is created. Only orderSide has a fallback, '0'.
   */
  public AlraFenOrderController(OrderEntryView host, Intent intent) {
    this.activityHost = host;
    orderSide = intent.getCharExtra("atws.act.contractdetails.orderSide", '0');

    conidExchange = intent.getStringExtra("atws.activity.conidExchange");
    if (CommonUtils2.isEmptyText(conidExchange)) {
      throw new IllegalArgumentException("CONID_EXCHANGE is not found in Intent");
    }

    basePrice = intent.getStringExtra("atws.activity.alrafen.basePrice");
    if (CommonUtils2.isEmptyText(basePrice)) {
      throw new IllegalArgumentException("BASE_PRICE is not found in Intent");
    }

    toolId = intent.getStringExtra("atws.activity.alrafen.toolId");
    if (CommonUtils2.isEmptyText(toolId)) {
      throw new IllegalArgumentException("Tool ID is not found in Intent");
    }

    secType = intent.getStringExtra("atws.activity.secType");
    if (CommonUtils2.isEmptyText(secType)) {
      throw new IllegalArgumentException("SEC_TYPE is not found in Intent");
    }

    // Account monitor on the window's decor view. Any account change also reruns refreshButtons,
    // which updates the containers and the cost report button.
    orderRefreshMonitor = new AccountChooserView(host.getActivity().getWindow().getDecorView(), null) {
      @Override
      public void onAccountChanged() {
        super.onAccountChanged();
        refreshButtons();
      }
    };

    // Allocation updates are listened for only when allocations are supported; otherwise the field
    // stays null and onCleanup skips it. Each change posts refreshAllocations through
    // BaseTwsPlatform rather than calling it inline.
    if (Control.getInstance().getAllowedFeatures().supportsAllocations()) {
      allocationListener = new AllocationDataListener("AlraFenOrderEntryLogic") {
        @Override
        public void onAllocationDataChanged() {
          BaseTwsPlatform.post(new Runnable() {
            @Override
            public void run() {
              refreshAllocations();
            }
          });
        }
      };
      allocationListener.subscribe();
    } else {
      allocationListener = null;
    }

    // Looked up once by the contract key and kept. isSideSupported and the snapshot click read its
    // market data availability, so initPricePanel has to run after this line.
    record = Control.getInstance().getRecordByConidEx(conidExchange);

    TimedToken orderRules;
    // From TIRAMISU on, the typed getParcelableExtra overload is used; earlier versions use the
    // untyped one.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      orderRules = intent.getParcelableExtra("atws.act.order.orderRules", TimedToken.class);
    } else {
      orderRules = intent.getParcelableExtra("atws.act.order.orderRules");
    }
    // Missing rules throw; otherwise they are converted together with their time into the response
    // kept in orderRules.
    if (orderRules == null) throw new IllegalArgumentException("Order rules were not found in intent");

    this.orderRules = OrderRulesResponse.fromRulesWithTime(orderRules);

    titleView = host.getTitleView();
    initPricePanel();
  }

  public final String toolId;

  public String getToolId() { return toolId; }

  public final AccountChooserView orderRefreshMonitor;

  /**
   * Created by refreshAllocations only when accounts may be expanded for order placement. While it
   * is null, setSubscription assigns a default account itself.
   */
  public AccountChoicerHolder accountChooser = null;

  public final Record record;

  public final String secType;

  public String getSecType() { return secType; }

  public final AllocationDataListener allocationListener;

  /**
   * With primary-only market data the price display is reset only when isSmartRouting returns
   * true; with any other availability the snapshot dialog opens for the record.
   */
  private void onSnapshotClick(View v) {
    if (MarketDataAvailability.isPrimaryOnly(record.getMarketDataAvailability())) {
      if (getSubscription().isSmartRouting()) {
        pricePanel.resetPriceDisplay();
      }
    } else {
      SnapshotDialog.show(activityHost.getActivity(), record);
    }
  }

  public final View.OnClickListener buttonClickListener = new View.OnClickListener() {
    @Override public void onClick(View v) {
      // Falls back to the control's current account when the subscription has none. A pending
      // account shows dialog 91 and prepares no transmit.
      AllocationAccount account = getSubscription().getAccount() != null ? getSubscription().getAccount() : Control.getInstance().getAccount();
      if (account != null && account.isPending()) {
        activityHost.getActivity().showDialog(91);
      } else {
        // The runnable is stored before the branch so createDialog can hand it to dialog 94 in
        // restricted mode; otherwise it runs at once.
        pendingTransmit = new TransmitRunnable((Integer) v.getTag());
        if (AppPlatformHolder.getSessionController().isRestrictedMode()) {
          activityHost.getActivity().showDialog(94);
        } else {
          pendingTransmit.run();
        }
      }
    }
  };

  /**
   * A null transmit type makes run do nothing; any other value is passed to the host's doTransmit.
   */
  public final class TransmitRunnable implements Runnable {
    public final Integer transmitType;

    public TransmitRunnable(Integer transmitType) {
      this.transmitType = transmitType;
    }

    @Override public void run() {
      if (transmitType != null) {
        activityHost.doTransmit(transmitType);
      }
    }
  }

  /**
   * Builds a new FlagSet from DEFAULT_FIELDS and merges in the extended set when stored settings
   * exist and enable it. Only when subscribe is true does it install a new RecordRouter with those
   * flags on the subscription.
   */
  public final void subscribeFields(boolean subscribe) {
    FlagSet flags = new FlagSet(DEFAULT_FIELDS);
    AppSettings storage = UserPersistentStorage.getInstance();
    if (storage != null && storage.isExtendedFieldsEnabled()) {
      flags.merge(FieldSets.EXTENDED);
    }
    if (subscribe) {
      getSubscription().setPriceFieldSet(new RecordRouter(activityHost, flags));
    }
  }

  public final AdapterView.OnItemSelectedListener accountSelectedListener = new AdapterView.OnItemSelectedListener() {
    @Override public void onItemSelected(AdapterView<?> adapterView, View view, int itemIndex, long listItemId) {
      AccountChoicerView accountChoicer = accountChooser.getAccountChoicer();
      Object accountObj = accountChoicer.getItemAtPosition(itemIndex);
      // Items may be AllocationAccount objects or names; names are resolved through
      // AllocationDataHolder. An unresolved name leaves the selection and monitor unchanged, but
      // the watermark is still updated.
      AllocationAccount account = accountObj instanceof AllocationAccount ? (AllocationAccount) accountObj : AllocationDataHolder.findAccountByName(accountObj.toString());
      if (account != null) {
        getSubscription().setSelectedAccount(account);
        accountChoicer.selectedAccount(account);
        orderRefreshMonitor.setAccount(account);
      }
      updateWatermark();
    }

    @Override public void onNothingSelected(AdapterView<?> adapterView) { /* empty */ }
  };

  public void updateWatermark() {
    TextView view = (TextView) findView(R.id.watermark_text);
    BaseUIUtil.updateVisibilityText(view);
  }

  /**
   * Switches the last-exchange display, then replaces the record listener, with the subscribed
   * flag cleared during the swap and set again afterwards.
   */
  public void refreshAfterPreview(boolean v) {
    pricePanel.setShowLastExchange(v);
    getSubscription().setSubscribed(false);
    subscribeFields(true);
    getSubscription().setSubscribed(true);
  }

  public Runnable pendingTransmit;

  public char getOrderSide() {
    return orderSide;
  }

  /**
   * True when the record's market data availability is primary-only; initPricePanel uses it as the
   * snapshot mode.
   */
  public boolean isSideSupported() {
    return MarketDataAvailability.isPrimaryOnly(record.getMarketDataAvailability());
  }

  /**
   * Puts the side label and a space in front of the extra text and applies bidi handling; it does
   * nothing without a title view.
   */
  public final void updateTitle(CharSequence extraText, char orderSide) {
    if (titleView != null) {
      titleView.setText(BaseUIUtil.applyBidi(TextUtils.concat(BaseUIUtil.getLabelForSide(orderSide) + " ", extraText)));
    }
  }

  /**
   * Only on tablets or in portrait, a one-shot layout listener grows the price list when the
   * scroll panel is shorter than the top panel. Example: with a top panel of 600 px, a scroll
   * panel of 450 px and a list of 300 px, the list becomes 450 px, capped at the minimum-height
   * dimension times ItemPicker.visibleItemCount. The listener removes itself after its first call
   * whether or not it resized anything.
   */
  public final void addLayoutListener() {
    final View scrollPanelView = findView(R.id.be_scroll_panel);
    final View topPanelView = findView(R.id.view_top_panel);

    if (activityHost.getActivity() != null &&
        (BaseUIUtil.isTablet(activityHost.getActivity()) || activityHost.getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)) {

      scrollPanelView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

        @Override public void onGlobalLayout() {
          if (scrollPanelView.getHeight() < topPanelView.getHeight()) {
            CenterScrollView priceList = (CenterScrollView) findView(R.id.price_list);
            ViewGroup.LayoutParams listLayoutParams = priceList.getLayoutParams();
            listLayoutParams.height = Math.min(listLayoutParams.height + (topPanelView.getHeight() - scrollPanelView.getHeight()),
                AndroidResources.getDimensionPixels(R.dimen.alrafen_price_list_min_height) * ItemPicker.visibleItemCount);
            priceList.resetScroll();
          }
          scrollPanelView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        }
      });
    }
  }

  public Record getRecord() {
    return record;
  }

  public String getConidExchange() {
    return conidExchange;
  }

  /**
   * The subclass state is reset before the subscription's price mode is set with the current
   * override flag.
   */
  public void refreshOrder(int autoRefresh) {
    resetState();
    getSubscription().setPriceMode(autoRefresh, priceOverride);
  }

  /**
   * Releases the account monitor and, when one was created, unsubscribes the allocation listener.
   */
  public void onCleanup() {
    orderRefreshMonitor.destroy();

    if (allocationListener != null) {
      allocationListener.unsubscribe();
    }
  }

  public View findView(int viewId) {
    return activityHost.findViewById(viewId);
  }

  public final OrderRulesResponse orderRules;

  public OrderRulesResponse getOrderRules() {
    return orderRules;
  }

  public PriceRule getRule() {
    return getSubscription().getOrderRules().getPriceRules();
  }

  /**
   * Turns on adaptive pricing on the rule object returned by the subscription's order rules and
   * returns that same object.
   */
  public PriceRule createPreviewOptions() {
    final PriceRule priceOptions = getSubscription().getOrderRules().getPriceRules();
    priceOptions.setAllowAdaptive(true);
    return priceOptions;
  }

  /**
   * Marks a cost report as requested. When requestStoragePermissions returns false, the request
   * flag and any stored report are cleared; when it returns true, the flag stays set and a message
   * is logged.
   */
  public void requestPreview() {
    getSubscription().setCostReportRequested(true);
    if (!PermissionsManager.requestStoragePermissions(activityHost.getActivity())) {
      getSubscription().setCostReportRequested(false);
      getSubscription().setCostReportResult(null);
    } else {
      CommonUtils2.logErrorMessage("BaseOrderEditFragment.requestOrderPreviewWithAcmeEuCostReport: no external storage permission");
    }
  }

  private void onCostImpactClick(View v) {
    requestPreview();
  }

  /**
   * Formats the current price, seeding it from the base price if it is unset. The rules' label for
   * that text is parsed back into a number, and both values go with the base price into a new
   * ItemPicker that replaces any earlier one.
   */
  public void createPreviewPanel() {
    OrderRulesResponse rules = getSubscription().getOrderRules();
    PriceRule options = rules.getPriceRules();
    String value = formatPrice(options);
    double delta = options.parse(rules.labelForPrice(value)).getValue();
    previewPanel = new ItemPicker(activityHost.getActivity(), activityHost.getLayoutInflater(), options, basePrice, value, delta, activityHost.statusBarColor());
  }

  /**
   * Offers only stop and stop-limit. A saved stop-limit code selects index 1, and any other code,
   * including plain limit, selects index 0.
   */
  public void setupOrderTypeSpinner(Spinner orderTypeSpinner) {
    OrderTypeHolder[] orderTypes = new OrderTypeHolder[]{new OrderTypeHolder(OrderTypeToken.stopToken), new OrderTypeHolder(OrderTypeToken.stopLimitToken)};
    ArrayAdapter<OrderTypeHolder> adapter = new ArrayAdapter<OrderTypeHolder>(activityHost.getActivity(), getSpinnerLayoutRes(), orderTypes);
    orderTypeSpinner.setAdapter(adapter);
    OrderTypeToken fromCode = OrderTypeToken.fromCode(getSubscription().getOrderSettings().getOrderType());
    orderTypeSpinner.setSelection(fromCode != OrderTypeToken.stopLimitToken ? 0 : 1, false);
  }

  public boolean isSpecialOrderType() {
    return getOrderType().getOrderType() == OrderTypeToken.stopLimitToken;
  }

  public abstract int getSpinnerLayoutRes();

  public abstract void updateView();

  /**
   * Codes 13 and 16 return the subscription's own dialogs. Code 94 needs a pending transmit and
   * otherwise falls through to null, as does any unknown code.
   */
  public Dialog createDialog(int code) {
    switch (code) {
      case 13:
        return getSubscription().getOrderMessageDialog();
      case 16:
        return getSubscription().getWarningDialog();
      case 94:
        if (pendingTransmit != null) {
          return AlertDialogs.createStorageAcceptDialog(activityHost.getActivity(),
              pendingTransmit, null, true, code);
        }
        break;
      case 91:
        return AlertDialogs.createDisclaimerDialog(activityHost.getActivity(), code);
    }

    return null;
  }

  public abstract OrderTypeHolder getOrderType();

  public abstract void resetState();

  public Button costImpactAction;

  public final void setupButtons() {
    // Buy side gets the blue background and every other side value the red one; this must precede
    // the setupButton calls below.
    buttonColor = BaseUIUtil.getThemeColor(activityHost.getActivity(), orderSide == 'B' ? R.attr.buy_blue_background : R.attr.common_red_background);

    Button tradeForLimit = (Button) findView(R.id.button_trade_limit);
    Button tradeForStop = (Button) findView(R.id.button_trade_stop);
    Button tradeForBracket1 = (Button) findView(R.id.button_trade_w_target);
    Button tradeForStopLoss = (Button) findView(R.id.button_trade_w_bracket);
    Button tradeForStopLoss2 = (Button) findView(R.id.button_trade_w_stop);

    simpleButtonsContainer = findView(R.id.simple_order_buttons_container);
    complexButtonsContainer = findView(R.id.complex_order_buttons_container);

    costImpactAction = (Button) findView(R.id.book_trader_cost_impact);
    costImpactAction.setOnClickListener(this::onCostImpactClick);

    String title = BaseUIUtil.getLabelForSide(orderSide);
    // Tags 100 to 104 are the transmit types later passed to doTransmit. Two buttons share the
    // stop label text but carry different types.
    setupButton(tradeForLimit, AndroidResources.getFormattedString(R.string.LIMIT_FOR_BOOK_TRADER, title), 100);
    setupButton(tradeForStop, AndroidResources.getFormattedString(R.string.STOP_FOR_BOOK_TRADER, title), 101);
    setupButton(tradeForBracket1, AndroidResources.getFormattedString(R.string.TARGET_FOR_BOOK_TRADER, title), 102);
    setupButton(tradeForStopLoss, AndroidResources.getFormattedString(R.string.BRACKETED_FOR_BOOK_TRADER, title), 103);
    setupButton(tradeForStopLoss2, AndroidResources.getFormattedString(R.string.STOP_FOR_BOOK_TRADER, title), 104);
  }

  public void refreshButtons() {
    // Exactly one of the two containers is visible. The cost button shows only when an increment
    // rule exists and reports cost.
    simpleButtonsContainer.setVisibility(complexMode ? View.GONE : View.VISIBLE);
    complexButtonsContainer.setVisibility(complexMode ? View.VISIBLE : View.GONE);
    boolean showCostReport = getSubscription().getOrderRules().getIncrementRule() != null && getSubscription().getOrderRules().getIncrementRule().isCostReport();
    BaseUIUtil.setVisible(costImpactAction, showCostReport);
  }

  /**
   * On the UI thread this creates the panel if needed and applies the record with its status
   * color. It refreshes the snapshot for primary-only data, rebuilds the title when the
   * description is non-empty and requests a clarification when a key is present.
   */
  public void onRecordUpdated(final Record r) {
    activityHost.getActivity().runOnUiThread(new Runnable() {
      @Override public void run() {
        initPricePanel();
        int statusColor = BaseUIUtil.getStatusColor(r, r.getExchange(), false);
        pricePanel.applyRecord(r, statusColor);

        if (MarketDataAvailability.isPrimaryOnly(r.getMarketDataAvailability())) {
          getSubscription().refreshSnapshot();
        }

        String contractDescription = ContractDescription2.descriptionFromRecord(r);
        if (CommonUtils2.isNotEmpty(contractDescription)) {
          // The title text is the description plus the exchange, with the description part given a
          // relative size of 0.5.
          updateTitle(BaseUIUtil.createRelativeSizeText(contractDescription + " " + r.getExchange(),
              contractDescription, activityHost.getActivity(), 0.5F), orderSide);
        }
        String clarificationID = r.getClarificationKey();
        if (CommonUtils2.isNotEmpty(clarificationID)) {
          ClarificationCache.getInstance().requestClarificationSimple(clarificationID, BelreLiaOrigin.ORDER, new ClarificationCache.ClarificationListener() {});
        }
      }
    });
  }

  /**
   * Does nothing until initPricePanel has created the panel.
   */
  public void updateSnapshot() {
    if (pricePanel != null) {
      pricePanel.updateSnapshotButton();
    }
  }

  public boolean isPriceOverride() {
    return priceOverride;
  }

  /**
   * The chooser is built once, and only when the allocation holder lets accounts expand for order
   * placement with the rules' allowed ids; later calls just refresh it. If the subscription has no
   * account, a default is chosen from the filtered accounts, the current account and the presets'
   * default account.
   */
  public void refreshAllocations() {
    OrderRulesResponse orderRules = getSubscription().getOrderRules();
    List<String> allowedAllocIds = orderRules.getOptionalValues();
    OrderPresets orderPresets = orderRules.getIncrementRule();
    AllocationAccount defaultFA = orderPresets != null ? orderPresets.getDefaultAccountData() : null;

    AllocationDataHolder allocationDataHolder = Control.getInstance().getAllocationDataHolder();
    boolean showFaChooser = allocationDataHolder.canExpandAccountsFor(ExpandableAllocationDisplayMode.PRIMARY_CHOOSER_FOR_ORDER_PLACE_CONTEXT, allowedAllocIds);

    if (showFaChooser) {
      if (accountChooser == null) {
        accountChooser = AccountChoicerHolder.createWithTrailing(activityHost.getActivity(), R.layout.account_chooser_order_entry, false, true,
            BaseUIUtil.getThemeColor(activityHost.getActivity(), R.attr.secondary_text), true);

        AccountChoicerView accountChoicer = accountChooser.getAccountChoicer();
        if (accountChoicer == null) {
          throw new IllegalStateException("Account chooser view is null");
        } else {
          accountChoicer.showAllocations(216L);
          accountChoicer.changeAccount(false);
          accountChoicer.respectPrivacyMode(false);
          AllocationAccount selectedAccount = getSubscription().getAccount();
          if (selectedAccount == null) {
            selectedAccount = OrderEntrySubscription.chooseDefaultAccount(AllocationDataHolder.getFilteredAccounts(216L, orderRules.getOptionalValues()),
                Control.getInstance().getAccount(), defaultFA, false, false, null);
          }

          accountChoicer.selectedAccount(selectedAccount);
          accountChoicer.allocationDisplayMode(ExpandableAllocationDisplayMode.PRIMARY_CHOOSER_FOR_ORDER_PLACE_CONTEXT);
          accountChoicer.allowedAllocIds(allowedAllocIds);
          LinearLayout topContainer = (LinearLayout) findView(R.id.view_acc_holder);
          RelativeLayout.LayoutParams accChoicerLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
          // The chooser view is appended to the account holder. The selection listener is attached
          // only after the initial selection is applied.
          topContainer.addView(accountChooser.getView(), accChoicerLayoutParams);
          accountChoicer.setOnItemSelectedListener(accountSelectedListener);

          refreshAccountChooser();
        }
      } else {
        refreshAccountChooser();
      }
    }
  }

  /**
   * Rebuilds the adapter first. With an account set, the listener is detached while the selection
   * is reset to position 0, then reattached before the first item equal to the account is
   * selected. If no item matches, the selection stays at 0. With no account, only the adapter and
   * its selection state are updated.
   */
  public final void refreshAccountChooser() {
    AccountChoicerView accountChoicer = accountChooser.getAccountChoicer();
    AllocationAccount account = getSubscription().getAccount();
    accountChoicer.updateAdapter();
    if (account != null) {
      accountChoicer.setOnItemSelectedListener(null);
      accountChoicer.setSelected(false);
      accountChoicer.setSelection(0, false);
      accountChoicer.setOnItemSelectedListener(accountSelectedListener);
      int count = accountChoicer.getCount();
      for (int i = 0; i < count; ++i) {
        Object accountObj = accountChoicer.getItemAtPosition(i);
        if (accountObj.equals(account)) {
          accountChoicer.setSelection(i);
          break;
        }
      }
    }
    accountChoicer.updateAdapterSelection();
  }

  /**
   * Creates the panel once, with the first isSideSupported result as its snapshot mode. Later
   * calls can only switch snapshot mode on, never off.
   */
  public final void initPricePanel() {
    if (pricePanel == null) {
      pricePanel = new AlraFenPricePanel(activityHost.getActivity(), findView(R.id.pricePanel), null, isSideSupported());
      pricePanel.setSnapshotClickListener(this::onSnapshotClick);
    }
    if (isSideSupported()) {
      pricePanel.setSnapshotMode(isSideSupported());
    }
  }
}
