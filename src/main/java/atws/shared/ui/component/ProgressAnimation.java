/*
 * Animates a progress bar plus several colored bars and labels over the ping timeout from Control,
 * tracking how much of a record's snapshot time has passed. updateFor either fills everything at
 * once for an expired snapshot or calls startFrom with the elapsed time, which offsets the
 * animation so it resumes part-way. On each frame applyTransformation maps interpolated time to
 * progress out of 1000 and blends each color from its start toward its end. The listener hides the
 * left and right bar views while running, shows them again at the end, clears running and posts
 * any pending action to the main thread.
 */
package atws.shared.ui.component;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;

import atws.shared.activity.orders.OrderEntrySubscription;
import atws.shared.ui.AnimationListenerAdapter;
import atws.shared.util.BaseUIUtil;

import control.Control;
import control.Record;

import app.ids.AttrIds;
import app.ids.ViewIds;

public class ProgressAnimation extends Animation {

    public boolean running;
    /**
     * Last interpolated time, from 0 to 1, which startFrom uses to estimate how far a running
     * animation has got.
     */
    public float currentProgress;
    /**
     * Run once on the main thread when the animation ends.
     */
    public Runnable pendingAction;
    public final View leftBarView;
    public final View rightBarView;
    public final ProgressBar progressBar;
    public final int colorStartLeft;
    public final int colorStartRight;
    public final int colorEndLeft;
    public final int colorEndRight;
    public final int leftBarStart;
    public final int rightBarStart;
    public final int barEnd;
    public final View topBar;
    public final View bottomBar;
    public final TextView topLabelOne;
    public final TextView topLabelTwo;
    public final TextView topLabelThree;
    public final TextView midLabelOne;
    public final TextView topLabelFour;
    public final TextView bottomLabelOne;
    public final TextView bottomLabelTwo;
    public final TextView bottomLabelThree;
    public final TextView bottomLabelFour;
    public final TextView bottomLabelFive;

    /**
     * Bar and label ids may point to absent views; those fields stay null and are skipped when
     * colored. The progress bar and both side bar views must exist, since they are used without
     * checks.
     */
    public ProgressAnimation(View parent, int topBarId, int bottomBarId,
                             int topLabelOne,
                             int topLabelTwo,
                             int topLabelThree,
                             int midLabelOne,
                             int topLabelFour,
                             int bottomLabelOne,
                             int bottomLabelTwo,
                             int bottomLabelThree,
                             int bottomLabelFour,
                             int bottomLabelFive) {
        progressBar = parent.findViewById(ViewIds.progress_bar);
        leftBarView = parent.findViewById(ViewIds.progress_left);
        rightBarView = parent.findViewById(ViewIds.progress_right);
        colorStartLeft = BaseUIUtil.getThemeColorForView(parent, AttrIds.top_label_color);
        colorStartRight = BaseUIUtil.getThemeColorForView(parent, AttrIds.bottom_label_color);
        colorEndLeft = BaseUIUtil.getThemeColorForView(parent, AttrIds.label_end_color);
        colorEndRight = BaseUIUtil.getThemeColorForView(parent, AttrIds.mid_label_end_color);
        leftBarStart = BaseUIUtil.getThemeColorForView(parent, AttrIds.top_bar_color);
        rightBarStart = BaseUIUtil.getThemeColorForView(parent, AttrIds.bottom_bar_color);
        barEnd = BaseUIUtil.getThemeColorForView(parent, AttrIds.bar_end_color);
        this.topBar = parent.findViewById(topBarId);
        this.bottomBar = parent.findViewById(bottomBarId);
        this.topLabelOne = parent.findViewById(topLabelOne);
        this.topLabelTwo = parent.findViewById(topLabelTwo);
        this.topLabelThree = parent.findViewById(topLabelThree);
        this.midLabelOne = parent.findViewById(midLabelOne);
        this.topLabelFour = parent.findViewById(topLabelFour);
        this.bottomLabelOne = parent.findViewById(bottomLabelOne);
        this.bottomLabelTwo = parent.findViewById(bottomLabelTwo);
        this.bottomLabelThree = parent.findViewById(bottomLabelThree);
        this.bottomLabelFour = parent.findViewById(bottomLabelFour);
        this.bottomLabelFive = parent.findViewById(bottomLabelFive);

        // Progress runs from 0 to 1000 so interpolated time maps to thousandths.
        progressBar.setMax(1000);
        // The duration is read once here; startFrom reads the timeout again for its own
        // arithmetic.
        long duration = Control.getInstance().getPingTimeout();
        setDuration(duration);
        setInterpolator(new LinearInterpolator());
        setAnimationListener(new AnimationListenerAdapter() {
            @Override
            public void onAnimationEnd(Animation animation) {
                leftBarView.setVisibility(View.VISIBLE);
                rightBarView.setVisibility(View.VISIBLE);
                running = false;
                if (pendingAction != null) {
                    // The field is cleared before posting so the same action cannot be posted
                    // twice.
                    Runnable actionToRun = pendingAction;
                    pendingAction = null;
                    new Handler(Looper.getMainLooper()).post(actionToRun);
                }
            }

            @Override
            public void onAnimationStart(Animation animation) {
                leftBarView.setVisibility(View.INVISIBLE);
                rightBarView.setVisibility(View.INVISIBLE);
            }
        });
    }

    @Override
    public void applyTransformation(float interpolatedTime, Transformation t) {
        // Example: interpolatedTime 0.25 gives progress 250 of 1000, and each color is a quarter
        // of the way from its start to its end.
        int progress = (int) (interpolatedTime * 1000.0f);
        progressBar.setProgress(progress);
        currentProgress = interpolatedTime;
        if (topBar != null) {
            int topBarColor = ColorUtils.blendARGB(leftBarStart, barEnd, interpolatedTime);
            topBar.setBackgroundColor(topBarColor);
        }
        if (bottomBar != null) {
            int bottomBarColor = ColorUtils.blendARGB(rightBarStart, barEnd, interpolatedTime);
            bottomBar.setBackgroundColor(bottomBarColor);
        }
        int topColor = ColorUtils.blendARGB(colorStartLeft, colorEndLeft, interpolatedTime);
        int bottomColor = ColorUtils.blendARGB(colorStartRight, colorEndLeft, interpolatedTime);
        int midEndColor = ColorUtils.blendARGB(colorStartLeft, colorEndRight, interpolatedTime);
        int bottomEndColor = ColorUtils.blendARGB(colorStartRight, colorEndRight, interpolatedTime);
        // The top labels, the single mid label, the bottom labels except the fourth, and the
        // fourth bottom label each get their own blended color.
        setLabelColor(topColor, topLabelOne, topLabelTwo, topLabelThree, topLabelFour);
        setLabelColor(midEndColor, midLabelOne);
        setLabelColor(bottomColor, bottomLabelOne, bottomLabelTwo, bottomLabelThree, bottomLabelFive);
        setLabelColor(bottomEndColor, bottomLabelFour);
    }

    public void showFull() {
        progressBar.setProgress(1000);
        // Passing a null transformation works because applyTransformation never reads it.
        applyTransformation(1.0f, null);
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * alreadyPassed is in milliseconds; a value beyond the timeout is treated as zero, so the
     * animation starts from the beginning.
     */
    public void startFrom(long alreadyPassed, Runnable actionToRunAfter) {
        pendingAction = actionToRunAfter;
        long requiredDuration = Control.getInstance().getPingTimeout();
        long startPassed = alreadyPassed > requiredDuration ? 0 : alreadyPassed;
        if (running) {
            // Elapsed time of the running animation, estimated from its progress; 0.4 of a 10000
            // ms duration gives 4000 ms.
            long passed = (long) (currentProgress * getDuration());
            // Within one second of the requested position the running animation is kept, with
            // pendingAction already replaced by the new action above.
            if (Math.abs(alreadyPassed - passed) < 1000) {
                return;
            } else {
                currentProgress = 0;
                // The pending action is cleared during cancel so the end callback that cancelling
                // can trigger does not post it, then restored for the new run.
                pendingAction = null;
                progressBar.clearAnimation();
                cancel();
                pendingAction = actionToRunAfter;
            }
        }

        // Example: a 10000 ms timeout with 3000 ms passed leaves 7000 ms and starts a run; with
        // 9700 ms passed only 300 ms remain and no new animation starts.
        long delta = requiredDuration - startPassed;
        // set only if there are some reasonable time left (less than half second too short to do anything reasonable)
        if (delta >= 500) {
            // A negative start offset makes the animation begin as if startPassed milliseconds had
            // already elapsed.
            setStartOffset(-startPassed);
            running = true;
            progressBar.startAnimation(this);
        }
    }

    /**
     * Null entries are skipped, which covers labels whose ids were not found.
     */
    public final void setLabelColor(int color, TextView... labelViews) {
        for (TextView label : labelViews) {
            if (label != null) {
                label.setTextColor(color);
            }
        }
    }

    /**
     * Returns true when the snapshot is expired and the display was filled at once; false means a
     * timed run was requested, which may still not start if less than half a second remains.
     */
    public boolean updateFor(Record symbolRec, Runnable actionToRunAfter) {
        boolean expired = OrderEntrySubscription.isSnapshotExpired(symbolRec);
        long passed = symbolRec.getPassedFromSnapshot();
        if (!expired) {
            startFrom(passed, actionToRunAfter);
            return false;
        } else {
            showFull();
            return true;
        }
    }

    /**
     * Only colors and progress change, so no bounds or matrix work is needed.
     */
    @Override
    public boolean willChangeBounds() {
        return false;
    }

    @Override
    public boolean willChangeTransformationMatrix() {
        return false;
    }
}
