/*
 * Wraps a ViewFlipper so pages change by D-pad keys, horizontal flings or a direct index, with
 * slide directions mirrored for right-to-left layouts. An animated change sets inAnimation and
 * calls the listener's onNextPage before the flip and onPreviousPage after it, whichever the
 * direction. It then counts down the in and out animations; when both end, a delayed post clears
 * the flag and calls onAnimationEnd. While the flag is set, page-change requests are ignored.
 * Pages must be added through addPage so their touches reach the gesture detector.
 */
package atws.shared.ui;

import android.app.Activity;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ViewFlipper;

import app.ids.AnimationIds;
import app.ids.ResourceIds;
import app.resources.AndroidResources;

import atws.shared.util.BaseUIUtil;

import utils.CommonUtils2;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class PageFlipper implements View.OnTouchListener, View.OnKeyListener {
    public final ViewFlipper flipper;
    public final Animation slideInNext;
    public final Animation slideOutNext;
    public final Animation slideInPrevious;
    public final Animation slideOutPrevious;
    public final PageFlipListener listener;
    /**
     * Raised when an animated change starts and cleared only by the post in onAnimationFinished,
     * or by showPage when there is no animated change.
     */
    public boolean inAnimation;
    public final GestureDetector gestureDetector;

    /**
     * Both thresholds are read once, when the class loads, from dimension resources in device
     * pixels.
     */
    public static final int swipeDistanceThreshold = AndroidResources.getDimensionPixels(ResourceIds.swipeMinDistance);  // minimum horizontal distance for fling gesture to be recognized, px
    public static final int flingVelocityThreshold = AndroidResources.getDimensionPixels(ResourceIds.swipeMinVelocity);  // minimum horizontal velocity for fling gesture to be recognized, px per second

    public PageFlipper(Activity activity, final int viewFlipperId, PageFlipListener listener) {
        flipper = (ViewFlipper) activity.findViewById(viewFlipperId);

        slideInNext = AnimationUtils.loadAnimation(activity, AnimationIds.slideInNext);
        slideOutNext = AnimationUtils.loadAnimation(activity, AnimationIds.slideOutNext);
        slideInPrevious = AnimationUtils.loadAnimation(activity, AnimationIds.slideInPrevious);
        slideOutPrevious = AnimationUtils.loadAnimation(activity, AnimationIds.slideOutPrevious);

        // Gets the touch events forwarded by handleTouch; only onFling is overridden.
        gestureDetector = new GestureDetector(new FlingListener());
        this.listener = listener;
    }

    public static boolean setInAnimation(PageFlipper flipper, boolean value) {
        flipper.inAnimation = value;
        return value;
    }

    public static void dispatchNotification(PageFlipper flipper, Boolean value) {
        flipper.notifyListener(value);
    }

    /**
     * deltaX and deltaY are start minus end, so a positive deltaX means the finger moved left.
     */
    public static boolean handleFling(PageFlipper flipper, float deltaX, float deltaY, float velocity) {
        return flipper.handleSwipe(deltaX, deltaY, velocity);
    }

    public void addPage(View view) {
        flipper.addView(view);
        // delegate touch events to this page flipper
        view.setOnTouchListener(this);
    }

    /**
     * Builds a new list on each call, so changing the list adds or removes no pages.
     */
    public ArrayList<View> getPages() {
        ArrayList<View> pages = new ArrayList<View>();
        for (int i = 0; i < flipper.getChildCount(); i++)
            pages.add(flipper.getChildAt(i));
        return pages;
    }

    public int getDisplayedIndex() {
        return flipper.getDisplayedChild();
    }

    public View getCurrentPage() {
        return flipper.getCurrentView();
    }

    public Rect getBounds() {
        return new Rect(0, 0, flipper.getWidth(), flipper.getHeight());
    }

    public View getPage(int index) {
        return flipper.getChildAt(index);
    }

    public int getPageCount() {
        return flipper.getChildCount();
    }

    /**
     * Requests made while an animation runs are dropped, not queued.
     */
    public void goToPage(int index) {
        if (!isInAnimation())
            showPage(index, false);
    }

    public void showPage(int pageIndex, boolean suppressNotification) {
        // The busy flag is raised and the listener told only for a notified, real page change,
        // because only then does an animation exist whose end will clear it (the listener selects
        // the shown page again, which would notify again without end).
        inAnimation = !suppressNotification && (flipper.getDisplayedChild() != pageIndex);
        // From here on, suppressNotification means no animated change: it is true when the caller
        // suppressed notification or the index is already shown.
        suppressNotification = !inAnimation;
        // The direction is null for the same index, and true when the target lies ahead in reading
        // order. For example, going from page 1 to page 3 gives true (next-style slides) in
        // left-to-right layouts and false (previous-style slides) in right-to-left ones.
        animatePageChange(pageIndex == getDisplayedIndex() ? null : !BaseUIUtil.isRtl() && pageIndex > getDisplayedIndex() || BaseUIUtil.isRtl() && pageIndex < getDisplayedIndex(), suppressNotification);
        if (!suppressNotification)
            notifyListener(Boolean.TRUE);
        CommonUtils2.logDebug("gotoPage(suppressNotification=" + suppressNotification + ") pageIndex=" + pageIndex + "; displayedChild=" + flipper.getDisplayedChild() + "  inAnimation => " + inAnimation);

        // Plays the animations set up above. When notification is suppressed both are null, so the
        // switch is instant and inAnimation stays false.
        flipper.setDisplayedChild(pageIndex);

        if (!suppressNotification)
            notifyListener(Boolean.FALSE);
    }

    public boolean isInAnimation() {
        return inAnimation;
    }

    public boolean hasNext() {
        // With a single page, the displayed index 0 equals count minus one, so there is no next
        // page.
        return flipper.getDisplayedChild() != flipper.getChildCount() - 1;
    }

    public boolean hasPrevious() {
        return flipper.getDisplayedChild() != 0;
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        // Acts only on key-up. The D-pad keys return true even when no page could change; other
        // keys return false.
        if (event.getAction() == KeyEvent.ACTION_UP) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                if (BaseUIUtil.isRtl())
                    showPreviousPage();
                else
                    showNextPage();
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                if (BaseUIUtil.isRtl())
                    showNextPage();
                else
                    showPreviousPage();
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        return handleTouch(event);
    }

    public class FlingListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            try {
                // Any exception, for example from a missing start event, is logged and the fling
                // is reported as not consumed.
                return handleFling(PageFlipper.this, e1.getRawX() - e2.getRawX(), e1.getRawY() - e2.getRawY(), velocityX);
            } catch (Exception e) {
                CommonUtils2.logException(e);
                return false;
            }
        }
    }

    /**
     * count starts at 2 for each animated change, and the end of the in animation and the end of
     * the out animation each take off one.
     */
    public void onAnimationFinished(AtomicInteger count) {
        // notify only after both the in and the out animation have finished
        if (count.decrementAndGet() == 0) {
            // ViewFlipper gives no callback when its animation completes,
            // so post the final notification shortly afterwards
            flipper.postDelayed(new Runnable() {
                @Override
                public void run() {
                    setInAnimation(PageFlipper.this, false);
                    dispatchNotification(PageFlipper.this, null);
                }
            }, 20);
        }
    }

    public final boolean handleSwipe(float deltaX, float deltaY, float velocity) {
        boolean consumed = false;
        // Example: a velocity above the threshold with deltaX 300 and deltaY 100 counts as
        // horizontal, since 300 > 200. If 300 also exceeds swipeDistanceThreshold, the fling shows
        // the next page in left-to-right layouts. A fling whose vertical travel is at least half
        // its horizontal travel is never consumed.
        if (Math.abs(velocity) > flingVelocityThreshold && Math.abs(deltaX) > 2 * Math.abs(deltaY)) {
            if (deltaX > swipeDistanceThreshold) {
                consumed = true;
                if (BaseUIUtil.isRtl())
                    showPreviousPage();
                else
                    showNextPage();
            } else if (-deltaX > swipeDistanceThreshold) {
                consumed = true;
                if (BaseUIUtil.isRtl())
                    showNextPage();
                else
                    showPreviousPage();
            }
        }
        return consumed;
    }

    public boolean handleTouch(MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    public void removeAllPages() {
        flipper.removeAllViews();
    }

    public final void animatePageChange(Boolean forward, boolean suppressNotification) {
        // With no movement, both flipper animations are cleared so the switch does not slide, and
        // no countdown is armed.
        boolean noMovement = suppressNotification ||  forward == null;
        Animation inAnimation = noMovement ? null : (forward ? slideInNext : slideInPrevious);
        flipper.setInAnimation(inAnimation);
        Animation outAnimation = noMovement? null : (forward ? slideOutNext : slideOutPrevious);
        flipper.setOutAnimation(outAnimation);

        if (!noMovement) {
            // One counter is shared by both listeners, so onAnimationFinished posts its
            // notification only once, after the second end.
            final AtomicInteger ai = new AtomicInteger(2);
            final Animation inAnimCopy = inAnimation;
            inAnimation.setAnimationListener(new AnimationListenerAdapter() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    // Each listener detaches itself on its first end, so the reused Animation
                    // field keeps no listener tied to a finished countdown.
                    inAnimCopy.setAnimationListener(null);
                    onAnimationFinished(ai);
                }
            });
            final Animation outAnimCopy = outAnimation;
            outAnimation.setAnimationListener(new AnimationListenerAdapter() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    outAnimCopy.setAnimationListener(null);
                    onAnimationFinished(ai);
                }
            });
        }
    }

    public void showNextPage() {
        if (!isInAnimation() && hasNext()) {
            // In right-to-left layouts, moving to the next child plays the previous-style slides.
            animatePageChange(!BaseUIUtil.isRtl(), false);
            notifyListener(Boolean.TRUE);
            CommonUtils2.logDebug("showNext() inAnimation => true");
            // Set before showNext, so the flag is already up when the flipper starts the
            // animations whose ends clear it.
            inAnimation = true;
            flipper.showNext();
            notifyListener(Boolean.FALSE);
        }
    }

    public void showPreviousPage() {
        if (!isInAnimation() && hasPrevious()) {
            animatePageChange(BaseUIUtil.isRtl(), false);
            notifyListener(Boolean.TRUE);
            CommonUtils2.logDebug("showPrevious() inAnimation => true");
            inAnimation = true;
            flipper.showPrevious();
            notifyListener(Boolean.FALSE);
        }
    }

    /**
     * The listener is optional. null maps to onAnimationEnd, TRUE to onNextPage and FALSE to
     * onPreviousPage.
     */
    public final void notifyListener(Boolean moved) {
        if (listener != null)
            if (moved == null)
                listener.onAnimationEnd();
            else if (moved.booleanValue())
                listener.onNextPage();
            else
                listener.onPreviousPage();
    }

    public interface PageFlipListener {
        void onPreviousPage();

        void onNextPage();

        void onAnimationEnd();
    }
}
