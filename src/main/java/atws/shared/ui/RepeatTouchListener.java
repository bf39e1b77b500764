/*
 * Turns a press-and-hold on a view into repeated onRepeat calls. On touch down a RepeatTask is
 * scheduled on a daemon Timer that all listeners share through a weak reference. Each 100 ms tick
 * counts toward a repeat limit; when the limit is reached the task posts onRepeat to the view's
 * thread and, while accelerating, lowers the limit so repeats speed up. Dragging outside the view
 * stops acceleration and sets the limit from the distance. Release or cancel stops the task and
 * sets the touchActive flag that queued runnables check.
 */
package atws.shared.ui;

import android.graphics.Rect;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

import utils.CommonUtils2;

/**
 * Runs given {@link #onRepeat(View)} method repeatedly while user holds View.
 */
public abstract class RepeatTouchListener implements View.OnTouchListener {

    /**
     * Weak, so the timer can be collected once no listener holds it; obtainTimer then creates a
     * new one.
     */
    public static WeakReference<Timer> sharedTimer;
    public final Timer timer;
    public RepeatTask repeatTask;
    /**
     * Static and computed once from the first touched view's display metrics, as 200 dp in pixels.
     */
    public static int maxOffset = -1;
    public Rect hitRect = new Rect();

    public RepeatTouchListener() {
        timer = obtainTimer();
    }

    // true once the touch has been released or cancelled, stops pending repeats
    public boolean touchActive;


    public static Timer obtainTimer() {
        Timer val1;
        if ((sharedTimer != null) && (((val1 = sharedTimer.get()) != null))) {
            return val1;
        }
        // Daemon thread, so the timer does not keep the process alive.
        val1 = new Timer("Repeatable touch listener", true);
        sharedTimer = new WeakReference<>(val1);
        return val1;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (v.getVisibility() != View.VISIBLE) {
            return false;
        }

        if (maxOffset == -1) {
            maxOffset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200, v.getResources().getDisplayMetrics());
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchActive = false;
                if (repeatTask != null) {
                    repeatTask.cancel();
                }
                repeatTask = new RepeatTask(v, 5, true);
                // The first tick comes after 250 ms, then one every 100 ms; with a starting limit
                // of 5 the first onRepeat is posted on the sixth tick, about 750 ms after touch
                // down.
                timer.schedule(repeatTask, 250, 100);
                break;
            case MotionEvent.ACTION_MOVE:
                touchActive = false;
                v.getHitRect(hitRect);

                // Event coordinates are relative to the view while the hit rect is in parent
                // coordinates, so the view's left and top are added before testing.
                if (!hitRect.contains(((int) event.getX()) + v.getLeft(), ((int) event.getY()) + v.getTop())) {
                    if (repeatTask.accelerate) {
                        repeatTask.accelerate = false;
                    }
                    int distance;
                    distance = distanceToRect(this.hitRect, ((int) event.getX()) + v.getLeft(), ((int) event.getY()) + v.getTop());
                    // Guards the division below, since a point on the rect edge gives a distance
                    // of 0.
                    if (distance == 0) {
                        distance = 1;
                    }
                    // Farther drags give a smaller limit and faster repeats: with maxOffset 600
                    // px, a distance of 200 px gives 3, anything up to 120 px keeps the cap of 5,
                    // and beyond 600 px gives 0, firing on every tick.
                    int repeatLimit = Math.min(maxOffset / distance, 5);
                    if (repeatTask.repeatLimit != repeatLimit) {
                        repeatTask.repeatLimit = repeatLimit;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touchActive = true;
                repeatTask.cancel();
                break;
            default:
                touchActive = true;
                repeatTask.cancel();
                CommonUtils2.logWarning("Unexpected MotionEvent.getAction() = " + event.getAction() + " arrived.");
        }
        return false;
    }

    public final int distanceToRect(Rect rect, int x, int y) {
        int dx = axisDistance(rect.left, rect.right, x);
        int dy = axisDistance(rect.top, rect.bottom, y);
        return (int) Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Distance from x to the interval l1..l2 on one axis: 0 inside or on the bounds, otherwise the
     * gap; for l1=10, l2=50, x=60 the values are -50 and 10, giving 10.
     */
    public final int axisDistance(int l1, int l2, int x) {
        int l1x = l1 - x;
        int xl2 = x - l2;
        if (l1x < 0 && xl2 < 0) {
            return 0;
        }
        if (l1x > 0 && xl2 > 0) {
            return Math.min(l1x, xl2);
        }
        return Math.max(l1x, xl2);
    }

    public class RepeatTask extends TimerTask {
        public int ticks = 0;
        public final View view;
        /**
         * Volatile because onTouch changes these on the main thread while the timer thread reads
         * them.
         */
        public volatile boolean accelerate;
        public volatile int repeatLimit;

        /**
         * @param delay  in 0.1 s steps
         */
        public RepeatTask(View aView, int delay, boolean accelerate) {
            view = aView;
            repeatLimit = delay;
            this.accelerate = accelerate;
        }

        @Override
        public void run() {
            // Fires once the tick count reaches repeatLimit, then restarts counting; a limit of 0
            // fires on every tick.
            boolean postAction = ticks++ >= repeatLimit;
            if (postAction) {
                ticks = 0;
                if (accelerate) {
                    repeatLimit = Math.max(repeatLimit - 1, 0);
                }
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        // Checked when the runnable runs on the view's thread, so a repeat queued
                        // just before release is dropped.
                        if (!touchActive) {
                            onRepeat(view);
                        }
                    }
                });
            }
        }
    }

    /**
     * Gets called when View should make repeat action
     */
    public abstract void onRepeat(View theView);
}
