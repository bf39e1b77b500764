package atws.activity.contractdetails4;

import android.app.Activity;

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
}
