/*
 * Order parameter backed by an Android Spinner, keeping the item list, the adapter and the last
 * selected item in public fields. populate builds the adapter and the selection listener, and it
 * must run before reloadItems, applyValueToView or onUnbind, which all use the adapter. A user
 * selection updates selectedItem and notifies the callback, which also receives the old value when
 * it is a TripleCallback. reloadItems swaps the items while keeping the current selection when it
 * is still present.
 */
package atws.shared.activity.orders;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.ids.LayoutIds2;
import app.ids.ViewIds;
import utils.CommonUtils2;

public abstract class SpinnerParamControl<T> extends OrderParamBase<T> {
    /**
     * The list can differ from the adapter's contents: populate gives the adapter a copy, and
     * setValue appends to this list only.
     */
    public List<T> items;
    public ArrayAdapter<T> adapter;
    public T selectedItem;

    public SpinnerParamControl(Activity activity, ArrayList<T> items, View viewToSwitchOnDisable, int editViewId, int valueViewId, ValueListener callback) {
        super(new OrderFieldsBuilder()
                .setActivity(activity)
                .setAnchor(viewToSwitchOnDisable)
                .setEditViewId(editViewId)
                .setValueViewId(valueViewId)
                .setListener(callback).setItems(items));
    }

    public void setItems(List<T> items) {
        // A null list is ignored and the previous items stay.
        if (items != null) {
            this.items = items;
        }
    }

    public boolean containsItem(T item) {
        return items.contains(item);
    }

    public List<T> getItems() {
        return items;
    }

    public final Spinner getSpinner() {
        return (Spinner) getContentView();
    }

    public abstract SpinnerItemAdapter createSpinnerAdapter(Activity activity, final List<T> items);

    /**
     * Updates spinner items with retaining selection and displayed text.
     */
    public void reloadItems(final List<T> newItems) {
        // The anonymous Runnable is run immediately on the calling thread, not posted.
        new Runnable() {
            @Override
            public void run() {
                setItems(newItems);
                // The current selection is read before the adapter is cleared, because clearing
                // would lose it.
                T currentValue = (T) getSpinner().getSelectedItem();

                // Change notifications are off while clearing and adding, so the spinner is
                // refreshed once by the final notifyDataSetChanged.
                adapter.setNotifyOnChange(false);
                adapter.clear();

                // A null or empty new list leaves the adapter empty and selectedItem unchanged,
                // and the control becomes inactive.
                if (items != null && !items.isEmpty()) {
                    boolean foundSelectedItem = false;
                    for (T item : items) {
                        String itemText = formatValue(item);
                        adapter.add(item);
                        // The item, or its formatted text, is compared with the selected spinner
                        // item; the first match updates the shown text.
                        if (!foundSelectedItem && (item.equals(currentValue) || itemText.equals(currentValue))) {
                            foundSelectedItem = true;
                            updateText(item);
                        }
                    }
                    // Example: with new items [A, B, C], a previous selection of B reselects B at
                    // position 1. A previous selection of D, or none, selects A at position 0.
                    if (!foundSelectedItem || currentValue == null) {
                        if (adapter.getCount() > 0) {
                            selectedItem = adapter.getItem(0);
                            updateText(selectedItem);
                            getSpinner().setSelection(0);
                        } else {
                            selectedItem = null;
                        }
                    } else {
                        selectedItem = currentValue;
                        updateText(selectedItem);
                        getSpinner().setSelection(adapter.getPosition(selectedItem));
                    }
                }
                // The control is active only with more than one choice; a single item leaves
                // nothing to pick.
                setActive(adapter.getCount() > 1);
                adapter.notifyDataSetChanged();
            }
        }.run();
    }

    @Override
    public T readValue() {
        // In the display-only state the stored value wins over the spinner selection.
        if (isDisplayOnly()) {
            return getValue();
        }

        // A String found in the spinner is parsed back to a value and logged as an error.
        Object selected = getSpinner().getSelectedItem();

        T value;
        if (selected instanceof String) {
            value = parseValue((String) selected);
            CommonUtils2.logErrorMessage(String.format("OrderParamItemSpinner.getValue: spinner contains String type value '%s'", value));
        } else {
            value = (T) selected;
        }
        return value;
    }

    @Override
    public void populate(Activity activity, List<T> values) {
        super.populate(activity, values);
        items = values;
        adapter = createSpinnerAdapter(activity, new ArrayList<T>(values));
        getSpinner().setAdapter(adapter);
        getSpinner().setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                final T item = (T) adapterView.getItemAtPosition(i);
                // The title text follows every selection event, including a reselection of the
                // same item.
                if (getTitleView() != null) {
                    getTitleView().setText(formatValue(item));
                }
                // The callback fires only when the item differs by equals from selectedItem.
                // Picking the already selected item changes nothing.
                if (selectedItem == null || !selectedItem.equals(item)) {
                    T oldValue = selectedItem;
                    selectedItem = item;
                    ValueListener callback = getCallback();
                    // A TripleCallback receives both the new and the old value; other listeners
                    // get only the new one.
                    if (callback instanceof TripleCallback) {
                        ((TripleCallback) callback).onValuesChanged(SpinnerParamControl.this, item, oldValue);
                    } else {
                        callback.onValueChanged(SpinnerParamControl.this, item);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    @Override
    public void onUnbind() {
        super.onUnbind();
        // Rows are refreshed so getView redraws the text and the italic state from the current
        // value.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void applyValueToView(T value) {
        final int oldSelectedPosition = getSpinner().getSelectedItemPosition();
        selectedItem = value;
        // A null value, or one missing from the adapter, gives -1. In that case selectedItem
        // changes but the spinner selection does not.
        final int position = (value == null) ? -1 : adapter.getPosition(value);
        // The spinner is left alone when it already shows that position.
        if (position >= 0 && position != oldSelectedPosition) {
            getSpinner().setSelection(position);
        }
    }

    @Override
    public void setValue(T value) {
        // The list is created on demand. A value not yet in it is appended so containsItem later
        // finds it; the adapter is not updated.
        if (items == null) {
            items = new ArrayList<>();
        }
        if (value != null && !containsItem(value)) {
            items.add(value);
        }
        super.setValue(value);
    }

    public class SpinnerItemAdapter extends ArrayAdapter<T> {

        public SpinnerItemAdapter(Context context, int resource,
                                  int textViewResourceId, List<T> objects) {
            // A text view id of 0 falls back to the default spinner item text view.
            super(context, resource, textViewResourceId == 0 ? ViewIds.spinner_item_text : textViewResourceId, objects);
            setDropDownViewResource(LayoutIds2.spinner_dropdown_item);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            if (view instanceof TextView) {
                TextView textView = (TextView) view;
                // The text turns italic while isChanged reports a change, and normal otherwise.
                textView.setTypeface(textView.getTypeface(), isChanged() ? Typeface.ITALIC : Typeface.NORMAL);
                // Each row drawn by getView shows the control's current value rather than the item
                // at its position, so the closed spinner displays readValue's text.
                T value = readValue();
                textView.setText(formatValue(value));
            }
            return view;
        }
    }
}
