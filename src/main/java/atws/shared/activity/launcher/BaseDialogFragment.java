/*
 * Wraps the DialogFragment lifecycle so subclass code runs only while allowedToShow() holds, which
 * by default means an active session. onActivityResult, onCreate, onCreateView and onViewCreated
 * are final and forward to the matching *Guarded hooks; when showing is not allowed they log and
 * skip the hook, and the view hooks also skip when the activity is destroyed. onAttach dismisses
 * the dialog outright in that case. Subclasses supply logPrefix(), which tags every log line.
 */
package atws.shared.activity.launcher;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

import atws.shared.util.BaseUIUtil;

import utils.CommonUtils2;

/**
 * Dialog fragment whose lifecycle overrides are 'final' and delegate to the *Guarded methods
 * only while the dialog is allowed to show.
 */
public abstract class BaseDialogFragment extends DialogFragment {

    /**
     * Subclasses may widen or narrow this check; every guard in the class goes through it.
     */
    public boolean allowedToShow() {
        return BaseUIUtil.isSessionActive();
    }

    /**
     * Children of BaseDialogFragment should override onActivityResultGuarded() method only
     *
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Re-entry guard: a nested call while the flag is set is logged and dropped instead of
        // running the hook twice.
        if (m_onActivityResultEntered) {
            CommonUtils2.logWarning(logPrefix() + ":invalid onActivityResult() call - children of BaseDialogFragment should override onActivityResultGuarded() only");
            return;
        }
        m_onActivityResultEntered = true;
        if (allowedToShow()) {
            onActivityResultGuarded(requestCode, resultCode, data);
        } else {
            Log.e("aTws", logPrefix() + String.format(":ignored [requestCode=%s, resultCode=%s, data=%s] since app didn't start yet", requestCode, resultCode, data));
        }
        // The superclass is notified whether or not the guarded hook ran, and the flag is cleared
        // only afterwards.
        super.onActivityResult(requestCode, resultCode, data);
        m_onActivityResultEntered = false;
    }
    public void onActivityResultGuarded(int requestCode, int resultCode, Intent data) {}

    /**
     * Dismisses the dialog when it is not allowed to show.
     *
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Runs after super.onAttach(), so dismiss() acts on an attached fragment.
        if (!allowedToShow()) {
            Log.e("aTws", logPrefix() + String.format(":dismissing %s since app didn't start yet", this));
            dismiss();
        }
    }

    /**
     *  Children of BaseDialogFragment should override onCreateGuarded() method only
     *
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Any Throwable from the superclass or the guarded hook is logged and swallowed, so
        // creation never propagates an error.
        try {
            super.onCreate(savedInstanceState);
            if (allowedToShow()) {
                onCreateGuarded(savedInstanceState);
            } else {
                Log.w("aTws", logPrefix() + ":not allowed to create " + this);
            }
        } catch (Throwable e) {
            Log.e("aTws", logPrefix() + ":error in onCreate() on " + this + " : " + e, e);
        }
    }

    public void onCreateGuarded(Bundle savedInstanceState) {}

    /**
     *  Children of BaseDialogFragment should override onCreateViewGuarded() method only
     *
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = null;
        try {
            // If this throws, for example when getActivity() returns null, the catch logs it and
            // the method returns null.
            boolean activityDestroyed = getActivity().isDestroyed();
            boolean allowedToShow = allowedToShow();
            if (allowedToShow && !activityDestroyed) {
                result = onCreateViewGuarded(inflater, container, savedInstanceState);
            } else {
                Log.w("aTws", logPrefix() + ":not allowed to onCreateView " + this + "; allowedToShow=" + allowedToShow + "; activityDestroyed=" + activityDestroyed + "; Returning empty view!");
                // A blank View is returned rather than null when the guard fails, so the dialog
                // still has a view to attach.
                result = new View(getActivity());
            }
        } catch (Throwable e) {
            CommonUtils2.logErrorWithCause("Error in onCreateView() on " + this + " : " + e, e);
        }
        return result;
    }

    /**
     * Default returns null, leaving the dialog without a custom content view.
     */
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    /**
     * Runs onViewCreatedGuarded() only when allowed to show and the activity is not destroyed.
     *
     */
    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Unlike onCreateView, this check is not wrapped in try/catch, so a null activity here
        // throws to the caller.
        boolean activityDestroyed = getActivity().isDestroyed();
        boolean allowedToShow = allowedToShow();
        if (allowedToShow && !activityDestroyed) {
            onViewCreatedGuarded(view, savedInstanceState);
        } else {
            Log.w("aTws", logPrefix() + String.format(":not allowed to create allowedToShow=%s, activityDestroyed=%s", allowedToShow, activityDestroyed));
        }
    }

    public void onViewCreatedGuarded(View view, Bundle savedInstanceState) {}

    public abstract String logPrefix();

    /**
     * Set only while onActivityResult is running; used to detect re-entry.
     */
    private boolean m_onActivityResultEntered;
}
