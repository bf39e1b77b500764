/*
 * Connects SharedBaseFragment to its host when the host is a BaseActivity. The state mask,
 * wide-screen support and the activity itself come from that host, with null, true and null as
 * fallbacks otherwise. A fragment's resume is reported only to a BaseSingleFragmentActivity host.
 */
package atws.activity.base;

import android.app.Activity;

import androidx.fragment.app.FragmentActivity;

import atws.shared.activity.base.ActivityStateMask;
import atws.shared.activity.base.BaseSubscription;

public abstract class BaseFragment<T extends BaseSubscription> extends SharedBaseFragment<T> {

    @Override
    public ActivityStateMask activityStateMask() {
        return getActivity() instanceof BaseActivity ? ((BaseActivity) getActivity()).states() : null;
    }
    
    @Override
    public boolean activitySupportsWideScreen() {
        FragmentActivity activity = getActivity();
        if (activity instanceof BaseActivity) {
            return ((BaseActivity)activity).supportsWideScreen();
        }
        return true;
    }

    public BaseActivity getBaseActivity() {
        // Uses getActivityEarly rather than getActivity and returns null for a host of any other
        // type.
        Activity acivity = getActivityEarly();
        if (acivity instanceof BaseActivity) {
            return (BaseActivity) acivity;
        }

        return null;
    }

    @Override
    public void notifyRootContainerIfNeeded() {
        FragmentActivity activity = getActivity();
        if (activity instanceof BaseSingleFragmentActivity) {
            ((BaseSingleFragmentActivity) activity).onFragmentResumed(this);
        }
    }
}
