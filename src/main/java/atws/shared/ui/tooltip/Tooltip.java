/*
 * Places a tooltip as an overlay inside a container: a full-size FrameLayout holds a bubble
 * (highlight plus arrow) positioned over the anchor and a content view positioned beside it. The
 * static show methods defer display until the anchor is laid out and an optional delay has passed.
 * display computes anchor and container rects and builds the content layout params, which may flip
 * the vertical gravity and rebuild the bubble. It then sizes the bubble to the anchor and attaches
 * the frame. State goes from NEW to SHOWING on display, to SHOWED when dismiss removes an attached
 * frame, and to CANCELLED on cancel; display ignores CANCELLED and SHOWING.
 */
package atws.shared.ui.tooltip;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import atws.shared.ui.component.TriangleDrawable;
import atws.shared.util.BaseUIUtil;

import app.resources.AndroidResources;

import app.ids.DimenIds;
import app.ids.LayoutIds;
import app.ids.ViewIds;

import utils.CommonUtils2;

public abstract class Tooltip {

    public enum State {
        NEW, SHOWING, SHOWED, CANCELLED
    }

    /**
     * Highlight drawable, reused each time createLayoutParams rebuilds the bubble after a gravity
     * flip.
     */
    public Drawable background;
    public final View contentView;
    /**
     * Replaced by createLayoutParams when the vertical gravity flips; reposition compares the old
     * and new references to decide whether to swap the child.
     */
    public View arrowLayout;
    public final FrameLayout container;
    public final int arrowColor;
    public final boolean fullWidth;
    /**
     * Mutable: createLayoutParams writes back flipped vertical or edge-aligned horizontal gravity,
     * so the next placement starts from the last result.
     */
    public int gravity;
    public Integer arrowStrokeColor;
    public final TooltipType type;
    public State state;

    /**
     * Runs on every dismiss call, even when the frame was not attached.
     */
    public Runnable dismissListener;

    public Tooltip(Context context, int layout, Drawable background, int arrowColor, int gravity, boolean fullWidth, TooltipType type, boolean touchDismissible) {
        this(context, layout, background, arrowColor, gravity, fullWidth, type, touchDismissible, null);
    }

    /**
     * createContentView and isTouchDismissible are called here before fullWidth, gravity and type
     * are assigned, so overrides must not rely on those fields. The container is built first
     * because the touch listener is bound to it.
     */
    public Tooltip(Context context, int layout, Drawable background, int arrowColor, int gravity, boolean fullWidth, TooltipType type, boolean touchDismissible, Integer arrowStrokeColor) {
        this.background = background;
        this.arrowColor = arrowColor;
        this.arrowStrokeColor = arrowStrokeColor;

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        container = new FrameLayout(context);
        container.setLayoutParams(layoutParams);
        // The base isTouchDismissible always returns true, so the listener is installed unless a
        // subclass overrides it.
        if (isTouchDismissible()) {
            container.setOnTouchListener((v, event) -> onTouchEvent(touchDismissible, v, event));
        }

        contentView = createContentView(context, layout);
        // A clickable content view takes the touch stream for taps inside it, so those taps do not
        // reach the container's dismissing listener.
        contentView.setClickable(true);

        arrowLayout = createBubble(context, background, arrowColor, gravity, arrowStrokeColor);
        this.fullWidth = fullWidth;
        this.gravity = gravity;

        this.type = type;
        state = State.NEW;
    }

    /**
     * A release anywhere the container receives the touch dismisses the tooltip. The
     * touchDismissible flag is returned as the consumed result of the event.
     */
    private boolean onTouchEvent(boolean touchDismissible, View view, MotionEvent motionEvent) {
        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
            dismiss();
        }
        return touchDismissible;
    }

    public boolean isTouchDismissible() {
        return true;
    }

    /**
     * Pixel size read once when the class loads; it sets the triangle size, the bubble strip size
     * and the arrow extent.
     */
    public static final int arrowSize = AndroidResources.getDimensionPixels(DimenIds.tooltipArrowSize);

    /**
     * Shows without any delay, through the same laid-out check.
     */
    public static void show(final ViewGroup container, final Tooltip tooltip, final View anchor) {
        showWhenLaidOut(container, tooltip, anchor, 0);
    }

    /**
     * Does nothing for a null tooltip or anchor. If the anchor is not laid out yet, waits for the
     * next global layout of the container and removes the listener first, so the show happens only
     * once.
     */
    public static void showWhenLaidOut(final ViewGroup container, final Tooltip tooltip, final View anchor, final long delay) {
        if (tooltip == null || anchor == null) {
            return;
        }
        if (anchor.isLaidOut()) {
            showWithDelay(container, anchor, tooltip, delay);
        } else {
            container.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    container.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    long renewDelay = Math.max(0, delay);
                    showWithDelay(container, anchor, tooltip, renewDelay);
                }
            });
        }
    }

    /**
     * A positive delay posts to a Handler bound to the calling thread's looper and rechecks
     * attachment when it fires. Zero or negative delay displays at once without that check.
     */
    public static void showWithDelay(final ViewGroup container, final View anchor, final Tooltip tooltip, final long delay) {
        if (delay > 0) {
            new Handler().postDelayed(() -> showIfAttached(container, tooltip, anchor), delay);
        } else {
            tooltip.display(container, anchor);
        }
    }

    /**
     * Skips the display when the container left the window during the delay.
     */
    public static void showIfAttached(ViewGroup container, Tooltip tooltip, View anchor) {
        if (container.isAttachedToWindow()) {
            tooltip.display(container, anchor);
        }
    }

    public State getState() {
        return state;
    }

    /**
     * Must return global coordinates, since placement subtracts the container's global rect. It is
     * called again after createLayoutParams because the result may depend on gravity, which that
     * method can change.
     */
    public abstract Rect getAnchorRect(View anchorView);

    /**
     * Recomputes placement for an already displayed tooltip without clearing its frame. It keeps
     * the old bubble's width and height by copying its params and only updates the offsets.
     */
    public void reposition(ViewGroup container, View anchor) {

        Rect anchorRect = getAnchorRect(anchor);
        Rect rootRect = getGroupVisibleRect(container);

        View oldArrow = arrowLayout;
        FrameLayout.LayoutParams contentParams = createLayoutParams(container, anchorRect, rootRect, anchor);
        contentView.setLayoutParams(contentParams);

        anchorRect = getAnchorRect(anchor);
        FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams((FrameLayout.LayoutParams) oldArrow.getLayoutParams());
        applyOffsets(anchorRect, rootRect, containerParams);
        // After a gravity flip the new bubble takes the old one's child index, or index 0 if the
        // old one is gone, so it stays behind the content view.
        if (arrowLayout != oldArrow) {
            int index = this.container.indexOfChild(oldArrow);
            this.container.removeView(oldArrow);
            this.container.addView(arrowLayout, Math.max(0, index), containerParams);
        } else {
            arrowLayout.setLayoutParams(containerParams);
        }

        // Both the tooltip frame and the host container are asked to lay out again, since both
        // their children's params changed.
        this.container.requestLayout();
        container.requestLayout();
    }

    public final View getContentView() {
        return contentView;
    }

    /**
     * Hook that runs after the frame is cleared and before the bubble and content are added.
     */
    public void onPrepareContainer(FrameLayout container) {

    }

    /**
     * Returns -1 for no fixed width; only the CENTER_HORIZONTAL placement consults it.
     */
    public int getFixedWidth() {
        return -1;
    }

    /**
     * Unlike dismiss, this does not mark the type as shown and does not run the dismiss listener.
     * The CANCELLED state makes every later display call a no-op.
     */
    public final void cancel() {
        ViewParent parent = container.getParent();
        if (parent != null) {
            ((ViewGroup) parent).removeView(container);
        }
        state = State.CANCELLED;
    }

    public final Rect getGroupVisibleRect(ViewGroup container) {
        Rect groupRect = new Rect();
        container.getGlobalVisibleRect(groupRect);
        return groupRect;
    }

    /**
     * The inflated bubble root must be a LinearLayout, because createBubble casts it. With a null
     * icon the highlight image keeps whatever the layout sets.
     */
    public final View createIconView(Context context, Drawable icon) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(LayoutIds.tooltipBubble, null);
        ImageView iconView = (ImageView) view.findViewById(ViewIds.highlightImage);
        if (icon != null) {
            iconView.setImageDrawable(icon);
        }
        return view;
    }

    /**
     * Measures the content at most the container's width and with unspecified height (spec 0). The
     * measured height drives the flip test and the measured width drives the final clamp.
     */
    public final FrameLayout.LayoutParams createLayoutParams(final ViewGroup container, Rect anchorRect, Rect groupRect, View anchorView) {

        final int frameWidth = container.getWidth();
        final int frameHeight = container.getHeight();
        int specWidth = View.MeasureSpec.makeMeasureSpec(frameWidth, View.MeasureSpec.AT_MOST);
        contentView.measure(specWidth, 0);
        int height = contentView.getMeasuredHeight();
        int width = contentView.getMeasuredWidth();

        // Width comes from getWidthLimit. For example, a 900-pixel container gives 600 unless
        // fullWidth, which fills the parent and skips all positioning below.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(getWidthLimit(frameWidth),
                fullWidth ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT);

        if (!fullWidth) {

            final int layoutDir = container.getLayoutDirection();
            // Resolves START and END to LEFT and RIGHT using the container's layout direction
            // before splitting the horizontal and vertical parts.
            int hGravity = Gravity.getAbsoluteGravity(gravity, layoutDir) & Gravity.HORIZONTAL_GRAVITY_MASK;
            int vGravity = Gravity.getAbsoluteGravity(gravity, layoutDir) & Gravity.VERTICAL_GRAVITY_MASK;

            // TOP puts content below the anchor. It flips to BOTTOM when the content would reach
            // the bottom and fits above. For example, frame height 1000, anchor bottom 800 and top
            // 750 (group top 0), content height 300: 800 + 300 >= 1000 and 750 - 300 >= 0, so it
            // flips. The anchor rect is then re-read and a bubble with the opposite arrow is
            // built.
            switch (vGravity) {
                case Gravity.TOP:
                    if (anchorRect.bottom - groupRect.top + height >= frameHeight && anchorRect.top - groupRect.top - height >= 0) {
                        vGravity = Gravity.BOTTOM;
                        gravity = hGravity | vGravity;
                        anchorRect = getAnchorRect(anchorView);

                        arrowLayout = createBubble(this.container.getContext(), background, arrowColor, gravity, arrowStrokeColor);
                    }
                    break;
                case Gravity.BOTTOM:
                    // The reverse flip: BOTTOM moves content below the anchor when there is no
                    // room above and enough room below.
                    if (anchorRect.top - groupRect.top - height <= 0 && anchorRect.bottom - groupRect.top + height <= frameHeight) {
                        vGravity = Gravity.TOP;
                        gravity = hGravity | vGravity;
                        anchorRect = getAnchorRect(anchorView);

                        arrowLayout = createBubble(this.container.getContext(), background, arrowColor, gravity, arrowStrokeColor);
                    }
                    break;
                default:
                    break;
            }
            // Margins are relative to the group rect and overlap the arrow extent. For BOTTOM with
            // frame height 1000, anchor top 500 (group top 0) and extent 26, bottomMargin is 1000
            // - 526 = 474.
            switch (vGravity) {
                case Gravity.TOP:
                    params.topMargin = anchorRect.bottom - getArrowExtent() - groupRect.top;
                    break;
                case Gravity.BOTTOM:
                    params.bottomMargin = frameHeight - (anchorRect.top + getArrowExtent() - groupRect.top);
                    break;
            }

            // LEFT aligns the content's left edge with the anchor's, and RIGHT aligns the right
            // edges, using the overridable offset methods.
            switch (hGravity) {
                case Gravity.LEFT:
                    params.leftMargin = getLeftOffset(anchorRect, groupRect);
                    break;
                case Gravity.RIGHT:
                    params.rightMargin = getRightOffset(groupRect, anchorRect);
                    break;
                // Gravity centers the content in the frame, and a negative margin shifts it toward
                // the anchor. Width is capped at twice the distance from the anchor center to the
                // nearer frame edge. For example, with group width 1000, centerDiff -200 gives
                // leftMargin -200 and caps a width of 666 to (500 - 200) * 2 = 600.
                case Gravity.CENTER_HORIZONTAL:
                    int centerDiff = anchorRect.centerX() - groupRect.centerX();
                    if (centerDiff < 0) {
                        params.leftMargin = centerDiff;
                        if (params.width > (groupRect.width() / 2 + centerDiff) * 2) {
                            params.width = (groupRect.width() / 2 + centerDiff) * 2;
                        }
                    } else if (centerDiff > 0) {
                        params.rightMargin = -1 * centerDiff;
                        if (params.width > (groupRect.width() / 2 - centerDiff) * 2) {
                            params.width = (groupRect.width() / 2 - centerDiff) * 2;
                        }
                    }

                    // If the fixed width exceeds the capped width, centering is abandoned for edge
                    // alignment on the anchor's side. A centerDiff of 0 takes the RIGHT branch,
                    // and the rewritten gravity is saved in the field.
                    if (getFixedWidth() != -1) {
                        int fixedWidth = getFixedWidth();
                        if (fixedWidth > params.width) {
                            params.width = fixedWidth;
                            if (centerDiff < 0) {
                                params.leftMargin = getLeftOffset(anchorRect, groupRect);
                                hGravity = Gravity.LEFT;
                            } else {
                                params.rightMargin = getRightOffset(groupRect, anchorRect);
                                hGravity = Gravity.RIGHT;
                            }
                            gravity = vGravity | hGravity;
                        }
                    }

                    break;
                default:
                    break;
            }

            // Clamps the width so margins plus width stay inside the frame. For example, frame
            // 1000, leftMargin 500 and width 600 give 500 < 600, so the width becomes 499.
            // Negative margins from centering enlarge the allowed width, and WRAP_CONTENT compares
            // the measured width instead.
            int acceptableWidth = frameWidth - params.leftMargin - params.rightMargin;
            int calculatedWidth = params.width == ViewGroup.LayoutParams.WRAP_CONTENT ? width : params.width;
            if (acceptableWidth < calculatedWidth) {
                params.width = acceptableWidth - 1;
            }

            // Applies the final gravity, including any flip or edge switch, so FrameLayout honors
            // the margins on the intended sides.
            params.gravity = gravity;
        }
        return params;
    }

    /**
     * Only an attached frame is removed, marks the type as shown and moves to SHOWED. The listener
     * runs on every call, so repeated dismiss calls run it repeatedly. A null type skips
     * persistence.
     */
    public final void dismiss() {
        final ViewParent parent = container.getParent();
        if (parent != null) {
            ((ViewGroup) parent).removeView(container);
            if (type != null) {
                type.saveAsShown();
            }
            state = State.SHOWED;
        }
        if (dismissListener != null) {
            dismissListener.run();
        }
    }

    public void setOnDismissListener(Runnable listener) {
        this.dismissListener = listener;
    }

    /**
     * Distance in pixels from the group's left edge to the anchor's left edge; used for LEFT
     * placement and fixed-width fallback.
     */
    public int getLeftOffset(final Rect anchorRect, final Rect groupRect) {
        return (anchorRect.left - groupRect.left);
    }

    /**
     * Distance in pixels from the anchor's right edge to the group's right edge; used for RIGHT
     * placement and fixed-width fallback.
     */
    public int getRightOffset(final Rect groupRect, final Rect anchorRect) {
        return (groupRect.right - anchorRect.right);
    }

    /**
     * Gap between the arrow strip and the icon. createBubble applies it above the strip when the
     * arrow points up, and below otherwise.
     */
    public int getArrowMargin() {
        return 0;
    }
    
    /**
     * For example, a 900-pixel group gives 600. fullWidth returns MATCH_PARENT instead.
     */
    public int getWidthLimit(int groupWidth) {
        return fullWidth ? ViewGroup.LayoutParams.MATCH_PARENT : (groupWidth * 2) / 3;
    }

    public int getGravity() {
        return gravity;
    }

    /**
     * How far the content overlaps past the anchor rect's edge. For example, arrowSize 20 gives
     * 26.
     */
    public int getArrowExtent() {
        return (int) (arrowSize * 1.3); //Arrow height + padding
    }

    /**
     * Adds to the inflated bubble a vertical strip of a triangle and a color bar, each one
     * arrowSize square. For TOP gravity the triangle points north and sits above the bar, and the
     * strip goes after the first inflated child. Otherwise the bar sits above a south-pointing
     * triangle and the strip goes first. Either way the bar faces the content. The strip is
     * arrowSize wide and twice arrowSize tall.
     */
    public final View createBubble(Context context, Drawable icon, int arrowColor, int gravity, Integer arrowStrokeColor) {
        TriangleDrawable arrow = new TriangleDrawable(arrowColor, arrowStrokeColor);
        LinearLayout layout = (LinearLayout) createIconView(context, icon);
        final boolean arrowUp = (gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.TOP;

        LinearLayout arrowLayout = new LinearLayout(context);
        arrowLayout.setOrientation(LinearLayout.VERTICAL);

        ImageView arrowImage = new ImageView(context);
        arrow.setDirection(arrowUp ? TriangleDrawable.Direction.NORTH : TriangleDrawable.Direction.SOUTH);
        arrowImage.setImageDrawable(arrow);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(arrowSize, arrowSize);

        arrowLayout.addView(arrowImage, params);

        View colorBar = new View(context);
        colorBar.setBackgroundColor(arrowColor);
        arrowLayout.addView(colorBar, arrowUp ? 1 : 0, params);

        LinearLayout.LayoutParams arrowParams = new LinearLayout.LayoutParams(arrowSize, (arrowSize * 2));
        if (arrowUp) {
            arrowParams.setMargins(0, getArrowMargin(), 0, 0);
        } else {
            arrowParams.setMargins(0, 0, 0, getArrowMargin());
        }
        layout.addView(arrowLayout, arrowUp ? 1 : 0, arrowParams);

        layout.setElevation(AndroidResources.getDimensionPixels(DimenIds.tooltipElevation));

        return layout;
    }

    /**
     * Inflates without a parent, so the root's XML layout params are not kept; display and
     * reposition always supply params.
     */
    public View createContentView(Context context, int layout) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return inflater.inflate(layout, null);
    }

    /**
     * Positions the bubble's corner at the anchor rect in group coordinates, using the right
     * margin in RTL and the left margin otherwise. The top margin is set in both cases.
     */
    public final void applyOffsets(final Rect anchorRect, final Rect groupRect, FrameLayout.LayoutParams params) {
        if (BaseUIUtil.isRtl()) {
            params.rightMargin = groupRect.right - anchorRect.right;
        } else {
            params.leftMargin = anchorRect.left - groupRect.left;
        }
        params.topMargin = anchorRect.top - groupRect.top;
    }

    /**
     * Displays this tooltip in the passed in container if the state allows it, if not this method
     * only logs and has no other effect.
     *
     * @param container Container to display this tooltip in
     */
    public final void display(final ViewGroup container, final View anchor) {
        // Both NEW and SHOWED pass, so a dismissed tooltip can be displayed again.
        if ((state != State.CANCELLED) && (state != State.SHOWING)) {
            //Clear any other tooltip views
            this.container.removeAllViews();
            onPrepareContainer(this.container);

            Rect anchorRect = getAnchorRect(anchor);
            Rect groupRect = getGroupVisibleRect(container);
            // This call may change gravity and replace arrowLayout, so the anchor rect is read
            // again and arrowLayout is read only afterwards.
            FrameLayout.LayoutParams contentParams = createLayoutParams(container, anchorRect, groupRect, anchor);

            anchorRect = getAnchorRect(anchor);
            // Sizes the bubble to the anchor rect, including the arrow room that getAnchorRect may
            // add.
            FrameLayout.LayoutParams arrowParams = new FrameLayout.LayoutParams(anchorRect.width(), anchorRect.height());
            applyOffsets(anchorRect, getGroupVisibleRect(container), arrowParams);

            // The bubble is added before the content, so the content draws above it.
            this.container.addView(arrowLayout, arrowParams);
            this.container.addView(contentView, contentParams);

            //Add new tooltip views
            container.addView(this.container);
            state = State.SHOWING;

        } else {
            // Reached for CANCELLED or SHOWING; only a log line is written.
            CommonUtils2.logMessage("ignored Tooltip.show(...) - state.ordinal() = " + state.ordinal());
        }
    }

}
