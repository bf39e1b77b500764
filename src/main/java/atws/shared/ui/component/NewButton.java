/*
 * Is a Button that paints itself: a rounded rectangle filled with the normal, pressed or disabled
 * colour and outlined by a stroke, then one line of text centred and ellipsized to maxWidth.
 * Colours come from resources in the constructor and are then overridden by styled attributes. A
 * size change recomputes the text bounds and calls onLayoutText, which fits the text; onDraw keeps
 * the canvas for the drawing helpers. Subclasses can extend applyAttributes and onLayoutText.
 */
package atws.shared.ui.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.TextView;

import app.ids.ColorIds;
import app.ids.DrawableIds;
import app.ids.ResourceIds;
import app.ids.StyleableIds;
import app.resources.AndroidResources;

import atws.shared.util.BaseUIUtil;

import utils.CommonUtils2;

@Deprecated
public class NewButton extends Button {

    public final TextPaint textPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
    public int strokeColor;
    public int fillColor;
    public int textColor;
    public float cornerRadius;
    public final RectF rect = new RectF();
    public Rect textBounds;
    /**
     * applyAttributes overwrites this value, falling back to 7.0f.
     */
    public float minHeight = BaseUIUtil.getTextScale() * 7f;
    /**
     * Set in onDraw; drawBackground, drawText and getCanvas rely on a draw having happened.
     */
    public Canvas canvas;
    public int maxWidth;
    /**
     * The string actually drawn: getText() upper-cased when allCaps is set.
     */
    public String text = "";
    public int disabledTextColor;
    public int disabledFillColor = AndroidResources.getColor(ColorIds.new_button_disabled_fill);
    public int pressedColor;
    public boolean allCaps = false;

    public static final float defaultCornerRadius = AndroidResources.getDimensionPixels(ResourceIds.new_button_corner_radius);
    public static final float defaultStrokeWidth = AndroidResources.getDimensionPixels(ResourceIds.new_button_stroke_width);

    /**
     * Zero means the base text size has not been captured yet.
     */
    public float baseTextSize;

    public NewButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Set before initView so that applyAttributes can use them as fallbacks.
        fillColor = AndroidResources.getColor(ColorIds.new_button_fill);
        textColor = AndroidResources.getColor(ColorIds.new_button_text);
        disabledTextColor = AndroidResources.getColor(ColorIds.new_button_disabled_text);

        initView(context, attrs);
    }

    public void setFillColor(final int fillColor) {
        this.fillColor = fillColor;
        computePressedColor(fillColor);
    }

    public void computePressedColor(int color) {
        final float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // Scales only brightness by 0.8: a value of 0.5 becomes 0.4 while hue and saturation stay
        // the same.
        hsv[2] *= 0.8f; // value component
        pressedColor = Color.HSVToColor(hsv);
    }

    public Canvas getCanvas() {
        return canvas;
    }

    public int getTextMaxWidth() {
        return maxWidth;
    }

    public void setTextMaxWidth(final int maxWidth) {
        this.maxWidth = maxWidth;
    }

    public void drawBackground() {
        //Fill background
        textPaint.setColor(isPressed() ? pressedColor : isEnabled() ? fillColor : disabledFillColor);
        textPaint.setStyle(Paint.Style.FILL);
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, textPaint);

        //Draw stroke
        textPaint.setColor(isEnabled() ? strokeColor : disabledFillColor);
        textPaint.setStyle(Paint.Style.STROKE);
        textPaint.setStrokeWidth(defaultStrokeWidth);
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, textPaint);
    }

    public void drawText() {
        // Uses the TextView's own paint, not the textPaint field used for the background.
        final TextPaint textPaint = getPaint();
        textPaint.setColor(isEnabled() ? textColor : disabledTextColor);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextAlign(Paint.Align.CENTER);

        String buttonText = (String) TextUtils.ellipsize(text, getPaint(), maxWidth, TextUtils.TruncateAt.END);
        // Centres horizontally through Align.CENTER and vertically by offsetting the baseline by
        // half of ascent plus descent.
        canvas.drawText(buttonText, textBounds.centerX(), textBounds.centerY() - (textPaint.descent() + textPaint.ascent()) / 2f, textPaint);
    }

    public int getDisabledTextColor() {
        return disabledTextColor;
    }

    public final void initView(final Context context, final AttributeSet attrs) {
        loadStyleAttributes(context, attrs);
        // Runs after the attributes load so the pressed colour derives from the styled fill.
        computePressedColor(fillColor);

        setBackgroundResource(DrawableIds.new_button_background);
        setMaxLines(1);
    }

    public int getTextColor() {
        return textColor;
    }

    public float getMinTextHeight() {
        return minHeight;
    }

    public final void loadStyleAttributes(final Context context, final AttributeSet attrs) {
        final TypedArray a = context.getTheme().obtainStyledAttributes(attrs, StyleableIds.NewButton, 0, 0);

        try {
            // An exception is logged, and assignments made before it stay in place; the array is
            // recycled either way.
            applyAttributes(a);
        } catch (Exception e) {
            CommonUtils2.logException(e);
        } finally {
            a.recycle();
        }
    }

    public void applyAttributes(TypedArray a) {
        // Falls back to the resource text colour, because the styled textColor is read only on the
        // next line.
        strokeColor = a.getColor(StyleableIds.NewButton_strokeColor, textColor);
        fillColor = a.getColor(StyleableIds.NewButton_fillColor, fillColor);
        textColor = a.getColor(StyleableIds.NewButton_textColor, textColor);
        cornerRadius = a.getDimensionPixelOffset(StyleableIds.NewButton_cornerRadius, (int) defaultCornerRadius);
        minHeight = a.getDimension(StyleableIds.NewButton_minHeight, 7.0f);
        allCaps = a.getBoolean(StyleableIds.NewButton_allCaps, false);
    }

    public final void updateText() {
        // Edit mode skips text processing, and empty text is not measured.
        if (!isInEditMode()) {
            text = getText().toString();
            if (allCaps)
                text = text.toUpperCase();
            if (!text.isEmpty())
                BaseUIUtil.measureTextLimited(this, text, maxWidth, (int) minHeight, getMaxLines());
        }
    }

    public void onLayoutText(int containerWidth, int containerHeight) {
        // The first layout captures the base text size and later ones restore it before the text
        // is fitted again.
        if (baseTextSize == 0)
            baseTextSize = getPaint().getTextSize();
        else
            getPaint().setTextSize(baseTextSize);

        maxWidth = containerWidth;
        updateText();
    }

    @Override
    public void onDraw(Canvas c) {
        canvas = c;
        drawBackground();
        if (!text.isEmpty())
            drawText();
    }

    @Override
    public void onSizeChanged(int width, int height, int oldw, int oldh) {
        if (textBounds == null)
            textBounds = new Rect();
        textBounds.set(getPaddingLeft(), getPaddingTop(),
                width - getPaddingRight(), height - getPaddingBottom());
        onLayoutText(textBounds.width(), textBounds.height());
        // The background covers the whole view, while the text bounds exclude padding.
        rect.set(new RectF(0f, 0f, width, height));
    }

    public float getBaseTextSize() {
        return baseTextSize;
    }

    public void setBaseTextSize(final float baseTextSize) {
        this.baseTextSize = baseTextSize;
    }

    @Override
    public void setText(final CharSequence text, final TextView.BufferType type) {
        // Restores the base size before the superclass stores the new text, and the null check
        // guards against a missing paint.
        if (getPaint() != null && baseTextSize != 0) {
            getPaint().setTextSize(baseTextSize);
        }
        super.setText(text, type);
        updateText();
    }
}
