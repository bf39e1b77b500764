/*
 * Wheel variant whose rows are clickable and whose row with text equal to selectedValue gets a
 * highlight band, while every row gets an accessibility description marked selected or not
 * selected. It draws no edge shadows, leaves the background unset and puts the current value on
 * the second-to-last slot rather than the middle one. loadResources runs during base construction,
 * so these settings are in place before the paints are built.
 */
package atws.shared.ui.component;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.colors.ArgbColor;
import app.ids.DrawableIds;
import app.ids.LayoutIds2;
import app.ids.ResourceIds;
import app.ids.StringIds;
import app.resources.AndroidResources;

/**
 * Wheel with selectable values.
 */
public class SelectableWheelView extends WheelView {

    /**
     * A static constant, so it is already set when loadResources runs from the base constructor.
     */
    public static final int selectedTextSize = AndroidResources
            .getDimensionPixels(ResourceIds.selectable_wheel_text_size);
    public final View.OnClickListener clickListener;
    public String selectedValue;

    /**
     * The listener and text are stored only after the base constructor returns; rows receive the
     * listener later, when rebuildItems builds them.
     */
    public SelectableWheelView(final ViewGroup root,
                               final View.OnClickListener clickListener,
                               final String selectedText) {
        super(root.getContext());
        this.clickListener = clickListener;
        this.selectedValue = selectedText;
    }

    public void setSelectedValue(final String selectedValue) {
        this.selectedValue = selectedValue;
    }

    public int getSelectionDrawableRes() {
        return DrawableIds.selectable_wheel_selection;
    }

    @Override
    public void addItemView(final ItemHolder holder) {
        super.addItemView(holder);
        // Every row shares this one listener, which receives the clicked row's container view.
        holder.getContainer().setOnClickListener(clickListener);
    }

    @Override
public int getCenterIndex() {
        // With 7 slots this is slot 5, so the current value shows two rows from the bottom and
        // slot i shows adapter item current + 5 - i.
        return getItemSlotCount() - 2;
    }

    @Override
public ItemHolder createItemView(final LayoutInflater inflater) {
        final TextView tv = (TextView) inflater.inflate(LayoutIds2.wheel_item, null, false);
        return new ItemHolder(tv);
    }

    @Override
public TextPaint createItemPaint(final int textSize) {
        final TextPaint p = new TextPaint(TextPaint.ANTI_ALIAS_FLAG | TextPaint.DITHER_FLAG);
        p.setTextSize(textSize);
        p.setColor(ArgbColor.BLACK);
        return p;
    }

    /**
     * Tags each label for accessibility, then draws the selection drawable across the full width
     * at the row of the last label whose text matches. If no label matches, nothing is drawn. The
     * base onDraw calls this only when the selection drawable exists.
     */
    @Override
public void drawSelection(final Canvas canvas) {
        TextView selectedTv = null;
        for (final TextView label : getItemViews()) {
            if (label.getText().equals(selectedValue)) {
                label.setContentDescription(label.getText() + " " + AndroidResources.getString(StringIds.selected));
                selectedTv = label;
            } else {
                label.setContentDescription(label.getText() + " " + AndroidResources.getString(StringIds.not_selected));
            }
        }
        if (selectedTv != null) {
            final int[] locationOnScreen = new int[2];
            selectedTv.getLocationOnScreen(locationOnScreen);
            final int top = selectedTv.getTop();
            final Drawable d = getSelectionDrawable();
            d.setBounds(0, top, getWidth(), top + selectedTv.getHeight());
            d.draw(canvas);
        }
    }

    /**
     * Runs inside the base constructor before this class's fields are assigned, so it relies only
     * on static values and resources.
     */
    @Override
public void loadResources(final Resources r) {
        super.loadResources(r);
        setTextSize(selectedTextSize);
        // Integer.MAX_VALUE makes ensurePaints skip setting a background.
        setBackgroundRes(Integer.MAX_VALUE);
        setSelectionDrawableRes(getSelectionDrawableRes());
        setRightPadding(AndroidResources.getDimensionPixels(ResourceIds.selectable_wheel_right_padding));
    }

    @Override
public void drawShadows(final Canvas canvas) {
        // no shadows
    }
}
