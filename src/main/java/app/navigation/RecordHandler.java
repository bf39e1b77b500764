/*
 * Shows a Record in a FragmentActivity and gives a FlagSet; AppPlatformHolder exposes it through
 * two getters.
 */
package app.navigation;

import androidx.fragment.app.FragmentActivity;

import app.columnids.FlagSet;
import control.Record;

public interface RecordHandler {

    void showRecord(FragmentActivity activity, Record record);

    FlagSet getRecordFactory();
}
