/*
 * Holds the settings used to build an order field: anchor view, activity, value listener, item
 * list, display-only flag, order handler and six view ids. Each setter returns the builder so
 * calls can be chained. Every view id starts at Integer.MAX_VALUE, which OrderFieldsPanel reads as
 * "no such view" and skips the lookup.
 */
package atws.shared.activity.orders;

import android.app.Activity;
import android.view.View;

import java.util.List;

public class OrderFieldsBuilder<T> {

    public View anchor;
    public OrderParamBase.ValueListener listener;
    public Activity activity;
    /**
     * Integer.MAX_VALUE is the "not set" value. OrderFieldsPanel compares each id against it
     * before calling findViewById.
     */
    public int infoViewId = Integer.MAX_VALUE;
    public int editViewId = Integer.MAX_VALUE;
    public int valueViewId = Integer.MAX_VALUE;
    public int iconViewId = Integer.MAX_VALUE;
    public int focusViewId = Integer.MAX_VALUE;
    public int textViewId = Integer.MAX_VALUE;
    /**
     * Stored as the same list reference that is passed to setItems.
     */
    public List<T> items;
    /**
     * Only stored and returned here; callers read it through isDisplayOnly.
     */
    public boolean displayOnly;
    public OrderEntryView orderHandler;

    public Activity getActivity() {
        return activity;
    }

    public OrderFieldsBuilder<T> setActivity(Activity activity) {
        this.activity = activity;
        return this;
    }

    public OrderParamBase.ValueListener getListener() {
        return listener;
    }

    public OrderFieldsBuilder<T> setListener(OrderParamBase.ValueListener listener) {
        this.listener = listener;
        return this;
    }

    public View getAnchor() {
        return anchor;
    }

    public OrderFieldsBuilder<T> setAnchor(View anchor) {
        this.anchor = anchor;
        return this;
    }

    public OrderFieldsBuilder<T> setItems(List<T> items) {
        this.items = items;
        return this;
    }

    public List<T> getItems() {
        return items;
    }

    public OrderFieldsBuilder<T> setDisplayOnly(boolean displayOnly) {
        this.displayOnly = displayOnly;
        return this;
    }

    public boolean isDisplayOnly() {
        return displayOnly;
    }

    public int getFocusViewId() {
        return focusViewId;
    }

    public OrderFieldsBuilder<T> setFocusViewId(int focusViewId) {
        this.focusViewId = focusViewId;
        return this;
    }

    public int getInfoViewId() {
        return infoViewId;
    }

    public OrderFieldsBuilder<T> setInfoViewId(int infoViewId) {
        this.infoViewId = infoViewId;
        return this;
    }

    public int getEditViewId() {
        return editViewId;
    }

    public OrderFieldsBuilder<T> setEditViewId(int editViewId) {
        this.editViewId = editViewId;
        return this;
    }

    public int getValueViewId() {
        return valueViewId;
    }

    public OrderFieldsBuilder<T> setValueViewId(int valueViewId) {
        this.valueViewId = valueViewId;
        return this;
    }

    public int getIconViewId() {
        return iconViewId;
    }

    public OrderFieldsBuilder<T> setIconViewId(int iconViewId) {
        this.iconViewId = iconViewId;
        return this;
    }

    public int getTextViewId() {
        return textViewId;
    }

    public OrderFieldsBuilder<T> setTextViewId(int textViewId) {
        this.textViewId = textViewId;
        return this;
    }

    public OrderEntryView getOrderHandler() {
        return orderHandler;
    }

    public OrderFieldsBuilder<T> setOrderHandler(OrderEntryView orderHandler) {
        this.orderHandler = orderHandler;
        return this;
    }
}
