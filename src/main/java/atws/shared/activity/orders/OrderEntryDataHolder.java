package atws.shared.activity.orders;

import account.AccountNotice;
import account.AllocationAccount;
import account.AccountData;
import account.AllocationDetailsHolder;
import account.AllocationMethods;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;

import app.analytics.ViewTreeUtils;
import app.bot.BotLauncher;
import app.colors.ArgbColor;
import app.contract3.SecType;
import app.dialog.ConfirmDialog;
import app.ids.AttrIds;
import app.ids.DrawableIds;
import app.ids.LayoutIds2;
import app.ids.StringIds;
import app.ids.ViewIds;
import app.locale.LocalizedStrings;
import app.navigation.AppPlatformHolder;
import app.resources.AndroidResources;
import app.text.tags.FixTags;

import atws.shared.app.BaseTwsPlatform;
import atws.shared.persistent.AppSettings;
import atws.shared.persistent.TwsPersistentSettings;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.ui.ExpandableSection;
import atws.shared.ui.component.ChevronArrowDrawable;
import atws.shared.ui.component.TwsSlider;
import atws.shared.util.BaseUIUtil;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import compliance.AccountChooserView;

import control.Control;
import control.AllowedFeatures;
import control.OrderSide;
import control.PriceRule;
import control.PriceValue;
import control.Record;

import feedback.state.OrderPreview;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

import messages.InvalidDataException;

import orders.AttachOrderDisplayStatus;
import orders.Allocations;
import orders.AttachStopType;
import orders.DecisionMakerManager;
import orders.FieldKey;
import orders.IbAlgos;
import orders.Order;
import orders.OrderAttributes;
import orders.OrderData;
import orders.OrderPreset;
import orders.OrderPresets;
import orders.OrderRequest2;
import orders.OrderRulesResponse;
import orders.OrderRulesType;
import orders.OrderType;
import orders.ContactUsFetcher;
import orders.OrderTypeToken;
import atws.shared.activity.orders.OrderUtils;
import orders.ExchangeCapabilities;
import orders.TimeInForce;

import org.json.JSONObject;

import utils.CommonUtils2;
import utils.FeaturesHelper;
import utils.ListFilter;
import utils.NumberUtils;
import utils.Predicate2;
import utils.StringList;
import utils.StringUtils;

/**
 * The class is itself the OrderSideListener, OrderTypeSource and OrderCapabilities handed to the
 * controls. Most state lives in public fields, which the anonymous control subclasses in the
 * constructor read back through OrderEntryDataHolder.this.
 */
public class OrderEntryDataHolder extends BaseOrderEntryDataHolder implements OrderSideListener, OrderTypeSource, OrderCapabilities {
    /**
     * Limit is the type every profit taker is created with. It is also the type whose outside flag
     * decides whether the profit taker's primary time-in-force attribute is available.
     */
    public static final OrderTypeToken DEFAULT_ORDER_TYPE = OrderTypeToken.limitToken;
    public static final String BUY_SIDE_LABEL = OrderSide.BUY.getDisplayName();
    public static final String SELL_SIDE_LABEL = OrderSide.SELL.getDisplayName();
    /**
     * These resource strings are read once, when the class loads. ATTACHED_ORDER_ERROR_PREFIX
     * heads the exception thrown when an attached order can't be built, and MISSING_TIF_SUFFIX
     * ends the profit taker's missing time-in-force error.
     */
    public static final String ATTACHED_ORDER_ERROR_PREFIX = AndroidResources.getString(StringIds.S0);
    public static final String ATTRIBUTE_VALUE_TEXT = AndroidResources.getString(StringIds.Io);
    public static final String SECONDARY_TEXT = AndroidResources.getString(StringIds.Df);
    public static final String MISSING_TIF_SUFFIX = AndroidResources.getString(StringIds.xm);
    /**
     * Passed only as a text argument to OrderEntryUtils.buildBuyingPowerMessage, by
     * getBuyingPowerMessage.
     */
    public static final String MANUAL_ORDER_TIME_WARNING = AndroidResources.getString(StringIds.dg);
    /** Shown for a cash quantity value that can't be worked out (no rules, value or price). */
    public static final String CASH_QTY_LABEL = AndroidResources.getString(atws.app.R.string.CASH_QTY_LABEL);
    /**
     * Created by updateAccountDataSection only while the account data setting is on, and reset to
     * null when the setting is off. Every reader checks it for null first.
     */
    public AccountDataSection accountDataSection;
    /**
     * Set once the fractional shares snackbar has been built. While it is non-null,
     * showSharesAdIfNeeded does not build another one.
     */
    public Snackbar sharesAdSnackbar;
    /**
     * Text placed ahead of the settings summary in the simplified info line. A non-null value
     * keeps the info row visible even outside simplified mode, and setSimplifiedMessage redraws
     * the row only when the value changes.
     */
    public String simplifiedMessage;
    /**
     * A veto over simplified mode that applies even when the feature and the stored setting are
     * on. applyAttachedPrices clears it, updateSimplifiedModeAvailability clears it for an order
     * that can't enter the mode, and applySimplifiedModeSwitch sets it again.
     */
    public final AtomicBoolean simplifiedModeAllowed = new AtomicBoolean(true);
    /**
     * The controls for the parameters of the current algo strategy. setAlgoParams removes the old
     * ones from the holder's iteration before it adds the new ones, so this list and the iteration
     * stay in step.
     */
    public final List<OrderParamBase<?>> algoParamControls = new ArrayList<>();
    /**
     * Filled by registerControls. Maps an order type to the price field that setPriceForOrderType
     * writes, so that, for example, stop limit and trailing stop limit both write the stop price
     * field.
     */
    public final Map<OrderTypeToken, AbstractOrderEntryField<Double>> controlsByOrderType = new HashMap<>();
    /**
     * Both scroll runnables are posted with a 200 ms delay, by scrollToAttachedPrice and
     * scrollToExtraOrder. They are kept as fields so that clearAttachedCallbacks can remove the
     * same instances before they run.
     */
    public final Runnable scrollToAttachOrdersRunnable = new Runnable() {
        @Override
        public void run() {
            appBarScrollHelper.collapseAndScrollTo(attachOrdersView);
        }
    };
    public final Runnable scrollToExtraOrderRunnable = new Runnable() {
        @Override
        public void run() {
            appBarScrollHelper.collapseAndScrollTo(extraOrderContainer);
        }
    };
    /**
     * Installed as the item filter of both attached time-in-force selectors, so their option lists
     * pass through it.
     */
    public final Predicate2 rulesRequestCallback = new AttachRulesPredicate(this);
    /**
     * The central change handler for most controls. The order of its steps matters: visibility is
     * recomputed before onOrderTypeChanged reads it, and the changed control is marked modified
     * before the per-field handlers run. After any accepted change the preview collapses and the
     * host rechecks its buttons.
     */
    public final OrderParamBase.EnableToggle managedOrderChangeCallback = new OrderParamBase.EnableToggle() {
        @Override
        public void onValueChanged(Object param, Object value) {
            // Changes arriving while the callback is suspended are logged and dropped, so
            // programmatic updates and late callbacks do not touch state.
            if (!isEnabled()) {
                CommonUtils2.logWarning("OrderEntryDataHolder.ManagedOrderChangeCallback ignored " + param + "|value" + value);
                return;
            }
            // Classifies the change. The two attach switches, the attach group and the stop type
            // count as attach changes. The extra order controller has its own flag, and either
            // order type control counts as an order type change.
            boolean attachChanged = param == profitTakerSection || param == stopLossSection
                    || param == attachOrdersController || param == stopTypeControl;
            boolean extraOrderChanged = param == extraOrderController;
            boolean orderTypeChanged = param != null && param == orderTypeDropDown
                    || param == simplifiedOrderTypeControl;
            // Expanding or collapsing the attach group resets the status of both switches to show
            // their controls. A switch whose status is still null is left alone.
            if (param == attachOrdersController) {
                AttachOrderDisplayStatus profitTakerStatus = profitTakerSection.getValue();
                if (profitTakerStatus != null) {
                    profitTakerStatus.setStatus(AttachOrderDisplayStatus.Status.DISPLAYED_CONTROLS);
                }
                AttachOrderDisplayStatus stopLossStatus = stopLossSection.getValue();
                if (stopLossStatus != null) {
                    stopLossStatus.setStatus(AttachOrderDisplayStatus.Status.DISPLAYED_CONTROLS);
                }
            }
            if (orderTypeChanged || attachChanged) {
                refreshControls();
            }
            if (orderTypeChanged) {
                onOrderTypeChanged();
            }
            // The first change of a control flips it to modified and notifies its listeners once.
            // Later changes skip this step, so listeners are not notified again here.
            if (param instanceof OrderParamBase) {
                OrderParamBase changedParam = (OrderParamBase) param;
                if (!changedParam.isModified()) {
                    changedParam.setModified(true);
                    changedParam.notifyChanged();
                }
            }
            // Turning a switch on copies the main time in force into the section. It then either
            // requests rules or sets offset prices, depending on whether rules are enabled.
            // Turning a switch off does nothing at this point.
            if (param == profitTakerSection) {
                onProfitTakerToggled((Boolean) value);
            } else if (param == stopLossSection) {
                onStopLossToggled((Boolean) value);
            }
            if (attachChanged) {
                scrollToAttachedPrice();
                updateAttachHint();
            }
            // Every change from the extra order controller inverts the info panel's visibility, so
            // successive changes alternate it between shown and hidden.
            if (extraOrderChanged) {
                scrollToExtraOrder();
                extraOrderInfoControl.setVisible(!extraOrderInfoControl.isVisible());
            }
            // A price cap change skips the whole per-field chain. Every other control falls
            // through to its own handler if it has one; controls without a handler go straight to
            // the common steps below.
            if (param == limitPriceControl) {
                onLimitPriceChanged((Double) value);
            } else if (param != priceCapControl) {
                if (param == offsetControl) {
                    onOffsetChanged((Double) value);
                } else if (param == stopPriceControl) {
                    onStopPriceChanged();
                } else if (param == quantityControl) {
                    onQuantityChanged(true);
                } else if (param == accountControl) {
                    onAccountSelected();
                } else if (param == allocationMethodControl) {
                    pctChangeControl.updateVisibility();
                } else if (param == stopTypeControl) {
                    onStopTypeChanged();
                } else if (param == overnightTradingControl) {
                    // While some control carries a user change and ConfirmDialog's setting 200 is
                    // off, the new value is put in a bundle and dialog 200 is shown. Otherwise the
                    // host switches overnight trading directly.
                    if (isInteractive() && !ConfirmDialog.isSettingEnabledFor(200)) {
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("atws.act.order.overnight_trading_enable_or_disable", (Boolean) value);
                        getOrderHost().getActivity().showDialog(200, bundle);
                    } else {
                        host.switchOvernightTrading((Boolean) value);
                    }
                }
            }
            collapsePreview();
            host.checkButtons();
            // manualTimeControl hears about interaction only once some control carries a user
            // change. The preset panel is called on every change and hides itself on the first
            // interactive one.
            if (isInteractive()) {
                manualTimeControl.onInteractive();
            }
            presetPanel.onInteractiveChanged(isInteractive());
        }
    };
    /**
     * Wired only to estimatedQuantityControl. It records which quantity the user is driving, then
     * posts the copy from the estimate into the main quantity instead of running it inline. All of
     * this is skipped while the toggle is disabled or there is no estimate control.
     */
    public final OrderParamBase.EnableToggle attachedOrderCallback = new OrderParamBase.EnableToggle() {
        private void syncQuantityFromEstimate() {
            quantityControl.onEstimateChanged(estimatedQuantityControl.getValue());
        }

        @Override
        public void onValueChanged(Object param, Object value) {
            if (isEnabled() && estimatedQuantityControl != null) {
                setControlType(estimatedQuantityControl.getControlType());
                BaseTwsPlatform.post(() -> syncQuantityFromEstimate());
                if (isPreviewExpanded()) {
                    collapsePreview();
                }
                host.checkButtons();
            }
        }
    };
    /**
     * Used by controls that also report their previous value: the time-in-force selectors and the
     * trailing amount and unit. The general handler runs first, then onAttachedValueChanged reacts
     * to the old and new values.
     */
    public final OrderParamBase.TripleCallback attachedOrderValueCallback = new OrderParamBase.TripleCallback() {
        @Override
        public void onValueChanged(Object param, Object value) {
            onValuesChanged(param, value, null);
        }

        @Override
        public void onValuesChanged(Object param, Object value, Object previousValue) {
            managedOrderChangeCallback.onValueChanged(param, value);
            onAttachedValueChanged(param, value, previousValue);
        }
    };
    public final OrderEntryCallbacks host;
    public View headerSlot;
    public View secondaryHeader;
    public View primaryHeader;
    public final ArrayList<OrderParamBase<?>> mainControls;
    public final View orderTypeRowView;
    public AppBarLayout appBarLayout;
    public final AppBarScroller appBarScrollHelper;
    public final CoordinatorLayout coordinatorLayout;
    /**
     * Theme colours read in the constructor. The primary buy and sell colours paint the preview
     * body and the text colours its status text, while the secondary colours are what getBuyValue
     * and getSellValue return.
     */
    public int buyColor;
    public int buySecondaryColor;
    public int sellColor;
    public int sellSecondaryColor;
    public int buyTextColor;
    public int sellTextColor;
    public final OrderParamLabel orderStatusControl;
    public final AccountParamItem accountControl;
    /**
     * True while the quantity is a cash amount. While it is set, the attach sections are hidden
     * and buildOrderRequest adds no attached orders.
     */
    public boolean cashQuantity;
    /** The quantity mode the order carries; null until an order gives one. */
    public Object quantityMode;
    /**
     * Data of the order being edited, stored by loadOrderData. It stays null for a new order, and
     * getOrderData and the lock checks read it.
     */
    public OrderData orderData;
    public final OrderParamLabel sideControl;
    public final DecisionMakerParamControl decisionMakerControl;
    public final CashQtyParamItem quantityControl;
    public final EstimatedQuantityParamItem estimatedQuantityControl;
    public final RegularTifOrderEntry tifControl;
    public final OrderNameDisplay orderNameDisplay;
    public final ToggleParamItem overnightTradingControl;
    public final TimeInForceSelector profitTakerTifControl;
    public final TimeInForceSelector stopLossTifControl;
    public final OrderTypeDropDown orderTypeDropDown;
    public final SimplifiedOrderTypeControl simplifiedOrderTypeControl;
    public final OrderParamLabel orderNoteControl;
    public final AlgoPriceField limitPriceControl;
    public final PriceCapInputItem priceCapControl;
    public final TrailingAmountPriceItem trailingAmountControl;
    public final TrailingAmountUnitItem trailingUnitControl;
    public final BasePriceField stopPriceControl;
    public final BasePriceField trailStopPriceControl;
    public final BasePriceField trailPercentControl;
    public final PercentField percentControl;
    public final QuantityEntryField partialQuantityControl;
    public final OrderDropDown<Character> charFlagControl;
    public final View attachOrdersView;
    public final TextView attachHintText;
    public final View extraOrderContainer;
    public final AttachOrderController attachOrdersController;
    public final AttachOrderController extraOrderController;
    public final SimpleViewParamControl extraOrderInfoControl;
    public final AttachOrderSwitchController profitTakerSection;
    public final AttachOrderSwitchController stopLossSection;
    public final AttachGroupController attachGroupController;
    public final BasePriceField targetPriceControl;
    public final BasePriceField attachedStopPriceControl;
    public final OrderDropDown<AttachStopType> stopTypeControl;
    public final BasePriceField attachedStopLimitPriceControl;
    public final OffsetParamItem offsetControl;
    public final OrderPreviewExpandHeader orderPreviewHeader;
    public final AllocationMethodField allocationMethodControl;
    public final PctChangeParamItem pctChangeControl;
    public PresetInfoPanel presetPanel;
    public final AlgoAttributes algoParamsController;
    public final AccountChooserView accountChooserView;
    public final ManualOrderTimeControl manualTimeControl;
    public ChevronArrowDrawable chevronDrawable;
    public final View simplifiedModeContainer;
    public final TextView simplifiedModeButton;
    public final TextView simplifiedInfoText;
    /**
     * Plain state flags. priceLinked makes limit, offset and trailing edits move the linked
     * prices, and it also makes onOrderTypeChanged stop early. warningState gates onTifChanged,
     * and quickMode changes the slider texts.
     */
    public boolean priceLinked;
    public boolean warningState;
    public boolean quickMode;
    public boolean orderTypeLocked;
    public boolean expandedMode;
    public int stateFlag;
    public boolean stateSaved;
    public String clarification;

    /**
     * Builds every control in declaration order, and that order matters. Anonymous overrides read
     * other fields, and isExtraOrderSupported runs before the attach switches exist, which
     * getOrderCount handles by counting one order. registerControls has to run last, after every
     * final field is assigned.
     */
    public OrderEntryDataHolder(OrderEntryCallbacks entryHost) {
        super(entryHost);
        host = entryHost;
        // Crypto tickets show two quantity headers. The primary one comes from the activity layout
        // and the secondary one is inflated from a separate layout; both show their switch, and
        // arrangeQuantityHeaders places them.
        if (SecType.isCrypto(secType())) {
            headerSlot = entryHost.findViewById(ViewIds.c0);
            secondaryHeader = LayoutInflater.from(entryHost.getActivity()).inflate(LayoutIds2.H1, null);
            View view = primaryHeader = entryHost.findViewById(ViewIds.i0);
            int switchId = ViewIds.ih;
            view.findViewById(switchId).setVisibility(View.VISIBLE);
            secondaryHeader.findViewById(switchId).setVisibility(View.VISIBLE);
            arrangeQuantityHeaders();
        }
        mainControls = new ArrayList<>();
        orderTypeRowView = entryHost.findViewById(ViewIds.Wf);
        AppBarLayout layout = appBarLayout = (AppBarLayout) entryHost.findViewById(ViewIds.v3);
        appBarScrollHelper = new AppBarScroller(layout, orderTypeRowView);
        coordinatorLayout = (CoordinatorLayout) entryHost.findViewById(ViewIds.Qi);
        Activity activity = entryHost.getActivity();
        buyColor = BaseUIUtil.getColorAttr(activity, AttrIds.l);
        buySecondaryColor = BaseUIUtil.getColorAttr(activity, AttrIds.o);
        sellColor = BaseUIUtil.getColorAttr(activity, AttrIds.S);
        sellSecondaryColor = BaseUIUtil.getColorAttr(activity, AttrIds.V);
        buyTextColor = BaseUIUtil.getColorAttr(activity, AttrIds.n);
        sellTextColor = BaseUIUtil.getColorAttr(activity, AttrIds.U);
        // The status label's onExternalValue decides its text as follows. An error status is shown
        // unless the status is the number 0, because a non-numeric status counts as non-zero.
        // Without an error, a numeric status is shown unless it is 0, and any other non-null
        // status is shown as text. Colours are parsed from hex strings, and the background is
        // forced to full alpha.
        orderStatusControl = new OrderParamLabel(entryHost.getActivity(), entryHost.findViewById(ViewIds.l0), ViewIds.X1) {
            @Override
            public void onExternalValue(Object data) {
                OrderData orderData = (OrderData) data;
                Object errorStatus = orderData.getErrorStatus();
                Object status = orderData.getStatus();
                String text = "";
                if (errorStatus != null) {
                    if ((status instanceof Number ? ((Number) status).intValue() : Integer.MAX_VALUE) != 0) {
                        text = errorStatus.toString();
                    }
                } else if (status instanceof Number) {
                    if (((Number) status).intValue() != 0) {
                        text = status.toString();
                    }
                } else if (status != null) {
                    text = status.toString();
                }
                getTextView().setText(text);
                if (orderData.getTextColor() != null) {
                    getTextView().setTextColor(ArgbColor.parseHex(orderData.getTextColor().toString()));
                }
                if (orderData.getBackgroundColor() != null) {
                    getTextView().setBackgroundColor(
                            ArgbColor.withAlpha(255, ArgbColor.parseHex(orderData.getBackgroundColor().toString())));
                }
            }
        };
        accountControl = new AccountParamItem(this, entryHost, this.managedOrderChangeCallback);
        // A Character side maps through OrderSide.fromChar. Anything else is read as an integer
        // code, with 0 when it is unreadable, and shown by its display name. When the code maps to
        // NONE, the raw text is shown instead.
        sideControl = new OrderParamLabel(entryHost.getActivity(), entryHost.findViewById(ViewIds.Z), ViewIds.H1) {
            @Override
            public void onExternalValue(Object data) {
                Object sideObject = ((OrderData) data).getSide();
                if (sideObject instanceof Character) {
                    Character character = (Character) sideObject;
                    getTextView().setText(OrderSide.fromChar(character.charValue()).getDisplayName());
                } else if (sideObject != null) {
                    OrderSide orderSide = OrderSide.fromCode(CommonUtils2.toInt(sideObject, 0));
                    getTextView().setText(orderSide != OrderSide.NONE ? orderSide.getDisplayName() : sideObject.toString());
                }
            }
        };
        decisionMakerControl = new DecisionMakerParamControl(entryHost, entryHost.findViewById(ViewIds.b0), this.managedOrderChangeCallback) {
            @Override
            public void openDecisionMakerEditor() {
                getOrderHost().openTradingSettingsOnDecisionMakerPage();
            }
        };
        // Local aliases of the callbacks used in the constructor. The id variables are assigned
        // inside the quantity control's argument list so that the estimated quantity control can
        // reuse the same ids on the secondary header.
        OrderParamBase.TripleCallback valueCallback = attachedOrderValueCallback;
        OrderParamBase.EnableToggle estimateCallback = this.attachedOrderCallback;
        OrderParamBase.EnableToggle changeCallback = this.managedOrderChangeCallback;
        int labelId;
        int minusId;
        int plusId;
        int editId;
        int suffixId;
        int progressId;
        quantityControl = new CashQtyParamItem(this, entryHost.getActivity(), null, entryHost.findViewById(ViewIds.i0),
                labelId = ViewIds.S1, minusId = ViewIds.A0, plusId = ViewIds.B0, editId = ViewIds.E0,
                suffixId = ViewIds.F0, progressId = ViewIds.k9, this.managedOrderChangeCallback);
        quantityControl.setHighlighted(true);
        // The estimate control exists only for crypto records. Everywhere else it stays null, and
        // every reader checks for that.
        if (hasEstimatedQuantity()) {
            (estimatedQuantityControl = new EstimatedQuantityParamItem(this, entryHost.getActivity(), null, secondaryHeader,
                    labelId, minusId, plusId, editId, suffixId, progressId, estimateCallback)).setHighlighted(true);
        } else {
            estimatedQuantityControl = null;
        }
        tifControl = new RegularTifOrderEntry(this, entryHost, new ArrayList<>(), entryHost.findViewById(ViewIds.mf), valueCallback);
        orderNameDisplay = new OrderNameDisplay(entryHost.getActivity(), this, entryHost.findViewById(ViewIds.n0));
        overnightTradingControl = new ToggleParamItem(entryHost, entryHost.findViewById(ViewIds.lf), changeCallback) {
            @Override
            public void onExternalValue(Object data) {
                setChecked(entryHost.getRecord().isOvernight());
            }

            @Override
            public void updateVisibility() {
                // Shown only when the control is unlocked, the overnight switch is allowed and the
                // rules say overnight trading is supported. With no rules yet, the switch stays
                // hidden.
                boolean locked = isLocked();
                boolean allowed = false;
                if (!locked && OrderEntryDataHolder.this.allowOvernightTradingSwitch()) {
                    OrderRulesResponse response = OrderEntryDataHolder.this.getRulesResponse();
                    setVisible(response != null ? response.supportsOvernight() : allowed);
                } else {
                    setVisible(false);
                }
            }
        };
        // Time in force of the profit taker. Its primary attribute is judged against the limit
        // order type, because the profit taker is built as a limit order. It shows only for a
        // profit taker or a bracket and reports itself as not tracked.
        profitTakerTifControl = new TimeInForceSelector(entryHost, new ArrayList<ExchangeCapabilities>(), entryHost.findViewById(ViewIds.nf), valueCallback, "OE Profit Taker") {
            @Override
            public boolean isLinkedToPrice() {
                return OrderEntryDataHolder.this.isPriceLinked();
            }

            @Override
            public boolean isOrthAvailable() {
                return canUsePrimaryAttribute(findOrderType(DEFAULT_ORDER_TYPE), profitTakerTifControl.getValue());
            }

            @Override
            public Object extractValue(Order orderData) {
                return orderData.getProfitTakerTif();
            }

            @Override
            public Object readOrthFromOrder(Order orderData) {
                return orderData.getProfitTakerPrimaryFlag();
            }

            @Override
            public FieldKey getFieldKey() {
                return BaseOrderEntryDataHolder.PROFIT_TAKER_TIF_KEY;
            }

            @Override
            public boolean isAlgoAvailable() {
                return isSecondaryTifAttributeAvailable(findOrderType(DEFAULT_ORDER_TYPE), profitTakerTifControl.getValue());
            }

            @Override
            public Object readAlgoFromOrder(Order orderData) {
                return orderData.getProfitTakerSecondaryFlag();
            }

            @Override
            public boolean isPresetEnabled() {
                return hasPresetValue();
            }

            @Override
            public void updateVisibility() {
                super.updateVisibility();
                AttachOrderType type = getAttachOrderType(profitTakerSection, stopLossSection);
                setVisible(type == AttachOrderType.PROFIT_TAKER || type == AttachOrderType.BRACKET);
            }

            @Override
            public boolean isTracked() {
                return false;
            }
        };
        profitTakerTifControl.setItemFilter(rulesRequestCallback);
        // The stop loss judges both of its attributes against the order type of the chosen stop
        // type. With no stop type, neither the primary nor the algo attribute is available.
        stopLossTifControl = new TimeInForceSelector(entryHost, new ArrayList<ExchangeCapabilities>(), entryHost.findViewById(ViewIds.of), valueCallback, "OE Stop Loss") {
            @Override
            public boolean isLinkedToPrice() {
                return OrderEntryDataHolder.this.isPriceLinked();
            }

            @Override
            public boolean isOrthAvailable() {
                return canUsePrimaryAttributeForStop(stopTypeControl.getValue(), stopLossTifControl.getValue());
            }

            @Override
            public Object extractValue(Order orderData) {
                return orderData.getStopLossTif();
            }

            @Override
            public Object readOrthFromOrder(Order orderData) {
                return orderData.getStopLossPrimaryFlag();
            }

            @Override
            public FieldKey getFieldKey() {
                return BaseOrderEntryDataHolder.STOP_LOSS_TIF_KEY;
            }

            @Override
            public boolean isAlgoAvailable() {
                AttachStopType type = stopTypeControl.getValue();
                if (type != null) {
                    if (isSecondaryTifAttributeAvailable(findOrderType(type.orderTypeToken()), stopLossTifControl.getValue())) {
                        return true;
                    }
                }
                return false;
            }

            @Override
            public Object readAlgoFromOrder(Order orderData) {
                return orderData.getStopLossSecondaryFlag();
            }

            @Override
            public boolean isPresetEnabled() {
                return hasPresetValue();
            }

            @Override
            public void updateVisibility() {
                super.updateVisibility();
                AttachOrderType type = getAttachOrderType(profitTakerSection, stopLossSection);
                setVisible(type == AttachOrderType.STOP_LOSS || type == AttachOrderType.BRACKET);
            }

            @Override
            public boolean isTracked() {
                return false;
            }
        };
        stopLossTifControl.setItemFilter(rulesRequestCallback);
        final OrderEntryCallbacks dialogHost = entryHost;
        // The full order type list. Help is wired only for mid price, and the first selection of
        // mid price shows that help once, through markMidPriceHelpShown.
        orderTypeDropDown = new OrderTypeDropDown(entryHost, new ArrayList<OrderType>(), entryHost.findViewById(ViewIds.f0), changeCallback) {
            @Override
            public void onHelpClicked(OrderType orderType) {
                super.onHelpClicked(orderType);
                if (orderType != null && CommonUtils2.equalObjects(orderType.getToken(), OrderTypeToken.midPriceToken)) {
                    dialogHost.invokeMidPriceHelpDialog();
                } else {
                    CommonUtils2.logErrorMessage("Learn more button is displayed for null or non-midprice order type!");
                }
            }

            @Override
            public void showHelpIfFirstTime(OrderType orderType) {
                if (orderType != null && markMidPriceHelpShown(orderType.getToken())) {
                    onHelpClicked(orderType);
                }
            }

            @Override
            public boolean isExtraOrderSupported() {
                return OrderEntryDataHolder.this.isExtraOrderSupported();
            }

            @Override
            public FieldKey getFieldKey() {
                return BaseOrderEntryDataHolder.ORDER_TYPE_KEY;
            }

            @Override
            public void onOrderTypeModeChanged(BaseOrderEntryDataHolder.OrderTypeDropDownMode mode) {
                OrderEntryDataHolder.this.setDropDownMode(mode);
            }

            @Override
            public void updateVisibility() {
                // Hidden while the order type is locked, or while simplified mode shows its own
                // type control. The rules are reapplied on every visibility pass, and the help,
                // learn-more and icon appear only for mid price.
                setVisible(!OrderEntryDataHolder.this.isOrderTypeLocked() && !OrderEntryDataHolder.this.isSimplifiedModeActive());
                updateFromRules(getOrderHost().getOrderRules(), getDropDownMode(), OrderEntryDataHolder.this.isPriceLinked());
                boolean hasHelp = isMidPriceSelected();
                setHelpVisible(hasHelp);
                setLearnMoreVisible(hasHelp);
                setIconVisible(hasHelp);
            }

            @Override
            public void openIBotActivity() {
                // Starts the bot with the current order. If the parcelable can't be built, its
                // message is shown in a short toast instead.
                try {
                    BotLauncher.startBot(getOrderHost().getActivity(), "OrderType", getOrderHost().getRecord(), createParcelable());
                } catch (InvalidDataException e) {
                    Toast.makeText(getOrderHost().getActivity(), e.getMessage(), 0).show();
                }
            }

            @Override
            public void openPresetEditor() {
                host.openTradingSettingsActivity(true);
            }

            @Override
            public Object fallbackOrderType(Order orderData) {
                return orderData.getOrderType();
            }

            @Override
            public String toString() {
                return "OrderEntryOrderType[OrderTypeDropDown]";
            }
        };
        // The order type picker used in simplified mode. getSelectedOrderType reads it instead of
        // the drop-down while that mode is active.
        simplifiedOrderTypeControl = new SimplifiedOrderTypeControl(this, entryHost.findViewById(ViewIds.Q0), entryHost.getActivity(), changeCallback);
        simplifiedOrderTypeControl.setHighlighted(true);
        // Shows the note of loaded order data; a null note shows as empty text. The row hides
        // itself while its text is empty.
        orderNoteControl = new OrderParamLabel(entryHost.getActivity(), entryHost.findViewById(ViewIds.sf), ViewIds.tf) {
            @Override
            public void onExternalValue(Object data) {
                String note = ((OrderData) data).getNote();
                getTextView().setText(note == null ? "" : note.toString());
            }

            @Override
            public void updateVisibility() {
                setVisible(CommonUtils2.isNotEmpty(getTextView().getText()));
            }
        };
        // The limit price field. It also carries the algo market mode (refreshMode,
        // isAlgoMarketOrder), which is why hasLimitPriceField keeps it visible in that mode too.
        limitPriceControl = new AlgoPriceField(entryHost, changeCallback, this) {
            @Override
            public Object extractValue(Order order) {
                return order.getLimitPrice();
            }

            @Override
            public void updateVisibility() {
                // Shown for the order types that carry a limit price (limit, stop limit, ...).
                setVisible(OrderEntryDataHolder.this.hasLimitPriceField());
            }
        };
        limitPriceControl.setHighlighted(true);
        priceCapControl = new PriceCapInputItem(entryHost, changeCallback, this) {
            @Override
            public void setPrice(Object price) {
                // A null price becomes PriceRule.DEFAULT when blanks are allowed and prices are
                // linked. Every other price is passed through unchanged.
                super.setPrice(price == null && isBlankAllowed() && OrderEntryDataHolder.this.isPriceLinked() ? PriceRule.DEFAULT : price);
            }
        };
        OrderParamBase.TripleCallback trailingCallback;
        // The trailing amount and unit are validated as a pair. Each marks itself valid only when
        // both its own value and the other field's value pass, so an invalid unit also flags the
        // amount.
        trailingAmountControl = new TrailingAmountPriceItem(entryHost, trailingCallback = valueCallback, this) {
            @Override
            public void refreshValidity() {
                setValidity(isValueValid(getValue()) && trailingUnitControl.isValueValid((String) trailingUnitControl.getValue()));
            }
        };
        trailingUnitControl = new TrailingAmountUnitItem(entryHost, trailingCallback, this) {
            @Override
            public FieldKey getFieldKey() {
                return BaseOrderEntryDataHolder.TRAILING_UNIT_KEY;
            }

            @Override
            public void refreshValidity() {
                setValidity(isValueValid((String) getValue()) && trailingAmountControl.isValueValid(trailingAmountControl.getValue()));
            }
        };
        stopPriceControl = new OrderEntryAccessoryItem(entryHost, changeCallback, this);
        trailStopPriceControl = new TrailStopPriceField(entryHost, changeCallback, this) {
            @Override
            public boolean isLinkedToPrice() {
                return OrderEntryDataHolder.this.isPriceLinked();
            }
        };
        trailPercentControl = new TrailPercentField(entryHost, changeCallback, this);
        percentControl = new PercentField(entryHost, changeCallback, this);
        partialQuantityControl = new QuantityEntryField(this, entryHost.getActivity(), null, entryHost.findViewById(ViewIds.a0), ViewIds.K1, changeCallback);
        // Attribute drop-down. A Character attribute is set directly, any other attribute is
        // parsed from its text, and a null attribute becomes '?'. Locking the control also
        // recomputes its visibility.
        charFlagControl = new OrderDropDown<Character>(entryHost, new ArrayList<>(), entryHost.findViewById(ViewIds.g0), ViewIds.a1, ViewIds.Q1, ViewIds.b1, changeCallback) {
            @Override
            public void onExternalValue(Object data) {
                Object attribute = ((OrderData) data).getAttribute();
                if (attribute instanceof Character) {
                    setValue((Character) attribute);
                } else {
                    setValue(attribute != null ? parseValue(attribute.toString()) : new Character('?'));
                }
            }

            @Override
            public int getRowId() {
                return ViewIds.eb;
            }

            @Override
            public void setLocked(boolean locked) {
                super.setLocked(locked);
                updateVisibility();
            }

            @Override
            public void updateVisibility() {
                // Visible when the rules offer attribute options, or when a preset exists and a
                // value is set. It is never visible in simplified mode.
                Vector options;
                if (getOrderRules() != null) {
                    options = getOrderRules().getAttributeOptions();
                } else {
                    options = null;
                }
                setVisible((options != null && options.size() > 0 || hasPresetValue() && getValue() != null)
                        && !OrderEntryDataHolder.this.isSimplifiedModeActive());
            }

            @Override
            public Character createItem(String text) {
                return '?';
            }

            @Override
            public Character parseValue(String text) {
                // Matches each known attribute either by its single character or by its label.
                // Text that matches none of them returns null.
                char[] attributes = OrderAttributes.ALL;
                for (char attributeChar : attributes) {
                    Character character = attributeChar;
                    if (CommonUtils2.isNotEmpty(text) && text.length() == 1 && character.charValue() == text.charAt(0)) {
                        return character;
                    }
                    if (OrderAttributes.label(character).equals(text)) {
                        return character;
                    }
                }
                return null;
            }

            @Override
            public String formatValue(Character character) {
                return OrderAttributes.label(character);
            }

            @Override
            public boolean isValueValid(Character character) {
                return true;
            }
        };
        // The hint is optional in the layout. Without its container the field stays null, and
        // updateAttachHint returns at once.
        attachOrdersView = entryHost.findViewById(ViewIds.W3);
        View hintContainer = entryHost.findViewById(ViewIds.hf);
        attachHintText = hintContainer != null ? (TextView) hintContainer.findViewById(ViewIds.if_) : null;
        if (attachHintText != null) {
            attachHintText.setText(AndroidResources.getString(StringIds.R0));
        }
        extraOrderContainer = entryHost.findViewById(ViewIds.z3);
        View attachContainer = entryHost.findViewById(ViewIds.O3);
        // Both attach controllers hide themselves once they are expanded, or while the selected
        // order type is invalid.
        attachOrdersController = new AttachOrderController(attachContainer, entryHost.getActivity(), changeCallback, orderTypeDropDown) {
            @Override
            public void updateVisibility() {
                if (!isExpanded() && orderTypeDropDown.isValid()) {
                    super.updateVisibility();
                } else {
                    setVisible(false);
                }
            }
        };
        // This runs before the attach switches exist, so getOrderCount returns 1 here. The extra
        // order row is removed from the layout when the feature is off for this ticket.
        if (!isExtraOrderSupported()) {
            extraOrderContainer.setVisibility(View.GONE);
        }
        extraOrderController = new AttachOrderController(extraOrderContainer, entryHost.getActivity(), changeCallback, orderTypeDropDown) {
            @Override
            public void updateVisibility() {
                if (!isExpanded() && orderTypeDropDown.isValid()) {
                    super.updateVisibility();
                } else {
                    setVisible(false);
                }
            }
        };
        View infoContainer = entryHost.findViewById(ViewIds.xb);
        // Starts hidden. updateExtraOrderControls then sets it, together with the extra order row,
        // from availability and expansion.
        extraOrderInfoControl = new SimpleViewParamControl(infoContainer, entryHost.getActivity(), changeCallback);
        extraOrderInfoControl.setVisible(false);
        updateExtraOrderControls();
        ((TextView) infoContainer.findViewById(ViewIds.yb)).setText(StringIds.h);
        TextView infoText = (TextView) infoContainer.findViewById(ViewIds.wb);
        infoText.setText(StringIds.hf);
        infoText.setLines(4);
        ((Button) infoContainer.findViewById(ViewIds.A3)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    BotLauncher.startBot(getOrderHost().getActivity(), "OrderParams", getOrderHost().getRecord(), createParcelable());
                } catch (InvalidDataException e) {
                    Toast.makeText(getOrderHost().getActivity(), e.getMessage(), 0).show();
                }
            }
        });
        View profitTakerSwitch = entryHost.findViewById(ViewIds.P3);
        View profitTakerLabel = entryHost.findViewById(ViewIds.Q3);
        AttachOrderController sectionController;
        OrderParamBase.EnableToggle sectionCallback;
        // The two attach switches share the attach controller, the change callback and the order
        // type drop-down. Attaching is offered only outside cash quantity and simplified mode, and
        // each switch reads its own status from the order.
        profitTakerSection = new AttachOrderSwitchController(profitTakerSwitch, ViewIds.R3, profitTakerLabel, sectionController = attachOrdersController,
                entryHost.getActivity(), sectionCallback = changeCallback, orderTypeDropDown) {
            @Override
            public boolean getAttachSupported() {
                return super.getAttachSupported() && !OrderEntryDataHolder.this.isCashQuantity() && !OrderEntryDataHolder.this.isSimplifiedModeActive();
            }

            @Override
            public boolean hasFlags(int mask) {
                return AttachController.AttachOrderType.PROFIT_TAKER.isSupported(mask);
            }

            @Override
            public Object extractStatus(Order orderData) {
                return orderData.getProfitTakerStatus();
            }
        };
        View stopLossSwitch = entryHost.findViewById(ViewIds.S3);
        View stopLossLabel = entryHost.findViewById(ViewIds.T3);
        stopLossSection = new AttachOrderSwitchController(stopLossSwitch, ViewIds.U3, stopLossLabel, sectionController,
                entryHost.getActivity(), sectionCallback, orderTypeDropDown) {
            @Override
            public boolean getAttachSupported() {
                return super.getAttachSupported() && !OrderEntryDataHolder.this.isCashQuantity() && !OrderEntryDataHolder.this.isSimplifiedModeActive();
            }

            @Override
            public boolean hasFlags(int mask) {
                return AttachController.AttachOrderType.STOP_LOSS.isSupported(mask);
            }

            @Override
            public Object extractStatus(Order orderData) {
                return orderData.getStopLossStatus();
            }
        };
        // Groups the attach controller and both switches. setLabel and setSimplifiedMode are
        // forwarded to it when the quantity mode or simplified mode changes.
        View attachGroupContainer = entryHost.findViewById(ViewIds.M3);
        attachGroupController = new AttachGroupController<>(attachGroupContainer, entryHost.getActivity(), orderTypeDropDown,
                attachOrdersController, profitTakerSection, stopLossSection);
        int hintLayoutId;
        // hintLayoutId is assigned here so that the attached stop price field and the stop-limit
        // price field reuse the same hint layout.
        targetPriceControl = new PriceCapParamBase(this, entryHost, null, entryHost.findViewById(ViewIds.D1), ViewIds.O, ViewIds.d2, changeCallback,
                ViewIds.B1, ViewIds.C1, ViewIds.E1, ViewIds.F1, hintLayoutId = ViewIds.O0, StringIds.ri) {
            @Override
            public void onExternalValue(Object data) {
                setNumericValue(((OrderData) data).getTargetPrice());
            }

            @Override
            public FieldKey getFieldKey() {
                return BaseOrderEntryDataHolder.TARGET_PRICE_KEY;
            }

            @Override
            public int getRowId() {
                return ViewIds.mb;
            }

            @Override
            public void updateVisibility() {
                // Visible for a profit taker or a bracket, outside cash quantity and simplified
                // mode.
                AttachOrderType type = getAttachOrderType(profitTakerSection, stopLossSection);
                setVisible((type == AttachOrderType.PROFIT_TAKER || type == AttachOrderType.BRACKET)
                        && !OrderEntryDataHolder.this.isCashQuantity() && !OrderEntryDataHolder.this.isSimplifiedModeActive());
            }

            @Override
            public boolean isAttachedPrice() {
                return true;
            }

            @Override
            public String toString() {
                return "TargetPrice[OrderParamItemPrice]";
            }
        };
        OrderParamBase.EnableToggle attachedCallback;
        attachedStopPriceControl = new PriceCapParamBase(this, entryHost, null, entryHost.findViewById(ViewIds.u1), ViewIds.N, ViewIds.Z1, attachedCallback = changeCallback,
                ViewIds.k1, ViewIds.l1, ViewIds.q1, ViewIds.r1, hintLayoutId, StringIds.vl) {
            @Override
            public void onExternalValue(Object data) {
                setNumericValue(((OrderData) data).getStopPrice());
            }

            @Override
            public FieldKey getFieldKey() {
                return BaseOrderEntryDataHolder.STOP_PRICE_KEY;
            }

            @Override
            public int getRowId() {
                return ViewIds.cb;
            }

            @Override
            public void updateVisibility() {
                AttachOrderType type = getAttachOrderType(profitTakerSection, stopLossSection);
                setVisible((type == AttachOrderType.STOP_LOSS || type == AttachOrderType.BRACKET)
                        && !OrderEntryDataHolder.this.isCashQuantity() && !OrderEntryDataHolder.this.isSimplifiedModeActive());
            }

            @Override
            public boolean isAttachedPrice() {
                return true;
            }

            @Override
            public String toString() {
                return "StopPrice[OrderParamItemPrice]";
            }
        };
        // The stop type of the stop loss. Text from order data is parsed through
        // AttachStopType.get, and text typed as a new item becomes INVALID.
        stopTypeControl = new OrderDropDown<AttachStopType>(entryHost, AttachStopType.possibleValues(), entryHost.findViewById(ViewIds.x1), ViewIds.d1, ViewIds.a2,
                ViewIds.e1, attachedCallback) {
            @Override
            public void onExternalValue(Object data) {
                Object stopType = ((OrderData) data).getStopType();
                if (stopType != null) {
                    setValue(parseValue(stopType.toString()));
                } else {
                    setValue(null);
                }
            }

            @Override
            public FieldKey getFieldKey() {
                return BaseOrderEntryDataHolder.STOP_TYPE_KEY;
            }

            @Override
            public int getRowId() {
                return ViewIds.jb;
            }

            @Override
            public void updateVisibility() {
                AttachOrderType type = getAttachOrderType(profitTakerSection, stopLossSection);
                setVisible(type == AttachOrderType.STOP_LOSS || type == AttachOrderType.BRACKET);
            }

            @Override
            public AttachStopType createItem(String text) {
                return AttachStopType.INVALID;
            }

            @Override
            public AttachStopType parseValue(String text) {
                return AttachStopType.get(text);
            }

            @Override
            public String formatValue(AttachStopType type) {
                return type != null ? type.string() : "";
            }

            @Override
            public String toString() {
                return "StopType[OrderParamItemDropDown]";
            }

            @Override
            public boolean isTracked() {
                return false;
            }
        };
        attachedStopLimitPriceControl = new PriceCapParamBase(this, entryHost, null, entryHost.findViewById(ViewIds.j1), ViewIds.M, ViewIds.Y1, attachedCallback,
                ViewIds.m1, ViewIds.n1, ViewIds.o1, ViewIds.p1, hintLayoutId, StringIds.ul) {
            @Override
            public void onExternalValue(Object data) {
                setNumericValue(((OrderData) data).getStopLimitPrice());
            }

            @Override
            public FieldKey getFieldKey() {
                return BaseOrderEntryDataHolder.STOP_LIMIT_PRICE_KEY;
            }

            @Override
            public int getRowId() {
                return ViewIds.kb;
            }

            @Override
            public void updateVisibility() {
                // Shown only while the stop type row is visible and set to stop limit, outside
                // cash quantity and simplified mode. Its visibility reads stopTypeControl's, which
                // is registered earlier and so is refreshed first in refreshControls.
                setVisible((stopTypeControl.isVisible()
                        && stopTypeControl.getValue() == AttachStopType.STOP_LIMIT ? 1 : 0) != 0
                        && !OrderEntryDataHolder.this.isCashQuantity()
                        && !OrderEntryDataHolder.this.isSimplifiedModeActive());
            }

            @Override
            public boolean isAttachedPrice() {
                return true;
            }

            @Override
            public String toString() {
                return "stopLimitPrice[OrderParamItemPrice]";
            }
        };
        OrderParamBase.EnableToggle otherCallback;
        offsetControl = new OffsetParamItem(entryHost, otherCallback = changeCallback, this);
        // The preview header exists only when the feature allows previews. Otherwise its view is
        // removed from the layout, and every reader checks orderPreviewHeader for null.
        if (Control.getInstance().getAllowedFeatures().orderPreviewSupported()) {
            orderPreviewHeader = new OrderPreviewExpandHeader(entryHost);
        } else {
            orderPreviewHeader = null;
            entryHost.findViewById(ViewIds.Rg).setVisibility(View.GONE);
        }
        allocationMethodControl = new AllocationMethodField(this, AllocationMethods.possibleValues(), entryHost.findViewById(ViewIds.ff), otherCallback);
        pctChangeControl = new PctChangeParamItem(entryHost, otherCallback, this);
        presetPanel = new PresetInfoPanel(entryHost, this);
        algoParamsController = new AlgoAttributes(entryHost, this, otherCallback);
        View decorView = entryHost.getActivity().getWindow().getDecorView();
        accountChooserView = new AccountChooserView(decorView, null) {
            @Override
            public void onKeyboardVisibilityChanged() {
                super.onKeyboardVisibilityChanged();
                // After the keyboard shows or hides, the buttons are rechecked in a runnable
                // posted to the decor view rather than inline.
                decorView.post(new Runnable() {
                    @Override
                    public void run() {
                        host.checkButtons();
                    }
                });
            }
        };
        manualTimeControl = new ManualOrderTimeControl(this, entryHost.getActivity(), entryHost.findViewById(ViewIds.e0), ViewIds.zd, ViewIds.Ad, otherCallback);
        chevronDrawable = new ChevronArrowDrawable();
        simplifiedModeContainer = entryHost.findViewById(ViewIds.b);
        simplifiedModeButton = (TextView) entryHost.findViewById(ViewIds.Bi);
        simplifiedInfoText = (TextView) entryHost.findViewById(ViewIds.c);
        if (simplifiedModeButton != null) {
            // Without the feature the button is hidden and gets no listener. With it, the initial
            // mode is applied at INIT_STAGE, which skips the host refresh in updateSimplifiedInfo
            // while construction is still running.
            if (Control.getInstance().getAllowedFeatures().simplifiedModeSupported()) {
                simplifiedModeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Moves the focus away from the quantity input so that entered values are committed.
                        getOrderHost().findViewById(ViewIds.Ci).requestFocus();
                        requestSimplifiedModeSwitch(SimplifiedModeState.SWITCH_INTERNAL);
                    }
                });
                applySimplifiedMode(SimplifiedModeState.INIT_STAGE);
            } else {
                simplifiedModeButton.setVisibility(View.GONE);
            }
        }
        registerControls();
    }

    /**
     * Relative and relative limit orders. They use the trailing stop field as their aux price and
     * have their trailing stop derived from the limit price when there are no rules.
     */
    public static boolean isRelative(OrderTypeToken token) {
        return token == OrderTypeToken.relativeToken || token == OrderTypeToken.RELATIVE_LIMIT;
    }

    /** The if-touched types, whose stop price is their trigger (as the chart trader draws it). */
    public static boolean isTriggerPriceType(OrderTypeToken token) {
        return token == OrderTypeToken.marketIfTouchedToken || token == OrderTypeToken.limitIfTouchedToken;
    }

    /**
     * Keeps the strategies whose id equals strategyId and returns the first one, or null when none
     * match.
     */
    public static IbAlgos.Strategy findStrategy(Collection<IbAlgos.Strategy> strategies, String strategyId) {
        List list = BaseUIUtil.filter(new ArrayList<>(strategies), strategy -> hasStrategyId(strategyId, strategy));
        return !CommonUtils2.isEmptyCollection(list) ? (IbAlgos.Strategy) list.get(0) : null;
    }

    /**
     * A switch counts only when it is both visible and checked. For example, a checked but hidden
     * stop loss next to a visible, checked profit taker gives PROFIT_TAKER, not BRACKET.
     */
    public static AttachOrderType getAttachOrderType(AttachOrderSwitchController profitTaker, AttachOrderSwitchController stopLoss) {
        Boolean profitTakerOn = profitTaker.isVisible() && profitTaker.isSwitchChecked();
        Boolean stopLossOn = stopLoss.isVisible() && stopLoss.isSwitchChecked();
        if (profitTakerOn && stopLossOn) {
            return AttachOrderType.BRACKET;
        }
        if (profitTakerOn) {
            return AttachOrderType.PROFIT_TAKER;
        }
        if (stopLossOn) {
            return AttachOrderType.STOP_LOSS;
        }
        return AttachOrderType.NONE;
    }

    /**
     * 'B' maps to 'S', and any other side, not only 'S', maps to 'B'. A null side throws when it
     * is unboxed.
     */
    public static char oppositeSide(Character side) {
        return side.charValue() == 'B' ? 'S' : 'B';
    }

    /**
     * Lowers a positive partial quantity that exceeds the share quantity to that quantity. For
     * example, a partial quantity of 300 with 200 shares becomes 200.
     */
    private void clampPartialQuantity() {
        Double partialQuantity = partialQuantityControl.getValue();
        Double quantity = getShareQuantity();
        if (partialQuantity != null && !CommonUtils2.isNotPositive(partialQuantity) && partialQuantity > quantity) {
            partialQuantityControl.setValue(quantity);
        }
    }

    /**
     * Equal tokens always match. For a crypto contract, different tokens never match. Otherwise
     * only three substitutions are allowed: a limit request may be met by market, a stop request
     * by market, and a stop limit request by limit.
     */
    public static boolean matchesOrderType(OrderTypeToken token, SecType secType, OrderType orderType) {
        OrderTypeToken candidate = orderType.getToken();
        boolean matches = false;
        if (token != candidate) {
            if (SecType.isCrypto(secType)) {
                return false;
            }
            OrderTypeToken limit = OrderTypeToken.limitToken;
            if ((token != limit || candidate != OrderTypeToken.marketToken) && (token != OrderTypeToken.stopToken || candidate != OrderTypeToken.marketToken)
                    && (token != OrderTypeToken.stopLimitToken || candidate != limit)) {
                return matches;
            }
        }
        return true;
    }

    /** The first strategy of the given name, or null. */
    public static IbAlgos.Strategy findAlgoStrategyByName(Collection<IbAlgos.Strategy> strategies, String name) {
        for (IbAlgos.Strategy strategy : strategies) {
            if (CommonUtils2.equalStrings(strategy.getName(), name)) {
                return strategy;
            }
        }
        return null;
    }

    /**
     * Compares the strategy's id with the given id through CommonUtils2.equalStrings. findStrategy
     * uses it as its filter.
     */
    public static boolean hasStrategyId(String strategyId, IbAlgos.Strategy strategy) {
        return CommonUtils2.equalStrings(strategy.getId(), strategyId);
    }

    /**
     * Called only when the estimate control exists. Unless the user is driving the estimate, the
     * estimate is recomputed from the main quantity.
     */
    private void syncEstimatedQuantity(boolean updateType) {
        if (getControlType() != BaseOrderEntryDataHolder.ControlType.ESTIMATED) {
            estimatedQuantityControl.updateFromQuantity(quantityControl.getValue(), updateType);
        }
    }

    private void onSimplifiedOrderTypeSwitched() {
        onOrderTypeChanged();
    }

    /**
     * An option is an algo time in force when its exchange equals TimeInForce.USE_ALGO.
     * updateTifControl keeps only those options in algo mode.
     */
    public static boolean isAlgoTif(ExchangeCapabilities tifOption) {
        return CommonUtils2.equalObjects(tifOption.getExchange(), TimeInForce.USE_ALGO);
    }

    /**
     * Returns true only the first time mid price is seen, and stores that the help was shown.
     * Without user storage, or for any other type, it returns false.
     */
    public static boolean markMidPriceHelpShown(OrderTypeToken token) {
        AppSettings settings = UserPersistentStorage.getInstance();
        if (CommonUtils2.equalObjects(token, OrderTypeToken.midPriceToken) && settings != null && !settings.isMidpriceHelpShown()) {
            settings.setMidpriceHelpShown(true);
            return true;
        }
        return false;
    }

    /**
     * Null when nothing is selected or the selection has no time in force; otherwise the time in
     * force code.
     */
    public static String getTifCode(OrderDropDown<ExchangeCapabilities> control) {
        ExchangeCapabilities tifOption = control.getValue();
        String code = null;
        TimeInForce tif;
        if (tifOption != null) {
            tif = tifOption.getExchange();
        } else {
            tif = null;
        }
        return tif != null ? tif.getCode() : code;
    }

    /**
     * Copies the fetcher's order types into a new list, in iteration order.
     */
    public static List<OrderType> toList(ContactUsFetcher orderTypes) {
        List<OrderType> list = new ArrayList<>();
        Iterator<OrderType> iterator = orderTypes.iterator();
        while (iterator.hasNext()) {
            list.add(iterator.next());
        }
        return list;
    }

    /**
     * The order types an order on the contract may take: none without a contract, and only market
     * and limit orders on a crypto contract.
     */
    public static Predicate2<OrderType> makeOrderTypeFilter(app.orders.Contract contract, SecType secType) {
        return orderType -> contract != null && orderType != null && (!SecType.isCrypto(secType)
                || orderType.getToken() == OrderTypeToken.marketToken || orderType.getToken() == OrderTypeToken.limitToken);
    }

    /** The contract of the host's record; null without a record. */
    public app.orders.Contract getContract() {
        Record record = getOrderHost().getRecord();
        return record != null ? app.orders.Contract.fromRecord(record) : null;
    }

    /**
     * Wraps matchesOrderType with a fixed token and security type, as used by
     * applyOrderTypeFilter.
     */
    public static Predicate2<OrderType> orderTypeFilter(OrderTypeToken token, SecType secType) {
        return orderType -> matchesOrderType(token, secType, orderType);
    }

    @Override
    public int getSellValue() {
        return sellSecondaryColor;
    }

    /**
     * Expanding first focuses the quantity, then refuses to open while buildErrorMessage reports
     * anything, showing that message instead. Once it opens, the price panel hides and the view
     * scrolls to the bottom after 200 ms.
     */
    public void setOrderPreviewExpanded(boolean expanded) {
        if (orderPreviewHeader == null) {
            return;
        }
        if (expanded) {
            focusQuantity();
            String errorMessage = buildErrorMessage();
            if (CommonUtils2.isNotEmpty(errorMessage)) {
                host.setMessageState(errorMessage);
                return;
            }
        }
        getOrderHost().setPricePanelVisibility(!expanded);
        orderPreviewHeader.setExpanded(expanded);
        host.checkButtons();
        if (expanded) {
            orderTypeRowView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    OrderEntryDataHolder.this.scrollToBottom();
                }
            }, 200L);
        }
    }

    public final void resetStopPriceForTrail() {
        // A trailing stop drops its stop price so that the new type does not inherit it.
        if (isTrailOrder()) {
            stopPriceControl.setValue(null);
        }
    }

    /**
     * Starts from the base class's collectErrors text and adds the quantity error on its own line.
     * For trailing stop limit orders it adds an error when neither the limit price nor the offset
     * is set, an unset value reading as Double.MAX_VALUE.
     */
    public String buildErrorMessage() {
        StringBuilder builder = collectErrors();
        String quantityError = quantityControl.buildDisplayText();
        if (quantityError != null) {
            BaseUIUtil.appendSeparator(builder, "\n");
            builder.append(quantityError);
        }
        if (isTrailLimitOrder()) {
            double limitPrice = CommonUtils2.toDouble(limitPriceControl.getValue(), Double.MAX_VALUE);
            boolean hasLimitPrice = limitPrice != Double.MAX_VALUE;
            boolean hasOffset = CommonUtils2.toDouble(offsetControl.getValue(), Double.MAX_VALUE) != Double.MAX_VALUE;
            if (!hasLimitPrice && !hasOffset) {
                BaseUIUtil.appendSeparator(builder, "\n\n");
                builder.append(AndroidResources.getString(StringIds.Ko));
            }
        }
        return builder.toString();
    }

    public boolean isLimitWithTriggerOrder() {
        return getOrderTypeToken() == OrderTypeToken.limitIfTouchedToken;
    }

    /**
     * Resets the manual time and the quantity control type before storing the order data. Each
     * control then has any drop-down selection cleared and is passed through
     * onAttachedValueChanged with its current value and no previous value.
     */
    public void loadOrderData(OrderData orderData) {
        manualTimeControl.reset();
        setControlType(BaseOrderEntryDataHolder.ControlType.NOT_MODIFIED);
        setOrderData(orderData);
        for (OrderParamBase<?> param : this) {
            if (param instanceof OrderDropDown) {
                ((OrderDropDown) param).clearSelection();
            }
            onAttachedValueChanged(param, param.getValue(), null);
        }
    }

    @Override
    public void updateUi() {
        // Locks the editable controls when the account is read-only. Allocation method, pct change
        // and the attribute only gain a lock here and keep one they already had. The limit price
        // is also locked while an existing algo market order is modified.
        boolean readOnly = isReadOnlyAccount();
        AccountParamItem accountControl = this.accountControl;
        if (accountControl != null) {
            accountControl.setSelectionDisabled(readOnly);
        }
        OrderParamBase allocationMethod = allocationMethodControl;
        boolean locked = false;
        allocationMethod.setLocked(readOnly || allocationMethod.isLocked());
        OrderParamBase pctChange = pctChangeControl;
        pctChange.setLocked(readOnly || pctChange.isLocked());
        quantityControl.setLocked(readOnly);
        OrderParamBase estimatedQuantity = estimatedQuantityControl;
        if (estimatedQuantity != null) {
            estimatedQuantity.setLocked(readOnly);
        }
        tifControl.setLocked(readOnly);
        profitTakerTifControl.setLocked(readOnly);
        stopLossTifControl.setLocked(readOnly);
        orderTypeDropDown.setLocked(readOnly);
        simplifiedOrderTypeControl.setLocked(readOnly);
        limitPriceControl.setLocked(readOnly || isAlgoMarketModification());
        priceCapControl.setLocked(readOnly);
        trailingAmountControl.setLocked(readOnly);
        trailingUnitControl.setLocked(readOnly);
        stopPriceControl.setLocked(readOnly);
        trailStopPriceControl.setLocked(readOnly);
        trailPercentControl.setLocked(readOnly);
        percentControl.setLocked(readOnly);
        partialQuantityControl.setLocked(readOnly);
        OrderParamBase charFlag = charFlagControl;
        charFlag.setLocked(readOnly || charFlag.isLocked() ? true : locked);
        offsetControl.setLocked(readOnly);
        if (readOnly) {
            // Read-only mode locks everything above; lockFixedFields then sets locked=true on
            // every field the order data lists as locked.
            lockFixedFields();
        }
    }

    /**
     * True for either order type control on an order-type-change rules update in basic mode.
     * setCurrentOrder uses it so that the order type the user just chose is not overwritten.
     */
    public final boolean isOrderTypeChangeParam(OrderRulesType type, OrderParamBase<?> param) {
        return OrderRulesType.ORDER_TYPE_CHANGE == type && (param == orderTypeDropDown || param == simplifiedOrderTypeControl) && getDropDownMode().basic();
    }

    /**
     * The primary attribute needs basic mode, an order type with the outside flag and an
     * order-capable time in force; a null type or option gives false.
     */
    public boolean isPrimaryTifAttributeAvailable(OrderType orderType, ExchangeCapabilities tifOption) {
        return getDropDownMode().basic() && orderType != null && orderType.hasOutsideFlag() && tifOption != null
                && tifOption.isOrderCapable();
    }

    /**
     * Changes the mode with the change callback disabled and without marking the drop-down
     * modified, unlike setDropDownMode.
     */
    public void switchOrderTypeMode(BaseOrderEntryDataHolder.OrderTypeDropDownMode mode) {
        managedOrderChangeCallback.disable();
        applyOrderTypeMode(mode, false);
        managedOrderChangeCallback.enable();
    }

    public final boolean isPriceCapChangeParam(OrderRulesType type, OrderParamBase<?> param) {
        return OrderRulesType.priceCapChange(type) && param == priceCapControl;
    }

    public final boolean canUsePrimaryAttribute(OrderType orderType, ExchangeCapabilities tifOption) {
        return isPrimaryTifAttributeAvailable(orderType, tifOption);
    }

    public void setOvernightTradingChecked(boolean checked) {
        overnightTradingControl.setChecked(checked);
    }

    public boolean isOvernightTradingChecked() {
        return overnightTradingControl.readValue();
    }

    @Override
    public JSONObject buildJson(OrderRulesType type, boolean updateBasedOnCashQty) {
        // Builds the secondary rules request from valid values only, so invalid controls send
        // null. The stop type is sent only after the user changed it, and the quantity goes in the
        // share or the cash slot by mode. A mid price order sends its price cap in place of the
        // limit price.
        OrderType orderType = getSelectedOrderType();
        boolean allowed = orderTypeDropDown.containsItem(orderType);
        String noValue = null;
        if (allowed) {
            AttachStopType stopType = stopTypeControl.getValue();
            String stopOrderType = stopTypeControl.isModified() && stopType != null && stopTypeControl.isValueValid(stopType)
                    ? stopType.orderTypeToken().getCode() : null;
            Object quantity = getValidValue(quantityControl);
            boolean cashQuantity = isCashQuantity();
            Object shareQuantity = !cashQuantity ? quantity : null;
            Object cashAmount = cashQuantity ? quantity : null;
            return OrderPresets.buildSecondaryRequest(getOrderRuleSet(), type, updateBasedOnCashQty, shareQuantity, cashAmount,
                    getValidValue(partialQuantityControl), orderType.getToken().getCode(),
                    getValidValue(isMidPriceOrder() ? priceCapControl : limitPriceControl), getValidValue(stopPriceControl),
                    getValidValue(trailStopPriceControl), getValidValue(trailPercentControl), getValidValue(trailingAmountControl),
                    tifControl.isValid() ? getTifCode(tifControl) : noValue, tifControl.isOrthEnabled(),
                    getValidValue(trailingUnitControl), stopOrderType, getValidValue(attachedStopPriceControl),
                    getValidValue(attachedStopLimitPriceControl));
        }
        CommonUtils2.logErrorMessage("Cannot request order rules as the order type is invalid");
        return null;
    }

    @Override
    public void setCurrentOrder(Order orderData, List<OrderParamBase<?>> params, boolean allowRequest, OrderRulesType type) {
        // Applies order data and rules to the given controls after the base class has.
        super.setCurrentOrder(orderData, params, allowRequest, type);
        OrderTypeToken token = null;
        // A strategy is read only on an initial or untyped update. It switches the drop-down to
        // algo market or algo limit mode according to the order type, unless the user already
        // changed the order type.
        String strategy = orderData != null && (OrderRulesType.initial(type) || type == null) ? orderData.getAlgorithm() : null;
        if (orderData != null) {
            token = BaseOrderEntryDataHolder.toTypeToken(orderData.getOrderType());
        }
        if (CommonUtils2.isNotEmpty(strategy) && !orderTypeDropDown.isModified()) {
            applyOrderTypeMode(CommonUtils2.equalObjects(token, OrderTypeToken.marketToken) ? BaseOrderEntryDataHolder.OrderTypeDropDownMode.IbAlgoModeMarket
                    : BaseOrderEntryDataHolder.OrderTypeDropDownMode.IbAlgoModeLimit, false);
        }
        // An initial order that is not a snapshot and has the mid price type counts as having
        // shown the mid price help.
        if (!(orderData instanceof OrderData.Snapshot) && type == OrderRulesType.INITIAL) {
            markMidPriceHelpShown(token);
        }
        SecType secType = SecType.fromCode(getOrderHost().getRecord().getSecType());
        // For CFD and forex orders the quantity keeps its value on a side change.
        boolean keepQuantityOnSideChange = SecType.CFD == secType || SecType.FOREX == secType;
        if (type != OrderRulesType.ORDER_TYPE_CHANGE) {
            updateSimplifiedModeAvailability();
        }
        if (orderData != null) {
            boolean lockedOrder = isLockedOrder();
            // Iterates a copy of the list. Without data nothing is applied, and a locked order
            // takes every value. Otherwise a control is skipped when it is fixed, or when it keeps
            // its value on this update type and is not the control that caused the update, unless
            // it forces updates on this type.
            for (OrderParamBase param : new ArrayList<>(params)) {
                if (!lockedOrder && (param.isFixed() || !isOrderTypeChangeParam(type, param)
                        && !isSideChangeQuantityParam(type, param, keepQuantityOnSideChange)
                        && !isPriceCapChangeParam(type, param) && param.keepsValueOn(type))
                        && !param.forceUpdateOn(type) || !orderData.hasData()) {
                    continue;
                }
                param.onExternalValue(orderData);
            }
        }
        // On an order type change, the trailing limit prices and the trailing stop's stop price
        // are cleared after the new values are in.
        if (type == OrderRulesType.ORDER_TYPE_CHANGE) {
            resetTrailLimitPrices();
            resetStopPriceForTrail();
        }
        AccountParamItem accountControl = this.accountControl;
        if (accountControl != null && accountControl.getValue() != null) {
            accountChooserView.setAccount(this.accountControl.getValue());
        }
        refreshControls();
        // The attached section loads its preset prices only when a request is allowed, posted
        // through postNow.
        if (allowRequest) {
            postNow(new Runnable() {
                @Override
                public void run() {
                    loadAttachedOrderSection(getAttachOrderType(profitTakerSection, stopLossSection),
                            AttachedOrderSectionLoadingMode.ON_PRESET_LOADING);
                }
            });
        }
        presetPanel.updateFromAbstractData(orderData, type);
        // A strategy without parameters opens the algo screen instead of building parameter
        // controls.
        if (!openStrategyIfNoParams()) {
            setAlgoParams(algoParamsController.updateFromOrder(orderData, isNewOrder()));
        }
        // The quantity-derived state is recomputed last, after the order type and algo parameters
        // are in place.
        onQuantityChanged(false);
        updateAccountQuantity(quantityControl.getQtyValue());
        refreshQuantityLater();
        updateSimplifiedModeAvailability();
        updateSimplifiedInfo(SimplifiedModeState.UPDATE);
        updateCryptoQuantityMode();
        getOrderHost().requestClarification();
        updateTifControl(getOrderHost().getOrderRules());
        if (OrderRulesType.initial(type)) {
            tifControl.refreshDefaultTif();
        }
    }

    /**
     * True only for the quantity control, on a side change, for the security types that keep the
     * quantity.
     */
    public final boolean isSideChangeQuantityParam(OrderRulesType type, OrderParamBase<?> param, boolean keepQuantity) {
        return keepQuantity && OrderRulesType.SIDE_CHANGE == type && param == quantityControl;
    }

    public final boolean canUsePrimaryAttributeForStop(AttachStopType type, ExchangeCapabilities tifOption) {
        return type != null && isPrimaryTifAttributeAvailable(findOrderType(type.orderTypeToken()), tifOption);
    }

    /**
     * Only the field whose edit text holds focus is committed, by parsing its current text. Its
     * hint refreshes when refreshHint asks for it.
     */
    public void commitFocusedInput(boolean refreshHint) {
        for (OrderParamBase<?> param : this) {
            if (param instanceof AbstractOrderEntryField) {
                AbstractOrderEntryField<?> editable = (AbstractOrderEntryField) param;
                EditText text = editable.getEditText();
                if (text != null && text.hasFocus()) {
                    editable.applyEditValue(text.getText().toString());
                    ParamHint hint = editable.getHint();
                    if (refreshHint && hint != null) {
                        hint.refresh();
                    }
                }
            }
        }
    }

    /**
     * The algo attribute needs the PRICE_ALGO_ATTRIBUTE feature, an order type that supports it
     * and an algo-capable time in force; a null type or option gives false.
     */
    public boolean isSecondaryTifAttributeAvailable(OrderType orderType, ExchangeCapabilities tifOption) {
        return AllowedFeatures.PRICE_ALGO_ATTRIBUTE.isEnabled() && orderType != null
 && orderType.supportsSecondaryAttribute()
                && tifOption != null && tifOption.isAlgoCapable();
    }

    /**
     * Scrolls only when the content is taller than the view. The change callback is disabled
     * meanwhile, so changes raised while collapsing the app bar and scrolling are ignored.
     */
    public void scrollToBottom() {
        NestedScrollView view = getScrollView();
        View childAt = view.getChildAt(0);
        if (childAt != null && childAt.getHeight() + view.getPaddingTop() + view.getPaddingBottom() > view.getHeight()) {
            managedOrderChangeCallback.disable();
            appBarLayout.setExpanded(false);
            view.fullScroll(View.FOCUS_DOWN);
            managedOrderChangeCallback.enable();
        }
    }

    @Override
    public void applyRules(OrderRulesResponse response, char side) {
        // Order rules are applied with the change callback disabled, so the updated controls are
        // not handled as user edits.
        managedOrderChangeCallback.disable();
        applyOrderRules(response, side);
        managedOrderChangeCallback.enable();
    }

    /**
     * Stop and stop limit orders use the stop price. Limit, priced limit, relative limit and
     * limit-if-touched use the limit price. Every other type has no reference price and returns
     * null.
     */
    public final Double getReferencePrice() {
        OrderTypeToken token = getOrderTypeToken();
        if (token != OrderTypeToken.stopToken && token != OrderTypeToken.stopLimitToken) {
            if (token != OrderTypeToken.limitToken && token != OrderTypeToken.PRICED_LIMIT && token != OrderTypeToken.RELATIVE_LIMIT
                    && token != OrderTypeToken.limitIfTouchedToken) {
                return null;
            }
            return limitPriceControl.getValue();
        }
        return stopPriceControl.getValue();
    }

    /**
     * Needs three things: the feature supported, the stored setting on and simplifiedModeAllowed.
     * Without user storage it is false.
     */
    public boolean isSimplifiedModeActive() {
        AppSettings settings = UserPersistentStorage.getInstance();
        return Control.getInstance().getAllowedFeatures().simplifiedModeSupported() && settings != null && settings.isSimplifiedOrderEntry()
                && simplifiedModeAllowed.get();
    }

    /**
     * Only visible fields count, so an invalid field that is hidden does not block the order.
     */
    public final boolean hasInvalidPriceFields() {
        return limitPriceControl.isVisible() && !limitPriceControl.isValid() || stopPriceControl.isVisible() && !stopPriceControl.isValid()
                || trailStopPriceControl.isVisible() && !trailStopPriceControl.isValid()
                || trailingAmountControl.isVisible() && !trailingAmountControl.isValid()
                || trailingUnitControl.isVisible() && !trailingUnitControl.isValid()
                || trailPercentControl.isVisible() && !trailPercentControl.isValid()
                || priceCapControl.isVisible() && !priceCapControl.isValid();
    }

    @Override
    public void applyOrder(Order orderData) {
        // Feeds the order to the main controls only, with no rules request and with the change
        // callback disabled.
        managedOrderChangeCallback.disable();
        setCurrentOrder(orderData, mainControls, false, null);
        managedOrderChangeCallback.enable();
    }

    /**
     * Hidden control gives null. An existing order whose time was not changed gives the current
     * time, and otherwise the control's time is used.
     */
    public final Long getManualOrderTime() {
        if (!manualTimeControl.isVisible()) {
            return null;
        }
        if (!isNewOrder() && !manualTimeControl.isModified()) {
            return System.currentTimeMillis();
        }
        return manualTimeControl.getTime();
    }

    /**
     * A new order can always switch; an existing one only when canEnterSimplifiedMode allows it.
     */
    public boolean canSwitchSimplifiedMode() {
        return isNewOrder() || canEnterSimplifiedMode();
    }

    /**
     * True when the target row is visible and invalid but the user has not touched it.
     * enableProfitTaker asks for rules in exactly that case.
     */
    public final boolean isTargetPriceInvalid() {
        return !targetPriceControl.isModified() && targetPriceControl.isVisible() && !targetPriceControl.isValid();
    }

    @Override
    public CharSequence decorateValue(OrderParamBase param, CharSequence label) {
        // The trailing unit shows a fixed resource text, and the attached time-in-force selectors
        // get their own prefix ahead of the label. Other controls fall back to the base class.
        if (param == trailingUnitControl) {
            return AndroidResources.getString(StringIds.in);
        }
        if (param == profitTakerTifControl) {
            return AndroidResources.getString(StringIds.qi) + " " + label;
        }
        if (param == stopLossTifControl) {
            return AndroidResources.getString(StringIds.tl) + " " + label;
        }
        return super.decorateValue(param, label);
    }

    /**
     * In cash mode it suggests fractions while the share quantity is below one share, and returns
     * null when there is no share quantity. In share mode it compares the cash value text with 100
     * times the price: for example, a price of 50 and a cash value of 3000 gives 3000 < 5000, so
     * true. It returns null without a cash value or with a zero price.
     */
    public final Boolean shouldSuggestFractions() {
        boolean cashQuantity = isCashQuantity();
        boolean suggest = true;
        if (cashQuantity) {
            Double shares = getShareQuantity();
            if (shares == null) {
                return null;
            }
            return !(shares.doubleValue() < 1.0) ? false : suggest;
        }
        Double cashValue = OrderUtils.parseDoubleOrNull(host.getCashValueText());
        if (cashValue != null) {
            Double price = getPrice();
            if (!CommonUtils2.isNullOrZero(price)) {
                return !(cashValue.doubleValue() < price.doubleValue() * 100.0) ? false : suggest;
            }
        }
        return null;
    }

    /**
     * The attached stop price or stop-limit price is visible, invalid and untouched. The stop loss
     * rules are requested in that case.
     */
    public final boolean isStopPriceInvalid() {
        return !attachedStopPriceControl.isModified() && attachedStopPriceControl.isVisible() && !attachedStopPriceControl.isValid()
                || !attachedStopLimitPriceControl.isModified() && attachedStopLimitPriceControl.isVisible()
                && !attachedStopLimitPriceControl.isValid();
    }

    @Override
    public void setDisplayTitle(String text) {
        // The title text goes both to the quantity field and to the account data section.
        quantityControl.setQtyText(text);
        updateAccountQuantity(text);
    }

    /**
     * Only a visible control with a value gives a code; otherwise null.
     */
    public final String getDecisionMakerId() {
        Object decisionMaker = decisionMakerControl.getValue();
        return decisionMakerControl.isVisible() && decisionMaker != null ? ((DecisionMakerManager.DecisionMaker) decisionMaker).getCode() : null;
    }

    public boolean isTrailingOrder() {
        OrderTypeToken token = getOrderTypeToken();
        return token == OrderTypeToken.trailingStopToken || token == OrderTypeToken.trailingStopLimitToken || token == OrderTypeToken.trailingLitToken
                || token == OrderTypeToken.trailingMitToken;
    }

    /**
     * Copies the main time in force and its attributes only when the attached order type itself
     * changed. Preset loading leaves the selector as it is.
     */
    public final void copyTifSettings(TimeInForceSelector selector, AttachedOrderSectionLoadingMode mode) {
        if (AttachedOrderSectionLoadingMode.ON_ATTACHED_ORDER_TYPE_CHANGE.equals(mode)) {
            selector.setValue((ExchangeCapabilities) tifControl.getValue());
            selector.setOrthActive(tifControl.isOrthEnabled());
            selector.setAlgoActive(tifControl.isAlgoEnabled());
        }
    }

    public Double getOffset() {
        return offsetControl.getValue();
    }

    public boolean isTrailOrder() {
        return getOrderTypeToken() == OrderTypeToken.trailingStopToken;
    }

    public void setCashQuantityMode(boolean cashQuantity) {
        // The quantity mode is switched before the values are moved, so isCashQuantity below
        // already reports the new mode.
        boolean wasCashQuantity = isCashQuantity();
        setCashQuantity(cashQuantity);
        EstimatedQuantityParamItem estimated = estimatedQuantityControl;
        Activity activity = null;
        if (estimated != null) {
            if (wasCashQuantity != cashQuantity) {
                // Moving between cash and shares with both values set keeps what the user drove.
                // An estimate-driven entry moves the estimate into the main quantity. A
                // quantity-driven entry moves the main quantity into the estimate. An untouched
                // pair copies the quantity across and back. If either value is missing, the main
                // quantity is cleared.
                Double quantity = quantityControl.getValue();
                Double estimatedQuantity = estimatedQuantityControl.getValue();
                if (quantity != null && estimatedQuantity != null) {
                    BaseOrderEntryDataHolder.ControlType type = getControlType();
                    BaseOrderEntryDataHolder.ControlType estimatedType = BaseOrderEntryDataHolder.ControlType.ESTIMATED;
                    if (type == estimatedType) {
                        quantityControl.applyQuantity(isCashQuantity(), estimatedQuantityControl.getValue());
                        setControlType(BaseOrderEntryDataHolder.ControlType.QUANTITY);
                    } else if (getControlType() == BaseOrderEntryDataHolder.ControlType.QUANTITY) {
                        estimatedQuantityControl.setValue(quantity);
                        setControlType(estimatedType);
                    } else if (getControlType() == BaseOrderEntryDataHolder.ControlType.NOT_MODIFIED) {
                        estimatedQuantityControl.setValue(quantity);
                        quantityControl.onEstimateChanged(estimatedQuantityControl.getValue());
                    }
                } else {
                    quantityControl.applyQuantity(isCashQuantity(), null);
                }
            }
        } else {
            quantityControl.applyQuantity(isCashQuantity(), null);
        }
        updateEstimatedQuantity();
        refreshControls();
        updateAttachOrdersVisibility();
        // In cash mode, a rules cash quantity warning opens the price cap warning dialog. The
        // attach group label then takes the rules' cash hint, or empty text when there are no
        // rules.
        OrderRulesResponse response = getOrderHost().getOrderRules();
        if (isCashQuantity() && response != null && response.hasCashQuantityWarning()) {
            OrderEntryCallbacks entry = getOrderHost();
            PriceCapCalculator.showWarningDialog(entry != null ? entry.getRecord().getComboContract() : null, entry != null ? entry.getOrderRules() : null,
                    entry != null ? entry.getActivity() : activity);
        }
        attachGroupController.setLabel(cashQuantity, response != null ? response.getCashQuantityHint() : "");
        showSharesAdIfNeeded();
        updateCashQuantityBlink();
    }

    public Double getLimitPrice() {
        return limitPriceControl.getValue();
    }

    public boolean isTrailLimitOrder() {
        return getOrderTypeToken() == OrderTypeToken.trailingStopLimitToken;
    }

    /** No message carries these yet; they stay at their defaults until one does. */
    public boolean attachedOrderType;
    public boolean attachTrailing;
    public boolean orderTypeI;
    public boolean cashQtyOrderType;
    public Double algoPrice;

    public boolean isAttachedOrderType() {
        return attachedOrderType;
    }

    public boolean isAttachTrailing() {
        return attachTrailing;
    }

    public boolean isOrderTypeI() {
        return orderTypeI;
    }

    public boolean isCashQtyOrderType() {
        return cashQtyOrderType;
    }

    public Double getAlgoPrice() {
        return algoPrice;
    }

    /** The order types the order type drop-down offers. */
    public List<OrderType> getOrderTypeChoices() {
        return orderTypeDropDown.getItemList();
    }

    /**
     * Writes the price into the field mapped for the current order type and marks it
     * user-modified. Types without a mapping, such as market, are ignored.
     */
    public void setPriceForOrderType(double price) {
        OrderTypeToken token = getOrderTypeToken();
        AbstractOrderEntryField<Double> priceField;
        if (token != null) {
            priceField = controlsByOrderType.get(token);
        } else {
            priceField = null;
        }
        if (priceField != null) {
            priceField.setValue(price);
            priceField.setModified(true);
            priceField.notifyChanged();
        }
    }

    /**
     * True at the first modified control, skipping the order type controls or the quantity when
     * asked. The third argument is not read.
     */
    @Override
    public boolean hasUserChanges(boolean ignoreOrderType, boolean ignoreQuantity, boolean unused) {
        for (OrderParamBase<?> param : this) {
            if (param.isModified() && (!ignoreOrderType || param != orderTypeDropDown && param != simplifiedOrderTypeControl)
                    && (!ignoreQuantity || param != quantityControl)) {
                return true;
            }
        }
        return false;
    }

    public AlgoPriceField getLimitPriceControl() {
        return limitPriceControl;
    }

    public BasePriceField getStopPriceControl() {
        return stopPriceControl;
    }

    public PriceCapInputItem getPriceCapControl() {
        return priceCapControl;
    }

    public boolean isUnsubmittedTrailLimit() {
        return isTrailLimitOrder() && !isWarningState() && getSubmitted();
    }

    public void setLimitPrice(double price) {
        limitPriceControl.setValueAndNotify(price);
    }

    /**
     * Parses the first space-separated word of the preview text. Double.MAX_VALUE is returned when
     * there is no header or no text.
     */
    public Double getPreviewValue() {
        Double noValue = Double.MAX_VALUE;
        OrderPreviewExpandHeader header = orderPreviewHeader;
        if (header == null) {
            return noValue;
        }
        TextView view = header.getPreviewText();
        if (view == null) {
            return noValue;
        }
        List<String> parts = StringUtils.split(view.getText().toString(), " ");
        return parts != null && !parts.isEmpty() ? NumberUtils.parseDoubleSafe(parts.get(0)) : noValue;
    }

    /**
     * In quick mode with no preview yet, both texts come from one fixed resource. Otherwise
     * getSliderTextRes picks the start and confirm texts.
     */
    public void updateConfirmSlider(TwsSlider slider) {
        slider.setStartText(AndroidResources.getString(isQuickMode() ? !getOrderHost().hasPreview() && !isPreviewExpanded() ? StringIds.ai : getSliderTextRes(false) : getSliderTextRes(false)));
        String text = AndroidResources.getString(isQuickMode() ? !getOrderHost().hasPreview() && !isPreviewExpanded() ? StringIds.ai : getSliderTextRes(true) : getSliderTextRes(true));
        slider.setSelectedText(text);
        slider.setContentDescription(text);
    }

    /**
     * Order data, when present, adjusts the raw control value; a new order returns it as is.
     */
    public Double getQuantity() {
        Double quantity = quantityControl.getValue();
        OrderData orderData = getOrderData();
        return orderData != null ? orderData.adjustQuantity(quantity) : quantity;
    }

    public void setQuantity(double quantity) {
        quantityControl.setModified(true);
        quantityControl.setValueAndNotify(Double.valueOf(quantity));
    }

    /**
     * In cash mode the amount is divided by the price. For example, 1000 at a price of 250 gives 4
     * shares. With no price or a zero price, the amount is returned unchanged.
     */
    public Double getShareQuantity() {
        Double quantity = getQuantity();
        if (quantity != null && isCashQuantity()) {
            Double price = getPrice();
            quantity = !CommonUtils2.isNullOrZero(price) ? quantity.doubleValue() / price.doubleValue() : quantity.doubleValue();
        }
        return quantity;
    }

    /**
     * Buy colours are used for side 'B' and sell colours for every other side.
     */
    public final void updatePreviewColors() {
        if (orderPreviewHeader == null) {
            return;
        }
        boolean isBuy = 'B' == getOrderHost().side();
        int textColor = isBuy ? buyTextColor : sellTextColor;
        orderPreviewHeader.setStatusTextColor(textColor);
        int color = isBuy ? buyColor : sellColor;
        orderPreviewHeader.setBodyColor(color);
    }

    /**
     * In simplified mode its own control decides. In algo mode the drop-down holds a strategy
     * token, so the real type is market or limit, taken from the rules' order types according to
     * algo market mode.
     */
    public OrderType getSelectedOrderType() {
        if (isSimplifiedModeActive()) {
            SimplifiedOrderTypeControl simplifiedControl = simplifiedOrderTypeControl;
            if (simplifiedControl != null) {
                return simplifiedControl.getValue();
            }
        }
        OrderTypeDropDown orderTypeDropDown = this.orderTypeDropDown;
        OrderType orderType;
        if (orderTypeDropDown != null) {
            orderType = orderTypeDropDown.getValue();
        } else {
            orderType = null;
        }
        OrderRulesResponse response = getRulesResponse();
        return response != null && orderType != null && orderType.getToken().getTokenType().isIbAlgo()
                ? OrderUtils.findOrderType(response.parseOrderTypes(true), getDropDownMode().isAlgoMarket() ? OrderTypeToken.marketToken : OrderTypeToken.limitToken)
                : orderType;
    }

    public void updatePreviewButton(FloatingActionButton button) {
        if (orderPreviewHeader == null) {
            return;
        }
        // The chevron points down while the preview is expanded.
        chevronDrawable.setDown(isPreviewExpanded());

        button.setImageDrawable(chevronDrawable);
        button.invalidate();
        updatePreviewColors();
    }

    /**
     * Searches only the drop-down's current item list, so a type that the rules did not offer
     * gives null.
     */
    public OrderType findOrderType(OrderTypeToken token) {
        if (token != null) {
            for (OrderType orderType : orderTypeDropDown.getItemList()) {
                if (token.equals(orderType.getToken())) {
                    return orderType;
                }
            }
        }
        return null;
    }

    public void setPriceCap(Double price) {
        priceCapControl.setValueAndNotify(price);
    }

    /**
     * Returns null until the rules are loaded. The quantity comes from the estimate control only
     * for crypto entries driven by the estimate. Algo market mode saves an empty limit price, and
     * the attach statuses are saved as hidden whenever attaching is not shown.
     */
    public OrderDataParcelable toParcelable() {
        OrderData orderData = getOrderData();
        boolean hasData = orderData != null && orderData.hasData();
        AccountParamItem accountControl = this.accountControl;
        AllocationAccount account;
        if (accountControl == null) {
            account = Control.getInstance().getAccount();
        } else {
            account = accountControl.getValue();
        }
        Double partialQuantity = partialQuantityControl.getValue();
        OrderType orderType = getSelectedOrderType();
        Boolean tifPrimaryFlag = tifControl.isOrthEnabled();
        Boolean tifSecondaryFlag = tifControl.isAlgoEnabled();
        Boolean profitTakerSecondaryFlag = profitTakerTifControl.isAlgoEnabled();
        Boolean stopLossSecondaryFlag = stopLossTifControl.isAlgoEnabled();
        ExchangeCapabilities tif = tifControl.getValue();
        AttachStopType stopType = stopTypeControl.getValue();
        ExchangeCapabilities profitTakerTif = profitTakerTifControl.getValue();
        ExchangeCapabilities stopLossTif = stopLossTifControl.getValue();
        Boolean profitTakerPrimaryFlag = profitTakerTifControl.isOrthEnabled();
        Boolean stopLossPrimaryFlag = stopLossTifControl.isOrthEnabled();
        OrderParamBase quantitySource;
        if (hasEstimatedQuantity() && getControlType() == BaseOrderEntryDataHolder.ControlType.ESTIMATED) {
            quantitySource = estimatedQuantityControl;
        } else {
            quantitySource = quantityControl;
        }
        String quantity = quantitySource.getValueText();
        return getRulesLoaded()
                ? new OrderDataParcelable().account(account != null ? account.getAccountNumber() : null).side(sideControl.getValueText())
                .partialQuantity(partialQuantity != null ? partialQuantity.toString() : null)
                .limitPrice(getDropDownMode().isAlgoMarket() ? "" : limitPriceControl.getValueText())
                .priceCap(priceCapControl.getValueText()).attribute(charFlagControl.getValueText())
                .orderType(OrderType.isDefault(orderType) ? null : orderType.getToken().getCode()).note(orderNoteControl.getValueText())
                .tifPrimaryFlag(tifPrimaryFlag != null ? tifPrimaryFlag.toString() : null).quantity(quantity)
                .trailPercent(trailPercentControl.getValueText()).percent(percentControl.getValueText())
                .backgroundColor(hasData ? (String) orderData.getBackgroundColor() : null).status(orderStatusControl.getValueText())
                .textColor(hasData ? (String) orderData.getTextColor() : null).stopPrice(stopPriceControl.getValueText())
                .timeInForce(tif != null ? tif.getExchange().getCode() : null).trailingAmount(trailingAmountControl.getValueText())
                .orderReference(hasData ? orderData.getOrderRef() : "")
                .groupId(hasData ? orderData.getOcaGroup() : "")
                .statusText(hasData ? (String) orderData.getStatusText() : null).targetPrice(targetPriceControl.getValueText())
                .attachedStopPrice(attachedStopPriceControl.getValueText())
                .attachedStopType(stopType != null ? stopType.orderTypeToken().getCode() : null)
                .attachedStopLimitPrice(attachedStopLimitPriceControl.getValueText()).offset(offsetControl.getValueText())
                .trailingUnit(trailingUnitControl.getValueText())
                .profitTakerTif(profitTakerTif != null ? profitTakerTif.getExchange().getCode() : null)
                .stopLossTif(stopLossTif != null ? stopLossTif.getExchange().getCode() : null)
                .profitTakerPrimaryFlag(profitTakerPrimaryFlag.toString())
                .stopLossPrimaryFlag(stopLossPrimaryFlag.toString()).orderId(hasData ? orderData.getOrderId() : null)
                .allocationMethod(allocationMethodControl.getValue() != null ? String.valueOf(allocationMethodControl.getValue().getKey()) : null)
                .pctChange(pctChangeControl.getValueText()).trailStopPrice(trailStopPriceControl.getValueText())
                .profitTakerStatus(canShowAttachOrders() ? profitTakerSection.getValueText() : AttachOrderDisplayStatus.Status.HIDDEN_CONTROLS.name())
                .stopLossStatus(canShowAttachOrders() ? stopLossSection.getValueText() : AttachOrderDisplayStatus.Status.HIDDEN_CONTROLS.name())
                .presetAppliedHidden(getPresetAppliedHidden()).decisionMaker(decisionMakerControl.getValueText())
                .tifSecondaryFlag(tifSecondaryFlag != null ? tifSecondaryFlag.toString() : null)
                .profitTakerSecondaryFlag(profitTakerSecondaryFlag != null ? profitTakerSecondaryFlag.toString() : null)
                .stopLossSecondaryFlag(stopLossSecondaryFlag != null ? stopLossSecondaryFlag.toString() : null)
                .manualTime(manualTimeControl.getValueText()).cashQuantity(Boolean.valueOf(isCashQuantity()))
                .locked(hasData ? orderData.isLocked() : false)
                .ibAlgoStrategy(getIbAlgoStrategy()).algoParams(algoParamsController.serializeParams())
                .timestamp(hasData ? orderData.getTimestamp() : null).expiry(hasData ? orderData.getExpiry() : null)
                .cancellable(hasData && orderData.isCancellable())
                : null;
    }

    /** Puts the control values that toParcelable saved back into their controls. */
    @Override
    public void restoreFromSavedState(OrderDataParcelable savedState) {
        restoreValue(partialQuantityControl, savedState.get(OrderDataParcelable.PARTIAL_QUANTITY));
        restoreValue(limitPriceControl, savedState.get(OrderDataParcelable.LIMIT_PRICE));
        restoreValue(priceCapControl, savedState.get(OrderDataParcelable.PRICE_CAP));
        restoreValue(charFlagControl, savedState.get(OrderDataParcelable.ATTRIBUTE));
        restoreValue(quantityControl, savedState.get(OrderDataParcelable.QUANTITY));
        restoreValue(trailPercentControl, savedState.get(OrderDataParcelable.TRAIL_PERCENT));
        restoreValue(percentControl, savedState.get(OrderDataParcelable.PERCENT));
        restoreValue(stopPriceControl, savedState.get(OrderDataParcelable.STOP_PRICE));
        restoreValue(trailingAmountControl, savedState.get(OrderDataParcelable.TRAILING_AMOUNT));
        restoreValue(targetPriceControl, savedState.get(OrderDataParcelable.TARGET_PRICE));
        restoreValue(attachedStopPriceControl, savedState.get(OrderDataParcelable.ATTACHED_STOP_PRICE));
        restoreValue(attachedStopLimitPriceControl, savedState.get(OrderDataParcelable.ATTACHED_STOP_LIMIT_PRICE));
        restoreValue(offsetControl, savedState.get(OrderDataParcelable.OFFSET));
        restoreValue(pctChangeControl, savedState.get(OrderDataParcelable.PCT_CHANGE));
        restoreValue(trailStopPriceControl, savedState.get(OrderDataParcelable.TRAIL_STOP_PRICE));
    }

    /** A saved text goes back through the control's own parsing; a missing one leaves the control as it is. */
    private static <T> void restoreValue(OrderParamBase<T> control, String text) {
        if (text != null) {
            control.setValue(control.parseValue(text));
        }
    }

    public void setStopPrice(Double price) {
        stopPriceControl.setValueAndNotify(price);
    }

    public final String getPresetAppliedHidden() {
        return presetPanel.getPresetAppliedHidden();
    }

    /**
     * True only when the order data lists the limit price field's name among its locked fields.
     */
    public boolean isLimitPriceLocked() {
        OrderData orderData = getOrderData();
        boolean locked = false;
        if (orderData != null && orderData.hasData()) {
            List list = (List) orderData.getLockedFields();
            if (!CommonUtils2.isEmptyCollection(list) && list.contains(limitPriceControl.getFieldName())) {
                locked = true;
            }
        }
        return locked;
    }

    /**
     * Quick mode takes its texts from the preview state. Otherwise the buy or sell texts are
     * chosen by side, and the confirm text replaces the start text for the description and the
     * selected text.
     */
    public void updateSlider(TwsSlider slider) {
        boolean isBuy = 'B' == getOrderHost().side();
        boolean quickMode = isQuickMode();
        int textRes;
        if (quickMode) {
            if (!getOrderHost().hasPreview() && !isPreviewExpanded()) {
                textRes = StringIds.ai;
            } else {
                textRes = StringIds.Kl;
            }
        } else if (isBuy) {
            textRes = StringIds.al;
        } else {
            textRes = StringIds.bl;
        }
        slider.setStartText(AndroidResources.getString(textRes));
        if (!quickMode) {
            if (isBuy) {
                textRes = StringIds.ln;
            } else {
                textRes = StringIds.nn;
            }
        }
        slider.setContentDescription(AndroidResources.getString(textRes));
        slider.setSelectedText(AndroidResources.getString(textRes));
        applySliderStyle(slider);
    }

    public void applyAttachedPreset(OrderRulesResponse response) {
        OrderRulesType type = response.getRulesType();
        // The preset is read from the current rules, not from the response; the response only says
        // which attached order the update is for. A profit taker takes the preset's limit price as
        // its target. A stop loss takes the stop type, the stop-limit price and the stop price,
        // skipping null prices.
        OrderRulesResponse currentRules = host.getOrderRules();
        OrderPreset preset;
        if (currentRules != null && currentRules.getIncrementRule() != null) {
            preset = currentRules.getIncrementRule().getPreset();
        } else {
            preset = null;
        }
        if (preset != null) {
            if (OrderRulesType.ATTACH_PROFIT_TAKER == type) {
                OrderPreset attachedPreset = preset.getProfitTakerPreset();
                if (attachedPreset != null) {
                    targetPriceControl.setValue(attachedPreset.getLimitPrice());
                }
            } else if (OrderRulesType.ATTACH_STOP_LOSS == type) {
                OrderPreset attachedPreset = preset.getStopLossPreset();
                if (attachedPreset != null) {
                    stopTypeControl.setValue(AttachStopType.get(attachedPreset.getOrderType().getCode()));
                    Double price = attachedPreset.getLimitPrice();
                    if (price != null) {
                        attachedStopLimitPriceControl.setValue(price);
                    }
                    Double stopPrice = attachedPreset.getStopPrice();
                    if (stopPrice != null) {
                        attachedStopPriceControl.setValue(stopPrice);
                    }
                }
            }
        }
    }

    public PresetInfoPanel getPresetPanel() {
        return presetPanel;
    }

    public void setTrailStopPrice(Double price) {
        trailStopPriceControl.setValueAndNotify(price);
    }

    /**
     * Both attached orders are attempted, the stop loss first. Their errors are joined with ", "
     * and thrown once under ATTACHED_ORDER_ERROR_PREFIX, so a single failure still reports the
     * other order's state.
     */
    public final void addBracketOrders(OrderRequest2 request) throws InvalidDataException {
        StringBuilder builder = new StringBuilder();
        try {
            request.addAttachedOrder(createStopLossRequest(request));
        } catch (InvalidDataException e) {
            builder.append(e.getMessage());
        }
        try {
            request.addAttachedOrder(createProfitTakerRequest(request));
        } catch (InvalidDataException e) {
            BaseUIUtil.appendSeparator(builder, ", ");
            builder.append(e.getMessage());
        }
        if (builder.length() > 0) {
            throw new InvalidDataException(ATTACHED_ORDER_ERROR_PREFIX + ":\n" + builder.toString());
        }
    }

    public CashQtyParamItem getQuantityControl() {
        return quantityControl;
    }

    /**
     * Marks the price cap as user-modified and notifies its listeners without changing its value.
     */
    public void markPriceCapChanged() {
        priceCapControl.setModified(true);
        priceCapControl.notifyChanged();
    }

    public void updateAccountDataSection() {
        View view = host.findViewById(ViewIds.E2);
        if (view != null) {
            // The section object is created on first use and dropped when the setting turns off,
            // so binding happens only while it is shown.
            if (TwsPersistentSettings.instance.isOrderEditAccountData()) {
                view.setVisibility(View.VISIBLE);
                if (accountDataSection == null) {
                    accountDataSection = new AccountDataSection(view);
                }
                accountDataSection.bindBaseCurrency(getAccount());
            } else {
                view.setVisibility(View.GONE);
                if (accountDataSection != null) {
                    accountDataSection = null;
                }
            }
        }
    }

    /**
     * Wraps any build failure under ATTACHED_ORDER_ERROR_PREFIX; on success the attached order is
     * added to the request.
     */
    public final void addProfitTaker(OrderRequest2 request) throws InvalidDataException {
        try {
            request.addAttachedOrder(createProfitTakerRequest(request));
            return;
        } catch (InvalidDataException e) {
            throw new InvalidDataException(ATTACHED_ORDER_ERROR_PREFIX + ":\n" + e.getMessage());
        }
    }

    public String getBuyingPowerMessage(OrderRulesResponse response, boolean useBuyingPower, boolean warn) {
        return OrderEntryUtils.buildBuyingPowerMessage(response, getPrice(), MANUAL_ORDER_TIME_WARNING, isCashQuantity(),
                isQuantityEditorInCash(), quantityControl.getValue(), useBuyingPower, warn, secType());
    }

    /**
     * A default allocation method of the new account replaces the current method. After that the
     * dependent rows recompute, and the host hears about the account.
     */
    public final void onAccountSelected() {
        AllocationAccount account = accountControl.getValue();
        host.showManualOrderTimeWarningDialog(account);
        accountChooserView.setAccount(account);
        if (account.getAllocationDetails() != null && account.getAllocationDetails().defaultMethod() != null) {
            allocationMethodControl.setValue(account.getAllocationDetails().defaultMethod());
        }
        allocationMethodControl.updateVisibility();
        pctChangeControl.updateVisibility();
        manualTimeControl.updateVisibility();
        manualTimeControl.setAccount(account);
        AccountDataSection section = accountDataSection;
        if (section != null) {
            section.bindBaseCurrency(account);
        }
        host.onAccountSelected(account);
        refreshQuantityLater();
    }

    public final boolean isExtraOrderAvailable() {
        // Extra orders are not offered in simplified mode.
        return isExtraOrderSupported() && !isSimplifiedModeActive();
    }

    public final void addStopLoss(OrderRequest2 request) throws InvalidDataException {
        try {
            request.addAttachedOrder(createStopLossRequest(request));
            return;
        } catch (InvalidDataException e) {
            throw new InvalidDataException(ATTACHED_ORDER_ERROR_PREFIX + ":\n" + e.getMessage());
        }
    }

    public Double getStopPrice() {
        return stopPriceControl.getValue();
    }

    /**
     * Null and the Double.MAX_VALUE sentinel are ignored. A non-zero limit price entered in algo
     * market mode switches to algo limit mode, unless an existing algo market order is being
     * modified.
     */
    public final void onLimitPriceChanged(Double limitPrice) {
        if (limitPrice != null && limitPrice.doubleValue() != Double.MAX_VALUE) {
            refreshQuantityLater();
            if (isTrailLimitOrder()) {
                // With linked prices and a stop price the offset follows from stop versus limit.
                // Otherwise the offset is cleared but still marked user-modified.
                Double stopPrice = stopPriceControl.getValue();
                Double offset = isPriceLinked() && stopPrice != null ? Double.valueOf(PriceValue.subtractReversed(host.side(), stopPrice.doubleValue(), limitPrice.doubleValue())) : null;
                offsetControl.setValue(offset);
                offsetControl.setModified(true);
            }
            if (limitPriceControl.isAlgoMarketOrder() && !CommonUtils2.isNullOrZero(limitPrice) && !isAlgoMarketModification()) {
                setDropDownMode(BaseOrderEntryDataHolder.OrderTypeDropDownMode.IbAlgoModeLimit);
            }
            syncQuantities(true);
        }
    }

    /**
     * The row shows while simplified mode is on or a message is set. In simplified mode the
     * summary lists the time in force, any enabled primary or algo attribute, and a valid display
     * size.
     */
    public final void updateSimplifiedInfo(SimplifiedModeState state) {
        boolean simplified = isSimplifiedModeActive();
        OrderEntryCallbacks entry = getOrderHost();
        int visibility;
        if (!simplified && simplifiedMessage == null) {
            visibility = View.GONE;
        } else {
            visibility = View.VISIBLE;
        }
        simplifiedModeContainer.setVisibility(visibility);
        simplifiedInfoText.setVisibility(visibility);
        StringBuilder builder = new StringBuilder();
        if (CommonUtils2.isNotEmpty(simplifiedMessage)) {
            if (simplified) {
                // In simplified mode the message is trimmed to join the summary. For example,
                // "Limit only." becomes "Limit only; ", and a message ending in a font tag gets
                // ";</font> " after its last word.
                boolean endsWithFont = simplifiedMessage.endsWith("</font>");
                String message;
                if (endsWithFont) {
                    message = simplifiedMessage.replace("</font>", "");
                } else {
                    message = simplifiedMessage;
                }
                builder.append(message.endsWith(".") ? message.substring(0, message.length() - 1) : message);
                builder.append(endsWithFont ? ";</font> " : "; ");
            } else {
                builder.append(simplifiedMessage);
            }
        }
        if (simplified) {
            builder.append(tifControl.getTitleView().getText() + ": " + CommonUtils2.nullToEmpty(tifControl.getValueText()));
            OrderType orderType = getSelectedOrderType();
            if (orderType != null && tifControl.isOrthEnabled() && isPrimaryTifAttributeAvailable(orderType, tifControl.getValue())) {
                builder.append(", ");
                builder.append(AndroidResources.getString(StringIds.ah));
                builder.append(": ");
                builder.append(AndroidResources.getString(StringIds.Io));
            }
            if (orderType != null && tifControl.isAlgoEnabled() && isSecondaryTifAttributeAvailable(orderType, tifControl.getValue())) {
                builder.append(", ");
                builder.append(AndroidResources.getString(StringIds.Vn));
                builder.append(": ");
                builder.append(AndroidResources.getString(StringIds.Io));
            }
            if (orderType != null && orderType.hasDisplaySize() && partialQuantityControl.isValid()) {
                builder.append(", ");
                builder.append(partialQuantityControl.getTitleView().getText() + ": " + partialQuantityControl.getValueText());
            }
        }
        simplifiedInfoText.setText(Html.fromHtml(LocalizedStrings.toHtml(builder.toString())));
        // INIT_STAGE runs from the constructor and skips the host refresh.
        if (state != SimplifiedModeState.INIT_STAGE) {
            entry.checkButtons();
            entry.syncPageConfigMenu();
        }
    }

    /**
     * Posts the clamp to the scroll view's handler. When the view has no handler, as when it is
     * not attached to a window, it clamps at once.
     */
    public void clampPartialQuantityLater() {
        Handler handler = getScrollView().getHandler();
        Runnable runnable = () -> clampPartialQuantity();
        if (handler != null) {
            handler.post(runnable);
        } else {
            runnable.run();
        }
    }

    /**
     * Relative orders send the trailing stop field and other orders the stop price. A hidden field
     * gives null.
     */
    public final Double getAuxPrice() {
        boolean relative = isRelativeOrder();
        Double noValue = null;
        if (relative) {
            return trailStopPriceControl.isVisible() ? trailStopPriceControl.getValue() : noValue;
        }
        return stopPriceControl.isVisible() ? stopPriceControl.getValue() : noValue;
    }

    /**
     * For a trailing stop limit order with linked prices and a stop price, the limit price is the
     * stop price moved by the offset along the side. Without them the limit price is cleared but
     * still marked modified.
     */
    public final void onOffsetChanged(Double offset) {
        if (offset != null && offset.doubleValue() != Double.MAX_VALUE && isTrailLimitOrder()) {
            Double stopPrice = stopPriceControl.getValue();
            Double limitPrice = isPriceLinked() && stopPrice != null ? Double.valueOf(PriceValue.addOrSubtract(host.side(), stopPrice.doubleValue(), offset.doubleValue())) : null;
            limitPriceControl.setValue(limitPrice);
            limitPriceControl.setModified(true);
        }
    }

    /**
     * Stores the veto and reapplies simplified mode, so the controls and the button follow it at
     * once.
     */
    public void setSimplifiedModeAllowed(boolean allowed) {
        simplifiedModeAllowed.set(allowed);
        applySimplifiedMode(SimplifiedModeState.UPDATE);
    }

    /**
     * Only for crypto. Limit-price types and market put the primary header first. Every other type
     * puts the estimate header first, both directly after the header slot.
     */
    public final void arrangeQuantityHeaders() {
        if (!SecType.isCrypto(secType())) {
            return;
        }
        ViewGroup parent = (ViewGroup) headerSlot.getParent();
        parent.removeView(primaryHeader);
        parent.removeView(secondaryHeader);
        int indexOfChild = parent.indexOfChild(headerSlot);
        side();
        OrderTypeToken token = getOrderTypeToken();
        if (!(token != null && token.isLimitPriceType()) && token != OrderTypeToken.marketToken) {
            View first = secondaryHeader;
            indexOfChild++;
            parent.addView(first, indexOfChild);
            parent.addView(primaryHeader, indexOfChild + 1);
        } else {
            View first = primaryHeader;
            indexOfChild++;
            parent.addView(first, indexOfChild);
            parent.addView(secondaryHeader, indexOfChild + 1);
        }
    }

    /**
     * The market warning texts are used only when the security type needs that warning, the ticket
     * is in warning state and the user has not changed anything yet.
     */
    public final int getSliderTextRes(boolean confirm) {
        boolean warningNeeded = OrderUtils.needsMarketWarning(secType()) && isWarningState();
        if (!isInteractive() && warningNeeded) {
            return confirm ? StringIds.Kl : StringIds.Zk;
        }
        return confirm ? StringIds.On : StringIds.Yk;
    }

    /**
     * After a preview update the price panel is shown only while the preview is collapsed.
     */
    public void updateOrderPreview(OrderPreview.OrderPreviewResponse state, BuyingPowerInfo buyingPowerInfo) {
        OrderPreviewExpandHeader header = orderPreviewHeader;
        if (header != null) {
            header.updatePreview(state, buyingPowerInfo, getRulesResponse());
            getOrderHost().setPricePanelVisibility(!orderPreviewHeader.isExpanded());
        }
    }

    public boolean isSimplifiedModeAllowed() {
        return simplifiedModeAllowed.get();
    }

    /**
     * Null without a strategy code or when no host strategy has that id.
     */
    public IbAlgos.Strategy getSelectedStrategy() {
        String strategyId = getIbAlgoStrategy();
        return CommonUtils2.isEmpty(strategyId) ? null : findStrategy(host.getIbAlgoStrategies(), strategyId);
    }

    /**
     * With linked prices only the first four steps run. Otherwise fields of the old type are
     * cleared. With rules and no user edits besides order type and quantity, rules are requested
     * once price fields turn out invalid. Without rules, a relative order derives its trailing
     * stop from the limit price, and a non-positive result clears it.
     */
    public final void onOrderTypeChanged() {
        updateCryptoQuantityMode();
        refreshQuantityLater();
        getOrderHost().requestClarification();
        updateSimplifiedInfo(SimplifiedModeState.UPDATE);
        if (isPriceLinked()) {
            return;
        }
        resetTrailLimitPrices();
        resetStopPriceForTrail();
        clearOrderTypeFields();
        if (isRulesEnabled()) {
            if (!hasUserChanges(true, true, false)) {
                postNow(new Runnable() {
                    @Override
                    public void run() {
                        if (hasInvalidPriceFields()) {
                            host.requestSecondaryRules(OrderRulesType.ORDER_TYPE_CHANGE);
                        }
                    }
                });
            }
        } else if (isRelativeOrder()) {
            double trailStopPrice = PriceValue.relativePrice(host.side(), limitPriceControl.getValue());
            trailStopPriceControl.setValue(trailStopPrice <= 0.0 ? null : Double.valueOf(trailStopPrice));
        }
        if (!openStrategyIfNoParams()) {
            setAlgoParams(algoParamsController.refreshParams(isNewOrder()));
        }
        quantityControl.refreshRules();
        CashQtyParamItem estimated = estimatedQuantityControl;
        if (estimated != null) {
            estimated.refreshRules();
        }
        updateTifControl(getOrderHost().getOrderRules());
        tifControl.refreshDefaultTif();
    }

    /**
     * An empty or missing token list from the time in force means no restriction, so the whole
     * drop-down list is returned.
     */
    public List<OrderType> getOrderTypesForTif() {
        List<OrderTypeToken> allowedTokens = ((ExchangeCapabilities) tifControl.getValue()).getOrderTypeTokens();
        if (!CommonUtils2.isEmptyCollection(allowedTokens)) {
            ArrayList<OrderType> result = new ArrayList<>();
            for (OrderType orderType : orderTypeDropDown.getItemList()) {
                if (allowedTokens.contains(orderType.getToken())) {
                    result.add(orderType);
                }
            }
            return result;
        }
        return orderTypeDropDown.getItemList();
    }

    /**
     * Destroys every registered control, then the preview header and the account chooser when they
     * exist.
     */
    @Override
    public void destroy() {
        Iterator iterator = iterator();
        while (iterator.hasNext()) {
            ((OrderParamBase) iterator.next()).destroy();
        }
        OrderPreviewExpandHeader header = orderPreviewHeader;
        if (header != null) {
            header.destroy();
        }
        AccountChooserView chooserView = accountChooserView;
        if (chooserView != null) {
            chooserView.destroy();
        }
    }

    /**
     * The allocation method matters only for a group account; any other account gives null.
     */
    public AllocationMethods getAllocationMethod() {
        return isGroupAccount() ? allocationMethodControl.getValue() : null;
    }

    public TimeInForce getTif() {
        ExchangeCapabilities tifOption = tifControl.getValue();
        return tifOption != null ? tifOption.getExchange() : null;
    }

    /**
     * Only the switch turning on acts; turning it off leaves the settings in place.
     */
    public final void onProfitTakerToggled(Boolean enabled) {
        if (enabled) {
            enableProfitTaker();
        }
    }

    /**
     * These types price their limit through an offset; adjustStopForTrailing passes the flag on to
     * PriceValue.
     */
    public final boolean isOffsetBasedOrder() {
        OrderTypeToken token = getOrderTypeToken();
        return token == OrderTypeToken.RELATIVE_LIMIT || token == OrderTypeToken.relativeToken || token == OrderTypeToken.trailingLitToken
                || token == OrderTypeToken.trailingMitToken;
    }

    @Override
    public AllocationAccount getAccount() {
        AccountParamItem accountControl = this.accountControl;
        return accountControl != null ? accountControl.getValue() : null;
    }

    /**
     * The extra order row shows while it is available and collapsed, and the info panel while it
     * is available and expanded. The drop-down items are refreshed because they depend on extra
     * order support.
     */
    public void updateExtraOrderControls() {
        boolean available = isExtraOrderAvailable();
        AttachOrderController controller = extraOrderController;
        controller.setVisible(available && !controller.isExpanded());
        extraOrderInfoControl.setVisible(available && extraOrderController.isExpanded());
        orderTypeDropDown.getDropDownController().refreshItems();
    }

    public Object getLimitPriceRaw() {
        return limitPriceControl.getValue();
    }

    public Object getLimitPriceValue() {
        return getLimitPriceRaw();
    }

    public Object getStopPriceValue() {
        return getStopPriceRaw();
    }

    public Object getTriggerPriceValue() {
        return getTrailStopPriceRaw();
    }

    public Object getPriceCapValue() {
        return getPriceCapRaw();
    }

    /**
     * updateType is true for user edits of the quantity, and then records that the quantity drives
     * the entry. A positive partial quantity above the share quantity is lowered to it before the
     * host hears of the new quantity.
     */
    public final void onQuantityChanged(boolean updateType) {
        if (updateType) {
            setControlType(quantityControl.getControlType());
        }
        Double partialQuantity = partialQuantityControl.getValue();
        Double quantity = getShareQuantity();
        if (partialQuantity != null && quantity != null && !CommonUtils2.isNotPositive(partialQuantity) && partialQuantity > quantity) {
            partialQuantityControl.setValue(quantity);
        }
        host.onQuantityChanged(quantity);
        quantityControl.updateLabel(getRulesResponse());
        CashQtyParamItem estimated = estimatedQuantityControl;
        if (estimated != null) {
            estimated.updateLabel(getRulesResponse());
        }
        showSharesAdIfNeeded();
        if (estimatedQuantityControl != null) {
            BaseTwsPlatform.post(() -> syncEstimatedQuantity(updateType));
        }
        updateSimplifiedInfo(SimplifiedModeState.UPDATE);
    }

    /**
     * Only for crypto, and mode switches only for new orders. On the buy side, market in shares
     * switches to cash and limit in cash switches to shares; on the sell side, cash switches to
     * shares. The headers and labels are refreshed in either case.
     */
    public final void updateCryptoQuantityMode() {
        if (!SecType.isCrypto(secType())) {
            return;
        }
        OrderTypeToken token = getOrderTypeToken();
        boolean cashQuantity = isCashQuantity();
        char side = side();
        if (isNewOrder()) {
            if (side == 'B') {
                if (OrderTypeToken.marketToken == token && !cashQuantity || OrderTypeToken.limitToken == token && cashQuantity) {
                    CommonUtils2.logMessage(String.format("Crypto %s changed to %s switching QTY mode to %s",
                            Character.valueOf(side), token, !cashQuantity ? "CASH Qty" : "Shares Qty"));
                    toggleCashQuantity();
                }
            } else if (side == 'S' && cashQuantity) {
                toggleCashQuantity();
            }
        }
        arrangeQuantityHeaders();
        quantityControl.updateLabel(getRulesResponse());
        CashQtyParamItem estimated = estimatedQuantityControl;
        if (estimated != null) {
            estimated.updateLabel(getRulesResponse());
        }
    }

    /**
     * A missing price leaves the section alone. Otherwise the attach group opens, the switch
     * status is set from the limit type for a profit taker or the stop type for a stop loss, and
     * the price is written, each step marked user-modified.
     */
    public final void applyAttachedOrder(boolean profitTaker, AttachOrderSwitchController section, BasePriceField priceField, Double price) {
        if (!PriceValue.isMissing(price)) {
            attachOrdersController.setExpanded(true);
            attachOrdersController.setModified(true);
            section.setValue(AttachOrderDisplayStatus.fromToken(profitTaker ? DEFAULT_ORDER_TYPE : AttachStopType.STOP.orderTypeToken()));
            section.setModified(true);
            priceField.setValue(price);
            priceField.setModified(true);
            if (!profitTaker) {
                stopTypeControl.setValue(AttachStopType.STOP);
                stopTypeControl.setModified(true);
            }
        }
    }

    public Object getPriceCapRaw() {
        return priceCapControl.getValue();
    }

    public void refreshAccount() {
        updateUi();
        AccountParamItem accountControl = this.accountControl;
        if (accountControl != null) {
            accountControl.refresh();
        }
        updateAttachOrdersVisibility();
    }

    /**
     * A user toggle: the mode flips, the quantity counts as modified and the preview collapses.
     */
    public void toggleCashQuantity() {
        setCashQuantityMode(!isCashQuantity());
        quantityControl.setModified(true);
        collapsePreview();
    }

    /**
     * When either price is present, both sections are tried, and each skips a missing price.
     * Simplified mode is then vetoed, since the attach sections do not show in it.
     */
    public void applyAttachedPrices(Double targetPrice, Double stopPrice) {
        if (!PriceValue.isMissing(targetPrice) || !PriceValue.isMissing(stopPrice)) {
            applyAttachedOrder(true, profitTakerSection, targetPriceControl, targetPrice);
            applyAttachedOrder(false, stopLossSection, attachedStopPriceControl, stopPrice);
            if (Control.getInstance().getAllowedFeatures().simplifiedModeSupported() && isSimplifiedModeActive()) {
                simplifiedModeAllowed.set(false);
                applySimplifiedMode(SimplifiedModeState.UPDATE);
            }
        }
        host.checkButtons();
    }

    public Object getStopPriceRaw() {
        return stopPriceControl.getValue();
    }

    public final void onStopLossToggled(Boolean enabled) {
        if (enabled) {
            enableStopLoss();
        }
    }

    /**
     * Maps an ordinal back to its state; an ordinal that matches no state does nothing.
     */
    public void switchSimplifiedMode(int stateOrdinal) {
        for (SimplifiedModeState state : SimplifiedModeState.values()) {
            if (state.ordinal() == stateOrdinal) {
                applySimplifiedModeSwitch(state);
            }
        }
    }

    /**
     * Does nothing while the quantity can't be edited. For crypto in cash mode the value goes to
     * the estimate field. A non-crypto ticket in cash mode first switches back to shares.
     */
    public void setQuantityValue(double quantity) {
        if (quantityControl.canEditQty()) {
            if (hasEstimatedQuantity()) {
                if (isCashQuantity()) {
                    CashQtyParamItem estimated = estimatedQuantityControl;
                    if (estimated != null) {
                        estimated.setValueAndNotify(Double.valueOf(quantity));
                    }
                } else {
                    quantityControl.setValueAndNotify(Double.valueOf(quantity));
                }
            } else {
                if (isCashQuantity()) {
                    toggleCashQuantity();
                }
                quantityControl.setValueAndNotify(Double.valueOf(quantity));
            }
        }
    }

    public Object getTrailStopPriceRaw() {
        return trailStopPriceControl.getValue();
    }

    public final void onStopTypeChanged() {
        // Without rules nothing happens here. With rules, a check posted through postNow asks for
        // stop loss rules if the stop price fields are still invalid.
        if (isRulesEnabled()) {
            postNow(new Runnable() {
                @Override
                public void run() {
                    if (isStopPriceInvalid()) {
                        host.requestSecondaryRules(OrderRulesType.ATTACH_STOP_LOSS);
                    }
                }
            });
        }
    }

    /**
     * When OrderData.SimplifiedRules rejects the current attach switches, order type, side or
     * strategy, entering simplified mode first asks through dialog 166, whose bundle carries the
     * state's ordinal. Otherwise the switch applies at once.
     */
    public final void requestSimplifiedModeSwitch(SimplifiedModeState state) {
        AppSettings settings = UserPersistentStorage.getInstance();
        if (Control.getInstance().getAllowedFeatures().simplifiedModeSupported() && settings != null) {
            boolean removesAttachedOrders = !OrderData.SimplifiedRules.isSupported(profitTakerSection.isSwitchChecked() || stopLossSection.isSwitchChecked(),
                    getSelectedOrderType(), side(), getIbAlgoStrategy());
            if (!isSimplifiedModeActive() && removesAttachedOrders) {
                Bundle bundle = new Bundle();
                bundle.putInt("atws.activity.order.entry.switch.view", state.ordinal());
                getOrderHost().getActivity().showDialog(166, bundle);
            } else {
                applySimplifiedModeSwitch(state);
            }
        }
    }

    @Override
    public OrderType getOrderType() {
        return getSelectedOrderType();
    }

    /**
     * Resumes the view binder of every control, as the other order entry holders do.
     */
    @Override
    public void run2() {
        // Only controls that have a binder are resumed.
        for (OrderParamBase<?> param : this) {
            OrderFieldsPanel binder = param.getBinder();
            if (binder != null) {
                binder.onResume();
            }
        }
    }

    @Override
    public boolean isModifiable() {
        // A new order, with no data, counts as modifiable.
        OrderData orderData = getOrderData();
        return orderData == null || orderData.isModifiable();
    }

    @Override
    public boolean validateFields(boolean modify, boolean acknowledgeWarning, boolean preview) {
        // All three arguments are ignored; the result depends only on the error text and the
        // visible price fields.
        return CommonUtils2.isEmpty(buildErrorMessage()) && !hasInvalidPriceFields();
    }

    @Override
    public void setDropDownMode(BaseOrderEntryDataHolder.OrderTypeDropDownMode mode) {
        // Unlike switchOrderTypeMode, a mode change here marks the drop-down modified.
        applyOrderTypeMode(mode, true);
    }

    /**
     * No switch on, or a null type, adds nothing. Otherwise each case builds its attached orders
     * and may throw InvalidDataException.
     */
    public final void addAttachedOrders(OrderRequest2 request) throws InvalidDataException {
        AttachOrderType type = getAttachOrderType(profitTakerSection, stopLossSection);
        if (type != null && type != AttachOrderType.NONE) {
            switch (type) {
                case PROFIT_TAKER:
                    addProfitTaker(request);
                    break;
                case STOP_LOSS:
                    addStopLoss(request);
                    break;
                case BRACKET:
                    addBracketOrders(request);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * An invalid control contributes null, so bad input never reaches a request.
     */
    public final Object getValidValue(OrderParamBase param) {
        return param.isValid() ? param.getValue() : null;
    }

    /**
     * Recomputing through the limit price handler refreshes the offset of a linked, not yet
     * submitted trailing stop limit order.
     */
    public final void onStopPriceChanged() {
        if (isTrailLimitOrder() && isPriceLinked() && !getSubmitted()) {
            onLimitPriceChanged(limitPriceControl.getValue());
        }
    }

    /**
     * When the displayed mode matches the stored setting, the setting is flipped. When they
     * differ, the setting is on while the mode is held off. The veto is lifted, and only a switch
     * from outside also flips the setting.
     */
    public final void applySimplifiedModeSwitch(SimplifiedModeState state) {
        AppSettings settings = UserPersistentStorage.getInstance();
        boolean active = isSimplifiedModeActive();
        boolean stored = settings.isSimplifiedOrderEntry();
        if (active == stored) {
            settings.setSimplifiedOrderEntry(!stored);
        } else {
            simplifiedModeAllowed.set(true);
            if (state == SimplifiedModeState.SWITCH_OUTSIDE) {
                settings.setSimplifiedOrderEntry(!stored);
            }
        }
        onSimplifiedModeSwitched(state);
    }

    /**
     * @return the security type of the contract the order is for
     */
    public SecType secType() {
        Record record = host.getRecord();
        return record != null ? SecType.fromCode(record.getSecType()) : null;
    }

    /**
     * Crypto orders have a second, estimated quantity next to the entered one.
     */
    public boolean hasEstimatedQuantity() {
        return SecType.isCrypto(secType());
    }

    /**
     * @return the data of the existing order being edited, null for a new order
     */
    public OrderData getOrderData() {
        return orderData;
    }

    public void setOrderData(OrderData orderData) {
        this.orderData = orderData;
    }

    /**
     * @return true when the order being edited is locked; a new order never is
     */
    public boolean isLockedOrder() {
        OrderData orderData = getOrderData();
        return orderData != null && orderData.isLocked();
    }

    /**
     * @return the order type the edited order had when it was loaded, null for a new order
     */
    public OrderTypeToken getOriginalOrderType() {
        OrderData orderData = getOrderData();
        return orderData != null ? toTypeToken(orderData.getOrderType()) : null;
    }

    /**
     * @return the preset of the current rules, null while there are no rules
     */
    public OrderPreset getPreset() {
        OrderPresets presets = getRulesInfo();
        return presets != null ? presets.getPreset() : null;
    }

    /** Whether the current rules carry a preset to fill the fields from. */
    public boolean hasPresetValue() {
        return getPreset() != null;
    }


    /**
     * @return true while the order quantity is given as a cash amount rather than a number of
     * units
     */
    public boolean isCashQuantity() {
        return cashQuantity;
    }

    public Object getQuantityMode() {
        return quantityMode;
    }

    public void setQuantityMode(Object quantityMode) {
        this.quantityMode = quantityMode;
    }

    public void setCashQuantity(boolean cashQuantity) {
        this.cashQuantity = cashQuantity;
    }

    public boolean isQuantityEditorInCash() {
        return quantityControl.isCashQtyMode();
    }

    @Override
    public boolean isRestrictedOrderType() {
        return !getOrderTypeToken().isAvailable();
    }

    public void setAttachOrdersExpanded(boolean expanded) {
        attachOrdersController.setExpanded(expanded);
    }

    /**
     * True only when order data is present and lists at least one locked field.
     */
    public boolean hasLockedFields() {
        OrderData orderData = getOrderData();
        if (orderData != null && orderData.hasData()) {
            List list = (List) orderData.getLockedFields();
            if (list != null && !list.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Acts only in warning state, and neither value is read: the order types are reapplied from
     * the rules and the clarification is requested again.
     */
    public final void onTifChanged(ExchangeCapabilities newValue, ExchangeCapabilities oldValue) {
        if (!isWarningState()) {
            return;
        }
        orderTypeDropDown.updateFromRules(getOrderHost().getOrderRules(), getDropDownMode(), isPriceLinked());
        updateSimplifiedInfo(SimplifiedModeState.UPDATE);
        getOrderHost().requestClarification();
    }

    /**
     * Crypto syncs the two quantity fields without changing who drives them. Other types refresh
     * the main field's estimate.
     */
    public void updateEstimatedQuantity() {
        if (hasEstimatedQuantity()) {
            syncQuantities(false);
        } else {
            quantityControl.refreshEstimate();
        }
        showSharesAdIfNeeded();
        updateCashQuantityBlink();
    }

    public boolean isAttachOrdersExpanded() {
        return attachOrdersController.isExpanded();
    }

    /**
     * True only when order data lists locked fields and every given description's name is among
     * them. An empty description list with some locked fields gives true.
     */
    public boolean areFieldsLocked(List<FixTags.FixTagDescription> descriptions) {
        OrderData orderData = getOrderData();
        if (orderData != null && orderData.hasData()) {
            List lockedFields = (List) orderData.getLockedFields();
            if (lockedFields != null && !lockedFields.isEmpty()) {
                for (FixTags.FixTagDescription description : descriptions) {
                    if (!lockedFields.contains(description.getName())) {
                        return false;
                    }
                }
                return true;
            }
        }
        return false;
    }

    public final void onTrailingAmountChanged(Double newAmount, Double oldAmount) {
        String unit = trailingUnitControl.getValue();
        // An amount change keeps the unit, so the old and new units are the same.
        adjustStopForTrailing(newAmount, oldAmount, unit, unit);
    }

    /**
     * With the setting off, the veto is always lifted. With it on, an edited order is allowed only
     * when canEnterSimplifiedMode says so, while a new order keeps the current veto.
     */
    public void updateSimplifiedModeAvailability() {
        AppSettings settings = UserPersistentStorage.getInstance();
        if (Control.getInstance().getAllowedFeatures().simplifiedModeSupported() && settings != null) {
            if (!settings.isSimplifiedOrderEntry()) {
                simplifiedModeAllowed.set(true);
            } else if (getOrderData() != null) {
                simplifiedModeAllowed.set(canEnterSimplifiedMode());
            }
            applySimplifiedMode(SimplifiedModeState.UPDATE);
        }
    }

    @Override
    public boolean isManualOrderTimeSupported() {
        return AllocationAccount.supportsManualOrderTime(getAccount());
    }

    public final boolean shouldBlinkCashQuantity() {
        // Blinks only for a new, non-crypto order in shares mode, with the feature flag on and a
        // cash quantity available.
        return !hasEstimatedQuantity() && FeaturesHelper.getInstance().isEnabled("CASH_QTY_BLINK")
                && quantityControl.isCashQtyAvailable() && !isCashQuantity() && isNewOrder();
    }

    public void setExtraOrderExpanded(boolean expanded) {
        // Does nothing when extra orders are not available, so the panel can't open in simplified
        // mode.
        if (isExtraOrderAvailable()) {
            extraOrderController.setExpanded(expanded);
            extraOrderInfoControl.setVisible(expanded);
        }
    }

    /**
     * Only for linked prices on a trailing order whose old amount is non-zero. When the trailing
     * amount or unit changes, the stop price is re-derived through PriceValue's percent helpers,
     * then rounded and parsed back through the stop price rule. Without a rule, the new stop price
     * stays null and nothing changes.
     */
    public final void adjustStopForTrailing(Double newAmount, Double oldAmount, String newUnit, String oldUnit) {
        if (isPriceLinked() && isTrailingOrder() && oldAmount != null && !CommonUtils2.isNullOrZero(oldAmount)) {
            Double stopPrice = stopPriceControl.getValue();
            char side = host.side();
            Double newStopPrice;
            if (stopPrice != null && !CommonUtils2.isNullOrZero(stopPrice) && oldUnit != null
                    && PriceValue.isTrailingChange(stopPrice, oldAmount, newAmount, oldUnit, newUnit)) {
                boolean offsetBased = isOffsetBasedOrder();
                boolean rounded = isRoundedOrderType();
                Double adjusted = PriceValue.amountFromPercent(PriceValue.priceFromPercent(oldAmount, stopPrice, oldUnit, rounded, offsetBased, side),
                        newAmount, newUnit, rounded, offsetBased, side);
                PriceRule priceRule = stopPriceControl.getPriceRule();
                newStopPrice = null;
                PriceValue roundedValue;
                if (priceRule != null) {
                    roundedValue = priceRule.round(adjusted);
                } else {
                    roundedValue = null;
                }
                PriceValue parsedValue;
                if (roundedValue != null) {
                    parsedValue = priceRule.parse(roundedValue.toString());
                } else {
                    parsedValue = null;
                }
                if (parsedValue != null) {
                    newStopPrice = parsedValue.toDouble();
                }
            } else {
                newStopPrice = stopPrice;
            }
            // A real change of stop price is written as a user edit. A shown limit price then
            // follows it, either stop plus offset along the side or shifted by the same
            // difference. For example, stop 100 to 98 moves limit 101 to 99.
            if (newStopPrice != null && !CommonUtils2.isNullOrZero(newStopPrice) && !CommonUtils2.equalObjects(stopPrice, newStopPrice)) {
                stopPriceControl.setValue(newStopPrice);
                stopPriceControl.setModified(true);
                stopPriceControl.notifyChanged();
                Double limitPrice = limitPriceControl.getValue();
                if (hasLimitPriceField() && limitPrice != null && limitPrice.doubleValue() != Double.MAX_VALUE) {
                    Double offset = offsetControl.getValue();
                    double newLimitPrice;
                    if (offset != null && !CommonUtils2.isNullOrZero(offset)) {
                        newLimitPrice = PriceValue.addOrSubtract(side, newStopPrice, offset);
                    } else {
                        newLimitPrice = limitPrice + newStopPrice - stopPrice;
                    }
                    if (!CommonUtils2.isUndefinedPrice(newLimitPrice) && !CommonUtils2.equalObjects(limitPrice, newLimitPrice)) {
                        limitPriceControl.setValue(newLimitPrice);
                        limitPriceControl.setModified(true);
                        limitPriceControl.notifyChanged();
                    }
                }
            }
        }
    }

    /**
     * Pushes the mode to every control, then the button text and visibility. In simplified mode,
     * outside the constructor, the simplified picker takes the rules' order types and the
     * drop-down's filter.
     */
    public final void applySimplifiedMode(SimplifiedModeState state) {
        boolean simplified = isSimplifiedModeActive();
        Iterator iterator = iterator();
        while (iterator.hasNext()) {
            ((OrderParamBase) iterator.next()).setSimplifiedMode(simplified);
        }
        OrderEntryCallbacks entry = getOrderHost();
        simplifiedModeButton.setText(simplified ? StringIds.Sk : StringIds.Qk);
        simplifiedModeButton.setVisibility(canSwitchSimplifiedMode() ? View.VISIBLE : View.GONE);
        if (simplified) {
            if (state != SimplifiedModeState.INIT_STAGE) {
                OrderRulesResponse response = entry.getOrderRules();
                List<OrderType> orderTypes;
                if (response != null) {
                    orderTypes = toList(response.parseOrderTypes(true));
                } else {
                    orderTypes = null;
                }
                simplifiedOrderTypeControl.setValueListener(orderTypeDropDown.getItemFilter());
                if (!CommonUtils2.isEmptyCollection(orderTypes)) {
                    simplifiedOrderTypeControl.setOrderTypes(orderTypes);
                }
            }
            // A switch copies the drop-down's type into the simplified control with the callback
            // disabled. If the effective type changed, the order type handling is posted.
            if (state.isSwitch()) {
                managedOrderChangeCallback.disable();
                OrderType previousType = orderTypeDropDown.getValue();
                simplifiedOrderTypeControl.setValue(orderTypeDropDown.getValue());
                managedOrderChangeCallback.enable();
                if (!CommonUtils2.equalObjects(previousType, getSelectedOrderType())) {
                    postNow(() -> onSimplifiedOrderTypeSwitched());
                }
                simplifiedOrderTypeControl.setModified(orderTypeDropDown.isModified());
            }
            // Simplified mode has no algo types, so algo mode falls back to basic. The limit price
            // is then set to itself so that listeners recompute.
            if (getDropDownMode().ibAlgo()) {
                setDropDownMode(BaseOrderEntryDataHolder.OrderTypeDropDownMode.BasicMode);
                AlgoPriceField limitPriceControl = this.limitPriceControl;
                limitPriceControl.setValueAndNotify(limitPriceControl.getValue());
            }
        } else {
            // Leaving simplified mode copies the chosen type and its modified flag back to the
            // drop-down.
            if (state.isSwitch()) {
                orderTypeDropDown.setValue(simplifiedOrderTypeControl.getValue());
                orderTypeDropDown.setModified(simplifiedOrderTypeControl.isModified());
            }
            orderTypeDropDown.notifyChanged();
        }
        simplifiedOrderTypeControl.updateVisibility();
        orderTypeDropDown.updateVisibility();
        updateExtraOrderControls();
        updateAttachOrdersVisibility();
        PresetInfoPanel presetPanel = this.presetPanel;
        if (presetPanel != null) {
            presetPanel.updateVisibility();
        }
        updateSimplifiedInfo(state);
    }

    /**
     * Needs the feature flags, a fractional record, a shares-mode editor and a new order, plus
     * either cash mode or a fraction suggestion that is exactly TRUE.
     */
    public final boolean shouldShowSharesAd() {
        return FeaturesHelper.getInstance().isFractionsAdAllowed() && FeaturesHelper.getInstance().isEnabled("FRAC_SHARES")
                && host.getRecord() != null && Boolean.TRUE.equals(host.getRecord().getFractional()) && !quantityControl.isCashQtyMode()
                && (isCashQuantity() || shouldSuggestFractions() == Boolean.TRUE) && isNewOrder();
    }

    public boolean isExtraOrderExpanded() {
        return extraOrderController.isExpanded();
    }

    public final void onTrailingUnitChanged(String newUnit, String oldUnit) {
        Double amount = trailingAmountControl.getValue();
        adjustStopForTrailing(amount, amount, newUnit, oldUnit);
    }

    public final void onSimplifiedModeSwitched(SimplifiedModeState state) {
        // After a switch, the attach group, visibility, locks and quantity hints all follow the
        // new mode.
        applySimplifiedMode(state);
        attachGroupController.setSimplifiedMode(isSimplifiedModeActive());
        refreshControls();
        updateUi();
        refreshQuantityLater();
    }

    /**
     * Builds an order request from the current controls without validation, which gives null when
     * it can't be built. PriceCapCalculator then resolves the price from that request, the record
     * or snapshot, and the rules.
     */
    public Double getPrice() {
        OrderEntryCallbacks entry = getOrderHost();
        OrderRulesResponse noRules = null;
        Record recordOrSnapshot;
        if (entry != null) {
            recordOrSnapshot = entry.getRecordOrSnapshot();
        } else {
            recordOrSnapshot = null;
        }
        return PriceCapCalculator.resolveOrderPrice(recordOrSnapshot, tryBuildOrderRequest(recordOrSnapshot != null ? recordOrSnapshot.getConidEx() : null),
                entry != null ? entry.getOrderRules() : noRules);
    }

    @Override
    public OrderEntryCallbacks getOrderHost() {
        return host;
    }

    public void markCashQuantityAdShown() {
        host.cashQuantityAdShown(true);
    }

    /**
     * Modifying an existing order that was a market order and now carries an algo strategy.
     */
    public boolean isAlgoMarketModification() {
        return CommonUtils2.isNotEmpty(getIbAlgoStrategy()) && !isNewOrder() && CommonUtils2.equalObjects(getOriginalOrderType(), OrderTypeToken.marketToken);
    }

    /**
     * The main time in force goes to onTifChanged. The attached time-in-force selectors only
     * refresh visibility. The trailing amount and unit adjust linked prices, and other controls
     * are ignored.
     */
    public final void onAttachedValueChanged(Object param, Object newValue, Object oldValue) {
        if (param == tifControl) {
            onTifChanged((ExchangeCapabilities) newValue, (ExchangeCapabilities) oldValue);
        } else if (param != profitTakerTifControl && param != stopLossTifControl) {
            if (param == trailingAmountControl) {
                onTrailingAmountChanged((Double) newValue, (Double) oldValue);
            } else if (param == trailingUnitControl) {
                onTrailingUnitChanged((String) newValue, (String) oldValue);
            }
        } else {
            refreshControls();
        }
    }

    /**
     * The chosen view only supplies the handler for the delayed post; the runnable always scrolls
     * to the attach section. Without an attach type, the scroll view is used.
     */
    public void scrollToAttachedPrice() {
        AttachOrderType type = getAttachOrderType(profitTakerSection, stopLossSection);
        View view = getScrollView();
        if (type == AttachOrderType.PROFIT_TAKER) {
            view = targetPriceControl.getEditText();
        } else if (type == AttachOrderType.STOP_LOSS || type == AttachOrderType.BRACKET) {
            view = (stopTypeControl.getValue() == AttachStopType.STOP_LIMIT ? attachedStopLimitPriceControl : attachedStopPriceControl).getEditText();
        }
        if (view != null) {
            view.postDelayed(scrollToAttachOrdersRunnable, 200L);
        }
    }

    public final void updateAttachOrdersVisibility() {
        // The attach section hides in cash quantity and simplified mode.
        attachOrdersView.setVisibility(!canShowAttachOrders() ? View.GONE : View.VISIBLE);
        updateAttachHint();
    }

    /**
     * In algo mode the drop-down's selected token is the strategy, and its code is the strategy
     * id. Basic types give null.
     */
    public String getIbAlgoStrategy() {
        OrderTypeDropDown orderTypeDropDown = this.orderTypeDropDown;
        String noStrategy = null;
        OrderType orderType;
        if (orderTypeDropDown != null) {
            orderType = orderTypeDropDown.getValue();
        } else {
            orderType = null;
        }
        return orderType != null && orderType.getToken().getTokenType().isIbAlgo() ? orderType.getToken().getCode() : noStrategy;
    }

    /**
     * Only an existing order that is unlocked, modifiable, without child orders and without an
     * algo strategy can enter.
     */
    public final boolean canEnterSimplifiedMode() {
        OrderData orderData = getOrderData();
        return !isLockedOrder() && orderData != null && orderData.isModifiable() && !getOrderHost().hasChildOrders()
                && CommonUtils2.isEmpty(orderData.getAlgorithm());
    }

    public void scrollToExtraOrder() {
        View view = getScrollView();
        if (view != null) {
            view.postDelayed(scrollToExtraOrderRunnable, 200L);
        }
    }

    public final void updateAttachHint() {
        // The hint shows only in algo mode while the attach section is shown and expanded.
        if (attachHintText == null) {
            return;
        }
        if (getDropDownMode().ibAlgo() && canShowAttachOrders() && attachOrdersController.isExpanded()) {
            attachHintText.setVisibility(View.VISIBLE);
        } else {
            attachHintText.setVisibility(View.GONE);
        }
    }

    /**
     * The direction is profitTaker XOR buy. A buy profit taker and a sell stop go one unit above
     * the reference, and a sell profit taker and a buy stop one below. For example, buy at 100
     * gives target 101 and stop 99, rounded by the field's rule. A missing reference or rule
     * leaves the field as it is.
     */
    public final void setOffsetPrice(BasePriceField priceField, Double referencePrice, boolean profitTaker) {
        PriceRule priceRule = priceField.getPriceRule();
        if (referencePrice != null && referencePrice.doubleValue() != Double.MAX_VALUE && priceRule != null) {
            double direction = profitTaker ^ host.side() == 'B' ? -1.0 : 1.0;
            priceField.setValue(priceRule.round(referencePrice + direction * 1.0).getValue());
        }
    }

    /**
     * Marks the drop-down modified only when asked and the mode really changed. Everything that
     * depends on the mode is then recomputed: the time in force options, the order types, algo
     * parameters, the hint and the limit field's mode.
     */
    public final void applyOrderTypeMode(BaseOrderEntryDataHolder.OrderTypeDropDownMode mode, boolean markModified) {
        BaseOrderEntryDataHolder.OrderTypeDropDownMode previousMode = getDropDownMode();
        super.setDropDownMode(mode);
        if (markModified && previousMode != mode) {
            orderTypeDropDown.setModified(true);
        }
        updateTifControl(getOrderHost().getOrderRules());
        updateOrderTypeControlsFromRules();
        refreshAlgoParams();
        orderTypeDropDown.getDropDownController().refreshItems();
        updateAttachHint();
        limitPriceControl.refreshMode();
        collapsePreview();
        refreshQuantityLater();
    }

    public final void updateAccountQuantity(String quantityText) {
        AccountDataSection section = accountDataSection;
        if (section != null) {
            section.bindExchangeRate(quantityText, this);
        }
    }

    public boolean isRoundedOrderType() {
        return getOrderTypeToken().isPriceRounded();
    }

    /**
     * Collapsing goes through setOrderPreviewExpanded so that the price panel returns.
     */
    public final void collapsePreview() {
        ExpandableSection section = orderPreviewHeader;
        if (section != null && section.isExpanded()) {
            setOrderPreviewExpanded(false);
        }
    }

    /**
     * Presets the attached prices first, so the time-in-force copy sees a consistent section.
     */
    public void loadAttachedOrderSection(AttachOrderType type, AttachedOrderSectionLoadingMode mode) {
        presetAttachedPrices(type, mode);
        copyAttachedTifSettings(type, mode);
    }

    /**
     * The registration order is the order of refresh and iteration. The attached fields and the
     * estimate are added after mainControls, so applyOrder, which passes mainControls, does not
     * feed them order values.
     */
    public final void registerControls() {
        AccountParamItem accountControl = this.accountControl;
        if (accountControl != null) {
            accountControl.init();
        }
        percentControl.setPriceRule(PriceRule.createDefault());
        percentControl.setStep(0.01);
        mainControls.add(orderStatusControl);
        AccountParamItem account = this.accountControl;
        if (account != null) {
            mainControls.add(account);
        }
        mainControls.add(sideControl);
        mainControls.add(decisionMakerControl);
        mainControls.add(quantityControl);
        mainControls.add(tifControl);
        mainControls.add(orderNameDisplay);
        mainControls.add(overnightTradingControl);
        mainControls.add(orderTypeDropDown);
        mainControls.add(simplifiedOrderTypeControl);
        mainControls.add(orderNoteControl);
        mainControls.add(limitPriceControl);
        mainControls.add(offsetControl);
        mainControls.add(priceCapControl);
        mainControls.add(trailingAmountControl);
        mainControls.add(trailingUnitControl);
        mainControls.add(stopPriceControl);
        mainControls.add(trailStopPriceControl);
        mainControls.add(trailPercentControl);
        mainControls.add(percentControl);
        mainControls.add(partialQuantityControl);
        mainControls.add(manualTimeControl);
        mainControls.add(charFlagControl);
        mainControls.add(allocationMethodControl);
        mainControls.add(pctChangeControl);
        mainControls.add(attachOrdersController);
        mainControls.add(profitTakerSection);
        mainControls.add(stopLossSection);
        mainControls.add(attachGroupController);
        addAll(mainControls);
        add(profitTakerTifControl);
        add(targetPriceControl);
        add(attachedStopPriceControl);
        add(stopTypeControl);
        add(attachedStopLimitPriceControl);
        add(stopLossTifControl);
        EstimatedQuantityParamItem estimated = estimatedQuantityControl;
        if (estimated != null) {
            add(estimated);
        }
        orderStatusControl.setVisible(false);
        sideControl.setVisible(false);
        orderNoteControl.setVisible(false);
        quantityControl.setVisible(true);
        tifControl.setVisible(true);
        // The price field that setPriceForOrderType writes for each order type.
        controlsByOrderType.put(OrderTypeToken.limitToken, limitPriceControl);
        controlsByOrderType.put(OrderTypeToken.midPriceToken, priceCapControl);
        controlsByOrderType.put(OrderTypeToken.stopToken, stopPriceControl);
        controlsByOrderType.put(OrderTypeToken.stopLimitToken, stopPriceControl);
        controlsByOrderType.put(OrderTypeToken.relativeToken, trailStopPriceControl);
        controlsByOrderType.put(OrderTypeToken.RELATIVE_LIMIT, trailStopPriceControl);
        controlsByOrderType.put(OrderTypeToken.trailingStopToken, stopPriceControl);
        controlsByOrderType.put(OrderTypeToken.limitIfTouchedToken, stopPriceControl);
        controlsByOrderType.put(OrderTypeToken.PRICED_LIMIT, limitPriceControl);
        controlsByOrderType.put(OrderTypeToken.trailingStopLimitToken, stopPriceControl);
        attachGroupController.setSimplifiedMode(isSimplifiedModeActive());
    }

    /**
     * Old parameter controls leave the iteration before the new ones join it, so stale controls
     * stop receiving refreshes.
     */
    public final void setAlgoParams(List<OrderParamBase<?>> params) {
        if (CommonUtils2.isNotEmpty(algoParamControls)) {
            removeAll(algoParamControls);
            algoParamControls.clear();
        }
        if (CommonUtils2.isNotEmpty(params)) {
            algoParamControls.addAll(params);
            addAll(algoParamControls);
        }
        algoParamsController.refreshConditions();
    }

    public void focusQuantity() {
        quantityControl.getEditText().requestFocus();
    }

    /**
     * Copies the main time in force and its attributes into the profit taker. With rules, the
     * rules are requested when the target is still invalid; without rules, the target is set one
     * unit away from the reference price.
     */
    public final void enableProfitTaker() {
        profitTakerTifControl.setValue((ExchangeCapabilities) tifControl.getValue());
        profitTakerTifControl.setModified(true);
        profitTakerTifControl.setOrthActive(tifControl.isOrthEnabled());
        profitTakerTifControl.setAlgoActive(tifControl.isAlgoEnabled());
        if (isRulesEnabled()) {
            postNow(new Runnable() {
                @Override
                public void run() {
                    if (isTargetPriceInvalid()) {
                        host.requestSecondaryRules(OrderRulesType.ATTACH_PROFIT_TAKER);
                    }
                }
            });
        } else {
            setOffsetPrice(targetPriceControl, getReferencePrice(), true);
        }
    }

    public boolean isPreviewExpanded() {
        ExpandableSection section = orderPreviewHeader;
        return section != null ? section.isExpanded() : false;
    }

    /**
     * Only for a new order whose attached order type changed. Without a type or reference price,
     * all three attached prices are cleared.
     */
    public final void presetAttachedPrices(AttachOrderType type, AttachedOrderSectionLoadingMode mode) {
        if (isNewOrder() && AttachedOrderSectionLoadingMode.ON_ATTACHED_ORDER_TYPE_CHANGE.equals(mode)) {
            OrderTypeToken token;
            if (getSelectedOrderType() != null && type != AttachOrderType.NONE) {
                token = getOrderTypeToken();
            } else {
                token = null;
            }
            Double referencePrice;
            if (token != null) {
                if (token == OrderTypeToken.stopToken || token == OrderTypeToken.stopLimitToken) {
                    referencePrice = stopPriceControl.getValue();
                } else if (token == OrderTypeToken.limitToken || token == OrderTypeToken.PRICED_LIMIT || token == OrderTypeToken.RELATIVE_LIMIT
                        || token == OrderTypeToken.limitIfTouchedToken) {
                    referencePrice = limitPriceControl.getValue();
                } else {
                    referencePrice = null;
                }
            } else {
                referencePrice = null;
            }
            PriceRule priceRule = limitPriceControl.getPriceRule();
            if (referencePrice != null && priceRule != null) {
                // Buy targets sit one unit above the reference and stops one below; sell reverses
                // this. For example, buy at 50 gives target 51 and stop and stop-limit 49, rounded
                // by the limit price rule.
                boolean isBuy = host.side() == 'B';
                double targetPrice = referencePrice + (isBuy ? 1.0 : -1.0);
                targetPriceControl.setValue(priceRule.round(targetPrice).getValue());
                Double stopPrice = priceRule.round(referencePrice + (isBuy ? -1.0 : 1.0)).getValue();
                Double stopLimitPrice = priceRule.round(referencePrice + (isBuy ? -1.0 : 1.0)).getValue();
                attachedStopPriceControl.setValue(stopPrice);
                attachedStopLimitPriceControl.setValue(stopLimitPrice);
            } else {
                targetPriceControl.setValue(null);
                attachedStopPriceControl.setValue(null);
                attachedStopLimitPriceControl.setValue(null);
            }
        }
    }

    /**
     * After the base reset, the account, allocation, pct change and attribute controls are locked,
     * and the status and side labels are shown. The attached prices and manual time are cleared.
     */
    @Override
    public void resetModifications() {
        super.resetModifications();
        OrderParamBase accountControl = this.accountControl;
        if (accountControl != null) {
            accountControl.setLocked(true);
        }
        allocationMethodControl.setLocked(true);
        pctChangeControl.setLocked(true);
        charFlagControl.setLocked(true);
        orderStatusControl.setVisible(true);
        sideControl.setVisible(true);
        attachedStopLimitPriceControl.setValue(null);
        attachedStopPriceControl.setValue(null);
        targetPriceControl.setValue(null);
        manualTimeControl.reset();
        extraOrderInfoControl.setVisible(false);
        orderTypeDropDown.clearSelection();
        updateExtraOrderControls();
        updateUi();
    }

    /**
     * Mirrors enableProfitTaker for the stop loss. Without rules, both stop prices are offset from
     * the reference on the protective side.
     */
    public final void enableStopLoss() {
        stopLossTifControl.setValue((ExchangeCapabilities) tifControl.getValue());
        stopLossTifControl.setModified(true);
        stopLossTifControl.setOrthActive(tifControl.isOrthEnabled());
        stopLossTifControl.setAlgoActive(tifControl.isAlgoEnabled());
        if (isRulesEnabled()) {
            postNow(new Runnable() {
                @Override
                public void run() {
                    if (isStopPriceInvalid()) {
                        host.requestSecondaryRules(OrderRulesType.ATTACH_STOP_LOSS);
                    }
                }
            });
        } else {
            Double referencePrice = getReferencePrice();
            setOffsetPrice(attachedStopPriceControl, referencePrice, false);
            setOffsetPrice(attachedStopLimitPriceControl, referencePrice, false);
        }
    }

    public boolean isPreviewDetailsShown() {
        return isPreviewExpanded() && orderPreviewHeader.isResponsePresent();
    }

    /**
     * A bracket copies to both selectors; no attached order copies nothing.
     */
    public final void copyAttachedTifSettings(AttachOrderType type, AttachedOrderSectionLoadingMode mode) {
        if (type != AttachOrderType.NONE) {
            if (type == AttachOrderType.BRACKET) {
                copyTifSettings(profitTakerTifControl, mode);
                copyTifSettings(stopLossTifControl, mode);
            } else if (type == AttachOrderType.PROFIT_TAKER) {
                copyTifSettings(profitTakerTifControl, mode);
            } else if (type == AttachOrderType.STOP_LOSS) {
                copyTifSettings(stopLossTifControl, mode);
            }
        }
    }

    /**
     * With nothing selected, noneToken is returned instead of null.
     */
    @Override
    public OrderTypeToken getOrderTypeToken() {
        OrderType orderType = getSelectedOrderType();
        return orderType != null ? orderType.getToken() : OrderTypeToken.noneToken;
    }

    @Override
    public void applyOrderTypeFilter(Object value, boolean clearOptions) {
        // Installs the filter only once, while the drop-down is locked and has none. It lets
        // through the types that can stand in for the given type according to matchesOrderType.
        if (value instanceof OrderType && orderTypeDropDown.isLocked() && orderTypeDropDown.getItemFilter() == null) {
            Predicate2<OrderType> filter = orderTypeFilter(((OrderType) value).getToken(), secType());
            orderTypeDropDown.setItemFilter(filter);
            simplifiedOrderTypeControl.setValueListener(filter);
            if (clearOptions) {
                orderTypeDropDown.setItems(null);
                simplifiedOrderTypeControl.setOrderTypes(null);
            }
        }
    }

    /**
     * The parent's order id, or its local id, becomes the client id. A visible selector gives the
     * time in force; otherwise the parent's is used. The cash flag and decision maker come from
     * the main order.
     */
    public final OrderRequest2 createAttachedRequest(OrderRequest2 parent, OrderTypeToken token, char side, double auxPrice, double limitPrice,
            String orderRef, OrderDropDown<ExchangeCapabilities> tifSelector, Boolean primaryFlag, Boolean secondaryFlag) {
        Long orderId = parent.getOrderId();
        String clientId = orderId != null ? orderId.toString() : parent.getLocalOrderId();
        String tif = tifSelector.isVisible() ? getTifCode(tifSelector) : parent.getTif();
        OrderRequest2 request = OrderRequest2.createAttached(parent.getAccount(), parent.getConidex(), parent.getExchange(), parent.getSymbol(),
                parent.getSecType(), null, token, side, auxPrice, limitPrice, orderRef, clientId, tif, Boolean.FALSE, primaryFlag,
                getDecisionMakerId(), secondaryFlag, isCashQuantity());
        request.setHasManualTimeUi(manualTimeControl.isVisible());
        request.setManualOrderTime(getManualOrderTime());
        return request;
    }

    public boolean isExtraOrderSupported() {
        // Needs the feature, a non-crypto ticket, no attached orders and the persisted setting on.
        return Control.getInstance().getAllowedFeatures().extraOrderSupported() && !hasEstimatedQuantity() && getOrderCount() == 1
                && TwsPersistentSettings.instance.extraOrderEnabled();
    }

    /**
     * Algo mode falls back to basic when the rules no longer support it. The order types are then
     * reloaded quietly and the current order is reapplied.
     */
    public void refreshOrderTypes() {
        if (getDropDownMode().ibAlgo()) {
            OrderRulesResponse response = getOrderHost().getOrderRules();
            if (response != null && !response.supportsIbAlgo()) {
                setDropDownMode(BaseOrderEntryDataHolder.OrderTypeDropDownMode.BasicMode);
            }
        }
        managedOrderChangeCallback.disable();
        updateOrderTypeControlsFromRules();
        managedOrderChangeCallback.enable();
        applyOrder((Order) getOrderData());
        updateUi();
    }

    public void updateBuyingPower(BuyingPowerInfo buyingPowerInfo) {
        if (accountDataSection != null) {
            OrderEntryCallbacks entry = getOrderHost();
            accountDataSection.bindConversion(buyingPowerInfo, entry != null ? entry.getRecord() : null);
            showSharesAdIfNeeded();
        }
    }

    /**
     * An order for the all-accounts allocation is saved without an account.
     */
    public final OrderDataParcelable createParcelable() throws InvalidDataException {
        OrderDataParcelable parcelable = OrderDataParcelable.fromOrderRequest(buildOrderRequest(null, null, null, null, false, null, false, true));
        String accountId = parcelable.getAccount();
        return accountId != null && CommonUtils2.equalStrings(accountId.toString(), AllocationAccount.allAccount.getAllocationId()) ? parcelable.account(null)
                : parcelable;
    }

    public final boolean canShowAttachOrders() {
        // Attached orders need a share quantity and the full (non-simplified) view.
        return !isCashQuantity() && !isSimplifiedModeActive();
    }

    /**
     * A new order refreshes the parameters with defaults; an existing one reads them from its
     * order data.
     */
    public void refreshAlgoParams() {
        if (isNewOrder()) {
            setAlgoParams(algoParamsController.refreshParams(true));
        } else {
            setAlgoParams(algoParamsController.updateFromOrder(getOrderData(), false));
        }
    }

    public void updateCashQuantityBlink() {
        // The blink stops once the host records that the cash quantity ad was shown.
        quantityControl.setBlinking(!host.cashQuantityAdShown() && shouldBlinkCashQuantity());
    }

    /**
     * The algo strategy under which the order rules limit the quantity (the rules' check takes its
     * key, as the quantity control's own validity check does); null without a strategy.
     */
    public Allocations.Profile findAlgoStrategy() {
        String strategyKey = getIbAlgoStrategy();
        return CommonUtils2.isEmpty(strategyKey) ? null : new Allocations.Profile(strategyKey);
    }

    /** The quantity editor is open: the cash quantity it offers has been seen, so the blink stops. */
    public void onEditorShown() {
        markCashQuantityAdShown();
        updateCashQuantityBlink();
    }

    /** The quantity editor closed with its value: the fractional shares ad may follow. */
    public void onEditorClosed() {
        showSharesAdIfNeeded();
    }

    /** The quantity's rules changed, and with them whether a cash quantity is available. */
    public void onRulesUpdated() {
        updateCashQuantityBlink();
    }

    public OrderRequest2 createOrderRequest(String contractId, Long orderId, String orderRef, Boolean option, boolean withAttachedOrders,
            String account) throws InvalidDataException {
        return buildOrderRequest(contractId, orderId, orderRef, option, withAttachedOrders, account, true, true);
    }

    public boolean isContractSupported() {
        return SecType.isTradable(secType());

    }

    /**
     * True when either quantity field holds focus.
     */
    public boolean isQuantityFocused() {
        EditText text = quantityControl.getEditText();
        if (text != null && text.hasFocus()) {
            return true;
        }
        AbstractOrderEntryField estimated = estimatedQuantityControl;
        EditText estimatedText;
        if (estimated != null) {
            estimatedText = estimated.getEditText();
        } else {
            estimatedText = null;
        }
        return estimatedText != null && estimatedText.hasFocus();
    }

    public void setSimplifiedMessage(String message) {
        if (!CommonUtils2.equalStrings(this.simplifiedMessage, message)) {
            this.simplifiedMessage = message;
            updateSimplifiedInfo(SimplifiedModeState.UPDATE);
        }
    }

    @Override
    public void setOrderSide(char side) {
        // The side label is updated through OrderSide.fromChar after the base class stores the
        // side.
        super.setOrderSide(side);
        sideControl.setValue(OrderSide.fromChar(side()).getDisplayName());
        refreshQuantityLater();
    }

    /**
     * Reads every visible control into one request. Hidden controls send null, so a value left in
     * a hidden field does not reach the order.
     */
    public OrderRequest2 buildOrderRequest(String contractId, Long orderId, String orderRef, Boolean option, boolean withAttachedOrders,
            String accountOverride, boolean validateAccount, boolean validateOrderType) throws InvalidDataException {
        OrderType orderType = getSelectedOrderType();
        String algoParams;
        String strategy;
        if (getDropDownMode().ibAlgo()) {
            strategy = getIbAlgoStrategy();
            algoParams = algoParamsController.serializeParams();
        } else {
            strategy = null;
            algoParams = null;
        }
        ExchangeCapabilities tifOption = tifControl.getValue();
        // Validation may throw before anything is read.
        if (validateOrderType) {
            validateOrderType(orderType, tifOption);
        }
        String accountId;
        if (accountOverride != null) {
            accountId = accountOverride;
        } else {
            AccountParamItem accountControl = this.accountControl;
            AllocationAccount account;
            if (accountControl != null) {
                account = accountControl.getValue();
            } else {
                account = Control.getInstance().getAccount();
            }
            // Without an override, the account comes from the control or, with no control, from
            // Control. The all-accounts allocation or no account fails only when validateAccount
            // is set.
            if (AllocationAccount.isNullOrAllAccount(account) && validateAccount) {
                String message = AndroidResources.getString(StringIds.Jo);
                throw new InvalidDataException(message);
            }
            accountId = account.getAccountNumber();
        }
        String tif = getTifCode(tifControl);
        Character side = side();
        Double quantity = getQuantity();
        Double partialQuantity = partialQuantityControl.isVisible() ? partialQuantityControl.getValue() : null;
        String orderTypeCode = orderType.getToken().getCode();
        Double limitPrice;
        // Mid price sends the price cap as its limit price. Other types send the limit price only
        // while it is shown.
        if (isMidPriceOrder()) {
            if (!PriceValue.isMissing(priceCapControl.getValue())) {
                limitPrice = priceCapControl.getValue();
            } else {
                limitPrice = null;
            }
        } else if (limitPriceControl.isVisible() && !PriceValue.isMissing(limitPriceControl.getValue())) {
            limitPrice = limitPriceControl.getValue();
        } else {
            limitPrice = null;
        }
        Double auxPrice = getAuxPrice();
        Double trailPercent = trailPercentControl.isVisible() ? trailPercentControl.getValue() : null;
        Double percent;
        if (percentControl.isVisible() && percentControl.getValue() != null) {
            // The percent is capped at 100 and sent as a fraction. For example, 25 becomes 0.25
            // and 150 becomes 1.0.
            percent = Math.min(100.0, percentControl.getValue().doubleValue()) / 100.0;
        } else {
            percent = null;
        }
        Double trailingAmount = trailingAmountControl.isVisible() ? trailingAmountControl.getValue() : null;
        // The primary attribute is sent only when it is both available and enabled.
        Boolean primaryFlag = tifControl.isOrthAvailable() && tifControl.isOrthEnabled();
        Character attribute = charFlagControl.getValue();
        // An empty or unset offset is sent as none.
        Double offset = offsetControl.isVisible() && offsetControl.getValue() != null && offsetControl.getValue().doubleValue() != Double.MAX_VALUE ? offsetControl.getValue() : null;
        String trailingUnit = trailingUnitControl.isVisible() && CommonUtils2.isNotEmpty(trailingUnitControl.getValue()) ? trailingUnitControl.getValue() : null;
        String decisionMaker = getDecisionMakerId();
        Boolean secondaryFlag = tifControl.isAlgoEnabled();
        boolean cashQuantity = isCashQuantity();
        OrderRequest2 request = new OrderRequest2(accountId, contractId, side, quantity, partialQuantity, orderTypeCode, limitPrice, auxPrice,
                trailPercent, percent, trailingAmount, tif, null, null, orderId, primaryFlag, attribute, orderRef, null, option, offset,
                trailingUnit, decisionMaker, secondaryFlag, cashQuantity);
        request.setHasManualTimeUi(manualTimeControl.isVisible());
        request.setManualOrderTime(manualTimeControl.isVisible() ? manualTimeControl.getTime() : null);
        request.setAlgoStrategy(strategy);
        request.setAlgoStrategyParams(algoParams);
        AllocationMethods methods = getAllocationMethod();
        request.setAllocationMethod(methods != null ? Character.valueOf(methods.getKey()) : null);
        if (methods == AllocationMethods.PctChange) {
            request.setAllocationPctChange(pctChangeControl.getValue());
        }
        // Cash quantity orders never carry attached orders, even when asked.
        if (!isCashQuantity() && withAttachedOrders) {
            addAttachedOrders(request);
        }
        return request;
    }

    /** The fractional shares feature is on. */
    public boolean isFractionsEnabled() {
        return FeaturesHelper.getInstance().isEnabled("FRAC_SHARES");
    }

    /**
     * Only shares mode can be fractional. For example, 2.5 gives true and 3.0 gives false.
     */
    public boolean hasFractionalQuantity() {
        boolean cashQuantity = isCashQuantity();
        boolean fractional = false;
        if (!cashQuantity) {
            Double quantity = quantityControl.getValue();
            if (quantity != null && Math.floor(quantity.doubleValue()) != quantity.doubleValue()) {
                fractional = true;
            }
        }
        return fractional;
    }

    /**
     * Only for crypto with an estimate control. The side the user drives is copied onto the other.
     */
    public final void syncQuantities(boolean updateType) {
        if (!hasEstimatedQuantity()) {
            return;
        }
        if (estimatedQuantityControl != null) {
            if (getControlType() == BaseOrderEntryDataHolder.ControlType.ESTIMATED) {
                quantityControl.onEstimateChanged(estimatedQuantityControl.getValue());
            } else if (getControlType() == BaseOrderEntryDataHolder.ControlType.QUANTITY
                    || getControlType() == BaseOrderEntryDataHolder.ControlType.NOT_MODIFIED) {
                estimatedQuantityControl.updateFromQuantity(quantityControl.getValue(), updateType);
            }
        }
    }

    public void showSharesAdIfNeeded() {
        // Builds the ad only when none exists yet, the quantity has no error, the ad was not yet
        // shown and shouldShowSharesAd agrees. A null suggestion shows nothing.
        if (((sharesAdSnackbar == null ? 1 : 0) & (quantityControl.buildDisplayText() != null ? 0 : 1)) != 0 && !host.sharesAdShown() && shouldShowSharesAd()) {
            Boolean suggestFractions = shouldSuggestFractions();
            if (suggestFractions == null) {
                return;
            }
            (sharesAdSnackbar = Snackbar.make(coordinatorLayout, suggestFractions.booleanValue() ? StringIds.Jm : StringIds.qg, 8000)
                    .setAction(StringIds.jd, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    host.switchToSharesQuantity();
                }
            })).addCallback(new Snackbar.Callback() {
                @Override
                public void onDismissed(Snackbar snackbar, int event) {
                    // Events 0, 1 and 2 are Snackbar's swipe, action and timeout dismissals. Other
                    // dismissals leave the ad eligible again.
                    if (event == 0 || event == 1 || event == 2) {
                        host.sharesAdShown(true);
                    }
                }
            });
            sharesAdSnackbar.show();
            // Waits for the snackbar view to be added, removes the listener, then tags the view
            // and records one ad impression.
            coordinatorLayout.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
                @Override
                public void onChildViewAdded(View parent, View child) {
                    coordinatorLayout.setOnHierarchyChangeListener(null);
                    View adView = coordinatorLayout.findViewById(ViewIds.Mi);
                    if (adView != null) {
                        ViewTreeUtils.setViewTag(adView, "FRACTIONS_AD");
                        OrderEntryView entryView = OrderEntryDataHolder.this.getOrderHost();
                        if (entryView != null) {
                            Activity activity = entryView.getActivity();
                            if (activity != null) {
                                Control.getInstance().getAdsTracker()
                                        .trackImpression(activity, sharesAdSnackbar.getView(), "FRACTIONS_AD");
                            }
                        }
                    }
                }

                @Override
                public void onChildViewRemoved(View parent, View child) {}
            });
        }
    }

    @Override
    public int getBuyColor() {
        return buyColor;
    }

    /**
     * Builds without account or order type validation, and any exception yields null.
     */
    public final OrderRequest2 tryBuildOrderRequest(String contractId) {
        OrderRequest2 request = null;
        try {
            request = buildOrderRequest(contractId, null, null, null, false, null, false, false);
        } catch (Exception e) {}
        return request;
    }

    /**
     * An account whose allocation type is GROUP; no account gives false.
     */
    public boolean isGroupAccount() {
        AccountParamItem accountControl = this.accountControl;
        AllocationAccount account;
        if (accountControl != null) {
            account = accountControl.getValue();
        } else {
            account = null;
        }
        return account != null && account.getAllocationType() == AllocationDetailsHolder.AllocationType.GROUP;
    }

    /**
     * The hints, summary and estimate are recomputed through postNow rather than inline.
     */
    public final void refreshQuantityLater() {
        postNow(new Runnable() {
            @Override
            public void run() {
                quantityControl.refreshHint();
                quantityControl.updateSummary();
                if (estimatedQuantityControl != null) {
                    estimatedQuantityControl.refreshHint();
                }
                OrderEntryDataHolder.this.updateEstimatedQuantity();
            }
        });
    }

    /**
     * Each rules-based control receives the response. The decision maker list gets a trailing
     * placeholder, and both attached selectors share the main time-in-force options.
     */
    public void applyOrderRules(OrderRulesResponse response, char side) {
        super.applyRules(response, side);
        AccountParamItem accountControl = this.accountControl;
        if (accountControl != null) {
            accountControl.setOrderRules(response);
        }
        List<DecisionMakerManager.DecisionMaker> decisionMakers = DecisionMakerManager.INSTANCE.getDecisionMakers();
        decisionMakers.add(DecisionMakerParamControl.PLACEHOLDER);
        decisionMakerControl.setItems(decisionMakers);
        quantityControl.setOrderRules(response);
        CashQtyParamItem estimated = estimatedQuantityControl;
        if (estimated != null) {
            estimated.setOrderRules(response);
        }
        partialQuantityControl.setOrderRules(response);
        updateTifControl(response);
        List<ExchangeCapabilities> tifOptions = response.getTimesInForce();
        profitTakerTifControl.setItems(tifOptions);
        stopLossTifControl.setItems(tifOptions);
        updateOrderTypeControls(response);
        orderTypeDropDown.getDropDownController().refreshItems();
        Vector attributeOptions = response.getAttributeOptions();
        boolean locked = false;
        // The attribute row shows only when the rules offer options, and it locks when there is
        // one option or none.
        if (attributeOptions != null && !attributeOptions.isEmpty()) {
            charFlagControl.setVisible(true);
            ArrayList<Character> attributes = new ArrayList<>();
            for (Character character : (Vector<Character>) attributeOptions) {
                attributes.add(character);
            }
            charFlagControl.setItems(attributes);
            charFlagControl.setLocked(attributes.size() <= 1 ? true : locked);
        } else {
            charFlagControl.setVisible(false);
        }
        limitPriceControl.setOrderRules(response);
        priceCapControl.setOrderRules(response);
        trailingAmountControl.setOrderRules(response);
        stopPriceControl.setOrderRules(response);
        trailStopPriceControl.setOrderRules(response);
        trailPercentControl.setOrderRules(response);
        targetPriceControl.setOrderRules(response);
        attachedStopPriceControl.setOrderRules(response);
        attachedStopLimitPriceControl.setOrderRules(response);
        offsetControl.setOrderRules(response);
        presetPanel.updateFromOrderRules(response);
        updateAccountDataSection();
    }

    @Override
    public int getSellColor() {
        return sellColor;
    }

    public boolean isLimitOrder() {
        return getOrderTypeToken() == OrderTypeToken.limitToken;
    }

    public boolean isStopOrderType() {
        OrderTypeToken token = getOrderTypeToken();
        return token == OrderTypeToken.stopToken || token == OrderTypeToken.stopLimitToken;
    }

    /**
     * Opens the algo screen when the selected strategy has no parameters, and returns true to tell
     * callers to skip parameter building.
     */
    public final boolean openStrategyIfNoParams() {
        IbAlgos.Strategy strategy = getSelectedStrategy();
        if (strategy == null) {
            return false;
        }
        if (!CommonUtils2.isEmptyCollection(strategy.getParams())) {
            return false;
        }
        OrderEntryCallbacks entry = host;
        entry.openIbAlgo(entry.getRecord(), getIbAlgoStrategy());
        return true;
    }

    public void updateAccountData(String quantityText, AccountData accountData) {
        AccountDataSection section = accountDataSection;
        if (section != null) {
            section.updateAccountData(quantityText, accountData);
        }
    }

    @Override
    public int getBuyIconRes() {
        return DrawableIds.m;
    }

    /**
     * Collects every missing input before failing: stop price, time in force, stop type and, for
     * stop limit, the stop-limit price, joined with ", ". An empty visible field reads as
     * Double.MAX_VALUE, which counts as undefined.
     */
    public final OrderRequest2 createStopLossRequest(OrderRequest2 parent) throws InvalidDataException {
        StringBuilder builder = new StringBuilder();
        boolean stopPriceVisible = attachedStopPriceControl.isVisible();
        double stopLimitPrice = Double.MAX_VALUE;
        double stopPrice;
        if (stopPriceVisible) {
            // An empty visible field counts as no price.
            stopPrice = CommonUtils2.toDouble(attachedStopPriceControl.getValue(), Double.MAX_VALUE);
        } else {
            stopPrice = Double.MAX_VALUE;
        }
        boolean stopTypeVisible = stopTypeControl.isVisible();
        OrderTypeToken token = null;
        AttachStopType type;
        if (stopTypeVisible) {
            type = stopTypeControl.getValue();
        } else {
            type = null;
        }
        ExchangeCapabilities tifOption = stopLossTifControl.isVisible() ? stopLossTifControl.getValue() : null;
        if (CommonUtils2.isUndefinedPrice(stopPrice)) {
            builder.append(BaseOrderEntryDataHolder.errorPrefix);
            builder.append(" ");
            builder.append(AndroidResources.getString(StringIds.vl));
        }
        if (tifOption == null) {
            BaseUIUtil.appendSeparator(builder, ", ");
            builder.append(BaseOrderEntryDataHolder.errorPrefix);
            builder.append(" ");
            builder.append(AndroidResources.getString(StringIds.tl));
            builder.append(" ");
            builder.append(AndroidResources.getString(StringIds.xm));
        }
        if (attachedStopLimitPriceControl.isVisible()) {
            stopLimitPrice = CommonUtils2.toDouble(attachedStopLimitPriceControl.getValue(), Double.MAX_VALUE);
        }
        if (type == null) {
            BaseUIUtil.appendSeparator(builder, ", ");
            builder.append(BaseOrderEntryDataHolder.errorPrefix);
            builder.append(" ");
            builder.append(AndroidResources.getString(StringIds.wl));
        } else {
            token = type.orderTypeToken();
        }
        OrderTypeToken stopLimit = OrderTypeToken.stopLimitToken;
        boolean primaryDefault = true;
        boolean isStopLimit = token == stopLimit;
        // Only stop limit carries a second price; other stop types pass 0.
        double auxPrice = isStopLimit ? stopLimitPrice : 0.0;
        if (isStopLimit && CommonUtils2.isUndefinedPrice(stopLimitPrice)) {
            BaseUIUtil.appendSeparator(builder, ", ");
            builder.append(BaseOrderEntryDataHolder.errorPrefix);
            builder.append(" ");
            builder.append(AndroidResources.getString(StringIds.ul));
        }
        if (builder.length() > 0) {
            throw new InvalidDataException(builder.toString());
        }
        // The primary flag is set only when available and enabled.
        boolean primaryFlag = !stopLossTifControl.isOrthAvailable() || !stopLossTifControl.isOrthEnabled() ? false : primaryDefault;
        return createAttachedRequest(parent, token, oppositeSide(parent.getSide()), auxPrice, stopPrice, null, stopLossTifControl, primaryFlag,
                stopLossTifControl.isAlgoEnabled());
    }

    /**
     * Algo market mode keeps a limit price field even for a market type.
     */
    public boolean hasLimitPriceField() {
        return getOrderTypeToken().isLimitPriceType() || getDropDownMode().isAlgoMarket();
    }

    /**
     * Trailing stop limit orders drop their limit price and offset, so the new values are derived
     * again.
     */
    public final void resetTrailLimitPrices() {
        if (isTrailLimitOrder()) {
            limitPriceControl.setValue(null);
            offsetControl.setValue(null);
        }
    }

    public final void updateOrderTypeControlsFromRules() {
        updateOrderTypeControls(getOrderHost().getOrderRules());
    }

    /**
     * In algo mode any update forces algo market mode. Otherwise the given type is selected in the
     * active control and marked modified when it is in the list; a type outside the list is logged
     * and ignored. The change handler then runs as for a user change.
     */
    @Override
    public void onOrderUpdated(OrderType orderType, boolean silent) {
        boolean ibAlgo = getDropDownMode().ibAlgo();
        boolean updated = false;
        if (ibAlgo) {
            setDropDownMode(BaseOrderEntryDataHolder.OrderTypeDropDownMode.IbAlgoModeMarket);
            limitPriceControl.setModified(true);
            limitPriceControl.refreshMode();
            updated = true;
        } else {
            if (!silent) {
                limitPriceControl.setModified(true);
            }
            List<OrderType> orderTypes = orderTypeDropDown.getItemList();
            int lastIndexOf = orderTypes.lastIndexOf(orderType);
            if (lastIndexOf < 0) {
                CommonUtils2.logErrorMessage(String.format("OrderEntryDataHolder.setOrderType=\"%s\" failed since is outside of %s", orderType,
                        orderTypes));
            } else {
                OrderType selected = orderTypes.get(lastIndexOf);
                if (isSimplifiedModeActive()) {
                    simplifiedOrderTypeControl.setValue(selected);
                } else {
                    orderTypeDropDown.setValue(selected);
                    orderTypeDropDown.setModified(true);
                    orderTypeDropDown.showHelpIfFirstTime(getSelectedOrderType());
                }
                updated = true;
            }
        }
        if (updated) {
            managedOrderChangeCallback.onValueChanged(orderTypeDropDown, getSelectedOrderType());
        }
    }

    @Override
    public int getSellIconRes() {
        return DrawableIds.h3;
    }

    public final OrderRequest2 createProfitTakerRequest(OrderRequest2 parent) throws InvalidDataException {
        // A visible target with a null value counts as no price. The profit taker is always a
        // limit order at the target price.
        double targetPrice = targetPriceControl.isVisible() ? CommonUtils2.toDouble(targetPriceControl.getValue(), Double.MAX_VALUE) : Double.MAX_VALUE;
        ExchangeCapabilities tifOption = profitTakerTifControl.isVisible() ? profitTakerTifControl.getValue() : null;
        StringBuilder builder = new StringBuilder();
        if (CommonUtils2.isUndefinedPrice(targetPrice)) {
            builder.append(BaseOrderEntryDataHolder.errorPrefix);
            builder.append(" ");
            builder.append(AndroidResources.getString(StringIds.ri));
        }
        if (tifOption == null) {
            BaseUIUtil.appendSeparator(builder, ", ");
            builder.append(BaseOrderEntryDataHolder.errorPrefix);
            builder.append(" ");
            builder.append(AndroidResources.getString(StringIds.qi));
            builder.append(": ");
            builder.append(MISSING_TIF_SUFFIX);
        }
        if (builder.length() > 0) {
            throw new InvalidDataException(builder.toString());
        }
        // The target price travels as the first price argument, with 0 as the second.
        boolean primaryFlag = profitTakerTifControl.isOrthAvailable() && profitTakerTifControl.isOrthEnabled();
        return createAttachedRequest(parent, DEFAULT_ORDER_TYPE, oppositeSide(parent.getSide()), targetPrice, 0.0, null, profitTakerTifControl,
                primaryFlag, profitTakerTifControl.isAlgoEnabled());
    }

    public boolean isMidPriceOrder() {
        return getOrderTypeToken() == OrderTypeToken.midPriceToken;
    }

    public void clearErrors() {
        // Marks every registered control valid again.
        Iterator iterator = iterator();
        while (iterator.hasNext()) {
            ((OrderParamBase) iterator.next()).setValidity(true);
        }
    }

    /**
     * A null response leaves everything as it is. In algo mode with strategies, the list holds
     * strategy tokens, and a new order drops its type filter. Otherwise the rules' types feed both
     * type controls.
     */
    public final void updateOrderTypeControls(OrderRulesResponse response) {
        if (response == null) {
            return;
        }
        managedOrderChangeCallback.disable();
        BaseOrderEntryDataHolder.OrderTypeDropDownMode mode = getDropDownMode();
        Collection<IbAlgos.Strategy> strategies = getOrderHost().getIbAlgoStrategies();
        Collection orderTypes;
        if (mode.ibAlgo() && !CommonUtils2.isEmptyCollection(strategies)) {
            orderTypes = OrderTypeToken.toIbAlgoTokens(strategies);

            if (isNewOrder() && orderTypeDropDown.getItemFilter() != null) {
                CommonUtils2.logMessage("OrderEntryDataHolder.updateOrderTypeControls: IBALGO selected, clear OrderType filter");
                orderTypeDropDown.setItemFilter(null);
            }
        } else {
            orderTypes = toList(response.parseOrderTypes(true));
            simplifiedOrderTypeControl.setOrderTypes(new ArrayList<>(orderTypes));
        }
        orderTypeDropDown.updateItems(new ArrayList<>(orderTypes));
        orderTypeDropDown.updateFromRules(response, getDropDownMode(), isPriceLinked());
        managedOrderChangeCallback.enable();
        openStrategyIfNoParams();
        refreshControls();
    }

    @Override
    public int getBuyValue() {
        return buySecondaryColor;
    }

    /**
     * Without order data or a locked list nothing changes, and locks are only added here, never
     * removed.
     */
    public final void lockFixedFields() {
        OrderData orderData = getOrderData();
        List lockedFields;
        if (orderData != null && orderData.hasData()) {
            lockedFields = (List) orderData.getLockedFields();
        } else {
            lockedFields = null;
        }
        if (lockedFields != null) {
            for (OrderParamBase<?> param : this) {
                if (lockedFields.contains(param.getFieldName())) {
                    // Sets the lock on every control whose field name appears in the order
                    // data's locked list.
                    param.setLocked(true);
                }
            }
        }
    }

    public boolean isRelativeOrder() {
        return isRelative(getOrderTypeToken());
    }

    /**
     * Removes the filter only from a locked drop-down that has one; the simplified list is not
     * cleared.
     */
    public void clearOrderTypeFilter(boolean clearOptions) {
        if (orderTypeDropDown.isLocked() && orderTypeDropDown.getItemFilter() != null) {
            orderTypeDropDown.setItemFilter(null);
            simplifiedOrderTypeControl.setValueListener(null);
            if (clearOptions) {
                orderTypeDropDown.setItems(null);
            }
        }
    }

    /**
     * A null response leaves the options as they are. Algo mode keeps only algo time-in-force
     * options, and the default is reselected after each update.
     */
    public final void updateTifControl(OrderRulesResponse response) {
        if (response == null) {
            return;
        }
        List<ExchangeCapabilities> tifOptions = response.getTimesInForce();
        List options = getDropDownMode().ibAlgo() ? ListFilter.filter(tifOptions, tifOption -> isAlgoTif(tifOption)) : tifOptions;
        tifControl.updateItems(options);
        tifControl.refreshDefaultTif();
        tifControl.updateVisibility();
    }

    /**
     * The user has interacted with the ticket once any control carries a user modification.
     */
    public boolean isInteractive() {
        return hasUserChanges(false, false, false);
    }

    /**
     * Recomputes the rows from the held order rules; before the rules arrive there is nothing to
     * show from them.
     */
    public void refreshRulesView() {
        if (getRulesLoaded()) {
            refreshControls();
        }
    }

    /**
     * Recomputes the visibility of every registered control after an order type, attach or rules
     * change.
     */
    public void refreshControls() {
        for (OrderParamBase<?> param : this) {
            param.updateVisibility();
        }
        updateAttachOrdersVisibility();
        updateExtraOrderControls();
    }

    /**
     * Clears the price fields of the previous order type that the new type no longer shows.
     */
    public void clearOrderTypeFields() {
        for (BasePriceField field : new BasePriceField[] {stopPriceControl, trailStopPriceControl, trailPercentControl, trailingAmountControl}) {
            if (!field.isVisible()) {
                field.setValue(null);
            }
        }
    }

    /**
     * The main order plus its attached orders: 1 alone, 2 with a profit taker or a stop loss, 3
     * for a bracket. The attach sections do not exist yet while the constructor runs.
     */
    public int getOrderCount() {
        if (profitTakerSection == null || stopLossSection == null) {
            return 1;
        }
        AttachOrderType type = getAttachOrderType(profitTakerSection, stopLossSection);
        return type == AttachOrderType.BRACKET ? 3 : type == AttachOrderType.NONE ? 1 : 2;
    }

    /**
     * The contract multiplier of the record the order is for, null without a record.
     */
    public Double getMultiplier() {
        Record record = host.getRecord();
        return record != null ? Double.valueOf(record.getMultiplier()) : null;
    }

    /**
     * Shows the funds on hold as the note of the account data section, when that section is shown.
     */
    public void setFundsOnHold(String fundsOnHold, AccountNotice notice) {
        AccountDataSection section = accountDataSection;
        if (section != null) {
            section.bindNote(fundsOnHold, notice);
        }
    }

    public boolean isPriceLinked() {
        return priceLinked;
    }

    public boolean isWarningState() {
        return warningState;
    }

    public boolean isQuickMode() {
        return quickMode;
    }

    public boolean isOrderTypeLocked() {
        return orderTypeLocked;
    }

    public void setOrderTypeLocked(boolean locked) {
        orderTypeLocked = locked;
        // The drop-down's visibility depends on this lock, so it is recomputed at once.
        orderTypeDropDown.updateVisibility();
    }

    public boolean isExpandedMode() {
        return expandedMode;
    }

    public void setExpandedMode(boolean expanded) {
        expandedMode = expanded;
    }

    public int getStateFlag() {
        return stateFlag;
    }

    public void setFlagFromState(int flag) {
        stateFlag = flag;
    }

    public void setStateSaved(boolean saved) {
        stateSaved = saved;
    }

    /** An order is available when the current order carries data. */
    public boolean isOrderAvailable() {
        // Reads the current order from the base class; a missing order or one without data gives
        // false.
        Order current = getCurrentOrder();
        return current != null && current.hasData();
    }

    public String getClarification() {
        return clarification;
    }

    public void setClarification(String clarification) {
        this.clarification = clarification;
    }

    /**
     * Redraws the order type row (its help, learn-more and icon, and the rows the rules give it)
     * after a setting that it shows changed.
     */
    public void refreshOrderTypeWarning() {
        orderTypeDropDown.updateVisibility();
    }

    /** The transmit and cancel sliders under the ticket go back to their start for the new state. */
    public void updateUnderlyingSlider() {
        host.resetSliders();
    }

    /** The expandable preview takes the colours of the current side. */
    public void refreshExpandSide() {
        updatePreviewColors();
    }

    /** Once the ticket is shown, every control recomputes its rows from the rules held. */
    public void refreshOnDisplay() {
        refreshRulesView();
    }

    /**
     * The quantity's unit follows the features that arrived (fractions): its label and its input
     * type are redone.
     */
    public void refreshOverallUnit() {
        quantityControl.updateLabel(getRulesResponse());
        quantityControl.refreshInputType();
    }

    /** The algo price field is shown and its default comes from the order's stop price. */
    public boolean hasAlgoStopPrice() {
        return limitPriceControl.isAlgoOrderType() && !CommonUtils2.isNullOrSpecialDouble(getStopPrice());
    }

    /** Drops the scrolls to the attached and extra orders that were posted and have not run yet. */
    public void clearAttachedCallbacks() {
        View view = getScrollView();
        if (view != null) {
            view.removeCallbacks(scrollToAttachOrdersRunnable);
            view.removeCallbacks(scrollToExtraOrderRunnable);
        }
    }

    /**
     * Puts the values of a duplicated order into the controls, as applyOrder does for an order:
     * the change handler stays quiet meanwhile, and the rows are recomputed after.
     */
    public void applyOrderValue(OrderDataParcelable orderValue) {
        managedOrderChangeCallback.disable();
        restoreFromSavedState(orderValue);
        managedOrderChangeCallback.enable();
        refreshControls();
    }

    /**
     * The estimated value of the quantity at the record's price, formatted by the order rules as
     * the price cap texts are.
     */
    public String buildEstimateText(OrderRulesResponse rules, boolean useQuantitySuffix, boolean secTypeIsCash) {
        Double price = PriceCapCalculator.parseRecordPrice(host.getRecordOrSnapshot(), rules);
        Double quantity = quantityControl.getValue();
        if (CommonUtils2.isNullOrSpecialDouble(price) || CommonUtils2.isNullOrSpecialDouble(quantity)) {
            return "";
        }
        return OrderUtils.formatOrderValue(rules, price, CASH_QTY_LABEL, useQuantitySuffix, rules != null && PriceCapCalculator.isPriceCapEnabled(rules, getAccount()),
                quantity, false, secTypeIsCash);
    }

    @Override
    public void setDisplaySubtitle(String text) {}

    /**
     * The preset banner. presetAppliedHidden holds "true" or "false" as text, or null when
     * unknown; visible is the panel's own wish, combined with simplified mode and delayed data on
     * each update.
     */
    public static class PresetInfoPanel {
        public static final String TRUE_VALUE = Boolean.TRUE.toString();
        public static final String FALSE_VALUE = Boolean.FALSE.toString();
        public String presetAppliedHidden;
        public final AtomicBoolean visible = new AtomicBoolean(true);
        public final OrderEntryCallbacks host;
        public final OrderEntryDataHolder holder;
        public final View presetView;
        public final TextView presetText;
        public final View presetAltView;
        public final TextView presetAltText;
        public final View delayedView;
        public final TextView delayedText;

        public PresetInfoPanel(OrderEntryCallbacks host, OrderEntryDataHolder holder) {
            this.host = host;
            this.holder = holder;
            presetView = host.findViewById(ViewIds.ug);
            presetText = (TextView) presetView.findViewById(ViewIds.zg);
            presetAltView = host.findViewById(ViewIds.vg);
            presetAltText = (TextView) presetAltView.findViewById(ViewIds.wg);
            delayedView = host.findViewById(ViewIds.xg);
            delayedText = (TextView) delayedView.findViewById(ViewIds.yg);
            // Tapping either the preset banner or the delayed-data banner opens the preset
            // information.
            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    host.showPresetInfo();
                }
            };
            presetView.setOnClickListener(clickListener);
            delayedView.setOnClickListener(clickListener);
        }

        public final void hide() {
            setVisible(false);
        }

        /**
         * The first interaction after a preset was applied records the preset as hidden and hides
         * the banner.
         */
        public void onInteractiveChanged(boolean interactive) {
            if (interactive && Boolean.FALSE.toString().equals(presetAppliedHidden)) {
                presetAppliedHidden = Boolean.TRUE.toString();
                hide();
            }
        }

        public String getPresetAppliedHidden() {
            return presetAppliedHidden;
        }

        public final void updateVisibility() {
            boolean show;
            // The banner shows outside simplified mode, while wanted and with live data.
            // ConfirmDialog's setting 125 picks which of the two views shows, and the other is
            // removed from layout.
            if (!holder.isSimplifiedModeActive() && visible.get() && !host.isDataDelayed()) {
                show = true;
            } else {
                show = false;
            }
            if (ConfirmDialog.isSettingEnabledFor(125)) {
                BaseUIUtil.setVisible(presetAltView, show);
                presetView.setVisibility(View.GONE);
            } else {
                BaseUIUtil.setVisible(presetView, show);
                presetAltView.setVisibility(View.GONE);
            }
        }

        public final void setVisible(boolean show) {
            visible.set(show);
            updateVisibility();
        }

        /**
         * A locked order or no data hides the banner. Presets reported as not loaded also hide it.
         * A price cap change counts as hidden. A banner already applied and shown is hidden when
         * the order reports it hidden; with no report and no prior state it hides.
         */
        public void updateFromAbstractData(OrderData orderData, OrderRulesType type) {
            if (orderData != null && !orderData.isLocked()) {
                Object presetsLoaded = orderData.getPresetsLoaded();
                String hidden;
                if (type == OrderRulesType.PRICE_CAP_CHANGE) {
                    hidden = TRUE_VALUE;
                } else {
                    hidden = (String) orderData.getPresetAppliedHidden();
                }
                CommonUtils2.logDebug("updateFromAbstractData() presetsLoaded=" + presetsLoaded + "; presetAppliedHidden=" + hidden
                        + "; m_presetAppliedHidden=" + presetAppliedHidden);
                if (presetsLoaded != null && !CommonUtils2.equalObjects(TRUE_VALUE, presetsLoaded)) {
                    setVisible(false);
                } else if (hidden != null) {
                    if (FALSE_VALUE.equals(presetAppliedHidden) && TRUE_VALUE.equals(hidden)) {
                        setVisible(false);
                    } else {
                        setVisible(true);
                        if (TRUE_VALUE.equals(presetAppliedHidden)) {
                            hide();
                        }
                    }
                    presetAppliedHidden = hidden;
                } else if (presetAppliedHidden == null) {
                    setVisible(false);
                }
            } else {
                setVisible(false);
            }
        }

        /**
         * Rules reset the hidden state first. A preset with invalid fields, or a blank or unknown
         * blank state, hides the banner; otherwise it is marked applied and shown. Delayed data
         * switches the title into the delayed banner.
         */
        public void updateFromOrderRules(OrderRulesResponse response) {
            presetAppliedHidden = null;
            OrderPresets presets = response.getIncrementRule();
            boolean show = false;
            if (presets != null) {
                Set invalidFields = presets.getInvalidFields();
                Boolean blankPreset = presets.isBlank();
                CommonUtils2.logDebug("updateFromOrderRules() invalidFields=" + invalidFields + "; isBlankPreset=" + blankPreset);
                if (invalidFields != null && !invalidFields.isEmpty() || blankPreset == null || blankPreset) {
                    show = false;
                } else {
                    presetAppliedHidden = Boolean.FALSE.toString();
                    show = true;
                }
                String presetTitle = presets.getPresetName();
                if (host.isDataDelayed()) {
                    String text = CommonUtils2.isNotEmpty(presetTitle) ? AndroidResources.getFormattedString(StringIds.Yh, presetTitle)
                            : AndroidResources.getString(StringIds.Kg);
                    delayedText.setText(text);
                } else if (CommonUtils2.isNotEmpty(presetTitle)) {
                    String text = AndroidResources.getFormattedString(StringIds.Xh, presetTitle);
                    presetText.setText(text);
                    presetAltText.setText(text);
                }
                BaseUIUtil.setVisible(delayedView, host.isDataDelayed());
            } else {
                BaseUIUtil.setVisible(delayedView, false);
            }
            setVisible(show);
        }
    }

    /**
     * How the attached section loads: only an attached order type change copies prices and time in
     * force, while preset loading leaves them.
     */
    public enum AttachedOrderSectionLoadingMode {
        ON_ATTACHED_ORDER_TYPE_CHANGE,
        ON_PRESET_LOADING
    }

    /**
     * INIT_STAGE is the constructor pass. The two SWITCH states are user switches from outside or
     * inside the ticket, and UPDATE is a refresh without a switch.
     */
    public enum SimplifiedModeState {
        INIT_STAGE,
        SWITCH_OUTSIDE,
        SWITCH_INTERNAL,
        UPDATE;

        public boolean isSwitch() {
            return this == SWITCH_OUTSIDE || this == SWITCH_INTERNAL;
        }
    }
}
