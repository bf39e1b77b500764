/*
 * Draws a horizontal pill-shaped slider whose square handle is dragged from the start edge toward
 * the far edge, or, in selected mode, a single pressable button with one label. Touch events move
 * handleX, onDraw paints the track in layers around it, and a ValueAnimator either slides the
 * handle back or carries it to the far edge and then calls OnSubmitListener.onSlideEnd. The state
 * field decides whether onDraw pins handleX to an edge (INITIAL, SUBMIT) or uses the value left by
 * dragging or animation (MOVING). onSizeChanged sets bounds, handleSize and the glow bitmap that
 * drawing depends on.
 */
package atws.shared.ui.component;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.res.ResourcesCompat;

import app.ids.AttrIds;
import app.ids.ColorIds;
import app.ids.ResourceIds;
import app.ids.StyleableIds;
import app.resources.AndroidResources;
import app.text.CommonUtils2;
import atws.shared.util.BaseUIUtil;

/**
 * Customizable slider with three modes:
 * 1) Initial means handle at left or right side.
 * 2) Moving means handle is in between.
 * 3) Submit means handle reached another edge of the slider.
 * <p>
 * It supports stateful background drawables and custom handle.
 * You're encouraged to use TwsSlider.submit to turn the slider from MOVING state
 * into SUBMIT state and define your action in TwsSlider.OnSubmitListener
 */
public class TwsSlider extends View {

    private String startText, endText;
    private String selectedText;
    private int startTextColor, endTextColor;
    private int startTextSize, endTextSize;
    private int selectedTextColor;
    private Drawable selectedBackground;
    private Drawable startBackground, endBackground;
    private Paint startTextPaint, endTextPaint, selectedTextPaint;
    private Paint glowPaint;
    /**
     * Square glow sprite as tall as the view, rebuilt in onSizeChanged and drawn on each side of
     * the handle.
     */
    private Bitmap glowBitmap;
    private Rect bounds;
    private Drawable handle;
    private int handleSize;
    /**
     * Horizontal center of the handle in full view coordinates, not inside padding; onDraw
     * overwrites it for INITIAL and SUBMIT, touch moves and the slide animator set it otherwise.
     */
    private int handleX;
    private boolean dragging = false;
    private SliderState state;
    /**
     * When true the view draws only selectedBackground and selectedText, and a touch acts as a
     * button press instead of a drag.
     */
    private boolean selected = false;
    /**
     * Last x seen during a drag; each move applies only the change since this value, so the handle
     * keeps its offset from the finger.
     */
    private float touchX;
    private ValueAnimator slideAnimator = null;
    private OnSubmitListener submitListener = null;
    /**
     * Tints selectedBackground while a selected-mode press is held; cleared on release or cancel.
     */
    private PorterDuffColorFilter pressedFilter =
            new PorterDuffColorFilter(AndroidResources.getColor(ColorIds.sliderPressed), PorterDuff.Mode.SRC_ATOP);
    private Rect textBoundsRect = new Rect();
    /**
     * Horizontal distance from the handle center to the center of each glow bitmap drawn beside
     * it.
     */
    private int glowOffset = AndroidResources.getDimensionPixels(ResourceIds.sliderGlowOffset);
    /**
     * Upper limit on the measured width. The attribute default Float.MAX_VALUE becomes
     * Integer.MAX_VALUE when onMeasure casts it to int, so no limit applies unless the attribute
     * is set.
     */
    private float maxWidth = Integer.MAX_VALUE;

    public TwsSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    /**
     * Propagates current view state to all stateful drawables of the slider.
     */
    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        // Each stateful drawable gets the same state array; setState returns true when its look
        // changed, and a redraw is requested just in that case.
        int[] state = getDrawableState();
        boolean invalidate = false;
        if (endBackground != null && endBackground.isStateful()) {
            invalidate |= endBackground.setState(state);
        }

        if (startBackground != null && startBackground.isStateful()) {
            invalidate |= startBackground.setState(state);
        }

        if (selectedBackground != null && selectedBackground.isStateful()) {
            invalidate |= selectedBackground.setState(state);
        }

        if (handle != null && handle.isStateful()) {
            invalidate |= handle.setState(state);
        }

        if (invalidate) {
            invalidate();
        }
    }

    /**
     * Sets view mode of the slider.
     *
     * @param selected true selected mode, otherwise slider mode
     */
    public void setSelectedMode(boolean selected) {
        this.selected = selected;
        requestLayout();
        invalidate();
    }

    public void setSelectedText(String selectedText) {
        this.selectedText = selectedText;
        requestLayout();
        invalidate();
    }

    public void setEndText(String endText) {
        this.endText = endText;
        requestLayout();
        invalidate();
    }

    public void setEndTextColor(int endTextColor) {
        this.endTextColor = endTextColor;
        // The paint is built once in readAttributes and used by onDraw, so the color has to be
        // pushed into it; changing the field alone would not alter drawing.
        endTextPaint.setColor(this.endTextColor);
        requestLayout();
        invalidate();
    }

    public void cancelSubmit() {
        // The listener is cleared before cancelling because ValueAnimator.cancel also delivers
        // onAnimationEnd; with the listener already null, an interrupted slide cannot reach
        // onSlideEnd. It stays null until setOnSubmitListener is called again.
        submitListener = null;
        if (slideAnimator != null && slideAnimator.isStarted()) {
            slideAnimator.cancel();
        }
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        Typeface typeface = null;
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, StyleableIds.TwsSlider, 0, 0);
        try {
            // Integer.MAX_VALUE marks a missing font attribute; any other resource id is loaded
            // and later set on all three paints.
            int typefaceId = a.getResourceId(StyleableIds.TwsSlider_font, Integer.MAX_VALUE);
            if (typefaceId != Integer.MAX_VALUE) {
                typeface = ResourcesCompat.getFont(context, typefaceId);
            }
            CharSequence startTextAttr = a.getText(StyleableIds.TwsSlider_startText);
            // A missing text attribute becomes an empty string, so the draw and measure code gets
            // a string rather than null.
            startText = startTextAttr != null ? startTextAttr.toString() : "";
            CharSequence endTextAttr = a.getText(StyleableIds.TwsSlider_endText);
            endText = endTextAttr != null ? endTextAttr.toString() : "";
            CharSequence selectedTextAttr = a.getText(StyleableIds.TwsSlider_selectedText);
            selectedText = selectedTextAttr != null ? selectedTextAttr.toString() : "";
            int defaultTextColor = AndroidResources.getColor(ColorIds.sliderText);
            startTextColor = a.getColor(StyleableIds.TwsSlider_startTextColor, defaultTextColor);
            endTextColor = a.getColor(StyleableIds.TwsSlider_endTextColor, defaultTextColor);
            selectedTextColor = a.getColor(StyleableIds.TwsSlider_selectedTextColor, defaultTextColor);
            float defaultTextSize = AndroidResources.getDimension2(ResourceIds.sliderTextSize);
            startTextSize = (int) a.getDimension(StyleableIds.TwsSlider_startTextSize, defaultTextSize);
            endTextSize = (int) a.getDimension(StyleableIds.TwsSlider_endTextSize, defaultTextSize);
            selectedBackground = a.getDrawable(StyleableIds.TwsSlider_selectedBackground);
            // The enabled attribute defaults to the view's current enabled flag, so leaving it out
            // keeps that value.
            setEnabled(a.getBoolean(StyleableIds.TwsSlider_enabled, isEnabled()));
            if (selectedBackground == null) {
                selectedBackground = new ColorDrawable(AndroidResources.getColor(ColorIds.sliderHandle));
            }
            // Handle attribute: 1 picks the cross, 2 the triangle chevrons, 0 or no value the
            // dashed arrow; each is stroked in the selected text color.
            switch (a.getInt(StyleableIds.TwsSlider_handle, 0)) {
                case 1:
                    handle = new CrossDrawable(selectedTextColor);
                    break;
                case 2:
                    handle = new TriangleArrowDrawable(selectedTextColor);
                    break;
                case 0:
                    handle = new DashArrowDrawable(selectedTextColor);
                    break;
            }
            startBackground = a.getDrawable(StyleableIds.TwsSlider_startBackground);
            if (startBackground == null) {
                startBackground = new ColorDrawable(AndroidResources.getColor(ColorIds.sliderStartBackground));
            }
            endBackground = a.getDrawable(StyleableIds.TwsSlider_endBackground);
            if (endBackground == null) {
                // Unlike the other defaults, this one is resolved from a theme attribute for this
                // view.
                endBackground = new ColorDrawable(BaseUIUtil.getThemeColorForView(this, AttrIds.sliderEndBackgroundColor));
            }
            maxWidth = a.getDimension(StyleableIds.TwsSlider_maxWidth, Float.MAX_VALUE);
            selected = a.getBoolean(StyleableIds.TwsSlider_selected, false);
            glowPaint = new Paint();
            state = SliderState.INITIAL;
        } finally {
            // Recycling in finally returns the TypedArray even when a lookup throws; the paints
            // below use only the copied fields.
            a.recycle();
        }
        startTextPaint = new Paint();
        startTextPaint.setTextSize(startTextSize);
        startTextPaint.setColor(startTextColor);
        // Center alignment makes the x passed to drawText the text's horizontal center, which the
        // offsets in onDraw rely on.
        startTextPaint.setTextAlign(Paint.Align.CENTER);
        startTextPaint.setAntiAlias(true);
        if (typeface != null) {
            startTextPaint.setTypeface(typeface);
        }
        endTextPaint = new Paint();
        endTextPaint.setTextSize(endTextSize);
        endTextPaint.setColor(endTextColor);
        endTextPaint.setTextAlign(Paint.Align.CENTER);
        endTextPaint.setAntiAlias(true);

        if (typeface != null) {
            endTextPaint.setTypeface(typeface);
        }
        selectedTextPaint = new Paint();
        // The selected text uses the end text size; there is no separate size attribute for it.
        selectedTextPaint.setTextSize(endTextSize);
        selectedTextPaint.setColor(selectedTextColor);
        selectedTextPaint.setTextAlign(Paint.Align.CENTER);
        selectedTextPaint.setAntiAlias(true);
        if (typeface != null) {
            selectedTextPaint.setTypeface(typeface);
        }
        bounds = new Rect();
    }

    public boolean isLayoutRtl() {
        return getLayoutDirection() == LAYOUT_DIRECTION_RTL;
    }

    public void setStartText(String startText) {
        this.startText = startText;
        requestLayout();
        invalidate();
    }

    public void reset() {
        // INITIAL makes the next onDraw put the handle back at the start edge, whatever handleX
        // holds.
        state = SliderState.INITIAL;
        invalidate();
    }

    /**
     * Returns the drawable with corner radius equal to height / 2.
     */
    private Drawable withCornerRadius(Drawable back, int height) {
        // A height of 0, as before the first size change, leaves the drawable untouched. A
        // GradientDrawable is rounded in place; a ColorDrawable is replaced by a two-stop gradient
        // of the same color so it can take a radius; other drawable types come back unchanged.
        // Example: height 48 gives radius 24, a full half-circle at each end. Callers must store
        // the returned drawable.
        if (height > 0) {
            if (back instanceof GradientDrawable) {
                GradientDrawable gradient = (GradientDrawable) back;
                gradient.setCornerRadius(height / 2);
            } else if (back instanceof ColorDrawable) {
                int color = ((ColorDrawable) back).getColor();
                GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                        new int[]{color, color});
                gradient.setCornerRadius(height / 2);
                back = gradient;
            }
        }
        return back;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (state == SliderState.INITIAL) {
            // INITIAL pins the handle to its start rest position and SUBMIT to the far one,
            // measured on the view width rather than bounds. Example: width 300, handleSize 48,
            // left to right: INITIAL gives 24, SUBMIT 276.
            handleX = isLayoutRtl() ? getWidth() - handleSize / 2 : handleSize / 2;
        } else if (state == SliderState.SUBMIT) {
            handleX = isLayoutRtl() ? handleSize / 2 : getWidth() - handleSize / 2;
        }
        if (selected) {
            selectedBackground.setBounds(bounds);
            // Stateful drawables take their look from the drawable state; plain ones are dimmed
            // through alpha instead, 70 of 255 when disabled.
            if (!selectedBackground.isStateful()) {
                selectedBackground.setAlpha(getEnabledAlpha());
            }
            selectedBackground.draw(canvas);
            // Ascent is negative, so subtracting half of descent + ascent moves the baseline down
            // to center the glyphs: ascent -20 and descent 5 put it 7.5 below centerY. The end
            // paint's metrics are used for this.
            canvas.drawText(selectedText, bounds.centerX(), bounds.centerY() -
                    (endTextPaint.descent() + endTextPaint.ascent()) / 2, selectedTextPaint);
        } else {
            // Layering: the end background and end text fill the whole track, the start background
            // and start text cover only the stretch the handle has swept, and the glows, handle
            // square and handle icon go on top.
            endBackground.setBounds(bounds);
            if (!endBackground.isStateful()) {
                endBackground.setAlpha(getEnabledAlpha());
            }
            endBackground.draw(canvas);
            endTextPaint.setAlpha(getEnabledAlpha());
            // The text is given the track width less one handle, the part the handle does not
            // cover at rest.
            BaseUIUtil.fitTextToWidth(endTextPaint, endText, bounds.width() - handleSize, 1);
            // The end text is shifted half a handle toward the far side, centring it in the track
            // beyond the handle's start position.
            canvas.drawText(endText, isLayoutRtl() ? bounds.centerX() - handleSize / 2 :
                    bounds.centerX() + handleSize / 2, bounds.centerY() -
                    (endTextPaint.descent() + endTextPaint.ascent()) / 2, endTextPaint);

            canvas.save();
            // Left to right the clip spans bounds.left to handleX (right to left: handleX to
            // bounds.right), so the start layer grows as the handle moves. At INITIAL with no
            // padding it is half a handle wide and hidden under the handle.
            canvas.clipRect(isLayoutRtl() ? handleX : bounds.left, bounds.top,
                    isLayoutRtl() ? bounds.right : handleX, bounds.bottom);
            startBackground.setBounds(bounds);
            if (!startBackground.isStateful()) {
                startBackground.setAlpha(getEnabledAlpha());
            }
            startBackground.draw(canvas);
            startTextPaint.setAlpha(getEnabledAlpha());
            BaseUIUtil.fitTextToWidth(startTextPaint, startText, bounds.width() - handleSize, 1);
            canvas.drawText(startText, isLayoutRtl() ? bounds.centerX() + handleSize / 2 :
                    bounds.centerX() - handleSize / 2, bounds.centerY() -
                    (startTextPaint.descent() + startTextPaint.ascent()) / 2, startTextPaint);

            // Removing the clip lets the glows and handle draw outside the swept area.
            canvas.restore();
            glowPaint.setAlpha(getEnabledAlpha());
            // Each glow is centred glowOffset before or after the handle center and is skipped
            // while the handle is within glowOffset of that end. Example: handleSize 48,
            // glowOffset 10: the trailing glow appears once handleX exceeds 34 and is drawn from x
            // = handleX - 34.
            if (handleX > handleSize / 2 + glowOffset) {
                canvas.drawBitmap(glowBitmap, handleX - glowOffset - handleSize / 2,
                        bounds.top, glowPaint);
            }
            if (handleX < bounds.right - handleSize / 2 - glowOffset) {
                canvas.drawBitmap(glowBitmap, handleX + glowOffset - handleSize / 2,
                        bounds.top, glowPaint);
            }
            // The handle square uses selectedBackground, so it looks like the selected-mode
            // button.
            selectedBackground.setBounds(handleX - handleSize / 2, bounds.top, handleX + handleSize / 2, bounds.bottom);
            if (!selectedBackground.isStateful()) {
                selectedBackground.setAlpha(getEnabledAlpha());
            }
            selectedBackground.draw(canvas);
            // The icon box is half a handle wide and a quarter high, with top placed below bottom
            // (top = centerY + size / 8). Each buildPath below receives these values as given; for
            // size 48 and centerY 24 the box spans handleX ± 12, top 30, bottom 18.
            handle.setBounds(handleX - handleSize / 4, bounds.centerY() + handleSize / 8,
                    handleX + handleSize / 4, bounds.centerY() - handleSize / 8);
            if (!handle.isStateful()) {
                handle.setAlpha(getEnabledAlpha());
            }
            handle.draw(canvas);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int minHeight = 0;
        int minWidth = 0;
        // The text bounds feed the minimum size only when isNotEmpty returns true for startText.
        // The height is three text heights, plus vertical margins when present.
        if (CommonUtils2.isNotEmpty(startText)) {
            startTextPaint.getTextBounds(startText, 0, startText.length(), textBoundsRect);
            minHeight = textBoundsRect.height() * 3;
            if (getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) getLayoutParams();
                // Margins are added only here; the end text's height below is compared against
                // this total without them.
                minHeight += marginLayoutParams.topMargin + marginLayoutParams.bottomMargin;
            }
            minWidth = textBoundsRect.width() + textBoundsRect.height() * 2;
        }
        if (CommonUtils2.isNotEmpty(endText)) {
            endTextPaint.getTextBounds(endText, 0, endText.length(), textBoundsRect);
            minHeight = Math.max(minHeight, textBoundsRect.height() * 3);
            minWidth = Math.max(textBoundsRect.width() + textBoundsRect.height() * 2, minWidth);
        }
        // Adding minHeight reserves room for the handle, which onSizeChanged makes as wide as the
        // view is tall. Example: text bounds 100 by 20 give minHeight 60 and minWidth 140 + 60 =
        // 200.
        minWidth = Math.max(minWidth + minHeight, getSuggestedMinimumWidth());
        minHeight = Math.max(minHeight, getSuggestedMinimumHeight());
        // resolveSize lets the parent's spec override the minimum, and maxWidth then caps the
        // width.
        setMeasuredDimension(Math.min(resolveSize(minWidth, widthMeasureSpec),
                (int) maxWidth), resolveSize(minHeight, heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // bounds is the content area inside padding, while handleX and handleSize use the full
        // view size.
        bounds.set(getPaddingLeft(), getPaddingTop(), w - getPaddingRight(), h - getPaddingBottom());
        // The radius comes from the full height h, turning every background into a pill.
        endBackground = withCornerRadius(endBackground, h);
        startBackground = withCornerRadius(startBackground, h);
        selectedBackground = withCornerRadius(selectedBackground, h);
        // The handle is a square whose side equals the view height.
        handleSize = h;
        // Returning to INITIAL makes the next draw re-pin the handle for the new width.
        state = SliderState.INITIAL;
        if (h > 0) {
            // RadialGradient rejects a radius of 0 or less, hence the floor of 1. The gradient
            // runs from the handle color at the center to transparent at radius h / 2; the circle
            // of radius h covers the whole bitmap, and CLAMP keeps the corners transparent.
            RadialGradient glowGradient = new RadialGradient(h / 2, h / 2, Math.max(h / 2, 1),
                    new int[]{AndroidResources.getColor(ColorIds.sliderHandle),
                            AndroidResources.getColor(android.R.color.transparent)}, null, Shader.TileMode.CLAMP);
            glowPaint.setShader(glowGradient);
            glowBitmap = Bitmap.createBitmap(h, h, Bitmap.Config.ARGB_4444);
            Canvas bitmapCanvas = new Canvas(glowBitmap);
            bitmapCanvas.drawCircle(h / 2, h / 2, h, glowPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (isEnabled()) {
            float x = event.getX();
            // Every event of an enabled view sets MOVING, in either mode, so onDraw stops pinning
            // handleX from the first touch on.
            state = SliderState.MOVING;
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (selected) {
                        selectedBackground.setColorFilter(pressedFilter);
                        invalidate();
                    } else if (x >= handleX - handleSize / 2 && x <= handleX + handleSize / 2) {
                        if (slideAnimator != null) {
                            // Stopping a running slide keeps the animator from overwriting handleX
                            // during the new drag.
                            slideAnimator.cancel();
                        }
                        dragging = true;
                        touchX = x;
                    }
                    return true;
                case MotionEvent.ACTION_MOVE:
                    if (dragging) {
                        float dx = x - touchX;
                        touchX = x;
                        // Example: handleX 24, touchX 30, new x 80: dx is 50 and handleX becomes
                        // 74, kept between handleSize / 2 and width - handleSize / 2.
                        handleX = (int) Math.min(Math.max(handleX + dx, handleSize / 2), getWidth() - handleSize / 2);
                        invalidate();
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (selected) {
                        selectedBackground.setColorFilter(null);
                        invalidate();
                        Rect hitRect = new Rect();
                        getHitRect(hitRect);
                        // getHitRect is in parent coordinates while the event is view-local, so
                        // the view's position is added first; releasing outside the view does not
                        // submit.
                        boolean isTouchInView = hitRect.contains((int) (event.getX() + getX()), (int) (event.getY() + getY()));
                        if (isTouchInView && submitListener != null) {
                            submitListener.onSubmit(this);
                        }
                        return super.onTouchEvent(event);
                    } else if (dragging) {
                        dragging = false;
                        // past 90% of the track the handle slides on to the far edge, otherwise back to the start
                        if (isLayoutRtl() ? handleX < handleSize / 2 * 0.9 + getWidth() * 0.1 : handleX > (getWidth() - handleSize / 2) * 0.9) {
                            // Example: width 300, handleSize 48, left to right: the threshold is
                            // 248.4. Released at 260, the handle slides to 276 over (276 - 260) /
                            // 2 = 8 ms; the duration is half the remaining distance in
                            // milliseconds. Right to left the threshold is 21.6 + 30 = 51.6.
                            slideAnimator = createSlideAnimator(handleX, isLayoutRtl() ? handleSize / 2 :
                                    getWidth() - handleSize / 2, (isLayoutRtl() ? (handleX - handleSize / 2) :
                                    (getWidth() - handleSize / 2 - handleX)) / 2);
                            slideAnimator.addListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    // Cancelling also ends the animation, so the handle must be
                                    // within 10 px of the far rest position before onSlideEnd is
                                    // reported. Arriving there leaves state MOVING; submit pins
                                    // the handle at that edge.
                                    if (isLayoutRtl() ? handleX < 10 + handleSize / 2 : handleX > getWidth() - handleSize / 2 - 10) {
                                        if (submitListener != null) {
                                            submitListener.onSlideEnd(TwsSlider.this);
                                        }
                                    }
                                }
                            });
                            slideAnimator.start();
                        } else {
                            // Otherwise the handle slides back to the start; from handleX 200 with
                            // handleSize 48 that takes (200 - 24) / 2 = 88 ms.
                            slideAnimator = createSlideAnimator(handleX, isLayoutRtl() ? getWidth() - handleSize / 2 :
                                    handleSize / 2, isLayoutRtl() ? (getWidth() - handleSize / 2 - handleX) / 2 :
                                    (handleX - handleSize / 2) / 2);
                            slideAnimator.start();
                        }
                    }
                    return true;
                default:
                    return super.onTouchEvent(event);
            }
        }
        // A disabled view hands every event to View unchanged.
        return super.onTouchEvent(event);
    }

    public void submit() {
        // SUBMIT makes onDraw pin the handle at the far edge regardless of handleX.
        state = SliderState.SUBMIT;
        invalidate();
    }

    public void setEndBackground(Drawable back) {
        // handleSize is 0 before the first size change, so rounding is skipped here and done in
        // onSizeChanged instead.
        endBackground = withCornerRadius(back, handleSize);
        requestLayout();
        invalidate();
    }

    /**
     * @return full alpha when the view is enabled, reduced alpha otherwise
     */
    private int getEnabledAlpha() {
        return isEnabled() ? 255 : 70;
    }

    private ValueAnimator createSlideAnimator(int start, int end, long duration) {
        // Each frame writes the animated value into handleX and redraws; as state stays MOVING,
        // onDraw uses it as is.
        ValueAnimator animator = ValueAnimator.ofInt(start, end);
        animator.setDuration(duration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Integer value = (Integer) animation.getAnimatedValue();
                handleX = value;
                invalidate();
            }
        });
        return animator;
    }

    public void setOnSubmitListener(OnSubmitListener listener) {
        this.submitListener = listener;
    }

    public void setSelectedBackground(Drawable selectedBackground) {
        this.selectedBackground = withCornerRadius(selectedBackground, handleSize);
        requestLayout();
        invalidate();
    }

    private abstract class PathDrawable extends Drawable {

        private int color;
        /**
         * Rebuilt on every setBounds; rewind clears the path but keeps its storage for reuse.
         */
        private Path path;
        private Paint paint;

        public PathDrawable(int color) {
            this.color = color;
            paint = new Paint();
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(AndroidResources.getDimensionPixels(ResourceIds.sliderHandleStroke));
            paint.setAntiAlias(true);
            paint.setColor(this.color);
        }

        @Override
        public void draw(Canvas canvas) {
            canvas.drawPath(path, paint);
        }

        @Override
        public void setBounds(int left, int top, int right, int bottom) {
            super.setBounds(left, top, right, bottom);
            if (path != null) {
                path.rewind();
            } else {
                path = new Path();
            }
            buildPath(left, top, right, bottom, path);
        }

        abstract protected void buildPath(int left, int top, int right, int bottom, Path path);

        /**
         * Alpha and color filters are ignored, so onDraw's dimming for a disabled view does not
         * change the stroke.
         */
        @Override
        public void setAlpha(int i) {
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
        }

        @Override
        public int getOpacity() {
            return 0;
        }
    }

    private class DashArrowDrawable extends PathDrawable {
        public DashArrowDrawable(int color) {
            super(color);
        }

        @Override
        protected void buildPath(int left, int top, int right, int bottom, Path path) {
            // height is half of bottom - top; with onDraw's inverted box it is negative and top +
            // height lands on centerY. dx is width / 12 in integer division. For width 24, dx is
            // 2: dashes at 2-4, 6-8 and 10-12, a shaft from 14 to 22 and a head from 18 to the tip
            // at 24.
            float height = (bottom - top) / 2;
            int width = right - left;
            float dx = width / 12;
            // The right-to-left branch mirrors the same shape from the right edge.
            if (isLayoutRtl()) {
                path.moveTo(right - dx, top + height);
                path.lineTo(right - 2 * dx, top + height);
                path.moveTo(right - 3 * dx, top + height);
                path.lineTo(right - 4 * dx, top + height);
                path.moveTo(right - 5 * dx, top + height);
                path.lineTo(right - 6 * dx, top + height);
                path.moveTo(right - 7 * dx, top + height);
                path.lineTo(left + 2, top + height);
                path.moveTo(right - width / 4 * 3, top);
                path.lineTo(left, top + height);
                path.lineTo(right - width / 4 * 3, bottom);
            } else {
                path.moveTo(left + dx, top + height);
                path.lineTo(left + 2 * dx, top + height);
                path.moveTo(left + 3 * dx, top + height);
                path.lineTo(left + 4 * dx, top + height);
                path.moveTo(left + 5 * dx, top + height);
                path.lineTo(left + 6 * dx, top + height);
                path.moveTo(left + 7 * dx, top + height);
                path.lineTo(right - 2, top + height);
                path.moveTo(left + width / 4 * 3, top);
                path.lineTo(right, top + height);
                path.lineTo(left + width / 4 * 3, bottom);
            }
        }
    }

    private class TriangleArrowDrawable extends PathDrawable {
        public TriangleArrowDrawable(int color) {
            super(color);
        }

        @Override
        protected void buildPath(int left, int top, int right, int bottom, Path path) {
            // abs makes height positive, so with onDraw's box (top below center) top - height is
            // centerY: each chevron runs from (x, top) to the center point 3dx further on and back
            // to (x, bottom). Three are drawn, each shifted width / 3; for width 24 they start at
            // 0, 8 and 16 and are 6 wide.
            float height = Math.abs((bottom - top) / 2);
            int width = right - left;
            float dx = width / 12;
            if (isLayoutRtl()) {
                for (int i = 0; i < 3; i++) {
                    path.moveTo(right, top);
                    path.lineTo(right - dx * 3, top - height);
                    path.lineTo(right, bottom);
                    right -= width / 3;
                }
            } else {
                for (int i = 0; i < 3; i++) {
                    path.moveTo(left, top);
                    path.lineTo(left + dx * 3, top - height);
                    path.lineTo(left, bottom);
                    left += width / 3;
                }
            }
        }
    }

    private class CrossDrawable extends PathDrawable {
        public CrossDrawable(int color) {
            super(color);
        }

        @Override
        protected void buildPath(int left, int top, int right, int bottom, Path path) {
            // Draws an X in the square of side min(height, width) centred in the box. With
            // onDraw's box height is negative, -12 for handleSize 48, so the square's corners are
            // swapped, but the two diagonals still form a 12-px cross.
            int height = bottom - top;
            int width = right - left;
            int centerX = left + width / 2;
            int centerY = top + height / 2;
            int shortestSide = Math.min(height, width);
            Rect rect = new Rect(centerX - shortestSide / 2, centerY - shortestSide / 2,
                    centerX + shortestSide / 2, centerY + shortestSide / 2);
            path.moveTo(rect.left, rect.top);
            path.lineTo(rect.right, rect.bottom);
            path.moveTo(rect.right, rect.top);
            path.lineTo(rect.left, rect.bottom);
        }
    }

    /**
     * onSubmit follows the release of a selected-mode press inside the view; onSlideEnd follows a
     * slide animation that ends near the far edge.
     */
    public interface OnSubmitListener {
        void onSubmit(View view);

        void onSlideEnd(View view);
    }

    private enum SliderState {
        INITIAL,
        MOVING,
        SUBMIT
    }
}
