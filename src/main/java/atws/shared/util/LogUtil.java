package atws.shared.util;

import android.util.Log;

import atws.shared.app.BaseTwsPlatform;

import lorvavia.model.LorvaViaModel;

import utils.CommonUtils2;
import utils.LogDispatcher;

/**
 * Dispatches logging messages to {@link CommonUtils2} when the platform or the log dispatcher is available,
 * and to the native Android logger otherwise.
 */
public class LogUtil {
    /**
     * Log an error to the most appropriate logging mechanism
     *
     * @param message   message to start with
     * @param throwable exception to append to the message
     */
    public static void logError(String message, Throwable throwable) {
        // Falls back to the Android logger under tag "aTws" only when neither the platform nor the
        // dispatcher exists.
        if (BaseTwsPlatform.currentPlatform() == null && LogDispatcher.getInstance() == null) {
            if (throwable != null) {
                Log.e("aTws", message, throwable);
            } else {
                Log.e("aTws", message);
            }
        } else {
            if (throwable != null) {
                CommonUtils2.logErrorWithCause(message, throwable);
            } else {
                CommonUtils2.logErrorMessage(message);
            }
        }
    }

    public static void logInfo(String message) {
        if (BaseTwsPlatform.currentPlatform() == null && LogDispatcher.getInstance() == null) {
            Log.i("aTws", message);
        } else {
            // With a platform present, info messages are written only while debug logging is on.
            if (LorvaViaModel.isDebugLogging()) {
                CommonUtils2.logMessageWithFlag(message, true);
            }
        }
    }


}
