/*
 * Builds a vertical list of price values around a current value inside a dialog, one inflated row
 * per value, and tracks which single row is selected. The constructor computes the top value,
 * fills the container from the top down in steps of divider, marks the row whose text equals
 * selectedText, and scrolls so that row shows. Clicks reach itemClickListener through each row's
 * text view tag, which moves the selection and tells the SelectionListener; getSelectedText parses
 * the chosen row back through the PriceRule.
 */
package app.alrafen;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.ids.AttrIds;
import app.ids.DrawableIds;
import app.ids.LayoutIds2;
import app.ids.ViewIds;
import app.navigation.AppPlatformHolder;

import atws.shared.ui.component.CenterScrollView;
import atws.shared.util.BaseUIUtil;

import control.PriceRule;

import app.text.CommonUtils2;

import java.util.LinkedList;
import java.util.List;

public class ItemPicker {

    public final List<PickerItem> items = new LinkedList<PickerItem>();
    public final PriceRule model;
    /**
     * Read once when the class loads, so the application holder must already exist then; small
     * tablets get 9 rows, other tablets 7, phones 5.
     */
    public final static int visibleItemCount = BaseUIUtil.isSmallTablet(AppPlatformHolder.getApplicationHolder().getApplication()) ? 9 : BaseUIUtil.isTablet() ? 7 : 5; // odd number

    public final CenterScrollView scrollView;

    public ItemPicker(View dialogView, LayoutInflater inflater, PriceRule priceRule, String attribute, String selectedText, double divider, int selectedColor) {
        ViewGroup itemsContainer = (ViewGroup) dialogView.findViewById(ViewIds.ITEM_PICKER_CONTAINER);
        scrollView = (CenterScrollView) dialogView.findViewById(ViewIds.SCROLL_VIEW);

        this.model = priceRule;

        double cur = priceRule.parse(attribute).getValue();

        int selectedPos = -1;

        int toAdd = visibleItemCount;
        int halfItems = (int) Math.floor(toAdd / 2);
        // The window is centered on the current value and then moved to its top: with 5 rows,
        // divider 0.5 and a current value of 10, the bottom is 9 and the top 11, giving rows 11,
        // 10.5, 10, 9.5, 9. When negatives are not allowed the bottom is clamped at 0, so a
        // current value of 0.5 gives rows 2 down to 0 and the current value is no longer centered.
        cur = priceRule.allowsNegative() ? cur - halfItems * divider : Math.max(0, cur - halfItems * divider);
        cur += (toAdd - 1) * divider;

        View view = null;
        for (int i = 0; i < visibleItemCount; i++) {

            // Stops adding rows once a value would go below zero for a rule that forbids
            // negatives.
            if (cur < 0 && !priceRule.allowsNegative()) {
                break;
            }

            view = inflater.inflate(LayoutIds2.PICKER_ITEM, null);
            String text = priceRule.toPriceValue(cur).toString();
            boolean selected = CommonUtils2.equalStrings(selectedText, text);
            PickerItem stopField = new PickerItem(view, text, selected, selectedColor);
            // itemClickListener is already set here because field initializers run before the
            // constructor body.
            stopField.getTextView().setOnClickListener(itemClickListener);
            items.add(stopField);

            itemsContainer.addView(view);

            cur -= divider;

            if (selected) {
                selectedPos = i;
            }
        }

        if (selectedPos != -1) {
            // Rows run from highest to lowest value, so a selection above the middle row scrolls
            // to the top and one below it scrolls to the bottom.
            final CenterScrollView.ScrollPosition scrollPosition = selectedPos == halfItems ? CenterScrollView.ScrollPosition.CENTER
                    : selectedPos > halfItems ? CenterScrollView.ScrollPosition.BOTTOM : CenterScrollView.ScrollPosition.TOP;
            scrollView.setScrollPosition(scrollPosition);
        }

        final View paddingView = dialogView.findViewById(ViewIds.PADDING_VIEW);
        // view is the last row inflated and serves to measure a row's height; it stays null only
        // if no row was added.
        if (paddingView != null && view != null) {
            int size = View.MeasureSpec.makeMeasureSpec(1, View.MeasureSpec.UNSPECIFIED);
            view.measure(size, size);
            paddingView.setMinimumHeight(view.getMeasuredHeight() * 3); // reserve room for three items
        }
    }

    public ItemPicker(Activity activity, LayoutInflater inflater, PriceRule priceRule, String attribute, String selectedText, double divider, int selectedColor) {
        // Looks the dialog's views up in the activity's whole window.
        this(activity.getWindow().getDecorView(), inflater, priceRule, attribute, selectedText, divider, selectedColor);
    }

    public final View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            PickerItem item = (PickerItem) v.getTag();
            // Clicking the row that is already selected does nothing and fires no callback.
            if (!item.isSelected()) {
                for (PickerItem i : items) {
                    if (i.isSelected()) {
                        i.setSelected(false);
                    }
                }
                item.setSelected(true);
                if (selectionListener != null) {
                    selectionListener.onSelected(item.getTextView().getText());
                }
            }
        }
    };

    public static class PickerItem {
        public final TextView textView;
        public boolean selected;

        public int selectedTextColor;
        public int unselectedTextColor;
        public int selectedBackground;

        public PickerItem(View dialogView, CharSequence text, boolean selected, int selectedColor) {
            textView = BaseUIUtil.findTextView(dialogView, ViewIds.ITEM_TEXT);
            textView.setText(text);
            selectedBackground = selectedColor;
            selectedTextColor = BaseUIUtil.getThemeColor(dialogView.getContext(), AttrIds.SELECTED_TEXT_COLOR);
            unselectedTextColor = BaseUIUtil.getThemeColor(dialogView.getContext(), AttrIds.UNSELECTED_TEXT_COLOR);
            setSelected(selected);
            textView.setTag(this);
        }

        public boolean isSelected() {
            return selected;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
            if (selected) {
                textView.setBackgroundColor(selectedBackground);
            } else {
                textView.setBackgroundResource(DrawableIds.UNSELECTED_BACKGROUND);
            }
            textView.setTextColor(selected ? selectedTextColor : unselectedTextColor);
        }

        public TextView getTextView() {
            return textView;
        }
    }

    /**
     * Returns 0 when no row is selected, the same answer as for a selected row whose value is 0.
     */
    public double getSelectedText() {
        for (PickerItem item : items) {
            if (item.isSelected()) {
                return model.parse(item.getTextView().getText().toString()).getValue();
            }
        }
        return 0;
    }

    public static interface SelectionListener {
        public void onSelected(CharSequence text);
    }

    public SelectionListener selectionListener;

    public void setSelectionListener(SelectionListener selectionListener) {
        this.selectionListener = selectionListener;
    }

}
