/*
 * Static helpers for the trading-permission flow. They read a record's position limit as a
 * permission state, join text lines into HTML, and launch an SSO page for enabling trade or
 * funding the account.
 */
package atws.activity.contractdetails;

import android.app.Activity;
import android.text.Html;

import app.alerts.SsoAuthenticator;
import control.AllowedFeatures;
import control.Record;

import java.util.HashMap;
import java.util.Map;

import ssoserver.SsoAction;


import utils.CommonUtils2;

public class EnableTradeSso {
    /**
     * Joins lines with "\n" between them and none after the last, so {"a","b"} becomes "a\nb"; a
     * null array gives "".
     */
    public static CharSequence toHtmlText(String[] data) {
        if (data == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < data.length; i++) {
            sb.append(data[i]);
            if (i < data.length - 1) {
                sb.append("\n");
            }
        }
        return Html.fromHtml(sb.toString(), 0);
    }
    
    /**
     * The position limit is read with 1 as the default, so a value resolving to that default
     * counts as enabled. isPermissionNone matches 0 and isPermissionPending matches -1.
     */
    public static boolean isPermissionEnabled(Record r) {
        return 1 == CommonUtils2.intOrDefault(r.getPositionLimit(), 1);
    }
    
    public static boolean isPermissionNone(Record r) {
        return 0 == CommonUtils2.intOrDefault(r.getPositionLimit(), 1);
    }
    
    public static boolean isPermissionPending(Record r) {
        return -1 == CommonUtils2.intOrDefault(r.getPositionLimit(), 1);
    }
    
    public static void openEnableTrade(Activity activity, Map<String, String> actionParameters) {
        openEnableTrade(null, activity, actionParameters);
    }
    
    public static void openEnableTrade(Record r, Activity activity) {
        openEnableTrade(r, activity, null);
    }
    
    /**
     * Non-empty actionParameters are copied as given, and no conid is taken from the record.
     * Otherwise the record adds its conid, and a pending record switches the action to account
     * funding. The action's own params are put last, so they win on duplicate keys.
     */
    public static void openEnableTrade(final Record r, final Activity activity, final Map<String, String> actionParameters) {
        if (activity != null) {
            SsoAction action = AllowedFeatures.isImpact() ? SsoAction.taTradePermBeta : SsoAction.taTradePerm;
            Map<String, String> parameters = new HashMap<>();
            if (CommonUtils2.isEmptyMap(actionParameters)) {
                if (r != null) {
                    if (isPermissionPending(r)) {
                        action = SsoAction.taFundAccount;
                    }
                    parameters.put("conid", String.valueOf(r.getConId()));
                } else {
                    CommonUtils2.logErrorMessage("Record should not be null during opening Trading permission page.");
                }
            } else {
                parameters.putAll(actionParameters);
            }
            parameters.putAll(action.getParams());
            SsoAuthenticator.launchSsoDefault(activity, new SsoAction(action.getAction(), action.getService(), true, parameters));
        } else {
            CommonUtils2.logErrorMessage("Activity is null during opening Enable Trade sso.");
        }
    }
    
    /**
     * Supported time zones being present is the test for loaded details.
     */
    public static boolean hasDetails(Record record) {
        return record.getSupportedTimeZones() != null;
    }
}
