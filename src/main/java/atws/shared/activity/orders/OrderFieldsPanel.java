/*
 * Finds and drives the views of one order parameter under an anchor view. The constructor looks up
 * the edit, value and info views by the builder's ids, skipping any id left at Integer.MAX_VALUE.
 * It also wraps the VALUE_FIELD_ID text view in a FieldView and searches the root's ancestors for
 * the field's focus view. init must run before getPopup or dismissPopup, because the popup is
 * created there. Enabled state comes from the OrderParamBase host. PanelContext presents the panel
 * as a HeaderHost to the popup.
 */
package atws.shared.activity.orders;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.ids.AttrIds;
import app.ids.ColorIds;
import app.ids.StringIds;
import app.ids.ViewIds;
import app.resources.AndroidResources;

import atws.shared.util.BaseUIUtil;

import control.AllowedFeatures;

import java.util.List;

public class OrderFieldsPanel<T> {

    public final Activity activity;
    public final OrderParamBase<T> host;
    public final View editView;
    public final TextView valueView;
    public final View infoView;
    public final View root;
    public final FieldView valueField;
    public final View focusView;
    public OrderPreviewHeaderBase popup;

    public OrderFieldsPanel(OrderParamBase<T> field, OrderFieldsBuilder<T> v) {
        host = field;
        activity = v.getActivity();
        root = v.getAnchor();
        // The edit view gets an accessibility description. An id left at MAX_VALUE gives a null
        // view, and later calls check for that.
        editView = v.getEditViewId() != Integer.MAX_VALUE ? v.getAnchor().findViewById(v.getEditViewId()) : null;
        if (editView != null) {
            BaseUIUtil.setDescriptionOrRes(editView, StringIds.EDIT_DESCRIPTION, "EDIT");
        }
        valueView = v.getValueViewId() != Integer.MAX_VALUE ? (TextView) v.getAnchor().findViewById(v.getValueViewId()) : null;
        infoView = v.getInfoViewId() != Integer.MAX_VALUE ? v.getAnchor().findViewById(v.getInfoViewId()) : null;
        // Looked up on every panel whatever the builder says. If it is missing, valueField stays
        // null and applyState returns early.
        TextView fieldView = (TextView) v.getAnchor().findViewById(ViewIds.VALUE_FIELD_ID);
        valueField = fieldView != null ? createValueField(fieldView) : null;
        if (valueField != null) {
            valueField.setClickListener(view -> showErrorDialog(field, view));
        }

        int fieldId = field.getFocusId();
        // The focus id comes from the field, not the builder, and is searched in the root's
        // ancestors rather than inside the anchor.
        focusView = fieldId != Integer.MAX_VALUE ? BaseUIUtil.findViewInAncestors(getRoot(), fieldId) : null;
    }

    private void showErrorDialog(OrderParamBase<T> field, View anchor) {
        // The dialog opens only while the host is unmodified. The host's warning text travels to
        // dialog 124 under the ERROR_MESSAGE key.
        if (!getHost().isModified()) {
            Bundle data = new Bundle();
            data.putString("ERROR_MESSAGE", field.getWarningText());
            // error message dialog
            activity.showDialog(124, data);
        }
    }

    public void setRootVisible(boolean visibility) {
        BaseUIUtil.setVisible(root, visibility);
    }

    public void setEditEnabled(boolean enabled) {
        if (editView != null) {
            editView.setEnabled(enabled);
        }
    }

    public void setValueText(String s) {
        if (valueView != null) {
            valueView.setText(s);
        }
    }

    public boolean isEnabledForOrder() {
        return host.isTypeAllowedForValue();
    }

    public void applyPadding() {
        // Applies only when the activity is a TimeInForceListener. The start padding comes from
        // getLeftPadding, the end padding is set to 0, and top and bottom are kept.
        if (activity instanceof TimeInForceListener) {
            root.setPaddingRelative(getLeftPadding(), root.getPaddingTop(), 0, root.getPaddingBottom());
        }
    }

    public void applyState(boolean selected) {
        if (root == null || valueField == null) {
            return;
        }

        // The host decides from the selection whether the type is allowed. The text style and the
        // background are then set from that result.
        boolean enabled = host.isTypeAllowed(selected);
        valueField.applyStyle(enabled);
        setBackgroundForState(selected, root);
    }

    public View getRoot() {
        return root;
    }

    public int getLeftPadding() {
        // The padding value used by applyPadding is whatever host.getHintResId() returns.
        return host.getHintResId();
    }

    public OrderPreviewHeaderBase createPopup() {
        // The popup's openDialog and option handler do nothing, so it only uses the base header
        // behaviour through PanelContext.
        return new OrderPreviewHeaderBase(new PanelContext(this)) {
            @Override
            public void onDialogOptionSelected(int which) {
            }

            @Override
            public void openDialog(Activity context, View anchor) {
            }
        };
    }

    public FieldView createValueField(TextView fieldView) {
        return new FieldView(fieldView);
    }

    public void onResume() {
    }

    public void dismissPopup() {
        // popup is null until init has run.
        popup.dismissDialog();
    }

    public View getInfoView() {
        return infoView;
    }

    public View getEditView() {
        return editView;
    }

    public void onDestroy() {
    }

    public View getFocusView() {
        return focusView;
    }

    public void init() {
        // The popup is created before the padding is applied.
        popup = createPopup();
        applyPadding();
    }

    public void setItems(Activity activity, List<T> items) {
    }

    /**
     * Passes the panel's info view, activity, root and root parent to the header base. It has no
     * touch bounds, always reports itself as not visible, and turns a dialog dismissal into
     * panel.onDestroy.
     */
    public static class PanelContext implements OrderPreviewHeaderBase.HeaderHost {

        public final OrderFieldsPanel panel;

        public PanelContext(OrderFieldsPanel panel) {
            this.panel = panel;
        }

        @Override
        public View getHeaderView() {
            return panel.infoView;
        }

        @Override
        public Activity context() {
            return panel.activity;
        }

        /** The view group that holds the panel's root, null while the root is detached. */
        @Override
        public ViewGroup getParentView() {
            View root = panel.getRoot();
            return root != null && root.getParent() instanceof ViewGroup ? (ViewGroup) root.getParent() : null;
        }

        @Override
        public View getSelectedView() {
            return panel.getRoot();
        }

        @Override
        public void registerDialog(Dialog dialog) {

        }

        @Override
        public void onDialogDismissed() {
            panel.onDestroy();
        }

        @Override
        public Rect getTouchBounds() {
            return null;
        }

        @Override
        public boolean isVisible() {
            return false;
        }

        @Override
        public void refresh() {

        }
    }

    public OrderPreviewHeaderBase getPopup() {
        return popup;
    }

    public TextView getValueView() {
        return valueView;
    }

    public OrderParamBase<T> getHost() {
        return host;
    }

    public void updateVisibility(boolean displayOnly, boolean showIcon) {
        View editView = this.editView;
        if (editView != null) {
            // The edit view is shown when the field is editable, and also when there is no value
            // view that could show the value instead.
            BaseUIUtil.setVisible(editView, !displayOnly || this.valueView == null);
        }

        TextView valueView = this.valueView;
        if (valueView != null) {
            BaseUIUtil.setVisible(valueView, displayOnly);
        }

        // Top padding is applied only when an icon is shown and a value field exists.
        if (valueField != null && showIcon) {
            valueField.applyTopPadding();
        }
    }

    public void requestFocusOnEdit() {
        if (focusView != null) {
            focusView.requestFocus();
        }
    }

    public FieldView getValueField() {
        return valueField;
    }

    public void setBackgroundForState(boolean selected, View root) {
        // COLOR_SELECTED is used for a selected field and COLOR_NORMAL otherwise.
        root.setBackgroundColor(AndroidResources.getColor(selected ? ColorIds.COLOR_SELECTED : ColorIds.COLOR_NORMAL));
    }

    public class FieldView {
        public final TextView textView;

        public FieldView(TextView textView) {
            this.textView = textView;
        }

        /**
         * Enabled text is bold italic and disabled text is normal. setTypeface with NORMAL keeps a
         * given typeface's own style, so a bold-italic typeface is first recreated as normal. For
         * example, enabled false with a current BOLD_ITALIC style takes the create branch.
         */
        public void applyStyle(boolean isEnabled) {
            Typeface typeface = textView.getTypeface();
            // typeface can be null in Android
            int fontStyle = isEnabled ? Typeface.BOLD_ITALIC : Typeface.NORMAL;
            int currentStyle = typeface == null ? 0 : typeface.getStyle();

            if (currentStyle == Typeface.BOLD_ITALIC && fontStyle == Typeface.NORMAL) {
                typeface = Typeface.create(typeface, fontStyle);
            }
            textView.setTypeface(typeface, fontStyle);
            // TEXT_ACTIVE is used only when the field is enabled and the AllowedFeatures check on
            // this line is false; otherwise TEXT_INACTIVE is used.
            applyTextColor(textView, isEnabled && !AllowedFeatures.isHsbcGlobalTraderOnly());
        }

        public void applyTextColor(TextView textView, boolean selected) {
            textView.setTextColor(BaseUIUtil.getThemeColor(textView.getContext(), selected ? AttrIds.TEXT_ACTIVE : AttrIds.TEXT_INACTIVE));
        }

        public CharSequence getText() {
            return textView.getText();
        }

        public void setClickListener(View.OnClickListener listener) {
            textView.setOnClickListener(listener);
        }

        public void applyTopPadding() {
            // With isIgnoreRules true, host.getTitleResId() is used as the top and bottom padding;
            // otherwise the padding is 0.
            int padding = host.isIgnoreRules() ? host.getTitleResId() : 0;

            // The left and right padding are kept; only the top and bottom change.
            textView.setPadding(textView.getPaddingLeft(), padding, textView.getPaddingRight(), padding);
        }

        public void setClickListenerIfEnabled(final View.OnClickListener listener) {
            // The listener is set only when the type is allowed for the value; a null listener
            // also makes the view unclickable.
            if (host.isTypeAllowedForValue()) {
                textView.setOnClickListener(listener);
                textView.setClickable(listener != null);
            }
        }

        public void setSelected(boolean selected) {
            textView.setSelected(selected);
        }

        public void setTextRes(int resId) {
            textView.setText(resId);
        }

        public void setText(CharSequence title) {
            textView.setText(title);
        }
    }
}
