/*
 * Generic order-entry field backed by a pop-up list. The adapter holds the visible, filtered
 * items; `items` holds the full list; and an ItemAdapterCallback controller, built in
 * createBinder's createPopup, tracks the selection and shows the list. populate fills the adapter
 * and selects the current value or the first position. updateItems rebuilds the adapter, keeping
 * the previous selection or auto-selecting the first item, and setValue appends unknown values.
 * The field collapses to a title text when it is display-only, inactive, or has one valid choice.
 * DropDownCallbacks forwards controller requests back to this field, and several hooks only log
 * through reportUnsupported.
 */
package atws.shared.activity.orders;

import android.app.Activity;
import android.graphics.Rect;
import android.text.TextPaint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.ids.LayoutIds2;
import app.ids.ResourceIds;
import app.resources.AndroidResources;
import utils.CommonUtils2;

import atws.shared.util.BaseUIUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import orders.OrderPresets;
import orders.OrderRulesResponse;

import utils.ListFilter;
import utils.Predicate2;

public abstract class OrderDropDown<T> extends OrderParamBase<T> {

    public ItemAdapterCallback<T> dropDownController;
    public static final int ITEM_TEXT_COLOR = AndroidResources.getColor(ResourceIds.dropDownTextColor);
    public static final int ITEM_SECONDARY_TEXT_COLOR = AndroidResources.getColor(ResourceIds.dropDownSecondaryTextColor);
    public ArrayAdapter<T> adapter;
    public List<T> items;
    public Predicate2 itemFilter;

    public T selectedItem;
    public final TextView labelView;
    public T initialItem;
    /**
     * Padding rects given to the controller through getTouchBounds and getLargePadding; the large
     * one reaches 60 to the left instead of 20.
     */
    public static final Rect defaultPadding = new Rect(-20, -20, 20, 20);
    public static final Rect largePadding = new Rect(-60, -20, 20, 20);

    public OrderDropDown(OrderEntryView view, List<T> initialData, View container, int spinnerLayoutId, int placeHolderId, int descriptionId,
            ValueListener cb) {
        super(new OrderFieldsBuilder<T>()
                .setActivity(view.getActivity())
                .setItems(initialData)
                .setAnchor(container)
                .setEditViewId(spinnerLayoutId)
                .setValueViewId(placeHolderId)
                .setListener(cb)
                .setOrderHandler(view));
        // Integer.MAX_VALUE as descriptionId means no label, and labelView stays null.
        labelView = descriptionId != Integer.MAX_VALUE ? (TextView) container.findViewById(descriptionId) : null;
        // The field has no initializer, so the controller must be assigned while the base
        // constructor runs; otherwise this call throws NullPointerException.
        dropDownController.initialize();
    }

    public static ItemAdapterCallback getController(OrderDropDown dropDown) {
        return dropDown.dropDownController;
    }

    /**
     * Returns the controller it stored, so createPopup can store and return it in one step.
     */
    public static ItemAdapterCallback setController(OrderDropDown dropDown, ItemAdapterCallback controller) {
        dropDown.dropDownController = controller;
        return controller;
    }

    @Override
    public OrderFieldsPanel<T> createBinder(OrderFieldsBuilder<T> b) {
        return new OrderFieldsPanel<T>(this, b) {

            @Override
            public OrderPreviewHeaderBase createPopup() {
                // Callbacks wrap this panel. The controller built on them is stored in the field
                // and returned as the popup.
                DropDownCallbacks callbacks = createCallbacks(this);
                setController(OrderDropDown.this, createDropDownController(callbacks));
                return getController(OrderDropDown.this);
            }
        };
    }

    public ArrayAdapter<T> getItemAdapter() {
        return adapter;
    }

    /**
     * The pending item is added only when the adapter lacks it (position below 0), so repeated
     * calls don't add duplicates.
     */
    public void addPendingItem() {
        if (initialItem != null) {
            if (adapter.getPosition(initialItem) < 0) {
                adapter.add(initialItem);
            }
        }
    }

    public void setItems(List<T> items) {
        // A null list is ignored and the previous list is kept.
        if (items != null) {
            this.items = items;
        }
    }

    @Override
    public T readValue() {
        T value = dropDownController.getSelectedItem();
        // While display-only, a null selection falls back to the stored value.
        return isDisplayOnly() && value == null ? getValue() : value;
    }

    /**
     * The argument means collapsed. True hides the editable content, shows the title, collapses
     * the controller and hides the label; false does the reverse.
     */
    public void setControlsVisible(boolean visible) {
        getContentView().setVisibility(visible ? View.GONE : View.VISIBLE);
        getTitleView().setVisibility(visible ? View.VISIBLE : View.GONE);
        if (dropDownController != null) {
            dropDownController.setCollapsed(visible);
        }
        if (labelView != null) {
            BaseUIUtil.setVisibleAll(!visible, labelView);
        }
    }

    public void onOrderTypeModeChanged(BaseOrderEntryDataHolder.OrderTypeDropDownMode dynamicItem) {
        reportUnsupported("changeOrderTypeDropDownMode");
    }

    public void dismissDropDown() {
        dropDownController.dismiss();
    }

    public boolean containsItem(T i) {
        return items.contains(i);
    }

    /**
     * Only the first call takes effect, until clearSelection resets initialItem.
     */
    public void setInitialItem(T idleItem) {
        if (initialItem == null) {
            initialItem = idleItem;
            addPendingItem();
        }
    }

    public ItemAdapterCallback<T> createDropDownController(DropDownCallbacks context) {
        return new PopupDropDown(context);
    }

    public DropDownCallbacks createCallbacks(OrderFieldsPanel<T> entity) {
        return new DropDownCallbacks(entity);
    }

    public ItemAdapterCallback.DropDownAdapterBase<T> createAdapter(Activity a, List<T> items, ItemAdapterCallback<T> controller) {
        return new ItemAdapterCallback.DropDownAdapterBase<T>(a, LayoutIds2.dropDownItem, items, controller);
    }

    @Override
    public void populate(Activity c, List<T> items) {
        super.populate(c, items);
        this.items = items;
        // The adapter is built over a copy, so adding to or removing from the adapter leaves
        // `items` unchanged.
        adapter = createAdapter(c, new ArrayList<T>(items), dropDownController);

        // The current value is selected when there is one; otherwise the first position is.
        T val = readValue();
        if (val != null) {
            dropDownController.selectItem(val);
        } else {
            dropDownController.selectPosition(0);
        }
    }

    public List<T> getItemList() {
        return items;
    }

    @Override
    public void onUnbind() {
        super.onUnbind();
        // The label turns bold when the value has changed.
        adapter.notifyDataSetChanged();
        BaseUIUtil.setBoldStyle(labelView, isChanged());
    }

    public Predicate2 getItemFilter() {
        return itemFilter;
    }

    public void setItemFilter(Predicate2 itemFilter) {
        this.itemFilter = itemFilter;
    }

    public String getPresetName() {
        reportUnsupported("getOrderPresetName");
        return "";
    }

    @Override
    public boolean isValueValid(T o) {
        // Validity means being in the adapter, which holds filtered items plus any pending item,
        // not merely being in `items`.
        return adapter.getPosition(o) >= 0;
    }

    public boolean isNewItem(T item) {
        // A value is new when it is non-null and missing from the full item list.
        return item != null && !containsItem(item);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        dismissDropDown();
    }

    public boolean hasSingleItem() {
        // An empty adapter also counts as single, since the check is a count of at most 1.
        return adapter.getCount() <= 1;
    }

    public void onItemChanged(T old, T newVal) {
        ValueListener c = getCallback();
        // A TripleCallback gets the new value and then the old one; any other listener gets only
        // the new value.
        if (c instanceof TripleCallback) {
            ((TripleCallback) c).onValuesChanged(this, newVal, old);
        } else {
            c.onValueChanged(this, newVal);
        }
        boolean wasDisplayOnly = isDisplayOnly();
        // A field that is not display-only still shows its value as title text when it is the only valid choice.
        boolean showValue = (wasDisplayOnly || hasSingleItem() && isValueValid(newVal));
        // For example, with one adapter item X and newVal X, the title shows formatValue(X) and
        // the controls collapse.
        if (showValue) {
            getTitleView().setText(formatValue(newVal));
            setControlsVisible(true);
        }
    }

    public void onItemReplaced(T oldVal, T newVal) {
    }

    public Comparator<T> getComparator() {
        return null;
    }

    public void openDecisionMakerEditor() {
        reportUnsupported("openDecisionMakerEditor");
    }

    public void openIBotActivity() {
        reportUnsupported("openIBotActivity");
    }

    public void openPresetEditor() {
        reportUnsupported("openPresetEditor");
    }

    public void openIbAlgoHelp() {
        reportUnsupported("openIbAlgoHelp");
    }

    /** Whether the item may be picked; the plain drop-down lets every item be picked. */
    public boolean isSelectable(T item) {
        return true;
    }

    /** Called before the list opens and before a picked item is applied; the plain drop-down needs nothing. */
    public void prepareEdit() {
    }

    @Override
    public void refreshState() {
        super.refreshState();
        // Collapsed to title text when display-only, inactive, or when its one valid item is already
        // selected.
        setControlsVisible(isDisplayOnly() || !isActive() || (isValueValid(readValue()) && hasSingleItem()));
    }

    public final void reportUnsupported(String method) {
        // Logs, for example, "openIBotActivity isn't supported by" followed by the concrete class
        // name.
        CommonUtils2.logMessage(String.format("%s isn't supported by %s", method, getClass().getName()));
    }

    public void clearSelection() {
        removeSelectedFromAdapter();
        initialItem = null;
    }

    public final void removeSelectedFromAdapter() {
        // A pending item is removed from the adapter only when the full item list doesn't contain
        // it, so an item that belongs to the list stays.
        if (adapter != null && (initialItem == null || !containsItem(initialItem))) {
            adapter.remove(initialItem);
        }
    }

    @Override
    public void setReadOnly(boolean readOnly) {
        super.setReadOnly(readOnly);
        // A field turning read-only closes any open list.
        if (readOnly) {
            dismissDropDown();
        }
    }

    public void refreshSelection() {
        if (readValue() != null) {
            dropDownController.selectItem(readValue());
        } else {
            dropDownController.selectPosition(0);
        }
        // Views are refreshed after either selection path.
        dropDownController.refreshViews();
    }

    @Override
    public void applyValueToView(T value) {
        // The controller's selected position is compared with the value's adapter position. If
        // they match, or the value is absent while auto-select is off, the item is selected
        // directly and the views refreshed. Otherwise the position is selected; for example, a
        // value at position 2 with the controller at 0 selects position 2.
        int spinnerSelection = dropDownController.getSelectedPosition();
        selectedItem = value;
        int adapterPos = adapter.getPosition(value);

        // A null value is forced to -1, whatever getPosition returned.
        if (value == null) {
            adapterPos = -1;
        }

        if (adapterPos == spinnerSelection || (adapterPos == -1 && !isAutoSelectEnabled())) {
            dropDownController.selectItem(selectedItem);
            dropDownController.refreshViews();
        } else {
            dropDownController.selectPosition(adapterPos);
        }

        // Listeners are notified after either selection path.
        notifyChanged();
    }

    public boolean isAutoSelectEnabled() {
        return true;
    }

    public void updateItems(final List<T> items) {
        // The rebuild is skipped when no filter is set and the lists are equal under
        // getComparator. With a filter, the adapter is always rebuilt.
        if (getItemFilter() == null
                && ListFilter.listsEqual(
                        items,
                        getItemList(),
                        getComparator())) {
            return;
        }

        // The Runnable is built and run at once, so the rebuild happens synchronously on the
        // calling thread.
        new Runnable() {
            @Override
            public void run() {
                boolean autoSelected = false;
                setItems(items);
                // The previous selection is read before the adapter is cleared, so it can be found
                // again among the new items.
                T previewAccount = dropDownController.getSelectedItem();

                // Change notifications are suppressed during clear and add. The single
                // notifyDataSetChanged at the end sends one update and, in ArrayAdapter, turns
                // automatic notification back on.
                adapter.setNotifyOnChange(false);
                adapter.clear();

                if (getItemList() != null && !getItemList().isEmpty()) {
                    for (T item : getItemList()) {
                        // Filtered-out items are kept out of the adapter but stay in `items`.
                        if (getItemFilter() != null && !getItemFilter().accept(item)) {
                            continue;
                        }
                        adapter.add(item);

                        // Only the first item equal to the previous selection becomes the current
                        // value.
                        if (!autoSelected
                                && CommonUtils2.equalObjects(previewAccount, item)) {
                            OrderDropDown.this.setCurrentValue(item);
                            autoSelected = true;
                        }
                    }

                    // If the previous selection survived, its position is reselected. Otherwise
                    // the first item is selected and onItemReplaced reports the swap: previous B
                    // with new items [A, C] selects A and calls onItemReplaced(B, A). An empty
                    // adapter clears the selection. With auto-select off, or an empty or null
                    // list, selectedItem is left alone.
                    if (isAutoSelectEnabled()) {
                        if (autoSelected && previewAccount != null) {
                            selectedItem = previewAccount;
                            OrderDropDown.this.setCurrentValue(selectedItem);
                            dropDownController.selectPosition(adapter.getPosition(selectedItem));
                        } else if (adapter.getCount() > 0) {
                            T oldSelectedItem = selectedItem;
                            selectedItem = adapter.getItem(0);
                            OrderDropDown.this.setCurrentValue(selectedItem);
                            dropDownController.selectPosition(0);
                            OrderDropDown.this.onItemReplaced(oldSelectedItem, selectedItem);
                        } else {
                            selectedItem = null;
                        }
                    }
                }
                // The adapter was cleared, so the pending item is added back.
                addPendingItem();
                OrderDropDown.this.notifyChanged();
                adapter.notifyDataSetChanged();
            }
        }.run();
    }

    @Override
    public void setActive(boolean active) {
        super.setActive(active);
        // Collapse rule as in refreshState, plus the field collapses whenever active is false,
        // whatever isActive returns.
        setControlsVisible(isDisplayOnly() || !isActive() || !active || (isValueValid(readValue()) && hasSingleItem()));
    }

    public static Rect getDefaultPadding() {
        return defaultPadding;
    }

    public ItemAdapterCallback<T> getDropDownController() {
        return dropDownController;
    }

    public abstract T createItem(String item);

    @Override
    public void setValue(T value) {
        // The item list is created on first use, so a value can be set before populate.
        if (items == null) {
            items = new ArrayList<T>();
        }

        // An unknown value joins the list. Before the adapter exists it is appended to `items`
        // directly; afterwards a copy with the value goes through updateItems, so the adapter is
        // rebuilt.
        if (isNewItem(value)) {
            if (adapter == null) {
                items.add(value);
            } else {
                List<T> newItems = new ArrayList<T>(items);
                newItems.add(value);
                updateItems(newItems);
            }
        }

        super.setValue(value);
        // Unlike refreshState, this collapse rule doesn't consider isActive.
        setControlsVisible(isDisplayOnly() || (isValueValid(value) && hasSingleItem()));
    }

    @Override
    public String getWarningText() {
        // The increment rule's error message wins when it is non-empty. Missing rules, presets or
        // message fall back to the base warning.
        OrderRulesResponse rules = getOrderRules();
        OrderPresets presets = rules != null ? rules.getIncrementRule() : null;
        String warning = presets != null ? presets.getErrorMessage() : null;
        return CommonUtils2.isNotEmpty(warning) ? warning : super.getWarningText();
    }

    public class PopupDropDown extends ItemAdapterCallback<T> {

        public PopupDropDown(DropDownCallbacks callbacks) {
            super(callbacks);
        }

        @Override
        public void onShow(Activity context, View headerView) {
            OrderDropDown.this.prepareEdit();
            super.onShow(context, headerView);
        }

        @Override
        public void onItemSelected(T oldVal, T newVal) {
            // prepareEdit runs before the pick is applied. onItemChanged then notifies the
            // listener and may collapse the field, and views and listeners are refreshed last.
            OrderDropDown.this.prepareEdit();
            OrderDropDown.this.onItemChanged(oldVal, newVal);
            refreshViews();
            OrderDropDown.this.notifyChanged();
        }
    }

    /**
     * Gives the controller everything it needs from this field, mostly by forwarding to the
     * field's own methods.
     */
    public class DropDownCallbacks extends OrderFieldsPanel.PanelContext implements ItemAdapterCallback.ItemCallbacks<T> {

        public DropDownCallbacks(OrderFieldsPanel<T> entity) {
            super(entity);
        }

        @Override
        public View getHeaderView() {
            return OrderDropDown.this.getContentView();
        }

        @Override
        public void onDropDownModeChanged(BaseOrderEntryDataHolder.OrderTypeDropDownMode dynamicItem) {
            OrderDropDown.this.onOrderTypeModeChanged(dynamicItem);
        }

        @Override
        public void openIBot() {
            OrderDropDown.this.openIBotActivity();
        }

        @Override
        public ViewGroup getParentView() {
            return OrderDropDown.this.getDataSource().contentView();
        }

        @Override
        public Rect getTouchBounds() {
            return getDefaultPadding();
        }

        @Override
        public Activity context() {
            return OrderDropDown.this.getDataSource().getActivity();
        }

        @Override
        public void openDecisionMaker() {
            OrderDropDown.this.openDecisionMakerEditor();
        }

        @Override
        public float measureItem(TextPaint paint, T item) {
            // Width is measured on the same text that formatItem, and so formatValue, displays.
            return paint.measureText(formatItem(item));
        }

        @Override
        public Rect getLargePadding() {
            return largePadding;
        }

        @Override
        public T createItem(String newVal) {
            return OrderDropDown.this.createItem(newVal);
        }

        @Override
        public String formatItem(T item) {
            return OrderDropDown.this.formatValue(item);
        }

        @Override
        public TextView getLabelView() {
            return OrderDropDown.this.labelView;
        }

        @Override
        public boolean isActive() {
            // The controller's notion of active is whether the field's value has changed, not
            // isActive.
            return OrderDropDown.this.isChanged();
        }

        @Override
        public ArrayAdapter<T> getAdapter() {
            return adapter;
        }

        @Override
        public void openPresetEditor() {
            OrderDropDown.this.openPresetEditor();
        }

        @Override
        public void openIbAlgoHelp() {
            OrderDropDown.this.openIbAlgoHelp();
        }

        @Override
        public String getPresetName() {
            return OrderDropDown.this.getPresetName();
        }
    }
}
