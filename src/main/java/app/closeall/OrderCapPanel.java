/*
 * Builds and persists the settings for a close-all-positions request from a panel of option fields
 * inside a supplied content view. The constructor calls bindViews, which creates each field and
 * adds it to the controls list; most fields also get a storage key and a default. loadState
 * restores the keyed values from WatchlistManager storage and then runs every field's onCreate in
 * registration order, which sets each field's applicability flag and row visibility from the
 * current order type and sell-limit type. buildOrderRequest reads those flags to choose which
 * optional values go into the ContractSummary, and saveState writes the keyed values back.
 */
package app.closeall;

import account.AllocationAccount;
import account.AllocationDetailsHolder;

import android.app.Activity;
import android.text.Editable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import app.ids.StringIds;
import app.ids.ViewIds;
import app.order.ContractSummary;
import app.resources.AndroidResources;
import utils.CommonUtils2;

import atws.shared.activity.orders.OrderCapabilities;
import atws.shared.activity.orders.OrderEntryView;
import atws.shared.activity.orders.OrderParamBase;
import atws.shared.persistent.PersistentStorage;
import atws.shared.ui.SimpleTextWatcher;
import atws.shared.util.BaseUIUtil;

import app.watchlist.sync.WatchlistManager;

import control.Control;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import orders.ExchangeCapabilities;
import orders.OrderType;

import utils.NumberUtils;
import utils.StringPair;

/**
 * Settings panel for closing all positions: builds the request and persists the chosen values.
 */
public class OrderCapPanel {
    /**
     * Every label below is resolved once, when the class is initialised, so AndroidResources must
     * already be able to supply strings by then.
     */
    public static final String labelAccount = AndroidResources.getString(StringIds.limit_reference_label);
    public static final String labelAccountAll = AndroidResources.getString(StringIds.offset_label);
    public static final String labelCapMulti = AndroidResources.getString(StringIds.cap_multi_label);

    public static final String labelCapGroup = AndroidResources.getString(StringIds.cap_group_label);
    public static final String labelCapSingle = AndroidResources.getString(StringIds.cap_single_format);
    public static final String labelCapTotal = AndroidResources.getString(StringIds.cap_total_format);
    public static final String labelCapUnits = AndroidResources.getString(StringIds.cap_units_format);
    public static final String labelCapModelUnits = AndroidResources.getString(StringIds.cap_model_units_format);
    public static final String labelModelAll = AndroidResources.getString(StringIds.model_all_format);
    public static final String labelModelUnits = AndroidResources.getString(StringIds.model_units_format);
    public static final String labelNoAccount = AndroidResources.getString(StringIds.no_account_label);
    public static final String labelGroupAccount = AndroidResources.getString(StringIds.group_account_format);
    public static final String labelCapUnknown = AndroidResources.getString(StringIds.cap_unknown_label);

    public TextView totalCapView;
    public CapAmountField capAmountField;

    public Activity activity;
    public ViewGroup contentView;

    public OptionSelectorField secTypeField;
    public OptionSelectorField positionsFilterField;
    public OrderTypeField orderTypeField;
    public OffsetAmountField relOffsetField;
    public OrderTypeField relReplacementField;
    public TifField tifField;
    public OptionSelectorField sellLimitTypeField;
    public OffsetAmountField sellLimitOffsetField;
    public SpecialOrderField sellLimitPriceField;
    public SpecialOrderField capPriceField;

    public View amountRowView;
    public View relReplacementRowView;
    public View tifRowView;
    public View sellLimitTypeRowView;
    public View sellLimitRowView;
    public View positionsRowView;
    public View sellLimitPriceRowView;
    public View sellLimitNoneRowView;
    public View accountRowView;
    public View accountSecondRowView;
    public TextView accountValueView;
    public TextView sellLimitOffsetValue;

    /**
     * Shared listener for fields whose changes need no reaction from the panel.
     */
    public static final OrderParamBase.ValueListener noOpListener = new OrderParamBase.ValueListener() {
        @Override
        public void onValueChanged(Object oldValue, Object newValue) {
        }
    };

    public static final OrderType orderTypeLimit = new OrderType("LIMIT");
    public static final OrderType orderTypeMarket = new OrderType("MARKET");
    public static final OrderType orderTypeRelative = new OrderType("RELATIVE");

    public static final ExchangeCapabilities tifDay = new ExchangeCapabilities("DAY", 0);
    public static final ExchangeCapabilities tifGtc = new ExchangeCapabilities("GTC", 1);

    /**
     * Each pair holds the code sent in the request (first value) and the localized display text
     * (second value).
     */
    public static final StringPair secTypeAll = new StringPair("ALL", AndroidResources.getString(StringIds.sec_type_all));
    public static final StringPair secTypeStock = new StringPair("Stock", AndroidResources.getString(StringIds.sec_type_stock));
    public static final StringPair secTypeOption = new StringPair("Option", AndroidResources.getString(StringIds.sec_type_option));
    public static final StringPair secTypeFutures = new StringPair("Futures", AndroidResources.getString(StringIds.sec_type_futures));
    public static final StringPair secTypeFuturesOption = new StringPair("Futures_Option", AndroidResources.getString(StringIds.sec_type_futures_option));
    public static final StringPair secTypeWarrant = new StringPair("Warrant", AndroidResources.getString(StringIds.sec_type_warrant));
    public static final StringPair secTypeBond = new StringPair("Bond", AndroidResources.getString(StringIds.sec_type_bond));
    public static final StringPair secTypeCrypto = new StringPair("Crypto", AndroidResources.getString(StringIds.sec_type_crypto));

    /**
     * Crypto is left out of this base list; initSecType appends it only when the allowed features
     * report crypto support.
     */
    public static final StringPair[] secTypes = new StringPair[]{secTypeAll, secTypeStock, secTypeOption, secTypeFutures, secTypeFuturesOption, secTypeWarrant, secTypeBond};

    public static final StringPair positionsFilterShortLong = new StringPair("SHORT_LONG", AndroidResources.getString(StringIds.positions_short_long));
    public static final StringPair positionsFilterLong = new StringPair("LONG", AndroidResources.getString(StringIds.positions_long));
    public static final StringPair positionsFilterShort = new StringPair("SHORT", AndroidResources.getString(StringIds.positions_short));

    public static final StringPair[] positionsFilters = new StringPair[]{positionsFilterShortLong, positionsFilterLong, positionsFilterShort};

    public static final StringPair sellLimitNone = new StringPair("NONE", AndroidResources.getString(StringIds.sell_limit_none));
    public static final StringPair sellLimitBid = new StringPair("BID", AndroidResources.getString(StringIds.sell_limit_bid));
    public static final StringPair sellLimitAsk = new StringPair("ASK", AndroidResources.getString(StringIds.sell_limit_ask));
    public static final StringPair sellLimitMidpoint = new StringPair("BIDASK_MIDPOINT", AndroidResources.getString(StringIds.sell_limit_midpoint));

    public static final StringPair[] sellLimitTypes = new StringPair[]{sellLimitNone, sellLimitBid, sellLimitAsk, sellLimitMidpoint};

    /**
     * The two string arguments restore the unkeyed price fields, and they are crossed:
     * capPriceValue seeds sellLimitPriceField (read back by getSellLimitNoneValue) and
     * sellLimitNoneValue seeds capPriceField (read back by getSellLimitValue).
     */
    public OrderCapPanel(Activity activity, ViewGroup contentView,
                         String capPriceValue,
                         String sellLimitNoneValue) {
        this.activity = activity;
        this.contentView = contentView;
        // The instance-field initializers below (provider, controls and both listeners) run before
        // this body, so they are already non-null while bindViews builds the fields.
        bindViews(capPriceValue, sellLimitNoneValue);
    }

    /**
     * Capabilities handed to both SpecialOrderField instances; manual-order-time support is
     * re-read from the current account on every call, and the order is always reported as new.
     */
    public static final OrderCapabilities manualOrderSupport =
            new OrderCapabilities() {
                @Override
                public boolean isManualOrderTimeSupported() {
                    return AllocationAccount.supportsManualOrderTime(Control.getInstance().getAccount());
                }

                @Override
                public boolean isNewOrder() {
                    return true;
                }
            };

    /**
     * Adapter that lets the field classes reach this panel's activity and content view; account
     * selection is not handled here and only logs a warning.
     */
    public OrderEntryView provider = new OrderEntryView() {
        @Override
        public ViewGroup contentView() {
            return contentView;
        }

        @Override
        public Activity getActivity() {
            return activity;
        }

        @Override
        public Activity getActivityIfSafe() {
            return activity;
        }

        @Override
        public View findViewById(int id) {
            return contentView.findViewById(id);
        }

        @Override
        public void onAccountSelected(AllocationAccount a) {
            CommonUtils2.logWarning("CloseAllPositionsLogic.m_provider.notifyAccountChanged is not supported");
        }
    };

    /**
     * Every field, in registration order; loadState, saveState and releaseControls walk this list,
     * and the two price fields are added without a key, so they are never loaded from or saved to
     * storage.
     */
    public List<ValueHolder<?>> controls = new ArrayList<ValueHolder<?>>();

    /**
     * Returns null, after showing a toast, when LIMIT is paired with sell-limit type NONE.
     * Otherwise each optional value is included only if its field's read-only flag is set, which
     * the fields' onCreate methods use to mean the value applies. For example, with MARKET the
     * relative offset, relative replacement, sell-limit type and sell-limit offset are all null.
     */
    public ContractSummary buildOrderRequest() {
        ContractSummary res = null;
        if (orderTypeField.readValue() == orderTypeLimit &&
                sellLimitTypeField.readValue() == sellLimitNone) {
            Toast.makeText(
                    activity,
                    AndroidResources.getString(StringIds.limit_without_sell_limit_message),
                    Toast.LENGTH_LONG).show();
        } else {
            res = new ContractSummary(capAmountField.readValue(),
                    secTypeField.readValue().getValOne(),
                    positionsFilterField.readValue().getValOne(),
                    orderTypeField.readValue().getToken().getCode(),
                    relOffsetField.isReadOnlyState() ? relOffsetField.readValue() : null,
                    relReplacementField.isReadOnlyState() ? relReplacementField.readValue().getToken().getCode() : null,
                    tifField.readValue().getExchange().getCode(),
                    sellLimitTypeField.isReadOnlyState() ? sellLimitTypeField.readValue().getValOne() : null,
                    sellLimitOffsetField.isReadOnlyState() ? sellLimitOffsetField.readValue() : null,
                    sellLimitPriceField.isReadOnlyState() ? sellLimitPriceField.getValue() : null,
                    capPriceField.isReadOnlyState() ? capPriceField.getValue() : null);
        }
        return res;
    }

    /**
     * Calls onStart on every registered field, including the unkeyed price fields.
     */
    public void releaseControls() {
        for (ValueHolder<?> cr : controls) {
            cr.onStart();
        }
    }

    /**
     * The row views are looked up first because the fields' onCreate overrides toggle them. The
     * init calls must follow this order where one init reads a field another creates, such as
     * sellLimitTypeField before initSellLimitOffset.
     */
    public void bindViews(final String capPriceValue, final String sellLimitNoneValue) {
        amountRowView = contentView.findViewById(ViewIds.amount_row);
        relReplacementRowView = contentView.findViewById(ViewIds.rel_replacement_row);
        sellLimitTypeRowView = contentView.findViewById(ViewIds.sell_limit_type_row);
        positionsRowView = contentView.findViewById(ViewIds.positions_row);
        tifRowView = contentView.findViewById(ViewIds.tif_row);
        sellLimitPriceRowView = contentView.findViewById(ViewIds.sell_limit_price_row);
        sellLimitNoneRowView = contentView.findViewById(ViewIds.sell_limit_none_row);
        totalCapView = (TextView) contentView.findViewById(ViewIds.total_cap);

        updateAccountLabel();
        initAccountRows();
        initPositionsFilter();
        initCapAmount();
        initSecType();
        initOrderType();
        initRelOffset();
        initRelReplacement();
        initTif();
        initSellLimitType();
        initSellLimitOffset();
        initSellLimitNone(capPriceValue);
        initSellLimitPrice(sellLimitNoneValue);
    }

    /**
     * Multi-account users see the display alias; otherwise an alias of "All" becomes
     * labelNoAccount. The result is wrapped in parentheses, so alias X shows as "(X)".
     */
    public final void updateAccountLabel() {
        AllocationAccount a = Control.getInstance().getAccount();

        String alias = "No account selected";
        if (a != null) {
            if (Control.getInstance().getAllowedFeatures().isMultiAccount()) {
                alias = a.getDisplayAlias();
            } else {
                alias = CommonUtils2.equalStrings(a.getAlias(), "All") ? labelNoAccount : a.getAlias();
            }
        }

        alias = "(" + alias + ")";

        ((TextView) contentView.findViewById(ViewIds.account_label)).setText(alias);
    }

    /**
     * Both value changes and raw text edits refresh the total caption, so the caption tracks
     * typing as well as committed values.
     */
    public final void initCapAmount() {
        View rowView = contentView.findViewById(ViewIds.cap_amount_container);
        setRowLabel(rowView, ViewIds.row_label, StringIds.cap_amount_label);
        capAmountField = new CapAmountField(
                provider.contentView(),
                activity,
                null,
                rowView,
                new OrderParamBase.ValueListener() {
                    @Override
                    public void onValueChanged(Object oldValue, Object newValue) {
                        refreshCaption(OrderCapPanel.this);
                    }
                },
                new SimpleTextWatcher() {
                    @Override
                    public void afterTextChanged(Editable s) {
                        refreshCaption(OrderCapPanel.this);
                    }
                });
        // The default of 100 falls outside the "units" range used by updateTotalCaption (below
        // 100), so a fresh panel shows the non-units caption.
        registerControl(capAmountField, "cap_amount", 100);
    }

    /**
     * Order matters: the holder is added to controls, gets the storage key loadState and saveState
     * use, and then receives its default through onSuccess.
     */
    public final void registerControl(ValueHolder holder, String key, Object defaultValue) {
        controls.add(holder);
        holder.setKey(key);
        holder.onSuccess(defaultValue);
    }

    /**
     * Labels the two informational rows; their value views are filled later by
     * sellLimitTypeListener (accountValueView) and sellLimitOffsetListener (sellLimitOffsetValue).
     */
    public final void initAccountRows() {
        sellLimitRowView = contentView.findViewById(ViewIds.sell_limit_row);

        accountRowView = contentView.findViewById(ViewIds.account_row);
        ((TextView) accountRowView.findViewById(ViewIds.row_label)).setText(labelAccount);
        accountValueView = (TextView) accountRowView.findViewById(ViewIds.row_value);

        accountSecondRowView = contentView.findViewById(ViewIds.account_second_row);
        ((TextView) accountSecondRowView.findViewById(ViewIds.row_label)).setText(labelAccountAll);
        sellLimitOffsetValue = (TextView) accountSecondRowView.findViewById(ViewIds.row_value);
    }

    public final void initSellLimitOffset() {
        View rowView = contentView.findViewById(ViewIds.sell_limit_offset_container);
        setRowLabel(rowView, ViewIds.row_label, StringIds.offset_label);
        // Integer.MAX_VALUE is passed as the field's upper limit; the offset is saved under its
        // own key with a default of 0.
        sellLimitOffsetField = new OffsetAmountField(provider.contentView(), null, activity, null, rowView, Integer.MAX_VALUE,
                ViewIds.row_value,
                ViewIds.amount_decrease, ViewIds.amount_increase, ViewIds.amount_editor, ViewIds.amount_spinner,
                sellLimitOffsetListener) {
            @Override
            public void onCreate() {
                // The offset applies only when a sell-limit type applies and it is not NONE. This
                // one flag also shows or hides the TIF, sell-limit type, both account rows and the
                // sell-limit row, and it sets this field's own applicability.
                boolean enabled = sellLimitTypeField.isReadOnlyState() &&
                        sellLimitTypeField.readValue() != sellLimitNone;
                int vis = enabled ? View.VISIBLE : View.GONE;
                tifRowView.setVisibility(vis);
                sellLimitTypeRowView.setVisibility(vis);
                accountRowView.setVisibility(vis);
                accountSecondRowView.setVisibility(vis);
                sellLimitRowView.setVisibility(vis);
                setReadOnly(enabled);
            }
        };
        registerControl(sellLimitOffsetField, "cap_sell_limit_offset", 0.);
    }

    public final void initSellLimitType() {
        View rowView = contentView.findViewById(ViewIds.sell_limit_type_container);
        setRowLabel(rowView, ViewIds.row_label, StringIds.sell_limit_type_label);
        List<StringPair> values = Arrays.asList(sellLimitTypes);
        sellLimitTypeField = new OptionSelectorField(provider, values, rowView,
                sellLimitTypeListener) {
            @Override
            public void onCreate() {
                // A sell-limit type applies to every order type except MARKET, and the positions
                // row follows the same choice.
                boolean l = orderTypeField.readValue() != orderTypeMarket;
                setReadOnly(l);
                positionsRowView.setVisibility(l ? View.VISIBLE : View.GONE);
            }
        };
        // Defaults to BID, so a fresh panel with the LIMIT default passes the LIMIT/NONE check in
        // buildOrderRequest.
        registerControl(sellLimitTypeField, "cap_sell_limit_type", sellLimitBid);
    }

    public final void initSellLimitPrice(String sellLimitNoneValue) {
        View rowView = contentView.findViewById(ViewIds.cap_price_container);
        capPriceField = new SpecialOrderField(manualOrderSupport, activity, rowView, noOpListener) {
            @Override
            public void onCreate() {
                // The superclass onCreate runs first so isReadOnlyState reflects its result before
                // the related row is shown or hidden.
                super.onCreate();
                BaseUIUtil.setVisible(sellLimitNoneRowView, isReadOnlyState());
            }
        };
        setRowLabel(rowView, ViewIds.row_label, StringIds.cap_price_label);

        // The info marker, made visible here, opens a dialog explaining the cap price.
        View marker = rowView.findViewById(ViewIds.info_marker);
        marker.setVisibility(View.VISIBLE);
        marker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseUIUtil.createSimpleDialog(activity, StringIds.cap_price_info, null).show();
            }
        });
        // Added without registerControl, so this field has no key and its value comes only from
        // the constructor argument or the current account.
        controls.add(capPriceField);
        // A non-empty saved value is parsed and applied; otherwise the field starts from the
        // current account.
        if (CommonUtils2.isNotEmpty(sellLimitNoneValue)) {
            capPriceField.setValue(capPriceField.parseValue(sellLimitNoneValue));
        } else {
            capPriceField.setAccount(Control.getInstance().getAccount());
        }
    }

    public final void initSellLimitNone(String capPriceValue) {
        View rowView = contentView.findViewById(ViewIds.sell_limit_price_container);
        sellLimitPriceField = new SpecialOrderField(manualOrderSupport, activity, rowView, noOpListener) {
            @Override
            public void onCreate() {
                super.onCreate();
                BaseUIUtil.setVisible(sellLimitPriceRowView, isReadOnlyState());
            }
        };
        setRowLabel(rowView, ViewIds.row_label, StringIds.sell_limit_price_label);

        controls.add(sellLimitPriceField);
        // Same restore rule as capPriceField: a non-empty constructor value is parsed, otherwise
        // the current account seeds the field.
        if (CommonUtils2.isNotEmpty(capPriceValue)) {
            sellLimitPriceField.setValue(sellLimitPriceField.parseValue(capPriceValue));
        } else {
            sellLimitPriceField.setAccount(Control.getInstance().getAccount());
        }
    }

    public final void initOrderType() {
        View gtdRowView = contentView.findViewById(ViewIds.order_type_container);
        setRowLabel(gtdRowView, ViewIds.row_label, StringIds.order_type_label);
        List<OrderType> values = new ArrayList<OrderType>();
        values.add(orderTypeLimit);
        values.add(orderTypeMarket);
        values.add(orderTypeRelative);
        // Any order-type change re-runs onCreate on the four dependent fields so their
        // applicability and rows follow the new type. sellLimitTypeField must run before
        // sellLimitOffsetField, because the offset reads the type field's flag.
        orderTypeField = new OrderTypeField(provider, values, gtdRowView,
                ViewIds.selector_container, ViewIds.row_value, ViewIds.selector_arrow,
                new OrderParamBase.ValueListener() {
                    @Override
                    public void onValueChanged(Object oldValue, Object newValue) {
                        relOffsetField.onCreate();
                        relReplacementField.onCreate();
                        sellLimitTypeField.onCreate();
                        sellLimitOffsetField.onCreate();
                    }
                });
        // LIMIT is the default order type.
        registerControl(orderTypeField, "cap_order_type", orderTypeLimit);
    }

    public final void initPositionsFilter() {
        View gtdRowView = contentView.findViewById(ViewIds.positions_filter_container);
        List<StringPair> values = Arrays.asList(positionsFilters);
        positionsFilterField = new OptionSelectorField(provider, values, gtdRowView,
                new OrderParamBase.ValueListener() {
                    @Override
                    public void onValueChanged(Object oldValue, Object newValue) {
                        refreshCaption(OrderCapPanel.this);
                    }
                });
        registerControl(positionsFilterField, "cap_positions_filter", positionsFilterShortLong);
    }

    public final void initRelOffset() {
        View rowView = contentView.findViewById(ViewIds.rel_offset_container);
        setRowLabel(rowView, ViewIds.row_label, StringIds.offset_label);
        relOffsetField = new OffsetAmountField(provider.contentView(), null, activity, null, rowView, Integer.MAX_VALUE,
                ViewIds.row_value,
                ViewIds.amount_decrease, ViewIds.amount_increase, ViewIds.amount_editor, ViewIds.amount_spinner,
                noOpListener) {
            @Override
            public void onCreate() {
                applyManualOrderVisibility(this, getAmountRowView(OrderCapPanel.this));
            }
        };
        registerControl(relOffsetField, "cap_rel_offset", 0.);
    }

    /**
     * Shared by the relative offset and relative replacement fields: both apply, and their row
     * shows, only when the order type is RELATIVE.
     */
    public final void applyManualOrderVisibility(OrderParamBase field, View view) {
        boolean relative = orderTypeField.readValue() == orderTypeRelative;
        field.setReadOnly(relative);
        view.setVisibility(relative ? View.VISIBLE : View.GONE);
    }

    public final void initRelReplacement() {
        View rowView = contentView.findViewById(ViewIds.rel_replacement_container);
        setRowLabel(rowView, ViewIds.row_label, StringIds.rel_replacement_label);
        final List<OrderType> orderTpes = new ArrayList<OrderType>();
        orderTpes.add(orderTypeLimit);
        orderTpes.add(orderTypeMarket);
        // Replacement choices are limited to LIMIT and MARKET; the default is LIMIT.
        relReplacementField = new OrderTypeField(provider, orderTpes, rowView,
                ViewIds.selector_container, ViewIds.row_value, ViewIds.selector_arrow,
                noOpListener) {
            @Override
            public void onCreate() {
                applyManualOrderVisibility(this, getRelReplacementRowView(OrderCapPanel.this));
            }
        };
        registerControl(relReplacementField, "cap_rel_replacement", orderTypeLimit);
    }

    public final void initSecType() {
        View rowView = contentView.findViewById(ViewIds.sec_type_container);
        setRowLabel(rowView, ViewIds.row_label, StringIds.sec_type_label);
        List<StringPair> values = new ArrayList<StringPair>(Arrays.asList(secTypes));
        if (Control.getInstance().getAllowedFeatures().isCryptoSupported()) {
            values.add(secTypeCrypto);
        }
        secTypeField = new OptionSelectorField(provider, values, rowView, noOpListener);
        registerControl(secTypeField, "cap_sectype", secTypeAll);
    }

    public final void initTif() {
        View gtdRowView = contentView.findViewById(ViewIds.tif_container);
        setRowLabel(gtdRowView, ViewIds.row_label, StringIds.tif_label);
        final List<ExchangeCapabilities> tif = new ArrayList<ExchangeCapabilities>();
        tif.add(tifDay);
        tif.add(tifGtc);
        // Offers DAY and GTC, with DAY as the default.
        tifField = new TifField(provider, tif, gtdRowView, ViewIds.selector_container, ViewIds.row_value, ViewIds.selector_arrow, noOpListener, "Close All Position");
        registerControl(tifField, "cap_tif", tifDay);
    }

    public final void setRowLabel(View rowView, int viewId, int labelResId) {
        ((TextView) rowView.findViewById(viewId)).setText(AndroidResources.getString(labelResId));
    }

    /**
     * Static accessors used by the anonymous field subclasses to reach the panel's row and value
     * views.
     */
    public static View getAmountRowView(OrderCapPanel panel) {
        return panel.amountRowView;
    }

    public static View getRelReplacementRowView(OrderCapPanel panel) {
        return panel.relReplacementRowView;
    }

    public static TextView getSellLimitOffsetValue(OrderCapPanel panel) {
        return panel.sellLimitOffsetValue;
    }

    public static TextView getAccountValueView(OrderCapPanel panel) {
        return panel.accountValueView;
    }

    /**
     * Returns the status string of capPriceField, which the constructor restores from its
     * sellLimitNoneValue argument.
     */
    public String getSellLimitValue() {
        return capPriceField.getStatus();
    }

    /**
     * Returns the status string of sellLimitPriceField, which the constructor restores from its
     * capPriceValue argument.
     */
    public String getSellLimitNoneValue() {
        return sellLimitPriceField.getStatus();
    }

    /**
     * Fires both sell-limit listeners by hand so the informational rows match values set directly
     * by loadState.
     */
    public final void refreshControls() {
        sellLimitTypeListener.onValueChanged(sellLimitTypeField, sellLimitTypeField.readValue());
        sellLimitOffsetListener.onValueChanged(sellLimitOffsetField, sellLimitOffsetField.readValue());
    }

    /**
     * Does nothing when storage is unavailable. A keyed field takes its stored value when one is
     * present and non-empty, otherwise it is re-set to its current value. Every field, keyed or
     * not, then gets onCreate in registration order, so order type is settled before the
     * sell-limit type and offset fields read it.
     */
    public void loadState() {
        PersistentStorage storage = WatchlistManager.getStorage();
        if (storage != null) {
            Map<String, String> values = storage.getStoredValues();
            for (ValueHolder<?> c : controls) {
                String key = c.getKey();
                if (CommonUtils2.isNotEmpty(key)) {
                    String value = values.get(key);
                    ValueHolder vh = c;
                    vh.setValue(CommonUtils2.isNotEmpty(value) ? c.parseValue(value) : c.getValue());
                }
                c.onCreate();
            }
            refreshControls();
            updateTotalCaption();
        }
    }

    /**
     * Static wrapper so the anonymous listeners can refresh the caption.
     */
    public static void refreshCaption(OrderCapPanel panel) {
        panel.updateTotalCaption();
    }

    /**
     * Locked means features are blocked, the request queue is single-cap or the queue is
     * restricted. Nothing changes when the cap amount or the account is null. A cap below 100
     * selects the units formats, so 50 gives a units caption and 100 does not.
     */
    public final void updateTotalCaption() {
        Control control = Control.getInstance();
        boolean singleCap = control.getContractRequestQueue().isSingleCap();
        boolean locked = control.getAllowedFeatures().isBlocked() || singleCap || control.getContractRequestQueue().isRestricted();

        Integer totalCap = capAmountField.readValue();
        AllocationAccount a = control.getAccount();
        if (totalCap != null && a != null) {
            boolean units = totalCap < 100;

            String alias = a.getAlias();
            AllocationDetailsHolder.AllocationType at = a.getAllocationType();
            String groupName = null;
            // A MODEL allocation always uses the model formats with the positions-filter display
            // text and the alias, whatever the locked flag.
            if (CommonUtils2.equalObjects(AllocationDetailsHolder.AllocationType.MODEL, at)) {
                groupName = units
                        ? String.format(NumberUtils.locale, labelModelUnits, totalCap, positionsFilterField.readValue().getValTwo(), alias)
                        : String.format(NumberUtils.locale, labelModelAll, positionsFilterField.readValue().getValTwo(), alias);
                totalCapView.setText(groupName);
            } else {

                // A group allocation takes precedence over the GROUP type check; any other account
                // gets labelCapUnknown as its group name.
                if (a.isGroupAllocation()) {
                    groupName = labelNoAccount;
                } else if (CommonUtils2.equalObjects(AllocationDetailsHolder.AllocationType.GROUP, at)) {
                    groupName = String.format(labelGroupAccount, alias);
                } else {
                    groupName = labelCapUnknown;
                }

                // Locked captions name the group and pick the group or multi label from singleCap;
                // unlocked captions show only the cap (units case) and the positions-filter text.
                String text = locked
                        ? (units
                        ? String.format(NumberUtils.locale, labelCapTotal, groupName, totalCap, singleCap ? labelCapGroup : labelCapMulti)
                        : String.format(NumberUtils.locale, labelCapSingle, groupName, singleCap ? labelCapGroup : labelCapMulti))
                        : (units
                        ? String.format(NumberUtils.locale, labelCapModelUnits, totalCap, positionsFilterField.readValue().getValTwo())
                        : String.format(NumberUtils.locale, labelCapUnits, positionsFilterField.readValue().getValTwo()));

                totalCapView.setText(text);
            }

        }
    }

    /**
     * Only keyed fields are written, each as its status string, and then the whole map is saved;
     * nothing is written when storage is unavailable.
     */
    public void saveState() {
        PersistentStorage storage = WatchlistManager.getStorage();
        if (storage != null) {
            Map<String, String> values = storage.getStoredValues();
            for (ValueHolder<?> c : controls) {
                String key = c.getKey();
                if (CommonUtils2.isNotEmpty(key)) {
                    String value = c.getStatus();
                    values.put(key, value);
                }
            }
            storage.saveValues(values);
        }

    }

    /**
     * Re-runs the offset field's onCreate so its rows follow the new type, then shows the opposite
     * side's text: BID shows the ASK text and ASK shows the BID text, while midpoint and any other
     * value (NONE) show their own text.
     */
    public OrderParamBase.ValueListener sellLimitTypeListener =
            new OrderParamBase.ValueListener() {
                @Override
                public void onValueChanged(Object oldValue, Object newValue) {
                    sellLimitOffsetField.onCreate();
                    StringPair selectedValue = (StringPair) sellLimitTypeField.readValue();
                    if (sellLimitBid == selectedValue) {
                        accountValueView.setText(sellLimitAsk.getValTwo());
                    } else if (sellLimitAsk == selectedValue) {
                        accountValueView.setText(sellLimitBid.getValTwo());
                    } else if (sellLimitMidpoint == selectedValue) {
                        accountValueView.setText(sellLimitMidpoint.getValTwo());
                    } else {
                        accountValueView.setText(sellLimitNone.getValTwo());
                    }
                }
            };

    /**
     * Shows the offset negated, so an offset of 0.05 is formatted as -0.05 in the second account
     * row.
     */
    public OrderParamBase.ValueListener sellLimitOffsetListener =
            new OrderParamBase.ValueListener() {
                @Override
                public void onValueChanged(Object oldValue, Object newValue) {
                    Double offset = sellLimitOffsetField.readValue();
                    String value = sellLimitOffsetField.formatValue(0. - offset);
                    sellLimitOffsetValue.setText(value);
                }
            };
}
