package atws.activity.contractdetails4;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import control.MktDataChangeSet;
import control.Record;

/**
 * A fragment that shows the data of a record; a {@link RecordFragmentBinder} feeds it on the UI thread.
 */
public interface RecordFragment {

    /**
     * @return the activity, or null while the fragment is not safe to update
     */
    Activity getActivityIfSafe();

    void updateFromRecordUi(Record record, MktDataChangeSet changeSet);

    Bundle getArguments();

    Dialog onCreateDialog(int id, Bundle args, Activity activity);

    boolean onPrepareDialog(int id, Dialog dialog, Bundle args);

    /**
     * @return true when the fragment consumed the back press; by default it does not
     */
    default boolean onBackPressed() {
        return false;
    }

    /**
     * @return the fragments of the manager that are record fragments and pass the filter, in the manager's order
     */
    static List<RecordFragment> filterFragments(FragmentManager manager, Predicate<Fragment> filter) {
        List<RecordFragment> result = new ArrayList<>();
        for (Fragment fragment : manager.getFragments()) {
            if (fragment instanceof RecordFragment && filter.test(fragment)) {
                result.add((RecordFragment) fragment);
            }
        }
        return result;
    }
}
