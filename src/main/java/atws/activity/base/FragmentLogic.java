package atws.activity.base;

import android.app.Activity;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import atws.shared.activity.base.BaseSubscription;

/**
 * Drives the subscription of a Fragment through the Fragment lifecycle: binds it while the
 * Fragment is shown, saves it for a recreated Fragment and destroys it when it is not needed anymore.
 * <p>
 * The hosts call the callbacks in fixed pairs: onAttach - {@link #attachToParentSubscription()},
 * onResume - {@link #onFragmentResume()}, onPause - {@link #onFragmentPause()}, onSaveInstanceState -
 * {@link #onSaveState()}, onStop - {@link #onFragmentStop()}, onDetach - {@link #onFragmentDetach()},
 * onDestroy (or onDestroyView) - {@link #onFragmentDestroy()}.
 */
public class FragmentLogic {

    private final BaseActivityDelegate m_delegate;
    private boolean m_stateSaved;

    public FragmentLogic(BaseActivityDelegate delegate) {
        m_delegate = delegate;
    }

    public static void logFragmentState(Fragment fragment, String methodName) {
        Log.d("aTws", fragment + "." + methodName);
    }

    /**
     * A manager can take transactions only while it is alive and its state is not saved yet.
     */
    public static boolean isManagerUsable(FragmentManager manager) {
        return manager != null && !manager.isDestroyed() && !manager.isStateSaved();
    }

    /**
     * @return the Activity of the Fragment, or null while it is not added or the Activity is finishing
     */
    public static FragmentActivity getSafeActivity(Fragment fragment) {
        FragmentActivity activity = fragment.getActivity();
        if (activity == null || !fragment.isAdded() || activity.isFinishing() || activity.isDestroyed()) {
            return null;
        }
        return activity;
    }

    public FragmentActivity getHostActivity() {
        return getSafeActivity(m_delegate.getFragment());
    }

    public boolean postToUiThread(Runnable task) {
        Activity activity = getHostActivity();
        if (activity != null) {
            activity.runOnUiThread(task);
            return true;
        }
        return false;
    }

    /**
     * Whether the subscription is kept for the recreated Fragment; by default only while the
     * Activity is recreated for a configuration change.
     */
    public boolean shouldSaveState() {
        Activity activity = m_delegate.getFragment().getActivity();
        return activity != null && activity.isChangingConfigurations();
    }

    /**
     * Whether the logic binds the subscription; a hidden Fragment is not bound.
     */
    public boolean isEnabled() {
        return !m_delegate.getFragment().isHidden();
    }

    /**
     * Called from onAttach: adds the subscription of the Fragment as a delegate of the subscription
     * of its Activity.
     */
    public void attachToParentSubscription() {
        Activity activity = m_delegate.getFragment().getActivity();
        if (activity instanceof SubscriptionHolder) {
            BaseSubscription parent = ((SubscriptionHolder) activity).getSubscription();
            if (parent != null) {
                m_delegate.attachAsDelegateToParent(parent);
            }
        }
    }

    /**
     * Called from onResume: binds the Fragment to its subscription and subscribes it again.
     */
    public void onFragmentResume() {
        m_stateSaved = false;
        BaseSubscription<?> subscription = m_delegate.getSubscription();
        if (subscription != null && isEnabled()) {
            subscription.bindFragment(m_delegate);
            if (!subscription.isSubscribed()) {
                subscription.setSubscribed(true);
            }
        }
    }

    /**
     * Called from onPause: unbinds the Fragment from its subscription.
     */
    public void onFragmentPause() {
        BaseSubscription<?> subscription = m_delegate.getSubscription();
        if (subscription != null) {
            subscription.unbindFragment(m_delegate);
        }
    }

    /**
     * Called from onSaveInstanceState: keeps the subscription for the recreated Fragment.
     */
    public void onSaveState() {
        BaseSubscription<?> subscription = m_delegate.getSubscription();
        if (subscription != null && shouldSaveState()) {
            subscription.saveFragment(m_delegate);
            m_stateSaved = true;
        }
    }

    /**
     * Called from onStop: a subscription that is not saved stops its data.
     */
    public void onFragmentStop() {
        BaseSubscription<?> subscription = m_delegate.getSubscription();
        if (subscription != null && !m_stateSaved) {
            subscription.setSubscribed(false);
        }
    }

    /**
     * Called from onDetach: unbinds whatever Fragment is still bound.
     */
    public void onFragmentDetach() {
        BaseSubscription<?> subscription = m_delegate.getSubscription();
        if (subscription != null) {
            subscription.unbindFragment(m_delegate);
        }
    }

    /**
     * Called from onDestroy: destroys the subscription unless it was saved.
     */
    public void onFragmentDestroy() {
        BaseSubscription<?> subscription = m_delegate.getSubscription();
        if (subscription != null) {
            subscription.destroyIfNeededForFragment(m_delegate);
        }
    }
}
