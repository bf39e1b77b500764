/*
 * Callback for PendingChanges.createDataDialog: it supplies the dialog message and receives the
 * button choice or the cancel.
 */
package atws.shared.activity.base;

public interface DataAvailabilityCallback {

    void onDataAvailabilitySelected(boolean storeData);

    void clearStorage();

    String getMdDialogMessage();
}
