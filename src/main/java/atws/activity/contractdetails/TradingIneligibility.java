package atws.activity.contractdetails;

import android.text.TextUtils;

import app.message.IntStringMap;
import app.text.tags.FixTags;

import control.Record;

/**
 * Whether the user may not trade a contract, and the reasons the server gives for it.
 */
public class TradingIneligibility {

    /**
     * A contract is ineligible only when the server says it can not be traded; no answer means eligible.
     */
    public static boolean isIneligible(Record record) {
        String canBeTraded = record.getFieldValue(FixTags.CAN_BE_TRADED.getId());
        return canBeTraded != null && !IntStringMap.toBoolean(canBeTraded);
    }

    /**
     * One reason a line, each behind a bullet.
     */
    public static String formatReasons(String[] reasons) {
        String[] lines = new String[reasons.length];
        for (int i = 0; i < reasons.length; i++) {
            lines[i] = "\u2022 " + reasons[i];
        }
        return TextUtils.join("\n", lines);
    }
}
