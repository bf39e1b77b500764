package atws.shared.fyi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import app.navigation.AppPlatformHolder;

/**
 * Logic of an FYI list screen: builds the list adapter of the screen and reads the FYI extras
 * that a system notification puts on the intent.
 */
public abstract class BaseFyiListLogic {
    public static final String LOG_ID = "atws.fyi.log_id";
    public static final String FROM_SYSTEM_NOTIFY = "atws.fyi.from.system_notify";

    private final FyiScreen m_provider;

    public BaseFyiListLogic(FyiScreen provider) {
        m_provider = provider;
    }

    public FyiScreen provider() {
        return m_provider;
    }

    public abstract BaseFyiTableModelAdapter createAdapter(Activity activity, FyiListTableModel model);

    public static Intent createFyiIntent(Context context) {
        return new Intent(context, AppPlatformHolder.getActivityRouter().getFyiActivityClass());
    }

    public static boolean isFromSystemNotify(Bundle extras) {
        return extras != null && extras.getBoolean(FROM_SYSTEM_NOTIFY, false);
    }

    /**
     * The log id of the notification that started the activity: from the extras, else from the
     * intent data (an app restarted from a notification carries only the data).
     */
    public static String getLogIdFromIntent(Activity activity) {
        Intent intent = activity.getIntent();
        if (intent == null) {
            return null;
        }
        String logId = intent.getStringExtra(LOG_ID);
        Uri data = intent.getData();
        if (logId == null && data != null && data.isHierarchical()) {
            logId = data.getQueryParameter(LOG_ID);
        }
        return logId;
    }

    /**
     * Passes the log id of the activity's own intent on to an intent it starts.
     */
    public static void putLogId(Activity activity, Intent intent) {
        String logId = getLogIdFromIntent(activity);
        if (logId != null && !intent.hasExtra(LOG_ID)) {
            intent.putExtra(LOG_ID, logId);
        }
    }
}
