/*
 * Opens the option exercise screen for a record through the app's URL opener, and shows or hides a
 * view depending on whether that action applies.
 */
package atws.shared.util;

import android.app.Activity;
import android.view.View;

import control.ColumnDataSource;
import control.Control;

import app.navigation.AppPlatformHolder;


import utils.CommonUtils2;

/**
 * Utility class to open the option exercise screen
 */
public class OptionExerciseUtil {
    public static void openOptionExercise(ColumnDataSource cds) {
        if (cds == null) {
            CommonUtils2.logErrorMessage("Record is missing. Cannot open Option Exercise screen.");
            return;
        }

        Activity currentActivity = AppPlatformHolder.getCurrentActivity();
        if (currentActivity == null) {
            CommonUtils2.logErrorMessage("Activity is missing. Cannot open Option Exercise screen.");
            return;
        }

        // The record key is passed to the URL opener as the target. Both null checks above log and
        // return without opening anything.
        AppPlatformHolder.getUrlOpener().open(currentActivity, cds.getRecordKey());
    }

    public static boolean showIfEnabled(View view, String addInfo) {
        boolean show = false;
        if (view != null) {
            // The view is shown only when the feature is allowed and addInfo is non-empty and not
            // the string "false". For example, "true" shows it and "false" hides it. A null view
            // skips this and returns false.
            show = Control.getInstance().getAllowedFeatures().isOptionExerciseAllowed() && CommonUtils2.isNotEmpty(addInfo) && !CommonUtils2.equalStrings(Boolean.FALSE.toString(), addInfo);
            BaseUIUtil.setVisible(view, show);
        }
        return show;
    }
}
