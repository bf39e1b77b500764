package app.watchlist.sync;

import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import app.ids.ViewIds;
import utils.CommonUtils2;

/**
 * Base class for populating lists of items with checkboxes.
 * Handles setting up the UI elements and managing the
 * selection state of each item. Subclasses must implement
 * layout binding and label generation.
 */
public abstract class CheckBoxSelectionList<T, W extends CheckBoxSelectionList.SelectionItem<T>> {

    /**
     * Filled by populate; null until then, so setSelection before populate throws. Index i matches
     * items index i.
     */
    public List<CheckBox> checkBoxes;
    public List<W> items;

    public CheckBoxSelectionList(List<W> items) {
        this.items = items;
    }

    public static class SelectionItem<T> {

        public boolean checked;
        public boolean disabled;
        public T data;
        
        /**
         * @param checked  - Current check box checked state. True = checked.
         * @param disabled - True if item cannot be changed/clicked
         * @param data     - Data item value
         */
        public SelectionItem(T data, boolean checked, boolean disabled) {
            this.checked = checked;
            this.data = data;
            this.disabled = disabled;
        }

        public boolean isDisabled() {
            return disabled;
        }
        public T getData() {
            return data;
        }
        public void setChecked(boolean checked) {
            this.checked = checked;
        }
        public boolean isChecked() {
            return checked;
        }
    }

    /**
     * Applies states by position. A length mismatch is logged and ignored, leaving every box
     * unchanged. Each setChecked fires the change listener, so items and onItemCheckedChanged
     * follow.
     */
    public void setSelection(boolean[] arr) {
        if (arr.length != checkBoxes.size()) {
            CommonUtils2.logWarning("Selection size " + arr.length + " does not match number of items " + checkBoxes.size());
            return;
        }
        for (int i = 0; i < checkBoxes.size(); i++) {
            CheckBox checkBox = checkBoxes.get(i);
            checkBox.setChecked(arr[i]);
        }
    }

    /**
     * Rebuilds the list UI using the provided container.
     * Removes any existing views and inflates a new
     * layout for each selection item, wiring listeners
     * and initial state.
     *
     * @param container layout that will host all items
     */
    public void populate(LinearLayout container) {
        container.removeAllViews();
        // Replaced on each call, so boxes from an earlier populate are dropped along with their
        // views.
        checkBoxes = new ArrayList<>(items.size());
        for (int idx = 0; idx < items.size(); idx++) {
            final SelectionItem<T> item = items.get(idx);
            final View view = View.inflate(container.getContext(), getItemLayoutId(), null);
            final CheckBox checkBox = (CheckBox) view.findViewById(ViewIds.checkbox);
            checkBox.setChecked(item.isChecked());
            checkBox.setEnabled(!item.isDisabled());
            final String label = getItemLabel((W) item);
            // Clicking anywhere on the row toggles the box, unless the item is disabled, in which
            // case the click does nothing.
            final View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!item.isDisabled()) {
                        checkBox.toggle();
                    }
                }
            };
            checkBox.setText(label);
            view.setOnClickListener(onClickListener);
            checkBoxes.add(checkBox);
            container.addView(view);
            // Listener for checkbox state changes
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    item.setChecked(isChecked);
                    onItemCheckedChanged(buttonView, (W) item);
                }
            });
            // Runs last, so the subclass sees the label already set and the listener attached;
            // checked changes it makes there reach the item.
            bindItemView(view, (W) item);
            item.isDisabled();
        }
    }

    // ====================================== Subclass Hooks =============================================

    /**
     * @return LayoutIds2 res id for the item layout.
     */
    public abstract int getItemLayoutId();
    public abstract void bindItemView(View itemView, W item);
    public abstract String getItemLabel(W item);
    public abstract void onItemCheckedChanged(CompoundButton buttonView, W item);

    public List<W> getItems() {
        return items;
    }

    /**
     * Counts from the item flags, not the views, so it works before populate too.
     */
    public int countChecked() {
        int counter = 0;
        for (W item : getItems()) {
            if (item.isChecked()) {
                counter++;
            }
        }
        return counter;
    }

    public boolean[] getCheckedStates() {
        boolean[] checked = new boolean[items.size()];
        for (int i = 0; i < items.size(); i++) {
            checked[i] = items.get(i).isChecked();
        }
        return checked;
    }
}
