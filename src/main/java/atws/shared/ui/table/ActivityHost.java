/*
 * Gives table code one way to reach an Android activity, whether the table sits directly in an
 * activity or in a fragment-style delegate. Callers use it to get the activity, find views by id
 * and post work to the UI thread. The two implementations differ mainly in runOnUiThread, where
 * the fragment host can fail and report false.
 */
package atws.shared.ui.table;

import android.app.Activity;
import android.view.View;

import atws.activity.base.BaseActivityDelegate;

import utils.CommonUtils2;

public interface ActivityHost {
    Activity activity();

    <T extends View> T findViewById(int id);

    boolean runOnUiThread(Runnable r);

    class DirectActivityHost implements ActivityHost {
        public final Activity activity;

        public DirectActivityHost(Activity activity) {
            this.activity = activity;
        }

        @Override
        public Activity activity() {
            return activity;
        }

        @Override
        public <T extends View> T findViewById(int id) {
            return (T) activity.findViewById(id);
        }

        @Override
        public boolean runOnUiThread(Runnable r) {
            // This host holds its activity from construction, so posting always happens and the
            // method always reports true.
            activity.runOnUiThread(r);
            return true;
        }
    }

    /**
     * The activity comes from the delegate on each call, so it can be null once the delegate is
     * detached.
     */
    class FragmentHost implements ActivityHost {
        public final BaseActivityDelegate fragment;

        public FragmentHost(BaseActivityDelegate fragment) {
            this.fragment = fragment;
        }


        @Override
        public Activity activity() {
            return fragment.getActivity();
        }

        @Override
        public <T extends View> T findViewById(int id) {
            return (T) fragment.findViewById(id);
        }

        @Override
        public boolean runOnUiThread(Runnable r) {
            // Returns false when the delegate has no activity or the lookup or post throws; the
            // exception is logged, not rethrown, so callers must check the result to know whether
            // r will run.
            try {
                Activity activity = this.activity();
                if (activity != null) {
                    activity.runOnUiThread(r);
                    return true;
                }
            } catch (Exception e) {
                CommonUtils2.logErrorMessage("error: " + e);
            }
            return false;
        }
    }
}
