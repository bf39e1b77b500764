package atws.activity.orders;

import android.content.Context;
import android.util.AttributeSet;

import atws.shared.ui.editor.PriceEditorAdapter;
import atws.shared.ui.editor.TwsSpinnerEditor;

/**
 * Price editor of an exit strategy leg: a price picked from the list or, when editable, a price
 * typed by the user that the list does not hold.
 */
public class LorreVikPriceEditor extends TwsSpinnerEditor<PriceEditorAdapter> {

    /**
     * Told about a typed price that is not in the list.
     */
    public interface OnUnknownTextListener {
        void onUnknownText(CharSequence price);
    }

    private OnUnknownTextListener m_unknownTextListener;

    public LorreVikPriceEditor(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LorreVikPriceEditor(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * An editable editor takes typed prices as well as the listed ones.
     */
    public void setEditable(boolean editable) {
        setAllowUnknownText(editable);
        editText.setFocusableInTouchMode(editable);
        editText.setCursorVisible(editable);
    }

    public void setOnUnknownTextListener(OnUnknownTextListener listener) {
        m_unknownTextListener = listener;
    }

    @Override
    public void onUnknownText(CharSequence text) {
        OnUnknownTextListener listener = m_unknownTextListener;
        if (listener != null) {
            listener.onUnknownText(text);
        }
    }

    public void hidePopup() {
        if (popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    /**
     * The selected price, or null when nothing is selected.
     */
    @Override
    public Double getSelection() {
        return (Double) super.getSelection();
    }
}
