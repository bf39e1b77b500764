/*
 * Static helpers that start the activity class supplied by the platform's activity router.
 * startBot opens it for a record, passing the origin, the record's conidEx and optional order
 * data. openInFyiMode opens it with only an FYI start flag. Any exception during launch is logged
 * with a flag instead of being thrown.
 */
package app.bot;

import android.content.Context;
import android.content.Intent;

import atws.shared.activity.orders.OrderDataParcelable;

import control.Record;

import app.navigation.AppPlatformHolder;

import utils.CommonUtils2;

public abstract class BotLauncher {
    /**
     * The record must be non-null: a null record throws NullPointerException, which is caught and
     * logged like any launch failure. The order data extra is only put when present, so the
     * receiving activity can detect its absence.
     */
    public static void startBot(Context context, String origin, Record record, OrderDataParcelable orderData) {
        try {
            Intent iBotIntent = new Intent(context, AppPlatformHolder.getActivityRouter().getBotActivityClass());
            iBotIntent.putExtra("bot_origin", origin);
            iBotIntent.putExtra("bot_conidex", record.getConidEx());
            if (orderData != null) {
                iBotIntent.putExtra("atws.bot.order.data", orderData);
            }
            context.startActivity(iBotIntent);
        } catch (Exception e) {
            CommonUtils2.logMessageWithFlag(origin + ": couldn't open VelvaTiaActivity " + e.getMessage(), true);
        }
    }

    /**
     * Passes no origin, record or order data, only the boolean extra set to true.
     */
    public static void openInFyiMode(Context context) {
        try {
            Intent iBotIntent = new Intent(context, AppPlatformHolder.getActivityRouter().getBotActivityClass());
            iBotIntent.putExtra("fyi_bot_start", true);
            context.startActivity(iBotIntent);
        } catch (Exception e) {
            CommonUtils2.logMessageWithFlag("openIBotInFYIMode: couldn't open VelvaTiaActivity " + e.getMessage(), true);
        }
    }
}
