/*
 * Runs a time-in-force drop-down for order entry whose list can also hold two synthetic rows, ORTH
 * and USE ALGO, which are drawn as switch rows rather than as selectable items. The switch state
 * lives in the nullable orthActive and algoActive fields. Toggling a switch row calls
 * SelectionPresenter.onOrthChanged or onAlgoChanged, which updates the field, notifies the value
 * listener and redraws the label, title and indicator views. onExternalValue reads an Order,
 * applies its ORTH and algo values, then resolves its TIF text against the item list and the order
 * rules. syncOrthItem and syncAlgoItem add or remove the synthetic rows according to the
 * availability hooks, which return false here.
 */
package atws.shared.activity.orders;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import app.ids.DrawableIds;
import app.ids.LayoutIds;
import app.ids.StringIds;
import app.ids.ViewIds;
import app.navigation.AppPlatformHolder;
import app.resources.AndroidResources;
import utils.StringUtils;

import atws.shared.activity.base.StateDialogSubscription;
import atws.shared.app.PromptHost;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.LinksUtils;

import java.util.ArrayList;
import java.util.List;

import orders.ExchangeCapabilities;
import orders.Order;
import orders.OrderRulesResponse;
import orders.TimeInForce;

/**
 * Represents selector for "Time-In-Force" order parameter.
 *
 * Time-In-Force selector also includes the "ORTH" and "USE ALGO" switches.
 * These switches are represented as elements of drop-down(Time-In-Force).
 */
public class TimeInForceSelector extends OrderDropDown<ExchangeCapabilities> {

    /**
     * Used only to name this selector in the error logged when an order's TIF text matches no
     * item.
     */
    public final String fieldName;

    /**
     * Synthetic element of list.
     * This element corresponds to the "ORTH" switch.
     */
    public ExchangeCapabilities orthItem = new ExchangeCapabilities(TimeInForce.ORTH.getCode(), 98);

    /**
     * Synthetic element of list.
     * This element corresponds to the "USE ALGO" switch.
     */
    public ExchangeCapabilities algoItem = new ExchangeCapabilities(TimeInForce.USE_ALGO.getCode(), 99);

    /**
     * Tri-state value: null means no usable value came from the order. isOrthEnabled reads null as
     * off, while updateOrthView hides the indicator entirely when it is null.
     */
    public Boolean orthActive;
    public Boolean algoActive;

    /**
     * Found in onBind and possibly null; bindClickListeners does nothing unless all three of these
     * views are present.
     */
    public View orthCheckView;
    public View algoCheckView;
    public View infoView;

    /**
     * Delegates to the full constructor using the default TIF title, label and container view ids.
     */
    public TimeInForceSelector(OrderEntryView view, ArrayList<ExchangeCapabilities> items,
                               View control, ValueListener callback, String fieldName) {
        this(view, items, control,
                ViewIds.TIF_TITLE,
                ViewIds.TIF_LABEL,
                ViewIds.TIF_CONTAINER,
                callback,
                fieldName);
    }

    public TimeInForceSelector(OrderEntryView view, ArrayList<ExchangeCapabilities> items,
                               View control, int titleId, int labelId, int container, ValueListener callback, String fieldName) {
        super(view, items, control, titleId, labelId, container, callback);
        this.fieldName = fieldName;
    }

    /**
     * Exposes the selector's lock and checked state to DropDownAdapter, which reaches it by
     * casting SelectionPresenter.getCallbacks(). createCallbacks must therefore return this type,
     * or those casts throw ClassCastException.
     */
    public class SelectorContext extends OrderDropDown<ExchangeCapabilities>.DropDownCallbacks {
        public SelectorContext(OrderFieldsPanel panel) {
            super(panel);
        }

        /**
         * A disabled row still shows its switch, but getView calls setEnabled(false) on it so it
         * can't be toggled.
         */
        public boolean isOrthDisabled() {
            return TimeInForceSelector.this.isOrthLocked();
        }

        public boolean isAlgoDisabled() {
            return TimeInForceSelector.this.isAlgoLocked();
        }

        public boolean isOrthChecked() {
            return TimeInForceSelector.this.isOrthEnabled();
        }

        public boolean isAlgoChecked() {
            return TimeInForceSelector.this.isAlgoEnabled();
        }
    }

    /**
     * Renders the ORTH and USE ALGO rows with a switch layout and every other item with the plain
     * row layout plus an optional info icon.
     */
    public static class DropDownAdapter extends ItemAdapterCallback.DropDownAdapterBase<ExchangeCapabilities> {

        // Consumes touches so that the switch rows do not act as selectable items
        public static final View.OnTouchListener touchConsumer = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                return true;
            }
        };

        @Override
        public float measureItemWidth(TextPaint paint, int index) {
            // Switch rows get a fixed width of 200dp in pixels, rounded by adding 0.5 before
            // truncating. At density 2.0 that is (int) 400.5 = 400; at density 1.5 it is (int)
            // 300.5 = 300.
            final int type = getItemViewType(index);
            if (type == DropDownRowType.TIF_ORTH.id() || type == DropDownRowType.TIF_USE_ALGO.id()) {
                int pixels = (int) (200 * getContext().getResources().getDisplayMetrics().density + 0.5f);
                return pixels;
            } else {
                return super.measureItemWidth(paint, index);
            }
        }

        public DropDownAdapter(Activity context, int resId, List<ExchangeCapabilities> items, ItemAdapterCallback<ExchangeCapabilities> callback) {
            super(context, resId, items, callback);
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            // Each branch reuses the passed view when it is non-null and inflates its own layout
            // otherwise, so the row type decides which layout is expected.
            final int type = getItemViewType(position);
            if (type == DropDownRowType.TIF_ORTH.id()) {
                if (view == null) {
                    view = getInflater().inflate(LayoutIds.LAYOUT_ID_ORDER_TYPE_DROPDOWN_ROW_SWITCH, null);
                }

                ImageView icon = (ImageView) view.findViewById(ViewIds.SWITCH_ROW_ICON);
                Drawable icDrawable = AndroidResources.getDrawable(DrawableIds.TIF_ORTH_ICON);
                icon.setImageDrawable(icDrawable);

                (view.findViewById(ViewIds.SWITCH_ROW_INFO_ICON)).setVisibility(View.GONE);
                TextView title = (TextView) view.findViewById(ViewIds.SWITCH_ROW_TITLE);
                title.setText(StringIds.TIF_ORTH_TITLE);

                // getItemCallback() must be the SelectionPresenter from createDropDownController,
                // since both the switch listener and the context lookup depend on that cast.
                SwitchCompat swicher = (SwitchCompat) view.findViewById(ViewIds.SWITCH_ROW_SWITCH);
                SelectionPresenter dropdown = (SelectionPresenter) getItemCallback();
                SelectorContext ctx = (SelectorContext) dropdown.getCallbacks();

                // The checked state is read from the selector each time the row is drawn, so a
                // recycled row reflects the current orthActive.
                swicher.setChecked(ctx.isOrthChecked());

                swicher.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton button, boolean on) {
                        // Routes the toggle through the presenter, which stores the value,
                        // notifies the value listener and refreshes the views.
                        dropdown.onOrthChanged(on);
                    }
                });

                // A locked ORTH switch stays visible but disabled.
                swicher.setEnabled(!ctx.isOrthDisabled());
                view.setOnTouchListener(touchConsumer);

                return view;
            } else if (type == DropDownRowType.TIF_USE_ALGO.id()) {
                if (view == null) {
                    view = getInflater().inflate(LayoutIds.LAYOUT_ID_ORDER_TYPE_DROPDOWN_ROW_SWITCH, null);
                }

                ImageView icon = (ImageView) view.findViewById(ViewIds.SWITCH_ROW_ICON);
                Drawable icDrawable = AndroidResources.getDrawable(DrawableIds.TIF_USE_ALGO_ICON);
                icon.setImageDrawable(icDrawable);

                // Only the USE ALGO row shows its info icon, which opens the price-management info
                // link; the ORTH branch hides it.
                View icInfo = view.findViewById(ViewIds.SWITCH_ROW_INFO_ICON);
                icInfo.setVisibility(View.VISIBLE);
                icInfo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onPriceInfoClick(DropDownAdapter.this);
                    }
                });

                TextView title = (TextView) view.findViewById(ViewIds.SWITCH_ROW_TITLE);
                title.setText(StringIds.TIF_USE_ALGO_TITLE);

                SwitchCompat swicher = (SwitchCompat) view.findViewById(ViewIds.SWITCH_ROW_SWITCH);
                SelectionPresenter dropdown = (SelectionPresenter) getItemCallback();
                SelectorContext ctx = (SelectorContext) dropdown.getCallbacks();

                swicher.setChecked(ctx.isAlgoChecked());

                swicher.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton button, boolean on) {
                        dropdown.onAlgoChanged(on);
                    }
                });

                swicher.setEnabled(!ctx.isAlgoDisabled());
                view.setOnTouchListener(touchConsumer);

                return view;
            } else {
                // Plain rows take their text from the callbacks' formatItem, the same formatting
                // refreshViews uses for the label.
                ExchangeCapabilities item = getItem(position);
                String text = getItemCallback().getCallbacks().formatItem(item);

                if (view == null) {
                    view = getInflater().inflate(LayoutIds.LAYOUT_ID_ORDER_TYPE_DROPDOWN_ROW, null);
                }

                TextView tvLabel = (TextView) view.findViewById(ViewIds.DROPDOWN_ROW_LABEL);
                tvLabel.setText(text);

                View icInfo = view.findViewById(ViewIds.DROPDOWN_ROW_INFO_ICON);
                // The info icon appears only for a PAX item. Otherwise its click listener is
                // cleared, because a recycled row may still carry one from a PAX item.
                boolean showInfoIcon = (item != null) && TimeInForce.PAX.equals(item.getExchange());
                if (showInfoIcon) {
                    icInfo.setVisibility(View.VISIBLE);
                    BaseUIUtil.setClickIfAllowed(icInfo, BaseUIUtil.clickPredicate, v -> onBuyLimitInfoClick(v));
                } else {
                    icInfo.setVisibility(View.GONE);
                    icInfo.setOnClickListener(null);
                }

                bindItemView(position, view, true);
                return view;
            }
        }

        /**
         * Ignores the clicked view and opens the buy-limit FAQ page through openBuyLimitInfoLink.
         */
        public static void onBuyLimitInfoClick(View v) {
            openBuyLimitInfoLink();
        }

        public static void onPriceInfoClick(DropDownAdapter adapter) {
            adapter.openPriceMgmtInfo();
        }

        /**
         * Does nothing unless the session's config manager is a StateDialogSubscription. In that
         * case it requests the "price_mgmt_info" link from the registration URL and opens it once
         * the fetch reports success.
         */
        public final void openPriceMgmtInfo() {
            PromptHost ph = AppPlatformHolder.getSessionController().getConfigManager();
            if (ph instanceof StateDialogSubscription) {
                String url = LinksUtils.getRegistrationUrl();
                ((StateDialogSubscription) ph).requestLink("price_mgmt_info", url, new LinksUtils.UrlFetchCallback() {
                    @Override
                    public void onSuccess(String link) {
                        ((StateDialogSubscription) ph).openLink(link, true, null);
                    }
                });
            }
        }
    }

    /**
     * Controls the popup: it keeps the container's ORTH, algo and info views in step with the
     * selection and handles switch toggles coming from the adapter.
     */
    public class SelectionPresenter extends OrderDropDown<ExchangeCapabilities>.PopupDropDown {

        public SelectionPresenter(OrderDropDown<ExchangeCapabilities>.DropDownCallbacks callbacks) {
            super(callbacks);
        }

        @Override
        public void onBound() {
            // Click listeners are attached only after the base class finishes binding.
            super.onBound();
            bindClickListeners(true);
        }

        @Override
        public void refreshViews() {
            TextView tvLabel = getCallbacks().getLabelView();
            if (tvLabel != null) {
                ExchangeCapabilities item = (ExchangeCapabilities) getSelectedItem();
                String text = getCallbacks().formatItem(item);
                tvLabel.setText(text);
                TimeInForceSelector.this.getTitleView().setText(text);

                updateOrthView();
                updateAlgoView();
                updateInfoView();

                TimeInForceSelector.this.refreshValidity();
            }
        }

        public final void updateOrthView() {
            if (orthCheckView != null) {
                // The indicator can show only when the selector is valid, ORTH is available and
                // orthActive is non-null. Its visibility then follows isOrthEnabled; in every
                // other case it is GONE.
                if (TimeInForceSelector.this.isValid() && TimeInForceSelector.this.isOrthAvailable() && orthActive != null) {
                    BaseUIUtil.setVisible(orthCheckView, TimeInForceSelector.this.isOrthEnabled());
                } else {
                    orthCheckView.setVisibility(View.GONE);
                }
            }
        }

        public final void updateAlgoView() {
            if (algoCheckView != null) {
                // Mirrors updateOrthView, using the algo availability hook and algoActive.
                if (TimeInForceSelector.this.isValid() && TimeInForceSelector.this.isAlgoAvailable() && algoActive != null) {
                    BaseUIUtil.setVisible(algoCheckView, TimeInForceSelector.this.isAlgoEnabled());
                } else {
                    algoCheckView.setVisibility(View.GONE);
                }
            }
        }

        public final void updateInfoView() {
            if (infoView != null) {
                // The info icon follows the current value: it is shown with a buy-limit FAQ click
                // only for a PAX item and hidden otherwise.
                ExchangeCapabilities cap = TimeInForceSelector.this.readValue();
                if (cap != null && TimeInForce.PAX.equals(cap.getExchange())) {
                    infoView.setVisibility(View.VISIBLE);
                    BaseUIUtil.setClickIfAllowed(infoView, BaseUIUtil.clickPredicate, v -> onAlgoInfoClick(v));
                } else {
                    infoView.setVisibility(View.GONE);
                }
            }
        }

        public void onOrthChanged(boolean enabled) {
            // Makes the selector visible before applying the change. setOrthActive already
            // refreshes the views, and refreshViews runs once more after the listener has been
            // notified.
            TimeInForceSelector.this.setVisible(true);

            TimeInForceSelector.this.setOrthActive(enabled);
            TimeInForceSelector.this.getCallback().onValueChanged(TimeInForceSelector.this, TimeInForceSelector.this.readValue());

            refreshViews();
        }

        /**
         * Same sequence as onOrthChanged, applied to the USE ALGO switch.
         */
        public void onAlgoChanged(boolean enabled) {
            TimeInForceSelector.this.setVisible(true);

            TimeInForceSelector.this.setAlgoActive(enabled);
            TimeInForceSelector.this.getCallback().onValueChanged(TimeInForceSelector.this, TimeInForceSelector.this.readValue());

            refreshViews();
        }

        public final void bindClickListeners(boolean bind) {
            // All-or-nothing: if any of the three container views is missing, no listener is bound
            // or cleared.
            if (orthCheckView == null || algoCheckView == null || infoView == null) {
                return;
            }

            if (bind) {
                attachClickListener(orthCheckView);
                attachClickListener(algoCheckView);

                // The info click depends on the current value, so it goes through bindInfoClick
                // rather than being attached unconditionally.
                TimeInForceSelector.this.bindInfoClick(TimeInForceSelector.this.readValue());
            } else {
                orthCheckView.setOnClickListener(null);
                algoCheckView.setOnClickListener(null);

                infoView.setOnClickListener(null);
            }
        }

        /**
         * Ignores the view and opens the buy-limit FAQ page.
         */
        public static void onAlgoInfoClick(View v) {
            openBuyLimitInfoLink();
        }

        @Override
        public void onItemChanged(ExchangeCapabilities exchange) {
            // Availability may depend on the chosen item, so both synthetic rows are re-synced
            // after the base handling.
            super.onItemChanged(exchange);

            syncOrthItem();
            syncAlgoItem();
        }

        @Override
        public void onSelectionChanged(boolean selected) {
            // Container listeners are bound when selected is false and cleared when it is true.
            super.onSelectionChanged(selected);

            bindClickListeners(!selected);
        }
    }

    @Override
    public SelectorContext createCallbacks(OrderFieldsPanel panel) {
        return new SelectorContext(panel);
    }

    @Override
    public ItemAdapterCallback<ExchangeCapabilities> createDropDownController(OrderDropDown<ExchangeCapabilities>.DropDownCallbacks callbacks) {
        // Must return SelectionPresenter, because DropDownAdapter casts getItemCallback() to it.
        return new SelectionPresenter(callbacks);
    }

    @Override
    public ItemAdapterCallback.DropDownAdapterBase<ExchangeCapabilities> createAdapter(Activity activity, List<ExchangeCapabilities> items,
                                                                                       ItemAdapterCallback<ExchangeCapabilities> callback) {
        // getAdapter casts the item adapter to DropDownAdapter, which relies on this factory.
        return new DropDownAdapter(activity, LayoutIds.LAYOUT_ID_ORDER_TYPE_DROPDOWN_ITEM, items, callback);
    }

    @Override
    public String formatValue(ExchangeCapabilities item) {
        // A null item formats as the empty string; a non-null item is assumed to have a non-null
        // exchange.
        return (item != null) ? item.getExchange().getLabel() : "";
    }

    @Override
    public ExchangeCapabilities createItem(String label) {
        // The label is ignored and a default item is always returned.
        return ExchangeCapabilities.createDefault();
    }

    @Override
    public ExchangeCapabilities parseValue(String s) {
        // Obtain item from exchange/tif list using its name.
        for (ExchangeCapabilities item : getItemList()) {
            if (utils.CommonUtils2.equalsIgnoreCaseNullable(item.getExchange().getLabel(), s)) {
                return item;
            }
        }

        return null;
    }

    /**
     * Fills the selector from the adapter's TIF values.
     */
    public void setAdapter(OrderTifAdapter tifAdapter) {
        // Replaces the list with the adapter's TIF values.
        updateItems(tifAdapter.getValues());
    }

    public Object extractValue(Order order) {
        return order.getTimeInForce();
    }

    /**
     * Empty hook, called from onExternalValue only when a value item was resolved; includeOrth
     * receives isTifEnabled().
     */
    public void onItemSelected(ExchangeCapabilities selected, boolean includeOrth) {
    }

    /**
     * Accepts null to mean no value, then redraws the views immediately.
     */
    public void setOrthActive(Boolean active) {
        orthActive = active;
        getDropDownController().refreshViews();
    }

    public void setAlgoActive(Boolean active) {
        algoActive = active;
        getDropDownController().refreshViews();
    }

    public boolean isOrthEnabled() {
        // A null value counts as off.
        return utils.CommonUtils2.booleanOrDefault(orthActive, false);
    }

    public boolean isAlgoEnabled() {
        return utils.CommonUtils2.booleanOrDefault(algoActive, false);
    }

    public DropDownAdapter getAdapter() {
        // The cast holds because createAdapter builds a DropDownAdapter.
        return (DropDownAdapter) super.getItemAdapter();
    }

    public final void syncOrthItem() {
        // getPosition returns -1 when the item is absent, so containsItem is true only when the
        // row is already in the list.
        boolean containsItem = getAdapter().getPosition(orthItem) > -1;
        updateListMembership(orthItem, isOrthAvailable(), containsItem);
    }

    /**
     * Checks whether the "ORTH" switch is available. Returns <code>false</code> by default.
     *
     * @return <code>true</code> if the "ORTH" switch is available, otherwise <code>false</code>.
     */
    public boolean isOrthAvailable() {
        return false;
    }

    /**
     * Extracts the "ORTH" value from order details. Returns <code>null</code> by default.
     *
     * @return value of the "ORTH" switch.
     */
    public Object readOrthFromOrder(Order order) {
        return null;
    }

    /**
     * A Boolean is used as is. A String goes through Boolean.parseBoolean, so "TRUE" gives true
     * while "yes" or "1" gives false. Any other type, or null, sets null, which hides the
     * indicator.
     */
    public final void applyOrthValue(Order order) {
        Object value = readOrthFromOrder(order);
        if (value instanceof Boolean) {
            setOrthActive((Boolean) value);
        } else if (value instanceof String) {
            setOrthActive(Boolean.parseBoolean((String) value));
        } else {
            setOrthActive(null);
        }
    }

    /**
     * Checks whether the "ORTH" switch is locked. Returns <code>false</code> by default.
     *
     * @return <code>true</code> if the "ORTH" switch is locked, otherwise <code>false</code>.
     */
    public boolean isOrthLocked() {
        return false;
    }

    public final void syncAlgoItem() {
        boolean containsItem = getAdapter().getPosition(algoItem) > -1;
        updateListMembership(algoItem, isAlgoAvailable(), containsItem);
    }

    /**
     * Checks whether the "USE ALGO" switch is available. Returns <code>false</code> by default.
     *
     * @return <code>true</code> if the "USE ALGO" switch is available, otherwise <code>false</code>.
     */
    public boolean isAlgoAvailable() {
        return false;
    }

    /**
     * Extracts the "USE ALGO" value from order details. Returns <code>null</code> by default.
     *
     * @return value of the "USE ALGO" switch.
     */
    public Object readAlgoFromOrder(Order order) {
        return null;
    }

    public final void applyAlgoValue(Order order) {
        // Same conversion as applyOrthValue: a Boolean as is, a String parsed, anything else null.
        Object value = readAlgoFromOrder(order);
        if (value instanceof Boolean) {
            setAlgoActive((Boolean) value);
        } else if (value instanceof String) {
            setAlgoActive(Boolean.parseBoolean((String) value));
        } else {
            setAlgoActive(null);
        }
    }

    /**
     * Checks whether the "USE ALGO" switch is locked. Returns <code>false</code> by default.
     *
     * @return <code>true</code> if the "USE ALGO" switch is locked, otherwise <code>false</code>.
     */
    public boolean isAlgoLocked() {
        return false;
    }

    /**
     * When true, onExternalValue accepts unrecognised TIF text as a synthetic item and calls
     * updateItems(null) at the end.
     */
    public boolean isTifEnabled() {
        return false;
    }

    /**
     * Needed but absent: the item is added, the list re-sorted with
     * ExchangeCapabilities.comparator and the state refreshed. Present but not needed: it is
     * removed and the state refreshed. The other two cases change nothing, but the views are
     * refreshed in every case.
     */
    public final void updateListMembership(ExchangeCapabilities item, boolean needed, boolean exists) {
        if (needed && !exists) {
            getAdapter().add(item);
            getAdapter().sort(ExchangeCapabilities.comparator);
            refreshState();
        } else if (!needed && exists) {
            getAdapter().remove(item);
            refreshState();
        }

        getDropDownController().refreshViews();
    }

    @Override
    public int getTitleResId() {
        return ViewIds.TIF_DROPDOWN_TITLE;
    }

    @Override
    public boolean isSelectable(ExchangeCapabilities item) {
        return super.isSelectable(item) && item != null && !StringUtils.objectsEqual(item.getExchange(), TimeInForce.NONE);
    }

    @Override
    public void onBind() {
        orthCheckView = getContainer().findViewById(ViewIds.TIF_ORTH_CHECK);
        algoCheckView = getContainer().findViewById(ViewIds.TIF_ALGO_CHECK);
        infoView = getContainer().findViewById(ViewIds.TIF_INFO_ICON);
    }

    @Override
    public void onCreate() {
        syncOrthItem();
        syncAlgoItem();
    }

    @Override
    public void onExternalValue(Object source) {
        Order order = (Order) source;

        applyOrthValue(order);
        applyAlgoValue(order);

        Object value = extractValue(order);
        // A null TIF value becomes "", which skips the synthetic-item branch below.
        String valueText = (value != null) ? value.toString() : "";

        ExchangeCapabilities valueItem;

        List<ExchangeCapabilities> itemList = getItemList();
        // A single space value is not looked up
        if (!StringUtils.equalStrings(" ", valueText)) {

            // Search for the value in the full TIF list
            valueItem = (ExchangeCapabilities) OrderUtils.findOrderParamValue(itemList, valueText).getValue();

            // An order-only match in the full list is searched again in the order rules' TIF list;
            // a null rules response passes a null list to the lookup.
            if (ExchangeCapabilities.isOrderOnly(valueItem)) {
                // Search for the value in the order-specific TIF list
                OrderRulesResponse response = getOrderRules();
                valueItem = (ExchangeCapabilities) OrderUtils.findOrderParamValue(response != null ? response.getTimesInForce() : null, valueText).getValue();
            }
        } else {
            // A single-space value is treated as no value at all.
            valueItem = null;
        }

        final boolean tifEnabled = isTifEnabled();
        // With TIF enabled, non-empty text that is unresolved or still order-only becomes a new
        // item built from that text. For example, unknown text "XYZ" yields new
        // ExchangeCapabilities("XYZ", -1, true).
        if ((valueItem == null || ExchangeCapabilities.isOrderOnly(valueItem)) && tifEnabled && StringUtils.isNotEmpty(valueText)) {
            // Create a synthetic item from the order value
            valueItem = new ExchangeCapabilities(valueText, -1, true);
        }

        // With no resolved item, the selector shows a default item rather than null.
        setValue(valueItem != null ? valueItem : ExchangeCapabilities.createDefault());

        // An error is logged only when no item resolved, the source is an Order.OrderSettings, the
        // list is non-empty and the text is non-empty.
        if (valueItem != null) {
            onItemSelected(valueItem, tifEnabled);
        } else if ((source instanceof Order.OrderSettings) && (itemList != null) && (itemList.size() > 0)) {
            if (StringUtils.isNotEmpty(valueText)) {
                utils.CommonUtils2.logErrorMessage(String.format(
                        "Failed to update '%s' Time-In-Force item since '%s' wasn't recognized. Available range:%s",
                        fieldName, valueText, itemList));
            }
        }

        if (tifEnabled) {
            // updateItems(null) is called last, after the value has been set.
            updateItems(null);
        }
    }

    /**
     * infoView must be non-null here; bindClickListeners checks this before calling. A PAX item
     * gets the buy-limit FAQ click, and any other item clears it.
     */
    public final void bindInfoClick(ExchangeCapabilities item) {
        if (item != null && TimeInForce.PAX.equals(item.getExchange())) {
            BaseUIUtil.setClickIfAllowed(infoView, BaseUIUtil.clickPredicate, v -> onInfoClicked(v));
        } else {
            infoView.setOnClickListener(null);
        }
    }

    /**
     * Ignores the view and shows the buy-limit FAQ.
     */
    public static void onInfoClicked(View v) {
        showBuyLimitInfo();
    }

    public static void showBuyLimitInfo() {
        // Every buy-limit entry point in this class ends here, opening the "crypto_buy_limit_info"
        // FAQ page.
        LinksUtils.openFaqPageWithIcon("crypto_buy_limit_info", 0);
    }

    /**
     * Alias for showBuyLimitInfo, used by the adapter and presenter click handlers.
     */
    public static void openBuyLimitInfoLink() {
        showBuyLimitInfo();
    }
}
