package atws.shared.activity.base;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import utils.CommonUtils2;

public interface RoRwSwitchContext {
    /**
     * Extra keys reserved for the switch metadata; a data bundle holding any of them is dropped
     * whole so caller data cannot overwrite the metadata.
     */
    List<String> forbiddenExtraKeys = Collections.unmodifiableList(Arrays.asList(
            "atws.base.RO_RW.originator",
            "atws.base.RO_RW.activityclass",
            "atws.base.RO_RW.activitybundle",
            "atws.base.RO_RW.startForResultCode"
    ));

    ActivityStateMask states();

    Activity getActivity();

    RoRwIntentHandler roRwSwitchLogic();

    BaseSubscription.SubscriptionKey createSubscriptionKey();


    /**
     * Builds the upgrade action intent that asks for a dialog, carrying only the originator and
     * dialog id.
     */
    static Intent createDialogIntent(String originator, int dialogId) {
        Intent i = new Intent("atws.RO_RW_UPGRADE_ACTION");
        i.putExtra("atws.base.RO_RW.originator", originator);
        i.putExtra("atws.base.RO_RW.dialogId", dialogId);
        return i;
    }

    /**
     * Creates intent for start passed activity
     *
     * @param startedActivityClass activity, that will be started after handling intent.
     * @param startedActivityBundle bundle for the started activity.
     *                              will be ignored, if null
     * @param originator name of intent originator
     * @param intentFlags flags, that will be set to intent with {@link Intent#setFlags(int)}
     *                          will be ignored, if null
     * @param startForResult if not null, request code for {@link Activity#startActivityForResult(Intent, int)}
     * @param dataBundle - extras added to the intent, unless one of its keys is forbidden.
     *                     will be ignored, if null
     */
    static Intent createSwitchIntent (
            Class<?> startedActivityClass,
            Bundle startedActivityBundle,
            String originator,
            Integer intentFlags,
            Integer startForResult,
            Bundle dataBundle
    ) {
        Intent metadataSwitchIntent = new Intent("atws.RO_RW_UPGRADE_ACTION");
        metadataSwitchIntent.putExtra("atws.base.RO_RW.originator", originator);
        // The class travels as its name, so startedActivityClass must not be null.
        metadataSwitchIntent.putExtra("atws.base.RO_RW.activityclass", startedActivityClass.getName());
        if (startedActivityBundle != null) {
            metadataSwitchIntent.putExtra("atws.base.RO_RW.activitybundle", startedActivityBundle);
        }
        if (intentFlags != null) {
            metadataSwitchIntent.setFlags(intentFlags);
        }
        if (startForResult != null) {
            // Unboxed to int so the extra is read back as an int, not an Integer.
            metadataSwitchIntent.putExtra("atws.base.RO_RW.startForResultCode", (int) startForResult);
        }
        if (dataBundle != null) {
            // All or nothing: one forbidden key drops the entire data bundle, not only that key.
            boolean allowedKeysOnly = true;
            for (String key : dataBundle.keySet()) {
                if (forbiddenExtraKeys.contains(key)) {
                    CommonUtils2.logErrorMessage("IRoRwSwitchContextProvider.prepareIntentToStartActivity key = " + key + " is forbidden. Data bundle will not included into intent");
                    allowedKeysOnly = false;
                    break;
                }
            }
            if (allowedKeysOnly) {
                metadataSwitchIntent.putExtras(dataBundle);
            }
        }

        return metadataSwitchIntent;
    }
}
