/*
 * Static logging front that sends each message to an installed Logger, or to android.util.Log
 * under one fixed tag when none is set. The main delegate and the push delegate can each be set
 * only once; a second setter call throws IllegalStateException. getPushLog falls back to the main
 * delegate until a push logger exists.
 */
package app.text;

import android.util.Log;

/**
 * Logging facade; falls back to Android's Log class when no delegate is set.
 */
public class Log2 {

    /**
     * Set once through setDelegate; while it is null, every method uses the Android fallback.
     */
    public static Logger delegate;
    public static Logger pushDelegate;


    public static void debug(String msg) {
        if (delegate != null) {
            delegate.debug(msg);
        } else {
            Log.d("aTws", msg);
        }
    }

    public static void logException(Exception e) {
        if (delegate != null) {
            delegate.err(e);
        } else {
            Log.e("aTws", e.getMessage(), e);
        }
    }

    public static void logError(String msg) {
        if (delegate != null) {
            delegate.err(msg);
        } else {
            Log.e("aTws", msg);
        }
    }

    public static void logErrorWithCause(String msg, Throwable e) {
        if (delegate != null) {
            delegate.err(msg, e);
        } else {
            Log.e("aTws", msg, e);
        }
    }

    /**
     * Without a delegate, the text is the message (empty when null) followed by the class name,
     * e.g. "timeout;class=java.io.IOException".
     */
    public static String describeError(Throwable e) {
        if (delegate != null) {
            return delegate.getErrorDetails(e);
        }
        return CommonUtils2.nullToEmpty(e.getMessage()) + ";class=" + e.getClass().getName();
    }


    /**
     * Having no delegate counts as enabled here, unlike isLogAllEnabled, which needs a delegate.
     */
    public static boolean isExtLogEnabled() {
        return delegate == null || delegate.extLogEnabled();
    }


    public static Logger getPushLog() {
        if (pushDelegate == null) {
            return delegate;
        }
        return pushDelegate;
    }

    public static void setPushLog(Logger pushDelegate2) {
        if (pushDelegate == null) {
            pushDelegate = pushDelegate2;
            return;
        }
        throw new IllegalStateException("BaseLog.RaltaRaLog Already initialized");
    }

    public static Logger getDelegate() {
        return delegate;
    }

    public static void setDelegate(Logger delegate2) {
        if (delegate == null) {
            delegate = delegate2;
            return;
        }
        throw new IllegalStateException("BaseLog Already initialized");
    }

    public static void logInfo(String str) {
        if (delegate != null) {
            delegate.log(str);
        } else {
            Log.d("aTws", str);
        }
    }

    /**
     * The Android fallback ignores forceLog and always logs at debug level.
     */
    public static void logInfo(String str, boolean forceLog) {
        if (delegate != null) {
            delegate.log(str, forceLog);
        } else {
            Log.d("aTws", str);
        }
    }

    public static boolean isLogAllEnabled() {
        return delegate != null && delegate.logAll();
    }

    public static void logWarning(String str) {
        if (delegate != null) {
            delegate.warning(str);
        } else {
            Log.w("aTws", str);
        }
    }
}
