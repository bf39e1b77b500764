/*
 * Shows order type choices as tabs and keeps the tab strip in step with a list of types.
 * setOrderTypes filters incoming types down to limit and market, and to an optional extra
 * predicate, and rebuilds tabs only when the list changed. setValue maps a type to its tab index,
 * falling back to DEFAULT_TYPE. onExternalValue loads the type from an order with tab events
 * muted, while user taps go through TabSelectionHandler, which updates the value and notifies the
 * callback. Index i of orderTypes is always tab i, and both setValue and the handler rely on it.
 */
package atws.shared.activity.orders;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import atws.shared.ui.table.Filter2;
import atws.shared.util.BaseUIUtil;

import com.google.android.material.tabs.TabLayout;

import utils.CommonUtils2;

import java.util.ArrayList;
import java.util.List;

import orders.Order;
import orders.OrderType;
import orders.OrderTypeToken;

import app.ids.DimenIds;
import app.ids.StringIds;
import app.ids.ViewIds;

import app.resources.AndroidResources;

import utils.ListFilter;
import utils.Predicate2;

public class SimplifiedOrderTypeControl extends ViewParamControl<OrderType> {
    /**
     * Fallback selection used by setValue when the requested type has no tab; it only takes effect
     * if a limit tab exists.
     */
    public static final OrderType DEFAULT_TYPE = new OrderType(OrderTypeToken.limitToken.getCode());
    public final OrderEntryDataHolder dataHolder;
    public final TabLayout tabLayout;
    /**
     * Optional extra filter applied after orderTypeFilter in setOrderTypes; set it before
     * setOrderTypes, since setting it does not refilter existing tabs.
     */
    public Predicate2 valueListener;
    /** Whether the control is shown highlighted; nothing of the code draws it yet. */
    public boolean highlighted;
    /**
     * Accepts only limit and market tokens; a null type gives a null token and matches neither.
     */
    public final Filter2<OrderType> orderTypeFilter = new Filter2<OrderType>() {
        @Override
        public boolean accept(OrderType type) {
            OrderTypeToken token = type != null ? type.getToken() : null;
            return CommonUtils2.equalObjects(token, OrderTypeToken.limitToken) || CommonUtils2.equalObjects(token, OrderTypeToken.marketToken) ;
        }
    };
    /**
     * Current tab types in tab order; only setOrderTypes changes it.
     */
    public final List<OrderType> orderTypes = new ArrayList<>();
    public final TabSelectionHandler tabListener = new TabSelectionHandler();

    public SimplifiedOrderTypeControl(OrderEntryDataHolder dataHolder, View containerView, Activity activity, OrderParamBase.ValueListener callback) {
        super(containerView, activity, callback, ViewIds.order_type_tabs, ViewIds.order_type_title);
        this.dataHolder = dataHolder;
        tabLayout = (TabLayout) getContentView();
        tabLayout.addOnTabSelectedListener(tabListener);
    }

    @Override
    public void onExternalValue(Object o) {
        // Muting the listener keeps the programmatic tab.select in setValue from moving focus to
        // quantity and reporting a user change.
        tabListener.disable();
        Order order = (Order) o;
        Object type = order.getOrderType();
        if (type instanceof OrderType) {
            setValue(OrderTypeDropDown.findMatching((OrderType) type, orderTypes));
        } else if (type instanceof OrderTypeToken) {
            OrderTypeToken token = (OrderTypeToken) type;
            OrderType externalValue = null;
            // A none token becomes null, which findMatching is given as is, so no tab matches it
            // directly.
            if (!OrderTypeToken.isNoneToken(token)) {
                externalValue = new OrderType(token.getCode());
            }
            OrderType tabType = OrderTypeDropDown.findMatching(externalValue, orderTypes);
            setValue(tabType);
        } else {
            // Blank or null text gives null; unmatched text parses to a none-token type rather
            // than null.
            OrderType orderType = type != null && !CommonUtils2.isEmptyText(type.toString()) ?
                    parseValue(type.toString()) : null;
            if (OrderType.isDefault(orderType)) {
                orderType = null;
            }
            setValue(orderType);
            if (orderType == null) {
                // When no type was resolved, the title keeps the raw text so the value is still
                // shown, for example an order type string with no tab.
                getTitleView().setText(type == null ? "" : type.toString());
            }
        }
        tabListener.enable();
    }

    public void setValueListener(Predicate2 predicate2) {
        valueListener = predicate2;
    }

    @Override
    public OrderType parseValue(String value) {
        // Matches on either the token code or its label, so both forms of text resolve to the same
        // tab type.
        for (OrderType orderType : orderTypes) {
            OrderTypeToken token = orderType.getToken();
            if (CommonUtils2.equalStrings(token.getCode(), value) || CommonUtils2.equalStrings(token.getLabel(), value)) {
                return orderType;
            }
        }
        return new OrderType(OrderTypeToken.noneToken.getCode());
    }

    @Override
    public String formatValue(OrderType orderType) {
        return orderType != null ? orderType.getToken().getLabel() : "";
    }


    @Override
    public OrderType readValue() {
        return getValue();
    }

    public void setOrderTypes(List<OrderType> newTypes) {
        if (newTypes == null) {
            // A null argument reuses the current list, which then is only refiltered, for example
            // after valueListener changed.
            newTypes = orderTypes;
        }
        List<OrderType> filteredTypes = BaseUIUtil.filterList(newTypes, orderTypeFilter);
        if (valueListener != null) {
            filteredTypes = BaseUIUtil.filterListWithPredicate(filteredTypes, valueListener::accept);
        }
        boolean shouldUpdateTabs = true;
        // Example: incoming [LMT, MKT, STP] filters to [LMT, MKT]; if orderTypes already equals
        // that by COMPARATOR, no tabs are rebuilt. An empty result clears existing tabs, or does
        // nothing when there were none.
        if (CommonUtils2.isEmptyCollection(filteredTypes)) {
            if (!CommonUtils2.isEmptyCollection(orderTypes)) {
                orderTypes.clear();
            } else {
                shouldUpdateTabs = false;
            }
        }
        else if (!ListFilter.listsEqual(orderTypes, filteredTypes, OrderTypeDropDown.COMPARATOR)) {
            orderTypes.clear();
            orderTypes.addAll(filteredTypes);
        } else {
            shouldUpdateTabs = false;
        }
        if (shouldUpdateTabs) {
            tabLayout.removeAllTabs();
            for (int cntr = 0; cntr < orderTypes.size(); cntr++) {
                OrderType type = orderTypes.get(cntr);
                String typeName = type != null ? type.getToken().getLabel() : null;
                TabLayout.Tab tab = tabLayout.newTab();
                tab.setText(typeName + " " + AndroidResources.getString(StringIds.order_tab_suffix));
                // Tabs are added unselected; selection is left to setValue.
                tabLayout.addTab(tab, false);
            }

            // add a right margin to each tab view
            ViewGroup tabStrip = (ViewGroup) tabLayout.getChildAt(0);
            for (int cntr = 0; cntr < tabLayout.getTabCount(); cntr++) {
                View tab = tabStrip.getChildAt(cntr);
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) tab.getLayoutParams();
                // Margins here are in pixels, unscaled by screen density.
                params.setMargins(0, 0, 50, 0);
                tab.requestLayout();
            }
        }
    }

    @Override
    public void setValue(OrderType type) {
        // Lookup uses OrderType equality; null or an unlisted type misses, is logged and falls
        // back to DEFAULT_TYPE.
        int ind = orderTypes.indexOf(type);
        if (ind < 0) {
            CommonUtils2.logWarning(String.format("SimplifiedOrderType.setValue: failed to select %s, using %s", type, DEFAULT_TYPE));
            ind = orderTypes.indexOf(DEFAULT_TYPE);
        }

        // If neither the type nor the default is listed, the stored value and tab selection stay
        // as they were.
        if (ind >= 0) {
            super.setValue(orderTypes.get(ind));
            TabLayout.Tab tab = tabLayout.getTabAt(ind);
            tab.select();
        }
        // With zero or one tab there is nothing to choose, so the control is display-only whatever
        // its state.
        boolean enable = isDisplayOnly() || CommonUtils2.isEmptyCollection(orderTypes) || orderTypes.size() == 1;
        setEnabled(enable);
    }

    @Override
    public void setEnabled(boolean b) {
        // With zero or one tab the control is enabled whatever the caller passes.
        boolean enable = b || CommonUtils2.isEmptyCollection(orderTypes) || orderTypes.size() == 1;
        super.setEnabled(enable);
    }

    @Override
    public void refreshEnabled() {
        // The tab control is read-only whenever simplified mode is active.
        setReadOnly(dataHolder.isSimplifiedModeActive());
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    @Override
    public int getTitleResId() {
        // Returns the title width in pixels read from the dimension resources.
        return AndroidResources.getDimensionPixels(DimenIds.order_type_title_width);
    }

    public class TabSelectionHandler implements TabLayout.OnTabSelectedListener {
        /**
         * Cleared by onExternalValue while it sets the tab itself, then set again at its end.
         */
        public boolean enabled = true;

        public void enable() {
            enabled = true;
        }

        public void disable() {
            enabled = false;
        }

        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            if (!enabled) return;
            dataHolder.focusQuantity();

            // The tab position indexes orderTypes; a position past the end gives null, which is
            // logged instead of applied.
            int pos = tab.getPosition();
            OrderType type = pos < orderTypes.size() ? orderTypes.get(pos) : null;
            if (!OrderType.isDefault(type)) {
                setValue(type);
                // Callback runs after setValue, so listeners see the tab already selected and the
                // value stored.
                getCallback().onValueChanged(SimplifiedOrderTypeControl.this, type);
            } else {
                CommonUtils2.logErrorMessage(String.format("SimplifiedOrderType.onTabReselected: wrong position=%s, data=%s", pos, orderTypes));
            }
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {
        }
    }
}
