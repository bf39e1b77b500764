/*
 * A table text cell that paints a side-indicator drawable beneath the shared cell background and
 * moves its start padding to make room for that indicator. Each constructor calls init, which
 * builds the two-layer background. setSizeInfo and textSize then push the column and the text size
 * into the indicator and recompute the padding.
 */
package atws.shared.activity.alrafen;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.text.TextPaint;
import android.util.AttributeSet;

import app.alrafen.SideIndicatorDrawable;
import app.ids.DrawableIds;
import app.ids.ResourceIds;
import app.orderpanel.OrderPanel;
import app.resources.AndroidResources;
import utils.CommonUtils2;

import atws.shared.ui.table.FixedColumnTextView;

public class AlraFenBidAskCell extends FixedColumnTextView {

    private SideIndicatorDrawable m_drawable;
    /**
     * Used for the top, end and bottom padding. Only the start padding varies.
     */
    private final int m_padding = AndroidResources.getDimensionPixels(ResourceIds.cellPadding);

    public AlraFenBidAskCell(Context context) {
        super(context);
        init(context);
    }

    public AlraFenBidAskCell(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AlraFenBidAskCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        // The indicator gets its own copy of the view's paint, so textSize can resize it
        // separately. LayerDrawable draws index 0 first, so the indicator sits under the cell
        // background.
        m_drawable = new SideIndicatorDrawable(new TextPaint(getPaint()), context);
        Drawable[] layers = new Drawable[2];
        layers[0] = m_drawable;
        layers[1] = AndroidResources.getDrawable(DrawableIds.cellBackground);
        setBackgroundDrawable(new LayerDrawable(layers));
    }
    private void updatePadding() {
        // The start padding is half the text size, rounded up, when the indicator holds an item
        // with a non-empty type name, and 0 otherwise. For example, a text size of 15 gives 8.
        int textSize = m_drawable.getItem() != null && !CommonUtils2.isEmptyText(m_drawable.getItem().getTypeName()) ?
                (int) Math.ceil(textSize() / 2f) :  0;
        // Padding is re-applied only when the start value actually changes.
        if (textSize != getPaddingStart()) {
            setPaddingRelative(textSize, m_padding, m_padding, m_padding);
        }
    }

    public void setSizeInfo(OrderPanel.Column size) {
        setText(size.getDisplayName());
        // setItem has to run before updatePadding, because the padding depends on the item's type
        // name.
        m_drawable.setItem(size);
        updatePadding();
    }

    @Override
    public void textSize(float textSize) {
        super.textSize(textSize);
        // Keeps the indicator's paint in step with the cell text, so the padding is recomputed
        // from the new size.
        m_drawable.getTextPaint().setTextSize(textSize);
        updatePadding();
    }
}
