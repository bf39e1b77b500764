/*
 * Tracks the lifecycle of one Android activity as bits in the inherited BitFlags mask. Each
 * lifecycle callback adds or removes bits and then logs the new state, and each query method tests
 * one bit. onResume clears the saved-state and paused bits and sets visible, while onPause and
 * onDestroy clear visible. No method here clears the created, finished or destroyed bits. Because
 * finished is set only by setFinished, isBusy reports true from that call onward.
 */
package atws.shared.activity.base;

import utils.CommonUtils2;
import android.app.Activity;

import app.text.BitFlags;

/**
 * class helps to track activity states, acts like described in android activity flow
 */
public class ActivityStateMask extends BitFlags {

    /**
     * Each flag is a distinct power of two, so any combination of them fits in one mask without
     * overlap.
     */
    public static long saveInstanceStateBit = 0x1;
    public static long pausedBit = 0x2;
    public static long destroyedBit = 0x4;
    public static long createdBit = 0x8;
    public static long finishedBit = 0x10;
    public static long visibleBit = 0x20;

    public Activity activity;

    public ActivityStateMask(Activity activity) {
        this.activity = activity;
    }

    public boolean isCreated() {
        return hasAll(createdBit);
    }

    public boolean isDestroyed() {
        return hasAll(destroyedBit);
    }

    /**
     * NOTE: FINISHED IS NOT THE ANDROID ACTIVITY STATE.
     * <p/>
     * Call this method when you know that the activity WILL be finish()ed.
     */
    public void setFinished() {
        add(finishedBit);
    }

    public boolean isFinished() {
        return hasAll(finishedBit);
    }

    public void logState(String mes) {
        CommonUtils2.logMessage("ActivityStateMask. New state for " + activity + " is:" + mes + ". States: " + toString());
    }

    public void onCreate() {
        add(createdBit);
        logState("Create");
    }

    public void onDestroy() {
        add(destroyedBit);
        removeIfPresent(visibleBit);
        logState("Destroy");
        // The activity reference is dropped after logging, so the mask does not keep a destroyed
        // activity, and any later logState prints null for it.
        activity = null;
    }

    public void onPause() {
        add(pausedBit);
        removeIfPresent(visibleBit);
        logState("Pause Invisible");
    }

    public void onResume() {
        // Resume undoes both a save and a pause, so an activity that was paused and then resumed
        // is no longer busy unless it is finished or destroyed.
        removeIfPresent(saveInstanceStateBit);
        removeIfPresent(pausedBit);
        add(visibleBit);
        logState("Resume Visible");
    }

    public void onSaveInstanceState() {
        add(saveInstanceStateBit);
        logState("SaveInstanceState");
    }

    public boolean isPaused() {
        return hasAll(pausedBit);
    }

    public boolean isSaveInstanceState() {
        return hasAll(saveInstanceStateBit);
    }

    public boolean isVisible() {
        return hasAll(visibleBit);
    }

    /**
     * Busy while the activity cannot take a user action: its state is saved, or it is paused,
     * finished or destroyed.
     */
    public boolean isBusy() {
        return isSaveInstanceState() || isPaused() || isFinished() || isDestroyed();
    }

    @Override
    public String toString() {
        // Bits are listed in a fixed order, each followed by a space, so a resumed activity gives
        // "created visible ".
        StringBuilder sb = new StringBuilder();
        if (isCreated()) {
            sb.append("created ");
        }
        if (isPaused()) {
            sb.append("paused ");
        }
        if (isVisible()) {
            sb.append("visible ");
        }
        if (isFinished()) {
            sb.append("finished ");
        }
        if (isSaveInstanceState()) {
            sb.append("save instance ");
        }
        if (isDestroyed()) {
            sb.append("destroyed ");
        }
        return sb.toString();
    }

}
