package atws.shared.activity.orders;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Repeats a spinner step while a button is held: after a 300 ms press delay it steps repeatedly,
 * with the interval shrinking by 50 ms each time down to a floor of 50 ms, and releasing stops it;
 * a short tap gives one step on release. Steps reach the listener on the thread whose looper
 * created the Handler.
 */
public class SpinnerRepeatTouchListener implements View.OnTouchListener {
    public interface StepListener {
        void onStep(boolean up);
    }

    public final boolean isUp;
    public Timer repeatTimer;
    /**
     * Counts repeats since the press began; it drives the shrinking interval and is reset when the
     * timer is cancelled.
     */
    public final AtomicInteger repeatCount = new AtomicInteger(0);
    public final Handler handler = new Handler();
    public final Object lock = new Object();
    public final StepListener callback;

    public SpinnerRepeatTouchListener(boolean up, StepListener callback) {
        isUp = up;
        this.callback = callback;
    }

    /**
     * Callers hold lock, since the timer reference is also changed from timer threads.
     */
    public final void cancelTimer() {
        if (repeatTimer != null) {
            repeatTimer.cancel();
            repeatTimer = null;
            repeatCount.set(0);
        }
    }

    /**
     * Stops quietly if the press already ended. Without repeat the next step is immediate; with
     * repeat the counter goes 1, 2, 3 and the delay goes 450, 400, 350 ms, reaching 50 ms from the
     * tenth repeat on.
     */
    public final void scheduleNext(boolean doRepeat) {
        synchronized (lock) {
            if (repeatTimer == null) {
                return;
            }
            int rate = 0;
            if (doRepeat) {
                int period = 500;
                period -= 50 * repeatCount.incrementAndGet();
                rate = period <= 0 ? 50 : period;
            }
            repeatTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    postCallback();
                    scheduleNext(true);
                }
            }, rate);
        }
    }

    public void postCallback() {
        handler.post(() -> fireCallback());
    }

    private void fireCallback() {
        callback.onStep(isUp);
    }

    public void stop() {
        synchronized (lock) {
            cancelTimer();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Views that are not visible get no repeating; false leaves the event to other handlers.
        if (v.getVisibility() != View.VISIBLE) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                synchronized (lock) {
                    // Any earlier timer is dropped, so a new press always starts from the slow
                    // rate.
                    cancelTimer();
                    repeatTimer = new Timer("Long Press-" + (isUp ? "UP" : "DOWN") + "-Spinner");
                    // wait for the long press delay, then repeat with a shrinking interval
                    repeatTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            scheduleNext(false);
                        }
                    }, 300);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                synchronized (lock) {
                    // The release step fires only while a timer exists; a cancel stops without a
                    // step.
                    if (repeatTimer != null) {
                        cancelTimer();
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            postCallback();
                        }
                    }
                }
                break;
        }
        return false;
    }
}
