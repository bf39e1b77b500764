/*
 * Records a fragment's lifecycle states in the ActivityStateMask flags, adding an attached flag
 * and rejecting the finished state with an exception. attach and detach set and clear the flag and
 * log the new state through logState, and toString lists the states that are set.
 */
package atws.shared.activity.base;

import androidx.fragment.app.Fragment;

import utils.CommonUtils2;

/**
 * Extension of state management utility for fragments.
 */
public class FragmentStateMask extends ActivityStateMask {

    public Fragment fragment;
    // flag added to the activity state mask
    public static long attachedFlag = 64L;
    public FragmentStateMask(Fragment fragment) {
        // No activity is passed; the fragment is held separately and named in log output.
        super(null);
        this.fragment = fragment;
    }

    @Override
    public void setFinished() {
        // Both finished accessors throw, so code shared with activities must not call them on this
        // mask.
        throw new IllegalArgumentException("Finished state is not applicable to Fragment");
    }

    @Override
    public boolean isFinished() {
        throw new IllegalArgumentException("Finished state is not applicable to Fragment");
    }

    @Override
    public void logState(String message) {
        CommonUtils2.logMessage("FragmentStateMask. New state for " + fragment + " is:" + message + ". States: " + this.toString());
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (isAttached()) {
            sb.append("attached ");
        }
        if (isCreated()) {
            sb.append("created ");
        }
        if (isPaused()) {
            sb.append("paused ");
        }
        if (isVisible()) {
            sb.append("visible ");
        }
        if (isSaveInstanceState()) {
            sb.append("save instance ");
        }
        if (isDestroyed()) {
            sb.append("destroyed ");
        }
        return sb.toString();
    }

    public boolean isAttached() {
        return hasAll(attachedFlag);
    }

    public void attach() {
        add(attachedFlag);
        logState("Attached");
    }

    public void detach() {
        removeIfPresent(attachedFlag);
        logState("Detached");
        // The reference is dropped after logging, so later logState output shows a null fragment.
        fragment = null;
    }
}
