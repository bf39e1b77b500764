/*
 * Shows a scrollable column of adapter values with a highlighted center row, reusing visibleItems
 * + 2 label rows instead of one view per value. The scroll position stays within about one row of
 * baseScrollY. When a drag or fling goes further, scrollByStep turns whole rows into index steps
 * through updateItems, which moves the adapter index, rewrites the labels and scrolls back near
 * the base. Returning to the idle scroll state snaps to the nearest row and notifies listeners. An
 * adapter must be set before the first measure or resize, because updateItems reads it without a
 * null check.
 */
package atws.shared.ui.component;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.text.Layout;
import android.text.TextPaint;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Scroller;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import app.colors.ArgbColor;
import app.ids.ColorIds;
import app.ids.DrawableIds;
import app.ids.LayoutIds2;
import app.ids.ResourceIds;

import utils.NumberUtils;

public class WheelView extends ScrollView {
    public int selectionDrawableRes = 0;
    /**
     * Scroll states; only a change into SCROLL_STATE_IDLE does more than record the state in
     * setScrollState.
     */
    private static final int SCROLL_STATE_IDLE = 0;
    private static final int SCROLL_STATE_TOUCH_SCROLL = 1;
    private static final int SCROLL_STATE_FLING = 2;
    /**
     * Gesture states held in touchState; the move and up handlers treat CLICK and LONG_PRESS the
     * same as DOWN.
     */
    private static final int TOUCH_STATE_REST = -1;
    static final int TOUCH_STATE_DOWN = 0;
    private static final int TOUCH_STATE_CLICK = 1;
    private static final int TOUCH_STATE_LONG_PRESS = 2;
    private static final int TOUCH_STATE_SCROLL = 3;
    private static final int TOUCH_STATE_FLING = 4;
    /**
     * Receivers of notifyScrolled, called in the order they were added; a listener added twice is
     * called twice.
     */
    public final List<OnValueSelectedListener> scrollListeners = new LinkedList<>();
    public GradientDrawable topShadow;
    public GradientDrawable bottomShadow;
    /**
     * Gradient stops for both edge shadows: the outer color at the edge, then the inner color
     * twice, so the fade happens in the outer half of each strip.
     */
    public int[] shadowColors;
    public LinearLayout itemContainer;
    public int touchSlop;
    /**
     * Finger travel at the moment the drag passed the touch slop; later deltas subtract it so the
     * content does not jump by the slop distance.
     */
    public int dragOffset;
    public int minFlingVelocity;
    public int maxFlingVelocity;
    /**
     * Text views of the rows from top to bottom; updateItems indexes them by slot, so their order
     * must match the container's.
     */
    public ArrayList<TextView> itemViews = new ArrayList<>();
    public int textSize;
    public int horizontalPadding;
    public int textPadding;
    /**
     * Outputs of measureWidth, recomputed on every measure.
     */
    public int remainingWidth = 0;
    public int textWidth = 0;
    public int leftPadding;
    public int rightPadding;
    public int backgroundRes;
    public WheelAdapter adapter = null;
    public int visibleItems = 5;
    public TextPaint measurePaint;
    public TextPaint itemPaint;
    /**
     * Measured height of the first row, refreshed by getDesiredHeight on each measure; it stays 0
     * until a row exists and has been measured.
     */
    public int itemHeight;
    /**
     * Scroll position that centers the row strip vertically; updateItems recomputes it from the
     * current height.
     */
    public int baseScrollY;
    public Runnable tapRunnable;
    public FlingRunnable flingRunnable;
    public VelocityTracker velocityTracker;
    public int touchDownY;
    /**
     * Last y seen while dragging, or Integer.MIN_VALUE until the first move after a down.
     */
    public int lastDragY;
    public Drawable centerDrawable;
    /**
     * Set to visibleItems + 2 by rebuildItems; before that it is 0 and no rows exist.
     */
    public int itemSlotCount;
    public int scrollState = SCROLL_STATE_IDLE;
    public int touchState = TOUCH_STATE_REST;

    public WheelView(Context context) {
        super(context);
        init(context);
    }

    public List<TextView> getItemViews() {
        return itemViews;
    }

    public void init(Context context) {
        ViewConfiguration config = ViewConfiguration.get(context);
        touchSlop = config.getScaledTouchSlop();
        minFlingVelocity = config.getScaledMinimumFlingVelocity();
        // Caps flings at a sixth of the platform's maximum fling velocity.
        maxFlingVelocity = config.getScaledMaximumFlingVelocity() / 6;

        // Resources are loaded before ensurePaints because the paints, shadows and selection
        // drawable are built from textSize, shadowColors and selectionDrawableRes. This runs
        // inside the constructor, so an override sees its own subclass fields not yet assigned.
        loadResources(context.getResources());

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The container starts empty; rows are added only when setVisibleItems calls rebuildItems.
        itemContainer = (LinearLayout) inflater.inflate(LayoutIds2.wheel_container, null, false);

        setFocusable(false);
        setFadingEdgeLength(0);
        addView(itemContainer);
        setVerticalScrollBarEnabled(false);
        ensurePaints();
        setFillViewport(true);
    }

    /**
     * Bold text with a faint white shadow; addItemView copies this paint into every row.
     */
    public TextPaint createItemPaint(int textSize) {
        TextPaint p = new TextPaint(TextPaint.ANTI_ALIAS_FLAG | TextPaint.DITHER_FLAG | TextPaint.FAKE_BOLD_TEXT_FLAG);
        p.setTextSize(textSize);
        p.setShadowLayer(0.5f, 0, 0.5f, Color.WHITE);
        p.setColor(ArgbColor.BLACK);
        return p;
    }

    /**
     * Pairs a row's text view with the view that is actually added to the container; the
     * one-argument form makes the text view its own container.
     */
    public static class ItemHolder {
        public final TextView textView;

        public View getContainer() {
            return container;
        }

        public TextView getTextView() {
            return textView;
        }

        public final View container;

        public ItemHolder(final TextView tv) {
            this(tv, tv);
        }

        public ItemHolder(TextView tv, View container) {
            textView = tv;
            this.container = container;
        }
    }

    public ItemHolder createItemView(LayoutInflater inflater) {
        TextView tv = (TextView) inflater.inflate(LayoutIds2.wheel_item, null, false);
        return new ItemHolder(tv);
    }

    /**
     * Slot that shows the current adapter value; with 7 slots it is slot 3, the middle one.
     */
    public int getCenterIndex() {
        return itemSlotCount / 2;
    }

    /**
     * Recreates all rows, with one extra slot above and one below the visible ones so rows that
     * are partly scrolled in already carry text. Labels stay empty until the next updateItems.
     */
    public final void rebuildItems() {
        itemContainer.removeAllViews();
        itemViews.clear();
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        itemSlotCount = visibleItems + 2;
        for (int i = 0; i < itemSlotCount; i++) {
            ItemHolder holder = createItemView(inflater);
            addItemView(holder);
        }
    }

    /**
     * The row's typeface is written into the shared itemPaint before that paint is copied back to
     * the row. Each row therefore keeps its inflated typeface while taking the size, color and
     * flags of itemPaint.
     */
    public void addItemView(ItemHolder holder) {
        final TextView tv = holder.getTextView();
        itemViews.add(tv);
        itemPaint.setTypeface(tv.getTypeface());
        tv.getPaint().set(itemPaint);
        itemContainer.addView(holder.getContainer());
    }

    /**
     * Called from the constructor; the values set here are consumed once by ensurePaints. Both
     * side paddings start from the same resource value.
     */
    public void loadResources(Resources r) {
        setTextSize((int) r.getDimension(ResourceIds.value_picker_value_text_size));
        horizontalPadding = (int) r.getDimension(ResourceIds.value_picker_horizontal_padding);
        leftPadding = (int) r.getDimension(ResourceIds.value_picker_vertical_padding);
        rightPadding = leftPadding;
        textPadding = (int) r.getDimension(ResourceIds.value_picker_text_padding);
        shadowColors = new int[]{
                r.getColor(ColorIds.wheel_shadow_outer),
                r.getColor(ColorIds.wheel_shadow_inner),
                r.getColor(ColorIds.wheel_shadow_inner)};
        setBackgroundRes(DrawableIds.wheel_background);
        setSelectionDrawableRes(DrawableIds.wheel_selection);
    }

    /**
     * Builds each paint, shadow or drawable only while it is still null, so later calls just
     * reapply the background. Changes made afterwards through setTextSize or
     * setSelectionDrawableRes do not rebuild anything. A backgroundRes of Integer.MAX_VALUE leaves
     * the current background as it is.
     */
    public final void ensurePaints() {
        if (measurePaint == null) {
            measurePaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG | TextPaint.FAKE_BOLD_TEXT_FLAG);
            measurePaint.setTextSize(textSize);
        }
        if (itemPaint == null) {
            itemPaint = createItemPaint(textSize);
        }
        if (centerDrawable == null && selectionDrawableRes != 0) {
            centerDrawable = AppCompatResources.getDrawable(getContext(), selectionDrawableRes);
        }
        if (topShadow == null) {
            topShadow = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, shadowColors);
        }
        if (bottomShadow == null) {
            bottomShadow = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, shadowColors);
        }
        if (backgroundRes != Integer.MAX_VALUE) setBackgroundResource(backgroundRes);
    }

    /**
     * Only requests a redraw; the labels are refilled the next time updateItems runs, for example
     * on a resize or a change of row height.
     */
    public void setAdapter(WheelAdapter adapter) {
        this.adapter = adapter;
        invalidate();
    }

    /**
     * Uses the adapter's fixed length when it is positive; otherwise it scans a window around the
     * current index for the longest label. For example, current index 10 with 5 visible items
     * scans indexes 8 to 14. Null labels are skipped, and an empty window gives 0.
     */
    private int getMaxTextLength() {
        WheelAdapter adapter = getAdapter();
        if (adapter == null) {
            return 0;
        }
        int adapterLength = adapter.getFixedTextLength();
        if (adapterLength > 0) {
            return adapterLength;
        }
        String maxText = null;
        int startIndex = Math.max(adapter.getCurrentIndex() - visibleItems / 2, 0);
        int endIndex = Math.min(adapter.getCurrentIndex() + visibleItems, adapter.getCount());
        for (int i = startIndex; i < endIndex; i++) {
            String text = adapter.getItem(i);
            if (text == null) {
                continue;
            }
            if (maxText == null || maxText.length() < text.length()) {
                maxText = text;
            }
        }
        return maxText != null ? maxText.length() : 0;
    }

    /**
     * Rebuilds the rows for the new count; their labels are filled on the next updateItems.
     */
    public void setVisibleItems(int cof) {
        visibleItems = cof;
        rebuildItems();
        invalidate();
    }

    /**
     * Entering idle snaps to the nearest row and notifies listeners; other changes only record the
     * state, and setting the current state again does nothing.
     */
    public final void setScrollState(int scrollState) {
        if (scrollState == this.scrollState) return;
        if (scrollState == SCROLL_STATE_IDLE) {
            int distance = getScrollY() - baseScrollY;
            int distanceToItemBaseEdge = Math.abs(distance);
            // More than half a row away, the wheel commits one step and lands on the other side.
            // For example, a 40-pixel row and a distance of 25 give step -1, updateItems moves to
            // base - 15, and smoothScrollTo animates the last 15 pixels. At 20 or less it only
            // animates back.
            if (distanceToItemBaseEdge > (itemHeight >> 1)) {
                int step = distance > 0 ? -1 : 1;
                int deltaY = (itemHeight - distanceToItemBaseEdge) * step;
                updateItems(deltaY, step);
            }
            // Listeners are called before the snap animation ends, but after the adapter index has
            // reached its final value.
            notifyScrolled(0, 0);
            smoothScrollTo(0, baseScrollY);
        }
        this.scrollState = scrollState;
    }

    /**
     * Moves the adapter index by stepChange, refreshes the labels and scrolls to baseScrollY +
     * yOffset.
     */
    public final void updateItems(int yOffset, final int stepChange) {
        int start = 0;
        // Centers the strip of slots in the view; e.g. 7 rows of 40 in a 200-pixel view give (280
        // - 200) / 2 = 40.
        baseScrollY = ((itemHeight * itemSlotCount) - getHeight()) / 2;
        int itemLimit = itemSlotCount;

        if (stepChange != 0) {
            // The index is kept between the first and the last item.
            int newIdx = NumberUtils.clamp(adapter.getCurrentIndex() + stepChange, 0, Math.max(adapter.getCount() - 1, 0));
            // shift is the step actually applied after clamping; e.g. at index 1 a step of -3
            // gives shift -1.
            int shift = newIdx - adapter.getCurrentIndex();
            adapter.setCurrentIndex(newIdx);

            // Reuse the labels of views that stay visible after the shift
            if (shift > 0) {
                // Labels move down by shift slots, copied from the bottom up so each source is
                // read before it is overwritten; only the top shift slots are then refilled from
                // the adapter. A shift of at least the slot count copies nothing and refills every
                // slot.
                itemLimit = Math.min(shift, itemSlotCount);
                for (int i = itemSlotCount - 1; i >= itemLimit; i--) {
                    TextView current = itemViews.get(i);
                    current.getText();
                    current.setText(itemViews.get(i - shift).getText());
                    current.requestLayout();
                }
            } else if (shift < 0) {
                // Mirror case: labels move up by -shift, copied from the top down, and only the
                // slots from start onward are refilled.
                start = Math.max(0, itemSlotCount + shift);
                for (int i = 0; i < start; i++) {
                    TextView current = itemViews.get(i);
                    current.getText();
                    current.setText(itemViews.get(i - shift).getText());
                    current.requestLayout();
                }
            }
        }

        int pos = adapter.getCurrentIndex();
        int center = getCenterIndex();
        // Slot i shows item current + center - i, so upper slots show higher indexes; offsets
        // outside the adapter give blank rows past either end.
        for (int i = start; i < itemLimit; i++) {
            int offset = pos - i + center;
            String val = (offset >= 0 && offset < adapter.getCount()) ? adapter.getItem(offset) : "";
            TextView current = itemViews.get(i);
            current.getText();
            current.setText(val);
            current.requestLayout();
        }

        scrollTo(0, baseScrollY + yOffset);
    }

    public void addScrollListener(OnValueSelectedListener listener) {
        scrollListeners.add(listener);
    }

    public LinearLayout getItemContainer() {
        return itemContainer;
    }

    /**
     * Each call in this class passes id 0 and value 0, with this view as the source.
     */
    public void notifyScrolled(final int id, final int value) {
        for (OnValueSelectedListener listener : scrollListeners) {
            listener.onValueSelected(this, id, value);
        }
    }

    /**
     * The framework runs onDraw before it draws children, so the row labels paint over the
     * selection band and the shadows.
     */
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (centerDrawable != null) {
            drawSelection(canvas);
        }
        drawShadows(canvas);
    }

    /**
     * scrollY is added because the canvas uses scrolled content coordinates; e.g. height 200, a
     * 40-pixel row and scrollY 40 give bounds 120 to 160, which is the center row on screen.
     */
    public void drawSelection(Canvas canvas) {
        int scrollY = getScrollY();
        int center = getHeight() / 2;
        int offset = itemHeight / 2;
        centerDrawable.setBounds(0, center - offset + scrollY, getWidth(), center + offset + scrollY);
        centerDrawable.draw(canvas);
    }

    /**
     * One-row gradient strips at the top and bottom visible edges, each starting from the outer
     * color at its edge.
     */
    public void drawShadows(Canvas canvas) {
        int top = getScrollY();
        topShadow.setBounds(0, top, getWidth(), top + itemHeight);
        topShadow.draw(canvas);
        int bottom = top + getHeight();
        top = bottom - itemHeight;
        bottomShadow.setBounds(0, top, getWidth(), bottom);
        bottomShadow.draw(canvas);
    }

    /**
     * The container is measured at the exact computed width first, because getDesiredHeight reads
     * the measured height of its first row.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int modeWidth = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int width = measureWidth(widthSize, modeWidth);
        itemContainer.setMinimumWidth(width);
        widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        measureChild(itemContainer, widthMeasureSpec, heightMeasureSpec);

        int modeHeight = MeasureSpec.getMode(heightMeasureSpec);
        int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
        int oldItemHeight = itemHeight;

        int calcHeight = getDesiredHeight();
        // For example, 40-pixel rows with 5 visible give 200: AT_MOST 150 yields 150, UNSPECIFIED
        // yields 200, and EXACTLY keeps the given size.
        if (modeHeight != MeasureSpec.EXACTLY) {
            measuredHeight = (modeHeight == MeasureSpec.AT_MOST) ? Math.min(calcHeight, measuredHeight) : calcHeight;
        }

        setMeasuredDimension(width, measuredHeight);
        // itemHeight is refreshed in getDesiredHeight on every measure; the labels are realigned
        // when it changes.
        if (oldItemHeight != itemHeight) {
            updateItems(0, 0);
        }
    }

    /**
     * A new height moves baseScrollY, so any fling is stopped and the labels are realigned.
     */
    @Override
    public void onSizeChanged(int l, int h, int ol, int ot) {
        super.onSizeChanged(l, h, ol, ot);
        stopScrolling();
    }

    /**
     * Cancels a pending fling frame, settles into idle (snapping to the nearest row) and then lays
     * the labels out at the base position.
     */
    public void stopScrolling() {
        if (flingRunnable != null) {
            Handler handler = getHandler();
            if (handler != null) {
                handler.removeCallbacks(flingRunnable);
            }
            flingRunnable.finish();
        }
        updateItems(0, 0);
    }

    /**
     * Sets itemHeight as a side effect, from the first row's measured height; with no rows it is 0
     * and the suggested minimum height wins.
     */
    private int getDesiredHeight() {
        View contentView = itemContainer.getChildAt(0);
        itemHeight = contentView != null ? contentView.getMeasuredHeight() : 0;
        return Math.max(itemHeight * visibleItems, getSuggestedMinimumHeight());
    }

    /**
     * Width for the longest label counts every character as wide as a rounded-up "0"; e.g. 6
     * characters at 19 pixels give 114, plus horizontalPadding.
     */
    public final int measureWidth(int measuredSize, int mode) {
        ensurePaints();
        final int maxTextLength = getMaxTextLength();
        if (maxTextLength > 0) {
            float textLengthFloat = (float) Math.ceil(Layout.getDesiredWidth("0", measurePaint));
            textWidth = (int) (maxTextLength * textLengthFloat);
        } else {
            textWidth = 0;
        }

        textWidth += horizontalPadding;
        int width = textWidth;
        // Check against our minimum width
        remainingWidth = 0;
        boolean fitToSize = true;
        // Unless the size is exact, the side paddings and the suggested minimum are added;
        // UNSPECIFIED, or AT_MOST with enough room, returns that width as the result.
        if (mode != MeasureSpec.EXACTLY) {
            width += leftPadding + rightPadding;
            width = Math.max(width, getSuggestedMinimumWidth());

            if (mode != MeasureSpec.AT_MOST || measuredSize >= width) {
                measuredSize = width;
                fitToSize = false;
            }
        }

        // Exact sizes and AT_MOST limits that are too small keep measuredSize. textWidth then ends
        // as measuredSize minus the side paddings, e.g. 150 with 10 on each side gives 130.
        if (fitToSize) {
            int remainWidth = measuredSize - textPadding - leftPadding - rightPadding;
            if (remainWidth <= 0) {
                remainingWidth = 0;
                textWidth = 0;
            }
            if (remainingWidth > 0) {
                int maxWidthValue = (textWidth + remainingWidth);
                textWidth = (int) ((double) textWidth * remainWidth / maxWidthValue);
                remainingWidth = remainWidth - textWidth;
            } else {
                textWidth = remainWidth + textPadding;
            }
        }
        return measuredSize;
    }

    /**
     * Posted on a down; if the touch is still down when the tap timeout passes, it moves to the
     * long-press state.
     */
    public final class TapTimeoutRunnable implements Runnable {
        @Override
        public void run() {
            if (WheelView.this.touchState == WheelView.TOUCH_STATE_DOWN) {
                WheelView.this.touchState = WheelView.TOUCH_STATE_CLICK;
                WheelView.this.touchState = WheelView.TOUCH_STATE_LONG_PRESS;
            }
        }
    }

    /**
     * Takes the gesture away from the rows once movement passes the touch slop, so dragging across
     * a clickable row scrolls the wheel. A down during a fling keeps the earlier touchDownY and
     * state, leaving onTouchEvent to catch the fling.
     */
    @Override
    public boolean onInterceptTouchEvent(final MotionEvent event) {
        int action = event.getAction();
        final int y = (int) event.getY();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                if (touchState != TOUCH_STATE_FLING) {
                    touchDownY = y;
                    touchState = TOUCH_STATE_DOWN;
                }
                lastDragY = Integer.MIN_VALUE;
                break;
            case MotionEvent.ACTION_MOVE:
                if (touchState == TOUCH_STATE_DOWN) {
                    if (startDrag(y - touchDownY)) return true;
                }
                break;
            case MotionEvent.ACTION_UP:
                // An up that arrives here ends the gesture and snaps to the nearest row.
                touchState = TOUCH_STATE_REST;
                setScrollState(SCROLL_STATE_IDLE);
                break;
        }
        return false;
    }

    /**
     * Consumes every event it receives.
     */
    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        final int action = event.getAction();
        event.getX();
        final int y = (int) event.getY();
        // The tracker lives from the first event until an up or a cancel recycles it.
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                if (touchState != TOUCH_STATE_FLING) {
                    touchState = TOUCH_STATE_DOWN;
                    if (tapRunnable == null) {
                        tapRunnable = new TapTimeoutRunnable();
                    }
                    this.postDelayed(tapRunnable, ViewConfiguration.getTapTimeout());
                } else {
                    // A down during a fling catches the wheel: it switches straight to scrolling
                    // with no slop offset, and the fling runnable stops on its next frame because
                    // touchState is no longer FLING. Downs flagged at a screen edge are ignored.
                    int edgeFlags = event.getEdgeFlags();
                    if (edgeFlags != 0) return false;

                    touchState = TOUCH_STATE_SCROLL;
                    dragOffset = 0;
                    setScrollState(SCROLL_STATE_TOUCH_SCROLL);
                }
                touchDownY = y;
                lastDragY = Integer.MIN_VALUE;
                break;
            case MotionEvent.ACTION_MOVE:
                final int delta = y - touchDownY;
                switch (touchState) {
                    case TOUCH_STATE_DOWN:
                    case TOUCH_STATE_CLICK:
                    case TOUCH_STATE_LONG_PRESS:
                        startDrag(delta);
                        break;
                    case TOUCH_STATE_SCROLL:
                        // scrollDelta is the travel since the down minus the slop offset, and
                        // consumedDelta is the travel since the previous move (scrollDelta on the
                        // first move); only consumedDelta moves the content in scrollByStep.
                        if (y != lastDragY) {
                            final int scrollDelta = delta - dragOffset;
                            final int consumedDelta;
                            if (lastDragY == Integer.MIN_VALUE) consumedDelta = scrollDelta;
                            else consumedDelta = y - lastDragY;

                            scrollByStep(scrollDelta, consumedDelta);
                            lastDragY = y;
                        }
                        break;
                }
                break;
            case MotionEvent.ACTION_UP:
                switch (touchState) {
                    case TOUCH_STATE_DOWN:
                    case TOUCH_STATE_CLICK:
                    case TOUCH_STATE_LONG_PRESS:
                        touchState = TOUCH_STATE_REST;
                        break;
                    case TOUCH_STATE_SCROLL:
                        VelocityTracker trackerRef = velocityTracker;
                        // Velocity is in pixels per second, capped at maxFlingVelocity; at or
                        // below minFlingVelocity the wheel snaps instead of flinging.
                        trackerRef.computeCurrentVelocity(1000, maxFlingVelocity);
                        int velocity = (int) trackerRef.getYVelocity();
                        if (Math.abs(velocity) > minFlingVelocity) {
                            if (flingRunnable == null) {
                                flingRunnable = new FlingRunnable();
                            }
                            flingRunnable.fling(-velocity);
                            setScrollState(SCROLL_STATE_FLING);
                        } else {
                            touchState = TOUCH_STATE_REST;
                            setScrollState(SCROLL_STATE_IDLE);
                        }
                        break;
                }
                if (velocityTracker != null) {
                    velocityTracker.recycle();
                    velocityTracker = null;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                touchState = TOUCH_STATE_REST;
                if (velocityTracker != null) {
                    velocityTracker.recycle();
                    velocityTracker = null;
                }
                break;
        }
        return true;
    }

    /**
     * Past the touch slop it enters the scroll state, records the offset, and stops parents from
     * intercepting the rest of the gesture.
     */
    public final boolean startDrag(final int yDiff) {
        if ((Math.abs(yDiff) > touchSlop)) {
            touchState = TOUCH_STATE_SCROLL;
            dragOffset = yDiff;
            this.setScrollState(SCROLL_STATE_TOUCH_SCROLL);
            requestDisallowInterceptTouchEvent(true);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Moves the content by postDiff pixels and turns whole rows into index steps. Within one row
     * of baseScrollY it only scrolls. Past that, e.g. base 40, 40-pixel rows and a target of -50,
     * totalDelta 90 gives 2 steps and a remainder of 10, so the index rises by 2 and the view
     * scrolls to 30. Java's % keeps the sign, so a totalDelta of -90 gives -2 steps and a scroll
     * to 50.
     */
    public final void scrollByStep(int preDiff, int postDiff) {
        int yOffset = getScrollY() - postDiff;
        // At the first index, or at the last, motion that would move past that end is pinned at
        // the base position.
        boolean topLimit = (adapter.getCurrentIndex() == 0 && yOffset > baseScrollY);
        // The bottom stop is when the current index reaches the last index.
        boolean bottomRangeLimit = (adapter.getCurrentIndex() >= adapter.getCount() - 1 && yOffset < baseScrollY);

        if (topLimit || bottomRangeLimit) {
            scrollTo(0, baseScrollY);
            return;
        }

        int totalDelta = baseScrollY - yOffset;
        boolean withinScreen = yOffset < (baseScrollY + itemHeight) && yOffset >= (baseScrollY - itemHeight);

        if (!withinScreen) {
            // With no measured rows, any move of more than one row is dropped.
            if (itemHeight > 0) {
                yOffset = totalDelta % itemHeight;
                int stepDelta = totalDelta / itemHeight;
                updateItems(-yOffset, stepDelta);
            }
        } else {
            scrollTo(0, yOffset);
        }
    }

    /**
     * Drives a fling by feeding Scroller positions into scrollByStep, one posted frame at a time,
     * until the scroller finishes or touchState leaves FLING.
     */
    public class FlingRunnable implements Runnable {
        public Scroller scroller;
        public int lastY;

        public FlingRunnable() {
            scroller = new Scroller(getContext());
        }

        public final void finish() {
            touchState = TOUCH_STATE_REST;
            setScrollState(SCROLL_STATE_IDLE);
        }

        /**
         * Negative velocities start at the top of the 0 to Integer.MAX_VALUE range and others
         * start at 0, so the scroller has room to travel in its direction.
         */
        public void fling(int velocity) {
            if (velocity < 0) {
                lastY = Integer.MAX_VALUE;
            } else {
                lastY = 0;
            }
            this.scroller.fling(0, lastY, 0, velocity, 0, Integer.MAX_VALUE, 0, Integer.MAX_VALUE);
            touchState = TOUCH_STATE_FLING;
            WheelView.this.post(this);
        }

        @Override
        public void run() {
            if (touchState != TOUCH_STATE_FLING) {
                return;
            }

            final Scroller scroller = this.scroller;
            boolean more = scroller.computeScrollOffset();
            int y = scroller.getCurrY();

            // Movement since the previous frame, limited to one view height per frame.
            int delta = lastY - y;
            // Pretend that each frame of a fling scroll is a touch scroll
            if (delta > 0) {
                delta = Math.min(getHeight(), delta);
            } else {
                delta = Math.max(-getHeight(), delta);
            }
            scrollByStep(delta, delta);

            if (more) {
                WheelView.this.invalidate();
                lastY = y;
                WheelView.this.post(this);
            } else {
                // finish snaps to the nearest row and notifies listeners.
                this.finish();
            }
        }
    }

    /**
     * Takes effect only if called before ensurePaints first builds the drawable, as loadResources
     * does during construction.
     */
    public void setSelectionDrawableRes(int selectionDrawableRes) {
        this.selectionDrawableRes = selectionDrawableRes;
    }

    /**
     * ensurePaints reapplies this on every measure; Integer.MAX_VALUE leaves the background
     * untouched.
     */
    public void setBackgroundRes(int backgroundRes) {
        this.backgroundRes = backgroundRes;
    }

    /**
     * Read only when ensurePaints first creates the paints, so later calls do not change the drawn
     * text size.
     */
    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }

    public Drawable getSelectionDrawable() {
        return centerDrawable;
    }

    /**
     * measureWidth reads this value, so it applies from the next measure.
     */
    public void setRightPadding(int rightPadding) {
        this.rightPadding = rightPadding;
    }

    public int getItemSlotCount() {
        return itemSlotCount;
    }

    public WheelAdapter getAdapter() {
        return adapter;
    }
}
