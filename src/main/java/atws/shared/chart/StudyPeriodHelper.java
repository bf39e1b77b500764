/*
 * Static helpers for chart studies and chart periods. They build the study subscription prompt,
 * translate bar-size or period codes to display text, pick a chart period from an available list
 * and decide whether a record can be edited. chooseTargetPeriod and selectPeriod coordinate
 * through a changer flag persisted in TwsPersistentSettings. selectPeriod marks
 * PARTIAL_PERIOD_CHANGER unless the flag is SUBSCRIPTION_CHANGER. A later chooseTargetPeriod that
 * sees PARTIAL restores the stored full default period and switches the flag to
 * FULL_PERIOD_CHANGER.
 */
package atws.shared.chart;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import app.alerts.SsoAuthenticator;
import app.chart.model.TickMath;
import app.contract3.SecType;
import app.ids.StringIds;
import app.resources.AndroidResources;

import atws.shared.persistent.TwsPersistentSettings;
import atws.shared.util.BaseUIUtil;

import control.Record;

import ssoserver.SsoAction;

import utils.CommonUtils2;
import utils.VectorList;

public class StudyPeriodHelper extends TickMath {
    /**
     * Mutable shared value; selectPeriod overwrites it whenever it falls back to the last
     * available period.
     */
    public static String defaultPeriod = "1m";

    /**
     * Returns null and logs an error when no arguments are given. Otherwise the subscribe and
     * cancel buttons share one listener, and cancelling the dialog removes the same dialog id.
     */
    public static Dialog createSubscriptionDialog(final Bundle data, final Activity activity) {
        if (data == null) {
            CommonUtils2.logErrorMessage("failed to open Subscription Dialog for studies since no arguments provided.");
            return null;
        }
        AlertDialog.Builder builder = BaseUIUtil.createAlertBuilder(activity);
        final String name = data.getString("atws.study.name");
        builder.setCancelable(true).setMessage(AndroidResources.getFormattedString(StringIds.study_subscribe_prompt, name));
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // -1 is DialogInterface.BUTTON_POSITIVE, so only the subscribe button logs the
                // request and launches the account-settings SSO flow.
                if (-1 == which) {
                    String serviceIDs = data.getString("atws.study.service_ids");
                    CommonUtils2.logMessageWithFlag(String.format("subscribe for study='%s', serviceIDs='%s'", name, serviceIDs), true);
                    SsoAuthenticator.launchSsoDefault(activity, SsoAction.accountSettings);
                }
                // Every exit removes the managed dialog, so the activity builds it fresh from new
                // arguments the next time.
                activity.removeDialog(86);
            }
        };
        builder.setPositiveButton(AndroidResources.getString(StringIds.subscribe_button), onClickListener);
        builder.setNegativeButton(AndroidResources.getString(StringIds.cancel_button), onClickListener);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                activity.removeDialog(86);
            }
        });
        return builder.create();
    }

    /**
     * True only when the code equals the FOREX security type code and the FX precision setting is
     * on; every other code gives false.
     */
    public static Boolean isAutoSubscribe(String barSize) {
        if (SecType.FOREX.getCode().equals(barSize)) {
            return TwsPersistentSettings.instance.isShowFxPrecision();
        }
        return false;
    }

    /**
     * Tries a bar-size match first, then a chart-period match. An unknown code is logged and
     * returned unchanged, so callers always get a displayable string.
     */
    public static String translateBarSize(String timePeriod) {
        ChartSettingsDialog.BarSize barSize = ChartSettingsDialog.BarSize.find(timePeriod);
        if (barSize != null) {
            return barSize.getText();
        }
        ChartSettingsDialog.ChartPeriod chartPeriod = ChartSettingsDialog.ChartPeriod.find(timePeriod);
        if (chartPeriod != null) {
            return chartPeriod.getText();
        }
        CommonUtils2.logErrorMessage("no translation for BarSize/ChartPeriod[" + timePeriod + "]");
        return timePeriod;
    }

    /**
     * When the flag is PARTIAL, returns the stored full default period without looking at the
     * list, and also saves it as the chart period. Otherwise it returns the user's default period
     * if the list contains it, remembering it as the full default. If the user's default is
     * missing from a non-empty list, it returns the stored full default; an empty or null list
     * gives null.
     */
    public static String chooseTargetPeriod(VectorList periods) {
        if (CommonUtils2.equalStrings(TwsPersistentSettings.instance.getChartPeriodChanger(), "PARTIAL_PERIOD_CHANGER")) {
            String defaultPeriod2 = TwsPersistentSettings.instance.getDefaultFullChartPeriod();
            TwsPersistentSettings.instance.setChartPeriod(defaultPeriod2);
            TwsPersistentSettings.instance.setChartPeriodChanger("FULL_PERIOD_CHANGER");
            return defaultPeriod2;
        }
        String userPeriod = TwsPersistentSettings.instance.getDefaultChartPeriod();
        int size = CommonUtils2.isEmptyCollection(periods) ? 0 : periods.size();
        // Set before the search, so every path past the PARTIAL branch leaves the flag at
        // FULL_PERIOD_CHANGER.
        TwsPersistentSettings.instance.setChartPeriodChanger("FULL_PERIOD_CHANGER");
        for (int i = 0; i < size; i++) {
            if (CommonUtils2.equalObjects(periods.get(i), userPeriod)) {
                TwsPersistentSettings.instance.setDefaultFullChartPeriod(userPeriod);
                return userPeriod;
            }
        }
        if (size > 0) {
            // This stored default is returned without checking that the list contains it.
            String defaultPeriod22 = TwsPersistentSettings.instance.getDefaultFullChartPeriod();
            return defaultPeriod22;
        }
        return null;
    }

    /**
     * Returns the user's default period if the list contains it; otherwise returns the last period
     * and stores it in defaultPeriod. periods must not be null, because size() is called directly.
     * An empty list returns null and leaves the changer flag as it was.
     */
    public static String selectPeriod(VectorList periods) {
        String defaultPeriod2 = TwsPersistentSettings.instance.getDefaultChartPeriod();
        int size = periods.size();
        for (int i = 0; i < size; i++) {
            if (CommonUtils2.equalObjects(periods.get(i), defaultPeriod2)) {
                if (!CommonUtils2.equalStrings(TwsPersistentSettings.instance.getChartPeriodChanger(), "SUBSCRIPTION_CHANGER")) {
                    TwsPersistentSettings.instance.setChartPeriodChanger("PARTIAL_PERIOD_CHANGER");
                }
                return defaultPeriod2;
            }
        }
        if (size <= 0) {
            return null;
        }
        if (!CommonUtils2.equalStrings(TwsPersistentSettings.instance.getChartPeriodChanger(), "SUBSCRIPTION_CHANGER")) {
            TwsPersistentSettings.instance.setChartPeriodChanger("PARTIAL_PERIOD_CHANGER");
        }
        String str = (String) periods.lastElement();
        defaultPeriod = str;
        return str;
    }

    /**
     * A null record cannot be edited. An explicit lock state decides when present (true ^ locked
     * is simply !locked). Otherwise the record is editable unless its account is read-only.
     */
    public static boolean isRecordEditable(Record record) {
        if (record == null) {
            return false;
        }
        Boolean locked = record.isLocked();
        if (locked == null) {
            return !record.getAccount().isReadOnly();
        }
        return true ^ locked.booleanValue();
    }
}
