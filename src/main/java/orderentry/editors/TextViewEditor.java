/*
 * Panel that mirrors its text into an optional extra TextView, found by the builder's focus view
 * id, and turns clicks into a request for its editor type. The popup created here submits both
 * when an option is selected and when the dialog opens, and submitting only records this editor's
 * type on the editor state. In single view the extra TextView is hidden and the root click
 * listener is detached; otherwise both are restored.
 */
package orderentry.editors;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import atws.shared.activity.orders.OrderFieldsPanel;
import atws.shared.activity.orders.OrderFieldsBuilder;
import atws.shared.activity.orders.OrderPreviewHeaderBase;
import atws.shared.activity.orders.oe2.Oe2EditorType;
import atws.shared.ui.component.PrivacyDisplayMode;
import atws.shared.ui.component.PrivacyModeTextView;
import atws.shared.util.BaseUIUtil;

import utils.StringUtils;

public class TextViewEditor<T> extends ImpactQuantityRow<T> {

    /**
     * Null when the focus view id is zero or max int; otherwise it is the root's child with that
     * id, cast to TextView.
     */
    public final TextView textView;

    public TextViewEditor(Oe2EditorType mode, AbstractOrderEditor<T> dataHolder, OrderFieldsBuilder<T> builder) {
        super(mode, dataHolder, builder);
        // The extra TextView is looked up only when isZeroOrMaxInt is false for the focus id; otherwise
        // it stays null and the null checks below skip it.
        textView = StringUtils.isZeroOrMaxInt(builder.getFocusViewId()) ? null : (TextView) getRoot().findViewById(builder.getFocusViewId());
        // Display-only builders set NORMAL privacy mode on the extra view, but only when that view
        // is a PrivacyModeTextView.
        if (builder.isDisplayOnly() && textView instanceof PrivacyModeTextView) {
            ((PrivacyModeTextView) textView).initPrivacyDisplayMode(PrivacyDisplayMode.NORMAL);
        }
    }

    /**
     * Text goes to the base row first and is copied to the extra view when it exists.
     */
    @Override
    public void setText(String txt) {
        super.setText(txt);
        if (textView != null) {
            textView.setText(txt);
        }
    }

    public final void submitValue() {
        getEditorState().setEditorType(getEditorType());
    }

    @Override
    public OrderPreviewHeaderBase createPopup() {
        OrderFieldsPanel.PanelContext pc = new OrderFieldsPanel.PanelContext(this);
        return new OrderPreviewHeaderBase(pc) {
            @Override
            public void onDialogOptionSelected(int index) {
                submitFromListener(TextViewEditor.this);
            }

            @Override
            public void openDialog(Activity activity, View button) {
                submitFromListener(TextViewEditor.this);
            }
        };
    }

    /**
     * The click listener is attached to the whole root; the Enter key listener is added only when
     * a focus view exists.
     */
    @Override
    public void init() {
        super.init();
        getPopup().attachClickListener(getRoot());
        View focusView = getFocusView();
        if (focusView != null) {
            focusView.setOnKeyListener(TextViewEditor.this::handleEnterKey);
        }
    }

    public static void submitFromListener(TextViewEditor view) {
        view.submitValue();
    }

    /**
     * Releasing Enter clears the order and consumes the event; all other key events are left
     * unconsumed.
     */
    private boolean handleEnterKey(View view, int keyCode, KeyEvent event) {
        // If the event is a key-up event on the "enter" button
        if ((event.getAction() == KeyEvent.ACTION_UP) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
            getEditorState().clearOrder();
            return true;
        }
        return false;
    }

    /**
     * The click listener is attached or detached on each visibility change, so the root responds
     * to clicks only outside single view.
     */
    @Override
    public void updateVisibility(boolean singleView, boolean visible) {
        super.updateVisibility(singleView, visible);
        if (textView != null) {
            BaseUIUtil.setVisible(textView, !singleView);
        }
        if (singleView) {
            getPopup().detachClickListener(getRoot());
        } else {
            getPopup().attachClickListener(getRoot());
        }
    }
}
