/*
 * Extends NewButton to draw a right-pointing chevron near its right edge when the showChevron
 * attribute is set. Text layout keeps half the button's height free on the right for the chevron,
 * and the chevron is drawn after the base button has painted.
 */
package atws.shared.ui.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;

import app.ids.StyleableIds;

import atws.shared.util.BaseUIUtil;

/**
 * Rounded rect button, that supports drawing a chevron.
 */
public class LinkButton extends NewButton {
    public boolean showChevron;
    public final Chevron chevron = new Chevron();

    public LinkButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void applyAttributes(final TypedArray ta) {
        super.applyAttributes(ta);
        showChevron = ta.getBoolean(StyleableIds.NewButton_showChevron, false);

    }

    @Override
    public void onLayoutText(int containerWidth, int containerHeight) {
        // The first layout records the paint's text size as the base, and later layouts restore it
        // before the text is fitted again.
        if (getBaseTextSize() == 0)
            setBaseTextSize(getPaint().getTextSize());
        else
            getPaint().setTextSize(getBaseTextSize());

        // Reserves half the height for the chevron: a 300 by 60 px container allows 270 px of
        // text.
        setTextMaxWidth(containerWidth - Math.round(containerHeight / 2));
        if (!isInEditMode())
            BaseUIUtil.measureTextLimited(this, getText(), getTextMaxWidth(), (int) getMinTextHeight(), getMaxLines());
    }


    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (showChevron)
            drawChevron();
    }

    public final void drawChevron() {
        // For a 300 by 60 px button this gives arrowSize 12 and centre (270, 30), so the chevron
        // spans x from 258 to 282 and y from 18 to 42.
        final int arrowSize = Math.round(getHeight() / 5);
        final int arrowCenterX = Math.round(getWidth() - getHeight() / 2);
        final int arrowCenterY = Math.round(getHeight() / 2);
        if (isEnabled())
            chevron.setColor(getTextColor());
        else
            chevron.setColor(getDisabledTextColor());
        chevron.setDirection(Chevron.Direction.RIGHT);
        chevron.setBounds(
                arrowCenterX - arrowSize,
                arrowCenterY - arrowSize,
                arrowCenterX + arrowSize,
                arrowCenterY + arrowSize);
        // Draws on the canvas that NewButton.onDraw stored, which is set because this runs only
        // from onDraw after super.onDraw.
        chevron.draw(getCanvas());
    }
}
